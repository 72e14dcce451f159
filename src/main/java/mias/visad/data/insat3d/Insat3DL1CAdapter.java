/*
 * Reads INSAT-3D level 1C imager bands from a netCDF file whose grid uses a Lambert conformal
 * conic or Mercator projection, on top of the L1 adapter's reading and calibration.
 * initDataSelection stores an optional lat/lon bounding box and an RGB combination name. These
 * later steer corner setup, subsetting and band post-processing. readDataInner first builds the
 * projection and corner tie points through initProjection, then reads bands through readImageData.
 * readImageData either rebuilds the bands for Night Microphysics or turns VIS and SWIR into
 * sun-corrected reflectance for Day Microphysics.
 */
package mias.visad.data.insat3d;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mias.unidata.data.insat3d.util.INSAT3DCalUtil;
import mias.unidata.data.insat3d.util.MathUtil;
import mias.unidata.geoloc.projection.proj4.MercatorEllipse;

import nom.tam.util.BufferedDataOutputStream;

import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.data.DataUtil;
import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.LatLonRect;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.ProjectionRect;
import ucar.unidata.geoloc.projection.proj4.LambertConformalConicEllipse;
import ucar.visad.ProjectionCoordinateSystem;

import visad.CommonUnit;
import visad.FunctionType;
import visad.RealTupleType;
import visad.RealType;
import visad.Unit;
import visad.UnitException;
import visad.VisADException;
import visad.data.units.ParseException;

public class Insat3DL1CAdapter extends Insat3DL1Adapter{

	/**
	 * Projected x,y of the upper-left corner of the requested area: the bounding box if one was
	 * given, else the full sector.
	 */
	private double[] ul_tie_pt;
	
	private double[] lr_tie_pt;
	
	private double[] ul_latlon;
	
	private double[] lr_latlon;
	
	private LatLonRect ll_rect;
	
	/**
	 * Full-sector corners from the file attributes, ordered upper-left lat, upper-left lon,
	 * lower-right lat, lower-right lon.
	 */
	private double[] full_sector_ul_lr_latlon;
	
	/**
	 * Combination name taken from the data selection; only "NightMicrophysics" and
	 * "DayMicrophysics" change reading or units, and null means plain band reading.
	 */
	private String actual_rgb_combination;
	
	/* sun zenith angles in degrees, derived from the Sun_Elevation variable */
	private float[] sun_zenith; 
	
	
	
	/**
	 * Each shorter constructor passes null for the arguments it lacks, so every path ends in
	 * initializeAdapter with the same five parameters.
	 */
	public Insat3DL1CAdapter(String FileName, String[] BandNames) throws IOException, ParseException, 
	InvalidRangeException, UnitException, VisADException{
		
		this(FileName, BandNames, null, null);
		
	}
	
	public Insat3DL1CAdapter(String FileName, String[] BandNames, String[] CalibrationInfo) 
	throws IOException, ParseException, 
	InvalidRangeException, UnitException, VisADException{
		
		this(FileName, BandNames, CalibrationInfo, null);
		
	}
	
	public Insat3DL1CAdapter(String FileName, String[] BandNames, String[] CalibrationInfo, HashMap dataSelection) 
	throws IOException, ParseException, 
	InvalidRangeException, UnitException, VisADException{
		
		this(FileName, BandNames, CalibrationInfo, dataSelection, null);
		
	}
	
	public Insat3DL1CAdapter(String FileName, String[] BandNames, String[] CalibrationInfo, 
			HashMap dataSelection, FunctionType functionType) 
	throws IOException, ParseException, 
	InvalidRangeException, UnitException, VisADException{
		
		initializeAdapter(FileName, BandNames, CalibrationInfo, dataSelection, functionType);
		
	}

