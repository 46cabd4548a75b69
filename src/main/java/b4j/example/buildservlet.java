/*
 * Handles one remote build request from start to finish. It reads a binary header and a zipped
 * project from the request body, then checks that the names the client chose stay inside the
 * configured upload and profile folders. It unpacks the project into a per-keychain build folder,
 * prepares a signing keychain, runs xcodebuild, packages the result and, for the simulator target,
 * installs and launches the app. _handle fills the instance fields that _buildproject and
 * _archivebuild read, so those two are only meaningful after _handle has parsed a request. Shell
 * output and errors collect in _log, whose text follows a one-byte status in the response.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;

public class buildservlet extends B4AClass.ImplB4AClass implements BA.SubDelegator{

    /**
     * Sub lookup table shared by every instance; it is loaded by reflection only for the first
     * instance and then reused.
     */
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Creates the BA only once per instance, then runs _class_globals, either directly by
     * reflection in shell mode or through the class_globals event, so every field starts from its
     * default.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new StandardBA("b4j.example", "b4j.example.buildservlet", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			this.getClass().getMethod("_class_globals", b4j.example.buildservlet.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public String _buildfolder = "";
public anywheresoftware.b4a.agraham.byteconverter.ByteConverter _bc = null;
public String _keychainname = "";
public String _provisionfile = "";
public String _productname = "";
public String _bundleid = "";
public String _certpass = "";
public flm.b4a.archiver.ArchiverForB4A _archiver = null;
public b4j.example.shellutils _shell = null;
public anywheresoftware.b4a.keywords.StringBuilderWrapper _log = null;
/**
 * Target code sent by the client: 0 adds armv7, 1 adds arm64, 2 adds both, and a value equal to
 * _simulatortarget (3) builds for the simulator.
 */
public byte _targettype = 0;
public boolean _includesymbols = false;
public int _simulatortarget = 0;
public byte _ideversion = 0;
public b4j.example.main _main = null;
public b4j.example.cloudonly _cloudonly = null;
public b4j.example.webutils _webutils = null;
public b4j.example.config _config = null;
public b4j.example.httputils2service _httputils2service = null;
/**
 * Runs the signing setup and xcodebuild under the main module's read lock, chaining each shell
 * step on _success so the first failure skips the rest. Any exception is logged, appended to _log
 * and turned into false. The shared counter goes up on entry and down on exit, and the value after
 * the decrement is logged as the queue length.
 */
public boolean _buildproject() throws Exception{
long _now = 0L;
boolean _success = false;
String _currentprofile = "";
String _password = "";
anywheresoftware.b4a.objects.collections.List _keychains = null;
String _key = "";
anywheresoftware.b4a.objects.collections.List _params = null;
_now = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_success = anywheresoftware.b4a.keywords.Common.True;
_main._rwlock.ReadLock();
_main._counter.Increment();
try {
// Looks up the provisioning profile last installed for this keychain; an empty string means the
// keychain was never set up.
_currentprofile = BA.ObjectToString(_main._keychainprofiles.GetDefault((Object)(_keychainname),(Object)("")));
// the keychain is rebuilt whenever the provisioning profile stored for it changes
if (_targettype!=_simulatortarget && (_currentprofile.equals("") || !_currentprofile.equals(_provisionfile))) { 
anywheresoftware.b4a.keywords.Common.Log("Adding user to keychain: "+_keychainname);
// The old keychain is deleted without checking the result, because it may not exist yet.
_shell._runcommand("security",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("delete-keychain"),(Object)(_keychainname)}));
anywheresoftware.b4a.keywords.Common.File.Copy(_buildfolder,"b4i.mobileprovision",anywheresoftware.b4a.keywords.Common.File.Combine(_config._provisioningprofiles,_provisionfile),"b4i.mobileprovision");
// Random keychain password between 100000 and 99899999, formatted with at least 6 digits and no
// grouping, for example 4321987 becomes "4321987".
_password = anywheresoftware.b4a.keywords.Common.NumberFormat2(new java.security.SecureRandom().nextInt(99999999-100000)+100000,6,0,0,anywheresoftware.b4a.keywords.Common.False);
if (_success) { 
_success = _shell._runcommand("security",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-v"),(Object)("create-keychain"),(Object)("-p"),(Object)(_password),(Object)(_keychainname)}));};
if (_success) { 
_success = _shell._runcommand("security",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-v"),(Object)("import"),(Object)("ios_distribution.cer"),(Object)("-k"),(Object)(_keychainname),(Object)("-A")}));};
if (_success) { 
_success = _shell._runcommand("security",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-v"),(Object)("import"),(Object)(anywheresoftware.b4a.keywords.Common.File.Combine(_config._libsdir,"AppleWWDRCA.cer")),(Object)("-k"),(Object)(_keychainname),(Object)("-A")}));};
if (_success) { 
_success = _shell._runcommand("security",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("unlock-keychain"),(Object)("-p"),(Object)(_password),(Object)(_keychainname)}));};
if (_success) { 
_success = _shell._runcommand("security",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("import"),(Object)("B4i.p12"),(Object)("-k"),(Object)(_keychainname),(Object)("-P"),(Object)(_certpass),(Object)("-A")}));};
if (_success) { 
_success = _shell._runcommand("security",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("set-keychain-settings"),(Object)("-t"),(Object)("9900000"),(Object)(_keychainname)}));};
if (_success) { 
// The profile is recorded only after every keychain step succeeded, so a failed setup is retried
// on the next build.
_main._keychainprofiles.Put((Object)(_keychainname),(Object)(_provisionfile));};
// the search list is replaced by all known keychains
_keychains = new anywheresoftware.b4a.objects.collections.List();
_keychains.Initialize();
// Builds "list-keychains -s" followed by every keychain name in the shared map, so the command
// receives each known keychain as a separate argument.
_keychains.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("list-keychains"),(Object)("-s")}));
{
final anywheresoftware.b4a.BA.IterableList _keys = _main._keychainprofiles.Keys();
final int _keyscount = _keys.getSize()
;int _index = 0;
;
for (; _index < _keyscount;_index++){
_key = BA.ObjectToString(_keys.Get(_index));
_keychains.Add((Object)(_key));
 }
};
if (_success) { 
_success = _shell._runcommand("security",_keychains);};
 };
