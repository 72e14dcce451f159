/*
 * Subtracts float arrays element by element; the result takes a's length, so b needs at least that
 * many elements.
 */
package mias.unidata.data.insat3d.util;

public class MathUtil
{
    /*
     * Returns a - b, element by element.
     */
    public static float[] subtractArrays(float[] a, float[] b)
    {
        float[] difference = new float[a.length];
        for(int i=0; i < a.length; i++)
        {
            difference[i] = a[i] - b[i];
        }
        return difference;
    }
}
