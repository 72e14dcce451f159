package mias.visad.data.insat3d;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.data.DataUtil;
import ucar.unidata.geoloc.ProjectionPointImpl;
import ucar.unidata.geoloc.ProjectionRect;
import ucar.unidata.util.CacheManager;
import ucar.unidata.util.LogUtil;
import ucar.visad.ProjectionCoordinateSystem;

import visad.CoordinateSystem;
import visad.FlatField;
import visad.FunctionType;
import visad.Gridded2DSet;
import visad.GriddedSet;
import visad.Integer1DSet;
import visad.Linear2DSet;
import visad.MathType;
import visad.RealTupleType;
import visad.RealType;
import visad.Set;
import visad.Unit;
import visad.UnitException;
import visad.VisADException;
import visad.data.CachedFlatField;
import visad.data.units.ParseException;

/**
 * Base for reading an INSAT-3D L1 NetCDF file into a VisAD FlatField. Subclasses supply the
 * projection, the spatial subset and readDataInner. This class handles band selection, optional
 * look-up-table calibration, per-file value caching and building the FunctionType.
 */
public abstract class Insat3DL1Adapter {
	
	protected FlatField field;
	
	protected FunctionType functionType;
	
	/**
	 * Stride along each axis. Defaults to 1 unless X_STRIDE or Y_STRIDE is given.
	 */
	protected int scale_factor_x;
	
	protected int scale_factor_y;
	
	protected String[] BandNames;
	
	protected String[] CalibrationInfo;
	
   /**
	* The height of the net CDF data store, in pixels
	*/
	protected int original_latlon_disk_height;

	/**
	 * The width of the net CDF data store, in pixels
	 */
	protected int original_latlon_disk_width;
	
	/**
	 * The height of the net CDF data store, in pixels
	 */
	protected int latlon_disk_height;

	/**
	 * The width of the net CDF data store, in pixels
	 */
	protected int latlon_disk_width;
	
	/**
	 * Number of columns in the grid
	 */
	protected int data_disk_width;
	
	/**
	 * Number of rows in the grid
	 */
	protected int data_disk_height;
	
	/**
	 * Smallest width of the band data sets, in pixels
	 */
	protected int original_data_disk_width;
	
	/**
	 * Smallest height of the band data sets, in pixels
	 */
	protected int original_data_disk_height;
	
	protected Rectangle2D.Float bb_rect;
	
	protected int[] BitsPerPixel;
	
	/**
	 * Appended to RealType names so that adapters built without a given functionType do not share
	 * types by name.
	 */
	protected static int objectcount = 0;
	
	protected CoordinateSystem cs;
	
	protected String SensorName;
	
	protected String lat_unit_string;
	
	protected String lon_unit_string;
	
	/**
	 * Filled by a subclass for sounder files. It must be set before buildFlatField runs.
	 */
	float[][] lon_lat;
	
	/**
	 * One float array per band, handed to the CachedFlatField as its samples.
	 */
	private float[][] range_samples;
	
	private Unit[] CalUnits;
	
	protected String FileName;
	
	/**
	 * Shared by all adapters in the process. Keys are file name + "_" + full variable name + "_" +
	 * ranges, so each stride or subset of a variable gets its own entry. Values are raw
	 * (uncalibrated) arrays that are never handed out directly; callers always receive a copy.
	 */
	protected static HashMap variable_values_map = new HashMap();
	
	protected NetcdfFile ncFile;
	
	/**
	 * Subclasses must implement this method to construct the map projection
	 * @param nc_file
	 * @param BandDataSets
	 */
	protected abstract void initProjection(NetcdfFile nc_file,Variable[] BandDataSets) throws InvalidRangeException, IOException, VisADException;
	
	/**
	 * Subclasses must implement this method to initialize the spatial range for scale data set
	 * @param offset
	 * @param reduceBand
	 * @param scale_factor_x
	 * @param scale_factor_y
	 * @param band_disk_width
	 * @param band_disk_height
	 * @return
	 * @throws InvalidRangeException
	 */
	protected abstract List<Range> initializeSpatialRange(int offset,boolean reduceBand,int scale_factor_x,int scale_factor_y,int band_disk_width,int band_disk_height) throws InvalidRangeException;
	
