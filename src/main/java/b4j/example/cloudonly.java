/*
 * A static module with no behaviour of its own. Its static block registers the module's subs with
 * a shared BA and, only in shell mode, raises the SHELL and CREATE events. Both of its subs return
 * empty strings.
 */
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;

public class cloudonly {
public static cloudonly mostCurrent = new cloudonly();
public static BA ba = new StandardBA("b4j.example", "b4j.example.cloudonly", null);
 static { 

        ba.loadHtSubs(cloudonly.class);
    // Shell mode is detected from the class name of the runtime BA, so these events fire only
    // under a ShellBA.
    if (ba.getClass().getName().endsWith("ShellBA")) {
		
	    ba.raiseEvent2(null, true, "SHELL", false);
		ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.cloudonly", ba);
	}
	}

public static anywheresoftware.b4a.keywords.Common __c = null;
public static b4j.example.main _main = null;
public static b4j.example.webutils _webutils = null;
public static b4j.example.config _config = null;
public static b4j.example.httputils2service _httputils2service = null;
public static Class<?> getObject() {
return cloudonly.class;
}
public static String  _resetstate() throws Exception{
return "";
}
public static String _process_globals() throws Exception{
return "";
}
}
