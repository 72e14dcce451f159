/*
 * Reads one parameter variable and its latitude/longitude variables from an Insat3D Level 2B
 * netCDF file into a VisAD FlatField. The main constructor applies the optional stride and
 * bounding-box selection, then calls readGP, readLatLon and buildFlatField in that order on one
 * open file. readGP finds the latitude and longitude variable names that readLatLon needs, and
 * both readers set the grid sizes that buildFlatField uses. Two static members are shared by every
 * instance: objectcount keeps generated RealType names unique, and variable_values_map caches
 * unpacked latitude/longitude arrays, which clearMap drops per file.
 */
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
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.data.DataUtil;
import ucar.unidata.util.LogUtil;

import visad.FlatField;
import visad.FunctionType;
import visad.Gridded2DSet;
import visad.GriddedSet;
import visad.Linear2DSet;
import visad.RealTupleType;
import visad.RealType;
import visad.Unit;
import visad.VisADException;
import visad.data.CachedFlatField;
import visad.data.units.ParseException;

/**
 * <code>Insat3DL2BAdapter</code> is a class to read 
 * Insat3D Level 2B netCDF to a VisAD FlatField.
 *
 */
public class Insat3DL2BAdapter {
  
  /** FlatField containing the data. */
  private FlatField ff;
  
  /** Name of the Latitude Dataset*/
  private String LatDataSetName;
  
  /** Name of the Longitude Dataset*/
  private String LonDataSetName;
  
  /** Scale factor in the x direction*/
  private int scale_factor_x;
  
  /** Scale factor in the y direction */
  private int scale_factor_y;
  
  /** Subset bounding box*/
  private Rectangle2D.Float bb_rect;
  
  /** Latitude/Longitude array*/
  protected float[][] lon_lat;
  
  /** Data Disk Height */
  private int data_disk_height;
  
  /** Data Disk Width */
  private int data_disk_width;
  
  /** LatLon Disk Width */
  private int latlon_disk_width;
  
  /** LatLon Disk Height */
  private int latlon_disk_height;
  
   /** Array of radiance samples. */
  protected float[][] range_samples;
    
  /** FunctionType for the range_samples*/
  private FunctionType functionType;
  
  /** Counter used to make the names of newly created RealTypes unique.*/
  private static int objectcount = 0;
  
  /** Variable name to be read in. */
  private String ParamName;
  
  /** Unit of the Channel */
  private Unit[] rangeUnits;

  /** The Unit to be used to display Latitudes */
  private String lat_unit_string;
  
  /** The Unit to be used to display Longitudes */
  private String lon_unit_string;

  /**
   * Defaults to false, so readLatLon reads and unpacks latitude/longitude on every construction
   * unless this flag is set to true before readLatLon runs.
   */
  protected boolean should_cache = false;
  
  /** The file name which is open */
  private String FileName;
  
  /**
   * A null selection keeps stride 1 in both directions and reads the full disk.
   */
  public Insat3DL2BAdapter(String FileName, String ParamName) throws IOException, 
                    InvalidRangeException, VisADException, ParseException {
      this(FileName, ParamName, null);
  }
  
  /**
   * A null FunctionType makes buildFlatField create new RealTypes whose names carry the current
   * objectcount.
   */
  public Insat3DL2BAdapter(String FileName, String ParamName, 
                           HashMap dataSelection) throws IOException, 
                           InvalidRangeException, VisADException, ParseException {
    this(FileName,  ParamName,  dataSelection, null);
    
  }
  
  /**
   * Removes every cache entry whose key starts with FileName, because the keys built in readLatLon
   * begin with the file name followed by "_".
   */
  public static void clearMap(String FileName) {
      
      
    if (null != variable_values_map) {
        
        boolean found;
        // The key iterator is rebuilt after each removal, because removing through the map while
        // an iterator is still being used makes HashMap's iterator throw
        // ConcurrentModificationException.
        do {
            Iterator iter = variable_values_map.keySet().iterator();
            found = false;

            while(iter.hasNext()) {
                String key = (String)iter.next();
                if (key.startsWith(FileName)) {
                    variable_values_map.remove(key);
                    found = true;
                    break;
                }
            }
        } while(found== true);
    }
  }
  
