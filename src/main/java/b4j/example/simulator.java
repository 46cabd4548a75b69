/*
 * Drives the iOS Simulator on the host with open and xcrun simctl, choosing one action per request
 * from the "method" parameter: start the Simulator app, install and launch an uploaded app, launch
 * the designer bridge, or launch the bridge without installing. Any other value does nothing, and
 * the response body stays empty. initialize must run first, because it prepares the output buffer
 * and points shellutils at "/" before any command.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class simulator extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
	private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new StandardBA("b4j.example", "b4j.example.simulator", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			this.getClass().getMethod("_class_globals", b4j.example.simulator.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 
    public anywheresoftware.b4a.keywords.Common __c = null;
public b4j.example.shellutils _shellutils = null;
public anywheresoftware.b4a.keywords.StringBuilderWrapper _outputbuffer = null;
public int _bridge_version = 0;
public b4j.example.main _main = null;
public b4j.example.cloudonly _cloudonly = null;
public b4j.example.webutils _webutils = null;
public b4j.example.config _config = null;
public b4j.example.httputils2service _httputils2service = null;
public String  _class_globals() throws Exception{
_shellutils = new b4j.example.shellutils();
_outputbuffer = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
// The version is part of the unpacked app name, B4i-Bridge5.app. Changing it makes the existence
// check fail once, so the bridge is unpacked again.
_bridge_version = (int) (5);
return "";
}
public String  _handle(final anywheresoftware.b4j.object.JServlet.ServletRequestWrapper _req,final anywheresoftware.b4j.object.JServlet.ServletResponseWrapper _resp) throws Exception{
String _method = "";
_method = _req.GetParameter("method");
if ((_method).equals("start")) { 
_opensimulatorapp();
 }else if((_method).equals("install")) { 
// The app path is built relative to the upload area. For example, userid "bob" and product "MyApp"
// give "bob/Payload/MyApp.app", which goes through config.getUpload_Path.
_installandlaunch(_config._getupload_path(__c.File.Combine(_req.GetParameter("userid"),("Payload/"+__c.SmartStringFormatter("",(Object)(_req.GetParameter("product")))+".app"))),_req.GetParameter("identifier"));
 }else if((_method).equals("designer")) { 
_launchdesigner();
 }else if((_method).equals("designerOnlyLaunch")) { 
// An empty path skips installation, so this only works if the bridge is already installed in the
// booted simulator.
_installandlaunch("","anywheresoftware.b4i.example.bridge");
 };
return "";
}
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
// The buffer is initialized before it is handed over, so command output is appended to it instead
// of being logged.
_outputbuffer.Initialize();
_shellutils._initialize(ba,"/",_outputbuffer);
return "";
}
public String  _launchdesigner() throws Exception{
String _bridgeapp = "";
_bridgeapp = ("B4i-Bridge"+__c.SmartStringFormatter("",(Object)(_bridge_version))+".app");
// the bridge app is unpacked from the assets once per bridge version
if (__c.File.Exists(__c.File.getDirApp(),_bridgeapp)==__c.False) { 
// The zip is copied from the assets into DirApp and unzipped there. It must produce the versioned
// .app directory that the check above looks for.
__c.File.Copy(__c.File.getDirAssets(),"B4i-Bridge.app.zip",__c.File.getDirApp(),"B4i-Bridge.app.zip");
new flm.b4a.archiver.ArchiverForB4A().UnZip(ba,__c.File.getDirApp(),"B4i-Bridge.app.zip",__c.File.getDirApp(),"");
 };
_installandlaunch(__c.File.Combine(__c.File.getDirApp(),_bridgeapp),"anywheresoftware.b4i.example.bridge");
return "";
}
/**
 * Only the launch result is returned. "booted" targets whichever simulator device is currently
 * running.
 */
public boolean  _installandlaunch(String _path,String _bundleidentifier) throws Exception{
if (_path.length()>0) { 
// the install result is not checked; the launch is attempted either way
_shellutils._runcommand("xcrun",__c.ArrayToList(new Object[]{(Object)("simctl"),(Object)("install"),(Object)("booted"),(Object)(_path)}));
 };
return _shellutils._runcommand("xcrun",__c.ArrayToList(new Object[]{(Object)("simctl"),(Object)("launch"),(Object)("booted"),(Object)(_bundleidentifier)}));
}
public boolean  _opensimulatorapp() throws Exception{
String _simulator = "";
String _path = "";
_simulator = "iOS Simulator.app";
_path = "/Applications/Xcode.app/Contents/Developer/Applications/";
// newer Xcode versions name the app "Simulator.app"
if (__c.File.Exists(_path,_simulator)==__c.False) { 
_simulator = "Simulator.app";};
// open starts the Simulator app from Xcode's developer applications directory.
return _shellutils._runcommand("open",__c.ArrayToList(new Object[]{(Object)(__c.File.Combine(_path,_simulator))}));
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
