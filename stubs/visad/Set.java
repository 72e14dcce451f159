/* Stand-in for VisAD's visad.Set (VisAD is served by no registry): a set of sample points of a MathType. */
package visad;

public abstract class Set implements Data {

    protected Set(MathType type) {
    }

    public abstract int getLength();
}
