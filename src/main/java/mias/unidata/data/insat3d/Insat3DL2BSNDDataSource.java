/*
 * Builds the sounder variant of the L2B data source, reusing the imager logic for data choices and
 * time stacking. It swaps in sounder product info and the sounder adapter. For choices whose
 * variable has four dimensions it adds a level selection panel after the parent's region panel.
 * The level picked there is forwarded to the adapter as LEVEL_SEL in the selection map.
 */
package mias.unidata.data.insat3d;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import mias.unidata.data.insat3d.util.LevelSelection;
import mias.visad.data.insat3d.Insat3DL2BAdapter;
import mias.visad.data.insat3d.Insat3DL2BSNDAdapter;
import mias.visad.data.insat3d.Insat3DL2BSNDInfo;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.unidata.data.DataChoice;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.util.Misc;

import visad.FunctionType;
import visad.VisADException;

public class Insat3DL2BSNDDataSource extends Insat3DL2BIMGDataSource {

    /**
     * Built once from the product info on the first interactive 3D choice, then shared by later 3D
     * choices.
     */
    private LevelSelection level_selection;

    public Insat3DL2BSNDDataSource() {
    }

    public Insat3DL2BSNDDataSource(DataSourceDescriptor descriptor,
            String FileName, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        this(descriptor, Misc.newList(FileName), properties);

    }

    public Insat3DL2BSNDDataSource(DataSourceDescriptor descriptor,
            List dataSources, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        this(descriptor, dataSources, DATA_DESCRIPTION, properties);
    }

    public Insat3DL2BSNDDataSource(DataSourceDescriptor descriptor, List newSources,
            String description, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        super(descriptor, newSources, description, properties);
    }

    @Override
    protected void initProductInfo() throws IOException, visad.data.units.ParseException, VisADException {
        if (null == productInfo) {

            // Same lazy, first-file-only loading as the parent, but with sounder product info.
            this.productInfo = new Insat3DL2BSNDInfo((String) sources.get(0));
        }
    }

    @Override
    protected Insat3DL2BAdapter createGPAdapter(String fileName, String ParamName, HashMap hmap, FunctionType functionType) throws IOException, InvalidRangeException, VisADException, visad.data.units.ParseException {
        return new Insat3DL2BSNDAdapter(fileName, ParamName, hmap, functionType);
    }

    @Override
    protected void initDataSelectionComponents(List components, DataChoice dataChoice) {
        // The parent adds the region panel first, so the level panel always follows it in the
        // list.
        super.initDataSelectionComponents(components, dataChoice);
        if (!getIdv().getArgsManager().getIsOffScreen()
                && is3DGrid(dataChoice)) {
            if (null == level_selection) {
                level_selection = new LevelSelection((Insat3DL2BSNDInfo) this.productInfo);
            }
            components.add(level_selection);
        }
    }

    @Override
    protected HashMap createDataSelectionMap(DataChoice dataChoice, DataSelection dataparams) {
        HashMap hmap = super.createDataSelectionMap(dataChoice, dataparams);
        // When no level has been chosen the map gets no LEVEL_SEL key at all.
        Object level_obj = dataparams.getProperty("LEVEL_SEL");
        if (null != level_obj) {
            hmap.put("LEVEL_SEL", level_obj);
        }

        return hmap;

    }

    /**
     * Finds the channel's position by matching the choice id to the channel names; this works
     * because the parent's doMakeDataChoices uses the channel name as the id. Four dimensions
     * means a level axis is present.
     */
    public boolean is3DGrid(DataChoice dataChoice) {
        int indx = productInfo.getChannelNames().indexOf(dataChoice.getId().toString());
        List<Dimension> dims = productInfo.getBandDims().get(indx);
        return (dims.size()==4);
    }
}
