/* Stand-in for VisAD's visad.Unit (VisAD is served by no registry): a udunits unit with the string it was made from. */
package visad;

public class Unit {

    private final ucar.units.Unit unit;
    private final String identifier;

    public Unit(ucar.units.Unit unit, String identifier) {
        this.unit = unit;
        this.identifier = identifier;
    }

    public Unit scale(double amount) throws UnitException {
        try {
            ucar.units.Unit scaled = unit.multiplyBy(amount);
            return new Unit(scaled, scaled.toString());
        } catch (ucar.units.UnitException ex) {
            throw new UnitException(ex.getMessage());
        }
    }

    public String toString() {
        return identifier;
    }
}
