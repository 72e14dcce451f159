/*
 * Reads a NetCDF file once at construction and catalogues its channels. Count variables become
 * bands, each with its name, dimensions, central wavelength, bandwidth and description.
 * Calibration variables that match the sensor's name list go into CalInfo, and known ancillary
 * variables are recorded with their descriptions and dimensions. Sounder files use name lists
 * generated into static arrays, while other sensors use fixed imager lists. Latitude and longitude
 * grids are read later on demand, then subsampled, unpacked and cached per dataset pair. The
 * disk-size getters only work after that read has been done for the same pair.
 */
package mias.visad.data.insat3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import visad.VisADException;
import visad.data.units.ParseException;

public class Insat3DL1BInfo extends InsatProductInfo {

    protected String FileName;
    protected ArrayList<String> ChannelNames;
    protected String[] CalInfo;
    /**
     * One dimension list per band, at the same index as its name in ChannelNames and its entry in
     * ChannelWvlBw.
     */
    protected ArrayList<List<Dimension>> ChannelDims;
    /**
     * Maps a band short name to its description cut before "Count"; file order is kept because
     * LinkedHashMap preserves insertion order.
     */
    private LinkedHashMap ChannelDescrMap;
    private ArrayList<WavelengthBandWidth> ChannelWvlBw;
    /**
     * Shared by all instances and rebuilt by initSounderChannelNames every time a sounder file is
     * initialised.
     */
    private static String[] sounder_count_variables;
    private static String[] sounder_cal_variables;
    /**
     * Caches grids under the key latName + "_" + lonName; this map and latlon_dim_map are created
     * lazily on the first getLatLonArrays call.
     */
    private HashMap<String, float[][]> latlon_array_map;
    private HashMap<String, List<Dimension>> latlon_dim_map;
    /**
     * Maps each ancillary variable's short name to its description, in file order; its entries
     * line up with ancillary_ds_names and ancillary_ds_dims.
     */
    private LinkedHashMap ancillary_ds_map;
    private ArrayList<List<Dimension>> ancillary_ds_dims;
    private ArrayList<String> ancillary_ds_names;

    /**
     * Hours and minutes as HHMM, set only for L1B or L2B files; otherwise they stay null.
     */
    String start_acq_time;
    String end_acq_time;
    
    /**
     * Clears only the channel name list; all other cached fields stay referenced.
     */
    public void destroy() {
        ChannelNames = null;
    }

    @Override
    public ArrayList<List<Dimension>> getBandDims() {
        return ChannelDims;
    }

    @Override
    public ArrayList<String> getChannelNames() {
        return ChannelNames;
    }
    
    /**
     * Returns a new two-element array {start, end}; either value may be null when no matching
     * processing level was found.
     */
    public String[] getStartEndTime() {
        String[] start_end = new String[2];
        start_end[0] = start_acq_time;
        start_end[1] = end_acq_time;
        return start_end;
    }

    public String[] getCalInfo() {
        return CalInfo;
    }
    
    protected void initStartEndTimes(Group rootGroup) {
        Attribute proclevel_key_attr = rootGroup.findAttributeIgnoreCase("PROCESSING_LEVEL");
        if(null != proclevel_key_attr) {
            String proc_level = proclevel_key_attr.getStringValue();
            // The level test ignores case; for any other level, or when PROCESSING_LEVEL is
            // absent, the times stay unset.
            if(proc_level.equalsIgnoreCase("L2B") || proc_level.equalsIgnoreCase("L1B")) {
                String start_time = rootGroup.findAttribute("Acquisition_Start_Time").getStringValue();
                String end_time = rootGroup.findAttribute("Acquisition_End_Time").getStringValue();
                // Keeps hours and minutes from the last eight characters: a value ending in
                // 06:30:15 gives "06:30:15", then "06:30", then "0630". Both acquisition
                // attributes must exist for these levels.
                start_acq_time = start_time.substring(start_time.length() - 8).substring(0, 5).replace(":", "");
                end_acq_time = end_time.substring(end_time.length() - 8).substring(0, 5).replace(":", "");
            }
        }
    }
    
