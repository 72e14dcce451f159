/* Stand-in for IDV's ucar.visad.Util (IDV is served by no registry): the member this plug-in calls. */
package ucar.visad;

import ucar.unidata.util.TwoFacedObject;

import visad.Real;

public class Util {

    /** A Real labelled by its value, with its unit when includeUnit is set. */
    public static TwoFacedObject labeledReal(Real real, boolean includeUnit) {
        String label = (includeUnit && null != real.getUnit()) ? real.getValue() + " " + real.getUnit()
                : String.valueOf(real.getValue());
        return new TwoFacedObject(label, real);
    }
}
