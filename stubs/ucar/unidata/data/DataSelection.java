/* Stand-in for IDV's ucar.unidata.data.DataSelection (IDV is served by no registry):
   the times, geo selection and properties that the user chose for a field. */
package ucar.unidata.data;

import java.util.Hashtable;
import java.util.List;

public class DataSelection {

    private final Hashtable properties = new Hashtable();
    private GeoSelection geoSelection;
    private List times;

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public GeoSelection getGeoSelection() {
        return geoSelection;
    }

    public void setGeoSelection(GeoSelection geoSelection) {
        this.geoSelection = geoSelection;
    }

    /** The chosen times: DateTimes, or Integer indices into the data source's times. */
    public List getTimes() {
        return times;
    }

    public void setTimes(List times) {
        this.times = times;
    }
}
