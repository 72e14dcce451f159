/* Stand-in for IDV's ucar.unidata.data.DataUtil (IDV is served by no registry): units, RealTypes and the
   pressure-to-height coordinate system, loaded by class name. */
package ucar.unidata.data;

import visad.CoordinateSystem;
import visad.RealType;
import visad.Unit;
import visad.VisADException;
import visad.data.units.ParseException;
import visad.data.units.Parser;

public class DataUtil {

    /** The unit of a unit string, or null when udunits can't parse it. */
    public static Unit parseUnit(String unitString) {
        try {
            return Parser.parse(unitString);
        } catch (ParseException ex) {
            return null;
        }
    }

    public static RealType makeRealType(String name, Unit unit) throws VisADException {
        return RealType.getRealType(name.replace(' ', '_'), unit);
    }

    public static CoordinateSystem getPressureToHeightCS(String className) throws VisADException {
        try {
            return (CoordinateSystem) Class.forName(className).newInstance();
        } catch (Exception ex) {
            throw new VisADException("Can't make the pressure to height coordinate system " + className + ": " + ex);
        }
    }
}
