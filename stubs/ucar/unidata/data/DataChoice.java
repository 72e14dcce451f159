/* Stand-in for IDV's ucar.unidata.data.DataChoice (IDV is served by no registry): a field that a data source lists. */
package ucar.unidata.data;

import java.util.Hashtable;
import java.util.List;

public abstract class DataChoice {

    private final Object id;
    private final String name;
    private final String description;
    private final Hashtable properties;

    /**
     * Categories are dropped here. IDV's DataChoice keeps them.
     */
    protected DataChoice(Object id, String name, String description, List categories, Hashtable properties) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.properties = (null == properties) ? new Hashtable() : properties;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Hashtable getProperties() {
        return properties;
    }
}