	/**
	 * Opens the NetCDF file, reads the requested bands and builds the data object.
	 * 
	 * @param FileName
	 *            NetCDF file to read
	 */
	protected void initializeAdapter(String FileName,String[] BandNames,String[] CalibrationInfo,HashMap dataSelection,FunctionType functionType)
		throws IOException, ParseException, InvalidRangeException, UnitException, VisADException {
		this.CalibrationInfo = CalibrationInfo;
		this.functionType = functionType;
		scale_factor_x = 1;
		scale_factor_y = 1;
		this.FileName = FileName;

		// Every read happens inside readData, before the finally block closes the file. The field
		// is built from in-memory samples, so it does not need the file open afterwards.
		ncFile = NetcdfFile.open(FileName);
		try {
			Group dataGroup = ncFile.getRootGroup();
			// The file must carry a SENSOR_NAME root attribute. createDomainSet picks the grid
			// from it when there is no projection.
			Attribute sensorname_attrib = dataGroup.findAttributeIgnoreCase("SENSOR_NAME");
			SensorName = sensorname_attrib.getStringValue();
			if (null == BandNames) {
				initBandNames(ncFile);
			}
			else {
				this.BandNames = BandNames;
			}
			initDataSelection(dataSelection);
			readData(ncFile);
		} finally {
			ncFile.close();
		}
	}

	protected void initDataSelection(HashMap dataSelection) {
		if (null != dataSelection) {
			// Retrieve X-STRIDE
			Object x_scale_factor_value = dataSelection
					.get("X_STRIDE");
			// If X-STRIDE was specified
			if (null != x_scale_factor_value) {
				// Accepts any value whose toString is an integer, e.g. Integer or String. Strides
				// default to 1 and are set before readData so the read sees them.
				scale_factor_x = Integer.parseInt(x_scale_factor_value
						.toString());
			}

			// Retrieve Y-STRIDE
			Object y_scale_factor_value = dataSelection
					.get("Y_STRIDE");
			// If Y-STRIDE was specified
			if (null != y_scale_factor_value) {
				scale_factor_y = Integer.parseInt(y_scale_factor_value
						.toString());
			}

		}
		
	}
	
	/**
	 * Reads a calibration data set from a NetCDF data store into memory
	 * 
	 * @param CalibrationDataSet
	 *            Calibration data set
	 * @return float array of values
	 */
	protected float[] readCalibrationDataSet(Variable CalibrationDataSet) throws IOException {
		Array array = CalibrationDataSet.read();
		
		// Read it into a float array with data values
		float[] cal_lut = (float[]) array.get1DJavaArray(array.getElementType());
		return cal_lut;
	}

	protected void initBandNames(NetcdfFile ncFile) {
		Group dataGroup = ncFile.getRootGroup();
		List<Variable> variables = dataGroup.getVariables();
		
		ArrayList<Variable> band_variables = new ArrayList();
		// Collects the count variables in file order. Only the first match is used, so the file
		// must contain at least one.
		for (Variable var:variables) {
			String shortname = var.getShortName();
			for (int i=0;i<INSATConstants.IMAGER_COUNT_VARIABLES.length;i++) {
				if (shortname.equalsIgnoreCase(INSATConstants.IMAGER_COUNT_VARIABLES[i])) {
					band_variables.add(var);
					break;
				}
			}
		
		}
		
		this.BandNames = new String[1];
		BandNames[0] = band_variables.get(0).getShortName();
	}
	
	protected String getLatitudeUnitString() {
		return lat_unit_string;
	}
	
	protected String getLongitudeUnitString() {
		return lon_unit_string;
	}
	
	/**
	 * Returns a visad.Unit object given a unit string.
	 * 
	 * @param uString
	 *            a unit: "NT" for example
	 * 
	 * @return visad.Unit the unit object
	 */
	protected Unit getUnit(String uString) {
		return DataUtil.parseUnit(uString);
	}
	
	protected void incrementObjectCount() {
		// Increase the static object count, to guarantee unique VisAD
		// component
		// names
		if (null == functionType)
			objectcount++;
	}
	
	protected RealType[] initializeDomainComponents() throws VisADException {
		RealType line = null;
		RealType element = null;

		// Reusing the given type's components keeps the new field compatible with it. Component 0
		// is the element and component 1 is the line.
		if (null != functionType) {
			RealTupleType domainType = functionType.getDomain();
			element = (RealType) domainType.getComponent(0);
			line = (RealType) domainType.getComponent(1);
		} else {
			element = RealType.getRealType("3DL1Element" + objectcount,
					getUnit(getLongitudeUnitString()));
			line = RealType.getRealType("3DL1Line" + objectcount,
					getUnit(getLatitudeUnitString()));
		}
		RealType[] domain_components = { element, line };
		return domain_components;
	}
	
