/* Stand-in for VisAD's visad.RealTupleType (VisAD is served by no registry): a tuple of RealTypes with its coordinate system. */
package visad;

public class RealTupleType extends MathType {

    public static final RealTupleType SpatialEarth2DTuple =
            new RealTupleType(new RealType[] { RealType.Longitude, RealType.Latitude });
    public static final RealTupleType LatitudeLongitudeTuple =
            new RealTupleType(new RealType[] { RealType.Latitude, RealType.Longitude });

    private final RealType[] components;
    private final CoordinateSystem coordinateSystem;

    public RealTupleType(RealType[] components) {
        this.components = components;
        this.coordinateSystem = null;
    }

    /**
     * defaultSet is ignored and only the dimension is checked, whereas VisAD also checks the
     * system's units against the components' default units.
     */
    public RealTupleType(RealType[] components, CoordinateSystem coordinateSystem, Set defaultSet)
            throws VisADException {
        if (null != coordinateSystem && coordinateSystem.getDimension() != components.length) {
            throw new VisADException("RealTupleType: coordinate system dimension doesn't match");
        }
        this.components = components;
        this.coordinateSystem = coordinateSystem;
    }

    public MathType getComponent(int index) {
        return components[index];
    }

    public MathType[] getComponents() {
        return components.clone();
    }

    public int getDimension() {
        return components.length;
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }
}