  public Insat3DL2BAdapter(String FileName, String ParamName, 
                            HashMap dataSelection,  FunctionType functionType ) throws IOException, 
                            InvalidRangeException, VisADException, ParseException { 
    this.functionType = functionType;
    this.scale_factor_x = 1;
    this.scale_factor_y = 1;
    this.ParamName = ParamName;

    // Must run before any read, because readArray and readLatLon build their ranges from the
    // strides and the bounding box set here.
    initDataSelection(dataSelection);
    
    this.FileName = FileName;
    NetcdfFile ncFile = NetcdfFile.open(FileName);
    // The finally block closes the file even when a read fails; the FlatField built here holds
    // only arrays that were already read.
    try {
      readGP(ncFile);
  
      readLatLon(ncFile);
    
      buildFlatField();
    } finally {
      ncFile.close();
    }
  }
  
  
  
  /**
   * Get the FlatField.
   *
   * @return  The FlatField.
   */
  public FlatField getData() {
    return ff;
  }

  /**
   * Splits the "coordinates" attribute on single spaces and keeps the tokens equal to LATITUDE or
   * LONGITUDE, ignoring case, as spelled in the file, so that findVariable gets the exact name.
   * For example, "Latitude Longitude" sets LatDataSetName to "Latitude". If no token matches, the
   * names stay unset.
   */
  protected void initializeCoordinates(Variable parameter) {
    Attribute coords_attr = (parameter.findAttributeIgnoreCase("coordinates"));
    String coordinates_val = coords_attr.getStringValue();
    String[] coordinates = coordinates_val.split(" ");
    
    for (String crd: coordinates) {
        
        if (crd.equalsIgnoreCase("LATITUDE")) {
            LatDataSetName = crd;
        } else if (crd.equalsIgnoreCase("LONGITUDE")) {
            LonDataSetName = crd;
        }
    }
  }

  protected String getParamName() {
    return ParamName;
  }

  protected void initializeGPUnit(Variable parameter) {
      
    // Without a units attribute rangeUnits stays null, and initializeRangeRealTupleType then
    // creates the range RealType without a unit.
    Attribute units_attr = (parameter.findAttributeIgnoreCase("units"));
    if (null != units_attr) {
        String UnitString = units_attr.getStringValue();
        rangeUnits = new Unit[1];
        rangeUnits[0] = DataUtil.parseUnit(UnitString);
    }
  }

  protected Attribute initializeFillValue(Variable parameter) {
    Attribute fill_value_attr = parameter.findAttributeIgnoreCase("_FillValue");
    return fill_value_attr;
  }

  /* Appends the line and element ranges to the given ranges, reads the variable and replaces fill values by NaN */
  protected float[][] readArray(Variable parameter, int num_dims, List<Range> ranges, Attribute fill_value_attr) throws InvalidRangeException, IOException  {
    // The last two dimensions are taken as lines and elements, whatever leading dimensions the
    // variable has.
    int original_data_disk_height = parameter.getDimension(num_dims-2).getLength();
    int original_data_disk_width = parameter.getDimension(num_dims-1).getLength();
      
    // x counts elements (columns) and y counts lines (rows). The end is exclusive, hence the -1:
    // x=100, width=50 and stride 2 give Range(100,149,2), which has 25 elements.
    if (null != bb_rect) {
      int start_x = (int)bb_rect.getX();
      int start_y = (int)bb_rect.getY();
        
      int end_x = (int)(start_x + bb_rect.getWidth());
      int end_y = (int)(start_y + bb_rect.getHeight());
      
      ranges.add(new Range(start_y,end_y-1, scale_factor_y));
      ranges.add(new Range(start_x,end_x-1, scale_factor_x));
    } else {
      ranges.add(new Range(0,original_data_disk_height-1,scale_factor_y));
      ranges.add(new Range(0,original_data_disk_width-1,scale_factor_x));
    }

    // Index num_dims-2 holds the line range only when the caller has already added num_dims-2
    // leading ranges. read2DVariable adds one, which fits a 3-D variable: the ranges are [slice,
    // lines, elements].
    data_disk_height = ranges.get(num_dims-2).length();
    data_disk_width = ranges.get(num_dims-1).length();
        
    // The flattened result is in row-major order, so element index = line * data_disk_width +
    // element.
    Array arr = parameter.read(ranges);
    
    float[][] data_samples = new float[1][];
    Class param_data_type = arr.getElementType();
    
    // Byte samples are compared with the _FillValue parsed as a byte, so the variable needs that
    // attribute. Stored bytes are signed and stay in -128..127 as floats.
    if(param_data_type.equals(byte.class)) {
        byte[] byte_data = (byte[])arr.get1DJavaArray(byte.class);
        data_samples[0] = new float[byte_data.length];
                    
        byte fill_value = Byte.parseByte(fill_value_attr.getValue(0).toString());
        
        for (int i=0; i < byte_data.length; i++) {
            data_samples[0][i] = byte_data[i] == fill_value ? Float.NaN : byte_data[i];
        }
    }else {
        // float, or another numeric type taken as floats
        data_samples[0] = (float[])arr.get1DJavaArray(float.class);
        
        // Other element types are converted to float and matched against the fill value by exact
        // equality.
        float fill_value = Float.parseFloat(fill_value_attr.getValue(0).toString());
        
        for (int i=0; i < data_samples[0].length; i++) {
            data_samples[0][i] = data_samples[0][i] == fill_value ? Float.NaN : data_samples[0][i]; 
        }
    } 
    
        
    return data_samples;
  }

