/* Stand-in for IDV's ucar.unidata.data.DataSourceImpl (IDV, the host program, is served by no registry):
   keeps the data choices, made once through doMakeDataChoices when first asked for, hands getData to
   getDataInner, collects the selection components and gives the times chosen in a DataSelection. */
package ucar.unidata.data;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ucar.unidata.idv.IntegratedDataViewer;

import visad.Data;
import visad.VisADException;

public class DataSourceImpl {

    private static final IntegratedDataViewer idv = new IntegratedDataViewer();

    private String name;
    private String description;
    private List dataChoices;

    public DataSourceImpl() {
    }

    /**
     * This stub drops the descriptor and properties. In IDV the data source keeps both and returns
     * them from getDescriptor and getProperties.
     */
    public DataSourceImpl(DataSourceDescriptor descriptor, String name, String description, Hashtable properties) {
        this.name = name;
        this.description = description;
    }

    public IntegratedDataViewer getIdv() {
        return idv;
    }

    public DataContext getDataContext() {
        return idv;
    }

    public void addDataChoice(DataChoice dataChoice) {
        dataChoices.add(dataChoice);
    }

    public List getDataChoices() {
        if (null == dataChoices) {
            dataChoices = new ArrayList();
            doMakeDataChoices();
        }
        return dataChoices;
    }

    public void doMakeDataChoices() {
    }

    public final Data getData(DataChoice dataChoice, DataCategory category, DataSelection dataSelection,
            Hashtable requestProperties) throws VisADException, RemoteException {
        return getDataInner(dataChoice, category, (null == dataSelection) ? new DataSelection() : dataSelection,
                requestProperties);
    }

    protected Data getDataInner(DataChoice dataChoice, DataCategory category, DataSelection dataSelection,
            Hashtable requestProperties) throws VisADException, RemoteException {
        return null;
    }

    public List getDataSelectionComponents(DataChoice dataChoice) {
        List components = new ArrayList();
        initDataSelectionComponents(components, dataChoice);
        return components;
    }

    protected void initDataSelectionComponents(List components, DataChoice dataChoice) {
    }

    public List doMakeDateTimes() {
        return new ArrayList();
    }

    public List getAllDateTimes(DataChoice dataChoice) {
        return doMakeDateTimes();
    }

    /** The times chosen in the selection, indices turned into the data source's times; empty for all. */
    protected List getTimesFromDataSelection(DataSelection dataSelection, DataChoice dataChoice) {
        List allTimes = getAllDateTimes(dataChoice);
        List times = new ArrayList();
        if (null != dataSelection.getTimes()) {
            for (Object time : dataSelection.getTimes()) {
                times.add((time instanceof Integer) ? allTimes.get((Integer) time) : time);
            }
        }
        return times;
    }

    public String getFullDescription() {
        return "<b>" + name + "</b><br>" + description;
    }

    public void doRemove() {
        dataChoices = null;
    }
}
