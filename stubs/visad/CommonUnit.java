/* Stand-in for VisAD's visad.CommonUnit (VisAD is served by no registry): the units this plug-in names. */
package visad;

import visad.data.units.ParseException;
import visad.data.units.Parser;

public class CommonUnit {

    public static final Unit meter = make("m");
    public static final Unit degree = make("degree");
    public static final Unit second = make("s");

    private static Unit make(String spec) {
        try {
            return Parser.parse(spec);
        } catch (ParseException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