    /**
     * Opens the file and runs initMetaInfo on the root group before SensorName is tested. It then
     * scans the variables, rebuilds every catalogue field and closes the file.
     */
    protected void init(String FileName) throws IOException, ParseException, VisADException {
        this.FileName = FileName;
       
        NetcdfFile ncFile = NetcdfFile.open(FileName);
        
        initMetaInfo(ncFile.getRootGroup());
        
        List<Variable> variables = ncFile.getVariables();
        List<Variable> band_variables = new ArrayList<Variable>();
        List<Variable> calibration_variables = new ArrayList<Variable>();
        String shortname = null;
        //initialize start/end acquisition time
        Group rootGroup = ncFile.getRootGroup();
        initStartEndTimes(rootGroup);
        
        boolean found = false;
        String [] count_variables = null;
        String [] cal_variables = null;
        // Sounder name arrays must be generated before they are copied into the locals; other
        // sensors use the fixed imager lists.
        if(SensorName.equalsIgnoreCase("SOUNDER")) {
            initSounderChannelNames();
            count_variables = sounder_count_variables;
            cal_variables = sounder_cal_variables;
        } else {
            count_variables = INSATConstants.IMAGER_COUNT_VARIABLES;
            cal_variables = INSATConstants.IMAGER_CAL_VARIABLES;
        }
        
        // Each variable lands in at most one list: a count-name match skips the calibration check.
        // Matching ignores case, and both lists keep file order.
        for (Variable var : variables) {
            found = false;
            shortname = var.getShortName();
            for(int i=0; i<count_variables.length; i++) {
                if (shortname.equalsIgnoreCase(count_variables[i])) {
                    band_variables.add(var);
                    found = true;
                    break;
                }
            }
            if(!found) {
                for(int i=0; i<cal_variables.length; i++) {
                    if (shortname.equalsIgnoreCase(cal_variables[i])) {
                        calibration_variables.add(var);
                        break;
                    }
                }
            }
        }
        
        //Prepare CalInfo [] and ChannelNames []
        int num_cal_var = calibration_variables.size();
        // Calibration names are kept in file order; with no matches the array is empty, not null.
        CalInfo = new String[num_cal_var];
        for (int i=0; i<num_cal_var; i++) {
            CalInfo[i] = calibration_variables.get(i).getShortName();
        }
        
        ChannelDims = new ArrayList<List<Dimension>>();
        ChannelWvlBw = new ArrayList<WavelengthBandWidth>();
        ChannelDescrMap = new LinkedHashMap();
        ChannelNames = new ArrayList<String>();
        // The four band collections are filled in the same loop, so index i refers to the same
        // variable in each.
        for(Variable band_var:band_variables) {
            shortname = band_var.getShortName();
            ChannelDims.add(band_var.getDimensions());

            // Every band variable needs central_wavelength, bandwidth and wavelength_unit
            // attributes; the first value of each is parsed from its text.
            Attribute central_wv_attr = band_var.findAttribute("central_wavelength");
            float wvl = Float.parseFloat(central_wv_attr.getValue(0).toString());
            
            Attribute bandwidth_attr = band_var.findAttribute("bandwidth");
            float bw = Float.parseFloat(bandwidth_attr.getValue(0).toString());
            
            Attribute wvl_unit_attr = band_var.findAttribute("wavelength_unit");
            String wvl_unit_str = wvl_unit_attr.getStringValue();
            
            ChannelWvlBw.add(new WavelengthBandWidth(wvl, bw, wvl_unit_str));
            
            String description = band_var.getDescription();
            // Drops the text from "Count" onward, so "MWIR1 Count" is stored as "MWIR1 "; a
            // description without "Count" is kept whole.
            int indx = description.indexOf("Count");
            if(indx >= 0) {
                description = description.substring(0, indx);
            }
            ChannelDescrMap.put(shortname, description);
            
            ChannelNames.add(shortname);
        }
        
        ancillary_ds_names = new ArrayList<String>();
        ancillary_ds_map = new LinkedHashMap();
        ancillary_ds_dims = new ArrayList<List<Dimension>>();
       
        String[] ancillary_vars = INSATConstants.INSAT3D_ANCILLARY_VARIABLES;
        
        // Ancillary variables are found in a separate pass over all variables, so one variable can
        // be both a band or calibration entry and an ancillary entry.
        for (Variable var : variables) {
            shortname = var.getShortName();
            for (int i=0; i<ancillary_vars.length; i++) {
                if (shortname.equalsIgnoreCase(ancillary_vars[i])) {
                    ancillary_ds_map.put(var.getShortName(), var.getDescription());
                    ancillary_ds_names.add(var.getShortName());
                    ancillary_ds_dims.add(var.getDimensions());
                    break;
                }
            }
        }
        
        ncFile.close();
    }

