/*
 * Sends the program's HTTP jobs through one shared OkHttp client and hands each answer back to the
 * job that asked for it. _process_globals creates the client and the task map, and _initialize
 * must then run before any job is submitted. _submitjob gives each job the next number from a
 * counter, keeps the job in the map under that number and starts the request with the number as
 * its task id. When the client raises hc_response with that id, the job is taken out of the map,
 * the body is written to a file named by the id, and the job is finished with the success flag.
 */
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4h.okhttp.OkHttpClientWrapper;

public class httputils2service {
public static httputils2service mostCurrent = new httputils2service();
public static BA ba = new StandardBA("b4j.example", "b4j.example.httputils2service", null);
static {
    // The client's "hc" events reach _hc_response by name, so this lookup table must be loaded
    // before any request is made.
    ba.loadHtSubs(httputils2service.class);
    if (ba.getClass().getName().endsWith("ShellBA")) {
        ba.raiseEvent2(null, true, "SHELL", false);
        ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.httputils2service", ba);
    }
}
public static Common __c = null;
public static OkHttpClientWrapper _hc = null;
public static Map _taskidtojob = null;
public static String _tempfolder = "";
public static int _taskcounter = 0;
public static b4j.example.main _main = null;
public static b4j.example.cloudonly _cloudonly = null;
public static b4j.example.webutils _webutils = null;
public static b4j.example.config _config = null;
public static Class<?> getObject() {
    return httputils2service.class;
}
public static String  _process_globals() throws Exception{
_hc = new OkHttpClientWrapper();
_taskidtojob = new Map();
_tempfolder = "";
_taskcounter = 0;
return "";
}
// The first call makes the client and the folder that holds the response bodies.
public static String  _initialize() throws Exception{
// The guard makes later calls do nothing, so the map and any jobs already in it are kept.
if (__c.Not(_hc.IsInitialized())) { 
_hc.Initialize("hc");
_taskidtojob.Initialize();
// If java.io.tmpdir is not set, the empty default makes this a relative httputils2 folder under
// the working directory.
_tempfolder = __c.File.Combine(__c.GetSystemProperty("java.io.tmpdir",""),"httputils2");
__c.File.MakeDir(_tempfolder,"");
 };
return "";
}
public static String  _submitjob(b4j.example.httpjob _job) throws Exception{
// The counter starts at 0, so the first task id is 1; as an int it wraps to negative values after
// Integer.MAX_VALUE.
_taskcounter = (int) (_taskcounter+1);
// The job is stored under the id before the request starts, so the response can find it by the
// same number.
_taskidtojob.Put((Object)(_taskcounter),(Object)(_job));
_hc.Execute(ba,_job._getrequest(),_taskcounter);
return "";
}
// Runs on the message-loop thread; the body is the answer, or the error text.
public static String  _hc_response(boolean _success,byte[] _body,int _taskid) throws Exception{
b4j.example.httpjob _job = null;
File.OutputStreamWrapper _out = null;
// Remove both returns the job and drops its entry, so each id is looked up once and the map does
// not grow.
_job = (b4j.example.httpjob)(_taskidtojob.Remove((Object)(_taskid)));
// Opened with append False, so a file left from an earlier task with the same id is overwritten.
_out = __c.File.OpenOutput(_tempfolder,BA.NumberToString(_taskid),__c.False);
_out.WriteBytes(_body,(int) (0),_body.length);
_out.Close();
// The flag is set before the job finishes, so the job's result handler already sees whether it
// succeeded.
_job._completed = _success;
_job._finishjob(_taskid);
return "";
}
}
