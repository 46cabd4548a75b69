/*
 * Describes one HTTP request. A Start method prepares the OkHttpRequest and queues the job to
 * httputils2service's SubmitJob with CallSubDelayed2, so the request is handled later from the
 * message queue, not inside the call. When the service finishes, _finishjob names the result file
 * after the task id and delivers JobDone to the callback module. The Get methods and
 * _deletedownloadedfile then work on that file in httputils2service._tempfolder. _initialize must
 * run first, since it sets the job name and callback and initializes the service.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4h.okhttp.OkHttpClientWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

public class httpjob extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public static HashMap<String, Method> htSubs;

    /**
     * Makes the BA context once per instance and shares the reflected sub table across instances,
     * then runs _class_globals directly in shell mode or through an event.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new StandardBA("b4j.example", "b4j.example.httpjob", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", httpjob.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

public Common __c = null;
public String _jobname = "";
public boolean _completed = false;
public String _temppath = "";
public String _payload = "";
public String _mimetype = "";
public Object _callback = null;
public String _filename = "";
public OkHttpClientWrapper.OkHttpRequest _request = null;
public Object _responseholder = null;
public b4j.example.main _main = null;
public b4j.example.cloudonly _cloudonly = null;
public b4j.example.webutils _webutils = null;
public b4j.example.config _config = null;
public b4j.example.httputils2service _httputils2service = null;
/**
 * Puts each field back to its default and gives the request and callback fresh objects, so a Start
 * method has a request to initialize.
 */
public String  _class_globals() throws Exception{
_jobname = "";
_completed = false;
_temppath = "";
_payload = "";
_mimetype = "";
_callback = new Object();
_filename = "";
_request = new OkHttpClientWrapper.OkHttpRequest();
_responseholder = new Object();
return "";
}
public String  _finishjob(int _taskid) throws Exception{
// The task id becomes the result file name, e.g. task 7 reads from file 7 in the temp folder.
_filename = BA.NumberToString(_taskid);
__c.CallSubDelayed2(ba,_callback,"JobDone",this);
return "";
}
public String  _startdelete(String _link) throws Exception{
_request.InitializeDelete(_link);
__c.CallSubDelayed2(ba,httputils2service.getObject(),"SubmitJob",this);
return "";
}
public String  _startdeletewithparams(String _link,String[] _parameters) throws Exception{
_request.InitializeDelete(_buildurl(_link,_parameters));
__c.CallSubDelayed2(ba,httputils2service.getObject(),"SubmitJob",this);
return "";
}
public String  _startget(String _link) throws Exception{
_request.InitializeGet(_link);
__c.CallSubDelayed2(ba,httputils2service.getObject(),"SubmitJob",this);
return "";
}
public String  _startgetwithparams(String _link,String[] _parameters) throws Exception{
_request.InitializeGet(_buildurl(_link,_parameters));
__c.CallSubDelayed2(ba,httputils2service.getObject(),"SubmitJob",this);
return "";
}
// Parameters are given as name/value pairs.
public String  _buildurl(String _link,String[] _parameters) throws Exception{
StringBuilderWrapper _link1 = null;
StringUtils _stu = null;
int _i = 0;
_link1 = new StringBuilderWrapper();
_link1.Initialize();
_link1.Append(_link);
if (_parameters.length>0) { 
_link1.Append("?");};
_stu = new StringUtils();
{
final int step6 = 2;
final int limit6 = (int) (_parameters.length-1);
_i = (int) (0) ;
for (;_i <= limit6 ;_i = _i + step6 ) {
// The separator goes before every pair but the first.
if (_i>0) { 
_link1.Append("&");};
_link1.Append(_stu.EncodeUrl(_parameters[_i],"UTF8")).Append("=");
_link1.Append(_stu.EncodeUrl(_parameters[(int) (_i+1)],"UTF8"));
 }
};
return _link1.ToString();
}
public File.InputStreamWrapper  _getinputstream() throws Exception{
File.InputStreamWrapper _in = null;
_in = new File.InputStreamWrapper();
_in = __c.File.OpenInput(httputils2service._tempfolder,_filename);
return _in;
}
public OkHttpClientWrapper.OkHttpRequest  _getrequest() throws Exception{
return _request;
}
public String  _gettext() throws Exception{
return _gettext2("UTF8");
}
public String  _gettext2(String _cs) throws Exception{
File.TextReaderWrapper _tr = null;
String _res = "";
_tr = new File.TextReaderWrapper();
// Reads the whole downloaded file with the given charset and closes the reader before returning.
_tr.Initialize2((java.io.InputStream)(__c.File.OpenInput(httputils2service._tempfolder,_filename).getObject()),_cs);
_res = "";
_res = _tr.ReadAll();
_tr.Close();
return _res;
}
public String  _initialize(BA _ba,String _name,Object _targetmodule) throws Exception{
innerInitialize(_ba);
httputils2service._initialize();
_jobname = _name;
_callback = _targetmodule;
return "";
}
public String  _startpostbytes(String _link,byte[] _bytes) throws Exception{
_request.InitializePost2(_link,_bytes);
__c.CallSubDelayed2(ba,httputils2service.getObject(),"SubmitJob",this);
return "";
}
// Small files are posted from memory, larger ones are streamed.
public String  _startpostfile(String _link,String _dir,String _filename) throws Exception{
byte[] _new = null;
int _size = 0;
File.InputStreamWrapper _in = null;
File.OutputStreamWrapper _out = null;
// Files in the assets folder are refused with a log line and no job is queued, so the callback
// never gets JobDone.
if ((_dir).equals(__c.File.getDirAssets())) { 
__c.Log("Cannot send files from the assets folder.");
return "";
 };
_size = (int) (__c.File.Size(_dir,_filename));
_in = new File.InputStreamWrapper();
_in = __c.File.OpenInput(_dir,_filename);
// The boundary is 1,000,000 bytes: a 999,999-byte file is buffered into an array, while a
// 1,000,000-byte one is streamed with its size given.
if (_size<1000000) { 
_out = new File.OutputStreamWrapper();
_out.InitializeToBytesArray(_size);
__c.File.Copy2((java.io.InputStream)(_in.getObject()),(java.io.OutputStream)(_out.getObject()));
_new = _out.ToBytesArray();
_startpostbytes(_link,_new);
 }else {
_request.InitializePost(_link,(java.io.InputStream)(_in.getObject()),_size);
__c.CallSubDelayed2(ba,httputils2service.getObject(),"SubmitJob",this);
 };
return "";
}
public String  _startposttext(String _link,String _text) throws Exception{
// Text is sent as its UTF-8 bytes through the byte post path.
_startpostbytes(_link,_text.getBytes("UTF8"));
return "";
}
public String  _startputbytes(String _link,byte[] _bytes) throws Exception{
_request.InitializePut2(_link,_bytes);
__c.CallSubDelayed2(ba,httputils2service.getObject(),"SubmitJob",this);
return "";
}
public String  _startputtext(String _link,String _text) throws Exception{
_startputbytes(_link,_text.getBytes("UTF8"));
return "";
}
public String  _deletedownloadedfile() throws Exception{
// Removes the result file that _finishjob named, the same file the Get methods read.
__c.File.Delete(httputils2service._tempfolder,_filename);
return "";
}
/**
 * Resolves no subs by name, only recording the sender.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
