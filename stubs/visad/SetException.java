/* Stand-in for VisAD's visad.SetException (VisAD is served by no registry). */
package visad;

public class SetException extends VisADException {

    public SetException(String message) {
        super(message);
    }
}
