/*
 * Checks MercatorEllipse on the WGS84 ellipsoid. A point must come back to itself after a forward
 * and inverse projection. At 40° N, 90° east of the central longitude, y and x must match the
 * ellipsoidal Mercator formulas worked in kilometres, with the offsets of 10 and -20 added.
 */
package mias.unidata.geoloc.projection.proj4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.ProjectionPoint;
import ucar.unidata.geoloc.ProjectionPointImpl;

public class MercatorEllipseTest {

    private final Earth wgs84 = new Earth(6378137.0, 6356752.3142, 0.0);
    private final MercatorEllipse mercator = new MercatorEllipse(77.25, 17.75, 10.0, -20.0, wgs84);

    @Test
    public void aPointGoesForwardAndBackToItself() {
        ProjectionPoint xy = mercator.latLonToProj(new LatLonPointImpl(-35.5, 120.25), new ProjectionPointImpl());
        LatLonPoint latlon = mercator.projToLatLon(xy, new LatLonPointImpl());
        assertEquals(-35.5, latlon.getLatitude(), 1e-7);
        assertEquals(120.25, latlon.getLongitude(), 1e-7);
    }

    @Test
    public void yFollowsTheEllipsoidalMercatorFormula() {
        double e = wgs84.getEccentricity();
        double phi = Math.toRadians(40.0), phi_ts = Math.toRadians(17.75);
        // The scale factor comes from the latitude of true scale on the ellipsoid: cos φts /
        // sqrt(1 − e² sin² φts).
        double k0 = Math.cos(phi_ts) / Math.sqrt(1 - e * e * Math.sin(phi_ts) * Math.sin(phi_ts));
        double esin = e * Math.sin(phi);
        double y = 6378.137 * k0 * Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - esin) / (1 + esin), e / 2));
        ProjectionPoint xy = mercator.latLonToProj(new LatLonPointImpl(40.0, 77.25 + 90), new ProjectionPointImpl());
        assertEquals(y - 20.0, xy.getY(), 1e-6);
        // A point 90° east of 77.25 is π/2 radians away, so x = 6378.137 · k0 · π/2 + 10.
        assertEquals(6378.137 * k0 * Math.PI / 2 + 10.0, xy.getX(), 1e-6);
    }
}
