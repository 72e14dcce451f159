/* Stand-in for VisAD's visad.CartesianProductCoordinateSystem (VisAD is served by no registry):
   the first system converts the leading values, the second the rest. */
package visad;

public class CartesianProductCoordinateSystem extends CoordinateSystem {

    private final CoordinateSystem first;
    private final CoordinateSystem second;

    public CartesianProductCoordinateSystem(CoordinateSystem first, CoordinateSystem second)
            throws VisADException {
        // Passes null units, so getCoordinateSystemUnits gives null here, whereas VisAD's class
        // joins the coordinate system units of both systems.
        super(product(first.getReference(), second.getReference()), null);
        this.first = first;
        this.second = second;
    }

    private static RealTupleType product(RealTupleType a, RealTupleType b) {
        RealType[] components = new RealType[a.getDimension() + b.getDimension()];
        for (int i = 0; i < components.length; i++) {
            components[i] = (RealType) (i < a.getDimension() ? a.getComponent(i) : b.getComponent(i - a.getDimension()));
        }
        return new RealTupleType(components);
    }

    public double[][] toReference(double[][] values) throws VisADException {
        return join(first.toReference(part(values, 0, first.getDimension())),
                second.toReference(part(values, first.getDimension(), values.length)));
    }

    public double[][] fromReference(double[][] values) throws VisADException {
        return join(first.fromReference(part(values, 0, first.getDimension())),
                second.fromReference(part(values, first.getDimension(), values.length)));
    }

    private static double[][] part(double[][] values, int from, int to) {
        double[][] result = new double[to - from][];
        System.arraycopy(values, from, result, 0, to - from);
        return result;
    }

    private static double[][] join(double[][] a, double[][] b) {
        double[][] result = new double[a.length + b.length][];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
