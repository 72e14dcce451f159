/* Stand-in for VisAD's visad.RealType (VisAD is served by no registry): named real quantities, one per name. */
package visad;

import java.util.HashMap;

public class RealType extends MathType {

    private static final HashMap<String, RealType> types = new HashMap<String, RealType>();

    public static final RealType Time = getRealType("Time", CommonUnit.second);
    public static final RealType Longitude = getRealType("Longitude", CommonUnit.degree);
    public static final RealType Latitude = getRealType("Latitude", CommonUnit.degree);
    public static final RealType Altitude = getRealType("Altitude", CommonUnit.meter);

    private final String name;
    private final Unit defaultUnit;

    private RealType(String name, Unit defaultUnit) {
        this.name = name;
        this.defaultUnit = defaultUnit;
    }

    public static RealType getRealType(String name) {
        return getRealType(name, null);
    }

    /**
     * A registered name returns the existing type whatever unit is passed, whereas VisAD gives
     * null for an incompatible unit.
     */
    public static synchronized RealType getRealType(String name, Unit unit) {
        RealType type = types.get(name);
        if (null == type) {
            type = new RealType(name, unit);
            types.put(name, type);
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public Unit getDefaultUnit() {
        return defaultUnit;
    }

    public String toString() {
        return name;
    }
}
