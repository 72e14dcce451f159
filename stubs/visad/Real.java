/* Stand-in for VisAD's visad.Real (VisAD is served by no registry): a value of a RealType in a unit. */
package visad;

public class Real implements Data, Comparable {

    private final RealType type;
    private final double value;
    private final Unit unit;

    public Real(RealType type, double value, Unit unit) {
        this.type = type;
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    public int compareTo(Object other) {
        // Ignores units; VisAD converts to one unit first.
        return Double.compare(value, ((Real) other).value);
    }

    public boolean equals(Object other) {
        return (other instanceof Real) && ((Real) other).type == type && ((Real) other).value == value;
    }

    public int hashCode() {
        return Double.valueOf(value).hashCode();
    }

    public String toString() {
        return (null == unit) ? String.valueOf(value) : value + " " + unit;
    }
}