  protected void read2DVariable(Variable parameter, Attribute fill_value_attr) throws InvalidRangeException, IOException {
    
    int num_dims = parameter.getDimensions().size();
    
    List<Range> ranges = new ArrayList<Range>();
    // Pins the leading dimension to index 0, so only its first slice becomes the 2-D image.
    ranges.add(new Range(0,0,1));
    
    range_samples = readArray(parameter, num_dims, ranges, fill_value_attr);
  }

  protected void readGP(NetcdfFile ncFile) throws InvalidRangeException, IOException, ParseException {
    // Order matters: initializeCoordinates must set the latitude/longitude names before
    // readLatLon, and the samples come last.
    Variable parameter = ncFile.findVariable(ParamName);
    
    initializeCoordinates(parameter);
    
    initializeGPUnit(parameter);
    
    Attribute fill_value_attr  = initializeFillValue(parameter);
    read2DVariable(parameter, fill_value_attr);
  }

  /**
   * Static, so the cache is shared by every adapter in the JVM. Entries stay until clearMap
   * removes them.
   */
  protected static HashMap variable_values_map  = new HashMap();
  /**
   * read geolocation data
   * 
   * @param ncFile reference to the input file
   * @throws any I/O errors or invalid ranges specified
   */
  private void readLatLon(NetcdfFile ncFile) throws InvalidRangeException, IOException {
    Variable lat_var = ncFile.findVariable(LatDataSetName);
    Variable lon_var = ncFile.findVariable(LonDataSetName);
    
    // Both coordinate variables need a units attribute.
    this.lat_unit_string = lat_var.findAttributeIgnoreCase("units").getStringValue(); 
    this.lon_unit_string = lon_var.findAttributeIgnoreCase("units").getStringValue();
    
    // The geolocation grid uses the same bounding box and strides as the data, so it lines up
    // pixel for pixel with the data when both variables have the same shape.
    int original_latlon_disk_height = lat_var.getDimension(0).getLength();
    int original_latlon_disk_width = lat_var.getDimension(1).getLength();
    List<Range> ranges = new  ArrayList<Range>();
    if (null != bb_rect) {
      int start_x = (int)bb_rect.getX();
      int start_y = (int)bb_rect.getY();
        
      int end_x = (int)(start_x + bb_rect.getWidth());
      int end_y = (int)(start_y + bb_rect.getHeight());
      
      ranges.add(new Range(start_y,end_y-1, scale_factor_y));
      ranges.add(new Range(start_x,end_x-1, scale_factor_x));
    } else {
      ranges.add(new Range(0,original_latlon_disk_height-1,scale_factor_y));
      ranges.add(new Range(0,original_latlon_disk_width-1,scale_factor_x));
    }
    
    latlon_disk_height = ranges.get(0).length();
    latlon_disk_width = ranges.get(1).length();
    
    // Index 0 holds longitude and index 1 holds latitude, the component order of
    // RealTupleType.SpatialEarth2DTuple used in initializeImageDomain.
    lon_lat = new float[2][];
    
    LogUtil.message("Reading " + lat_var.getShortName());

    String variable_hash_key = null;
    
    if (should_cache) {
        // Putting ranges.toString() in the key keeps different subsets and strides of the same
        // variable in separate entries.
        variable_hash_key = FileName + "_" +lat_var.getFullName() + "_" + ranges.toString() ;
        float[] data_in_cache = (float[])variable_values_map.get(variable_hash_key);
    
        if (null != data_in_cache) {
            // A cache hit is copied, so the array handed to the domain set is never the one stored
            // in the cache.
            lon_lat[1] = new float[data_in_cache.length];
            System.arraycopy(data_in_cache, 0, lon_lat[1], 0, data_in_cache.length);
        } else {
            lon_lat[1] = applyScaleOffset(lat_var, ranges);

            // A copy is stored, so later changes to lon_lat[1] cannot alter the cached values.
            data_in_cache = new float[lon_lat[1].length];
            System.arraycopy(lon_lat[1], 0, data_in_cache, 0, lon_lat[1].length);
            variable_values_map.put(variable_hash_key, data_in_cache);
        }
    } else {
        lon_lat[1] = applyScaleOffset(lat_var, ranges);
    }

    LogUtil.message("Reading " + lon_var.getShortName());
    
    if (should_cache) {
    
        variable_hash_key = FileName + "_" + lon_var.getFullName() + "_" + ranges.toString() ;
        float[] data_in_cache = (float[])variable_values_map.get(variable_hash_key);
    
        if (null != data_in_cache) {
            lon_lat[0] = new float[data_in_cache.length];
            System.arraycopy(data_in_cache, 0, lon_lat[0], 0, data_in_cache.length);
        } else {
      
            lon_lat[0] = applyScaleOffset(lon_var, ranges);
            data_in_cache = new float[lon_lat[0].length];
            System.arraycopy(lon_lat[0], 0, data_in_cache, 0, lon_lat[0].length);
            variable_values_map.put(variable_hash_key, data_in_cache);
        }
    } else {
        
        lon_lat[0] = applyScaleOffset(lon_var, ranges);
    }
  }
  
