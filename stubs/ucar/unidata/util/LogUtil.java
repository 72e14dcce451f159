/* Stand-in for IDV's ucar.unidata.util.LogUtil (IDV, the host program, is served by no registry):
   there is no IDV window and no status bar here. */
package ucar.unidata.util;

import java.awt.Window;

public class LogUtil {

    public static Window getCurrentWindow() {
        return null;
    }

    public static void message(String message) {
    }
}
