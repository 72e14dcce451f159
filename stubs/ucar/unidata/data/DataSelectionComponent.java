/* Stand-in for IDV's ucar.unidata.data.DataSelectionComponent (IDV is served by no registry):
   a panel of a field's selection dialog, applied to the DataSelection. */
package ucar.unidata.data;

import javax.swing.JComponent;

public abstract class DataSelectionComponent {

    private final String name;
    private JComponent contents;

    public DataSelectionComponent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public JComponent getContents() {
        if (null == contents) {
            contents = doMakeContents();
        }
        return contents;
    }

    protected abstract JComponent doMakeContents();

    public abstract void applyToDataSelection(DataSelection dataSelection);

    public boolean getShowInControlProperties() {
        return true;
    }
}