if (_success) { 
// Cleans earlier build products; the working directory is the build folder that _shell was
// initialized with in _handle.
_success = _shell._runcommand("xcodebuild",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("clean")}));};
_params = new anywheresoftware.b4a.objects.collections.List();
_params.Initialize();
// The built app goes into <buildfolder>/Payload, which is the folder that _archivebuild zips into
// the .ipa and that _handle cleans afterwards.
_params.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-configuration"),(Object)("Release"),(Object)("PRODUCT_NAME="+_productname),(Object)("CONFIGURATION_BUILD_DIR="+_buildfolder+"/Payload")}));
// Simulator builds turn signing off; device builds sign with the per-request keychain and
// provisioning profile.
if (_targettype==_simulatortarget) { 
_params.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("CODE_SIGNING_REQUIRED=NO")}));
_params.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-sdk"),(Object)("iphonesimulator")}));
 }else {
_params.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("CODE_SIGN_IDENTITY=iPhone"),(Object)("OTHER_CODE_SIGN_FLAGS="+"--keychain "+_keychainname),(Object)("PROVISIONING_PROFILE="+_provisionfile)}));
 };
// Architectures add up: target 2 passes both -arch armv7 and -arch arm64.
if (_targettype==0 || _targettype==2) { 
_params.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-arch"),(Object)("armv7")}));
 };
if (_targettype==1 || _targettype==2) { 
_params.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-arch"),(Object)("arm64")}));
 };
if (_targettype==_simulatortarget) { 
_params.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-arch"),(Object)("i386")}));
 };
if (_success) { 
_success = _shell._runcommand("xcodebuild",_params);};
 } 
       catch (Exception e) {
			ba.setLastException(e);
anywheresoftware.b4a.keywords.Common.Log("*************  Error: "+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)));
_success = anywheresoftware.b4a.keywords.Common.False;
_log.Append(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba))).Append(anywheresoftware.b4a.keywords.Common.CRLF);
 };
// The read lock is released after the catch, so the lock is not left held when the build throws an
// Exception.
_main._rwlock.ReadRelease();
anywheresoftware.b4a.keywords.Common.Log(anywheresoftware.b4a.keywords.Common.DateTime.Time(anywheresoftware.b4a.keywords.Common.DateTime.getNow())+"| Compilation time: "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.getNow()-_now)+", "+_keychainname+", queue: "+BA.NumberToString(_main._counter.Decrement())+", success: "+BA.ObjectToString(_success));
return _success;
}
/**
 * Resets every per-request field to its default; _simulatortarget is fixed at 3, which is what
 * _targettype is compared with.
 */
