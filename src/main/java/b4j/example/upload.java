/*
 * Provides a servlet-style _handle that reads nothing from the request and writes nothing to the
 * response, plus the standard BA setup that _initialize runs.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.object.JServlet;

import java.lang.reflect.Method;
import java.util.HashMap;

public class upload extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Shared by all instances; it is null until the first _initialize of any instance fills it.
     */
    public static HashMap<String, Method> htSubs;

    private void innerInitialize(BA ba) throws Exception {
        // A context is created once per instance. Later _initialize calls skip this block but
        // still rerun the globals step below.
        if (this.ba == null) {
            this.ba = new StandardBA("b4j.example", "b4j.example.upload", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", upload.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

    public Common __c = null;
    public main _main = null;
    public cloudonly _cloudonly = null;
    public webutils _webutils = null;
    public config _config = null;
    public httputils2service _httputils2service = null;

public String _class_globals() throws Exception{
return "";
}
public String _handle(JServlet.ServletRequestWrapper _req,JServlet.ServletResponseWrapper _resp) throws Exception{
return "";
}
public String  _initialize(BA ba) throws Exception{
innerInitialize(ba);
return "";
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// The sender is recorded for the runtime, and SubNotFound is returned whatever the sub name.
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