    public LinkedHashMap getAncillaryVariables() {
        return ancillary_ds_map;
    }
    
    public ArrayList<List<Dimension>> getAncillaryVariableDims() {
        return ancillary_ds_dims;
    }

    public Insat3DL1BInfo(String FileName) throws IOException, ParseException, VisADException {
        init(FileName);
    }

    public LinkedHashMap getBandsDescription() {
        return ChannelDescrMap;
    }

    public ArrayList<WavelengthBandWidth> getBandWavelengths() {
        return ChannelWvlBw;
    }
    
    /**
     * Builds a size label for a band or ancillary variable. Only the text before the first ':' is
     * looked up, so "SND_MWIR1:SND_MWIR1_TEMP" resolves to SND_MWIR1. "RGB" uses the first band's
     * dimensions, and an unknown name is returned unchanged.
     */
    public String getDimensionLabel(String band_name) {
        List<Dimension> dims = null;
        if (band_name.equals("RGB")) {
            dims = ChannelDims.get(0);
        } else {
            String[] band_tokens = band_name.split(":");
            int indx = ChannelNames.indexOf(band_tokens[0]);
            if (indx > -1) {
                dims = ChannelDims.get(indx);
            } else {
                indx = ancillary_ds_names.indexOf(band_tokens[0]);
                if(indx > -1) {
                    dims = ancillary_ds_dims.get(indx);
                } else {
                    return band_name;
                }
            }
        }
        // Two dimensions of lengths 1600 and 1800 give "Grid Size: 1600 x 1800"; no separator
        // follows the last length.
        StringBuilder sbuilder = new StringBuilder("Grid Size: ");
        int num_dims = dims.size();
        for(int i=0; i<num_dims; i++) {
            sbuilder.append(dims.get(i).getLength());
            if(i != num_dims-1) {
                sbuilder.append(" x ");
            }
        }
        
        return sbuilder.toString();
    }
    
    /**
     * Holds a band's central wavelength and bandwidth as parsed from the file; toString returns a
     * wavelength label built once in the constructor.
     */
    public class WavelengthBandWidth {

        float wavelength;
        float bandwidth;
        private String descr;

        public WavelengthBandWidth(float wavelength, float bandwidth, String wvl_unit) {
            this.wavelength = wavelength;
            this.bandwidth = bandwidth;
            // Wavelength 6.5 with unit "um" gives "(6.5um)"; the bandwidth is not part of the
            // label.
            descr = "(" + wavelength + wvl_unit + ")";
        }
        
        public float getBandWidth() {
            return bandwidth;
        }

        public float getWavelength() {
            return wavelength;
        }

        public String toString() {
            return this.descr;
        }
    }
    