	protected RealTupleType initializeImageDomain() throws VisADException {
		RealType[] domain_components = initializeDomainComponents();

		RealTupleType image_domain = new RealTupleType(domain_components, cs,
				null);
		return image_domain;
	}

	/**
	 * Initializes the range types, for the active data set.
	 * 
	 * @return RealTupleType
	 * @throws VisADException
	 */
	protected RealTupleType initializeRangeRealTupleType() throws VisADException {
		RealTupleType radiance = null;

		if (null != functionType) {
			radiance = (RealTupleType) functionType.getRange();
		} else {
			// Set up RealType for range values
			RealType[] bands = null;
			String[] MultiBandPrefixes = { "redimage", "greenimage",
					"blueimage" };

			// One band gives a single component. Any other count is treated as exactly three
			// red/green/blue components, and names past the third are ignored. The "_" + i suffix
			// keeps the names distinct when the same band fills two colours.
			if (1 == BandNames.length) {
				bands = new RealType[1];
				if (null == CalibrationInfo) {
					// CalUnits is filled while readImageData reads the bands. This is why readData
					// runs readDataInner before buildFlatField.
					if(isAncillaryVariable(BandNames[0])){
						bands[0] = RealType.getRealType(BandNames[0]
								+ objectcount,CalUnits[0]);
					}
					else
						bands[0] = RealType.getRealType(BandNames[0]
								+ objectcount,null);
				} else if (null == CalibrationInfo[0]) {
					bands[0] = RealType.getRealType(BandNames[0] + objectcount,CalUnits[0]);
				} else {
					bands[0] = RealType.getRealType(CalibrationInfo[0]
							+ objectcount,CalUnits[0]);
				}
			} else {
				bands = new RealType[3];
				for (int i = 0; i < 3; i++) {
					if (null == CalibrationInfo) {
						bands[i] = RealType.getRealType(MultiBandPrefixes[i]
								+ BandNames[i] + objectcount + "_" + i,null);
					} else if (null == CalibrationInfo[i]) {
						bands[i] = RealType.getRealType(MultiBandPrefixes[i]
								+ BandNames[i] + objectcount + "_" + i, null);
					} else {
						bands[i] = RealType.getRealType(MultiBandPrefixes[i]
								+ CalibrationInfo[i] + objectcount + "_" + i,CalUnits[i]);
					}
				}
			}
			radiance = new RealTupleType(bands);
		}
		return radiance;
	}
	
	/**
	 * Creates a VisAD Gridded2DSet
	 * 
	 * @param image_domain
	 *            the image domain
	 * 
	 * @return GriddedSet the gridded set
	 */
	protected GriddedSet createDomainSet(RealTupleType image_domain)
			throws VisADException {
		GriddedSet set = null;

		// If we have a map projection
		if (cs instanceof ProjectionCoordinateSystem) {
			ProjectionRect projrect = ((ProjectionCoordinateSystem) cs)
					.getProjection().getDefaultMapArea();
			ProjectionPointImpl ul_ppi = (ProjectionPointImpl) projrect
					.getUpperLeftPoint();
			ProjectionPointImpl lr_ppi = (ProjectionPointImpl) projrect
					.getLowerRightPoint();
			set = new Linear2DSet(image_domain, ul_ppi.getX(), lr_ppi.getX(),
					data_disk_width, ul_ppi.getY(), lr_ppi.getY(),
					data_disk_height);
		}

		// If we don't have a map projection
		else {
			// Choose the grid based on the sensor
			if (SensorName.equalsIgnoreCase("SOUNDER")) {
				// Irregular grid from the latitude/longitude values in lon_lat
				set = new Gridded2DSet(image_domain, lon_lat,
						latlon_disk_width, latlon_disk_height,
						null, null, null, false, false);
			} else if (SensorName.equalsIgnoreCase("IMAGER")) {
				// Pixel coordinates with the line axis reversed. The first data row maps to line
				// height-1 and the last row to 0; for example, a height of 100 puts row 0 at 99. A
				// sensor other than SOUNDER or IMAGER leaves the set null.
				set = new Linear2DSet(image_domain, 0, data_disk_width - 1,
						data_disk_width, data_disk_height - 1, 0,
						data_disk_height);
			}
		}
		return set;
	}
	
