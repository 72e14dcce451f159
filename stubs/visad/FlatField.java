/* Stand-in for VisAD's visad.FlatField (VisAD is served by no registry): a function whose samples are float tuples. */
package visad;

public class FlatField extends FieldImpl {

    private final Unit[] rangeUnits;
    private float[][] values;

    /**
     * Ignores rangeCoordSys and rangeSets. Before setSamples, getFloats gives null here, where
     * VisAD's FlatField gives NaN-filled arrays.
     */
    public FlatField(FunctionType type, Set domainSet, CoordinateSystem rangeCoordSys,
            Set[] rangeSets, Unit[] units) throws VisADException {
        super(type, domainSet);
        this.rangeUnits = units;
    }

    public float[][] getFloats(boolean copy) throws VisADException {
        if (null == values || !copy) {
            return values;
        }
        float[][] result = new float[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].clone();
        }
        return result;
    }

    public void setSamples(float[][] samples, boolean copy) throws VisADException {
        for (float[] component : samples) {
            if (component.length != getLength()) {
                throw new VisADException("FlatField.setSamples: " + component.length
                        + " samples for a domain of " + getLength());
            }
        }
        values = samples;
        if (copy) {
            values = getFloats(true);
        }
    }

    public Unit[] getDefaultRangeUnits() {
        return rangeUnits;
    }
}