public String  _class_globals() throws Exception{
_buildfolder = "";
_bc = new anywheresoftware.b4a.agraham.byteconverter.ByteConverter();
_keychainname = "";
_provisionfile = "";
_productname = "";
_bundleid = "";
_certpass = "";
_archiver = new flm.b4a.archiver.ArchiverForB4A();
_shell = new b4j.example.shellutils();
_log = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_targettype = (byte) (0);
_includesymbols = false;
_simulatortarget = (int) (3);
_ideversion = (byte) (0);
return "";
}
/**
 * Deletes .app, .dSYM and .bundle entries, clearing their contents first so the entry itself can
 * then be deleted, and deletes every other plain file. Other subdirectories are kept, so calling
 * this on the build folder leaves Payload, B4iProject and Archive in place.
 */
public String  _cleanfolder(String _subdir) throws Exception{
String _filename = "";
{
final anywheresoftware.b4a.BA.IterableList _files = anywheresoftware.b4a.keywords.Common.File.ListFiles(_subdir);
final int _filescount = _files.getSize()
;int _index = 0;
;
for (; _index < _filescount;_index++){
_filename = BA.ObjectToString(_files.Get(_index));
if (_filename.endsWith(".app") || _filename.endsWith(".dSYM") || _filename.endsWith(".bundle")) { 
_config._clear_directory(anywheresoftware.b4a.keywords.Common.File.Combine(_subdir,_filename));
anywheresoftware.b4a.keywords.Common.File.Delete(_subdir,_filename);
 }else if(anywheresoftware.b4a.keywords.Common.Not(anywheresoftware.b4a.keywords.Common.File.IsDirectory(_subdir,_filename))) { 
anywheresoftware.b4a.keywords.Common.File.Delete(_subdir,_filename);
 };
 }
};
return "";
}
/**
 * The request body is read in a fixed order: a version byte; keychain name, certificate password,
 * profile file, product name and bundle id as strings; a target byte; and, from version 3 on, a
 * symbols flag byte. The rest of the stream is the project zip. Changing this order breaks the
 * client protocol.
 */