	/**
	 * Builds the actual VisAD data object.
	 * 
	 * @throws VisADException
	 */
	protected void buildFlatField() throws VisADException {
		// Initialize the image domain
		RealTupleType image_domain = initializeImageDomain();

		// Initialize the range of data values
		RealTupleType radiance = initializeRangeRealTupleType();

		// Runs after the types are named, so this adapter uses the current count and the next
		// adapter without a functionType gets new names.
		incrementObjectCount();
		// Create the actual domain set
		GriddedSet domain_set = createDomainSet(image_domain);
		
		// Create the actual Flat Field
		createActualFlatField(image_domain, radiance, domain_set);
	}

	protected void createActualFlatField(RealTupleType image_domain,
			RealTupleType radiance, GriddedSet domain_set)
			throws VisADException {
		// Set up the type of FunctionType: (Line,Element) -> (band_data)
		FunctionType image_type = new FunctionType(image_domain, radiance);
		
		// Set up the range valued Sets indicating how many values are possible
		// for a given range
		Set[] rangeSets = null;
		// Set the units for the range
		Unit[] rangeUnits = null;
		MathType[] bands = radiance.getComponents();
		boolean is_ancillary = true;
		if(null==CalibrationInfo){
			rangeSets = new Set[BandNames.length];
			for (int i = 0; i < BandNames.length; i++) {
				if(!isAncillaryVariable(BandNames[i])){
					is_ancillary = false;
					// The count range is 0 to 2^bits - 1, e.g. 10 bits gives an Integer1DSet of
					// 1024 values. Without a BITS_PER_PIXEL attribute the bits stay 0, which gives
					// a set of one value.
					int max_value = (int)Math.pow(2,BitsPerPixel[i]);
					rangeSets[i]=new Integer1DSet(bands[i],max_value);
					
				}
				else{
					if(null == rangeUnits)
						rangeUnits = new Unit[BandNames.length];
					rangeUnits[i] = CalUnits[i];
				}
			}
		}
		else{
			int num_bands = CalibrationInfo.length;
			if(num_bands > 3)
				num_bands = 3;

			rangeSets = new Set[num_bands];
			rangeUnits = new Unit[num_bands];
			for (int i = 0; i < num_bands; i++) {
				if(CalibrationInfo[i]!=null){
					if(null==rangeUnits)
						rangeUnits = new Unit[3];
					rangeUnits[i] = CalUnits[i];
				}
				else{
					int max_value = (int)Math.pow(2,BitsPerPixel[i]);
					rangeSets[i]=new Integer1DSet(bands[i],max_value);
					rangeUnits[i]=null;
				}
			}
		}
		
		// Construct the actual VisAD Flat Field
		if (null == CalibrationInfo) {
			// When every band is ancillary, its values are scaled floats, so no integer range set
			// applies. Only the units are passed on.
			if(is_ancillary)
				field = new CachedFlatField(image_type, domain_set, 
						null, null, rangeUnits,range_samples);
			else
				field = new CachedFlatField(image_type, domain_set, 
						null, rangeSets, rangeUnits,range_samples);
		} else {
			// If any band is calibrated, the range sets are dropped. The calibrated values are
			// floats and do not fit the integer count sets. Count sets are kept only when every
			// calibration entry is null.
			boolean allCalNULL = true;
			for (int i = 0; i < CalibrationInfo.length; i++) {
				if (CalibrationInfo[i] != null) {
					allCalNULL = false;
				}
			}
			if(allCalNULL)
				field = new CachedFlatField(image_type, domain_set, null,
					rangeSets, rangeUnits, range_samples);
			else
				field = new CachedFlatField(image_type, domain_set, null,
						null, rangeUnits, range_samples);
		}
	}
	
