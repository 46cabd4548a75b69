// Stand-in for the IDE runtime's Map, on java.util.Map.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import java.util.LinkedHashMap;

public class Map extends AbsObjectWrapper<java.util.Map<Object, Object>> {
    public void Initialize() {
        setObject(new LinkedHashMap<>());
    }

    public Object Put(Object key, Object value) {
        return getObject().put(key, value);
    }

    public Object Get(Object key) {
        return getObject().get(key);
    }

    public Object GetDefault(Object key, Object defaultValue) {
        return getObject().getOrDefault(key, defaultValue);
    }

    public Object Remove(Object key) {
        return getObject().remove(key);
    }

    public boolean ContainsKey(Object key) {
        return getObject().containsKey(key);
    }

    public BA.IterableList Keys() {
        return Common.ArrayToList(getObject().keySet().toArray());
    }
}