	/**
	 * The "BOUNDING_BOX" value must be a LatLonRect and "ACTUAL_RGB_COMBINATION" a String, or the
	 * casts throw ClassCastException; a missing combination key leaves the field null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void initDataSelection(HashMap dataSelection) {
		super.initDataSelection(dataSelection);
		if(null != dataSelection){
			Object ll_rect_obj = dataSelection.get("BOUNDING_BOX");
			if(null != ll_rect_obj){
				this.ll_rect = (LatLonRect)ll_rect_obj;
			}
			this.actual_rgb_combination = (String)dataSelection.get("ACTUAL_RGB_COMBINATION");
		}
	}
	
	/**
	 * With a supplied function type, component 0 of its domain is reused as element and component
	 * 1 as line. Otherwise new types in kilometres are made, and objectcount in their names keeps
	 * them distinct per adapter.
	 */
	@Override
	protected RealType[] initializeDomainComponents() throws VisADException {
		RealType line = null;
		RealType element = null;
		if(null != functionType){
			RealTupleType domainType = functionType.getDomain();
			element = (RealType)domainType.getComponent(0);
			line = (RealType)domainType.getComponent(1);
		}else{
			Unit domainUnit = CommonUnit.meter.scale(1000);
			element = RealType.getRealType("3DIMGL1CElement" + objectcount, domainUnit);
			line = RealType.getRealType("3DIMGL1CLine" + objectcount, domainUnit);
		}
		return new RealType[]{element, line};
	}
	
	/**
	 * Initializes the data projection (Lambert Conformal Conic or Mercator)
	 * as well as sets the projection rectangle to be 
	 * the geographic bounding box.
	 * @param ncFile netCDF file object.
	 * @throws VisADException 
	 */
	private void initProjectionInner(NetcdfFile ncFile) throws VisADException{
		// The ellipsoid and false easting/northing are read before the projection type is chosen,
		// because both branches need them; lambert_conformal_conic reads two standard_parallel
		// values, mercator only one.
		Variable proj_info = ncFile.findVariable("Projection_Information");
		String grid_mapping_name = proj_info.findAttributeIgnoreCase("grid_mapping_name").getStringValue();
		ProjectionImpl proj = null;
		Earth earth;
		double semi_major_axis = Double.parseDouble(proj_info.findAttribute("semi_major_axis").getValue(0).toString());
		double semi_minor_axis = Double.parseDouble(proj_info.findAttribute("semi_minor_axis").getValue(0).toString());
		earth = new Earth(semi_major_axis, semi_minor_axis, 0.0);
		double false_easting = Double.parseDouble(proj_info.findAttribute("false_easting").getValue(0).toString());
		double false_northing = Double.parseDouble(proj_info.findAttribute("false_northing").getValue(0).toString());
		if(grid_mapping_name.equalsIgnoreCase("lambert_conformal_conic")){
			double lon0 = Double.parseDouble(proj_info.findAttributeIgnoreCase("longitude_of_central_meridian").getValue(0).toString());
			double lat0 = Double.parseDouble(proj_info.findAttributeIgnoreCase("latitude_of_projection_origin").getValue(0).toString());
			Attribute std_par_attrib = proj_info.findAttribute("standard_parallel");
			double[] pars = new double[2];
			for (int i=0; i<2; i++)
				pars[i] = Double.parseDouble(std_par_attrib.getValue(i).toString());
			proj = new LambertConformalConicEllipse(lat0, lon0, pars[0], pars[1], false_easting, false_northing, earth);
		}else if(grid_mapping_name.equalsIgnoreCase("mercator")){
			double lon0 = Double.parseDouble(proj_info.findAttribute("longitude_of_projection_origin").getValue(0).toString());
			double par = Double.parseDouble(proj_info.findAttribute("standard_parallel").getValue(0).toString());
			proj = new MercatorEllipse(lon0, par, false_easting, false_northing, earth);
		}
		// The coordinate system must be set before initializeSectorCornerCoordinates, since
		// lltoProj reads the projection back from cs to compute the tie points used for the
		// default map area.
		this.cs = new ProjectionCoordinateSystem(proj);
		initializeSectorCornerCoordinates(proj_info);
		proj.setDefaultMapArea(new ProjectionRect(this.ul_tie_pt[0], this.ul_tie_pt[1],
				this.lr_tie_pt[0], this.lr_tie_pt[1]));
	
	}

