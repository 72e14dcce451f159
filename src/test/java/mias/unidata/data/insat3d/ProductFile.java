/*
 * Builds small netCDF-3 files that look like INSAT-3D products for the tests, and gives helpers to
 * open them and search the results. A ProductFile is filled by chained calls (global, dim, and var
 * with its band, lut and scaled forms) while the writer is still in define mode. Each var also
 * queues its values, and write must come last: it ends define mode, writes the queued arrays in
 * the order var was called, and closes the file. The static helpers build grid, count and table
 * arrays, open paths through Insat3DExample's data source, find data choices by id and walk Swing
 * trees.
 */
package mias.unidata.data.insat3d;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mias.example.Insat3DExample;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.unidata.data.DataSourceImpl;

/**
 * Writes a tiny INSAT-3D product as netCDF-3, with the global attributes the
 * plug-in reads; and helpers the tests share.
 */
class ProductFile {

    /**
     * Stays in define mode until write calls create, so global, dim and var must all be called
     * before write.
     */
    private final NetcdfFileWriter writer;
    /**
     * The LinkedHashMap keeps the order in which var was called, and write goes through the
     * variables in that order.
     */
    private final Map<Variable, Array> values = new LinkedHashMap<Variable, Array>();
    final String path;

    /** A product named name (its HDF_PRODUCT_FILE_NAME too), acquired at ddMMMyyyy HHmm. */
    ProductFile(File dir, String name, String sensor, String level, String date, String time) throws IOException {
        // The file on disk and the HDF_PRODUCT_FILE_NAME attribute get the same name.
        this(dir, name, name, sensor, level, date, time);
    }

