/*
 * Adds a lookup for the MWIR channels 1, 2, 3 and 5, each paired with its _TEMP calibration
 * variable. The list is built from the CalInfo and ChannelNames that the parent constructor fills.
 * It is cached only after a successful build.
 */
package mias.visad.data.insat3d;

import java.io.IOException;

import visad.VisADException;
import visad.data.units.ParseException;

public class Insat3DL1BSNDInfo extends Insat3DL1BInfo {

    private String[] airmass_channels;

    public Insat3DL1BSNDInfo(String FileName) throws IOException, ParseException, VisADException {
        super(FileName);
    }

    /**
     * A null result is not cached, so when channels are missing the search repeats on every call.
     */
    public String[] getAirMassChannels() {
        if(null == airmass_channels) {
            airmass_channels = initAirMassChannels();
        }
        return airmass_channels;
    }
    
    private String[] initAirMassChannels() {
        //brightness temperature variables required for the airmass channels
        String mwir1_bt_ds_name = null;
        String mwir2_bt_ds_name = null;
        String mwir3_bt_ds_name = null;
        String mwir5_bt_ds_name = null;
        // Names are compared exactly, unlike the parent's case-insensitive collection, so a name
        // in different case counts as absent.
        for (int i = 0; i < CalInfo.length; i++) {
            if (CalInfo[i].equals("SND_MWIR1_TEMP")) {
                mwir1_bt_ds_name = CalInfo[i];
            } else if (CalInfo[i].equals("SND_MWIR2_TEMP")) {
                mwir2_bt_ds_name = CalInfo[i];
            } else if (CalInfo[i].equals("SND_MWIR3_TEMP")) {
                mwir3_bt_ds_name = CalInfo[i];
            } else if (CalInfo[i].equals("SND_MWIR5_TEMP")) {
                mwir5_bt_ds_name = CalInfo[i];
            }
        }

        /*
         * If all required MWIR channels are present in the data then proceed else return null
         */
        String mwir1_ds_name = null;
        String mwir2_ds_name = null;
        String mwir3_ds_name = null;
        String mwir5_ds_name = null;
        for (String channel_name : ChannelNames) {
            if (channel_name.equals("SND_MWIR1")) {
                mwir1_ds_name = channel_name;
            } else if (channel_name.equals("SND_MWIR2")) {
                mwir2_ds_name = channel_name;
            } else if (channel_name.equals("SND_MWIR3")) {
                mwir3_ds_name = channel_name;
            } else if (channel_name.equals("SND_MWIR5")) {
                mwir5_ds_name = channel_name;
            } 
        }

        if (null != mwir1_bt_ds_name && null != mwir2_bt_ds_name && null != mwir3_bt_ds_name && null != mwir5_bt_ds_name){
            if (null != mwir1_ds_name && null != mwir2_ds_name && null != mwir3_ds_name && null != mwir5_ds_name ) {
                // Entries come in MWIR1, 2, 3, 5 order as "count:temperature", e.g.
                // "SND_MWIR1:SND_MWIR1_TEMP", which is the form getDimensionLabel splits on ':'.
                return new String[]{mwir1_ds_name+":"+mwir1_bt_ds_name, mwir2_ds_name+":"+mwir2_bt_ds_name, mwir3_ds_name+":"+mwir3_bt_ds_name,mwir5_ds_name+":"+mwir5_bt_ds_name};
            }
        }
        return null;
    }
}