	@Override
	protected void initProjection(NetcdfFile ncFile, Variable[] BandDataSets) throws IOException, VisADException {
		// With a function type, its domain coordinate system is reused, but corner tie points are
		// still computed so initializeSpatialRange can subset.
		if(null == functionType){
			initProjectionInner(ncFile);
		}else{
			RealTupleType domain = functionType.getDomain();
			this.cs = domain.getCoordinateSystem();
			Variable proj_info = ncFile.findVariable("Projection_Information");
			initializeSectorCornerCoordinates(proj_info);
		}
	}
	
	
	@Override
	protected List<Range> initializeSpatialRange(int ratio, boolean reduce_band, 
			int band_scale_factor_x, int band_scale_factor_y, int data_width, int data_height) throws InvalidRangeException{
		
		// Converts projected tie points to index ranges by dividing offsets from the full-sector
		// upper-left by the per-pixel size. Example: full sector x from 0 to 1000, data_width 500,
		// gives 2 per pixel. A box from x 100 to 400 gives start_x 50 and end_x 200, so the range
		// covers indices 50 to 199 because the end is exclusive.
		List<Range> ranges = new ArrayList<Range>();
		int start_y, start_x, end_x, end_y;
		if(null == this.ll_rect){
			start_y = 0; start_x = 0; end_x = data_width; end_y = data_height;
		}else{
	
			double[] points = new double[2];
			points[0] = this.full_sector_ul_lr_latlon[0];
			points[1] = this.full_sector_ul_lr_latlon[1];
			double[] full_sector_ul_tie_pt = this.lltoProj(points);
			points[0] = this.full_sector_ul_lr_latlon[2];
			points[1] = this.full_sector_ul_lr_latlon[3];
			double[] full_sector_lr_tie_pt = this.lltoProj(points);
			
			double pix_resolution = (full_sector_lr_tie_pt[0] - full_sector_ul_tie_pt[0])/data_width;
			double scan_resolution = (full_sector_lr_tie_pt[1] - full_sector_ul_tie_pt[1])/data_height;
			start_x = (int)((this.ul_tie_pt[0] - full_sector_ul_tie_pt[0])/pix_resolution);
			start_y = (int)((this.ul_tie_pt[1] - full_sector_ul_tie_pt[1])/scan_resolution);
			end_x = (int)((this.lr_tie_pt[0] - full_sector_ul_tie_pt[0])/pix_resolution);
			end_y =(int)((this.lr_tie_pt[1] - full_sector_ul_tie_pt[1])/scan_resolution);
			// An index outside the grid falls back to the matching edge of the full image instead
			// of failing.
			if(start_x < 0 || start_x >= data_width) start_x = 0;
			if(end_x < 0 || end_x >= data_width) end_x = data_width -1;
			if(start_y < 0 || start_y >= data_height) start_y = 0;
			if(end_y < 0 || end_y >= data_height) end_y = data_height -1;
		}
		// The first dimension is fixed to index 0; the steps for lines and elements come from the
		// scale_factor fields.
		ranges.add(new Range(0,0,1)); // c dimension
		ranges.add(new Range(start_y, end_y-1, this.scale_factor_y));
		ranges.add(new Range(start_x, end_x-1, this.scale_factor_x));
		return ranges;
	}
	
	/**
	 * Projects latitude-longitude to X-Y coordinates based on the
	 * insat3d image projection.
	 * @param points array of 2 elements.
	 * @return array holding the projected x and y.
	 */
	private double[] lltoProj(double[] points){
		// Requires cs to be a ProjectionCoordinateSystem, or the cast throws ClassCastException.
		// points[0] is latitude and points[1] longitude, wrapped as a one-point 2 x 1 array for
		// latLonToProj.
		ProjectionImpl proj = ((ProjectionCoordinateSystem)cs).getProjection();
		double[][]result = proj.latLonToProj(new double[][]{{points[0]},{points[1]}});
		double[] output = new double[2];
		output[0] = result[0][0];
		output[1] = result[1][0];
		return output;
	}

	@Override
	protected float[][] readDataInner(NetcdfFile ncFile,
			Variable[] BandDataSets, float[][] cal_lut, float[] missing_cal_value)
			throws InvalidRangeException, IOException, VisADException {
		// The projection must exist before reading, because the Day Microphysics branch of
		// readImageData calls initializeSpatialRange, which uses the tie points.
		initProjection(ncFile, BandDataSets);
		float[][] band_data = readImageData(BandDataSets, cal_lut, missing_cal_value);
		return band_data;
	}
	
	/**
	 * Gets units of variable.
	 * 
	 * @param dataset Variable
	 * @return Unit
	 */
	@Override
	protected Unit getVariableUnit(Variable dataset) {
		// For Day Microphysics, the VIS and SWIR radiance variables are reported in percent,
		// matching the reflectance that readImageData produces for them.
		Unit unit = null;
		if(this.actual_rgb_combination != null && this.actual_rgb_combination.equalsIgnoreCase("DayMicrophysics")){
			if(dataset.getFullName().equalsIgnoreCase("IMG_VIS_RADIANCE") || dataset.getFullName().equalsIgnoreCase("IMG_SWIR_RADIANCE")){
				unit = DataUtil.parseUnit("%");
			}else{
				unit = super.getVariableUnit(dataset);
			}
		}else{
			unit = super.getVariableUnit(dataset);
		}
		return unit;
	}
	