public String  _handle(anywheresoftware.b4j.object.JServlet.ServletRequestWrapper _req,anywheresoftware.b4j.object.JServlet.ServletResponseWrapper _resp) throws Exception{
anywheresoftware.b4a.objects.streams.File.InputStreamWrapper _in = null;
boolean _success = false;
boolean _isvalid = false;
anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = null;
b4j.example.simulator _simulator = null;
// The busy check runs before any input is read; a count above 2 means three or more builds are
// already holding the counter.
if (_main._counter.Value()>2) { 
_writeerror("Server busy. Please try again in a few minutes.",_resp);
return "";
 };
_in = new anywheresoftware.b4a.objects.streams.File.InputStreamWrapper();
_in = _req.getInputStream();
// The first byte selects the protocol version; anything below 2 is rejected with status 2 and a
// message.
_ideversion = _webutils._readbytes(_in,(int) (1))[(int) (0)];
if (_ideversion<2) { 
_writeerror("B4i IDE version is too low. Please update to a newer version.",_resp);
return "";
 };
_keychainname = _webutils._readstring(_in);
_certpass = _webutils._readstring(_in);
_provisionfile = _webutils._readstring(_in);
_productname = _webutils._readstring(_in);
_bundleid = _webutils._readstring(_in);
_targettype = _webutils._readbytes(_in,(int) (1))[(int) (0)];
// Older clients send no symbols byte, so _includesymbols keeps its default of false for them.
if (_ideversion>=3) { 
_includesymbols = _webutils._readbytes(_in,(int) (1))[(int) (0)]==1;
 };
// All three names come from the client and each must resolve strictly inside its base folder; the
// product name is checked against the Payload folder under the build folder.
_isvalid = _isinsidefolder(_config._uploaddir,_keychainname) && _isinsidefolder(_config._provisioningprofiles,_provisionfile) && _isinsidefolder(anywheresoftware.b4a.keywords.Common.File.Combine(anywheresoftware.b4a.keywords.Common.File.Combine(_config._uploaddir,_keychainname),"Payload"),_productname);
// Invalid requests get only the single status byte 3 and no log, and no folders are created.
if (anywheresoftware.b4a.keywords.Common.Not(_isvalid)) { 
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
_out = _resp.getOutputStream();
_out.WriteBytes(new byte[]{(byte) (3)},(int) (0),(int) (1));
return "";
 };
// _log is reset for each request, because this instance's fields hold per-request state.
_log.Initialize();
anywheresoftware.b4a.keywords.Common.File.MakeDir(_config._uploaddir,_keychainname);
anywheresoftware.b4a.keywords.Common.File.MakeDir(_config._provisioningprofiles,_provisionfile);
_buildfolder = anywheresoftware.b4a.keywords.Common.File.Combine(_config._uploaddir,_keychainname);
// The shell helper writes command output into the same _log that is returned to the client.
_shell._initialize(ba,_buildfolder,_log);
anywheresoftware.b4a.keywords.Common.File.MakeDir(_buildfolder,"Payload");
anywheresoftware.b4a.keywords.Common.File.MakeDir(_buildfolder,"B4iProject");
anywheresoftware.b4a.keywords.Common.File.MakeDir(_buildfolder,"Archive");
// Removes leftovers from a previous build in this keychain's folder before the new project is
// written.
_cleanfolder(_buildfolder);
_cleanfolder(anywheresoftware.b4a.keywords.Common.File.Combine(_buildfolder,"Payload"));
_cleanfolder(anywheresoftware.b4a.keywords.Common.File.Combine(_buildfolder,"B4iProject"));
_config._clear_directory(anywheresoftware.b4a.keywords.Common.File.Combine(_buildfolder,"Archive"));
_success = _isvalid;
if (_success) { 
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
// Copies the rest of the request body, after the header fields, into project.zip; the stream is
// closed even if the copy throws.
_out = anywheresoftware.b4a.keywords.Common.File.OpenOutput(_buildfolder,"project.zip",anywheresoftware.b4a.keywords.Common.False);
try {
anywheresoftware.b4a.keywords.Common.File.Copy2((java.io.InputStream)(_in.getObject()),(java.io.OutputStream)(_out.getObject()));
 } finally {
_out.Close();
 }
 };
if (_success) { 
// UnZip must report more than zero entries extracted; an empty or unreadable zip counts as
// failure.
_success = _archiver.UnZip(ba,_buildfolder,"project.zip",_buildfolder,"project")>0;};
if (anywheresoftware.b4a.keywords.Common.Not(_success) && _isvalid) { 
_log.Append("Error extracting project.");};
if (_success) { 
// Hook between extraction and build; here it does nothing.
_afterunzip();};
if (_success) { 
_success = _buildproject();};
if (_success) { 
_success = _archivebuild();};
// Temporary files are removed only once the main module reports the app as started.
if (_main._appstarted) { 
anywheresoftware.b4a.keywords.Common.File.Delete(_buildfolder,"project.zip");
_cleanfolder(anywheresoftware.b4a.keywords.Common.File.Combine(_buildfolder,"Payload"));
_cleanfolder(anywheresoftware.b4a.keywords.Common.File.Combine(_buildfolder,"B4iProject"));
 };
if (_success && _targettype==_simulatortarget) { 
_simulator = new b4j.example.simulator();
_simulator._initialize(ba);
// The simulator installs the built bundle <buildfolder>/Payload/<productname>.app; its output is
// added to _log only when that step fails.
_success = (_success && _simulator._installandlaunch(anywheresoftware.b4a.keywords.Common.File.Combine(_buildfolder,"Payload/"+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_productname))+".app"),_bundleid))==anywheresoftware.b4a.keywords.Common.True;
if (anywheresoftware.b4a.keywords.Common.Not(_success)) { 
_log.Append(_simulator._outputbuffer.ToString());};
 };
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
_out = _resp.getOutputStream();
// status byte: 1 = success, 2 = failed with log, 3 = invalid request
_out.WriteBytes(new byte[]{(byte) ((_success?1:(_isvalid?2:3)))},(int) (0),(int) (1));
// The log text follows the status byte in UTF-8, so on success the client also receives the build
// output.
byte[] _byteslog = _log.ToString().getBytes("UTF8");

