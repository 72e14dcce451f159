/*
 * Builds the INSAT-3D L2B imager data source, which offers one data choice per product channel.
 * Choices are classed as 3D profiles when the variable has four dimensions and as 2D surface
 * parameters otherwise. getDataInner finds, for each selected time, the source file whose image
 * time matches. It reads the chosen parameter through an adapter and stacks the fields into one
 * time-indexed FieldImpl. The region selection panel is built once and reused across choices. On
 * removal, each source file name is passed to the adapter's clearMap.
 */
package mias.unidata.data.insat3d;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JOptionPane;

import mias.unidata.data.insat3d.util.RegionSelection;
import mias.visad.data.insat3d.Insat3DL2BAdapter;
import mias.visad.data.insat3d.Insat3DL2BIMGInfo;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.unidata.data.DataCategory;
import ucar.unidata.data.DataChoice;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.data.DirectDataChoice;
import ucar.unidata.util.LogUtil;
import ucar.unidata.util.Misc;
import ucar.unidata.util.ThreeDSize;

import visad.Data;
import visad.DateTime;
import visad.FieldImpl;
import visad.FlatField;
import visad.FunctionType;
import visad.Set;
import visad.UnitException;
import visad.VisADException;

public class Insat3DL2BIMGDataSource extends Insat3DL1DataSource {

    /**
     * Created on the first interactive call to initDataSelectionComponents and reused afterwards;
     * the choice id it was built with is the one from that first call.
     */
    protected RegionSelection regSelection;

    public Insat3DL2BIMGDataSource() {
    }

    /**
     * Returns the product's flag value map; AttributeName is not consulted, so the result matches
     * getFlagValues.
     */
    public HashMap<String, String> getStringFlagValueMap(String AttributeName) {
        HashMap<String, String> flag_value_map = ((Insat3DL2BIMGInfo) this.productInfo).getFlagValues();
        return flag_value_map;
    }

    public Insat3DL2BIMGDataSource(DataSourceDescriptor descriptor,
            String FileName, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        this(descriptor, Misc.newList(FileName), properties);

    }

    public Insat3DL2BIMGDataSource(DataSourceDescriptor descriptor,
            List dataSources, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        this(descriptor, dataSources, DATA_DESCRIPTION, properties);
    }

    public Insat3DL2BIMGDataSource(DataSourceDescriptor descriptor, List newSources,
            String description, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        super(descriptor, newSources, description, properties);
    }

    @Override
    protected void initProductInfo() throws IOException, visad.data.units.ParseException, VisADException {
        if (null == productInfo) {

            this.productInfo = new Insat3DL2BIMGInfo((String) sources.get(0));
        }
    }

    public LinkedHashMap<String, String> getFlagValues() {

        return ((Insat3DL2BIMGInfo) this.productInfo).getFlagValues();

    }

    /**
     * Delegates to the product info's getStartEndTime for the pass times.
     */
    public String[] getTimeOfPass() {

        return ((Insat3DL2BIMGInfo) productInfo).getStartEndTime();
    }

