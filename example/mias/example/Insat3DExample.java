/*
 * The start of the plug-in: this example stands in for IDV, the host program, and does its part.
 * It opens product files with the data source that the plug-in's datasource.xml names for them,
 * prints the description and the fields, and reads one field as IDV would display it.
 */
package mias.example;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ucar.unidata.data.DataChoice;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSelectionComponent;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.data.DataSourceImpl;
import ucar.unidata.data.DirectDataChoice;
import ucar.unidata.data.GeoLocationInfo;
import ucar.unidata.data.GeoSelection;

import visad.CoordinateSystem;
import visad.DateTime;
import visad.FieldImpl;
import visad.FlatField;
import visad.FunctionType;
import visad.Gridded1DDoubleSet;
import visad.GriddedSet;
import visad.MathType;
import visad.RealTupleType;
import visad.RealType;
import visad.Unit;

/**
 * The command line picks the files and optionally one field and its selection; main,
 * createDataSource and readDescriptors then find the data source that the registry assigns to the
 * first file's name, and printField summarises each time step of the field read.
 */
public class Insat3DExample {

    /** The plug-in's data source registry. */
    public static final String DATASOURCE_XML = "/mias/unidata/data/insat3d/datasource.xml";

    private static final String USAGE =
            "usage: Insat3DExample [-field ID [-select] [-stride N] [-latlon N,W,S,E]] FILE...";

    /**
     * Options and file names may come in any order; each option that takes a value consumes the
     * next argument.
     */
    public static void main(String[] args) throws Exception {
        List files = new ArrayList();
        String field = null;
        boolean select = false;
        int stride = -1;
        GeoLocationInfo latlon_box = null;
        for (int i = 0; i < args.length; i++) {
            // An option that needs a value but ends the argument list fails its length test, so it
            // falls through to the "-" branch and exits with the usage text; "-field" alone gives
            // the usage, not a null field.
            if (args[i].equals("-field") && i + 1 < args.length) {
                field = args[++i];
            } else if (args[i].equals("-select")) {
                select = true;
            } else if (args[i].equals("-stride") && i + 1 < args.length) {
                // A non-numeric stride throws NumberFormatException; the default of -1 leaves the
                // stride unset.
                stride = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-latlon") && i + 1 < args.length) {
                // The value must hold four comma-separated numbers, passed on in the order typed;
                // with fewer parts the array index throws.
                String[] nwse = args[++i].split(",");
                latlon_box = new GeoLocationInfo(Double.parseDouble(nwse[0]), Double.parseDouble(nwse[1]),
                        Double.parseDouble(nwse[2]), Double.parseDouble(nwse[3]));
            } else if (args[i].startsWith("-")) {
                exit(USAGE);
            } else {
                // Absolute paths let the data source open the files whatever the working directory
                // is.
                files.add(new File(args[i]).getAbsolutePath());
            }
        }
        if (files.isEmpty()) {
            exit("No product file given. " + USAGE);
        }
        // Only the first file's name picks the data source, but every file given is handed to it.
        DataSourceImpl dataSource = createDataSource(files);
        if (null == dataSource) {
            exit("No data source of the plug-in opens " + new File((String) files.get(0)).getName());
        }
        System.out.println(dataSource.getFullDescription());
        System.out.println();
        System.out.println("Fields (id | name | description):");
        DataChoice dataChoice = null;
        // Every choice is printed; the one whose id equals the requested field is kept, and when
        // no field was asked for, equals(null) is false, so none is kept.
        for (Object choice : dataSource.getDataChoices()) {
            DataChoice dc = (DataChoice) choice;
            System.out.println("  " + dc.getId() + " | " + dc.getName() + " | " + dc.getDescription());
            if (dc.getId().equals(field)) {
                dataChoice = dc;
            }
        }
        // Without -field the run only lists the description and the fields.
        if (null == field) {
            return;
        }
        if (null == dataChoice) {
            exit("The data source lists no field " + field);
        }

        DataSelection dataSelection = new DataSelection();
        // With only "-stride 4" this makes GeoSelection(null, 4, 4); with only a box the stride -1
        // is passed for both directions.
        if (stride > 0 || null != latlon_box) {
            dataSelection.setGeoSelection(new GeoSelection(latlon_box, stride, stride));
        }
        List components = dataSource.getDataSelectionComponents(dataChoice);
        // The dialog shows each selection component as a tab; Cancel or closing the dialog exits
        // with status 1.
        if (select && !components.isEmpty()) {
            JTabbedPane tabs = new JTabbedPane();
            for (Object component : components) {
                tabs.addTab(((DataSelectionComponent) component).getName(),
                        ((DataSelectionComponent) component).getContents());
            }
            if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(null, tabs, "Select " + field,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
                exit("Selection cancelled");
            }
        }
        // Components apply their settings whether or not the dialog was shown, so their default
        // settings reach the selection too.
        for (Object component : components) {
            ((DataSelectionComponent) component).applyToDataSelection(dataSelection);
        }

        // The casts expect a DirectDataChoice whose data is a time sequence with a
        // Gridded1DDoubleSet domain holding one FlatField per time.
        FieldImpl data = (FieldImpl) ((DirectDataChoice) dataChoice).getData(dataSelection);
        double[] times = ((Gridded1DDoubleSet) data.getDomainSet()).getDoubles()[0];
        for (int t = 0; t < data.getLength(); t++) {
            System.out.println();
            // Times are seconds since 1970, scaled to the milliseconds Date takes: 1.5e9 s becomes
            // 1.5e12 ms.
            System.out.println("Time " + new DateTime(new Date((long) (times[t] * 1000))));
            printField((FlatField) data.getSample(t));
        }
        // System.exit ends the JVM even while non-daemon threads, such as the Swing event thread
        // started by the dialog, are still running.
        System.exit(0);
    }

