/* Stand-in for IDV's ucar.unidata.idv.ArgsManager (IDV is served by no registry): IDV started without -offscreen. */
package ucar.unidata.idv;

public class ArgsManager {

    public boolean getIsOffScreen() {
        return false;
    }
}
