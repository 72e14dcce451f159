package mias.visad.data.insat3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import visad.VisADException;
import visad.data.units.ParseException;

/**
 * <code>Insat3DL2BIMGInfo</code> is a class providing the following extra information:
 * 1) Flag Values and their corresponding meanings
 * 2) Start and End Times of the scan.
 */
public class Insat3DL2BIMGInfo extends Insat3DL1BInfo {

  /** ArrayList containing the descriptions of the channel coming
   * from the contents of the netcdf-file */
  protected ArrayList<String> ChannelDescrList;
  
  /** Hashmap of the key which is the Flag value and its corresponding value which is the flag meaning */
  LinkedHashMap<String, String> flag_value_map;
  /**
   * Constructs an <code>Insat3DL2BIMGInfo</code> from the name of a
   * Insat3D netCDF file.  Gets the list of channel names (see 
   * <code>ChannelNames</code>), the list of dimensions of each
   * channel (see <code>ChannelDims</code>), the start and end times
   * of the file, and the list of channel description (see
   * <code>ChannelDescrList</code>).
   *
   * @throws IOException if there was a problem reading the file.
   * @throws ParseException if there was a problem parsing the values 
   * in a RealType.
   * @throws VisADException if some other VisAD-related problem
   * occurred.
   */
  public Insat3DL2BIMGInfo(String FileName) throws IOException, 
              ParseException, VisADException {
    super(FileName);
  }

  @Override
  protected void init(String FileName) throws IOException, 
          ParseException, VisADException {

    this.FileName = FileName;
      
    this.flag_value_map = new LinkedHashMap<String, String>();

    NetcdfFile ncFile = NetcdfFile.open(FileName);
    try {
      Group RootGroup = ncFile.getRootGroup();

      initMetaInfo(RootGroup);
      // initParamNames must run first because initFlagValueMap walks ChannelNames.
      initParamNames(ncFile);
      initFlagValueMap(ncFile);
    } finally {
      ncFile.close();
    }
        
  }
  /**
   * Gets the ArrayList containing descriptions of the channel.
   *
   * @return the ArrayList containing descriptions of the channel
   */
  public ArrayList<String> getChannelDescList() {
    return ChannelDescrList;
  }

    /**
     * Initializes the metadata of the netCDF file, including the
     * start and end times.
     * @param rootGroup the root group of the netCDF file
     */

  @Override
  protected void initMetaInfo(Group rootGroup) {
    super.initMetaInfo(rootGroup);
    initStartEndTimes(rootGroup);
  }

  /**
   * Gets the names of the candidate channel parameters for
   * display. This is done by getting the names from the netCDF
   * file. Latitude and Longitude, variables whose name is the same
   * as the name of a dimension and variables without valid
   * coordinates are skipped. For each valid channel, the
   * ChannelDescription, ChannelName and Dimensions are initialized.
   *
   * @param ncFile the netCDF file
   */
  protected void initParamNames(NetcdfFile ncFile) 
               throws IOException, ParseException, VisADException {
    List<Dimension> dims = ncFile.getDimensions();
    List<Variable> variables = ncFile.getVariables();
        
    ChannelDims = new ArrayList<List<Dimension>>();
    ChannelNames = new ArrayList<String>();
    ChannelDescrList = new ArrayList<String>();
        
    boolean found = false;
    // Keeps only variables that are not named Latitude or Longitude, that do not share a name with
    // a dimension, and whose coordinates all name existing variables.
    for (Variable var: variables) {
      
      if (var.getFullName().equalsIgnoreCase("Latitude") ||
          var.getFullName().equalsIgnoreCase("Longitude"))
        continue;
      
      found = false;
      for (Dimension dim: dims) {
        if (dim.getName().equals(var.getFullName())) {
          found = true;
        }
      }
      
      if (!found && verifyHasCoordinateAttributes(ncFile, var) > 0) {
        ChannelDescrList.add(var.getDescription());
        ChannelNames.add(var.getFullName());
        ChannelDims.add(var.getDimensions());
      }
    }
  }
  /**
   * Parses the coordinate value from the coordinate attribute for the Parameter and 
   * verifies that the values are existing variables.
   * This is to differentiate coordinates (Latitude and Longitude) from the parameters.
   * @param ncFile the netCDF file reference
   * @param var the reference to the parameter
   * @return the number of coordinates, or 0 if there are none or one is not a variable
   */
  private int verifyHasCoordinateAttributes(NetcdfFile ncFile, Variable var) {
    // Matches the attribute name exactly, unlike initializeCoordinates in the adapter, which
    // ignores case.
    Attribute coords_attr = var.findAttribute("coordinates");
    if (null != coords_attr) {
        String coordinates_value = coords_attr.getStringValue();
        String[] coords = coordinates_value.split(" ");
        
        for (String coord: coords) {
            if (null == ncFile.findVariable(coord)) {
                return 0;
            }
        }
        
        return coords.length;
    }
    return 0;
  }

