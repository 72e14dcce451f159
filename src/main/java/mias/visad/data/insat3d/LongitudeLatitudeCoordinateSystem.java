package mias.visad.data.insat3d;

import visad.CoordinateSystem;
import visad.Gridded2DSet;
import visad.Linear2DSet;
import visad.RealTupleType;
import visad.VisADException;

/**
 * Coordinate system from the grid coordinates (element, line) of an image, as
 * its domain set describes them, to (Longitude, Latitude), through the
 * longitude/latitude samples of the same grid; and back, to the nearest grid
 * point.
 */
public class LongitudeLatitudeCoordinateSystem extends CoordinateSystem {

	/** the image grid: (element, line) values of each grid point */
	private final Linear2DSet domainSet;

	/** (longitude, latitude) of each grid point */
	private final Gridded2DSet lonlatSet;

	/** whether longitudes are given in the range -180 to 180 */
	private final boolean neg180pos180;

	public LongitudeLatitudeCoordinateSystem(Linear2DSet domainSet, Gridded2DSet lonlatSet)
			throws VisADException {
		this(domainSet, lonlatSet, false);
	}

	/**
	 * @param domainSet the image grid
	 * @param lonlatSet longitude and latitude on that grid
	 * @param neg180pos180 true to give longitudes from -180 to 180, as displays
	 *            on the earth take them; false to give them as the samples hold them
	 */
	public LongitudeLatitudeCoordinateSystem(Linear2DSet domainSet, Gridded2DSet lonlatSet, boolean neg180pos180)
			throws VisADException {
		// The reference is (Longitude, Latitude), so toReference must return longitude in row 0
		// and latitude in row 1. Null means no units.
		super(RealTupleType.SpatialEarth2DTuple, null);
		int[] domain_lengths = domainSet.getLengths();
		int[] lonlat_lengths = lonlatSet.getLengths();
		// Both sets index the same grid points. If the sizes differ, a grid index from the domain
		// set would pick up the lon/lat of another point.
		if (domain_lengths[0] != lonlat_lengths[0] || domain_lengths[1] != lonlat_lengths[1]) {
			throw new VisADException("Grid of " + domain_lengths[0] + "x" + domain_lengths[1]
					+ " doesn't match the lat/lon grid of " + lonlat_lengths[0] + "x" + lonlat_lengths[1]);
		}
		this.domainSet = domainSet;
		this.lonlatSet = lonlatSet;
		this.neg180pos180 = neg180pos180;
	}

	public double[][] toReference(double[][] values) throws VisADException {
		int num_points = values[0].length;
		float[][] element_line = new float[2][num_points];
		for (int i = 0; i < num_points; i++) {
			element_line[0][i] = (float) values[0][i];
			element_line[1][i] = (float) values[1][i];
		}
		// valueToGrid gives fractional grid coordinates, and the lon/lat set is evaluated at them.
		// A point between samples therefore gets lon/lat from the neighbouring samples, not just
		// the nearest one.
		float[][] lonlat = lonlatSet.gridToValue(domainSet.valueToGrid(element_line));
		double[][] result = new double[2][num_points];
		for (int i = 0; i < num_points; i++) {
			// Without the flag, longitudes come back exactly as the samples hold them, for example
			// 0 to 360.
			result[0][i] = neg180pos180 ? normalizeLongitude(lonlat[0][i]) : lonlat[0][i];
			result[1][i] = lonlat[1][i];
		}
		return result;
	}

	/**
	 * This is the nearest sample by brute force. Each point scans every grid sample, so the cost
	 * is points times grid size.
	 */
	public double[][] fromReference(double[][] lonlat) throws VisADException {
		float[][] samples = lonlatSet.getSamples();
		int width = lonlatSet.getLengths()[0];
		int num_points = lonlat[0].length;
		float[][] grid = new float[2][num_points];
		for (int i = 0; i < num_points; i++) {
			int nearest = -1;
			double min_distance = Double.MAX_VALUE;
			for (int k = 0; k < samples[0].length; k++) {
				// The longitude difference is wrapped into (-180, 180], so 179 and -179 are 2
				// degrees apart, not 358.
				double dlon = normalizeLongitude(samples[0][k] - lonlat[0][i]);
				double dlat = samples[1][k] - lonlat[1][i];
				// This is a squared distance in plain degrees, with no weighting of longitude by
				// latitude.
				double distance = dlon * dlon + dlat * dlat;
				// The comparison is strict, so on a tie the first sample, the one with the lowest
				// index, wins. A NaN distance never compares true, so samples with NaN lon/lat are
				// passed over.
				if (distance < min_distance) {
					min_distance = distance;
					nearest = k;
				}
			}
			// nearest stays -1 only when the grid has no samples or every distance is NaN. That
			// point then maps to NaN.
			grid[0][i] = (nearest < 0) ? Float.NaN : nearest % width;
			grid[1][i] = (nearest < 0) ? Float.NaN : nearest / width;
		}
		// This turns the integer grid indices back into the element/line values the domain set
		// describes.
		float[][] element_line = domainSet.gridToValue(grid);
		double[][] result = new double[2][num_points];
		for (int i = 0; i < num_points; i++) {
			result[0][i] = element_line[0][i];
			result[1][i] = element_line[1][i];
		}
		return result;
	}

	/**
	 * VisAD's CoordinateSystem declares equality abstract: equal when on the
	 * same grids, with longitudes in the same range.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof LongitudeLatitudeCoordinateSystem)) {
			return false;
		}
		LongitudeLatitudeCoordinateSystem that = (LongitudeLatitudeCoordinateSystem) obj;
		return domainSet.equals(that.domainSet) && lonlatSet.equals(that.lonlatSet)
				&& neg180pos180 == that.neg180pos180;
	}

	/**
	 * neg180pos180 is left out. That still agrees with equals, since equal objects have equal
	 * sets.
	 */
	public int hashCode() {
		return domainSet.hashCode() ^ lonlatSet.hashCode();
	}

	/**
	 * Java's % keeps the sign of the dividend, so one step of 360 brings the result into (-180,
	 * 180]. For example, 190 becomes -170, -190 becomes 170, 540 becomes 180, and -180 becomes
	 * 180. NaN stays NaN.
	 */
	private static double normalizeLongitude(double lon) {
		double normal = lon % 360.0;
		if (normal > 180.0) {
			normal -= 360.0;
		} else if (normal <= -180.0) {
			normal += 360.0;
		}
		return normal;
	}
}
