/* Stand-in for VisAD's visad.CoordinateSystem (VisAD is served by no registry): converts values to and from a reference tuple. */
package visad;

public abstract class CoordinateSystem {

    private final RealTupleType reference;
    private final Unit[] units;

    /**
     * Units are stored unchecked here, whereas VisAD rejects a unit array whose length differs
     * from the reference dimension.
     */
    public CoordinateSystem(RealTupleType reference, Unit[] units) throws VisADException {
        if (null == reference) {
            throw new VisADException("CoordinateSystem: reference may not be null");
        }
        this.reference = reference;
        this.units = units;
    }

    public RealTupleType getReference() {
        return reference;
    }

    public int getDimension() {
        return reference.getDimension();
    }

    public Unit[] getCoordinateSystemUnits() {
        return units;
    }

    public abstract double[][] toReference(double[][] values) throws VisADException;

    public abstract double[][] fromReference(double[][] values) throws VisADException;

    public float[][] toReference(float[][] values) throws VisADException {
        return toFloats(toReference(toDoubles(values)));
    }

    public float[][] fromReference(float[][] values) throws VisADException {
        return toFloats(fromReference(toDoubles(values)));
    }

    private static double[][] toDoubles(float[][] values) {
        double[][] result = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = new double[values[i].length];
            for (int j = 0; j < values[i].length; j++) {
                result[i][j] = values[i][j];
            }
        }
        return result;
    }

    private static float[][] toFloats(double[][] values) {
        float[][] result = new float[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = new float[values[i].length];
            for (int j = 0; j < values[i].length; j++) {
                result[i][j] = (float) values[i][j];
            }
        }
        return result;
    }
}