_out.WriteBytes(_byteslog,(int) (0),_byteslog.length);
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
// Sets the byte converter to little-endian.
_bc.setLittleEndian(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Zips Payload into <productname>.ipa in the build folder and records the product name, time and
 * bundle id in the main module's last-builds map under the keychain name. When symbols are
 * requested, it first collects the app, the dSYM and the symbol package into archive.zip. An
 * exception is written to _log and returns false.
 */
public boolean  _archivebuild() throws Exception{
String _archivedir = "";
boolean _success = false;
b4j.example.main._build _info = null;
String _dir = "";
String _symbols = "";
try {
_archivedir = anywheresoftware.b4a.keywords.Common.File.Combine(_buildfolder,"archive");
_dir = anywheresoftware.b4a.keywords.Common.File.Combine(_buildfolder,"Payload");
_success = anywheresoftware.b4a.keywords.Common.True;
if (_includesymbols) { 
anywheresoftware.b4a.keywords.Common.File.MakeDir(_archivedir,"Symbols");
_symbols = anywheresoftware.b4a.keywords.Common.File.Combine(_archivedir,"Symbols");
_archiver.ZipFolder(ba,anywheresoftware.b4a.keywords.Common.File.Combine(_dir,_productname+".app"),_archivedir,"app.zip","");
_archiver.ZipFolder(ba,anywheresoftware.b4a.keywords.Common.File.Combine(_dir,_productname+".app.dSYM"),_archivedir,"dsym.zip","");
// The dSYM is cleared and removed before the .ipa is zipped, so it is not included in the package.
_config._clear_directory(anywheresoftware.b4a.keywords.Common.File.Combine(_dir,_productname+".app.dSYM"));
anywheresoftware.b4a.keywords.Common.File.Delete(_dir,_productname+".app.dSYM");
if (_success) { 
// Generates the symbol package from the app's main binary, at <app>/<productname>, into the
// Symbols folder.
_success = _shell._runcommand("symbols",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("-noTextInSOD"),(Object)("-noDaemon"),(Object)("-arch"),(Object)("all"),(Object)("-symbolsPackageDir"),(Object)(_symbols),(Object)(anywheresoftware.b4a.keywords.Common.File.Combine(_dir,_productname+".app")+"/"+_productname)}));};
if (_success) { 
_archiver.ZipFolder(ba,_archivedir,_buildfolder,"archive.zip","");};
 };
// The .ipa is zipped whether or not the symbols steps succeeded; only the return value reflects
// their result.
_archiver.ZipFolder(ba,_dir,_buildfolder,_productname+".ipa","");
_info = new b4j.example.main._build();
_info.Initialize();
_info.ProductName = _productname;
_info.Time = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_info.Identifier = _bundleid;
_main._lastbuilds.Put((Object)(_keychainname),(Object)(_info));
return _success;
 } 
       catch (Exception e) {
			ba.setLastException(e);
_log.Append("Error building package: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage());
return anywheresoftware.b4a.keywords.Common.False;
 }
}
public String  _afterunzip() throws Exception{
return "";
}
/**
 * Resolves both paths canonically, which removes ".." parts and follows symlinks. The result is
 * true only for a strict descendant of the base: for base /up, "a" passes, "../x" gives /x and
 * fails, and "" resolves to /up itself and fails.
 */
private boolean _isinsidefolder(String _base, String _name) throws java.io.IOException{
java.io.File _basefile = new java.io.File(_base).getCanonicalFile();
java.io.File _target = new java.io.File(_basefile, _name).getCanonicalFile();
return !_target.equals(_basefile) && _target.toPath().startsWith(_basefile.toPath());
}
/**
 * Status byte 2 followed by the UTF-8 message, the same layout the client receives for a failed
 * build with a log.
 */
public String  _writeerror(String _message,anywheresoftware.b4j.object.JServlet.ServletResponseWrapper _resp) throws Exception{
anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = null;
byte[] _bytesmessage = null;
_out = new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper();
_out = _resp.getOutputStream();
_out.WriteBytes(new byte[]{(byte) (2)},(int) (0),(int) (1));
_bytesmessage = _message.getBytes("UTF8");

_out.WriteBytes(_bytesmessage,(int) (0),_bytesmessage.length);
return "";
}
/**
 * Records the sender, then reports every sub as not found, so dynamic calls are never dispatched
 * through this delegator.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
