/*
 * Extends the L1B adapter so that an AIRMASS request replaces the band rows read by the parent
 * with a three-row composite built from four MWIR channels. initDataSelection captures the
 * combination name from the "ACTUAL_RGB_COMBINATION" key. readImageData checks that name after the
 * parent has produced its rows. Any other or absent combination returns the parent's data
 * unchanged, and the shorter constructors pass null for their missing arguments.
 */
package mias.visad.data.insat3d;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import mias.unidata.data.insat3d.util.MathUtil;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Variable;

import visad.FunctionType;
import visad.UnitException;
import visad.VisADException;

public class Insat3DL1BSNDAdapter extends Insat3DL1BAdapter {

    /**
     * Has no initializer, so if initDataSelection runs from the parent constructor, the value it
     * sets is not overwritten by this class's field initialisation.
     */
    private String actual_rgb_combination;
    
    public Insat3DL1BSNDAdapter(String FileName, String[] BandNames) throws IOException, ParseException, 
            InvalidRangeException, visad.data.units.ParseException, 
            UnitException, VisADException {
        this(FileName, BandNames, null, null);
    }

    public Insat3DL1BSNDAdapter(String FileName, String[] BandNames, String[] CalibrationInfo) throws IOException, 
            ParseException, InvalidRangeException, visad.data.units.ParseException, 
            UnitException, VisADException {
        this(FileName, BandNames, CalibrationInfo, null);
    }

    public Insat3DL1BSNDAdapter(String FileName, String[] BandNames, 
                    String[] CalibrationInfo, HashMap dataSelection) throws IOException, 
                    ParseException, InvalidRangeException, visad.data.units.ParseException, 
                    UnitException, VisADException {
        this(FileName, BandNames, CalibrationInfo, dataSelection, null);
    }
    
    public Insat3DL1BSNDAdapter(String FileName, String[] BandNames, 
            String[] CalibrationInfo, HashMap dataSelection, 
            FunctionType functionType) throws IOException, 
            ParseException, InvalidRangeException, visad.data.units.ParseException, 
            UnitException, VisADException {
        super(FileName, BandNames, CalibrationInfo, dataSelection, functionType);
    }
    
    @Override
    protected void initDataSelection(HashMap dataSelection) {
        super.initDataSelection(dataSelection);
        // Without a selection map the combination stays null, and readImageData passes the
        // parent's data through.
        if(null != dataSelection) {
           actual_rgb_combination = (String)dataSelection.get("ACTUAL_RGB_COMBINATION"); 
        }
    }
    
    @Override
    protected float[][] readImageData(Variable[] ImageBands, 
            float[][] cal_lut, float[] missing_cal_value) 
            throws InvalidRangeException, IOException {
        
        float[][] data = super.readImageData(ImageBands, cal_lut, missing_cal_value);
        
        if(null != actual_rgb_combination && 
           actual_rgb_combination.equalsIgnoreCase("AIRMASS")) {
           // Has the same shape as data; only rows 0 to 2 are replaced below, so any further rows
           // stay zero.
           float[][] new_data = new float[data.length][data[0].length];
           int mwir1_indx = -1;
           int mwir2_indx = -1;
           int mwir3_indx = -1;
           int mwir5_indx = -1;
           // Row positions come from positions in BandNames, matched ignoring case; if a name
           // appears twice, the later position wins.
           for (int i = 0; i<BandNames.length; i++) {
                if (BandNames[i].equalsIgnoreCase("SND_MWIR1")) {
                    mwir1_indx = i;
                } else if (BandNames[i].equalsIgnoreCase("SND_MWIR2")) {
                    mwir2_indx = i;
                } else if (BandNames[i].equalsIgnoreCase("SND_MWIR3")) {
                    mwir3_indx = i;
                } else if (BandNames[i].equalsIgnoreCase("SND_MWIR5")) {
                    mwir5_indx = i;
                }
           }
           
           // All four bands are required. Row 0 is MathUtil.subtractArrays of MWIR5 and MWIR3, row
           // 1 is the same for MWIR2 and MWIR1, and row 2 is MWIR5 itself.
           if(mwir1_indx > -1 && mwir2_indx > -1 && mwir3_indx > -1 && mwir5_indx > -1) {
               new_data[0] = MathUtil.subtractArrays(data[mwir5_indx], data[mwir3_indx]);
               new_data[1] = MathUtil.subtractArrays(data[mwir2_indx], data[mwir1_indx]);
               new_data[2] = data[mwir5_indx];
               data = null;
               return new_data;
           } else {
              throw new IOException("Unable to read RGB channels required for Night Microphysics");
           }
        }
        return data;
    }
}