  /**
   * Reads short-packed values and unpacks each one as raw * scale_factor + add_offset; raw values
   * equal to _FillValue become NaN. For example, raw 1200 with scale 0.01 and offset 0 gives 12.0.
   * All three attributes must be present.
   */
  private float[] applyScaleOffset(Variable var, List<Range> ranges) throws IOException, InvalidRangeException {
    
    short missing_value= 0;
    short raw_values[] = null;
    short rvalue =0;
    float[] output = null;
    
            
    Array arr = var.read(ranges);
    Attribute add_offset_attr = var.findAttributeIgnoreCase("add_offset");
    Attribute scale_factor_attr = var.findAttributeIgnoreCase("scale_factor");
    Attribute  fill_value_attr = var.findAttributeIgnoreCase("_FillValue");
        
    float ds_add_offset = (Float.parseFloat(add_offset_attr.getValue(0).toString()));
    float ds_scale_factor = (Float.parseFloat(scale_factor_attr.getValue(0).toString()));

    missing_value  = (Short.parseShort(fill_value_attr.getValue(0).toString()));
    raw_values = (short[])arr.get1DJavaArray(short.class);
    output = new float[raw_values.length];
        
    // Pre-filling with NaN lets the loop write only the valid samples.
    Arrays.fill(output, Float.NaN);

    for (int i = 0; i < raw_values.length; i++) {
        rvalue = raw_values[i];
        if ( rvalue != missing_value ) {
            output[i] = rvalue * ds_scale_factor + ds_add_offset;
        }
    }

    return output;
  }
  
  /** 
   * Initializes the domainRealTypes, containing two 
   * dimensions element and line.
   * @throws if RealType is not found, for any reason
   */
  protected RealType[] initializeDomainComponents() throws VisADException {
    RealType line     = null; 
    RealType element  = null;
      
    // Reusing the supplied domain keeps the new FlatField's type the same as that FunctionType.
    // The component order is element first, then line.
    if (null != functionType) {
        RealTupleType domainType = functionType.getDomain();
        element = (RealType)domainType.getComponent(0);
        line = (RealType)domainType.getComponent(1);
    } else {
        // RealType.getRealType returns an existing type when the name is already taken, so the
        // objectcount suffix keeps each adapter's types separate; the first adapter gets
        // "3DL2Element0".
        element = RealType.getRealType("3DL2Element"+objectcount);
        line = RealType.getRealType("3DL2Line"+objectcount);
    }
    
    return new RealType[] {element, line};
  }
  
  protected String getLatitudeUnitString() {
      return lat_unit_string;
  }
  
  protected String getLongitudeUnitString() {
      return lon_unit_string;
  }

  protected static int getObjectCount() {
    return  objectcount;
  }

