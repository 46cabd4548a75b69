// Stand-in for the IDE runtime's Regex keyword, on java.util.regex.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.AbsObjectWrapper;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {
    public static MatcherWrapper Matcher(String pattern, String text) {
        return Matcher2(pattern, 0, text);
    }

    /** The flags are java.util.regex.Pattern's. */
    public static MatcherWrapper Matcher2(String pattern, int flags, String text) {
        MatcherWrapper m = new MatcherWrapper();
        m.setObject(Pattern.compile(pattern, flags).matcher(text));
        return m;
    }

    public static class MatcherWrapper extends AbsObjectWrapper<Matcher> {
        public boolean Find() {
            return getObject().find();
        }

        public String Group(int index) {
            return getObject().group(index);
        }
    }
}
