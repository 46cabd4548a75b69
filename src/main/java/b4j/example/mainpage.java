/*
 * Serves an HTML status page for one user, taken from the request URI, showing that user's most
 * recent build from main's lastBuilds map or a message that none exists. The build's age is turned
 * into text, and the result is inserted through webutils.replaceMap into config's build template
 * and then into the page template. The page is written as UTF-8 HTML.
 */
package b4j.example;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class mainpage extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
	/**
	 * Creates the StandardBA only on the first call for this instance. The static htSubs table is
	 * loaded from the class once and then shared by every instance. After that, class_globals
	 * runs, either by reflection in shell mode or as a raised event.
	 */
	private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new StandardBA("b4j.example", "b4j.example.mainpage", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			this.getClass().getMethod("_class_globals", b4j.example.mainpage.class).invoke(this, new Object[] {null});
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
String _user = "";
String _path = "";
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _matcher = null;
b4j.example.main._build _build = null;
long _elapsed = 0L;
String _timetext = "";
String _lastbuild = "";
_user = "";
_path = "";
// This default survives only when the pattern finds no match. For example "/" gives no match,
// "/Alice/page" gives "alice", and "//" matches with an empty group, so the request is rejected
// below.
_user = "b4i_default";
_path = _req.getRequestURI();
// Adding the slash lets a single-segment path such as "/Bob" match the pattern, giving "bob".
if (_path.endsWith("/")==__c.False) { 
_path = _path+"/";};
_matcher = new anywheresoftware.b4a.keywords.Regex.MatcherWrapper();
// the user name is the first segment of the request path
_matcher = __c.Regex.Matcher("/([\\w_]*)/",_path);
if (_matcher.Find()) { 
_user = _matcher.Group((int) (1)).toLowerCase();};
if (_user.length()==0) { 
__c.Log("invalid user name");
// Returns without writing any response body.
if (true) return "";
 };
_lastbuild = "";
if (_main._lastbuilds.ContainsKey((Object)(_user))) { 
_build = (b4j.example.main._build)(_main._lastbuilds.Get((Object)(_user)));
_elapsed = (long) (__c.DateTime.getNow()-_build.Time);
_timetext = "";
// Elapsed ticks are milliseconds, 60000 per minute. Under 120000 the text is "Now". Under 3600000
// it is whole minutes, so 1500000 gives "25 minutes ago". Anything older shows the build's date
// and time instead.
if (_elapsed<60*__c.DateTime.TicksPerMinute) { 
if (_elapsed<2*__c.DateTime.TicksPerMinute) { 
_timetext = "Now";
 }else {
_timetext = BA.NumberToString(__c.Round(_elapsed/(double)__c.DateTime.TicksPerMinute))+" minutes ago";
 };
 }else {
_timetext = __c.DateTime.Date(_build.Time)+" "+__c.DateTime.Time(_build.Time)+" GMT";
 };
// Fills the ADDRESS, PRODUCT, TIME and USER placeholders of the per-build template.
_lastbuild = _webutils._replacemap(_config._mainbuildhtml,__c.createMap(new Object[] {(Object)("ADDRESS"),(Object)(_config._serveraddress),(Object)("PRODUCT"),(Object)(_build.ProductName),(Object)("TIME"),(Object)(_timetext),(Object)("USER"),(Object)(_user)}));
 }else {
_lastbuild = "<p>No build is currently available. Refresh the page if you have already compiled the project.</p><br/>";
 };
_resp.setCharacterEncoding("UTF8");
_resp.setContentType("text/html");
// Whichever fragment was chosen becomes the BODY placeholder of the page template.
_resp.Write(_webutils._replacemap(_config._mainhtml,__c.createMap(new Object[] {(Object)("BODY"),(Object)(_lastbuild)})));
return "";
}
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
/**
 * Records the sender and always reports SubNotFound, so no sub is reachable through this dispatch
 * path.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
