/* Stand-in for VisAD's visad.Linear2DSet (VisAD is served by no registry): the product of two Linear1DSets, X fastest. */
package visad;

public class Linear2DSet extends Gridded2DSet {

    private final Linear1DSet x;
    private final Linear1DSet y;

    public Linear2DSet(double first1, double last1, int length1,
            double first2, double last2, int length2) throws VisADException {
        this(null, first1, last1, length1, first2, last2, length2);
    }

    public Linear2DSet(MathType type, double first1, double last1, int length1,
            double first2, double last2, int length2) throws VisADException {
        super(type, length1, length2);
        x = new Linear1DSet(null, first1, last1, length1);
        y = new Linear1DSet(null, first2, last2, length2);
    }

    public Linear1DSet getX() {
        return x;
    }

    public Linear1DSet getY() {
        return y;
    }

    public float[][] getSamples() {
        if (null == samples) {
            float[] xs = x.getSamples()[0];
            float[] ys = y.getSamples()[0];
            samples = new float[2][xs.length * ys.length];
            for (int j = 0; j < ys.length; j++) {
                for (int i = 0; i < xs.length; i++) {
                    samples[0][j * xs.length + i] = xs[i];
                    samples[1][j * xs.length + i] = ys[j];
                }
            }
        }
        return samples;
    }

    /**
     * Extrapolates linearly for any grid coordinate, with no NaN outside the grid, unlike
     * GriddedSet's version here and VisAD's linear sets.
     */
    public float[][] gridToValue(float[][] grid) {
        float[][] values = new float[2][grid[0].length];
        for (int p = 0; p < grid[0].length; p++) {
            values[0][p] = (float) (x.getFirst() + grid[0][p] * x.getStep());
            values[1][p] = (float) (y.getFirst() + grid[1][p] * y.getStep());
        }
        return values;
    }

    public float[][] valueToGrid(float[][] values) {
        float[][] grid = new float[2][values[0].length];
        for (int p = 0; p < values[0].length; p++) {
            grid[0][p] = (x.getStep() == 0.0) ? 0f : (float) ((values[0][p] - x.getFirst()) / x.getStep());
            grid[1][p] = (y.getStep() == 0.0) ? 0f : (float) ((values[1][p] - y.getFirst()) / y.getStep());
        }
        return grid;
    }
}
