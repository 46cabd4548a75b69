/*
 * Turns an uploaded push-notification key bundle into a JKS keystore and sends it back. The body
 * is consumed in order: two strings, then the zip stream. The zip is extracted into a per-user key
 * directory under uploadDir. A chain of openssl and keytool commands, run through shellutils in
 * that directory, then converts the files, and the command output collects in one log buffer. The
 * response is a status byte followed by the keystore or by text.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class pushkeystore extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
	private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new StandardBA("b4j.example", "b4j.example.pushkeystore", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			this.getClass().getMethod("_class_globals", b4j.example.pushkeystore.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 
    public anywheresoftware.b4a.keywords.Common __c = null;
public b4j.example.main _main = null;
public b4j.example.cloudonly _cloudonly = null;
public b4j.example.webutils _webutils = null;
public b4j.example.config _config = null;
public b4j.example.httputils2service _httputils2service = null;
public String  _class_globals() throws Exception{
return "";
}
public String  _handle(final anywheresoftware.b4j.object.JServlet.ServletRequestWrapper _req,final anywheresoftware.b4j.object.JServlet.ServletResponseWrapper _resp) throws Exception{
anywheresoftware.b4a.objects.streams.File.InputStreamWrapper _inputstream = null;
String _userid = "";
String _p12pass = "";
anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = null;
b4j.example.shellutils _su = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _logbuffer = null;
String _keydir = "";
BA.IterableList _files = null;
int _j = 0;
boolean _success = false;
_inputstream = new anywheresoftware.b4a.objects.streams.File.InputStreamWrapper();
_inputstream = _req.getInputStream();
// the body holds the user id and the key password, followed by the zipped key files
_userid = _webutils._readstring(_inputstream);
_p12pass = _webutils._readstring(_inputstream);
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
_su = new b4j.example.shellutils();
_logbuffer = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_logbuffer.Initialize();
// The user id comes straight from the request, so it may contain "..". For example "../x" makes
// keyDir resolve outside uploadDir, which the check below rejects before anything is created or
// deleted.
_keydir = __c.File.Combine(_config._uploaddir,_userid+"/key");
// A rejected id gets the same framing as a failed conversion: status 0 followed by a message.
if (!isInsideDir(_config._uploaddir,_keydir)) { 
__c.Log("invalid user id");
_out = _resp.getOutputStream();
_out.WriteBytes(new byte[]{(byte) (0)},(int) (0),(int) (1));
_out.WriteBytes("invalid user id".getBytes("UTF8"),(int) (0),"invalid user id".getBytes("UTF8").length);
if (true) return "";
 };
__c.File.MakeDir(_keydir,"");
// Every command runs with keyDir as its working directory, so the bare file names below resolve
// there, and output is appended to logBuffer.
_su._initialize(ba,_keydir,_logbuffer);
// Files left by an earlier upload are deleted first, so the conversion only sees freshly extracted
// files.
_files = __c.File.ListFiles(_keydir);
{
final int step26 = 1;
final int limit26 = (int) (_files.getSize()-1);
for (_j = (int) (0) ; (step26 > 0 && _j <= limit26) || (step26 < 0 && _j >= limit26); _j = ((int)(0 + _j + step26)) ) {
__c.File.Delete(_keydir,BA.ObjectToString(_files.Get(_j)));
 }
};
// The two strings must already have been read, so the copy receives only the remaining zip bytes.
_out = __c.File.OpenOutput(_keydir,"data.zip",__c.False);
__c.File.Copy2((java.io.InputStream)(_inputstream.getObject()),(java.io.OutputStream)(_out.getObject()));
_out.Close();
// The extracted archive must supply B4i.p12 and aps.cer, the names used by the commands below.
new flm.b4a.archiver.ArchiverForB4A().UnZip(ba,_keydir,"data.zip",_keydir,"");
// The && chain stops at the first failing command, leaving success false and skipping the rest.
// This step writes the p12 key and certificate to an unencrypted PEM and converts aps.cer from DER
// to PEM.
_success = __c.True && _su._runcommand("openssl",__c.ArrayToList(new Object[]{(Object)("pkcs12"),(Object)("-in"),(Object)("B4i.p12"),(Object)("-out"),(Object)("B4i.pem"),(Object)("-nodes"),(Object)("-passin"),(Object)("pass:"+_p12pass)}))	 && _su._runcommand("openssl",__c.ArrayToList(new Object[]{(Object)("x509"),(Object)("-inform"),(Object)("der"),(Object)("-in"),(Object)("aps.cer"),(Object)("-out"),(Object)("aps.pem")}));
// Converts the intermediate certificate from libsDir. Its output is a relative name, so it lands
// in keyDir.
_success = _success && _su._runcommand("openssl",__c.ArrayToList(new Object[]{(Object)("x509"),(Object)("-inform"),(Object)("der"),(Object)("-in"),(Object)(__c.File.Combine(_config._libsdir,"AppleWWDRCA.cer")),(Object)("-out"),(Object)("AppleWWDRCA.pem")}));
// Bundles the key, the push certificate and the intermediate into push.p12, protected by the same
// password.
_success = _success && _su._runcommand("openssl",__c.ArrayToList(new Object[]{(Object)("pkcs12"),(Object)("-export"),(Object)("-out"),(Object)("push.p12"),(Object)("-inkey"),(Object)("B4i.pem"),(Object)("-in"),(Object)("aps.pem"),(Object)("-certfile"),(Object)("AppleWWDRCA.pem"),(Object)("-passout"),(Object)("pass:"+_p12pass)}));
// Imports into a JKS keystore using the same password for source and destination. Passing true
// logs keytool's output even when it succeeds.
_success = _success && _su._runcommandchecked(_config._keytoolpath,__c.ArrayToList(new Object[]{(Object)("-importkeystore"),(Object)("-srckeystore"),(Object)("push.p12"),(Object)("-srcstoretype"),(Object)("pkcs12"),(Object)("-srcstorepass"),(Object)(_p12pass),(Object)("-destkeystore"),(Object)("push.keystore"),(Object)("-deststoretype"),(Object)("jks"),(Object)("-deststorepass"),(Object)(_p12pass)}),__c.True);
__c.Log("Push key: "+BA.ObjectToString(_success));
_out = _resp.getOutputStream();
// the first byte tells the client whether the keystore (1) or the error log (0) follows
if (_success==__c.False) { 
// The log buffer holds the stdout and stderr of each failed command, plus keytool's output if it
// ran.
_out.WriteBytes(new byte[]{(byte) (0)},(int) (0),(int) (1));
_out.WriteBytes(_logbuffer.ToString().getBytes("UTF8"),(int) (0),_logbuffer.ToString().getBytes("UTF8").length);
 }else {
_out.WriteBytes(new byte[]{(byte) (1)},(int) (0),(int) (1));
// Streams the keystore right after status byte 1.
__c.File.Copy2((java.io.InputStream)(__c.File.OpenInput(_keydir,"push.keystore").getObject()),(java.io.OutputStream)(_out.getObject()));
 };
return "";
}
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
/**
 * Resolves both paths canonically, then walks up from the parent of path and returns true only if
 * some ancestor equals base. For example, with base "/up", "/up/bob/key" reaches "/up" and is
 * accepted, while "/up/../etc/key" becomes "/etc/key" and is rejected. The path itself is never
 * compared, so a path equal to base gives false.
 */
private static boolean isInsideDir(String base, String path) throws java.io.IOException {
java.io.File root = new java.io.File(base, "").getCanonicalFile();
java.io.File p = new java.io.File(path).getCanonicalFile().getParentFile();
for (; p != null; p = p.getParentFile()) {
if (p.equals(root)) return true;
}
return false;
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
