/* Stand-in for VisAD's visad.Gridded1DDoubleSet (VisAD is served by no registry): 1D samples kept as doubles. */
package visad;

public class Gridded1DDoubleSet extends Set {

    private final double[] values;

    public Gridded1DDoubleSet(MathType type, double[][] samples, int length) throws VisADException {
        super(type);
        if (samples[0].length != length) {
            throw new SetException("Gridded1DDoubleSet: " + samples[0].length + " samples, length " + length);
        }
        this.values = samples[0].clone();
    }

    public int getLength() {
        return values.length;
    }

    public double[][] getDoubles() {
        return new double[][] { values.clone() };
    }
}