    ProductFile(File dir, String fileName, String productName, String sensor, String level, String date,
            String time) throws IOException {
        path = new File(dir, fileName).getAbsolutePath();
        writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, path);
        global("SATELLITE_NAME", "INSAT-3D");
        global("SENSOR_NAME", sensor);
        // A level starting with "L2", such as "L2B", gives GEOPHYSICAL. Any other level, such as
        // "L1B", gives STANDARD.
        global("PRODUCT_TYPE", level.startsWith("L2") ? "GEOPHYSICAL" : "STANDARD");
        global("HDF_PRODUCT_FILE_NAME", productName);
        global("ACQUISITION_DATE", date);
        global("ACQUISITION_TIME_IN_GMT", time);
        global("PROCESSING_LEVEL", level);
        // The time must be HHmm. For "0530" the start is date + "T05:30:00" and the end is date +
        // "T05:26:00". A time shorter than two characters makes substring throw.
        global("Acquisition_Start_Time", date + "T" + time.substring(0, 2) + ":" + time.substring(2) + ":00");
        global("Acquisition_End_Time", date + "T" + time.substring(0, 2) + ":26:00");
    }

    ProductFile global(String name, Object value) {
        // A null group means the root group, so the attribute is global.
        writer.addGroupAttribute(null, attribute(name, value));
        return this;
    }

    ProductFile dim(String name, int length) {
        // A dimension must be added here before any var, band, lut or scaled call names it.
        writer.addDimension(null, name, length);
        return this;
    }

    /** A variable over the named dimensions, its values (a 1D java array) and attributes as name, value pairs. */
    ProductFile var(String name, DataType type, String dims, Object storage, Object... attributes) {
        // dims is a space-separated list of dimension names already added by dim, in order from
        // slowest to fastest varying.
        Variable var = writer.addVariable(null, name, type, dims);
        // Attributes are read in name, value pairs. An odd count makes attributes[i + 1] throw,
        // and a name that is not a String throws ClassCastException.
        for (int i = 0; i < attributes.length; i += 2) {
            writer.addVariableAttribute(var, attribute((String) attributes[i], attributes[i + 1]));
        }
        // storage becomes the data for the variable's shape. Its element type must match type, and
        // it should hold as many elements as the dimension lengths multiply to.
        values.put(var, Array.factory(type, var.getShape(), storage));
        return this;
    }

    /** A band of counts with what the L1 info reads. */
    ProductFile band(String name, String dims, short[] counts, String coordinates) {
        // long_name drops the first four characters of name, so "IMG_TIR1" gives "TIR1 Count", and
        // a shorter name throws. Every band gets the same wavelength, bandwidth and fill, whatever
        // its name.
        return var(name, DataType.SHORT, dims, counts, "long_name", name.substring(4) + " Count",
                "central_wavelength", 10.8, "bandwidth", 1.0, "wavelength_unit", "micron",
                "_FillValue", (short) 1023, "BITS_PER_PIXEL", 10, "coordinates", coordinates);
    }

    /** A calibration look-up table over the "GreyCount" dimension. */
    ProductFile lut(String name, float[] table, String units) {
        // Needs a "GreyCount" dimension added first, of length 16 when the table comes from
        // table().
        return var(name, DataType.FLOAT, "GreyCount", table, "units", units, "_FillValue", 999f);
    }

    /** Scaled shorts: (value - 20) / 0.01, fill -999 for NaN. */
    ProductFile scaled(String name, String dims, float[] values, String units, String long_name) {
        short[] raw = new short[values.length];
        for (int i = 0; i < raw.length; i++) {
            // Each value is stored as round((v - 20) / 0.01), so 25.5 becomes 550, which reads
            // back as 550 * 0.01 + 20 = 25.5. NaN becomes the fill -999. Values must lie between
            // about -307.68 and 347.67 so the result fits in a short.
            raw[i] = Float.isNaN(values[i]) ? -999 : (short) Math.round((values[i] - 20f) / 0.01f);
        }
        return var(name, DataType.SHORT, dims, raw, "scale_factor", 0.01f, "add_offset", 20f,
                "_FillValue", (short) -999, "units", units, "long_name", long_name);
    }

    String write() throws IOException, InvalidRangeException {
        // create ends define mode and writes the header, after which no attribute, dimension or
        // variable can be added.
        writer.create();
        for (Map.Entry<Variable, Array> entry : values.entrySet()) {
            writer.write(entry.getKey(), entry.getValue());
        }
        writer.close();
        return path;
    }

    /**
     * Integer, Float, Double and Short values keep their own numeric type; for example, (short)
     * 1023 gives a short attribute. Anything else, such as a float[], becomes an array attribute.
     */
    private static Attribute attribute(String name, Object value) {
        if (value instanceof String) {
            return new Attribute(name, (String) value);
        } else if (value instanceof Number) {
            return new Attribute(name, (Number) value);
        }
        return new Attribute(name, Array.factory(value));
    }

    /** lat or lon of a grid: start + row * row_step + column * column_step. */
    static float[] grid(int width, int height, float start, float row_step, float column_step) {
        float[] values = new float[width * height];
        for (int i = 0; i < values.length; i++) {
            // Row is i / width and column is i % width. With width 3, i = 4 gives row 1 and column
            // 1, so the value is start + row_step + column_step.
            values[i] = start + (i / width) * row_step + (i % width) * column_step;
        }
        return values;
    }

    static short[] counts(int length, int first) {
        short[] counts = new short[length];
        for (int i = 0; i < length; i++) {
            // Counts cycle through 0 to 15. With first 14 and length 4 they are 14, 15, 0, 1, and
            // count 15 meets the fill entry of table().
            counts[i] = (short) ((first + i) % 16);
        }
        return counts;
    }

    /** A look-up table of 16 entries, entry c = start + c * step, entry 15 the fill value. */
    static float[] table(float start, float step) {
        float[] table = new float[16];
        for (int c = 0; c < 16; c++) {
            // With start 200 and step 0.5, entry 3 is 201.5, while entry 15 is always the fill
            // value 999.
            table[c] = (c == 15) ? 999f : start + c * step;
        }
        return table;
    }

    /** Opens the files with the data source that the plug-in's registry names, as IDV does. */
    static DataSourceImpl open(String... paths) throws Exception {
        List files = new ArrayList();
        for (String path : paths) {
            files.add(path);
        }
        return Insat3DExample.createDataSource(files);
    }

    static List<String> choiceIds(DataSourceImpl source) {
        List<String> ids = new ArrayList<String>();
        // The first call to getDataChoices on a source makes its choices through
        // doMakeDataChoices.
        for (Object choice : source.getDataChoices()) {
            ids.add(((ucar.unidata.data.DataChoice) choice).getId().toString());
        }
        return ids;
    }

    static ucar.unidata.data.DirectDataChoice choice(DataSourceImpl source, String id) {
        for (Object choice : source.getDataChoices()) {
            // A choice matches only when its id object equals the given string.
            if (((ucar.unidata.data.DataChoice) choice).getId().equals(id)) {
                return (ucar.unidata.data.DirectDataChoice) choice;
            }
        }
        // Fails the test with the missing id in the message, instead of returning null.
        throw new AssertionError("no field " + id);
    }

    /** The components of a class in a Swing tree, in tree order. */
    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The root is checked before its children, and children are searched depth-first, so
        // matches come in pre-order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