    /**
     * Generates 19 count names: SND_LWIR1..7, SND_MWIR1..5, SND_SWIR1..6 and SND_VIS. Each
     * numbered channel also gets a _TEMP and a _RADIANCE name, while SND_VIS gets only
     * SND_VIS_RADIANCE.
     */
    private static void initSounderChannelNames() {        
        sounder_count_variables = new String[19];
        
        // Sized at two names per channel; slots not written below stay null, and equalsIgnoreCase
        // in init never matches null.
        int num_cal_channels = 7*2+5*2+6*2+1*2; //LWIR+MWIR+SWIR+VIS
        sounder_cal_variables = new String[num_cal_channels];
        
        // cnt1 indexes count names and cnt2 indexes calibration names; both only grow across the
        // loops.
        int cnt1 = 0;
        int cnt2 = 0;
        String count_var_name = null;
        for(int i=0; i<7; i++) {
            count_var_name = "SND_LWIR" + (i + 1);
            sounder_count_variables[cnt1++] = count_var_name;
            sounder_cal_variables[cnt2++] = count_var_name + "_TEMP";
            sounder_cal_variables[cnt2++] = count_var_name + "_RADIANCE";
        }
        for(int i=0; i<5; i++) {
            count_var_name = "SND_MWIR" + (i + 1);
            sounder_count_variables[cnt1++] = count_var_name;
            sounder_cal_variables[cnt2++] = count_var_name + "_TEMP";
            sounder_cal_variables[cnt2++] = count_var_name + "_RADIANCE";
        }
        for(int i=0; i<6; i++) {
            count_var_name = "SND_SWIR" + (i + 1);
            sounder_count_variables[cnt1++] = count_var_name;
            sounder_cal_variables[cnt2++] = count_var_name + "_TEMP";
            sounder_cal_variables[cnt2++] = count_var_name + "_RADIANCE";
        }
        
        sounder_count_variables[cnt1++] = "SND_VIS";
        sounder_cal_variables[cnt2++] = "SND_VIS_RADIANCE";
    }
    
    /**
     * Returns flat {lat, lon} arrays for the pair, reading them at most once per key; later calls
     * return the cached arrays themselves. The full-size dimensions of the latitude variable are
     * stored under the same key.
     */
    public float[][] getLatLonArrays(String LatitudeDataSetName, String LongitudeDataSetName) throws IOException, InvalidRangeException {
        String key = LatitudeDataSetName + "_" + LongitudeDataSetName;
        
        float[][] latlon = null;
        
        // The first call creates both caches; a cache lookup happens only when the caches already
        // exist.
        if(null == latlon_array_map) {
            latlon_array_map = new HashMap<String, float[][]>();
            latlon_dim_map = new HashMap<String, List<Dimension>>();
        } else {
            latlon = latlon_array_map.get(key);
        }
        
        if (null == latlon) {
        
            /**
             * Get element type and read data
             */
            NetcdfFile ncFile = NetcdfFile.open(FileName);

            Variable latdataset = ncFile.findVariable(LatitudeDataSetName);
            Variable londataset = ncFile.findVariable(LongitudeDataSetName);

            // Closes the file before failing, so the handle is released when either dataset is
            // missing.
            if (null == latdataset || null == londataset) {
                ncFile.close();
                throw new IOException("Latitude and Longitude Datasets not available in the file");
            }

            //read data
            latlon = new float[2][];
            // The finally block closes the file even if reading throws; in that case nothing is
            // cached for the key.
            try {
                latlon[0] = readGeoVar(latdataset);
                latlon[1] = readGeoVar(londataset);
            } finally {
                ncFile.close();
            }
            latlon_array_map.put(key, latlon);
            latlon_dim_map.put(key, latdataset.getDimensions());
        }
        return latlon;
    }
    
