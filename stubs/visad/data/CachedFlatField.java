/* Stand-in for VisAD's visad.data.CachedFlatField (VisAD is served by no registry): a FlatField made with its samples. */
package visad.data;

import visad.CoordinateSystem;
import visad.FlatField;
import visad.FunctionType;
import visad.Set;
import visad.Unit;
import visad.VisADException;

public class CachedFlatField extends FlatField {

    public CachedFlatField(FunctionType type, Set domainSet, CoordinateSystem rangeCoordSys,
            Set[] rangeSets, Unit[] units, float[][] floats) throws VisADException {
        super(type, domainSet, rangeCoordSys, rangeSets, units);
        setSamples(floats, false);
    }
}
