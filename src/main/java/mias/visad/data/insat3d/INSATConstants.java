package mias.visad.data.insat3d;

/**
 * Names of the INSAT-3D imager variables: the count data sets of the bands,
 * their calibration look-up tables and the ancillary (sun/satellite angle) data sets.
 */
public class INSATConstants {

    public static final String[] IMAGER_COUNT_VARIABLES = {
        "IMG_VIS", "IMG_SWIR", "IMG_MIR", "IMG_TIR1", "IMG_TIR2", "IMG_WV"
    };

    /**
     * Two calibrated variables per band, in the order of IMAGER_COUNT_VARIABLES: band i has
     * entries 2i and 2i + 1.
     */
    public static final String[] IMAGER_CAL_VARIABLES = {
        "IMG_VIS_RADIANCE", "IMG_VIS_ALBEDO",
        "IMG_SWIR_RADIANCE", "IMG_SWIR_ALBEDO",
        "IMG_MIR_RADIANCE", "IMG_MIR_TEMP",
        "IMG_TIR1_RADIANCE", "IMG_TIR1_TEMP",
        "IMG_TIR2_RADIANCE", "IMG_TIR2_TEMP",
        "IMG_WV_RADIANCE", "IMG_WV_TEMP"
    };

    public static final String[] INSAT3D_ANCILLARY_VARIABLES = {
        "Sun_Elevation", "Sun_Azimuth", "Sat_Elevation", "Sat_Azimuth"
    };
}
