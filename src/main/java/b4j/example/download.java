/*
 * Answers download requests for a user's build output: the manifest plist filled from the template
 * held in config, the .ipa file, or an archive. The user's last build comes from main._lastbuilds,
 * and files are read from that user's folder, which config._getupload_path resolves. A type
 * without a separator gets 400, and a request with nothing to serve gets 404.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JServlet;

import java.lang.reflect.Method;
import java.util.HashMap;

public class download extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public static HashMap<String, Method> htSubs;

    /**
     * Creates the BA context once per instance and shares the reflected sub table across
     * instances, then runs _class_globals directly in shell mode or through an event otherwise.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new StandardBA("b4j.example", "b4j.example.download", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", download.class).invoke(this, new Object[]{null});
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
// The "type" parameter has the form <kind>_<user>.
public String  _handle(JServlet.ServletRequestWrapper _req,JServlet.ServletResponseWrapper _resp) throws Exception{
int _underscorepos = 0;
main._build _build = null;
String _user = "";
String _type = "";
String _dir = "";
_type = _req.GetParameter("type");
// Splits on the first underscore, so user names may contain more: archive_a_b gives kind archive
// and user a_b.
_underscorepos = _type.indexOf("_");
if (_underscorepos==-1) { 
_resp.setStatus((int) (400));
return "";
 };
_user = _type.substring((int) (_underscorepos+1));
_type = _type.substring((int) (0),_underscorepos);
_build = (main._build)(_main._lastbuilds.Get((Object)(_user)));
// with no build only an archive already on disk is served
if (_build==null && ((_type).equals("archive")==__c.False || __c.File.Exists(_config._getupload_path(_user),"archive.zip")==__c.False)) { 
_resp.setStatus((int) (404));
return "";
 };
// Kinds map to 0, 1 and 2; any other kind with a recorded build falls to default and writes
// nothing.
switch (BA.switchObjectToInt(_type,"manifest","ipa","archive")) {
case 0: {
_resp.setCharacterEncoding("utf-8");
// Fills the template by replacing the PRODUCT, ADDRESS, IDENTIFIER and USER keys with the build's
// and server's values.
_resp.Write(_webutils._replacemap(_config._manifestplist,__c.createMap(new Object[] {(Object)("PRODUCT"),(Object)(_build.ProductName),(Object)("ADDRESS"),(Object)(_config._serveraddress),(Object)("IDENTIFIER"),(Object)(_build.Identifier),(Object)("USER"),(Object)(_user)})));
 break; }
case 1: {
__c.File.Copy2((java.io.InputStream)(__c.File.OpenInput(_config._getupload_path(_user),_build.ProductName+".ipa").getObject()),(java.io.OutputStream)(_resp.getOutputStream().getObject()));
 break; }
case 2: {
_dir = _config._getupload_path(_user);
// An existing archive takes priority and is sent with status 201; otherwise the build's .ipa is
// streamed with the default status.
if (__c.File.Exists(_dir,"archive.zip")) { 
_resp.setStatus((int) (201));
__c.File.Copy2((java.io.InputStream)(__c.File.OpenInput(_dir,"archive.zip").getObject()),(java.io.OutputStream)(_resp.getOutputStream().getObject()));
 }else {
__c.File.Copy2((java.io.InputStream)(__c.File.OpenInput(_dir,_build.ProductName+".ipa").getObject()),(java.io.OutputStream)(_resp.getOutputStream().getObject()));
 };
 break; }
default:
 break;
}
;
return "";
}
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
/**
 * Resolves no subs by name: it records the sender and reports every sub as not found.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
