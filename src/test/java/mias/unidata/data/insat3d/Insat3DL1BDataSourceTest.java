/*
 * Builds small L1B imager and sounder products in a fresh temporary folder through ProductFile,
 * opens them as data sources and checks their choice lists, selection components, boxed and
 * strided reads, composites and read caching. Expected values are worked out from the layout
 * formulas in each builder's doc comment, through tir1 and mwir. Each test writes and opens its
 * own file, and read() keeps only the first time step. The last test checks that each registered
 * descriptor's file pattern accepts its own product name and rejects the others.
 */
package mias.unidata.data.insat3d;

import static mias.unidata.data.insat3d.ProductFile.choice;
import static mias.unidata.data.insat3d.ProductFile.choiceIds;
import static mias.unidata.data.insat3d.ProductFile.counts;
import static mias.unidata.data.insat3d.ProductFile.grid;
import static mias.unidata.data.insat3d.ProductFile.open;
import static mias.unidata.data.insat3d.ProductFile.table;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import mias.example.Insat3DExample;
import mias.unidata.data.insat3d.util.RGBChannelCombination;
import mias.unidata.data.insat3d.util.RegionSelection;
import mias.visad.data.insat3d.Insat3DL1Adapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.data.DataSourceImpl;
import ucar.unidata.data.GeoSelection;

import visad.FieldImpl;
import visad.FlatField;
import visad.FunctionType;
import visad.GriddedSet;

