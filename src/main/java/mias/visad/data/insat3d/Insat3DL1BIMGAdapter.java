/*
 * Reads imager L1B bands through the parent adapter and, when the data selection names an RGB
 * combination, reshapes the result for that combination. initDataSelection stores the combination
 * name, which getVariableUnit and readImageData then consult. For Night Microphysics the read
 * bands are replaced by three derived arrays. For Day Microphysics the visible and SWIR bands are
 * converted to reflectance using a solar zenith array built once from the file's Sun_Elevation
 * variable and cached. initProjection takes the coordinate system from a supplied function type
 * unless the product is flagged DQE.
 */
package mias.visad.data.insat3d;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

import mias.unidata.data.insat3d.util.INSAT3DCalUtil;
import mias.unidata.data.insat3d.util.MathUtil;

import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.data.DataUtil;

import visad.FunctionType;
import visad.RealTupleType;
import visad.Unit;
import visad.UnitException;
import visad.VisADException;

public class Insat3DL1BIMGAdapter extends Insat3DL1BAdapter {

	/**
	 * Combination name from the selection map; when null, every override falls back to the
	 * parent's behaviour.
	 */
	private String actual_rgb_combination;
	/**
	 * Per-pixel solar zenith, filled on the first Day Microphysics read and reused by later reads
	 * on this adapter.
	 */
	private float[] sun_zenith;
	
	/**
	 * The shorter constructors delegate with null for the omitted calibration info, selection and
	 * function type.
	 */
	public Insat3DL1BIMGAdapter(String FileName, String[] BandNames)
			throws IOException, ParseException, InvalidRangeException,
			visad.data.units.ParseException, UnitException, VisADException {
		this(FileName,BandNames,null,null);
	}

	public Insat3DL1BIMGAdapter(String FileName, String[] BandNames,
			String[] CalibrationInfo) throws IOException, ParseException,
			InvalidRangeException, visad.data.units.ParseException,
			UnitException, VisADException {
		this(FileName,BandNames,CalibrationInfo,null);
	}

	public Insat3DL1BIMGAdapter(String FileName, String[] BandNames,
			String[] CalibrationInfo, HashMap dataSelection)
			throws IOException, ParseException, InvalidRangeException,
			visad.data.units.ParseException, UnitException, VisADException {
		this(FileName,BandNames,CalibrationInfo,dataSelection,null);
	}
	
	public Insat3DL1BIMGAdapter(String FileName, String[] BandNames,
			String[] CalibrationInfo, HashMap dataSelection, FunctionType functionType)
			throws IOException, ParseException, InvalidRangeException,
			visad.data.units.ParseException, UnitException, VisADException {
		super(FileName, BandNames, CalibrationInfo, dataSelection, functionType);
	}

	@Override
	protected void initDataSelection(HashMap dataSelection) {
		super.initDataSelection(dataSelection);
		// dataSelection must be non-null here because get is called on it directly, and the value
		// under this key must be a String or absent.
		actual_rgb_combination = (String) dataSelection.get("ACTUAL_RGB_COMBINATION");
	}

	/**
	 * Returns true when the attribute is missing, so such files take the parent projection.
	 * Otherwise it matches "DQE" anywhere in the upper-cased name, e.g. "A_dqe_B" gives true.
	 */
	private boolean isDQEProduct(NetcdfFile ncFile) {
		Group rootGroup = ncFile.getRootGroup();
		Attribute attr = rootGroup.findAttributeIgnoreCase("HDF_PRODUCT_FILE_NAME");
		String value = null;
		if (attr != null) {
			value = attr.getStringValue().toUpperCase();
			return value.contains("DQE");
		}
		return true;
	}
	
	@Override
	protected void initProjection(NetcdfFile ncFile, Variable[] BandDataSets) throws InvalidRangeException, IOException,VisADException {
		boolean isDQEProduct = isDQEProduct(ncFile);
		// The domain's coordinate system is reused only when a function type was passed in and the
		// file is not DQE.
		if((null != functionType) && (!isDQEProduct)) {
			RealTupleType domain = functionType.getDomain();
			cs = domain.getCoordinateSystem();
		} else {
			super.initProjection(ncFile, BandDataSets);
		}
	}

	@Override
	protected Unit getVariableUnit(Variable dataset) {
		Unit unit = null;
		// Under Day Microphysics the VIS and SWIR radiance variables are reported in percent,
		// since readImageData turns those bands into reflectance. Other variables and combinations
		// keep the parent's unit.
		if((null != actual_rgb_combination) && (actual_rgb_combination.equalsIgnoreCase("DayMicrophysics"))) {
			if((dataset.getFullName().equalsIgnoreCase("IMG_VIS_RADIANCE")) || (dataset.getFullName().equalsIgnoreCase("IMG_SWIR_RADIANCE"))) {
				unit = DataUtil.parseUnit("%");
			} else {
				unit = super.getVariableUnit(dataset);
			}
		} else {
			unit = super.getVariableUnit(dataset);
		}
		return unit;
	}
	
