// Stand-in for the IDE runtime's server library, on Jetty 11: each request runs a new instance of the
// project's handler or filter class.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ServerWrapper {
    private BA ba;
    private Server server;
    private ServletContextHandler context;
    /**
     * The port starts at 0, so without setPort Jetty binds any free port; the runtime's server
     * uses 8080 by default.
     */
    private int port, sslPort;
    private SslContextFactoryWrapper ssl;

    public void Initialize(BA ba, String eventName) {
        this.ba = ba;
        server = new Server();
        context = new ServletContextHandler();
        server.setHandler(context);
    }

    /** The plain-HTTP port. */
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public int getSslPort() {
        return sslPort;
    }

    public void SetSslConfiguration(SslContextFactoryWrapper ssl, int port) {
        this.ssl = ssl;
        sslPort = port;
    }

    public Map CreateThreadSafeMap() {
        Map map = new Map();
        map.setObject(new ConcurrentHashMap<>());
        return map;
    }

    /** Each request makes a new instance of the class and calls its _handle. */
    public void AddHandler(String path, String className, boolean singleThread) {
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                run(className, singleThread, "_handle", req, resp);
            }
        }), path);
    }

    /** Each request makes a new instance of the class; the request goes on only when its _filter returns true. */
    public void AddFilter(String path, String className, boolean singleThread) {
        Filter filter = (req, resp, chain) -> {
            if (Boolean.TRUE.equals(run(className, singleThread, "_filter", (HttpServletRequest) req, (HttpServletResponse) resp)))
                chain.doFilter(req, resp);
        };
        context.addFilter(new FilterHolder(filter), path, EnumSet.of(DispatcherType.REQUEST));
    }

    /** A single-thread class runs on the message-loop thread. An exception answers 500 with its message. */
    private Object run(String className, boolean singleThread, String sub, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Callable<Object> call = () -> {
            Class<?> cls = Class.forName(ba.packageName + "." + className.toLowerCase());
            Object instance = cls.getDeclaredConstructor().newInstance();
            cls.getMethod("_initialize", BA.class).invoke(instance, ba);
            return cls.getMethod(sub, JServlet.ServletRequestWrapper.class, JServlet.ServletResponseWrapper.class).invoke(instance,
                    AbsObjectWrapper.ConvertToWrapper(new JServlet.ServletRequestWrapper(), req),
                    AbsObjectWrapper.ConvertToWrapper(new JServlet.ServletResponseWrapper(), resp));
        };
        try {
            if (!singleThread)
                return call.call();
            FutureTask<Object> task = new FutureTask<>(call);
            BA.loop.add(task);
            return task.get();
        } catch (Exception e) {
            Throwable t = e;
            while ((t instanceof InvocationTargetException || t instanceof ExecutionException) && t.getCause() != null)
                t = t.getCause();
            BA.printException(t, true);
            if (!resp.isCommitted())
                resp.sendError(500, String.valueOf(t.getMessage()));
            return false;
        }
    }

    public void Start() throws Exception {
        ServerConnector http = new ServerConnector(server);
        http.setPort(port);
        server.addConnector(http);
        if (ssl != null) {
            HttpConfiguration config = new HttpConfiguration();
            config.addCustomizer(new SecureRequestCustomizer(false));
            ServerConnector https = new ServerConnector(server, ssl.getObject(), new HttpConnectionFactory(config));
            https.setPort(sslPort);
            server.addConnector(https);
        }
        server.start();
    }

    public static class SslContextFactoryWrapper extends AbsObjectWrapper<SslContextFactory.Server> {
        public void Initialize() {
            setObject(new SslContextFactory.Server());
        }

        public void SetKeyStorePath(String dir, String fileName) {
            getObject().setKeyStorePath(File.Combine(dir, fileName));
        }

        public void setKeyStorePassword(String password) {
            getObject().setKeyStorePassword(password);
        }

        public void setKeyManagerPassword(String password) {
            getObject().setKeyManagerPassword(password);
        }
    }
}
