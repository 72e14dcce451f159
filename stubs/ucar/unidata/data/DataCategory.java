/* Stand-in for IDV's ucar.unidata.data.DataCategory (IDV is served by no registry): a category of a data choice. */
package ucar.unidata.data;

import java.util.ArrayList;
import java.util.List;

public class DataCategory {

    private final String name;

    public DataCategory(String name) {
        this.name = name;
    }

    /** The categories of a ";"-separated list, empty entries left out. */
    public static List parseCategories(String categories) {
        List list = new ArrayList();
        for (String category : categories.split(";")) {
            if (category.trim().length() > 0) {
                list.add(new DataCategory(category.trim()));
            }
        }
        return list;
    }

    public String toString() {
        return name;
    }
}
