/* Stand-in for IDV's ucar.unidata.data.DataContext (IDV is served by no registry). */
package ucar.unidata.data;

import ucar.unidata.idv.IntegratedDataViewer;

public interface DataContext {

    IntegratedDataViewer getIdv();
}
