/*
 * Works out, from the calibration names and channel names held by the parent, which
 * channel:calibration pairs the Night and Day Microphysics composites need. Each getter builds its
 * array on the first call and caches it. A null result is not cached, so a file lacking a required
 * pair is rescanned on every call. Entries are ordered TIR1, TIR2, MIR for night and VIS, SWIR,
 * TIR1 for day.
 */
package mias.visad.data.insat3d;

import java.io.IOException;

import visad.VisADException;
import visad.data.units.ParseException;

public class Insat3DL1BIMGInfo extends Insat3DL1BInfo {

	/**
	 * Cached results; each stays null until a build succeeds.
	 */
	private String[] night_mp_channels;
	private String[] day_mp_channels;
	
	public Insat3DL1BIMGInfo(String FileName) throws IOException, ParseException, VisADException {
		super(FileName);
	}

	public String[] getNightTimeMicrophysicsChannels() {
		if(null == night_mp_channels) {
			night_mp_channels = initNightTimeMicrophysicsChannels();
		}
		return night_mp_channels;
	}
	
	public String[] getDayTimeMicrophysicsChannels() {
		if(null == day_mp_channels) {
			day_mp_channels = initDayTimeMicrophysicsChannels();
		}
		return day_mp_channels;
	}
	
	private String[] initNightTimeMicrophysicsChannels() {
		String tir2_bt_ds_name = null;
		String mir_bt_ds_name = null;
		String tir1_bt_ds_name = null;
		// Matching here is exact and case-sensitive, unlike the adapter's equalsIgnoreCase checks.
		for(int i=0; i<CalInfo.length; i++) {
			if(CalInfo[i].equals("IMG_TIR2_TEMP")) {
				tir2_bt_ds_name = CalInfo[i];
			} else if(CalInfo[i].equals("IMG_MIR_TEMP")){
				mir_bt_ds_name = CalInfo[i];
			} else if(CalInfo[i].equals("IMG_TIR1_TEMP")){
				tir1_bt_ds_name = CalInfo[i];
			}
		}
		
		String tir2_ds_name = null;
		String mir_ds_name = null;
		String tir1_ds_name = null;
		for(String channel_name : ChannelNames) {
			if(channel_name.equals("IMG_TIR1")) {
				tir1_ds_name = channel_name;
			} else if(channel_name.equals("IMG_TIR2")) {
				tir2_ds_name = channel_name;
			} else if(channel_name.equals("IMG_MIR")) {
				mir_ds_name = channel_name;
			}
		}
		// All six names must be found, or null is returned. For example, IMG_TIR1, IMG_TIR2 and
		// IMG_MIR with their _TEMP calibrations give {"IMG_TIR1:IMG_TIR1_TEMP",
		// "IMG_TIR2:IMG_TIR2_TEMP", "IMG_MIR:IMG_MIR_TEMP"}.
		if((null != tir1_bt_ds_name) && (null != tir2_bt_ds_name) && (null != mir_bt_ds_name) && (null != tir1_ds_name) && (null != tir2_ds_name) && (null != mir_ds_name)) {
			return new String[] { tir1_ds_name+":"+tir1_bt_ds_name, tir2_ds_name+":"+tir2_bt_ds_name, mir_ds_name+":"+mir_bt_ds_name };
		}
		return null;
	}

	private String[] initDayTimeMicrophysicsChannels() {
		String vis_albedo_ds_name = null;
		String swir_albedo_ds_name = null;
		String tir1_bt_ds_name = null;
		for(int i=0; i<CalInfo.length; i++) {
			// Either the radiance or the albedo calibration satisfies VIS and SWIR, matching the
			// two forms the adapter converts. If both appear, the later one in CalInfo wins.
			if((CalInfo[i].equals("IMG_VIS_RADIANCE")) || (CalInfo[i].equals("IMG_VIS_ALBEDO"))) {
				vis_albedo_ds_name = CalInfo[i];
			} else if((CalInfo[i].equals("IMG_SWIR_RADIANCE")) || (CalInfo[i].equals("IMG_SWIR_ALBEDO"))){
				swir_albedo_ds_name = CalInfo[i];
			} else if(CalInfo[i].equals("IMG_TIR1_TEMP")){
				tir1_bt_ds_name = CalInfo[i];
			}
		}
		
		String vis_ds_name = null;
		String swir_ds_name = null;
		String tir1_ds_name = null;
		for(String channel_name : ChannelNames) {
			if(channel_name.equals("IMG_VIS")) {
				vis_ds_name = channel_name;
			} else if(channel_name.equals("IMG_SWIR")) {
				swir_ds_name = channel_name;
			} else if(channel_name.equals("IMG_TIR1")) {
				tir1_ds_name = channel_name;
			}
		}
		// For example, IMG_VIS with IMG_VIS_ALBEDO, IMG_SWIR with IMG_SWIR_RADIANCE and IMG_TIR1
		// with IMG_TIR1_TEMP give {"IMG_VIS:IMG_VIS_ALBEDO", "IMG_SWIR:IMG_SWIR_RADIANCE",
		// "IMG_TIR1:IMG_TIR1_TEMP"}.
		if((null != vis_albedo_ds_name) && (null != swir_albedo_ds_name) && (null != tir1_bt_ds_name) && (null != vis_ds_name) && (null != swir_ds_name) && (null != tir1_ds_name)) {
			return new String[] { vis_ds_name+":"+vis_albedo_ds_name, swir_ds_name+":"+swir_albedo_ds_name, tir1_ds_name+":"+tir1_bt_ds_name };
		}
		return null;
	}
	
}
