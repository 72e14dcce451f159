/* Stand-in for IDV's ucar.unidata.util.Misc (IDV is served by no registry): the members this plug-in calls. */
package ucar.unidata.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Misc {

    public static List newList(Object object) {
        List list = new ArrayList();
        list.add(object);
        return list;
    }

    public static Hashtable newHashtable(Object key, Object value) {
        Hashtable table = new Hashtable();
        table.put(key, value);
        return table;
    }
}
