/* Stand-in for IDV's ucar.unidata.util.TwoFacedObject (IDV is served by no registry): a label shown for an id. */
package ucar.unidata.util;

public class TwoFacedObject {

    private final Object label;
    private final Object id;

    public TwoFacedObject(Object label, Object id) {
        this.label = label;
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public String toString() {
        return String.valueOf(label);
    }
}
