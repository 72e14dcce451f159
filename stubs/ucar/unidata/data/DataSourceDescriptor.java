/* Stand-in for IDV's ucar.unidata.data.DataSourceDescriptor (IDV is served by no registry):
   one entry of a datasource.xml, the class it names and the file patterns it opens. */
package ucar.unidata.data;

public class DataSourceDescriptor {

    private final String id;
    private final Class factory;
    private final String patterns;

    /**
     * The label is ignored here. IDV keeps it.
     */
    public DataSourceDescriptor(String id, String label, Class factory, String patterns) {
        this.id = id;
        this.factory = factory;
        this.patterns = patterns;
    }

    public String getId() {
        return id;
    }

    public Class getFactory() {
        return factory;
    }

    public String getPatterns() {
        return patterns;
    }
}
