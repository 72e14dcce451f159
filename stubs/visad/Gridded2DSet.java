/* Stand-in for VisAD's visad.Gridded2DSet (VisAD is served by no registry): a 2D grid of sample points. */
package visad;

public class Gridded2DSet extends GriddedSet {

    /**
     * Ignores coordSys, units, errors and test, and never checks that samples has two rows, unlike
     * VisAD.
     */
    public Gridded2DSet(MathType type, float[][] samples, int lengthX, int lengthY,
            CoordinateSystem coordSys, Unit[] units, ErrorEstimate[] errors,
            boolean copy, boolean test) throws VisADException {
        super(type, copy ? copy(samples) : samples, new int[] { lengthX, lengthY });
    }

    protected Gridded2DSet(MathType type, int lengthX, int lengthY) throws VisADException {
        super(type, null, new int[] { lengthX, lengthY });
    }

    private static float[][] copy(float[][] samples) {
        float[][] result = new float[samples.length][];
        for (int i = 0; i < samples.length; i++) {
            result[i] = samples[i].clone();
        }
        return result;
    }
}
