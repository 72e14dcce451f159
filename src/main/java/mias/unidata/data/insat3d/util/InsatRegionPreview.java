/*
 * Works out the geometry of a reduced-size preview of one band or an RGB band triple. It finds the
 * smallest grid shared by the band variables, then a power-of-two scale factor that keeps the
 * longer side at or under 512 before rounding up. It also builds a coordinate system linking
 * preview pixels to longitude and latitude. The constructor and update both copy the band names
 * and call init, which opens the file and looks up the variables. init runs calculateScaleFactor
 * before initProjection, because the projection's grid size comes from the subsampled sizes.
 * update keeps the product info given at construction, and the getters return what the last init
 * stored.
 */
package mias.unidata.data.insat3d.util;

import java.io.IOException;
import java.util.ArrayList;

import mias.visad.data.insat3d.InsatProductInfo;
import mias.visad.data.insat3d.LongitudeLatitudeCoordinateSystem;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import visad.Gridded2DSet;
import visad.Linear2DSet;
import visad.RealTupleType;
import visad.VisADException;

public class InsatRegionPreview 
{
    /**
     * Own copy of the caller's list, so later changes to that list do not reach the preview.
     */
    private String[] BandNames;
    private String FileName;
    /**
     * Smallest scan and pixel counts over the bands, before subsampling.
     */
    private int actual_scans, actual_pixels;
    /**
     * Preview height and width, each the ceiling of the actual size divided by scale_factor.
     */
    private int subSampledScans, subSampledPixels;
    private LongitudeLatitudeCoordinateSystem proj;
    /**
     * Power of two: the number of full-resolution scans or pixels per preview cell.
     */
    private int scale_factor;
    private InsatProductInfo prodInfo;
    
    /* Creates a new instance of InsatRegionPreview*/
    public InsatRegionPreview(String FileName, ArrayList<String> BandNames,
                              InsatProductInfo prodinfo) 
               throws IOException, InvalidRangeException, VisADException
    {
        this.BandNames = new String[BandNames.size()];
        for(int i = 0; i < this.BandNames.length; i++)
            this.BandNames[i] = BandNames.get(i);        
        
        this.FileName = FileName;
        prodInfo = prodinfo;
        init();
    }

    public void update(String FileName, ArrayList<String> BandNames)
                throws IOException, InvalidRangeException, VisADException 
    {
        this.BandNames = new String[BandNames.size()];
        for(int i = 0; i < this.BandNames.length; i++)
            this.BandNames[i] = BandNames.get(i);        
        
        this.FileName = FileName;
        init(); 
    }

    /**
     * Calculate the scale factor required for the data,
     * so as to resample and display on a manageable 512 *512 window. 
     */
    private void calculateScaleFactor(Variable[] BandDataSets)
    {
        // The last two dimensions are taken as scans, then pixels. The rank is read from the first
        // band and used for all of them.
        int num_dims = BandDataSets[0].getDimensions().size();
        int local_scans = BandDataSets[0].getDimension(num_dims-2).getLength();
        int local_pixels = BandDataSets[0].getDimension(num_dims-1).getLength();        
        for(int i=1;i < BandDataSets.length; i++)
        {
            int temp_scans = 
            BandDataSets[i].getDimension(num_dims-2).getLength();
            int temp_pixels = 
            BandDataSets[i].getDimension(num_dims-1).getLength();
            if(temp_scans < local_scans)
               local_scans = temp_scans;
            if(temp_pixels < local_pixels)
               local_pixels = temp_pixels;
        }
        //Have the actual info for later use
        actual_scans = local_scans;
        actual_pixels = local_pixels;
        subSampledScans = actual_scans;
        subSampledPixels = actual_pixels;
        //Keep a maximum of 512 pixels/scans
        scale_factor = 1;
        
        //Halve the longer dimension until it fits, scale the other one alike
        if(actual_scans > actual_pixels)
        {
            while(subSampledScans > 512)
            {
                subSampledScans = subSampledScans/2;
                scale_factor *= 2;
            }
            subSampledPixels = subSampledPixels/scale_factor;
        }
        else
        {
            // Equal sizes take this branch and halve by pixels.
            while(subSampledPixels > 512)
            {
                subSampledPixels = subSampledPixels/2;
                scale_factor *= 2;
            }
            subSampledScans = subSampledScans/scale_factor;
        }        
        // Repeated halving leaves floor(size / scale_factor), and these increments turn it into a
        // ceiling. For 1101 scans by 1000 pixels, scans halve 1101→550→275 with a factor of 4 and
        // pixels become 250. Then 1101 % 4 = 1 gives 276 scans, while 1000 % 4 = 0 keeps 250
        // pixels.
        if(actual_scans%scale_factor != 0)
            subSampledScans++;
        if(actual_pixels%scale_factor != 0)
            subSampledPixels++;
    }

