/*
 * Swing panel with three combo boxes for choosing the red, green and blue inputs of a composite
 * from an L1B product. The choices are built once in the constructor from the product's channel
 * names, band descriptions, wavelengths and calibration names. applyToDataSelection then writes
 * the ids of the three current selections into the data selection under RGBCOMPOSITE, and the
 * combos are shown through doMakeContents.
 */
package mias.unidata.data.insat3d.util;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import mias.visad.data.insat3d.Insat3DL1BInfo;

import ucar.unidata.data.DataChoice;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSelectionComponent;
import ucar.unidata.util.TwoFacedObject;

public class RGBChannelCombination extends DataSelectionComponent
{
    private JComboBox redCombo;
    private JComboBox greenCombo;
    private JComboBox blueCombo;
    private JPanel displayPanel;
   
    public RGBChannelCombination(DataChoice dataChoice, Insat3DL1BInfo productInfo)
    {
        super("RGB Channel Combination");
        
        ArrayList<String> BandNames = productInfo.getChannelNames();
        HashMap BandDescriptionMap = productInfo.getBandsDescription();
        ArrayList<Insat3DL1BInfo.WavelengthBandWidth> band_wavelengths = productInfo.getBandWavelengths();
        String band_descr = null;
        String[] CalInfos = productInfo.getCalInfo();
        TwoFacedObject[] tfo = null;
        int num_bands = BandNames.size();
        // One slot per band for raw counts, plus one per calibration name when the product has
        // any.
        int num_channels;
        if(null == CalInfos)
           num_channels = num_bands;
        else
            num_channels = num_bands + CalInfos.length;
        tfo = new TwoFacedObject[num_channels];
        //Add the various channels
        String cal_descr = null;
        int count = 0;
        for (int i=0; i < num_bands; i++)
        {
            // The label is the band description, wavelength and kind. The id is the band name, a
            // colon, then Count or the calibration name, and applyToDataSelection passes that id
            // on.
            band_descr = InsatDataUtil.findBandDescription(BandNames.get(i), 
                                                           BandDescriptionMap)  +
                                                           " " + band_wavelengths.get(i);
            //Count values shown using labels
            tfo[count++] = new TwoFacedObject(band_descr + " " + "Count", BandNames.get(i) + ":" + "Count");
        }
        //Add the converted data sets for all the bands
        if(null != CalInfos)
        {
            for (int i=0; i < num_bands; i++)
            {
                band_descr = InsatDataUtil.findBandDescription(BandNames.get(i), 
                                                               BandDescriptionMap)  +
                                                               " " + band_wavelengths.get(i);

                for (int j=0; j < CalInfos.length; j++)
                {
                     // A calibration belongs to a band when its name starts with the band name.
                     // Entries follow band order, and within a band the order of CalInfos.
                     if(CalInfos[j].startsWith(BandNames.get(i)))
                     {
                         cal_descr = InsatDataUtil.findCalDescription(CalInfos[j]);
                         tfo[count++] = new TwoFacedObject(band_descr + " " + cal_descr, 
                                                           BandNames.get(i) + ":" + CalInfos[j]);
                     }
                }
            }
        }

        // All three boxes share one choices array. The default picks 0, 1 and 2 are the first
        // three entries, so at least three entries are needed.
        redCombo = new JComboBox(tfo);
        redCombo.setBackground( Color.RED );
        redCombo.setForeground( Color.WHITE );         
        redCombo.setSelectedIndex(0);
        greenCombo = new JComboBox(tfo);
        greenCombo.setBackground( new Color(0,128,128) );
        greenCombo.setForeground( Color.YELLOW ); 
        greenCombo.setSelectedIndex(1);
        blueCombo = new JComboBox(tfo);
        blueCombo.setBackground( Color.BLUE );
        blueCombo.setForeground( Color.YELLOW ); 
        blueCombo.setSelectedIndex(2);
        
        displayPanel = new JPanel(new FlowLayout());
        displayPanel.add(redCombo);
        displayPanel.add(greenCombo);
        displayPanel.add(blueCombo);        
    }
    
    /**
     * Create and return the contents of this panel.
     *
     * @return Contents
     */
    protected JComponent doMakeContents()
    {
        return displayPanel;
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
     * Add the selected red, green and blue channels to the data selection.
     *
     * @param dataSelection DataSelection to add to.
     */
    public void applyToDataSelection(DataSelection dataSelection)
    {
        TwoFacedObject red_tfo = (TwoFacedObject) redCombo.getSelectedItem();
        TwoFacedObject grn_tfo = (TwoFacedObject) greenCombo.getSelectedItem();
        TwoFacedObject blu_tfo = (TwoFacedObject) blueCombo.getSelectedItem();
        // Ids go in red, green, blue order; a band's raw counts, for example, appear as the band
        // name followed by ":Count".
        dataSelection.putProperty(
                              "RGBCOMPOSITE",
                              new String[]
                              {
                                  red_tfo.getId().toString(),
                                  grn_tfo.getId().toString(),
                                  blu_tfo.getId().toString()
                              }
                              );
    }    
}
