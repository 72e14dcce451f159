/* Stand-in for IDV's ucar.unidata.util.CacheManager (IDV is served by no registry): caching is on, as in IDV by default. */
package ucar.unidata.util;

public class CacheManager {

    public static boolean getDoCache() {
        return true;
    }
}