    @Override
    public void doMakeDataChoices() {

        // Does not call the parent's doMakeDataChoices; it loads product info itself, and on
        // failure shows a dialog and adds no choices.
        try {
            initProductInfo();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (visad.data.units.ParseException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (VisADException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Categories are parsed once and shared by every channel choice of the same kind.
        List cat3D = DataCategory.parseCategories("Profiles;IMAGE-BAND;IMAGE;GRID-3D");
        List cat2D = DataCategory.parseCategories("Surface Parameters;IMAGE-BAND;IMAGE;GRID-2D");

        ArrayList<List<Dimension>> ChannelDims = productInfo.getBandDims();
        ArrayList<String> channel_names = productInfo.getChannelNames();
        ArrayList<String> channel_desc_list = ((Insat3DL2BIMGInfo) productInfo).getChannelDescList();
        int num_channels = channel_names.size();
        List<Dimension> dims = null;
        String channel_name = null;
        String channel_desc = null;
        DirectDataChoice rawdc = null;
        Hashtable props = null;
        boolean is3D = false;
        for (int i = 0; i < num_channels; i++) {
            dims = ChannelDims.get(i);
            channel_name = channel_names.get(i);
            channel_desc = channel_desc_list.get(i);
            int num_dims = dims.size();
            // The last dimension is x, the one before it is y, and for four dimensions the third
            // from last is z. Dimensions of lengths 1, 40, 100, 200 give 200 x 100 x 40. Three
            // dimensions 1, 100, 200 give 200 x 100 x 1.
            is3D = (num_dims == 4);
            int sizeX = dims.get(num_dims - 1).getLength();
            int sizeY = dims.get(num_dims - 2).getLength();
            int sizeZ = (is3D) ? dims.get(num_dims - 3).getLength() : 1;
            props = Misc.newHashtable(
                    "prop.icon",
                    (is3D ? "/auxdata/ui/icons/3D.gif" : "/auxdata/ui/icons/2D.gif"));
            props.put("prop.gridsize", new ThreeDSize(sizeX, sizeY, sizeZ));
            // Id and name are both the channel name. is3DGrid looks channels up by id and
            // getDataInner passes the name to the adapter as the parameter.
            rawdc = new DirectDataChoice(
                    this, channel_name, channel_name, channel_desc,
                    (is3D ? cat3D : cat2D), props);
            addDataChoice(rawdc);
        }
    }

    /**
     * Factory hook: the sounder subclass overrides it to return its own adapter type.
     */
    protected Insat3DL2BAdapter createGPAdapter(String fileName, String ParamName, HashMap hmap, FunctionType functionType) throws IOException, InvalidRangeException, VisADException, visad.data.units.ParseException {
        return new Insat3DL2BAdapter(fileName, ParamName, hmap, functionType);
    }

    @Override
    protected Data getDataInner(DataChoice dataChoice,
            DataCategory category,
            DataSelection dataparams,
            Hashtable requestProperties)
            throws VisADException, RemoteException, UnitException {
        
        DateTime[] datetimes = getSelectedTimes(dataChoice, dataparams);
        String fileName = null;
        String ParamName = dataChoice.getName();
       
        HashMap hmap = createDataSelectionMap(dataChoice, dataparams);
        Insat3DL2BAdapter ha = null;
        FieldImpl data = null;
        // The time set is built from the same array as sampleFields, so sample i belongs to
        // datetimes[i].
        Set set = DateTime.makeTimeSet(datetimes);

        FunctionType imagefunctionType = null;
        FunctionType imageseqfunctionType = null;
        FlatField sampleFields[] = new FlatField[datetimes.length]; //stores all fields of all time step
        int count = 0;

        //identify corresponding image file to the time instant and loop
        for (int i = 0; i < datetimes.length; i++) {
            // The index into imageTimes is used directly as the index into sources, so the two
            // lists must be in the same order.
            int file_index = imageTimes.indexOf(datetimes[i]);
            fileName = sources.get(file_index).toString();
            // count moves in step with i, so the progress message shows how many times have been
            // read so far.
            LogUtil.message("Time: " + count + " / " + datetimes.length + " " + getDataName());
            FlatField band_data = null;

            try {
                // On the first pass the function type is null; after that the first field's type
                // is passed to every later adapter so all samples share it.
                ha = createGPAdapter(fileName, ParamName, hmap, imagefunctionType);
            } catch (IOException ex) {
                throw new VisADException(ex.getClass().getName() + ":" + ex.getMessage());
            } catch (InvalidRangeException ex) {
                throw new VisADException(ex.getClass().getName() + ":" + ex.getMessage());
            } catch (visad.data.units.ParseException ex) {
                throw new VisADException(ex.getClass().getName() + ":" + ex.getMessage());
            }

            band_data = ha.getData();
            sampleFields[count] = band_data;

            // The sequence type and FieldImpl are created once, from the first field, mapping Time
            // to that image type.
            if (imagefunctionType == null) {
                imagefunctionType = (FunctionType) sampleFields[count].getType();
                imageseqfunctionType = new visad.FunctionType(visad.RealType.Time, imagefunctionType);
                data = new FieldImpl(imageseqfunctionType, set);
            }
            count++;
        }
        // Passing false stores the field objects as they are rather than copies.
        data.setSamples(sampleFields, false);
        return data;
    }

    /**
     * Adds the region selection panel unless the application runs off-screen. The panel is built
     * with a wait cursor shown, since building it reads the first source file. Every error path
     * shows a dialog and restores the normal cursor, and no panel is added.
     */
    protected void initDataSelectionComponents(List components, DataChoice dataChoice) {
        initDimensionsLabel(dataChoice);
        try {
            initProductInfo();
            if (!getIdv().getArgsManager().getIsOffScreen()) {
                if (null == regSelection) {
                    getDataContext().getIdv().showWaitCursor();
                    regSelection = new RegionSelection(
                            (String) dataChoice.getId(),
                            (String) sources.get(0),
                            this.productInfo);
                    getDataContext().getIdv().showNormalCursor();
                }
                components.add(regSelection);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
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
        } catch (visad.data.units.ParseException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            getDataContext().getIdv().showNormalCursor();
            return;
        } catch (VisADException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(), ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
            getDataContext().getIdv().showNormalCursor();
            return;
        }
    }

    @Override
    public void doRemove() {
        super.doRemove();

        // After the parent's removal, Insat3DL2BAdapter.clearMap is called once with each source
        // file name.
        int num_sources = sources.size();
        for (int i = 0; i < num_sources; i++) {
            String filename = sources.get(i).toString();
            Insat3DL2BAdapter.clearMap(filename);
        }

    }

}