public class Insat3DL1BDataSourceTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so tests that write the
     * same file name never see each other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Factors that the expected DayMicrophysics values are multiplied by. They are not written
     * into the product, so they must agree with whatever the source applies.
     */
    private static final float VIS_SAT_RAD = 52.4f, SWIR_SAT_RAD = 6.7f;

    /** VIS on 12 x 8, the other bands on 6 x 4 (lat 30 - row, lon 70 + column / 2); count = (index + first) % 16. */
    private String l1bImager() throws Exception {
        // The VIS grid has twice the rows and columns of the other bands and half their latitude
        // and longitude steps. VIS (row 2r, column 2c) therefore lies on the other bands' (row r,
        // column c), and the RGB and DayMicrophysics tests rely on this.
        return new ProductFile(folder.getRoot(), "3DIMG_31MAR2016_0900_L1B_STD.h5", "IMAGER", "L1B", "31MAR2016", "0900")
                .dim("time", 1).dim("Y", 4).dim("X", 6).dim("Y_VIS", 8).dim("X_VIS", 12).dim("GreyCount", 16)
                .scaled("Latitude", "Y X", grid(6, 4, 30f, -1f, 0f), "degrees_north", "Latitude")
                .scaled("Longitude", "Y X", grid(6, 4, 70f, 0f, 0.5f), "degrees_east", "Longitude")
                .scaled("Latitude_VIS", "Y_VIS X_VIS", grid(12, 8, 30f, -0.5f, 0f), "degrees_north", "Latitude")
                .scaled("Longitude_VIS", "Y_VIS X_VIS", grid(12, 8, 70f, 0f, 0.25f), "degrees_east", "Longitude")
                .band("IMG_VIS", "time Y_VIS X_VIS", counts(96, 0), "Latitude_VIS Longitude_VIS")
                .band("IMG_SWIR", "time Y X", counts(24, 4), "Latitude Longitude")
                .band("IMG_MIR", "time Y X", counts(24, 2), "Latitude Longitude")
                .band("IMG_TIR1", "time Y X", counts(24, 0), "Latitude Longitude")
                .band("IMG_TIR2", "time Y X", counts(24, 1), "Latitude Longitude")
                .lut("IMG_VIS_ALBEDO", table(0, 0.05f), "%")
                .lut("IMG_SWIR_ALBEDO", table(0.01f, 0.02f), "%")
                .lut("IMG_MIR_TEMP", table(220, 1), "K")
                .lut("IMG_TIR1_TEMP", table(200, 2), "K")
                .lut("IMG_TIR2_TEMP", table(210, 2), "K")
                .scaled("Sun_Elevation", "time Y X", grid(6, 4, 30f, 5f, 1f), "degree", "Sun Elevation")
                .write();
    }

    /**
     * Expected TIR1 temperature at an index of the 6 x 4 grid: count = index % 16 through the
     * table 200 + 2 count, with count 15 expected to read as missing. For example, index 8 gives
     * 216 and index 15 gives NaN.
     */
    private static float tir1(int index) {
        return (index % 16 == 15) ? Float.NaN : 200 + 2 * (index % 16);
    }

    /**
     * Takes the first time sample of the choice's data as a FlatField; these products have a
     * single time.
     */
    private static FlatField read(DataSourceImpl source, String id, DataSelection selection) throws Exception {
        return (FlatField) ((FieldImpl) choice(source, id).getData(selection)).getSample(0);
    }

    private static int[] lengths(FlatField field) {
        return ((GriddedSet) field.getDomainSet()).getLengths();
    }

    @Test
    public void imagerFieldsAndABoxedStridedRead() throws Exception {
        DataSourceImpl source = open(l1bImager());
        assertTrue(source instanceof Insat3DL1BIMGDataSource);
        assertEquals(Arrays.asList("IMG_VIS:Count", "IMG_VIS:IMG_VIS_ALBEDO", "IMG_SWIR:Count", "IMG_SWIR:IMG_SWIR_ALBEDO",
                "IMG_MIR:Count", "IMG_MIR:IMG_MIR_TEMP", "IMG_TIR1:Count", "IMG_TIR1:IMG_TIR1_TEMP",
                "IMG_TIR2:Count", "IMG_TIR2:IMG_TIR2_TEMP", "Sun_Elevation:Sun Elevation", "RGB",
                "DayMicrophysics", "NightMicrophysics"), choiceIds(source));
        // the composites select their region on the TIR1 grid, and are smoothed
        List components = source.getDataSelectionComponents(choice(source, "DayMicrophysics"));
        assertEquals(2, components.size());
        assertTrue(components.get(0) instanceof RegionSelection);
        // a calibrated band is smoothed too
        assertEquals(2, source.getDataSelectionComponents(choice(source, "IMG_TIR1:IMG_TIR1_TEMP")).size());

        DataSelection selection = new DataSelection();
        // The box (1, 1, 4, 2) covers columns 1 to 4 of rows 1 and 2. A stride of 2 across and 1
        // down keeps columns 1 and 3, so indices 7, 9, 13 and 15. The last of these has count 15,
        // reads as NaN, and JUnit's float array comparison counts two NaNs as equal.
        selection.putProperty("BOUNDING_BOX", new Rectangle2D.Float(1, 1, 4, 2));
        selection.setGeoSelection(new GeoSelection(null, 2, 1));
        FlatField field = read(source, "IMG_TIR1:IMG_TIR1_TEMP", selection);
        assertArrayEquals(new int[] { 2, 2 }, lengths(field));
        assertArrayEquals(new float[] { tir1(7), tir1(9), tir1(13), tir1(15) }, field.getFloats(false)[0], 0f);
        // Domain samples are grid coordinates, not earth positions. toReference on samples 0 (row
        // 1, column 1) and 3 (row 2, column 3) should give lon 70 + column / 2 and lat 30 - row,
        // that is 70.5, 29 and 71.5, 28.
        float[][] samples = ((GriddedSet) field.getDomainSet()).getSamples();
        double[][] lonlat = ((FunctionType) field.getType()).getDomain().getCoordinateSystem().toReference(
                new double[][] { { samples[0][0], samples[0][3] }, { samples[1][0], samples[1][3] } });
        assertArrayEquals(new double[] { 70.5, 71.5 }, lonlat[0], 1e-3);
        assertArrayEquals(new double[] { 29, 28 }, lonlat[1], 1e-3);
    }

    @Test
    public void rgbOfTwoSizesComesOutOnTheSmallerGrid() throws Exception {
        DataSourceImpl source = open(l1bImager());
        DataSelection selection = new DataSelection();
        // The first channel lies on the 12 x 8 VIS grid and the other two on the 6 x 4 TIR1 grid.
        // The composite is expected on the smaller grid, so VIS is sampled at every second row and
        // column.
        selection.putProperty("RGBCOMPOSITE", new String[] { "IMG_VIS:Count", "IMG_TIR1:Count", "IMG_TIR1:IMG_TIR1_TEMP" });
        FlatField field = read(source, "RGB", selection);
        assertArrayEquals(new int[] { 6, 4 }, lengths(field));
        float[][] values = field.getFloats(false);
        // (row 1, column 2) is VIS (row 2, column 4): index 28
        assertEquals(28 % 16, values[0][8], 0f);
        // At index 8 the TIR1 count is 8, and its temperature tir1(8) is 216.
        assertEquals(8, values[1][8], 0f);
        assertEquals(tir1(8), values[2][8], 0f);
    }

    @Test
    public void dayMicrophysicsTurnsAlbedoIntoReflectance() throws Exception {
        DataSourceImpl source = open(l1bImager());
        float[][] values = read(source, "DayMicrophysics", new DataSelection()).getFloats(false);
        // The expected values rebuild the composite from the file's tables. For i = 9 (row 1,
        // column 3) the sun elevation is 38 degrees, the VIS pixel (row 2, column 6) is index 30
        // with count 14 and albedo 0.7, and the SWIR count is 13, albedo 0.27. Indices 0 and 22
        // land on VIS count 0, so their red is 0.
        double factor = Math.PI * 0.9843 * 0.9843 * 100.0;
        for (int i : new int[] { 0, 9, 22 }) {
            int row = i / 6, column = i % 6;
            // The Sun_Elevation grid holds 30 + 5 row + column. The cosine of 90 minus that is the
            // zenith cosine, which divides red twice and green once.
            double cos_zenith = Math.cos(Math.toRadians(90 - (30 + 5 * row + column)));
            float vis_albedo = 0.05f * ((row * 2 * 12 + column * 2) % 16);
            float swir_albedo = 0.01f + 0.02f * ((i + 4) % 16);
            assertEquals(factor / 159.51166 * vis_albedo * VIS_SAT_RAD / cos_zenith / cos_zenith, values[0][i], 1e-3);
            assertEquals(factor / 20.395575 * swir_albedo * SWIR_SAT_RAD / cos_zenith, values[1][i], 1e-3);
            assertEquals(tir1(i), values[2][i], 0f);
        }
    }

    @Test
    public void ancillaryOnTheLatLonGridUnpackedWithItsUnitOnEveryRead() throws Exception {
        DataSourceImpl source = open(l1bImager());
        // Sun_Elevation has no coordinates attribute: the region preview and the read take Latitude/Longitude
        assertTrue(source.getDataSelectionComponents(choice(source, "Sun_Elevation:Sun Elevation")).get(0) instanceof RegionSelection);
        // the second read comes from the cache
        for (int read = 0; read < 2; read++) {
            FlatField field = read(source, "Sun_Elevation:Sun Elevation", new DataSelection());
            assertEquals("degree", field.getDefaultRangeUnits()[0].toString());
            // row 2, column 3, stored as (value - 20) / 0.01
            assertEquals(30 + 5 * 2 + 3, field.getFloats(false)[0][15], 1e-3f);
        }
    }

    @Test
    public void removingTheSourceDropsItsCachedReads() throws Exception {
        String file = l1bImager();
        DataSourceImpl source = open(file);
        // One read is expected to leave at least one key beginning with the file path in the
        // adapter's static map; doRemove must then drop all of them.
        read(source, "IMG_TIR1:Count", new DataSelection());
        assertTrue(cachedKeysOf(file));
        source.doRemove();
        assertFalse(cachedKeysOf(file));
    }

    private static boolean cachedKeysOf(String file) throws Exception {
        // Reaches the private static map by reflection, so renaming that field in Insat3DL1Adapter
        // makes this helper throw NoSuchFieldException.
        Field map = Insat3DL1Adapter.class.getDeclaredField("variable_values_map");
        map.setAccessible(true);
        for (Object key : ((HashMap) map.get(null)).keySet()) {
            // Keys are matched by a prefix of their toString, so the check depends on cache keys
            // starting with the file path.
            if (key.toString().startsWith(file)) {
                return true;
            }
        }
        return false;
    }

    /** MWIR n count = (index + n) % 16, its BT = 200 + 10 n + count; on lat 20 - row, lon 80 + column. */
    private String l1bSounder() throws Exception {
        // Sounder channels only for n = 1, 2, 3 and 5, each with its own table 200 + 10 n + count,
        // on a 4 x 3 grid.
        ProductFile file = new ProductFile(folder.getRoot(), "3DSND_31MAR2016_0900_L1B.h5", "SOUNDER", "L1B", "31MAR2016", "0900")
                .dim("time", 1).dim("Y", 3).dim("X", 4).dim("GreyCount", 16)
                .scaled("Latitude", "Y X", grid(4, 3, 20f, -1f, 0f), "degrees_north", "Latitude")
                .scaled("Longitude", "Y X", grid(4, 3, 80f, 0f, 1f), "degrees_east", "Longitude");
        for (int n : new int[] { 1, 2, 3, 5 }) {
            file.band("SND_MWIR" + n, "time Y X", counts(12, n), "Latitude Longitude")
                    .lut("SND_MWIR" + n + "_TEMP", table(200 + 10 * n, 1), "K");
        }
        return file.write();
    }

    /**
     * For example, mwir(2, 5) has count 7 and BT 227; count 15 is expected to read as missing.
     */
    private static float mwir(int n, int index) {
        int count = (index + n) % 16;
        return (count == 15) ? Float.NaN : 200 + 10 * n + count;
    }

    @Test
    public void sounderBandOnItsLonLatGridAndAirMass() throws Exception {
        DataSourceImpl source = open(l1bSounder());
        assertTrue(choiceIds(source).contains("AirMass"));
        assertTrue(source.getDataSelectionComponents(choice(source, "AirMass")).get(0) instanceof RegionSelection);
        // no smoothing on the sounder's lon/lat grid
        assertEquals(1, source.getDataSelectionComponents(choice(source, "SND_MWIR2:SND_MWIR2_TEMP")).size());
        assertTrue(source.getDataSelectionComponents(choice(source, "RGB")).get(0) instanceof RGBChannelCombination);
        // Index 5 is row 1, column 1. The sounder's domain samples are longitude and latitude
        // themselves, 81 and 19, with no coordinate system step like the imager's.
        FlatField field = read(source, "SND_MWIR2:SND_MWIR2_TEMP", new DataSelection());
        assertArrayEquals(new int[] { 4, 3 }, lengths(field));
        assertEquals(mwir(2, 5), field.getFloats(false)[0][5], 0f);
        float[][] lonlat = ((GriddedSet) field.getDomainSet()).getSamples();
        assertEquals(81f, lonlat[0][5], 1e-3f);
        assertEquals(19f, lonlat[1][5], 1e-3f);

        // AirMass is expected as MWIR5 - MWIR3, MWIR2 - MWIR1 and MWIR5. At index 0 that is 255 -
        // 233 = 22, 222 - 211 = 11 and 255; index 6 gives 22, 11 and 261.
        float[][] airmass = read(source, "AirMass", new DataSelection()).getFloats(false);
        for (int i : new int[] { 0, 6 }) {
            assertEquals(mwir(5, i) - mwir(3, i), airmass[0][i], 1e-4f);
            assertEquals(mwir(2, i) - mwir(1, i), airmass[1][i], 1e-4f);
            assertEquals(mwir(5, i), airmass[2][i], 0f);
        }
    }

    @Test
    public void eachRegistryEntryMatchesItsProductOnly() throws Exception {
        // Each row pairs a descriptor id with a file name of the product it should accept.
        String[][] products = {
            { "INSAT3D.L1B.IMG", "3DIMG_31MAR2016_0900_L1B_STD.h5" },
            { "INSAT3D.L1B.SND", "3DSND_31MAR2016_0900_L1B.h5" },
            { "INSAT3D.L1C.IMG", "3DIMG_31MAR2016_0900_L1C_ASIA_MER.h5" },
            { "INSAT3D.L2B.IMG", "3DIMG_31MAR2016_0900_L2B_CMK.h5" },
            { "INSAT3D.L2B.SND", "3DSND_31MAR2016_0900_L2B_SA1.h5" } };
        List<DataSourceDescriptor> descriptors = Insat3DExample.readDescriptors();
        assertEquals(products.length, descriptors.size());
        for (DataSourceDescriptor descriptor : descriptors) {
            assertTrue(DataSourceImpl.class.isAssignableFrom(descriptor.getFactory()));
            for (String[] product : products) {
                // Pattern.matches needs the whole lower-cased name to match, so each descriptor
                // must accept exactly the one file paired with its id and reject the other four.
                boolean matches = Pattern.matches(descriptor.getPatterns(), product[1].toLowerCase());
                assertEquals(descriptor.getId() + " on " + product[1], product[0].equals(descriptor.getId()), matches);
            }
        }
    }
}
