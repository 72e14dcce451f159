/* Stand-in for IDV's ucar.unidata.idv.IntegratedDataViewer (IDV, the host program, is served by no registry):
   no windows, so the cursor calls change nothing. */
package ucar.unidata.idv;

import ucar.unidata.data.DataContext;

public class IntegratedDataViewer implements DataContext {

    private final ArgsManager argsManager = new ArgsManager();

    public IntegratedDataViewer getIdv() {
        return this;
    }

    public ArgsManager getArgsManager() {
        return argsManager;
    }

    public void showWaitCursor() {
    }

    public void showNormalCursor() {
    }
}
