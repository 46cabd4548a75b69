/*
 * Holds the _tokentype record, which groups a user name and IP, a server IP and a long due date,
 * together with the usual BA initialization. No method in this class reads or writes the record.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;

import java.lang.reflect.Method;
import java.util.HashMap;

public class tokensmanager extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public static HashMap<String, Method> htSubs;

    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new StandardBA("b4j.example", "b4j.example.tokensmanager", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", tokensmanager.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

    public Common __c = null;
    public main _main = null;
    public cloudonly _cloudonly = null;
    public webutils _webutils = null;
    public config _config = null;
    public httputils2service _httputils2service = null;

 public static class _tokentype{
/**
 * True only after Initialize, so a record that has just been constructed reports false until
 * Initialize runs.
 */
public boolean IsInitialized;
public String UserIp;
public String User;
public long DueDate;
public String ServerIp;

/**
 * Resets every field: strings become empty and DueDate becomes zero, so an initialized record
 * never holds null strings.
 */
public void Initialize() {
IsInitialized = true;
UserIp = "";
User = "";
DueDate = 0L;
ServerIp = "";
}
@Override
 public String toString() {
  // Delegates formatting to BA.TypeToString, which builds the text from the record's fields.
  return BA.TypeToString(this, false);
}}

public String _class_globals() throws Exception{
return "";
}
public String  _initialize(BA ba) throws Exception{
innerInitialize(ba);
return "";
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
