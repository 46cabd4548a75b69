/*
 * Serves the tail of the nohup.out log in config._apppath as a gzip-compressed HTTP body.
 * _initialize must run first: it builds the BA context and shares the reflected sub table across
 * instances. _handle can then be called per request, while callSub never dispatches by name.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.randomaccessfile.CompressedStreams;
import anywheresoftware.b4j.object.JServlet;

import java.lang.reflect.Method;
import java.util.HashMap;

public class stats extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public static HashMap<String, Method> htSubs;

    private void innerInitialize(BA ba) throws Exception {
        // The BA context is built only on the first initialize of this instance, and the reflected
        // sub table is loaded once per class and then reused.
        if (this.ba == null) {
            this.ba = new StandardBA("b4j.example", "b4j.example.stats", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", stats.class).invoke(this, new Object[]{null});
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
String _data = "";
CompressedStreams _cs = null;
byte[] _out = null;
// Set before any body bytes are written, because headers cannot change once output starts; it
// tells the client that the body is gzip data.
_resp.SetHeader("Content-Encoding","gzip");
_data = File.ReadString(config._apppath,"nohup.out");
// only the last 10000 characters of the log are sent
if (_data.length()>10000) { 
// A 25000-character log keeps characters 15000 to 24999. The limit counts characters, so the UTF-8
// byte count sent can exceed 10000.
_data = _data.substring((int) (_data.length()-10000));
 };
_cs = new CompressedStreams();
_out = _cs.CompressBytes(_data.getBytes("UTF8"),"gzip");
_resp.getOutputStream().WriteBytes(_out,(int) (0),_out.length);
return "";
}
public String _initialize(BA ba) throws Exception{
innerInitialize(ba);
return "";
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
