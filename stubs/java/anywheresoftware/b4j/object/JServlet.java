// Stand-in for the IDE runtime's server library: the request and response that a handler gets, on jakarta.servlet.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.streams.File;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

public class JServlet {
    public static class ServletRequestWrapper extends AbsObjectWrapper<HttpServletRequest> {
        public File.InputStreamWrapper getInputStream() throws IOException {
            return (File.InputStreamWrapper) ConvertToWrapper(new File.InputStreamWrapper(), getObject().getInputStream());
        }

        /** The parameter, or "" when there is none. */
        public String GetParameter(String name) {
            String value = getObject().getParameter(name);
            return value == null ? "" : value;
        }

        public String getRemoteAddress() {
            return getObject().getRemoteAddr();
        }

        public String getRequestURI() {
            return getObject().getRequestURI();
        }

        public boolean getSecure() {
            return getObject().isSecure();
        }

        /** The URL with its query. */
        public String getFullRequestURI() {
            String query = getObject().getQueryString();
            return getObject().getRequestURL() + (query == null ? "" : "?" + query);
        }
    }

    public static class ServletResponseWrapper extends AbsObjectWrapper<HttpServletResponse> {
        public File.OutputStreamWrapper getOutputStream() throws IOException {
            return (File.OutputStreamWrapper) ConvertToWrapper(new File.OutputStreamWrapper(), getObject().getOutputStream());
        }

        public void Write(String text) throws IOException {
            getObject().getWriter().write(text);
        }

        public void setCharacterEncoding(String encoding) {
            getObject().setCharacterEncoding(encoding);
        }

        public void setContentType(String type) {
            getObject().setContentType(type);
        }

        public void setStatus(int status) {
            getObject().setStatus(status);
        }

        public void SetHeader(String name, String value) {
            getObject().setHeader(name, value);
        }

        public void SendRedirect(String url) throws IOException {
            getObject().sendRedirect(url);
        }
    }
}
