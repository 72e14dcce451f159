/* Stand-in for VisAD's visad.data.units.ParseException (VisAD is served by no registry). */
package visad.data.units;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
