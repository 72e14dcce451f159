/*
 * Writes a 5 x 6 L1C imager product with either a Mercator or a two-parallel projection variable,
 * opens it, and checks the choice list, calibrated reads and corner locations under both
 * projections. Further tests cover lat/lon boxes with strides, channels picked in the RGB panel's
 * combo boxes, NightMicrophysics differences, and median smoothing applied through the selection
 * components. Expected values come from tir1 and the count offsets in l1c, and each test writes
 * its own file into the temporary folder.
 */
package mias.unidata.data.insat3d;

import static mias.unidata.data.insat3d.ProductFile.choice;
import static mias.unidata.data.insat3d.ProductFile.choiceIds;
import static mias.unidata.data.insat3d.ProductFile.counts;
import static mias.unidata.data.insat3d.ProductFile.find;
import static mias.unidata.data.insat3d.ProductFile.grid;
import static mias.unidata.data.insat3d.ProductFile.open;
import static mias.unidata.data.insat3d.ProductFile.table;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

import mias.unidata.data.insat3d.util.RGBChannelCombination;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.DataType;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSelectionComponent;
import ucar.unidata.data.DataSourceImpl;
import ucar.unidata.data.GeoLocationInfo;
import ucar.unidata.data.GeoSelection;
import ucar.unidata.util.TwoFacedObject;

import visad.FieldImpl;
import visad.FlatField;
import visad.FunctionType;
import visad.GriddedSet;

