/* Stand-in for VisAD's visad.GriddedSet (VisAD is served by no registry):
   samples on a grid whose first axis varies fastest, with linear interpolation between grid points. */
package visad;

public class GriddedSet extends Set {

    protected float[][] samples;
    protected final int[] lengths;

    protected GriddedSet(MathType type, float[][] samples, int[] lengths) throws VisADException {
        super(type);
        this.lengths = lengths;
        this.samples = samples;
        if (null != samples) {
            for (float[] component : samples) {
                if (component.length != getLength()) {
                    throw new SetException("GriddedSet: " + component.length
                            + " samples don't fill a grid of " + getLength());
                }
            }
        }
    }

    /**
     * Gives a Gridded2DSet only for two rows on a two-axis grid and a plain GriddedSet otherwise,
     * whereas VisAD also picks its 1D, 3D and mixed-dimension subclasses.
     */
    public static GriddedSet create(MathType type, float[][] samples, int[] lengths,
            CoordinateSystem coordSys, Unit[] units, ErrorEstimate[] errors,
            boolean copy, boolean test) throws VisADException {
        if (2 == lengths.length && 2 == samples.length) {
            return new Gridded2DSet(type, samples, lengths[0], lengths[1], coordSys, units, errors, copy, test);
        }
        return new GriddedSet(type, samples, lengths);
    }

    public int getLength() {
        int length = 1;
        for (int n : lengths) {
            length *= n;
        }
        return length;
    }

    public int[] getLengths() {
        return lengths.clone();
    }

    public float[][] getSamples() throws VisADException {
        return samples;
    }

    /**
     * Values at fractional grid coordinates, linear between neighbouring
     * grid points along each axis; NaN outside the grid.
     */
    public float[][] gridToValue(float[][] grid) throws VisADException {
        float[][] points = getSamples();
        int num_points = grid[0].length;
        float[][] values = new float[points.length][num_points];
        int[] corner = new int[lengths.length];
        float[] fraction = new float[lengths.length];
        for (int p = 0; p < num_points; p++) {
            boolean inside = true;
            for (int axis = 0; axis < lengths.length; axis++) {
                float g = grid[axis][p];
                if (Float.isNaN(g) || g < -0.5f || g > lengths[axis] - 0.5f) {
                    inside = false;
                    break;
                }
                corner[axis] = Math.max(0, Math.min((int) Math.floor(g), lengths[axis] - 2));
                // A one-point axis is accepted here with a zero fraction, whereas VisAD's
                // Gridded2DSet.gridToValue throws unless every axis has at least two points.
                fraction[axis] = (lengths[axis] > 1) ? g - corner[axis] : 0f;
            }
            for (int c = 0; c < points.length; c++) {
                values[c][p] = inside ? interpolate(points[c], corner, fraction) : Float.NaN;
            }
        }
        return values;
    }

    private float interpolate(float[] component, int[] corner, float[] fraction) {
        float sum = 0f;
        for (int vertex = 0; vertex < (1 << lengths.length); vertex++) {
            float weight = 1f;
            int index = 0;
            int stride = 1;
            for (int axis = 0; axis < lengths.length; axis++) {
                int step = (vertex >> axis) & 1;
                if (1 == lengths[axis] && 1 == step) {
                    weight = 0f;
                }
                weight *= (1 == step) ? fraction[axis] : 1f - fraction[axis];
                index += (corner[axis] + step) * stride;
                stride *= lengths[axis];
            }
            if (weight != 0f) {
                sum += weight * component[index];
            }
        }
        return sum;
    }
}
