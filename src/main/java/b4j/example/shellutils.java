/*
 * Runs external programs synchronously in a fixed working directory and reports whether each one
 * exited cleanly. initialize must be called first with the directory and an optional
 * StringBuilder. runCommand and runCommandChecked both funnel into runCommandWithTimeout, which
 * uses a two-minute default. The outcome passes through logResult, which routes stdout and stderr
 * to the buffer when it is initialized, or otherwise to the application log.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class shellutils extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
	private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new StandardBA("b4j.example", "b4j.example.shellutils", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			this.getClass().getMethod("_class_globals", b4j.example.shellutils.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 
    public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.Shell _shell = null;
public String _workingdir = "";
public anywheresoftware.b4a.keywords.StringBuilderWrapper _logbuffer = null;
public b4j.example.main _main = null;
public b4j.example.cloudonly _cloudonly = null;
public b4j.example.webutils _webutils = null;
public b4j.example.config _config = null;
public b4j.example.httputils2service _httputils2service = null;
public String  _class_globals() throws Exception{
// These defaults are replaced by initialize. The buffer created here is never initialized, so
// logging falls back to the application log until a real buffer is supplied.
_shell = new anywheresoftware.b4j.objects.Shell();
_workingdir = "";
_logbuffer = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
return "";
}
public String  _initialize(BA _ba,String _wd,anywheresoftware.b4a.keywords.StringBuilderWrapper _buffer) throws Exception{
innerInitialize(_ba);
_workingdir = _wd;
_logbuffer = _buffer;
return "";
}
/**
 * Clean runs return early unless logAll is set. Otherwise the success and exit-code line always
 * goes to the application log, even when a buffer is used for the streams.
 */
public String  _logresult(anywheresoftware.b4j.objects.Shell.ShellSyncResult _r,boolean _logall) throws Exception{
// successful runs are only reported when logAll is set
if (__c.Not(_logall) && _r.ExitCode==0 && _r.Success) { 
if (true) return "";
 };
__c.Log(("success: "+BA.ObjectToString(_r.Success)+", "+BA.NumberToString(_r.ExitCode)));
if (_r.StdOut.length()>0) { 
// The null check covers a null buffer passed to initialize.
if (_logbuffer != null && _logbuffer.IsInitialized()) { 
_logbuffer.Append("Out: "+_r.StdOut).Append(__c.CRLF);
 }else {
__c.Log("out: "+_r.StdOut);
 };
 };
if (_r.StdErr.length()>0) { 
if (_logbuffer != null && _logbuffer.IsInitialized()) { 
_logbuffer.Append("Error: "+_r.StdErr).Append(__c.CRLF);
 }else {
__c.Log("Error: "+_r.StdErr);
 };
 };
return "";
}
/**
 * With logAll false, only failed runs are reported.
 */
public boolean  _runcommand(String _program,anywheresoftware.b4a.objects.collections.List _arg) throws Exception{
return _runcommandchecked(_program,_arg,__c.False);
}
public boolean  _runcommandchecked(String _program,anywheresoftware.b4a.objects.collections.List _arg,boolean _logall) throws Exception{
// 2 * 60000 gives a timeout of 120000 ms.
return _runcommandwithtimeout(_program,_arg,_logall,(int) (2*__c.DateTime.TicksPerMinute));
}
public boolean  _runcommandwithtimeout(String _program,anywheresoftware.b4a.objects.collections.List _arg,boolean _logall,int _timeout) throws Exception{
anywheresoftware.b4j.objects.Shell.ShellSyncResult _r = null;
// A new Shell is built for each command, so no state carries over between runs.
_shell = new anywheresoftware.b4j.objects.Shell();
// Each list item is passed as one argument without quote processing, so values containing spaces
// stay intact.
_shell.InitializeDoNotHandleQuotes("",_program,_arg);
_shell.setWorkingDirectory(_workingdir);
// Blocks until the process ends or the timeout elapses.
_r = _shell.RunSynchronous(_timeout);
_logresult(_r,_logall);
// Both Success and exit code 0 are required, so a process that reports success but exits with 1
// still returns false.
return _r.Success && _r.ExitCode==0;
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