    /**
     * Creates the data source of the registry entry whose patterns match the
     * first file's lower-cased name, as IDV does.
     */
    public static DataSourceImpl createDataSource(List files) throws Exception {
        // Lower-casing means letters in the registry patterns only match when written in lower
        // case, and Pattern.matches needs the whole name to match.
        String name = new File((String) files.get(0)).getName().toLowerCase();
        // Entries are tried in the order of the registry file, and the first matching pattern
        // wins.
        for (DataSourceDescriptor descriptor : readDescriptors()) {
            for (String pattern : descriptor.getPatterns().split(",")) {
                if (Pattern.matches(pattern.trim(), name)) {
                    // The factory class needs a public (DataSourceDescriptor, List, Hashtable)
                    // constructor, as the plug-in's data sources have; otherwise getConstructor
                    // throws NoSuchMethodException, and a failure inside the constructor arrives
                    // wrapped in InvocationTargetException.
                    Constructor constructor = descriptor.getFactory().getConstructor(
                            DataSourceDescriptor.class, List.class, Hashtable.class);
                    return (DataSourceImpl) constructor.newInstance(descriptor, files, new Hashtable());
                }
            }
        }
        // No match gives null, which main reports and exits on.
        return null;
    }

    /** The entries of the plug-in's datasource.xml. */
    public static List<DataSourceDescriptor> readDescriptors() throws Exception {
        // A missing resource yields a null stream, on which parse throws IllegalArgumentException.
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Insat3DExample.class.getResourceAsStream(DATASOURCE_XML))
                .getElementsByTagName("datasource");
        List<DataSourceDescriptor> descriptors = new ArrayList<DataSourceDescriptor>();
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            // Class.forName loads each factory class as the registry is read, so an entry naming a
            // class not on the classpath fails the whole read with ClassNotFoundException.
            descriptors.add(new DataSourceDescriptor(entry.getAttribute("id"), entry.getAttribute("label"),
                    Class.forName(entry.getAttribute("factory")), entry.getAttribute("patterns")));
        }
        return descriptors;
    }

    /**
     * Prints the grid size, the value range of each range component with its missing count, and
     * where the first and last grid points lie.
     */
    private static void printField(FlatField field) throws Exception {
        GriddedSet domain = (GriddedSet) field.getDomainSet();
        StringBuilder size = new StringBuilder();
        // Lengths {1000, 800} print as "1000 x 800".
        for (int length : domain.getLengths()) {
            size.append((size.length() > 0) ? " x " : "").append(length);
        }
        System.out.println("  grid: " + size);

        MathType[] range = ((RealTupleType) ((FunctionType) field.getType()).getRange()).getComponents();
        Unit[] units = field.getDefaultRangeUnits();
        float[][] values = field.getFloats(false);
        for (int c = 0; c < range.length; c++) {
            // NaN doubles as "nothing seen yet", so a component whose values are all missing
            // prints min and max as NaN.
            float min = Float.NaN, max = Float.NaN;
            int missing = 0;
            for (float value : values[c]) {
                if (Float.isNaN(value)) {
                    missing++;
                } else {
                    min = Float.isNaN(min) ? value : Math.min(min, value);
                    max = Float.isNaN(max) ? value : Math.max(max, value);
                }
            }
            // The field's own unit is preferred; the RealType's default unit covers a null array
            // or entry.
            Unit unit = (null != units && null != units[c]) ? units[c] : ((RealType) range[c]).getDefaultUnit();
            System.out.println("  " + ((RealType) range[c]).getName() + " [" + unit + "]: min " + min
                    + ", max " + max + ", missing " + missing + " of " + values[c].length);
        }

        RealTupleType domainType = ((FunctionType) field.getType()).getDomain();
        CoordinateSystem cs = domainType.getCoordinateSystem();
        float[][] samples = domain.getSamples();
        // Index 0 and length - 1 are the first and last samples, the opposite corners of a gridded
        // domain; with a single sample both lines print the same point.
        int last = domain.getLength() - 1;
        for (int point : new int[] { 0, last }) {
            // Each point is shaped [dimension][1], one sample, as toReference takes it.
            double[][] value = new double[samples.length][1];
            for (int d = 0; d < samples.length; d++) {
                value[d][0] = samples[d][point];
            }
            // Without a coordinate system the raw grid values are printed under the domain's own
            // component names.
            double[][] location = (null == cs) ? value : cs.toReference(value);
            RealTupleType reference = (null == cs) ? domainType : cs.getReference();
            StringBuilder where = new StringBuilder();
            for (int d = 0; d < location.length; d++) {
                where.append((d > 0) ? ", " : "").append(reference.getComponent(d)).append(" ")
                        .append((float) location[d][0]);
            }
            System.out.println("  " + ((point == 0) ? "first" : "last") + " grid point: " + where);
        }
    }

    private static void exit(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
