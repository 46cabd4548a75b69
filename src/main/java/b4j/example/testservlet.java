/*
 * Builds an HTML diagnostics page: a header from config._testhtml with the version and current
 * time filled in, then the keystore certificate CN, the SSL port, the version tag of each .h file
 * and the size and modified time of each .a file in config._libsdir. The header is written to the
 * response first. The rest is gathered in a StringBuilder and written once at the end. _initialize
 * must run before _handle.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JServlet;

import java.lang.reflect.Method;
import java.util.HashMap;

public class testservlet extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public static HashMap<String, Method> htSubs;

    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new StandardBA("b4j.example", "b4j.example.testservlet", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", testservlet.class).invoke(this, new Object[]{null});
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
public String  _handle(JServlet.ServletRequestWrapper _req,JServlet.ServletResponseWrapper _resp) throws Exception{
StringBuilderWrapper _sb = null;
shellutils _shell = null;
StringBuilderWrapper _out = null;
boolean _success = false;
String _keyoutput = "";
int _pos = 0;
Regex.MatcherWrapper _m = null;
List _listofh = null;
int _hcount = 0;
int _index = 0;
String _name = "";
String _content = "";
List _lista = null;
int _acount = 0;
long _modified = 0L;
_resp.setCharacterEncoding("UTF8");
_resp.setContentType("text/html");
// Content type and charset are set above, before this first write, so they apply to the whole
// page.
_resp.Write(webutils._replacemap(config._testhtml,Common.createMap(new Object[]{(Object)("VERSION"),(Object)(main._version),(Object)("TIME"),(Object)(DateTime.Time(DateTime.getNow()))})));
_sb = new StringBuilderWrapper();
_sb.Initialize();
_sb.Append("<h3>Mac SSL Key</h3>");
// list the keystore with keytool and read the certificate CN of the "jetty" alias
_shell = new shellutils();
_out = new StringBuilderWrapper();
_out.Initialize();
_shell._initialize(this.ba,config._keydir,_out);
// keytool runs with config._keydir as its working directory, so the relative key.jks resolves
// there. Its output is collected in _out, and a false result produces the error line.
_success = _shell._runcommandchecked(config._keytoolpath,Common.ArrayToList(new Object[]{"-list","-v","-keystore","key.jks","-storepass",main._keystorepassword}),true);
if (!_success) { 
_sb.Append("Error reading key");
 }else {
_keyoutput = _out.ToString();
_pos = _keyoutput.indexOf("Alias name: jetty");
if (_pos==-1) { 
_sb.Append("Invalid key!!!");
 }else {
_m = new Regex.MatcherWrapper();
_m = Regex.Matcher("CN=([^,]+),",_keyoutput.substring(_pos));
if (_m.Find()) { 
_sb.Append("Key IP: "+_m.Group((int) (1)));
 }else {
_sb.Append("Invalid key");
 };
 };
 };
_sb.Append("<br/>SSL port: "+BA.NumberToString(config._port));
_sb.Append("<h3>h files</h3><ul>");
_listofh = File.ListFiles(config._libsdir);
_hcount = _listofh.getSize();
for (_index = 0; _index < _hcount; _index++) {
_name = BA.ObjectToString(_listofh.Get(_index));
if (_name.endsWith(".h")) { 
// Removing the last two characters drops the ".h" suffix, so "net.h" is shown as net.
_sb.Append("<li><b>").Append(_name.substring((int) (0),_name.length()-2)).Append("</b>");
_content = File.ReadString(config._libsdir,_name);
_m = new Regex.MatcherWrapper();
// Matches case-insensitively and captures to the end of that line, so "//~Version: 1.2" appends ":
// 1.2"; a file without the tag shows only its name.
_m = Regex.Matcher2("//~version:\\s*(.*)",java.util.regex.Pattern.CASE_INSENSITIVE,_content);
if (_m.Find()) { 
_sb.Append(": "+_m.Group((int) (1)));
 };
_sb.Append("</li>");
 };
}
_sb.Append("</ul>");
_sb.Append("<h3>a files</h3><ul>");
// Sets the DateTime zone to UTC, so the modified times below are printed in UTC; the header TIME
// was formatted earlier, before this change.
DateTime.SetTimeZone(0.0);
_lista = File.ListFiles(config._libsdir);
_acount = _lista.getSize();
for (_index = 0; _index < _acount; _index++) {
_name = BA.ObjectToString(_lista.Get(_index));
if (_name.endsWith(".a")) { 
_modified = File.LastModified(config._libsdir,_name);
_sb.Append("<li><b>").Append(_name.substring((int) (0),_name.length()-2)).Append("</b>");
_sb.Append(", size="+Common.NumberFormat(File.Size(config._libsdir,_name),(int) (0),(int) (0)));
_sb.Append(", modified="+DateTime.Date(_modified)+" "+DateTime.Time(_modified));
_sb.Append("</li>");
 };
}
_sb.Append("</ul>");
_sb.Append("</div></body></html>");
_resp.Write(_sb.ToString());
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
