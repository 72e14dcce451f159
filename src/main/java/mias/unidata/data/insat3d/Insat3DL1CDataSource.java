/*
 * Builds the L1C variant of the INSAT-3D level-1 data source. Product info is read lazily from the
 * first source file, and band reads go through L1C adapters. Two optional microphysics RGB choices
 * are added on top of the parent's choices. initDataSelectionComponents loads the product info and
 * caches its projection before choosing which UI panels to add. So getSampleDataProjection returns
 * null until that method has run without an exception. createDataSelectionMap tags requests for
 * the two microphysics choices so the adapter can tell which combination is wanted.
 */
package mias.unidata.data.insat3d;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

import mias.unidata.data.insat3d.util.RGBChannelCombination;
import mias.visad.data.insat3d.Insat3DL1Adapter;
import mias.visad.data.insat3d.Insat3DL1CAdapter;
import mias.visad.data.insat3d.Insat3DL1CInfo;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.unidata.data.DataChoice;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.data.DirectDataChoice;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.util.LogUtil;
import ucar.unidata.util.Misc;
import ucar.unidata.util.ThreeDSize;

import visad.FunctionType;
import visad.UnitException;
import visad.VisADException;

public class Insat3DL1CDataSource extends Insat3DL1DataSource {

    /**
     * Set only by initDataSelectionComponents and read by getSampleDataProjection; null before the
     * first successful call.
     */
    private ProjectionImpl dataProjection;

    public Insat3DL1CDataSource() {
    }

    public Insat3DL1CDataSource(DataSourceDescriptor descriptor,
            String FileName, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        // Wraps the single file name in a one-element list and delegates to the list constructor.
        this(descriptor, Misc.newList(FileName), properties);

    }

    public Insat3DL1CDataSource(DataSourceDescriptor descriptor,
            List dataSources, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        // Uses the inherited DATA_DESCRIPTION as the description when none is given.
        this(descriptor, dataSources, DATA_DESCRIPTION, properties);
    }

    public Insat3DL1CDataSource(DataSourceDescriptor descriptor, List newSources,
            String description, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        super(descriptor, newSources, description, properties);
    }

    @Override
    protected void initProductInfo() throws IOException, visad.data.units.ParseException, VisADException {
        // Product info is built only once, from the first entry of sources; later calls reuse it.
        if (null == productInfo) {
            this.productInfo = new Insat3DL1CInfo((String) sources.get(0));
            
        }
    }

    @Override
    protected Insat3DL1Adapter createAdapter(String fileName, String[] selectedBandNames, String CalString[], HashMap hmap, FunctionType functionType) throws IOException, ParseException, InvalidRangeException, visad.data.units.ParseException, UnitException, VisADException {
        // Overrides the parent's factory so that band reads in the shared parent logic use the L1C
        // adapter with the same arguments.
        return new Insat3DL1CAdapter(fileName, selectedBandNames, CalString, hmap, functionType);
    }

    /**
     * Adds an RGB combination panel for RGB choices, a smoothing panel for calibrated bands, and
     * nothing for raw counts. It must load product info first because both the projection and the
     * RGB panel depend on it.
     */
    protected void initDataSelectionComponents(List components, DataChoice dataChoice) {
        try {
            initProductInfo();
            dataProjection = ((Insat3DL1CInfo) productInfo).getDataProjection();
            initDimensionsLabel(dataChoice);
        } catch (IOException ex) {
            // On any load failure the user sees a dialog and no components are added for this
            // choice.
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (VisADException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (visad.data.units.ParseException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Any choice whose id contains "RGB" gets the channel combination panel; this includes
        // both microphysics choices made in doMakeDataChoices.
        String LeafNode = (String) dataChoice.getId();
        if (LeafNode.contains("RGB")) {
            components.add(new RGBChannelCombination(dataChoice, productInfo));
        } else {
            String BandDescription = dataChoice.getDescription();
            // raw counts get no smoothing selection
            if (!BandDescription.equals("Count")) {
                components.add(new SmootheningFactorSelection(dataChoice));
            }
        }
    }

    @Override
    protected boolean canDoGeoSelectionMap() {
        return true;
    }

    protected ProjectionImpl getSampleDataProjection() {
        return dataProjection;
    }

    @Override
    protected HashMap createDataSelectionMap(DataChoice dataChoice, DataSelection dataparams) {
        // Starts from the parent's selection map and only adds one key, so all parent request
        // settings are kept.
        HashMap hmap = super.createDataSelectionMap(dataChoice, dataparams);
        String datachoice_id = (String) dataChoice.getId();
        // The comparison ignores case, so an id differing only in letter case still gets the
        // ACTUAL_RGB_COMBINATION entry.
        if (datachoice_id.equalsIgnoreCase(DAYMP_CHOICE_ID) || datachoice_id.equalsIgnoreCase(NIGHTMP_CHOICE_ID)) {
            hmap.put("ACTUAL_RGB_COMBINATION", datachoice_id);
        }
        return hmap;
    }

    @Override
    public void doMakeDataChoices() {
        super.doMakeDataChoices();
        // A null channel list means the product has no day microphysics combination, so that
        // choice is not offered.
        String[] day_mp_channels = ((Insat3DL1CInfo) productInfo).getDayTimeMicrophysicsChannels();
        ArrayList<List<Dimension>> ChannelDims = productInfo.getBandDims();
        if (null != day_mp_channels) {
            // The RGB grid size is taken from the first band's dimensions, with the third
            // dimension as width and the second as height. For example, dimensions of lengths 1,
            // 1000, 1200 give a 1200 by 1000 grid.
            List<Dimension> dims = ChannelDims.get(0);
            Hashtable props = Misc.newHashtable("prop.icon", "/auxdata/ui/icons/Satellite.gif");
            props.put("prop.gridsize", new ThreeDSize(dims.get(2).getLength(), dims.get(1).getLength()));
            props.put(RGBCombination_key, day_mp_channels);
            DataChoice rgbdc
                    = new DirectDataChoice(this, DAYMP_CHOICE_ID,
                            DAYMP_CHOICE_NAME,
                            DAYMP_CHOICE_DESC,
                            RGBdatacategory, props);
            addDataChoice(rgbdc);
        }
        // Same steps as the day case, with the night channel list stored under the same
        // RGBCombination_key property.
        String[] night_mp_channels = ((Insat3DL1CInfo) productInfo).getNightTimeMicrophysicsChannels();
        if (null != night_mp_channels) {
            Hashtable props = Misc.newHashtable("prop.icon", "/auxdata/ui/icons/Satellite.gif");
            List<Dimension> dims = ChannelDims.get(0);
            props.put("prop.gridsize", new ThreeDSize(dims.get(2).getLength(), dims.get(1).getLength()));
            props.put(RGBCombination_key, night_mp_channels);
            DataChoice rgbdc
                    = new DirectDataChoice(this, NIGHTMP_CHOICE_ID,
                            NIGHTMP_CHOICE_NAME,
                            NIGHTMP_CHOICE_DESC,
                            RGBdatacategory, props);
            addDataChoice(rgbdc);
        }
    }

}
