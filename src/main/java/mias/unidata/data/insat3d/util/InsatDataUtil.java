/*
 * Helpers for INSAT-3D data: ordering files by the acquisition time read from each file, median
 * smoothing of gridded VisAD fields, reading time and product-name metadata through the NetCDF
 * library, and mapping band and calibration names to display labels. sortSources calls
 * compareFileTimes, which calls getDateTimeFromFile, so every comparison opens two files. The
 * static block sets VisAD's DateTime format pattern when the class loads, and that pattern applies
 * to every DateTime formatted afterwards in the program.
 */
package mias.unidata.data.insat3d.util;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import ucar.nc2.Attribute;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;

import visad.DateTime;
import visad.FlatField;
import visad.Linear2DSet;
import visad.VisADException;

public class InsatDataUtil 
{
    public static final String fileseparator = 
    System.getProperty("file.separator");
    
    static
    {
        DateTime.setFormatPattern("dd-MMM-yyyy HH:mm");
    }
    
    /**
     * Exchange sort, done in place, into ascending acquisition time. Each element's toString must
     * be an openable file path. With n sources it makes about n²/2 comparisons. Zero or one source
     * leaves the list untouched, and the same list object is returned.
     */
    public static List sortSources(List sources) throws Exception
    {
        int num_sources = sources.size();
        if(num_sources > 1)
        {
            for(int i=0; i < num_sources-1;i++)
            {
                for(int j=i;j < num_sources; j++)
                {
                    if(compareFileTimes(sources, i, j) > 0)
                    {
                        Object temp = sources.get(i);
                        sources.set(i, sources.get(j));
                        sources.set(j, temp);
                    }
                }
            }
        }
        return sources;
    }
    
    private static int compareFileTimes(List sources, int indx1, int indx2) throws Exception
    {
        String FileName1 = sources.get(indx1).toString();
        DateTime dt1 = getDateTimeFromFile(FileName1);

        String FileName2 = sources.get(indx2).toString();
        DateTime dt2 = getDateTimeFromFile(FileName2);

        return dt1.compareTo(dt2);
    }

    /**
     * A factor of 1 or less returns the field unchanged. Otherwise the field's samples are
     * replaced in place by the median-filtered copy, and that same field is returned. The domain
     * must be a Linear2DSet, whose X length is taken as the width and Y length as the height.
     */
    public static FlatField applySmoothening(int smoothening_factor, FlatField ff) throws VisADException, RemoteException
    {
        if(smoothening_factor > 1)
        {                        
            float[][] samples = ff.getFloats(false);

            Linear2DSet domainSet = (Linear2DSet) ff.getDomainSet();
            int width = domainSet.getX().getLengthX();
            int height = domainSet.getY().getLengthX();            
            
            float[][] new_samples = applyMedianFilter(samples, width, height, smoothening_factor);
            samples = null;
            ff.setSamples(new_samples, false);
            new_samples = null;
        }       
        return ff;
    }
    
    /**
     * Samples hold one array per component in row-major order, with index = row × NC + column.
     */
    private static float[][] applyMedianFilter(float[][] samples, int NC, int NR, int smoothening_factor)
    {
        //Apply smoothening by a median filter...
        int row_filter_size = smoothening_factor;
        int col_filter_size = smoothening_factor;
        //The window reaches factor/2 on each side of its center, so an even factor takes factor+1 a side
        float[] kernel_array = new float[(row_filter_size/2*2+1) * (col_filter_size/2*2+1)];

        float new_samples[][] = new float[samples.length][samples[0].length];
        //Start from a copy so that the border pixels keep their original values
        for (int component = 0; component < samples.length; component++)
            System.arraycopy(samples[component], 0, new_samples[component], 0, samples[component].length);

        // The window side is always odd, so the median is the exact middle. Factor 3 gives a 3×3
        // window and index 4; factor 4 gives 5×5 and index 12.
        int median_entry_indx = kernel_array.length/2;
        //Go to the center of filter window
        int half_row_filter_size = row_filter_size/2;
        int half_col_filter_size = col_filter_size/2;
        //Do not go to the first and last portions of the image arrays
        int actual_row_limit = NR-half_row_filter_size;
        int actual_col_limit = NC-half_col_filter_size;
        //Apply the kernel on the inner portion of the image arrays...
        for (int indx1 = half_row_filter_size;indx1 < actual_row_limit; indx1++)
        {
            // Each pixel reads its neighbours from the unfiltered samples and writes into
            // new_samples, so values already filtered never feed later windows.
            int row_offset = indx1 * NC;
            for (int indx2 = half_col_filter_size; indx2 < actual_col_limit; indx2++)
            {
                int row_first_entry = indx1 - half_row_filter_size;
                int col_first_entry = indx2 - half_col_filter_size;
                int row_last_entry = indx1 + half_row_filter_size;
                int col_last_entry = indx2 + half_col_filter_size;
                for (int component = 0; component < samples.length; component++)
                {
                    int count = 0;
                    for (int indx3 = row_first_entry;indx3 <= row_last_entry; indx3++)
                    {
                        int row_offset2 = indx3 * NC;
                        for (int indx4 = col_first_entry;indx4 <= col_last_entry; indx4++)
                        {
                            kernel_array[count++] = samples[component][row_offset2 + indx4];
                        }
                    }
                    // The loops fill kernel_array completely before sorting, so nothing is left
                    // over from the previous pixel or component.
                    Arrays.sort(kernel_array);
                    new_samples[component][row_offset + indx2] = kernel_array[median_entry_indx]; 
                }
            }
        }
        kernel_array = null;
        return new_samples;
    }       
    
