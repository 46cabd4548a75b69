// Stand-in for the IDE runtime's keywords: logging, number formats, collections and the message loop.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Common {
    public static final boolean True = true;
    public static final boolean False = false;
    public static final Object Null = null;
    public static final String CRLF = "\n";
    public static final File File = new File();
    public static final DateTime DateTime = new DateTime();
    public static final Regex Regex = new Regex();

    public static void Log(String message) {
        System.out.println(message);
    }

    public static void LogDebug(String message) {
        Log(message);
    }

    public static String NumberFormat(double number, int minimumIntegers, int maximumFractions) {
        return NumberFormat2(number, minimumIntegers, maximumFractions, 0, true);
    }

    public static String NumberFormat2(double number, int minimumIntegers, int maximumFractions, int minimumFractions, boolean groupingUsed) {
        java.text.NumberFormat f = java.text.NumberFormat.getInstance(Locale.US);
        f.setMinimumIntegerDigits(minimumIntegers);
        f.setMaximumFractionDigits(maximumFractions);
        f.setMinimumFractionDigits(minimumFractions);
        f.setGroupingUsed(groupingUsed);
        return f.format(number);
    }

    public static long Round(double number) {
        return Math.round(number);
    }

    public static boolean Not(boolean value) {
        return !value;
    }

    public static List ArrayToList(Object[] array) {
        List list = new List();
        list.setObject(new ArrayList<>(Arrays.asList(array)));
        return list;
    }

    /** Keys and values alternate. */
    public static Map createMap(Object[] keysAndValues) {
        Map map = new Map();
        map.Initialize();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.Put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The code only uses the default format, the value as text. */
    public static String SmartStringFormatter(String format, Object value) {
        // The format argument is ignored in this stub, unlike the real runtime, where a format
        // such as a number pattern or "xml" changes how the value is written.
        return BA.ObjectToString(value);
    }

    public static String GetSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static Exception LastException(BA ba) {
        return ba.getLastException();
    }

    public static void ExitApplication() {
        System.exit(0);
    }

    /** Runs the queued calls on this thread for as long as the program lives. */
    public static void StartMessageLoop(BA ba) throws InterruptedException {
        while (true) {
            try {
                BA.loop.take().run();
            } catch (RuntimeException e) {
                BA.printException(e, true);
            }
        }
    }

    /** Queues a call of the sub on a static module (its class) or on a class instance. */
    public static void CallSubDelayed2(BA ba, Object component, String sub, Object argument) throws Exception {
        BA target = component instanceof Class ? (BA) ((Class<?>) component).getField("ba").get(null) : ((B4AClass.ImplB4AClass) component).ba;
        BA.loop.add(() -> target.raiseEvent(component, sub, argument));
    }
}
