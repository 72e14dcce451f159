/*
 * Writes small L2B imager and sounder products and checks the L2B sources. The imager tests cover
 * the choice list, flag meanings, time of pass, strided and boxed reads with their geolocation,
 * several files merged in time order, and refusal of another product's file. The sounder test
 * covers reads at all or chosen pressure levels. The last test checks that a mouse drag on the
 * reduced preview of the region panel becomes a full-resolution bounding box. Expected values
 * follow the formulas in each builder's doc comment, with index = row * width + column.
 */
package mias.unidata.data.insat3d;

import static mias.unidata.data.insat3d.ProductFile.choice;
import static mias.unidata.data.insat3d.ProductFile.choiceIds;
import static mias.unidata.data.insat3d.ProductFile.find;
import static mias.unidata.data.insat3d.ProductFile.grid;
import static mias.unidata.data.insat3d.ProductFile.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;

import mias.example.Insat3DExample;
import mias.unidata.data.insat3d.util.InsatDataSelectionPanel;
import mias.unidata.data.insat3d.util.RegionSelection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.DataType;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSelectionComponent;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.data.DataSourceImpl;
import ucar.unidata.data.GeoSelection;

import visad.FieldImpl;
import visad.FlatField;
import visad.FunctionType;
import visad.GriddedSet;
import visad.VisADException;

