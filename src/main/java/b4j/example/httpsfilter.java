/*
 * Filter that lets secure requests through and answers plain ones with a redirect to the same
 * address on the server's SSL port. Returning true lets the request continue, and false stops it.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.object.JServlet;

import java.lang.reflect.Method;
import java.util.HashMap;

public class httpsfilter extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public static HashMap<String, Method> htSubs;

    /**
     * Makes the BA context once per instance and shares the reflected sub table, then runs
     * _class_globals.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new StandardBA("b4j.example", "b4j.example.httpsfilter", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", httpsfilter.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

public Common __c = null;
public b4j.example.main _main = null;
public b4j.example.cloudonly _cloudonly = null;
public b4j.example.webutils _webutils = null;
public b4j.example.config _config = null;
public b4j.example.httputils2service _httputils2service = null;
public String  _class_globals() throws Exception{
return "";
}
// Redirects plain http requests to the https port.
public boolean  _filter(JServlet.ServletRequestWrapper _req,JServlet.ServletResponseWrapper _resp) throws Exception{
String _url = "";
if (_req.getSecure()) { 
return __c.True;};
_url = _req.getFullRequestURI().replace("http:","https:");
_url = _url.replaceFirst(":"+BA.NumberToString(_main._server.getPort())+"/",":"+BA.NumberToString(_main._server.getSslPort())+"/");
_resp.SendRedirect(_url);
return __c.False;
}
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
