/* Stand-in for VisAD's visad.UnitException (VisAD is served by no registry). */
package visad;

public class UnitException extends VisADException {

    public UnitException(String message) {
        super(message);
    }
}