public class Insat3DL2BDataSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 6 x 4 grid: LST = offset + 250 + index, missing at index 0; a cloud mask with flags; OLR shorts = 200 + index. */
    private String l2bImager(File dir, String name, String time, int offset) throws Exception {
        // Index 0 holds the fill -999, which is expected to read as NaN. offset lets two files of
        // the same layout differ by 100 in every other value.
        float[] lst = new float[24];
        byte[] cmk = new byte[24];
        short[] olr = new short[24];
        for (int i = 0; i < 24; i++) {
            lst[i] = (i == 0) ? -999f : offset + 250 + i;
            // The cloud mask cycles through 0, 1 and 2, the values its flag_meanings name clear,
            // cloudy and snow.
            cmk[i] = (byte) (i % 3);
            olr[i] = (short) (200 + i);
        }
        return new ProductFile(dir, name, "IMAGER", "L2B", "31MAR2016", time)
                .dim("time", 1).dim("GeoY", 4).dim("GeoX", 6)
                .scaled("Latitude", "GeoY GeoX", grid(6, 4, 30f, -1f, 0f), "degrees_north", "Latitude")
                .scaled("Longitude", "GeoY GeoX", grid(6, 4, 70f, 0f, 0.5f), "degrees_east", "Longitude")
                .var("CMK", DataType.BYTE, "time GeoY GeoX", cmk, "long_name", "Cloud Mask", "_FillValue", (byte) -1,
                        "flag_values", new byte[] { 0, 1, 2 }, "flag_meanings", "clear cloudy snow",
                        "coordinates", "Longitude Latitude")
                .var("LST", DataType.FLOAT, "time GeoY GeoX", lst, "long_name", "Land Surface Temperature",
                        "units", "K", "_FillValue", -999f, "coordinates", "Longitude Latitude")
                .var("OLR", DataType.SHORT, "time GeoY GeoX", olr, "units", "W m-2", "_FillValue", (short) -999,
                        "coordinates", "Longitude Latitude")
                .write();
    }

    /**
     * Takes the first range component of the sample at the given time index.
     */
    private static float[] values(FieldImpl data, int time) throws Exception {
        return ((FlatField) data.getSample(time)).getFloats(false)[0];
    }

    private static int[] lengths(FieldImpl data) throws Exception {
        return ((GriddedSet) ((FlatField) data.getSample(0)).getDomainSet()).getLengths();
    }

    /** (lon, lat) of a domain sample through the domain's coordinate system. */
    private static double[] earthLocation(FlatField field, int sample) throws Exception {
        float[][] samples = ((GriddedSet) field.getDomainSet()).getSamples();
        double[][] value = { { samples[0][sample] }, { samples[1][sample] } };
        double[][] lonlat = ((FunctionType) field.getType()).getDomain().getCoordinateSystem().toReference(value);
        return new double[] { lonlat[0][0], lonlat[1][0] };
    }

    @Test
    public void imagerFieldsFlagsAndTimeOfPass() throws Exception {
        Insat3DL2BIMGDataSource source = (Insat3DL2BIMGDataSource) open(
                l2bImager(folder.getRoot(), "3DIMG_31MAR2016_0900_L2B_LST.h5", "0900", 0));
        // The choice ids are the three parameters only; Latitude and Longitude, though present in
        // the file, are expected not to appear.
        assertEquals(Arrays.asList("CMK", "LST", "OLR"), choiceIds(source));
        // The flag map pairs each of flag_values with the word of flag_meanings at the same
        // position.
        assertEquals("{0=clear, 1=cloudy, 2=snow}", source.getFlagValues().toString());
        // A file written at 0900 is expected to give the pair 0900 and 0926.
        assertArrayEquals(new String[] { "0900", "0926" }, source.getTimeOfPass());
        assertTrue(source.getFullDescription().contains("GEOPHYSICAL"));
        // a parameter stored as shorts reads as its values
        assertEquals(223f, values((FieldImpl) choice(source, "OLR").getData(new DataSelection()), 0)[23], 0f);
    }

    @Test
    public void readsWithDifferentXAndYStrides() throws Exception {
        DataSourceImpl source = open(l2bImager(folder.getRoot(), "3DIMG_31MAR2016_0900_L2B_LST.h5", "0900", 0));
        DataSelection selection = new DataSelection();
        // A stride of 2 across and 1 down turns 6 x 4 into 3 x 4, keeping columns 0, 2 and 4.
        // lst[1] is column 2 of row 0, which is 252. lst[11], the last of row 3, is file index 22,
        // which is 272. lst[0] is the fill, read as NaN.
        selection.setGeoSelection(new GeoSelection(null, 2, 1));
        FieldImpl data = (FieldImpl) choice(source, "LST").getData(selection);
        assertArrayEquals(new int[] { 3, 4 }, lengths(data));
        float[] lst = values(data, 0);
        assertTrue(Float.isNaN(lst[0]));
        assertEquals(252f, lst[1], 0f);
        assertEquals(250f + 6 * 3 + 4, lst[11], 0f);
    }

    @Test
    public void readsTheBoundingBoxGeolocated() throws Exception {
        DataSourceImpl source = open(l2bImager(folder.getRoot(), "3DIMG_31MAR2016_0900_L2B_LST.h5", "0900", 0));
        DataSelection selection = new DataSelection();
        // The box (1, 1, 3, 2) covers columns 1 to 3 of rows 1 and 2, file indices 7 to 9 and 13
        // to 15, hence 257 to 265.
        selection.putProperty("BOUNDING_BOX", new Rectangle2D.Float(1, 1, 3, 2));
        FieldImpl data = (FieldImpl) choice(source, "LST").getData(selection);
        assertArrayEquals(new int[] { 3, 2 }, lengths(data));
        assertArrayEquals(new float[] { 257, 258, 259, 263, 264, 265 }, values(data, 0), 0f);
        FlatField field = (FlatField) data.getSample(0);
        // the first domain sample is the box's first row and column
        assertArrayEquals(new double[] { 70.5, 29 }, earthLocation(field, 0), 1e-3);
        // Sample 5 is row 2, column 3: lon 70 + 3 / 2 and lat 30 - 2.
        assertArrayEquals(new double[] { 71.5, 28 }, earthLocation(field, 5), 1e-3);
    }

    @Test
    public void filesOpenAsOneSourceInTimeOrder() throws Exception {
        // The later file gets offset 100 and is passed first. The source is expected to order the
        // files by time, so time 0 is 08:30 with 251 at index 1, and time 1 is 09:00 with 351.
        String late = l2bImager(folder.getRoot(), "3DIMG_31MAR2016_0900_L2B_LST.h5", "0900", 100);
        String early = l2bImager(folder.getRoot(), "3DIMG_31MAR2016_0830_L2B_LST.h5", "0830", 0);
        DataSourceImpl source = open(late, early);
        assertEquals("[31-Mar-2016 08:30, 31-Mar-2016 09:00]", source.getAllDateTimes(null).toString());
        FieldImpl data = (FieldImpl) choice(source, "LST").getData(new DataSelection());
        assertEquals(2, data.getLength());
        assertEquals(251f, values(data, 0)[1], 0f);
        assertEquals(351f, values(data, 1)[1], 0f);
    }

    @Test
    public void refusesAFileOfAnotherProduct() throws Exception {
        File dir = folder.getRoot();
        // The file bears an L2B name, but the second name given to ProductFile is an L1C
        // product's. The L2B constructor is expected to refuse it with a VisADException carrying
        // exactly this message.
        String other = new ProductFile(dir, "3DIMG_31MAR2016_0900_L2B_LST.h5", "3DIMG_31MAR2016_0900_L1C_ASIA_MER.h5",
                "IMAGER", "L2B", "31MAR2016", "0900").dim("x", 1).write();
        DataSourceDescriptor l2b = null;
        // If no descriptor has this id, l2b stays null and the constructor below receives a null
        // descriptor.
        for (DataSourceDescriptor descriptor : Insat3DExample.readDescriptors()) {
            if (descriptor.getId().equals("INSAT3D.L2B.IMG")) {
                l2b = descriptor;
            }
        }
        try {
            new Insat3DL2BIMGDataSource(l2b, Arrays.asList(other), new Hashtable());
            fail("a L1C product opened as L2B");
        } catch (VisADException expected) {
            assertEquals("Not an INSAT3D HDF Product(s) file", expected.getMessage());
        }
    }

    /** Sounder: TPW on 4 x 3, T on 3 pressure levels, T = 200 + level * 100 + index. */
    private String l2bSounder() throws Exception {
        // The level is i / 12 and the pixel i % 12 on the 4 x 3 grid, so index 35 is level 2,
        // pixel 11, with T = 411.
        float[] t = new float[36];
        for (int i = 0; i < 36; i++) {
            t[i] = 200 + (i / 12) * 100 + (i % 12);
        }
        return new ProductFile(folder.getRoot(), "3DSND_31MAR2016_0900_L2B_SA1.h5", "SOUNDER", "L2B", "31MAR2016", "0900")
                .dim("time", 1).dim("plevels", 3).dim("GeoY", 3).dim("GeoX", 4)
                .var("plevels", DataType.FLOAT, "plevels", new float[] { 300, 500, 850 }, "units", "hPa")
                .scaled("Latitude", "GeoY GeoX", grid(4, 3, 20f, -1f, 0f), "degrees_north", "Latitude")
                .scaled("Longitude", "GeoY GeoX", grid(4, 3, 80f, 0f, 1f), "degrees_east", "Longitude")
                .var("T", DataType.FLOAT, "time plevels GeoY GeoX", t, "long_name", "Temperature", "units", "K",
                        "_FillValue", -999f, "coordinates", "Longitude Latitude plevels")
                .var("TPW", DataType.FLOAT, "time GeoY GeoX", grid(4, 3, 10f, 1f, 0f), "long_name", "Water",
                        "units", "mm", "_FillValue", -999f, "coordinates", "Longitude Latitude")
                .write();
    }

    @Test
    public void sounderReadsProfilesAtAllOrChosenLevels() throws Exception {
        Insat3DL2BSNDDataSource source = (Insat3DL2BSNDDataSource) open(l2bSounder());
        assertEquals(Arrays.asList("T", "TPW"), choiceIds(source));
        assertTrue(source.is3DGrid(choice(source, "T")));

        // the level panel's default: all levels
        DataSelection all = new DataSelection();
        for (Object component : source.getDataSelectionComponents(choice(source, "T"))) {
            ((DataSelectionComponent) component).applyToDataSelection(all);
        }
        // The panel's default puts {-1}, which stands for all three levels, giving a 4 x 3 x 3
        // grid.
        assertArrayEquals(new float[] { -1f }, (float[]) all.getProperty("LEVEL_SEL"), 0f);
        FieldImpl data = (FieldImpl) choice(source, "T").getData(all);
        assertArrayEquals(new int[] { 4, 3, 3 }, lengths(data));
        assertEquals(411f, values(data, 0)[35], 0f);

        DataSelection two = new DataSelection();
        // Levels 300 and 850 are file levels 0 and 2. The second level starts at index 12, whose T
        // is 400 and whose third domain coordinate is 850.
        two.putProperty("LEVEL_SEL", new float[] { 300, 850 });
        data = (FieldImpl) choice(source, "T").getData(two);
        assertArrayEquals(new int[] { 4, 3, 2 }, lengths(data));
        float[] t = values(data, 0);
        assertEquals(200f, t[0], 0f);
        assertEquals(400f, t[12], 0f);
        float[][] domain = ((GriddedSet) ((FlatField) data.getSample(0)).getDomainSet()).getSamples();
        assertEquals(850f, domain[2][12], 0f);
        // chosen out of order, the levels are read and placed in ascending order
        two.putProperty("LEVEL_SEL", new float[] { 850, 300 });
        data = (FieldImpl) choice(source, "T").getData(two);
        domain = ((GriddedSet) ((FlatField) data.getSample(0)).getDomainSet()).getSamples();
        // Asked for 850 then 300, the read gives 300 first (T 200) and 850 second (T 400), the
        // same as before.
        assertArrayEquals(new float[] { 200f, 300f, 400f, 850f }, new float[] { values(data, 0)[0], domain[2][0],
                values(data, 0)[12], domain[2][12] }, 0f);

        // TPW domain samples are longitude and latitude directly. Index 3 is column 3, giving lon
        // 83; index 11 is row 2, giving lat 18.
        FieldImpl tpw = (FieldImpl) choice(source, "TPW").getData(new DataSelection());
        assertArrayEquals(new int[] { 4, 3 }, lengths(tpw));
        float[][] lonlat = ((GriddedSet) ((FlatField) tpw.getSample(0)).getDomainSet()).getSamples();
        assertEquals(83f, lonlat[0][3], 1e-3f);
        assertEquals(18f, lonlat[1][11], 1e-3f);
    }

    @Test
    public void regionPanelPutsTheDraggedBoxScaledUp() throws Exception {
        // 1030 columns: the preview halves them twice, to 258
        int width = 1030, height = 8;
        // LST is a constant 280 here; only the grid size and the box matter.
        float[] lst = grid(width, height, 280f, 0f, 0f);
        String file = new ProductFile(folder.getRoot(), "3DIMG_31MAR2016_0900_L2B_LST.h5", "IMAGER", "L2B", "31MAR2016", "0900")
                .dim("time", 1).dim("GeoY", height).dim("GeoX", width)
                .scaled("Latitude", "GeoY GeoX", grid(width, height, 30f, -1f, 0f), "degrees_north", "Latitude")
                .scaled("Longitude", "GeoY GeoX", grid(width, height, 50f, 0f, 0.05f), "degrees_east", "Longitude")
                .var("LST", DataType.FLOAT, "time GeoY GeoX", lst, "units", "K", "_FillValue", -999f,
                        "coordinates", "Longitude Latitude")
                .write();
        DataSourceImpl source = open(file);
        List components = source.getDataSelectionComponents(choice(source, "LST"));
        RegionSelection region = (RegionSelection) components.get(0);
        JCheckBox useDefault = find(region.getContents(), JCheckBox.class).get(0);
        InsatDataSelectionPanel panel = find(region.getContents(), InsatDataSelectionPanel.class).get(0);
        // The 8 rows are reduced by the same factor of 4, to 2, and the panel's initial box is the
        // whole preview.
        assertEquals(new Rectangle2D.Float(0, 0, 258, 2), panel.getBoundingBox());

        DataSelection selection = new DataSelection();
        region.applyToDataSelection(selection);
        // With the default check box on, no box is put into the selection.
        assertNull(selection.getProperty("BOUNDING_BOX"));

        useDefault.setSelected(false);
        // The press at (20, 0) and the release at (10, 2) drag leftwards. The box is expected as x
        // 10, width 10, y 0, height 2 in preview pixels, then scaled by 4 to (40, 0, 40, 8).
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 0, 1, false));
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 2, 1, false));
        region.applyToDataSelection(selection);
        assertEquals(new Rectangle2D.Float(40, 0, 40, 8), selection.getProperty("BOUNDING_BOX"));
        FieldImpl data = (FieldImpl) choice(source, "LST").getData(selection);
        // The read covers exactly that box: 40 columns by 8 rows.
        assertArrayEquals(new int[] { 40, 8 }, lengths(data));
    }
}