	@Override
	protected float[][] readImageData(Variable[] ImageBands, float[][] cal_lut, float[] missing_cal_value)
			throws InvalidRangeException, IOException {
		// Rows of data follow the BandNames order, which is why the band indices below are found
		// by matching names.
		float[][] data = super.readImageData(ImageBands, cal_lut, missing_cal_value);
		if((null != actual_rgb_combination) && (actual_rgb_combination.equalsIgnoreCase("NightMicrophysics"))) {
			// Only rows 0 to 2 are replaced, so any further rows stay as zero-filled arrays of the
			// first row's width.
			float[][] new_data = new float[data.length][data[0].length];
			int tir1_indx = -1;
			int tir2_indx = -1;
			int mir_indx = -1;
			// Matching ignores case, and a repeated name keeps the last index.
			for(int i=0; i<BandNames.length; i++) {
				if(BandNames[i].equalsIgnoreCase("IMG_TIR1")) {
					tir1_indx = i;
				} else if(BandNames[i].equalsIgnoreCase("IMG_TIR2")) {
					tir2_indx = i;
				} else if(BandNames[i].equalsIgnoreCase("IMG_MIR")) {
					mir_indx = i;
				}
			}
			// All three bands must be present; otherwise the read fails with IOException.
			if((tir1_indx>-1) && (tir2_indx>-1) && (mir_indx>-1)) {
				// Night Microphysics RGB: red = TIR2 - TIR1, green = TIR1 - MIR, blue = TIR1
				new_data[0] = MathUtil.subtractArrays(data[tir2_indx], data[tir1_indx]);
				new_data[1] = MathUtil.subtractArrays(data[tir1_indx], data[mir_indx]);
				// The blue row shares the TIR1 array rather than copying it.
				new_data[2] = data[tir1_indx];
				data = null;
				return new_data;
			} else {
				throw new IOException("Unable to read RGB channels required for Night Microphysics");
			}
		} else if((null != actual_rgb_combination) && (actual_rgb_combination.equalsIgnoreCase("DayMicrophysics"))) {
			int vis_indx = -1;
			int swir_indx = -1;
			for(int i=0; i<BandNames.length; i++) {
				if(BandNames[i].equalsIgnoreCase("IMG_VIS")) {
					vis_indx = i;
				} else if(BandNames[i].equalsIgnoreCase("IMG_SWIR")) {
					swir_indx = i;
				}
			}
			// Dimensions 1 and 2 give the grid height and width, and the ranges cover the whole
			// grid; the resulting zenith array is kept for every later call.
			if(null == sun_zenith) {
				Variable elevation_var = ncFile.findVariable("Sun_Elevation");
				int zenith_data_height = elevation_var.getDimension(1).getLength();
			    int zenith_data_width = elevation_var.getDimension(2).getLength();
			    List<Range> ranges = initializeSpatialRange(1,false,1,1,zenith_data_width,zenith_data_height);
			    float[] sun_elevation = applyScaleOffset(elevation_var,ranges);
				sun_zenith = INSAT3DCalUtil.convertElevationToZenith(sun_elevation);
			}
			
			// Albedo is converted with the satellite radiance constant, ESUN and zenith, and
			// radiance with ESUN and zenith. Both paths then get the sun angle correction, and any
			// other calibration name aborts the read.
			if(CalibrationInfo[vis_indx].equalsIgnoreCase("IMG_VIS_ALBEDO")) {
				data[vis_indx] = INSAT3DCalUtil.convertAlbedoToReflectance(data[vis_indx], INSAT3DCalUtil.VIS_SAT_RAD, INSAT3DCalUtil.VIS_ESUN, sun_zenith);
				data[vis_indx] = INSAT3DCalUtil.applySunAngleCorrection(data[vis_indx], sun_zenith);
			} else if(CalibrationInfo[vis_indx].equalsIgnoreCase("IMG_VIS_RADIANCE")) {
				data[vis_indx] = INSAT3DCalUtil.convertRadianceToReflectance(data[vis_indx],INSAT3DCalUtil.VIS_ESUN,sun_zenith);
				data[vis_indx] = INSAT3DCalUtil.applySunAngleCorrection(data[vis_indx], sun_zenith);
			} else {
				throw new IOException("Unable to read RGB channels required for Day Microphysics");
			}
			
			// SWIR uses the same two conversions with its own constants, but no sun angle
			// correction follows.
			if(CalibrationInfo[swir_indx].equalsIgnoreCase("IMG_SWIR_ALBEDO")) {
				data[swir_indx] = INSAT3DCalUtil.convertAlbedoToReflectance(data[swir_indx], INSAT3DCalUtil.SWIR_SAT_RAD, INSAT3DCalUtil.SWIR_ESUN, sun_zenith);
			} else if(CalibrationInfo[swir_indx].equalsIgnoreCase("IMG_SWIR_RADIANCE")) {
				data[swir_indx] = INSAT3DCalUtil.convertRadianceToReflectance(data[swir_indx], INSAT3DCalUtil.SWIR_ESUN, sun_zenith);
			} else {
				throw new IOException("Unable to read RGB channels required for Day Microphysics");
			}
			// Only the VIS and SWIR rows are changed; other bands such as TIR1 are returned as
			// read.
			return data;
		}
		// With no combination, or an unrecognised name, the parent's data is returned unchanged.
		return data;
	}
	
}
