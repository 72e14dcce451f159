/* Stand-in for VisAD's visad.CachingCoordinateSystem (VisAD is served by no registry): hands each call to the wrapped system. */
package visad;

/**
 * Caches nothing, unlike VisAD's, which reuses results.
 */
public class CachingCoordinateSystem extends CoordinateSystem {

    private final CoordinateSystem coordinateSystem;

    public CachingCoordinateSystem(CoordinateSystem coordinateSystem) throws VisADException {
        super(coordinateSystem.getReference(), coordinateSystem.getCoordinateSystemUnits());
        this.coordinateSystem = coordinateSystem;
    }

    public double[][] toReference(double[][] values) throws VisADException {
        return coordinateSystem.toReference(values);
    }

    public double[][] fromReference(double[][] values) throws VisADException {
        return coordinateSystem.fromReference(values);
    }
}
