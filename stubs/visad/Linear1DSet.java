/* Stand-in for VisAD's visad.Linear1DSet (VisAD is served by no registry): evenly spaced values from first to last. */
package visad;

public class Linear1DSet extends GriddedSet {

    private final double first;
    private final double last;

    public Linear1DSet(MathType type, double first, double last, int length) throws VisADException {
        super(type, null, new int[] { length });
        this.first = first;
        this.last = last;
    }

    public double getFirst() {
        return first;
    }

    public double getStep() {
        return (lengths[0] > 1) ? (last - first) / (lengths[0] - 1) : 0.0;
    }

    public int getLengthX() {
        return lengths[0];
    }

    public float[][] getSamples() {
        if (null == samples) {
            float[] values = new float[lengths[0]];
            for (int i = 0; i < values.length; i++) {
                values[i] = (float) (first + i * getStep());
            }
            samples = new float[][] { values };
        }
        return samples;
    }
}
