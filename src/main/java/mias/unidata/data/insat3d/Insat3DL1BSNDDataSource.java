/*
 * Serves INSAT-3D L1B sounder files by reusing the imager source's flow while swapping in the
 * sounder description and adapter. Choices whose id contains "RGB" get an RGB channel picker
 * instead of the inherited region and smoothing selections. It adds an AirMass composite whose
 * read is tagged "AIRMASS" in the adapter's selection map.
 */
package mias.unidata.data.insat3d;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import mias.unidata.data.insat3d.util.RGBChannelCombination;
import mias.visad.data.insat3d.Insat3DL1Adapter;
import mias.visad.data.insat3d.Insat3DL1BSNDAdapter;
import mias.visad.data.insat3d.Insat3DL1BSNDInfo;

import ucar.ma2.InvalidRangeException;
import ucar.unidata.data.DataChoice;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.util.Misc;

import visad.FunctionType;
import visad.UnitException;
import visad.VisADException;

public class Insat3DL1BSNDDataSource extends Insat3DL1BIMGDataSource {

    /**
     * Matched case-insensitively when the selection map is built; the id contains no "RGB", so
     * AirMass takes the inherited region path, on its first channel.
     */
    public static final String AIRMASS_CHOICE_ID = "AirMass";
    protected static final String AIRMASS_CHOICE_DESC = "AirMass (MWIR5_BT-MWIR3_BT,MWIR2_BT-MWIR1_BT,MWIR5_BT)";
    protected static final String AIRMASS_CHOICE_NAME = "AirMass: MWIR5_BT-MWIR3_BT,MWIR2_BT-MWIR1_BT,MWIR5_BT";

    public Insat3DL1BSNDDataSource() {
    }

    public Insat3DL1BSNDDataSource(DataSourceDescriptor descriptor,
            String FileName, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        this(descriptor, Misc.newList(FileName), properties);
    }

    public Insat3DL1BSNDDataSource(DataSourceDescriptor descriptor,
            List dataSources, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        this(descriptor, dataSources, DATA_DESCRIPTION, properties);
    }

    public Insat3DL1BSNDDataSource(DataSourceDescriptor descriptor, List newSources,
            String description, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        super(descriptor, newSources, description, properties);
    }

    @Override
    protected void initProductInfo() throws IOException, visad.data.units.ParseException, VisADException {
        if (null == productInfo) {
            // Built once from the first source file, as in the imager source.
            this.productInfo = new Insat3DL1BSNDInfo((String) sources.get(0));
        }
    }

    @Override
    protected Insat3DL1Adapter createAdapter(String fileName, String[] selectedBandNames, String CalString[], HashMap hmap, FunctionType functionType) throws IOException, ParseException, InvalidRangeException, visad.data.units.ParseException, UnitException, VisADException {
        return new Insat3DL1BSNDAdapter(fileName, selectedBandNames, CalString, hmap, functionType);
    }

    /**
     * The RGB preview reads the imager's Latitude_WV/Longitude_WV, which the sounder
     * has not: its RGB channels are chosen as on L1C.
     */
    @Override
    protected void initDataSelectionComponents(List components, DataChoice dataChoice) {
        // Any id containing "RGB" takes this branch, and only the channel picker is added.
        if (((String) dataChoice.getId()).contains("RGB")) {
            components.add(new RGBChannelCombination(dataChoice, productInfo));
        } else {
            super.initDataSelectionComponents(components, dataChoice);
        }
    }

    @Override
    protected HashMap createDataSelectionMap(DataChoice dataChoice, DataSelection dataparams) {
        // The inherited map still adds the microphysics key, but only for the microphysics ids, so
        // an AirMass read carries just "AIRMASS".
        HashMap hmap = super.createDataSelectionMap(dataChoice, dataparams);
        if (((String) dataChoice.getId()).equalsIgnoreCase(AIRMASS_CHOICE_ID)) {
            hmap.put("ACTUAL_RGB_COMBINATION", "AIRMASS");
        }
        return hmap;
    }

    @Override
    public void doMakeDataChoices() {
        super.doMakeDataChoices();
        // The cast expects the sounder's description to be set by now; when the file lacks the
        // AirMass channels, addCompositeChoice adds nothing.
        addCompositeChoice(AIRMASS_CHOICE_ID, AIRMASS_CHOICE_NAME, AIRMASS_CHOICE_DESC,
                ((Insat3DL1BSNDInfo) productInfo).getAirMassChannels());
    }
}
