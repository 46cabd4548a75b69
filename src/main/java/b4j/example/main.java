/*
 * Starts the build server. Process globals of this and the helper modules run once, then appstart
 * loads the config and makes sure a TLS keystore exists for the machine's IP. It then starts a web
 * server with HTTPS on the configured port and plain HTTP one port below, mapping paths to servlet
 * classes behind a catch-all filter and page. State shared by the handlers lives in static fields:
 * thread-safe maps, a read-write lock and an atomic counter, created in _process_globals and
 * initialized in _appstart.
 */
package b4j.example;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.SocketWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.ReadWriteLockWrapper;
import anywheresoftware.b4j.object.ServerWrapper;

public class main {
public static main mostCurrent = new main();
public static BA ba = new StandardBA("b4j.example", "b4j.example.main", null);

static {
 	ba.loadHtSubs(main.class);
    // The SHELL and CREATE events are raised here only under the shell runtime; otherwise main()
    // drives startup.
    if (ba.getClass().getName().endsWith("ShellBA")) {
        ba.raiseEvent2(null, true, "SHELL", false);
        ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.main", ba);
	}
}

public static Common __c = null;
public static ServerWrapper _server = null;
public static Map _keychainprofiles = null;
public static Map _lastbuilds = null;
public static ReadWriteLockWrapper _rwlock = null;
public static b4j.example.shellutils _shell = null;
public static Timer _checktimer = null;
public static Timer _reloadtimer = null;
public static boolean _appstarted = false;
public static String _ipaddress = "";
public static ReadWriteLockWrapper.AtomicIntegerWrapper _counter = null;
public static float _version = 0f;
public static boolean _busy = false;
public static String _keystorepassword = "";
public static b4j.example.cloudonly _cloudonly = null;
public static b4j.example.webutils _webutils = null;
public static b4j.example.config _config = null;
public static b4j.example.httputils2service _httputils2service = null;
private static boolean processGlobalsRun;

public static Class<?> getObject() {
    return main.class;
}

public static void main(String[] args) throws Exception {
    try {
        Common.LogDebug("Program started.");
        // Must precede appstart, because _appstart calls Initialize on _server, _counter and
        // _rwlock, which _process_globals creates.
        initializeProcessGlobals();
        ba.raiseEvent(null, "appstart", new Object[] {args});
    } catch (Throwable t) {
        BA.printException(t, true);
    } finally {
        // The finally block also runs after an exception, so this message is logged whenever main
        // leaves.
        Common.LogDebug("Program terminated (StartMessageLoop was not called).");
    }
}