    /**
     * Initializes the region preview
     * @throws java.io.IOException
     * @throws ucar.ma2.InvalidRangeException
     * @throws visad.VisADException
     */
    private void init() throws IOException, InvalidRangeException, VisADException 
    {
        NetcdfFile ncFile = NetcdfFile.open(FileName);
        try
        {
            // More than one name is treated as an RGB composite of the first three names; a single
            // name gives one band.
            int num_bands = BandNames.length > 1 ? 3 : 1;
            Variable[] BandDataSets = new Variable[num_bands];
            for(int i=0; i < num_bands; i++)
            {
                String BandDataSetName = BandNames[i];
                BandDataSets[i] = ncFile.findVariable(BandDataSetName);
                if(null == BandDataSets[i])
                {
                    // Second lookup with spaces replaced by underscores, for names that differ
                    // from the variable names only in that way.
                    BandDataSets[i] = ncFile.findVariable(BandDataSetName.replaceAll(" ", "_"));
                }
            }                           
            calculateScaleFactor(BandDataSets);  
            initProjection(BandDataSets, ncFile);
        }
        finally
        {
            ncFile.close();
        }
    }

    /**
     * Initialize the projection for the region preview
     * @throws java.io.IOException
     * @throws ucar.ma2.InvalidRangeException
     * @throws visad.VisADException
     */
    private void initProjection(Variable[] BandDataSets, NetcdfFile ncFile) 
                 throws IOException, InvalidRangeException, VisADException 
    {
        String LatitudeDataSetName = null, LongitudeDataSetName = null;
        if(BandDataSets.length == 1)
        {           
           //A band without a coordinates attribute takes the file's latitude/longitude below
           Attribute coordinates_attr = BandDataSets[0].findAttribute("coordinates");
           String coordinates_value = (null == coordinates_attr) ? "" : coordinates_attr.getStringValue();
           String[] coordinates = coordinates_value.split(" ");
            for (int i=0;i < coordinates.length; i++)
            {
                // Tokens match by case-insensitive substring, so any name containing LAT or LON
                // counts, and a later match overwrites an earlier one.
                if (coordinates[i].toUpperCase().contains("LAT")) 
                    LatitudeDataSetName = coordinates[i]; 
                else if (coordinates[i].toUpperCase().contains("LON")) 
                    LongitudeDataSetName = coordinates[i];
            }          
            
            // If the file has Latitude_WV, or else Latitude, that name replaces the one from the
            // attribute. The attribute's name is kept only when neither exists; the longitude
            // block below follows the same rule.
            if(!"Latitude_WV".equalsIgnoreCase(LatitudeDataSetName))
            {
                Variable var = ncFile.findVariable("Latitude_WV");
                if(null != var)
                    LatitudeDataSetName = "Latitude_WV";
                else
                {
                    var = ncFile.findVariable("Latitude");
                    if(null != var)
                        LatitudeDataSetName = "Latitude";
                }
            }
            if(!"Longitude_WV".equalsIgnoreCase(LongitudeDataSetName))
            {
                Variable var = ncFile.findVariable("Longitude_WV");
                if(null != var)
                    LongitudeDataSetName = "Longitude_WV";
                else
                {
                    var = ncFile.findVariable("Longitude");
                    if(null != var)
                        LongitudeDataSetName = "Longitude";
                }                
            }
        }
        else //multiple channels treated as RGB composite, follow a convention for Lat Lon
        {
            LatitudeDataSetName = "Latitude_WV";
            LongitudeDataSetName = "Longitude_WV";
        }
        if ((LatitudeDataSetName != null) && (LongitudeDataSetName != null))
        {

           float[][] latlon = prodInfo.getLatLonArrays(LatitudeDataSetName,
                                                    LongitudeDataSetName);
           //Original Lat-Lon - to generate the projection
        
           float[][] lonlat = new float[2][];
           // getLatLonArrays gives latitude first, and the swap puts the arrays in the longitude,
           // latitude order of SpatialEarth2DTuple.
           lonlat[0] = latlon[1];
           lonlat[1] = latlon[0];            
           // Preview grid with integer coordinates 0 to n-1 on each axis, width before height. The
           // lat/lon grid below uses the same shape, so each of its arrays must hold width ×
           // height points.
           Linear2DSet domainSet = new Linear2DSet(0f, subSampledPixels-1, subSampledPixels, 0f, subSampledScans-1, subSampledScans);
           Gridded2DSet g2dSet = new Gridded2DSet(RealTupleType.SpatialEarth2DTuple, 
                                                  lonlat, subSampledPixels, subSampledScans, null, null, null, false, false);
           proj = new LongitudeLatitudeCoordinateSystem(domainSet, g2dSet); 
        }
        else
        {
            throw new IOException("Latitude and Longitude Datasets not available in the file");
        }      
    }

    public int getActualScans()
    {
        return actual_scans;
    }

    public int getActualPixels()
    {
        return actual_pixels;
    }

    /**
     * Returns the constant 1 in every case.
     */
    public int getGeoToDataRatio()
    {
        int ratio = 1;
        return ratio;
    }

    public LongitudeLatitudeCoordinateSystem getSampledProjection()
    {
        return proj;
    }

    /**
     * Reading every scale_factor-th scan and pixel from index 0 yields exactly getHeight() ×
     * getWidth() samples, because those sizes are ceilings.
     */
    public int getScaleFactor()
    {
        return scale_factor;
    }

    public int getWidth()
    {
        return subSampledPixels;
    }

    public int getHeight()
    {
        return subSampledScans;
    }
}
