/*
 * Lets a client on the same machine shut the server down over HTTP. _initialize runs
 * _class_globals, which creates the timer, so it must run before _handle. _handle answers any
 * non-loopback caller with 403 and nothing else. Otherwise it writes a short message and arms a
 * 100 ms timer whose "t1" prefix routes its tick to _t1_tick, which exits the process.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4j.object.JServlet;

import java.lang.reflect.Method;
import java.util.HashMap;

public class killservlet extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Table of this class's subs, looked up by reflection and shared by every instance: the first
     * instance fills it and later ones reuse it.
     */
    public static HashMap<String, Method> htSubs;

private void innerInitialize(BA ba) throws Exception {
    // The context is built once per instance, but class_globals still runs on every call, so a
    // second _initialize replaces _killtimer with a new timer.
    if (this.ba == null) {
        this.ba = new StandardBA("b4j.example", "b4j.example.killservlet", this);
        
        if (htSubs == null) {
            this.ba.loadHtSubs(this.getClass());
            htSubs = this.ba.htSubs;
        }
        
        this.ba.htSubs = htSubs;
    }
    // Under the shell runtime _class_globals is invoked by reflection; otherwise it is raised as
    // an event through ba.
    if (BA.isShellModeRuntimeCheck(this.ba)) {
        this.getClass().getMethod("_class_globals", b4j.example.killservlet.class).invoke(this, new Object[] {null});
    }
    else
        this.ba.raiseEvent2(null, true, "class_globals", false);
}

public Common __c = null;
public Timer _killtimer = null;
public b4j.example.main _main = null;
public b4j.example.cloudonly _cloudonly = null;
public b4j.example.webutils _webutils = null;
public b4j.example.config _config = null;
public b4j.example.httputils2service _httputils2service = null;

public String  _class_globals() throws Exception{
_killtimer = new Timer();
return "";
}
public String  _handle(JServlet.ServletRequestWrapper _req,JServlet.ServletResponseWrapper _resp) throws Exception{
// only this machine may stop the server
if (java.net.InetAddress.getByName(_req.getRemoteAddress()).isLoopbackAddress()==anywheresoftware.b4a.keywords.Common.False) { 
_resp.setStatus((int) (403));
return "";
 };
_resp.Write("Killing server...");
// the application exits when the timer ticks, after the response has been written
_killtimer.Initialize(ba,"t1",(long) (100));
_killtimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
anywheresoftware.b4a.keywords.Common.Log("Killing server...");
return "";
}
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
public String  _t1_tick() throws Exception{
anywheresoftware.b4a.keywords.Common.ExitApplication();
return "";
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