	/**
	 * Read data values from NetCDF file
	 * 
	 * @param ncFile
	 *            data file structure
	 */
	protected void readData(NetcdfFile ncFile) throws ParseException, IOException,
	InvalidRangeException, UnitException, VisADException {
		// Contains calibration data
		float[][] cal_lut = null;
		float[] missing_cal_value = null;

		// We have a band data set for each band name
		Variable[] BandDataSets = new Variable[BandNames.length];

		// Initialize the band data sets array
		for (int i = 0; i < BandNames.length; i++) {
			String BandDataSetName = BandNames[i];
			BandDataSets[i] = ncFile.findVariable(BandDataSetName);
		}

		// Read the calibration data sets
		if (null != CalibrationInfo) {
			// Arrays are sized per calibration entry. A null entry leaves its table null and is
			// never used, since calibration runs only for non-null entries.
			cal_lut = new float[CalibrationInfo.length][];
			missing_cal_value = new float[CalibrationInfo.length];
			CalUnits = new Unit[CalibrationInfo.length];
			for (int cal_indx = 0; cal_indx < CalibrationInfo.length; cal_indx++) {
				if (null != CalibrationInfo[cal_indx]) {
					boolean already_read = false;
					for (int j = 0; j < cal_indx; j++) {
						// If we have already read it
						if (CalibrationInfo[cal_indx]
								.equals(CalibrationInfo[j])) {
							cal_lut[cal_indx] = cal_lut[j];
							break;
						}
					}
					if (!already_read) {
						// Retrieve the calibration data set name
						String CalibrationDataSetName = CalibrationInfo[cal_indx];
						// Retrieve the calibration data set
						Variable CalibrationDataSet = ncFile.findVariable(CalibrationDataSetName);
						CalUnits[cal_indx] = getVariableUnit(CalibrationDataSet);
						// NaN when the table has no _FillValue.
						missing_cal_value[cal_indx] = getVariableMissingValue(CalibrationDataSet);
						cal_lut[cal_indx] = readCalibrationDataSet(CalibrationDataSet);
					}
				}
			}
		}
		// Read in the actual image data values
		range_samples = readDataInner(ncFile, BandDataSets, cal_lut,missing_cal_value);

		// Build the actual VisAD data structures
		buildFlatField();
		
		// Release memory
		cal_lut = null;
	}
	
	protected float getVariableMissingValue(Variable dataset){
		Attribute attr = dataset.findAttributeIgnoreCase("_FillValue");
		float missing_value = Float.NaN;
		if(null != attr){
			missing_value = Float.parseFloat(attr.getValue(0).toString());
		}
		return missing_value;
	}
	
	protected Unit getVariableUnit(Variable dataset){
		// The variable must have a "units" attribute. This lookup is case-sensitive, unlike the
		// other attribute lookups.
		String units_string = dataset.findAttribute("units").getStringValue();
		return DataUtil.parseUnit(units_string);
	}
	
	/**
	 * Gets the inner workings of the readData method (Reads in data values and
	 * other information from the active data set.)
	 * 
	 * @param ncFile
	 *            NetCDF File structure
	 * @param BandDataSets
	 *            the band data sets
	 * @param cal_lut
	 *            the calibration look-up table
	 * @param missing_cal_value
	 *            the missing value of each calibration look-up table
	 */
	protected abstract float[][] readDataInner(NetcdfFile ncFile,
			Variable[] BandDataSets, float[][] cal_lut,float[] missing_cal_value) throws InvalidRangeException,
			IOException, VisADException;
		
