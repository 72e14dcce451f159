/*
 * Standalone main that opens one fixed HDF5 file with NetCDF-Java and collects its data variables.
 * It keeps those that are neither Latitude, Longitude nor a coordinate variable, and whose
 * coordinates attribute names only existing variables. It then builds a map from each flag value
 * to its flag meaning for those variables.
 */
package mias.unidata.data.insat3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class Test {

    public static void main(String[] args) throws IOException {
        String filename = "/usr4/datauser/3DIMG_31MAR2016_0900_L2B_CMK.h5";

        NetcdfFile ncFile = NetcdfFile.open(filename);
        ncFile.getRootGroup();

        HashMap<String, String> flag_value_map = new HashMap();

        boolean found = false;

        ArrayList<String> ChannelNames = new ArrayList();
        List<Dimension> dims = ncFile.getDimensions();
        List<Variable> variables = ncFile.getVariables();

        // A variable whose name equals a dimension name is treated as a coordinate variable and
        // skipped.
        for (Variable var : variables) {

            // skip the latitude and longitude variables
            if (!var.getFullName().equalsIgnoreCase("Latitude")
                    && !var.getFullName().equalsIgnoreCase("Longitude")) {
                found = false;
                for (Dimension dim : dims) {
                    if (dim.getName().equals(var.getFullName())) {
                        found = true;
                    }
                }
                if (!found && verifyHasCoordinateAttributes(ncFile, var) > 0) {
                    ChannelNames.add(var.getFullName());
                }
            }
        }

        for (String channel_name : ChannelNames) {

            Variable var = ncFile.findVariable(channel_name);
            Attribute flag_value_attr = var.findAttribute("flag_values");

            Attribute flag_meanings_attr = var.findAttribute("flag_meanings");
            String flag_meanings_value = flag_meanings_attr.getStringValue();
            // Meanings are split on single spaces and paired by position with the flag values.
            // Values 0 and 1 with meanings "a b" give 0 to a and 1 to b. Later channels overwrite
            // keys already in the map.
            String flag_meaning_values_arr[] = flag_meanings_value.split(" ");

            int num_values = flag_value_attr.getLength();

            for (int i = 0; i < num_values; i++) {
                flag_value_map.put(flag_value_attr.getValue(i).toString(), flag_meaning_values_arr[i]);
            }
        }

        ncFile.close();

    }

    /**
     * Returns the number of names in the coordinates attribute when every named variable exists,
     * and 0 otherwise or when the attribute is absent. For example "Latitude Longitude" with both
     * present gives 2.
     */
    private static int verifyHasCoordinateAttributes(NetcdfFile ncFile, Variable var) {
        Attribute coords_attr = var.findAttribute("coordinates");
        if (null != coords_attr) {
            String coordinates_value = coords_attr.getStringValue();
            String coords[] = coordinates_value.split(" ");
            for (String coord : coords) {
                if (null == ncFile.findVariable(coord)) {
                    return 0;
                }
            }
            return coords.length;
        }
        return 0;

    }
}
