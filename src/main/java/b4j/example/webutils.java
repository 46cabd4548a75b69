package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

public class webutils {
public static webutils mostCurrent = new webutils();
public static BA ba = new StandardBA("b4j.example", "b4j.example.webutils", null);
static {
    ba.loadHtSubs(webutils.class);
    if (ba.getClass().getName().endsWith("ShellBA")) {
        ba.raiseEvent2(null, true, "SHELL", false);
        ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.webutils", ba);
    }
}
public static Common __c = null;
public static ByteConverter _bc = null;
public static b4j.example.main _main = null;
public static b4j.example.cloudonly _cloudonly = null;
public static b4j.example.config _config = null;
public static b4j.example.httputils2service _httputils2service = null;
public static Class<?> getObject() {
    return webutils.class;
}
public static String  _process_globals() throws Exception{
_bc = new ByteConverter();
return "";
}
// The IDE client writes its numbers little-endian.
public static String  _init() throws Exception{
_bc.setLittleEndian(__c.True);
return "";
}
// Waits until count bytes have arrived, or the stream ends.
public static byte[]  _readbytes(File.InputStreamWrapper _in,int _count) throws Exception{
return ((java.io.InputStream)(_in.getObject())).readNBytes(_count);
}
// A string is a 4-byte length followed by that many bytes of UTF-8.
public static String  _readstring(File.InputStreamWrapper _in) throws Exception{
int _length = 0;
_length = _bc.IntsFromBytes(_readbytes(_in,(int) (4)))[(int) (0)];
return new String(_readbytes(_in,_length),"UTF8");
}
// Replaces each $KEY$ in the template with the map's value as text.
public static String  _replacemap(String _template,Map _m) throws Exception{
String _key = "";
final BA.IterableList _keys = _m.Keys();
final int _keyscount = _keys.getSize();
for (int _index = 0; _index < _keyscount; _index++) {
_key = BA.ObjectToString(_keys.Get(_index));
_template = _template.replace("$"+_key+"$",BA.ObjectToString(_m.Get((Object)(_key))));
}
return _template;
}
}
