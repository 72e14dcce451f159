/* Stand-in for IDV's ucar.unidata.data.GeoLocationInfo (IDV is served by no registry): a lat/lon box. */
package ucar.unidata.data;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.LatLonRect;

public class GeoLocationInfo {

    private final double maxLat;
    private final double minLon;
    private final double minLat;
    private final double maxLon;

    public GeoLocationInfo(double maxLat, double minLon, double minLat, double maxLon) {
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.minLat = minLat;
        this.maxLon = maxLon;
    }

    public LatLonRect getLatLonRect() {
        return new LatLonRect(new LatLonPointImpl(minLat, minLon), new LatLonPointImpl(maxLat, maxLon));
    }
}
