/* Stand-in for VisAD's visad.Integer1DSet (VisAD is served by no registry): the integers 0 .. length-1. */
package visad;

public class Integer1DSet extends Linear1DSet {

    public Integer1DSet(MathType type, int length) throws VisADException {
        super(type, 0, length - 1, length);
    }
}