	/**
	 * Reads and returns the actual image data values from the active data set.
	 * 
	 * @param ImageBands
	 *            the image band data sets
	 * @param cal_lut
	 *            the calibration look-up table
	 * @param missing_cal_value
	 *            the missing value of each calibration look-up table
	 * 
	 * @return float[][] 2-D array containing image data values
	 */
	protected float[][] readImageData(Variable[] ImageBands, float[][] cal_lut, float[] missing_cal_value) throws InvalidRangeException,
			IOException {
		boolean reduce_band[] = new boolean[ImageBands.length];
		int band_scale_factors_x[] = new int[ImageBands.length];
		int band_scale_factors_y[] = new int[ImageBands.length];
		Arrays.fill(reduce_band, false);
		Arrays.fill(band_scale_factors_x, 1);
		Arrays.fill(band_scale_factors_y, 1);

		// Important assumption: There are either three data sets, or one data
		// set

		// Smallest band dimensions
		int min_data_width = -1;
		int min_data_height = -1;
		
		int ratio = 1;
		
		// With several bands, dimension 1 is the height and dimension 2 the width. A larger band
		// is reduced by integer ratios to the smallest band, e.g. 2000x2000 against a minimum of
		// 500x500 gives factors of 4 and 4.
		if (ImageBands.length != 1) {

			for (int i = 0; i < ImageBands.length; i++) {
				int data_height = ImageBands[i].getDimension(1).getLength();
				int data_width = ImageBands[i].getDimension(2).getLength();

				if (0 == i) {
					min_data_width = data_width;
					min_data_height = data_height;
				} else {
					if (data_width < min_data_width) {
						min_data_width = data_width;
					}
					if (data_height < min_data_height) {
						min_data_height = data_height;
					}
				}
			}

			for (int i = 0; i < ImageBands.length; i++) {
				int data_height = ImageBands[i].getDimension(1).getLength();
				int data_width = ImageBands[i].getDimension(2).getLength();

				if ((data_width != min_data_width)
						|| (data_height != min_data_height)) {
					reduce_band[i] = true;
					band_scale_factors_x[i] = data_width / min_data_width;
					band_scale_factors_y[i] = data_height / min_data_height;
				}

			}
		}

		// Data set elements
		float[][] band_data = new float[BandNames.length][];
		// Net CDF array
		Array array = null;

		// Initialize the original disk width or height
		original_data_disk_height = -1;
		original_data_disk_width = -1;
		BitsPerPixel = new int[ImageBands.length];

		for (int band_indx = 0; band_indx < ImageBands.length; band_indx++) {
			int data_height = ImageBands[band_indx].getDimension(1).getLength();
			int data_width = ImageBands[band_indx].getDimension(2).getLength();
			boolean is_anc_var = isAncillaryVariable(ImageBands[band_indx].getShortName());

			// original_data_disk_* ends as the smallest unsubset band size. data_disk_* below ends
			// as the smallest size after subsetting.
			if (0 == band_indx) {
				original_data_disk_height = data_height;
				original_data_disk_width = data_width;

				if(is_anc_var)
					CalUnits = new Unit[ImageBands.length];

			} else {
				if (data_height < original_data_disk_height)
					original_data_disk_height = data_height;

				if (data_width < original_data_disk_width)
					original_data_disk_width = data_width;

			}

			// Reuse the values of an identical band that was already read
			boolean already_read = false;
			for (int j = 0; j < band_indx; j++) {
				// A repeated band shares the same float array object instead of a copy. It skips
				// reading and calibration, so the shared values are calibrated only once.
				// Uncalibrated duplicates also take over the bits per pixel and the ancillary
				// unit.
				if (CalibrationInfo==null || CalibrationInfo[band_indx] == null) {
					// If we have already read it
					if (BandNames[band_indx].equals(BandNames[j])) {
						band_data[band_indx] = band_data[j];
						BitsPerPixel[band_indx] = BitsPerPixel[j];
						if(is_anc_var)
							CalUnits[band_indx] = CalUnits[j];
						already_read = true;
						break;
					}
				} else {
					// If both the name of the variable and the calibration are the same
					if (BandNames[band_indx].equals(BandNames[j])
							&& CalibrationInfo[band_indx]
									.equals(CalibrationInfo[j])) {
						band_data[band_indx] = band_data[j];
						already_read = true;
						break;
					}
				}
			}

			if (!already_read) {

				// ratio stays 1 here. Range 1 gives the rows and range 2 the columns of what is
				// actually read.
				List<Range> ranges = initializeSpatialRange(ratio,reduce_band[band_indx], band_scale_factors_x[band_indx],
						band_scale_factors_y[band_indx], data_width, data_height);

				data_height = ranges.get(1).length();
				data_width = ranges.get(2).length();

				if (0 == band_indx) {
					data_disk_height = data_height;
					data_disk_width = data_width;
				} else {
					if (data_height < data_disk_height)
						data_disk_height = data_height;
					if (data_width < data_disk_width)
						data_disk_width = data_width;

				}

				// Retrieve the bits per pixel value, if present
				Attribute bpp_attr = ImageBands[band_indx].findAttributeIgnoreCase("BITS_PER_PIXEL");
				if(null != bpp_attr)
					BitsPerPixel[band_indx] = Integer.parseInt(bpp_attr.getValue(0).toString());
				
				// Read the actual band data values

				LogUtil.message("Reading " + ImageBands[band_indx].getShortName());
				
				String variable_hash_key = null;
				
				// The cached array is copied, never aliased, because the calibration loop below
				// overwrites band_data in place. Aliasing would corrupt the cache with calibrated
				// values.
				if(CacheManager.getDoCache()){
					variable_hash_key = FileName + "_" + ImageBands[band_indx].getFullName() + "_" + ranges.toString();
					
					float[] data_in_cache = (float[]) variable_values_map.get(variable_hash_key);
					if(data_in_cache!=null){
						band_data[band_indx] = new float[data_in_cache.length];
						System.arraycopy(data_in_cache,0,band_data[band_indx],0,band_data[band_indx].length);
					}							
				}
				
				// An ancillary variable's unit, whether its values come from the cache or the file
				if(is_anc_var){
					CalUnits[band_indx] = getVariableUnit(ImageBands[band_indx]);
				}
				if(null== band_data[band_indx]){
					if(is_anc_var){
						band_data[band_indx] = applyScaleOffset(ImageBands[band_indx],ranges);
					}
					else{
						array= ImageBands[band_indx].read(ranges);
						Attribute fill_value_attr = ImageBands[band_indx].findAttributeIgnoreCase("_FillValue");

						// Read the count values as shorts
						short[] count_values = (short[]) array.get1DJavaArray(short.class);

						// Create a float array based on the short values
						band_data[band_indx] = new float[count_values.length];
						
						// Fill pixels become NaN, which also excludes them from calibration.
						if(null!=fill_value_attr){
							short short_fill_value = Short.parseShort(fill_value_attr.getValue(0).toString());
							for(int i = 0;i < count_values.length;i++){
								if(count_values[i]==short_fill_value)
									band_data[band_indx][i] = Float.NaN;
								else
									band_data[band_indx][i] = count_values[i];
							}
						}
						else{
							for(int i = 0;i < count_values.length;i++){
								band_data[band_indx][i] = count_values[i];
							}
						}
						
					}					
					// Stored before calibration and as a separate copy, so the cache keeps raw
					// counts or scaled values no matter which calibration a later request asks
					// for.
					if(CacheManager.getDoCache()){
						float[] cached_data = new float[band_data[band_indx].length];
						System.arraycopy(band_data[band_indx],0,cached_data,0,band_data[band_indx].length);
						variable_values_map.put(variable_hash_key,cached_data);
					}
				}

				//If there is a calibration data set
				if (null != CalibrationInfo && null != CalibrationInfo[band_indx]) {
					// Calibrate the data value
					for (int indx = 0; indx < band_data[band_indx].length; indx++) {
						// If the value is not missing
						if(!Float.isNaN(band_data[band_indx][indx])){
							// The raw count is the look-up-table index, so every count must lie
							// within 0 and the table length minus one. For example, a count of 300
							// needs a table of at least 301 entries. A table value equal to the
							// table's _FillValue becomes NaN. When the table has no _FillValue,
							// missing_cal_value is NaN, the compare is never true, and no value is
							// blanked here.
							band_data[band_indx][indx] = cal_lut[band_indx][(int) band_data[band_indx][indx]];
							if (band_data[band_indx][indx] == missing_cal_value[band_indx]) {
								band_data[band_indx][indx] = Float.NaN;
							}
						}
						
					}
				}
			}
		}
		cal_lut = null;
		reduce_band = null;
		band_scale_factors_x = null;
		band_scale_factors_y = null;
		array = null;
		return band_data;
	}