    /*
     * Returns DateTime from a MOSDAC HDF5 NetCDF file.
     */
    public static DateTime getDateTimeFromFile(String fileName) throws Exception
    {
        NetcdfFile ncFile = NetcdfFile.open(fileName);
        Variable time_var = ncFile
                .findVariable("time");
        DateTime dt = null;
        if (time_var != null)
        {
            // Takes the first time value and its units string. DateUnit converts the value to
            // seconds, which are added as milliseconds to the unit's origin date.
            double[] time_coord_value = (double[]) time_var.read()
                    .get1DJavaArray(Double.TYPE);
            String time_units_string = time_var.findAttribute("units")
                    .getStringValue();
            DateUnit unit = new DateUnit(time_units_string);
            double secs = unit.getTimeUnit().getValueInSeconds(time_coord_value[0]);
            Date d = new Date(unit.getDateOrigin().getTime() + (long) (1000.0 * secs));                
            dt = new DateTime(d);
        }
        //Try the MOSDAC HDF5 NetCDF file approach... HDF5 metadata
        else
        {
            Group rootGroup = ncFile.getRootGroup();
            Attribute date_attribute = rootGroup.findAttributeIgnoreCase("ACQUISITION_DATE");
            String date_str = date_attribute.getStringValue().trim();
            Attribute time_attribute = rootGroup.findAttributeIgnoreCase("ACQUISITION_TIME_IN_GMT");
            String time_str = time_attribute.getStringValue().trim();
            String formattedString = null;
            //The time string may be empty, then only the date is used
            if(time_str.length() > 0)
            {
                // The date and time attributes are joined with no separator, then parsed as
                // ddMMMyyyyHHmm in UTC.
                formattedString = date_str + time_str;
                dt = DateTime.createDateTime(formattedString,"ddMMMyyyyHHmm",TimeZone.getTimeZone("Z"));
            }
            else
            {
                formattedString = date_str;
                dt = DateTime.createDateTime(formattedString,"ddMMMyyyy",TimeZone.getTimeZone("Z"));
            }
        }
        ncFile.close();
        return dt;
    }

    public static String readHDFProductFileName(String FileName) throws IOException
    {
        // The finally block closes the file even if reading the attribute fails.
        NetcdfFile ncFile = NetcdfFile.open(FileName);
        try
        {
            Group rootGroup = ncFile.getRootGroup();
            Attribute hdf_filename_attrib = rootGroup.findAttributeIgnoreCase("HDF_PRODUCT_FILE_NAME");
            String HDFFileName = hdf_filename_attrib.getStringValue();
            return HDFFileName;
        }
        finally
        {
            ncFile.close();
        }
    }

    /**
     * Linear search using DateTime.equals; an empty array gives false.
     */
    public static boolean isDateTimePresent(DateTime[] available_datetimes, 
                                            DateTime filedatetime)
    {
        for(int i=0;i < available_datetimes.length;i++)
        {
            if(available_datetimes[i].equals(filedatetime))
                return true;
        }
        return false;
    }       
    
    /**
     * Returns the value of the first key that BandName ends with. Key order follows the HashMap,
     * so when several keys match, which one wins is not fixed. No match returns null.
     */
    public static String findBandDescription(String BandName, HashMap BandDescriptionMap)
    {
        Object[] keys = BandDescriptionMap.keySet().toArray();
        for(int i=0;i < keys.length; i++)
        {
            if(BandName.endsWith(keys[i].toString()))
                return (String) BandDescriptionMap.get(keys[i]);
        }
        return null;
    }
    
    public static String findCalDescription(String CalInfo)
    {
        // Suffix checks map RADIANCE or RAD to Radiance, TEMP to BT and ALBEDO to Albedo. Any
        // other name is returned as given.
        if(CalInfo.endsWith("RADIANCE") || CalInfo.endsWith("RAD"))
           return "Radiance";
        else if(CalInfo.endsWith("TEMP"))
           return "BT";
        else if(CalInfo.endsWith("ALBEDO"))
           return "Albedo";
        else
            return CalInfo;
    }
}
