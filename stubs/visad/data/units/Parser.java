/* Stand-in for VisAD's visad.data.units.Parser (VisAD is served by no registry): parses unit strings through udunits. */
package visad.data.units;

import ucar.units.UnitFormatManager;

import visad.Unit;

public class Parser {

    public static Unit parse(String spec) throws ParseException {
        try {
            return new Unit(UnitFormatManager.instance().parse(spec.trim()), spec.trim());
        } catch (Exception ex) {
            throw new ParseException("Unable to parse unit \"" + spec + "\": " + ex.getMessage());
        }
    }
}
