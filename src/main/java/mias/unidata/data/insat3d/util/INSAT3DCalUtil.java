/*
 * Converts calibrated satellite values to percent reflectance and sun elevation to zenith angle.
 * Each method maps its input arrays element by element into a new array. The ESUN and
 * saturation-radiance constants are passed in as arguments, while the Earth-sun distance constant
 * is used inside the formula.
 */
package mias.unidata.data.insat3d.util;

public class INSAT3DCalUtil
{
    // Exoatmospheric solar irradiance
    public static final float VIS_ESUN = 159.51166f;
    public static final float SWIR_ESUN = 20.395575f;
    public static final float VIS_SAT_RAD = 52.4f;
    public static final float SWIR_SAT_RAD = 6.7f;
    //Earth-sun distance.
    public static final float SUN_EARTH_DIST = 0.9843f;
    
    /**
     * Percent reflectance is pi × d² × 100 × L / (esun × cos zenith), and everything before L is
     * computed once. At a zenith of 60° the cosine is 0.5, so the value doubles. sun_zenith must
     * hold at least radiance.length angles in degrees.
     */
    public static float[] convertRadianceToReflectance(float[] radiance, float esun, float[] sun_zenith)
    {
        float refl[] = new float[radiance.length];
        float common_factor = (float) (Math.PI * Math.pow(SUN_EARTH_DIST, 2.0) * 100.0 / esun);
        for (int i = 0; i < radiance.length; i++)
        {
            refl[i] = (float) (common_factor * radiance[i] / Math.cos(Math.toRadians(sun_zenith[i])));
        }
        return refl;
    }    
    
    public static float[] convertAlbedoToReflectance(float[] alb, float sat_radiance, float esun, float[] sun_zenith)
    {
        float refl[] = new float[alb.length];
        float common_factor = (float) (Math.PI * Math.pow(SUN_EARTH_DIST, 2.0) * 100.0 / esun);
        for (int i = 0; i < alb.length; i++)
        {
            // Albedo times the saturation radiance gives radiance, and the same reflectance
            // formula then applies.
            float radiance = alb[i] * sat_radiance;
            refl[i] = (float) (common_factor * radiance / Math.cos(Math.toRadians(sun_zenith[i])));
        }                
        return refl;
    }    
    
    public static float[] convertElevationToZenith(float[] elevation)
    {
        float[] zenith = new float[elevation.length];
        for(int i=0; i < elevation.length; i++)
        {
            // Zenith is 90 minus elevation in degrees, so an elevation of 30 gives 60.
            zenith[i] = 90f - elevation[i];
        }
        return zenith;
    }
    
    /*
     * Returns the sun angle corrected values.
    */
    public static float[] applySunAngleCorrection(float[] input, float[] sun_zenith)
    {
        // The output length follows sun_zenith, so input must have at least that many entries.
        // Dividing by cos zenith raises values where the sun is low.
        float cor_refl[] = new float[sun_zenith.length];
        for(int i=0;i<sun_zenith.length;i++)
        {
            cor_refl[i] = (float) (input[i] / Math.cos(Math.toRadians(sun_zenith[i])));            
        }
        return cor_refl;
    }
}
