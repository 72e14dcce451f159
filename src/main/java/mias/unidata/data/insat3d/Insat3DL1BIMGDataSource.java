/*
 * Serves INSAT-3D L1B imager files to the host: the product description is built lazily from the
 * first source file and an adapter is made for each read. On top of the inherited fields it offers
 * day-time and night-time microphysics composites, storing their channels in the choice
 * properties, and gives every choice a region selection plus, where it fits, a smoothing
 * selection. The map passed to the adapter names the composite when a microphysics choice is read.
 * The sounder source subclasses this one and swaps in its own description and adapter.
 */
package mias.unidata.data.insat3d;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

import mias.unidata.data.insat3d.util.RegionSelection;
import mias.visad.data.insat3d.Insat3DL1Adapter;
import mias.visad.data.insat3d.Insat3DL1BIMGAdapter;
import mias.visad.data.insat3d.Insat3DL1BIMGInfo;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.unidata.data.DataChoice;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.data.DirectDataChoice;
import ucar.unidata.util.LogUtil;
import ucar.unidata.util.Misc;
import ucar.unidata.util.ThreeDSize;

import visad.FunctionType;
import visad.UnitException;
import visad.VisADException;

public class Insat3DL1BIMGDataSource extends Insat3DL1DataSource {

    public Insat3DL1BIMGDataSource() {
    }

    public Insat3DL1BIMGDataSource(DataSourceDescriptor descriptor,
            String FileName, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        // A single file name becomes a one-element source list.
        this(descriptor, Misc.newList(FileName), properties);
    }

    public Insat3DL1BIMGDataSource(DataSourceDescriptor descriptor,
            List dataSources, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        this(descriptor, dataSources, DATA_DESCRIPTION, properties);
    }

    public Insat3DL1BIMGDataSource(DataSourceDescriptor descriptor, List newSources,
            String description, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        super(descriptor, newSources, description, properties);
    }

    @Override
    protected void initProductInfo() throws IOException, visad.data.units.ParseException, VisADException {
        // The description is built once from the first source; later calls keep it, so every file
        // in the list is read against the first file's layout.
        if (null == productInfo) {
            this.productInfo = new Insat3DL1BIMGInfo((String) sources.get(0));
        }
    }

    @Override
    protected Insat3DL1Adapter createAdapter(String fileName, String[] selectedBandNames, String CalString[], HashMap hmap, FunctionType functionType) throws IOException, ParseException, InvalidRangeException, visad.data.units.ParseException, UnitException, VisADException {
        // A new adapter is created for each read, carrying the selected bands, calibration strings
        // and selection map.
        return new Insat3DL1BIMGAdapter(fileName, selectedBandNames, CalString, hmap, functionType);
    }

    /**
     * Region selection for every field (the microphysics composites select their
     * region on the TIR1 grid, other composites on their first channel's),
     * smoothing for the imager's calibrated bands, ancillary variables and microphysics composites.
     */
    protected void initDataSelectionComponents(List components, DataChoice dataChoice) {
        // channels is non-null only for composite choices, whose channel list addCompositeChoice
        // stored under RGBCombination_key.
        String LeafNode = (String) dataChoice.getId();
        String[] channels = (String[]) dataChoice.getProperties().get(RGBCombination_key);
        try {
            // The product description must exist before the region selection, which is built from
            // it.
            initProductInfo();
            initDimensionsLabel(dataChoice);
            // Off-screen runs get no region selection, since it needs an interactive preview.
            if (!getIdv().getArgsManager().getIsOffScreen()) {
                getDataContext().getIdv().showWaitCursor();
                String region_choice_id = LeafNode;
                // Both microphysics composites take their region from the TIR1 grid; any other
                // composite takes it from its first channel, and a plain field from its own id.
                if (LeafNode.equals(DAYMP_CHOICE_ID) || LeafNode.equals(NIGHTMP_CHOICE_ID)) {
                    region_choice_id = "IMG_TIR1:" + DAYNIGHTMP_CHOICE_ID;
                } else if (null != channels) {
                    region_choice_id = channels[0];
                }
                components.add(new RegionSelection(region_choice_id, (String) sources.get(0), productInfo));
                getDataContext().getIdv().showNormalCursor();
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            getDataContext().getIdv().showNormalCursor();
            return;
        } catch (InvalidRangeException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            getDataContext().getIdv().showNormalCursor();
            return;
        } catch (ParseException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            getDataContext().getIdv().showNormalCursor();
            return;
        } catch (visad.data.units.ParseException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            getDataContext().getIdv().showNormalCursor();
            return;
        } catch (VisADException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            getDataContext().getIdv().showNormalCursor();
            return;
        }
        // raw counts and the RGB field get no smoothing selection, nor the sounder,
        // whose lon/lat grid the median filter can't take
        if (!LeafNode.contains("RGB") && !dataChoice.getDescription().equals("Count")
                && productInfo instanceof Insat3DL1BIMGInfo) {
            components.add(new SmootheningFactorSelection(dataChoice));
        }
    }

    @Override
    protected HashMap createDataSelectionMap(DataChoice dataChoice, DataSelection dataparams) {
        // The key added to the inherited map carries the composite's id, matched
        // case-insensitively, so the adapter knows which microphysics combination to build.
        HashMap hmap = super.createDataSelectionMap(dataChoice, dataparams);
        String datachoice_id = (String) dataChoice.getId();
        if (datachoice_id.equalsIgnoreCase(DAYMP_CHOICE_ID) || datachoice_id.equalsIgnoreCase(NIGHTMP_CHOICE_ID)) {
            hmap.put("ACTUAL_RGB_COMBINATION", datachoice_id);
        }
        return hmap;
    }

    @Override
    public void doMakeDataChoices() {
        // The inherited choices come first; the composites are appended after them.
        super.doMakeDataChoices();
        // the sounder source, a subclass, has no microphysics channels
        if (productInfo instanceof Insat3DL1BIMGInfo) {
            Insat3DL1BIMGInfo info = (Insat3DL1BIMGInfo) productInfo;
            addCompositeChoice(DAYMP_CHOICE_ID, DAYMP_CHOICE_NAME, DAYMP_CHOICE_DESC, info.getDayTimeMicrophysicsChannels());
            addCompositeChoice(NIGHTMP_CHOICE_ID, NIGHTMP_CHOICE_NAME, NIGHTMP_CHOICE_DESC, info.getNightTimeMicrophysicsChannels());
        }
    }

    /**
     * Adds a composite of the given "band:calibration" channels, when the file has them.
     */
    protected void addCompositeChoice(String id, String name, String description, String[] channels) {
        // A file that lacks the composite's channels gets null here, and no choice is added.
        if (null != channels) {
            ArrayList<List<Dimension>> ChannelDims = productInfo.getBandDims();
            // The grid size comes from the first band's dimensions, index 2 as columns and index 1
            // as rows, matching the (time, row, column) order the L1B adapter reads.
            List<Dimension> dims = ChannelDims.get(0);
            Hashtable props = Misc.newHashtable("prop.icon", "/auxdata/ui/icons/Satellite.gif");
            props.put("prop.gridsize", new ThreeDSize(dims.get(2).getLength(), dims.get(1).getLength()));
            // initDataSelectionComponents reads this channel list back to choose the composite's
            // region grid.
            props.put(RGBCombination_key, channels);
            addDataChoice(new DirectDataChoice(this, id, name, description, RGBdatacategory, props));
        }
    }
}