	@Override
	protected float[][] readImageData(Variable[] ImageBands, float[][] cal_lut, float[] missing_cal_value)
	throws InvalidRangeException, IOException{
		// Band lookup is by name in BandNames, so the order the caller supplies does not matter;
		// if a name repeats, the last match wins.
		float[][] data = super.readImageData(ImageBands, cal_lut, missing_cal_value);
		float[][] new_data = null;
		if(this.actual_rgb_combination != null && this.actual_rgb_combination.equalsIgnoreCase("NightMicrophysics")){
			new_data = new float[data.length][data[0].length];
			int tir1_indx = -1;
			int tir2_indx = -1;
			int mir_indx = -1;
			for(int i = 0; i < this.BandNames.length; i++) {
				if(this.BandNames[i].equalsIgnoreCase("IMG_TIR1")) {
					tir1_indx = i;
				} else if(this.BandNames[i].equalsIgnoreCase("IMG_TIR2")) {
					tir2_indx = i;
				} else if(this.BandNames[i].equalsIgnoreCase("IMG_MIR")) {
					mir_indx = i;
				}
			}
			// Output channel 0 is built from TIR2 and TIR1, channel 1 from TIR1 and MIR, and
			// channel 2 is TIR1 itself; if any of the three bands is missing, an IOException is
			// thrown.
			if(tir1_indx > -1 && tir2_indx > -1 && mir_indx > -1) {
				/**
			    * Do NOT change this ordering unless you know what you're doing
			    */
				new_data[0] = MathUtil.subtractArrays(data[tir2_indx], data[tir1_indx]);
				new_data[1] = MathUtil.subtractArrays(data[tir1_indx], data[mir_indx]);
				new_data[2] = data[tir1_indx];
				data = null;
				return new_data;
			} else {
				throw new IOException("Unable to read RGB channels required for " +
						"Night Microphysics");
			}
		}else if(this.actual_rgb_combination != null && this.actual_rgb_combination.equalsIgnoreCase("DayMicrophysics")){
			int vis_indx = -1;
			int swir_indx = -1;
			for(int i = 0; i < this.BandNames.length; i++) {
				if(this.BandNames[i].equalsIgnoreCase("IMG_VIS")) {
					vis_indx = i;
				} else if(this.BandNames[i].equalsIgnoreCase("IMG_SWIR")) {
					swir_indx = i;
				} 
			}
			/**
			 * Is there a better way to read sun elevation. Do we need this to be 
			 * in sync with IMG data?
			 */
			Variable elevation_var = ncFile.findVariable("Sun_Elevation");

			// Sun elevation is read on its own grid: its height and width go into
			// initializeSpatialRange so the same tie-point box is cut from it, with a step of 1.
			int zenith_data_height = elevation_var.getDimension(1).getLength();
			int zenith_data_width = elevation_var.getDimension(2).getLength();
			List<Range> ranges = this.initializeSpatialRange(1, false, 1, 1, zenith_data_width, zenith_data_height);
			float[] sun_elevation = applyScaleOffset(elevation_var,ranges);
			// The zenith array is kept in a field and used by both the VIS and SWIR conversions
			// below.
			this.sun_zenith = INSAT3DCalUtil.convertElevationToZenith(sun_elevation);
			/**
			 * VIS
			 */
			if(this.CalibrationInfo[vis_indx].equalsIgnoreCase("IMG_VIS_ALBEDO")) {
				// Albedo input needs the band's saturation radiance and solar irradiance constants
				// to become reflectance, while radiance input needs only the irradiance; VIS then
				// also gets a sun angle correction.
				data[vis_indx] = INSAT3DCalUtil.convertAlbedoToReflectance(data[vis_indx], INSAT3DCalUtil.VIS_SAT_RAD, INSAT3DCalUtil.VIS_ESUN, this.sun_zenith);
				data[vis_indx] = INSAT3DCalUtil.applySunAngleCorrection(data[vis_indx], sun_zenith);
			} else if(this.CalibrationInfo[vis_indx].equalsIgnoreCase("IMG_VIS_RADIANCE")) {
				data[vis_indx] = INSAT3DCalUtil.convertRadianceToReflectance(data[vis_indx], INSAT3DCalUtil.VIS_ESUN, this.sun_zenith);
				data[vis_indx] = INSAT3DCalUtil.applySunAngleCorrection(data[vis_indx], sun_zenith);
			}  else {
				throw new IOException("Unable to read RGB channels required for " +
						"Day Microphysics");
			}
			
			/**
			 * SWIR
			 */

			if(this.CalibrationInfo[swir_indx].equalsIgnoreCase("IMG_SWIR_ALBEDO")) {
				// SWIR goes through the same conversions as VIS but gets no sun angle correction.
				data[swir_indx] = INSAT3DCalUtil.convertAlbedoToReflectance(data[swir_indx], INSAT3DCalUtil.SWIR_SAT_RAD, INSAT3DCalUtil.SWIR_ESUN, this.sun_zenith);
			} else if(this.CalibrationInfo[swir_indx].equalsIgnoreCase("IMG_SWIR_RADIANCE")) {
				data[swir_indx] = INSAT3DCalUtil.convertRadianceToReflectance(data[swir_indx], INSAT3DCalUtil.SWIR_ESUN, this.sun_zenith);
			} else {
				throw new IOException("Unable to read RGB channels required for " +
						"Day Microphysics");
			}
			
			// Each Day Microphysics read writes the converted VIS and SWIR arrays to fixed names
			// in the system temp directory, replacing earlier files.
			writeFile(new File(System.getProperty("java.io.tmpdir"), "VIS.rad").getPath(), Util.toByteArray(data[vis_indx]));
			writeFile(new File(System.getProperty("java.io.tmpdir"), "SWIR.rad").getPath(), Util.toByteArray(data[swir_indx]));
			
		} 
		return data;
	}

	
	/**
	 * Each attribute holds latitude at index 0 and longitude at index 1. The values are parsed as
	 * float and widened to double. Full-sector corners are always stored; the area corners come
	 * from the bounding box when one is set. The method reads ll_rect and cs, so both must be
	 * ready before it runs.
	 */
	private void initializeSectorCornerCoordinates(Variable proj_info){
		Attribute ul_lat_lon_attr = proj_info.findAttributeIgnoreCase("upper_left_lat_lon(degrees)");
		float ul_lat = Float.parseFloat(ul_lat_lon_attr.getValue(0).toString());
		float ul_lon = Float.parseFloat(ul_lat_lon_attr.getValue(1).toString());

		Attribute lr_lat_lon_attr = proj_info.findAttributeIgnoreCase("lower_right_lat_lon(degrees)");
		float lr_lat = Float.parseFloat(lr_lat_lon_attr.getValue(0).toString());
		float lr_lon = Float.parseFloat(lr_lat_lon_attr.getValue(1).toString());

		this.full_sector_ul_lr_latlon = new double[4];
		this.full_sector_ul_lr_latlon[0] = ul_lat;
		this.full_sector_ul_lr_latlon[1] = ul_lon;
		this.full_sector_ul_lr_latlon[2] = lr_lat;
		this.full_sector_ul_lr_latlon[3] = lr_lon;
		
		this.ul_latlon = new double[2]; this.lr_latlon = new double[2];
		if(null == this.ll_rect){
			this.ul_latlon[0] = this.full_sector_ul_lr_latlon[0];
			this.ul_latlon[1] = this.full_sector_ul_lr_latlon[1];
			this.lr_latlon[0] = this.full_sector_ul_lr_latlon[2];
			this.lr_latlon[1] = this.full_sector_ul_lr_latlon[3];
		}else{
			LatLonPointImpl ul_pt = this.ll_rect.getUpperLeftPoint();
			LatLonPointImpl lr_pt = this.ll_rect.getLowerRightPoint();
			this.ul_latlon[0] = ul_pt.getLatitude();
			this.ul_latlon[1] = ul_pt.getLongitude();
			this.lr_latlon[0] = lr_pt.getLatitude();
			this.lr_latlon[1] = lr_pt.getLongitude();
		}

		this.ul_tie_pt = this.lltoProj(this.ul_latlon);
		this.lr_tie_pt = this.lltoProj(this.lr_latlon);
	}
	
	/**
	 * The stream is closed in finally, so the file handle is released even if the write throws;
	 * any existing file at fname is overwritten.
	 */
	private void writeFile(String fname, byte[] bytes) throws IOException {
		BufferedOutputStream bos = new BufferedDataOutputStream(new FileOutputStream(fname));
		try {
			bos.write(bytes);
		} finally {
			bos.close();
		}
	}

}
