/* Stand-in for IDV's ucar.unidata.data.DirectDataChoice (IDV is served by no registry):
   a data choice whose data comes straight from its data source. */
package ucar.unidata.data;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;

import visad.Data;
import visad.VisADException;

public class DirectDataChoice extends DataChoice {

    private final DataSourceImpl dataSource;

    public DirectDataChoice(DataSourceImpl dataSource, Object id, String name, String description,
            List categories, Hashtable properties) {
        super(id, name, description, categories, properties);
        this.dataSource = dataSource;
    }

    public Data getData(DataSelection dataSelection) throws VisADException, RemoteException {
        return dataSource.getData(this, null, dataSelection, null);
    }
}