    /**
     * Record of one build with a product name, an identifier and a long time value; Initialize
     * resets it to empty strings and zero.
     */
    public static class _build{
	public boolean IsInitialized;
		public String ProductName;
		public String Identifier;
		public long Time;
        public void Initialize() {
            IsInitialized = true;
	        ProductName = "";
			Identifier = "";
			Time = 0L;
        }
        @Override
		public String toString() {
			return BA.TypeToString(this, false);
		}
	}

public static String  _appstart(String[] _args) throws Exception{
String _configfile = "";
Common.Log("Build server version: "+Common.NumberFormat(_version,(int) (1),(int) (2)));
_busy = Common.False;
_appstarted = Common.False;
Common.Log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
webutils._init();
_counter.Initialize();
// An offset of 0 makes DateTime parse and format in UTC.
DateTime.SetTimeZone(0);
_rwlock.Initialize();
_server.Initialize(ba,"");
// Replaces the plain maps from _process_globals with thread-safe ones, since request handlers can
// run on several server threads at once.
_keychainprofiles = _server.CreateThreadSafeMap();
_lastbuilds = _server.CreateThreadSafeMap();
_configfile = "config.txt";
// For example, starting with the argument "prod.txt" loads that file instead of config.txt.
if (_args.length>0) {
_configfile = _args[0];
}
// Must come before _ensurekeystore and _setupssl, which read config._apppath and config._keydir.
config._loadconfig(_configfile);
_ensurekeystore();
_shell._initialize(ba,config._uploaddir,(StringBuilderWrapper) AbsObjectWrapper.ConvertToWrapper(new StringBuilderWrapper(), (StringBuilder) Common.Null));
config._serveraddress = _ipaddress+":"+BA.NumberToString(config._port);
// plain HTTP listens one port below the SSL port
_server.setPort((int) (config._port-1));
_setupssl(config._port);
// Only /kill passes True as the third argument.
_server.AddHandler("/build","BuildServlet",Common.False);
_server.AddHandler("/download","Download",Common.False);
_server.AddHandler("/kill","KillServlet",Common.True);
_server.AddHandler("/simulator","Simulator",Common.False);
_server.AddHandler("/test","TestServlet",Common.False);
_server.AddHandler("/pushkey","PushKeystore",Common.False);
_server.AddHandler("/stats","Stats",Common.False);
_server.AddFilter("/*","HttpsFilter",Common.False);
_server.AddHandler("/*","MainPage",Common.False);
// All handlers and the filter must be added before Start.
_server.Start();
Common.Log("Build server is ready");
Common.Log("https://"+config._serveraddress);
Common.Log("http://"+_ipaddress+":"+BA.NumberToString(_server.getPort()));
cloudonly._resetstate();
Common.Log("Build server version: "+Common.NumberFormat(_version,(int) (1),(int) (2)));
Common.StartMessageLoop(ba);
return "";
}

/**
 * Points the SSL context at key.jks in config._keydir and uses one password for both the store and
 * the key manager. HTTPS is then bound to the given port.
 */
public static String  _setupssl(int _port) throws Exception{
ServerWrapper.SslContextFactoryWrapper _s = null;
_s = new ServerWrapper.SslContextFactoryWrapper();
_s.Initialize();
_s.SetKeyStorePath(config._keydir,"key.jks");
_s.setKeyStorePassword(_keystorepassword);
_s.setKeyManagerPassword(_keystorepassword);
_server.SetSslConfiguration(_s,_port);
return "";
}
public static String  _ensurekeystore() throws Exception{
String _ipfile = "";
String[] _files = null;
String _fn = "";
boolean _manual = false;
_manual = Common.False;
// key.txt holds either the IP the current keys were made for, or "manual:" followed by an address
// to force.
if (File.Exists(config._apppath,"key.txt")) { 
_ipfile = File.ReadString(config._apppath,"key.txt");
if (_ipfile.startsWith("manual")) { 
_ipaddress = _ipfile.substring("manual:".length()).trim();
Common.Log("Forcing ip address to: "+_ipaddress);
// With a forced address and keys already present, the existing keys are reused unchanged.
if (File.ListFiles(config._keydir).getSize()>0) { 
if (true) return "";
 };
// keys are recreated but key.txt is left untouched
_manual = Common.True;
 };
 };
if ((_ipaddress).equals("")) { 
_ipaddress = new SocketWrapper.ServerSocketWrapper().GetMyIP();
 };
// Keys already made for this IP are kept, and a changed IP falls through to regeneration. In
// manual mode _ipfile begins with "manual", so this test never matches there.
if ((_ipaddress).equals(_ipfile)) { 
if (true) return "";};
// The shell helper now gets config._keydir instead of the upload directory, and the keytool and
// openssl arguments below name files without a directory.
_shell._initialize(ba,config._keydir,(StringBuilderWrapper) AbsObjectWrapper.ConvertToWrapper(new StringBuilderWrapper(), (StringBuilder) Common.Null));
config._preparedir(config._keydir);
Common.Log("Creating key for: "+_ipaddress);
// Creates an RSA key under alias jetty, valid 3650 days, with the IP as common name. Failure of
// this or any later checked command calls ExitApplication.
if (Common.Not(_shell._runcommand(config._keytoolpath,Common.ArrayToList(new Object[]{(Object)("-genkey"),(Object)("-dname"),(Object)("CN=IP, OU=B4I, O=Sample Corp, L=Unknown, ST=Some-State, C=IL".replace("IP",_ipaddress)),(Object)("-validity"),(Object)("3650"),(Object)("-alias"),(Object)("jetty"),(Object)("-keypass"),(Object)(_keystorepassword),(Object)("-keystore"),(Object)("key.jks"),(Object)("-storepass"),(Object)(_keystorepassword),(Object)("-keyalg"),(Object)("RSA"),})))) { 
Common.ExitApplication();
 };
if (Common.Not(_shell._runcommand(config._keytoolpath,Common.ArrayToList(new Object[]{(Object)("-certreq"),(Object)("-alias"),(Object)("jetty"),(Object)("-file"),(Object)("jetty.csr"),(Object)("-keypass"),(Object)(_keystorepassword),(Object)("-keystore"),(Object)("key.jks"),(Object)("-storepass"),(Object)(_keystorepassword),})))) { 
Common.ExitApplication();
 };
// These CA files are copied from the assets so openssl can sign the request inside the key
// directory; they are deleted again once signing is done.
_files = new String[]{"serial","openssl.cnf","rootCA.crt","rootCA.key","index.txt"};
{
final String[] group21 = _files;
final int groupLen21 = group21.length
;int index21 = 0;
;
for (; index21 < groupLen21;index21++){
_fn = group21[index21];
File.Copy(File.getDirAssets(),_fn,config._keydir,_fn);
 }
};
// Signs jetty.csr with the root CA, producing jetty.crt valid for 3650 days.
if (Common.Not(_shell._runcommand("openssl",Common.ArrayToList(new Object[]{(Object)("ca"),(Object)("-config"),(Object)("openssl.cnf"),(Object)("-days"),(Object)("3650"),(Object)("-in"),(Object)("jetty.csr"),(Object)("-out"),(Object)("jetty.crt"),(Object)("-key"),(Object)(_keystorepassword),(Object)("-batch"),})))) { 
Common.ExitApplication();
 };
// The root CA certificate must be in the keystore before jetty.crt is imported, so that keytool
// can chain the reply; this command's result is not checked.
_shell._runcommand(config._keytoolpath,Common.ArrayToList(new Object[]{(Object)("-keystore"),(Object)("key.jks"),(Object)("-importcert"),(Object)("-keystore"),(Object)("key.jks"),(Object)("-storepass"),(Object)(_keystorepassword),(Object)("-alias"),(Object)("rootCA"),(Object)("-file"),(Object)("rootCA.crt"),(Object)("-noprompt"),}));
{
final String[] group30 = _files;
final int groupLen30 = group30.length
;int index30 = 0;
;
for (; index30 < groupLen30;index30++){
_fn = group30[index30];
File.Delete(config._keydir,_fn);
 }
};
// Replaces the self-signed certificate of the jetty key with the CA-signed one.
if (Common.Not(_shell._runcommand(config._keytoolpath,Common.ArrayToList(new Object[]{(Object)("-keystore"),(Object)("key.jks"),(Object)("-import"),(Object)("-alias"),(Object)("jetty"),(Object)("-file"),(Object)("jetty.crt"),(Object)("-storepass"),(Object)(_keystorepassword),(Object)("-noprompt"),})))) { 
Common.ExitApplication();
 };
// Storing the IP lets the next start with the same address return early; a manual key.txt is left
// as written.
if (Common.Not(_manual)) { 
File.WriteString(config._apppath,"key.txt",_ipaddress);
 };
return "";
}

/**
 * Runs the process globals of this module and the four helper modules at most once. The flag is
 * set before the calls, so a second call does nothing even if the first one threw, and checked
 * exceptions are rethrown unchecked.
 */
public static void initializeProcessGlobals() {
             if (processGlobalsRun == false) {
	             processGlobalsRun = true;
		try {
		        _process_globals();
		        cloudonly._process_globals();
		        webutils._process_globals();
		        config._process_globals();
		        httputils2service._process_globals();
        } catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
public static String  _process_globals() throws Exception{
_server = new ServerWrapper();
_keychainprofiles = new Map();
_lastbuilds = new Map();
_rwlock = new ReadWriteLockWrapper();
_shell = new b4j.example.shellutils();
_checktimer = new Timer();
_reloadtimer = new Timer();
_appstarted = Common.False;
_ipaddress = "";
_counter = new ReadWriteLockWrapper.AtomicIntegerWrapper();
_version = (float) (2.5);
_busy = Common.False;
// The same password is used for the keystore, the key manager and the keytool and openssl
// commands.
_keystorepassword = BA.__b(new byte[]{}, 366703);
return "";
}
}
