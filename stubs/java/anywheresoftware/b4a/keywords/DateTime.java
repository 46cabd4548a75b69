// Stand-in for the IDE runtime's DateTime keyword.
package anywheresoftware.b4a.keywords;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateTime {
    public static final long TicksPerMinute = 60 * 1000;
    private static TimeZone zone = TimeZone.getDefault();

    public static long getNow() {
        return System.currentTimeMillis();
    }

    /** The offset from GMT, in hours. */
    public static void SetTimeZone(double offset) {
        zone = new SimpleTimeZone((int) (offset * 3600 * 1000), "GMT");
    }

    /**
     * Fixed patterns here, unlike the runtime, whose DateTime.DateFormat and TimeFormat can be
     * set.
     */
    public static String Date(long ticks) {
        return format("MM/dd/yyyy", ticks);
    }

    public static String Time(long ticks) {
        return format("HH:mm:ss", ticks);
    }

    private static String format(String pattern, long ticks) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f.format(new java.util.Date(ticks));
    }
}
