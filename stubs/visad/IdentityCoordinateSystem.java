/* Stand-in for VisAD's visad.IdentityCoordinateSystem (VisAD is served by no registry): values are their own reference. */
package visad;

public class IdentityCoordinateSystem extends CoordinateSystem {

    public IdentityCoordinateSystem(RealTupleType reference) throws VisADException {
        super(reference, null);
    }

    public double[][] toReference(double[][] values) {
        return copy(values);
    }

    public double[][] fromReference(double[][] values) {
        return copy(values);
    }

    private static double[][] copy(double[][] values) {
        double[][] result = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].clone();
        }
        return result;
    }
}
