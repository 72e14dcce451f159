/* Stand-in for VisAD's visad.VisADException (VisAD is served by no registry): the members this plug-in calls. */
package visad;

public class VisADException extends Exception {

    public VisADException() {
        super();
    }

    public VisADException(String message) {
        super(message);
    }

    public VisADException(Throwable cause) {
        super(cause);
    }
}
