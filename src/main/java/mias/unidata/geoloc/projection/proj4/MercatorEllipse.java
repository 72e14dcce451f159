package mias.unidata.geoloc.projection.proj4;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.ProjectionPoint;
import ucar.unidata.geoloc.ProjectionPointImpl;
import ucar.unidata.geoloc.projection.proj4.MapMath;

/**
 * Mercator projection on the ellipsoid, as the INSAT-3D L1C products are
 * mapped. Projection coordinates are in km, like netCDF-Java's projections;
 * the false easting and northing are taken in km too.
 */
public class MercatorEllipse extends ProjectionImpl {

	private final double lon0;

	private final double par;

	private final double falseEasting;

	private final double falseNorthing;

	private final Earth earth;

	/** eccentricity of the ellipsoid */
	private final double e;

	/** equator radius times the scale at the standard parallel, in km */
	private final double ak0;

	/**
	 * @param lon0 longitude of the projection origin (degrees)
	 * @param par standard parallel (degrees)
	 * @param falseEasting false easting (km)
	 * @param falseNorthing false northing (km)
	 * @param earth the ellipsoid, its axes in metres
	 */
	public MercatorEllipse(double lon0, double par, double falseEasting, double falseNorthing, Earth earth) {
		super("MercatorEllipse", false);
		this.lon0 = lon0;
		this.par = par;
		this.falseEasting = falseEasting;
		this.falseNorthing = falseNorthing;
		this.earth = earth;
		this.e = earth.getEccentricity();
		double phits = Math.toRadians(par);
		// The major axis is divided by 1000 to go from metres to km. With a standard parallel of
		// 0, msfn is 1, so ak0 equals the equator radius, for example 6378.137 km.
		this.ak0 = earth.getMajor() / 1000.0 * MapMath.msfn(Math.sin(phits), Math.cos(phits), e * e);
	}

	@Override
	public ProjectionImpl constructCopy() {
		ProjectionImpl copy = new MercatorEllipse(lon0, par, falseEasting, falseNorthing, earth);
		// The copy keeps the default map area, which the constructor does not set.
		copy.setDefaultMapArea(defaultMapArea);
		return copy;
	}

	@Override
	public String paramsToString() {
		return "origin lon: " + lon0 + " standard parallel: " + par + " false easting: " + falseEasting
				+ " false northing: " + falseNorthing + " earth: " + earth;
	}

	@Override
	public ProjectionPoint latLonToProj(LatLonPoint latLon, ProjectionPointImpl result) {
		double phi = Math.toRadians(latLon.getLatitude());
		// The offset from lon0 is normalized, so a point just across the antimeridian from lon0
		// lands near an x edge, not beyond it.
		double lam = Math.toRadians(LatLonPointImpl.lonNormal(latLon.getLongitude() - lon0));
		double x = ak0 * lam;
		// At the equator tsfn is 1, so y is 0.
		double y = -ak0 * Math.log(MapMath.tsfn(phi, Math.sin(phi), e));
		result.setLocation(x + falseEasting, y + falseNorthing);
		return result;
	}

	@Override
	public LatLonPoint projToLatLon(ProjectionPoint world, LatLonPointImpl result) {
		double x = world.getX() - falseEasting;
		double y = world.getY() - falseNorthing;
		// exp(-y / ak0) recovers the tsfn value, which phi2 inverts iteratively.
		double phi = MapMath.phi2(Math.exp(-y / ak0), e);
		result.setLatitude(Math.toDegrees(phi));
		result.setLongitude(LatLonPointImpl.lonNormal(Math.toDegrees(x / ak0) + lon0));
		return result;
	}

	/** Points more than half way round the earth apart lie across the seam. */
	@Override
	public boolean crossSeam(ProjectionPoint pt1, ProjectionPoint pt2) {
		if (ProjectionPointImpl.isInfinite(pt1) || ProjectionPointImpl.isInfinite(pt2)) {
			return true;
		}
		// ak0 * PI is half the world's width in x: about 20037.5 km when ak0 is 6378.137.
		return Math.abs(pt1.getX() - pt2.getX()) > ak0 * Math.PI;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MercatorEllipse)) {
			return false;
		}
		MercatorEllipse that = (MercatorEllipse) other;
		return lon0 == that.lon0 && par == that.par && falseEasting == that.falseEasting
				&& falseNorthing == that.falseNorthing && earth.equals(that.earth);
	}

	@Override
	public int hashCode() {
		// Built from the same parameters that equals compares.
		return paramsToString().hashCode();
	}
}
