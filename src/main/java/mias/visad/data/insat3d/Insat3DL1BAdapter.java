package mias.visad.data.insat3d;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import visad.FunctionType;
import visad.Gridded2DSet;
import visad.IdentityCoordinateSystem;
import visad.Linear2DSet;
import visad.RealTupleType;
import visad.UnitException;
import visad.VisADException;

/**
 * Reads INSAT-3D L1B (satellite view) bands, geolocated through the
 * latitude/longitude data sets that the bands name.
 */
public abstract class Insat3DL1BAdapter extends Insat3DL1Adapter {

	public Insat3DL1BAdapter(String FileName, String[] BandNames,
			String[] CalibrationInfo, HashMap dataSelection, FunctionType functionType)
			throws IOException, ParseException, InvalidRangeException,
			visad.data.units.ParseException, UnitException, VisADException {
		initializeAdapter(FileName, BandNames, CalibrationInfo, dataSelection, functionType);
	}

	@Override
	protected void initDataSelection(HashMap dataSelection) {
		super.initDataSelection(dataSelection);
		if (null != dataSelection) {
			// A region in the grid of the smallest band, as RegionSelection puts it
			Object bb_rect_obj = dataSelection.get("BOUNDING_BOX");
			// A value of any other type is ignored, and bb_rect stays as it was.
			if (bb_rect_obj instanceof Rectangle2D.Float) {
				bb_rect = (Rectangle2D.Float) bb_rect_obj;
			}
		}
	}

	/**
	 * The time index, then the rows and the columns of the region (or all of
	 * them) with the strides; a band larger than the smallest one is read with
	 * its scale factors, so that it comes out on the grid of the smallest band.
	 */
	@Override
	protected List<Range> initializeSpatialRange(int offset, boolean reduceBand, int band_scale_factor_x,
			int band_scale_factor_y, int band_disk_width, int band_disk_height) throws InvalidRangeException {
		// The factors apply only to a band that is reduced to the smallest band's grid.
		int factor_x = reduceBand ? band_scale_factor_x : 1;
		int factor_y = reduceBand ? band_scale_factor_y : 1;
		int start_x = 0, start_y = 0, end_x = band_disk_width, end_y = band_disk_height;
		if (null != bb_rect) {
			// The coordinates are truncated, then scaled: x 10.0, width 20 and factor 2 give
			// columns 20 to 60.
			start_x = (int) bb_rect.getX() * factor_x;
			start_y = (int) bb_rect.getY() * factor_y;
			end_x = (int) (bb_rect.getX() + bb_rect.getWidth()) * factor_x;
			end_y = (int) (bb_rect.getY() + bb_rect.getHeight()) * factor_y;
		}
		List<Range> ranges = new ArrayList<Range>();
		// Only the first time index is read.
		ranges.add(new Range(0, 0, 1));
		// Range ends are inclusive, hence end - 1. The strides multiply: stride 2 with factor 2
		// reads every 4th row.
		ranges.add(new Range(start_y, end_y - 1, scale_factor_y * factor_y));
		ranges.add(new Range(start_x, end_x - 1, scale_factor_x * factor_x));
		return ranges;
	}

	@Override
	protected float[][] readDataInner(NetcdfFile ncFile, Variable[] BandDataSets, float[][] cal_lut,
			float[] missing_cal_value) throws InvalidRangeException, IOException, VisADException {
		float[][] band_data = readImageData(BandDataSets, cal_lut, missing_cal_value);
		initProjection(ncFile, BandDataSets);
		return band_data;
	}

	/**
	 * Reads the latitude and longitude of the rows and columns read, from the
	 * data sets that the coordinates attribute of the smallest band names (an
	 * ancillary variable without one lies on Latitude/Longitude); for
	 * the imager the domain is the image grid, placed on the earth through
	 * them, for the sounder the domain is longitude/latitude itself.
	 */
	@Override
	protected void initProjection(NetcdfFile ncFile, Variable[] BandDataSets)
			throws InvalidRangeException, IOException, VisADException {
		Variable smallest_band = BandDataSets[0];
		for (Variable band : BandDataSets) {
			// The smallest band is the one with the fewest columns (dimension 2).
			if (band.getDimension(2).getLength() < smallest_band.getDimension(2).getLength()) {
				smallest_band = band;
			}
		}
		String LatitudeDataSetName = null, LongitudeDataSetName = null;
		Attribute coordinates_attr = smallest_band.findAttribute("coordinates");
		// Without a coordinates attribute, the names Latitude and Longitude are used.
		String[] coordinates = (null == coordinates_attr ? "Latitude Longitude" : coordinates_attr.getStringValue()).split(" ");
		for (String coordinate : coordinates) {
			// LAT is tested first, so a name containing both counts as latitude. A later matching
			// name replaces an earlier one.
			if (coordinate.toUpperCase().contains("LAT")) {
				LatitudeDataSetName = coordinate;
			} else if (coordinate.toUpperCase().contains("LON")) {
				LongitudeDataSetName = coordinate;
			}
		}
		Variable lat_var = ncFile.findVariable(LatitudeDataSetName);
		Variable lon_var = ncFile.findVariable(LongitudeDataSetName);
		if (null == lat_var || null == lon_var) {
			throw new IOException("Latitude and Longitude Datasets not available in the file");
		}
		lat_unit_string = lat_var.findAttributeIgnoreCase("units").getStringValue();
		lon_unit_string = lon_var.findAttributeIgnoreCase("units").getStringValue();

		original_latlon_disk_height = lat_var.getDimension(0).getLength();
		original_latlon_disk_width = lat_var.getDimension(1).getLength();
		// The region is taken unscaled on the lat/lon grid. subList drops the time range.
		List<Range> ranges = initializeSpatialRange(1, false, 1, 1, original_latlon_disk_width,
				original_latlon_disk_height).subList(1, 3);
		latlon_disk_height = ranges.get(0).length();
		latlon_disk_width = ranges.get(1).length();

		lon_lat = new float[2][];
		lon_lat[0] = applyScaleOffset(lon_var, ranges);
		lon_lat[1] = applyScaleOffset(lat_var, ranges);

		if (SensorName.equalsIgnoreCase("IMAGER")) {
			// y runs from data_disk_height - 1 down to 0, so row 0 takes the highest y.
			Linear2DSet domainSet = new Linear2DSet(0, data_disk_width - 1, data_disk_width,
					data_disk_height - 1, 0, data_disk_height);
			Gridded2DSet lonlatSet = new Gridded2DSet(RealTupleType.SpatialEarth2DTuple, lon_lat,
					latlon_disk_width, latlon_disk_height, null, null, null, false, false);
			// The lat/lon grid may differ in size from the data grid.
			cs = new LongitudeLatitudeCoordinateSystem(domainSet, lonlatSet, true);
		} else {
			// For the sounder, the domain is already longitude/latitude.
			cs = new IdentityCoordinateSystem(RealTupleType.SpatialEarth2DTuple);
		}
	}
}
