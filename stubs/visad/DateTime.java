/* Stand-in for VisAD's visad.DateTime (VisAD is served by no registry): seconds since 1970 UTC,
   parsed with a pattern and time zone and printed with the pattern that setFormatPattern sets. */
package visad;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTime extends Real {

    private static String formatPattern = "yyyy-MM-dd HH:mm:ss'Z'";

    public DateTime(Date date) {
        // The value is seconds since 1970, but the unit is plain seconds, whereas VisAD's DateTime
        // carries a unit of seconds since the epoch.
        super(RealType.Time, date.getTime() / 1000.0, CommonUnit.second);
    }

    public static DateTime createDateTime(String dateString, String format, TimeZone timezone)
            throws VisADException {
        SimpleDateFormat parser = new SimpleDateFormat(format, java.util.Locale.US);
        parser.setTimeZone(timezone);
        try {
            return new DateTime(parser.parse(dateString));
        } catch (java.text.ParseException ex) {
            throw new VisADException("DateTime: can't parse \"" + dateString + "\" as " + format);
        }
    }

    public static void setFormatPattern(String pattern) {
        formatPattern = pattern;
    }

    public static Gridded1DDoubleSet makeTimeSet(DateTime[] times) throws VisADException {
        double[][] values = new double[1][times.length];
        for (int i = 0; i < times.length; i++) {
            values[0][i] = times[i].getValue();
        }
        return new Gridded1DDoubleSet(RealType.Time, values, times.length);
    }

    public String toString() {
        SimpleDateFormat formatter = new SimpleDateFormat(formatPattern, java.util.Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date((long) (getValue() * 1000.0)));
    }
}
