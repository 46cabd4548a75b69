/*
 * Keeps the server's settings in static fields that the other modules read, fills them from a
 * key/value configuration file and bundled asset files, and provides folder helpers.
 * _process_globals resets every field to empty or zero, so it has to run before _loadconfig or it
 * would wipe the loaded values. _loadconfig derives the upload, libs and key folders from AppPath
 * and creates them. _getupload_path resolves per-user folders inside the upload folder.
 */
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

public class config {
public static config mostCurrent = new config();
public static BA ba = new StandardBA("b4j.example", "b4j.example.config", null);
static {
    // Loads the module's subs by reflection; under a shell runtime it also raises the SHELL and
    // CREATE events.
    ba.loadHtSubs(config.class);
    if (ba.getClass().getName().endsWith("ShellBA")) {
        ba.raiseEvent2(null, true, "SHELL", false);
        ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.config", ba);
    }
}
public static Common __c = null;
public static int _port = 0;
public static String _uploaddir = "";
public static String _provisioningprofiles = "";
public static String _libsdir = "";
public static String _keydir = "";
public static String _mainhtml = "";
public static String _mainbuildhtml = "";
public static String _manifestplist = "";
public static String _testhtml = "";
public static String _serveraddress = "";
public static String _javapath = "";
public static String _keytoolpath = "";
public static String _apppath = "";
public static int _maxrequestsize = 0;
public static b4j.example.main _main = null;
public static b4j.example.cloudonly _cloudonly = null;
public static b4j.example.webutils _webutils = null;
public static b4j.example.httputils2service _httputils2service = null;
public static Class<?> getObject() {
    return config.class;
}
// Reads the configuration map, falling back to the bundled file when none exists in the app folder.
public static String _loadconfig(String _configurationfile) throws Exception{
String _dir = "";
Map _cfgmap = null;
_dir = "";
_dir = __c.File.getDirApp();
if (__c.File.Exists(_dir,_configurationfile)==__c.False) { 
_dir = __c.File.getDirAssets();
__c.Log("Loading default configuration file.");
 };
_cfgmap = new Map();
_cfgmap = __c.File.ReadMap(_dir,_configurationfile);
// A missing AppPath key falls back to the app folder, and the upload, libs and key folders below
// are all built from this value.
_apppath = BA.ObjectToString(_cfgmap.GetDefault((Object)("AppPath"),(Object)(__c.File.getDirApp())));
__c.Log("AppPath="+_apppath);
// Both tool paths point into the running JVM's bin folder, taken from the java.home property.
_javapath = __c.File.Combine(__c.GetSystemProperty("java.home",""),"bin/java");
_keytoolpath = __c.File.Combine(__c.GetSystemProperty("java.home",""),"bin/keytool");
_port = (int)(BA.ObjectToNumber(_cfgmap.Get((Object)("port"))));
_provisioningprofiles = BA.ObjectToString(_cfgmap.Get((Object)("provisioning_profiles")));
// Expands the %user% placeholder with the OS login name, e.g. profiles/%user% becomes profiles/sam
// for user sam.
_provisioningprofiles = _provisioningprofiles.replace("%user%",__c.GetSystemProperty("user.name",""));
// The templates are read from the assets folder once here and kept in memory.
_mainhtml = __c.File.ReadString(__c.File.getDirAssets(),"main.html");
_manifestplist = __c.File.ReadString(__c.File.getDirAssets(),"manifest.plist");
_mainbuildhtml = __c.File.ReadString(__c.File.getDirAssets(),"main_build.html");
_testhtml = __c.File.ReadString(__c.File.getDirAssets(),"test.html");
_uploaddir = __c.File.Combine(_apppath,"UploadedProjects");
_libsdir = __c.File.Combine(_apppath,"Libs");
_keydir = __c.File.Combine(_apppath,"key");
__c.File.MakeDir(_uploaddir,"");
__c.File.MakeDir(_libsdir,"");
// Runs on every load, overwriting the certificate in Libs and the config_example.txt copy in the
// app folder.
__c.File.Copy(__c.File.getDirAssets(),"AppleWWDRCA.cer",_libsdir,"AppleWWDRCA.cer");
__c.File.Copy(__c.File.getDirAssets(),"config.txt",__c.File.getDirApp(),"config_example.txt");
__c.File.MakeDir(_keydir,"");
return "";
}
/**
 * Resets every setting to empty or zero and sets the request size limit to 40*1024*1024 =
 * 41,943,040 bytes.
 */
public static String  _process_globals() throws Exception{
_port = 0;
_uploaddir = "";
_provisioningprofiles = "";
_libsdir = "";
_keydir = "";
_mainhtml = "";
_mainbuildhtml = "";
_manifestplist = "";
_testhtml = "";
_serveraddress = "";
_javapath = "";
_keytoolpath = "";
_apppath = "";
// 40 MB
_maxrequestsize = (int) (40*1024*1024);
return "";
}
// Makes the folder when it is missing and empties it.
public static String  _preparedir(String _dir) throws Exception{
__c.File.MakeDir(_dir,"");
_clear_directory(_dir);
return "";
}
// Recursively deletes everything inside the given folder.
public static String  _clear_directory(String _path) throws Exception{
BA.IterableList _list1 = null;
int _i = 0;
String _name = "";
_list1 = __c.File.ListFiles(_path);
{
final int step4 = 1;
// An empty folder gives a limit of -1, so the loop body never runs.
final int limit4 = (int) (_list1.getSize()-1);
_i = (int) (0) ;
for (;_i <= limit4 ;_i = _i + step4 ) {
_name = BA.ObjectToString(_list1.Get(_i));
// Subfolders are emptied first, so each one is already empty when Delete reaches it.
if (__c.File.IsDirectory(_path,_name)) { 
_clear_directory(__c.File.Combine(_path,_name));
 };
__c.File.Delete(_path,_name);
 }
};
return "";
}
/**
 * Returns a folder inside the upload folder and rejects any name whose canonical path, with .. and
 * links resolved, lies outside it; e.g. u1 gives UploadedProjects/u1, while ../key throws
 * IllegalArgumentException. The returned path is the plain combined one, not the canonical one.
 */
public static String  _getupload_path(String _filename) throws Exception{
java.io.File _base = new java.io.File(_uploaddir).getCanonicalFile();
java.io.File _target = new java.io.File(_base,_filename).getCanonicalFile();
if (!_target.toPath().startsWith(_base.toPath())) { 
throw new IllegalArgumentException("Invalid upload path: "+_filename);
 };
return __c.File.Combine(_uploaddir,_filename);
}
}