    /**
     * Gets a label with the grid sizes of this Channel.
     *
     * @param band_name the name of the channel 
     * @return the label with the x, y and, if present, z sizes of this channel.
     */
    @Override
    public String getDimensionLabel(String band_name) {
        // band_name must be in ChannelNames, otherwise indexOf gives -1 and get throws. A size
        // that is not found is shown as -1, but z is left out when it is missing.
        List<Dimension> dims = ChannelDims.get(ChannelNames.indexOf(band_name));
        StringBuilder sbuilder = new StringBuilder("Max Grid Size:");

        int sizeX = -1;
        int sizeY = -1;
        int sizeZ = -1;
        
        for (Dimension dim: dims) {
            String dim_name = dim.getName();

            if (dim_name.equalsIgnoreCase("GeoX") ||
            dim_name.equalsIgnoreCase("X")) {
                sizeX = dim.getLength();
            } else if (dim_name.equalsIgnoreCase("GeoY") ||
            dim_name.equalsIgnoreCase("Y")) {
                sizeY = dim.getLength();
            } else if (dim_name.equalsIgnoreCase("plevels")) {
                sizeZ = dim.getLength();
            }
        }
        
        sbuilder.append(" x: ").append(sizeX);
        sbuilder.append(" y: ").append(sizeY);

        if (sizeZ != -1) {
                sbuilder.append(" z: ").append(sizeZ);
        }

        return sbuilder.toString();
    }
    
    /**
     * @return the Hashmap containing flag values as key and flag meanings as values
     */
    public LinkedHashMap<String, String> getFlagValues() {
        return flag_value_map;
    }
    
    /**
     * Initializes the HashMap with flag values as keys and flag meanings as values
     */
    private void initFlagValueMap(NetcdfFile ncFile) {
        // One map serves all channels. A flag value that appears in several channels keeps its
        // first insertion position but takes the meaning from the last channel processed.
        for (String channel_name: ChannelNames) {

            Variable var = ncFile.findVariable(channel_name);
            Attribute flag_value_attr = var.findAttribute("flag_values");
            
            if (null != flag_value_attr) {
                Attribute flag_meanings_attr = var.findAttribute("flag_meanings");
                if (null != flag_meanings_attr) {
                    String flag_meanings_value = flag_meanings_attr.getStringValue();
                    // Meanings are split on single spaces and paired by index with flag_values. If
                    // there are fewer meanings than values, the loop throws
                    // ArrayIndexOutOfBoundsException.
                    String[] flag_meaning_values_arr = flag_meanings_value.split(" ");
                    int num_values = flag_value_attr.getLength();
                    for (int i = 0; i < num_values; i++) {
                        flag_value_map.put(flag_value_attr.getValue(i).toString(),flag_meaning_values_arr[i]);
                    }
                }
            }
        }
    }

}