public class Insat3DL1CDataSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Index = row * 5 + column throughout the tests below, so index 16 is row 3, column 1.
     */
    private static final int WIDTH = 5, HEIGHT = 6, SIZE = WIDTH * HEIGHT;

    /** 5 x 6 grid from 25N 70E to 13N 85E; TIR1 count = index % 16 (15 a look-up fill), the last pixel a count fill. */
    private String l1c(String grid_mapping_name) throws Exception {
        short[] tir1 = counts(SIZE, 0);
        // Puts count 1023 on the last pixel; tir1 expects it to read as missing, separate from the
        // count-15 look-up fill.
        tir1[SIZE - 1] = 1023;
        ProductFile file = new ProductFile(folder.getRoot(), "3DIMG_31MAR2016_0900_L1C_ASIA_MER.h5", "IMAGER", "L1C",
                "31MAR2016", "0900")
                .dim("time", 1).dim("Y", HEIGHT).dim("X", WIDTH).dim("GreyCount", 16)
                .band("IMG_VIS", "time Y X", counts(SIZE, 3), "Latitude Longitude")
                .band("IMG_MIR", "time Y X", counts(SIZE, 2), "Latitude Longitude")
                .band("IMG_TIR1", "time Y X", tir1, "Latitude Longitude")
                .band("IMG_TIR2", "time Y X", counts(SIZE, 1), "Latitude Longitude")
                .lut("IMG_VIS_ALBEDO", table(0, 5), "%")
                .lut("IMG_MIR_TEMP", table(220, 1), "K")
                .lut("IMG_TIR1_TEMP", table(200, 2), "K")
                .lut("IMG_TIR2_TEMP", table(210, 2), "K")
                .scaled("Sun_Elevation", "time Y X", grid(WIDTH, HEIGHT, 60f, 0f, 0f), "degree", "Sun Elevation");
        // The Mercator branch writes one standard parallel and a projection origin longitude. The
        // other branch writes two parallels under the given mapping name. Both state the same
        // corner latitudes and longitudes, which assertCalibratedOnTheFileCorners expects from
        // either projection.
        if (grid_mapping_name.equals("mercator")) {
            file.var("Projection_Information", DataType.INT, "", new int[] { 0 }, "grid_mapping_name", "mercator",
                    "standard_parallel", 17.75, "longitude_of_projection_origin", 77.25,
                    "false_easting", 0.0, "false_northing", 0.0, "semi_major_axis", 6378137.0,
                    "semi_minor_axis", 6356752.3142, "upper_left_lat_lon(degrees)", new double[] { 25, 70 },
                    "lower_right_lat_lon(degrees)", new double[] { 13, 85 });
        } else {
            file.var("Projection_Information", DataType.INT, "", new int[] { 0 }, "grid_mapping_name", grid_mapping_name,
                    "standard_parallel", new double[] { 12.47, 35.17 }, "longitude_of_central_meridian", 77.25,
                    "latitude_of_projection_origin", 17.75, "false_easting", 0.0, "false_northing", 0.0,
                    "semi_major_axis", 6378137.0, "semi_minor_axis", 6356752.3142,
                    "upper_left_lat_lon(degrees)", new double[] { 25, 70 },
                    "lower_right_lat_lon(degrees)", new double[] { 13, 85 });
        }
        return file.write();
    }

    /**
     * Missing at the last pixel and wherever the count is 15; otherwise 200 + 2 count. For
     * example, index 6 gives 212 and index 16 gives 200.
     */
    private static float tir1(int index) {
        return (index == SIZE - 1 || index % 16 == 15) ? Float.NaN : 200 + 2 * (index % 16);
    }

    private static FlatField read(DataSourceImpl source, String id, DataSelection selection) throws Exception {
        return (FlatField) ((FieldImpl) choice(source, id).getData(selection)).getSample(0);
    }

    /** (lat, lon) of a domain sample through the domain's coordinate system. */
    private static double[] earthLocation(FlatField field, int sample) throws Exception {
        // Unlike the L2B helper of the same name, the reference here comes back latitude first.
        float[][] samples = ((GriddedSet) field.getDomainSet()).getSamples();
        double[][] latlon = ((FunctionType) field.getType()).getDomain().getCoordinateSystem()
                .toReference(new double[][] { { samples[0][sample] }, { samples[1][sample] } });
        return new double[] { latlon[0][0], latlon[1][0] };
    }

    private static void assertCalibratedOnTheFileCorners(DataSourceImpl source) throws Exception {
        FlatField field = read(source, "IMG_TIR1:IMG_TIR1_TEMP", new DataSelection());
        assertArrayEquals(new int[] { WIDTH, HEIGHT }, ((GriddedSet) field.getDomainSet()).getLengths());
        float[] values = field.getFloats(false)[0];
        for (int i = 0; i < SIZE; i++) {
            assertEquals("pixel " + i, tir1(i), values[i], 0f);
        }
        // The first and last domain samples are expected to locate on the file's upper-left and
        // lower-right corners.
        assertArrayEquals(new double[] { 25, 70 }, earthLocation(field, 0), 1e-3);
        assertArrayEquals(new double[] { 13, 85 }, earthLocation(field, SIZE - 1), 1e-3);
    }

    @Test
    public void mercatorFieldsAndCalibratedRead() throws Exception {
        DataSourceImpl source = open(l1c("mercator"));
        assertTrue(source instanceof Insat3DL1CDataSource);
        // The file holds no SWIR band, and the expected list has neither SWIR nor DayMicrophysics.
        assertEquals(Arrays.asList("IMG_VIS:Count", "IMG_VIS:IMG_VIS_ALBEDO", "IMG_MIR:Count", "IMG_MIR:IMG_MIR_TEMP",
                "IMG_TIR1:Count", "IMG_TIR1:IMG_TIR1_TEMP", "IMG_TIR2:Count", "IMG_TIR2:IMG_TIR2_TEMP",
                "Sun_Elevation:Sun Elevation", "RGB", "NightMicrophysics"), choiceIds(source));
        assertCalibratedOnTheFileCorners(source);
        // One quantity per calibrated band, in the file's band order VIS, MIR, TIR1, TIR2.
        assertTrue(source.getFullDescription().contains("<td width=\"15%\">Albedo<br>BT<br>BT<br>BT</td>"));
    }

    @Test
    public void lambertCalibratedRead() throws Exception {
        assertCalibratedOnTheFileCorners(open(l1c("lambert_conformal_conic")));
    }

    @Test
    public void latLonBoxAndStrideShrinkTheGrid() throws Exception {
        DataSourceImpl source = open(l1c("mercator"));
        DataSelection selection = new DataSelection();
        // A box from 22N 73E to 16N 82E with stride 2 both ways keeps file indices 6, 8, 16 and
        // 18, whose temperatures are 212, 216, 200 and 204. The first domain sample is expected to
        // locate on the box's own north-west corner.
        selection.setGeoSelection(new GeoSelection(new GeoLocationInfo(22, 73, 16, 82), 2, 2));
        FlatField field = read(source, "IMG_TIR1:IMG_TIR1_TEMP", selection);
        assertArrayEquals(new int[] { 2, 2 }, ((GriddedSet) field.getDomainSet()).getLengths());
        // rows 1 and 3, columns 1 and 3
        assertArrayEquals(new float[] { tir1(6), tir1(8), tir1(16), tir1(18) }, field.getFloats(false)[0], 0f);
        assertArrayEquals(new double[] { 22, 73 }, earthLocation(field, 0), 1e-3);
    }

    @Test
    public void rgbOfTheChosenChannels() throws Exception {
        DataSourceImpl source = open(l1c("mercator"));
        List components = source.getDataSelectionComponents(choice(source, "RGB"));
        RGBChannelCombination rgb = (RGBChannelCombination) components.get(0);
        // The combo boxes are used as red, green and blue in the order find returns them. Each one
        // is set to the item whose TwoFacedObject id is the chosen choice.
        List<JComboBox> combos = find(rgb.getContents(), JComboBox.class);
        String[] chosen = { "IMG_TIR2:IMG_TIR2_TEMP", "IMG_VIS:Count", "IMG_TIR1:IMG_TIR1_TEMP" };
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < combos.get(c).getItemCount(); i++) {
                if (((TwoFacedObject) combos.get(c).getItemAt(i)).getId().equals(chosen[c])) {
                    combos.get(c).setSelectedIndex(i);
                }
            }
        }
        DataSelection selection = new DataSelection();
        rgb.applyToDataSelection(selection);
        float[][] values = read(source, "RGB", selection).getFloats(false);
        // At index 0 the TIR2 count is 1, giving 212, and the VIS count is 3. Blue is checked at
        // index 1, where TIR1 count 1 gives 202.
        assertEquals(210 + 2 * 1, values[0][0], 0f);
        assertEquals(3, values[1][0], 0f);
        assertEquals(200 + 2 * 1, values[2][1], 0f);
    }

    @Test
    public void nightMicrophysicsDifferences() throws Exception {
        DataSourceImpl source = open(l1c("mercator"));
        float[][] values = read(source, "NightMicrophysics", new DataSelection()).getFloats(false);
        // Red is TIR2 - TIR1 = 12 wherever TIR1 is valid, since TIR2's count is one higher and
        // both tables step by 2. At index 20 green is 208 - 226 = -18; at index 7 it is 214 - 229
        // = -15.
        for (int i : new int[] { 0, 7, 20 }) {
            float tir2 = 210 + 2 * ((i + 1) % 16), mir = 220 + (i + 2) % 16;
            assertEquals(tir2 - tir1(i), values[0][i], 1e-4f);
            assertEquals(tir1(i) - mir, values[1][i], 1e-4f);
            assertEquals(tir1(i), values[2][i], 0f);
        }
    }

    @Test
    public void smoothingTakesTheMedianInsideAndKeepsTheBorderInEveryComponent() throws Exception {
        DataSourceImpl source = open(l1c("mercator"));
        DataSelection selection = new DataSelection();
        // Every component's first combo box is set to "3" and applied into one shared selection,
        // so the smoothing factor reaches it whichever component carries it.
        for (Object component : source.getDataSelectionComponents(choice(source, "IMG_TIR1:IMG_TIR1_TEMP"))) {
            find(((DataSelectionComponent) component).getContents(), JComboBox.class).get(0).setSelectedItem("3");
            ((DataSelectionComponent) component).applyToDataSelection(selection);
        }
        float[] values = read(source, "IMG_TIR1:IMG_TIR1_TEMP", selection).getFloats(false)[0];
        // around (row 3, column 1) the counts 10 11 12 15 0 1 4 5 6: 220 222 224 - 200 202 208 210 212
        assertEquals(212f, values[16], 0f);
        // The eight valid values around index 16, sorted, are 200 202 208 210 212 220 222 224, and
        // the expected 212 is the fifth, the upper of the two middle ones. Indices 0 (top row) and
        // 9 (right column) lie on the border and keep their own values.
        assertEquals(tir1(0), values[0], 0f);
        assertEquals(tir1(9), values[9], 0f);
        // every component of a composite: TIR2-TIR1 is 12 or missing, TIR1-MIR around (row 3, column 1)
        // -12 -11 -10 - -22 -21 -18 -17 -16
        float[][] composite = read(source, "NightMicrophysics", selection).getFloats(false);
        // -16 is likewise the fifth of the eight sorted differences, not the difference of the
        // smoothed bands: 212 minus the MIR median 227 would give -15. Pixel 0, on the border,
        // keeps 12, 200 - 222 = -22 and 200.
        assertArrayEquals(new float[] { 12f, -16f, 212f }, new float[] { composite[0][16], composite[1][16], composite[2][16] }, 0f);
        assertArrayEquals(new float[] { 12f, -22f, tir1(0) }, new float[] { composite[0][0], composite[1][0], composite[2][0] }, 0f);
        // an even factor reaches half of it on each side: 2 takes the same 3 x 3 window
        selection.putProperty("SMOOTHENING_FACTOR", "2");
        assertEquals(212f, read(source, "IMG_TIR1:IMG_TIR1_TEMP", selection).getFloats(false)[0][16], 0f);
    }
}