  /** 
   * Initializes the range RealTupleType, containing 
   * a RealType named after the parameter.
   * @throws if RealType is not found, for any reason
   */
  protected RealTupleType initializeRangeRealTupleType() throws VisADException {
    RealTupleType radiance = null;
      
    // With a supplied FunctionType, its range is used as is and rangeUnits is not applied to the
    // type.
    if (null != functionType) {
        radiance =(RealTupleType) functionType.getRange();
    } else {
        RealType[] bands = new RealType[1];

        if (null != rangeUnits){
            bands[0] = RealType.getRealType(ParamName+objectcount, rangeUnits[0]);
        } else {
            bands[0] = RealType.getRealType(ParamName+objectcount);
        }
        radiance = new RealTupleType(bands);
    }
    
    return radiance;
  }

  /**
   * Increments only when new types were named. buildFlatField calls it after both the domain and
   * range types exist, so both use the same count.
   */
  protected void incrementObjectCount() {
    if (null == functionType) { 
        objectcount++;
    }
  }

  protected RealTupleType initializeImageDomain() throws VisADException {
    RealType[] domain_components = initializeDomainComponents();

    // The lon/lat samples are row-major, so the width is given as the first (fastest-varying)
    // length.
    Gridded2DSet g2dSet = new Gridded2DSet(RealTupleType.SpatialEarth2DTuple,lon_lat, latlon_disk_width ,latlon_disk_height, null, null, null, false, false);
        
    Linear2DSet domSet = new Linear2DSet(0, data_disk_width - 1, data_disk_width, data_disk_height - 1, 0, data_disk_height);
    LongitudeLatitudeCoordinateSystem cs = new LongitudeLatitudeCoordinateSystem(domSet, g2dSet, true);

    RealTupleType image_domain = new RealTupleType(domain_components, cs, null);
    
    return image_domain;

  }
  protected GriddedSet createDomainSet(RealTupleType domainTemplate) throws VisADException {
    // The same line/element sampling as in the coordinate system, now typed with the image domain.
    return(new Linear2DSet(domainTemplate, 0, data_disk_width - 1, data_disk_width, data_disk_height - 1, 0, data_disk_height));
  }


  /**
   * Builds the FlatField from the domain, the range type and the samples read.
   *
   * @throws VisADException if there was some problem 
   */
  protected void buildFlatField() throws VisADException {

    // The domain and range types must both be built before incrementObjectCount changes the
    // counter they use.
    RealTupleType image_domain =  initializeImageDomain();
    RealTupleType radiance = initializeRangeRealTupleType();

    incrementObjectCount();

    GriddedSet domain_set = createDomainSet(image_domain);
    
    createActualFlatField(image_domain, radiance, domain_set);

  }

  
    protected int getDataDiskWidth() {
        return data_disk_width;
    }

    protected int getDataDiskHeight(){
        return data_disk_height;
    }

    protected FunctionType getFunctionType() {
        return functionType;
    }

    protected void initDataSelection(HashMap dataSelection) {
        if (null != dataSelection) {
            // Stride values are parsed from their toString form, so Integer and String values both
            // work.
            Object x_scale_factor_value = dataSelection.get("X_STRIDE");
            
            if (null != x_scale_factor_value) {
                this.scale_factor_x = Integer.parseInt(x_scale_factor_value.toString());
            }

            Object y_scale_factor_value = dataSelection.get("Y_STRIDE");
            
            if (null != y_scale_factor_value) {
                this.scale_factor_y = Integer.parseInt(y_scale_factor_value.toString());
            }
            
            Object bb_rect_obj = dataSelection.get("BOUNDING_BOX");        
            if (null != bb_rect_obj) {
                // The value must be a Rectangle2D.Float, in line/element pixel coordinates, or the
                // cast throws ClassCastException.
                this.bb_rect = (Rectangle2D.Float)bb_rect_obj;
            }
        }
    }
  /**
   * @param image_domain : RealTupleType for the domain of Image
   * @param radiance : RealTupleType for multiSpec
   * @param domain_set : GriddedSet that is a Linear2DSet
   *
   * @throws a VisADException if one of the arguments are null, 
   * or if they are not as expected.
   *
   */
  protected void createActualFlatField(RealTupleType image_domain, RealTupleType radiance, GriddedSet domain_set) throws VisADException {
    FunctionType image_type = new FunctionType(image_domain, radiance);

    // rangeUnits may be null here when the variable had no units attribute.
    ff = new CachedFlatField(image_type, domain_set, null, null, rangeUnits, range_samples);
  }
  
}