	/**
	 * Returns the data in this adapter's Field.
	 * 
	 * @return FlatField the data
	 */
	public FlatField getData() {
		return field;
	}
	
	/**
	 * Removes cached values that belong to the given file.
	 * 
	 * @param FileName
	 *            File name that is to be removed
	 */
	public static void clearMap(String FileName) {

		// The scan restarts after every removal because removing from a HashMap while iterating
		// its keySet invalidates the iterator. Matching is by prefix, so a file name that is a
		// prefix of another file's name also clears that file's entries.
		boolean found;

		if (null != variable_values_map) {
			do {
				Iterator iter = variable_values_map.keySet().iterator();

				found = false;

				while (iter.hasNext()) {
					String key = (String) iter.next();
					if (key.startsWith(FileName)) {
						variable_values_map.remove(key);

						found = true;
						break;
					}
				} // END while loop
				// If we just removed an entry, start
				// again
			} while (found); // END do
		} // END if variable_values_map

	}
	
	/**
	 * The match is case-insensitive against the ancillary variable list.
	 */
	private boolean isAncillaryVariable(String variable_name){
		int i;
		for(i = 0 ; i < INSATConstants.INSAT3D_ANCILLARY_VARIABLES.length;i++){
			if(variable_name.equalsIgnoreCase(INSATConstants.INSAT3D_ANCILLARY_VARIABLES[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Applies value = raw * scale_factor + add_offset, e.g. a raw 1000 with scale 0.01 and offset
	 * -50 gives -40.0. The variable must have add_offset, scale_factor and _FillValue attributes
	 * and hold short or int elements. Fill elements become NaN.
	 */
	protected float[] applyScaleOffset(Variable var,List<Range> ranges) throws IOException, InvalidRangeException {
        Attribute add_offset_attr = null;
        Attribute scale_factor_attr = null;
        Attribute fill_value_attr = null;

        short missing_value_short = 0;
        short[] raw_values_short = null; // Used if storing short
        short rvalue_short = 0; // Used if storing short

        int missing_value_int = 0;
        int[] raw_values_int = null; // Used if storing int
        int rvalue_int = 0; // Used if storing int

        float ds_add_offset = 0;
        float ds_scale_factor = 0;
        float[] output = null;
        Class data_class = null;
        Array arr = null;
		boolean isUnsigned = false;
        
        arr = var.read(ranges);
		
        isUnsigned = var.isUnsigned();
        
		add_offset_attr = var.findAttributeIgnoreCase("add_offset");
        scale_factor_attr = var.findAttributeIgnoreCase("scale_factor");
        fill_value_attr = var.findAttributeIgnoreCase("_FillValue");
        
       ds_add_offset = Float.parseFloat(add_offset_attr.getValue(0).toString());
       ds_scale_factor = Float.parseFloat(scale_factor_attr.getValue(0).toString());

       data_class = arr.getElementType();

        // If it is a short
        if (data_class.equals(short.class)) {
            // Retrieve the bad or missing value
           missing_value_short = Short.parseShort(fill_value_attr.getValue(0).toString());
            // Retrieve raw data short array
            raw_values_short = (short[]) arr.get1DJavaArray(short.class);
			// For unsigned data, both the raw values and the fill are masked to 0..65535 so they
			// compare in the same range, e.g. a stored -1 reads as 65535.
			if (isUnsigned) {
			// 'Convert' missing value to an unsigned integer
            missing_value_int = missing_value_short & 0x0000FFFF;
			}
            // Create a float array to store output
            output = new float[raw_values_short.length];
        }
        // Otherwise, it is a regular integer
        else if (data_class.equals(int.class)) {
            // Retrieve the bad or missing value
            missing_value_int = Integer.parseInt(fill_value_attr.getValue(0).toString());
            // Retrieve the data array
            raw_values_int = (int[]) arr.get1DJavaArray(int.class);
            // Create an output array to store output
            output = new float[raw_values_int.length];
        } // END elseif

        // End of initialization
        // Pre-fill the output array with bad values
        Arrays.fill(output, Float.NaN);

        // output starts as all NaN, so only non-fill elements are written.
        if (data_class.equals(short.class)) {
			if (isUnsigned) {
            // For every element
            for (int i = 0; i < raw_values_short.length; i++) {
                // Retrieve the 'unsigned' value.
                rvalue_int = raw_values_short[i] & 0x0000FFFF;

                // Skip missing values
                if (rvalue_int != missing_value_int) { // otherwise... leave it
                    // For output: raw value * scale-factor + offset
                    output[i] = rvalue_int * ds_scale_factor + ds_add_offset; 
                }
            }
			} else {
				for (int i = 0; i < raw_values_short.length; i++) {
					rvalue_short = raw_values_short[i];
					if (rvalue_short != missing_value_short) { // otherwise... leave it bad
						// For output: raw value * scale-factor + offset
						output[i] = rvalue_short * ds_scale_factor + ds_add_offset;
					}
				}
			}
        } // END if
        else if (data_class.equals(int.class)) {
            // For every element in the array
            for (int i = 0; i < raw_values_int.length; i++) {
                rvalue_int = raw_values_int[i];
                if (rvalue_int != missing_value_int) { // otherwise... leave it
                    // For output: raw value * scale-factor + offset
					output[i] = rvalue_int * ds_scale_factor + ds_add_offset; 
                }
            }
        } // END elseif
        raw_values_short = null;
        raw_values_int = null;
        
        return output;
    }
}