    /**
     * Reads a 2-D variable with the same stride on both axes, unpacks it with scale_factor and
     * add_offset, and turns fill values into NaN. Only short and int element types are converted;
     * any other type returns null.
     */
    private float[] readGeoVar(Variable geovar) throws IOException, InvalidRangeException {

        int latlon_disk_height = geovar.getDimension(0).getLength();
        int latlon_disk_width = geovar.getDimension(1).getLength();

        /**
         * Set scale factors for latlon array...
         */
        int latlon_scale_factor = 1;
        int temp_latlon_scans = latlon_disk_height;
        int temp_latlon_pixels = latlon_disk_width;
        // Only the longer axis sets the stride: it is halved until it is at most 512, doubling the
        // factor each time. A width of 2000 with a smaller height goes 2000, 1000, 500, giving a
        // factor of 4.
        if (temp_latlon_scans > temp_latlon_pixels) {
            while (temp_latlon_scans > 512) {
                temp_latlon_scans = temp_latlon_scans / 2;
                latlon_scale_factor = latlon_scale_factor * 2;
            }
        } else {
            while (temp_latlon_pixels > 512) {
                temp_latlon_pixels = temp_latlon_pixels / 2;
                latlon_scale_factor = latlon_scale_factor * 2;
            }
        }

        /**
         * Read latlon array...
         */
        List<Range> ranges = new ArrayList<Range>();
        // Each range spans the whole axis with that stride, so a 2000-wide axis read at stride 4
        // yields 500 values; the shorter axis uses the same stride.
        ranges.add(new Range(0, latlon_disk_height - 1, latlon_scale_factor));
        ranges.add(new Range(0, latlon_disk_width - 1, latlon_scale_factor));
        Array geoArray = geovar.read(ranges);

        // All three attributes must be present, because their first values are parsed without a
        // null check.
        Attribute add_offset_attr = geovar.findAttributeIgnoreCase("add_offset");
        Attribute scale_factor_attr = geovar.findAttributeIgnoreCase("scale_factor");
        Attribute fill_value_attr = geovar.findAttributeIgnoreCase("_FillValue");

        float ds_add_offset = Float.parseFloat(add_offset_attr.getValue(0).toString());
        float ds_scale_factor = Float.parseFloat(scale_factor_attr.getValue(0).toString());

        float[] values = null;

        Class data_class = geoArray.getElementType();

        if (data_class.equals(short.class)) {
            short missing_value_short = 0;
            short[] raw_values_short = null;
            short rvalue_short = 0;
            missing_value_short = Short.parseShort(fill_value_attr.getValue(0).toString());
            raw_values_short = (short[]) geoArray.get1DJavaArray(short.class);
            values = new float[raw_values_short.length];
            // Prefilling with NaN leaves fill entries as NaN; a raw value of 100 with scale 0.01
            // and offset 0 becomes about 1.0.
            Arrays.fill(values, Float.NaN);
            
            for (int i = 0; i < raw_values_short.length; i++) {
                rvalue_short = raw_values_short[i];
                if (rvalue_short != missing_value_short) {
                    values[i] = rvalue_short * ds_scale_factor + ds_add_offset;
                }
            }
        } else if(data_class.equals(int.class)) {
            int missing_value_int = 0;
            int[] raw_values_int = null;
            int rvalue_int = 0;
            missing_value_int = Integer.parseInt(fill_value_attr.getValue(0).toString());
            raw_values_int = (int[]) geoArray.get1DJavaArray(int.class);
            values = new float[raw_values_int.length];
            Arrays.fill(values, Float.NaN);
            for(int i=0; i<raw_values_int.length; i++) {
                rvalue_int = raw_values_int[i];
                if(rvalue_int != missing_value_int) {
                    values[i] = rvalue_int * ds_scale_factor + ds_add_offset;
                }
            }
        }

        return values;
    }

    /**
     * Returns the full, unsubsampled row count stored by getLatLonArrays for this pair; it fails
     * if that pair was never read.
     */
    public int getLatDiskHeight(String LatDatasetName, String LonDatasetName) {
        List<Dimension> dim_list = latlon_dim_map.get(LatDatasetName + "_" + LonDatasetName);
        return dim_list.get(0).getLength();
    }

    public int getLonDiskWidth(String LatDatasetName, String LonDatasetName) {
        List<Dimension> dim_list = latlon_dim_map.get(LatDatasetName + "_" + LonDatasetName);
        return dim_list.get(1).getLength();
    }
}
