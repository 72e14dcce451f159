/*
 * Swing panel for choosing the pressure levels of a sounding product. It lists the levels from the
 * product info, and on apply writes them into the data selection under LEVEL_SEL. The All levels
 * check box starts checked and disables the list while it stays checked. In that state the
 * property is {-1} instead of a list of level values.
 */
package mias.unidata.data.insat3d.util;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import mias.visad.data.insat3d.Insat3DL2BSNDInfo;

import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSelectionComponent;
import ucar.unidata.util.TwoFacedObject;
import ucar.visad.Util;

import visad.Real;

public class LevelSelection extends DataSelectionComponent
{
    private JCheckBox chkAllLevels = null;
    private JList listLevels;
    private DefaultListModel listModel;
    private Insat3DL2BSNDInfo info;
    private JScrollPane jsp;
    
    public LevelSelection(Insat3DL2BSNDInfo info)
    {
        super("Levels");
        this.info = info;
        initComponents();
    }
    
    /**
     * Controls whether or not this component will be added to the
     * DataSource PropertiesDialog.
     *
     * @return Should be in properties dialog
     */
    public boolean getShowInControlProperties()
    {
        return false;
    }

    /**
     * Create and return the contents of this panel.
     *
     * @return Contents
     */
    protected JComponent doMakeContents()
    {
        return jsp;
    }

    /**
     * Add the pressure levels to the data selection.
     *
     * @param ds DataSelection to add to.
     */
    public void applyToDataSelection(DataSelection ds)
    {
        float[] levels = null;
        int[] sel_indices = null;
        // Each list entry is a labeled TwoFacedObject whose id is the level as a Real, and that
        // Real's value is stored. No selection gives an empty array.
        if(!chkAllLevels.isSelected())
        {
            sel_indices = listLevels.getSelectedIndices();
            levels = new float[sel_indices.length];
            for(int i=0; i < levels.length;i++)
            {
                levels[i] =  (float) ((Real) ((TwoFacedObject) listModel.get(sel_indices[i])).getId()
                                         ).getValue();
            }
            ds.putProperty("LEVEL_SEL", levels);
        }
        else
        {
            // A single -1 is written when all levels are wanted, instead of listing each value.
            levels =  new float[] {-1f};
            ds.putProperty("LEVEL_SEL", levels);
        }
    }

    private void initComponents()
    {
        chkAllLevels = new JCheckBox("All levels");
        listModel = new DefaultListModel();
        listLevels = new JList(listModel);
                
        Real[] plevel_reals = info.getLevels();
                
        for(Real p : plevel_reals)
        {
            listModel.addElement(Util.labeledReal(p, true));
        }        
        // The first level is preselected, so the list already has a selection when the box is
        // unchecked.
        listLevels.setSelectedIndex(0);
        // The level list is disabled while all levels are selected
        chkAllLevels.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if(ItemEvent.SELECTED == e.getStateChange())
                    listLevels.setEnabled(false);
                else
                    listLevels.setEnabled(true);
            }
        });
        // The listener is added before this call, so checking the box here fires it and the list
        // starts out disabled.
        chkAllLevels.setSelected(true);
        jsp = new JScrollPane();
        JPanel jp = new JPanel(new BorderLayout());
        jp.add(chkAllLevels, BorderLayout.NORTH);
        jp.add(listLevels, BorderLayout.CENTER);
        jsp.setViewportView(jp);
    }
}
