// Stand-in for the IDE runtime's BA: it finds a module's subs by name and calls them.
package anywheresoftware.b4a;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BA {
    /** The calls that the message loop (Common.StartMessageLoop) runs, in order. */
    public static final BlockingQueue<Runnable> loop = new LinkedBlockingQueue<>();
    public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();
    public HashMap<String, Method> htSubs;
    public final String packageName;
    private final Object target;
    private Exception lastException;

    protected BA(String packageName, Object target) {
        this.packageName = packageName;
        this.target = target;
    }

    public interface SubDelegator {
        Object SubNotFound = new Object();

        Object callSub(String sub, Object sender, Object[] args) throws Exception;
    }

    public interface IterableList {
        int getSize();

        Object Get(int index);
    }

    /** Keys each method whose name starts with "_" by the rest of its name, lower-cased. */
    public void loadHtSubs(Class<?> cls) {
        htSubs = new HashMap<>();
        for (Method m : cls.getMethods()) {
            if (m.getName().startsWith("_"))
                htSubs.put(m.getName().substring(1).toLowerCase(), m);
        }
    }

    /** Calls the sub of that name on the target (a static module when it is null); null when there is none. */
    public Object raiseEvent(Object sender, String event, Object... params) {
        Method m = htSubs.get(event.toLowerCase());
        if (m == null)
            return null;
        try {
            return m.invoke(target, params);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
        return raiseEvent(sender, event, params);
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        return false;
    }

    public void setLastException(Exception e) {
        lastException = e;
    }

    public Exception getLastException() {
        return lastException;
    }

    public static void printException(Throwable t, boolean notUsed) {
        t.printStackTrace();
    }

    /** Stands in for a hidden string: the bytes are not read; the placeholder is the number, at least 6 digits. */
    public static String __b(byte[] bytes, int number) {
        return String.format("%06d", number);
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public static String NumberToString(long n) {
        return String.valueOf(n);
    }

    public static double ObjectToNumber(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o).trim());
    }

    public static int switchObjectToInt(Object test, Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(test))
                return i;
        }
        return -1;
    }

    public static String TypeToString(Object o, boolean notUsed) {
        StringBuilder sb = new StringBuilder("[");
        for (java.lang.reflect.Field f : o.getClass().getFields()) {
            try {
                sb.append(sb.length() > 1 ? ", " : "").append(f.getName()).append('=').append(f.get(o));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return sb.append(']').toString();
    }
}
