/*
 * Checks that an httpjob's result reaches the caller's JobDone on the message-loop thread, using a
 * local echo server. A daemon thread runs the message loop. Each job is made with this class as
 * its target, so finishing it queues _jobdone on the loop. _jobdone puts the completed flag, the
 * text and the thread name on the done queue. run() starts one job, then waits up to 20 s for one
 * result. The echo server answers "METHOD URI BODY", with status 404 for /missing.
 */
package b4j.example;

import static org.junit.jupiter.api.Assertions.*;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A caller module with a message loop, as a program that uses httpjob has: its JobDone gets each finished job. */
public class HttpJobTest {
    public static BA ba = new StandardBA("b4j.example", "b4j.example.httpjobtest", null);
    static final BlockingQueue<Object[]> done = new LinkedBlockingQueue<>();
    static HttpServer echo;

    static {
        // Maps "jobdone" to _jobdone, so the job's callback finds this method by name.
        ba.loadHtSubs(HttpJobTest.class);
    }

    public static void _jobdone(httpjob job) throws Exception {
        done.add(new Object[] {job._completed, job._gettext(), Thread.currentThread().getName()});
    }

    @BeforeAll
    static void start() throws Exception {
        main.initializeProcessGlobals();
        Thread loop = new Thread(() -> {
            try {
                Common.StartMessageLoop(ba);
            } catch (InterruptedException e) {
            }
        }, "message loop");
        // A daemon thread, so the endless loop does not keep the test JVM alive.
        loop.setDaemon(true);
        loop.start();
        echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            // The whole body is read even for a GET, so a GET answer ends with a space after the
            // URI.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        echo.start();
    }

    @AfterAll
    static void stop() {
        echo.stop(0);
    }

    interface Start {
        void start(httpjob job) throws Exception;
    }

    static Object[] run(Start start) throws Exception {
        httpjob job = new httpjob();
        job._initialize(ba, "job", HttpJobTest.class);
        start.start(job);
        // Each run takes exactly one result off the queue, so results of different jobs cannot
        // mix.
        Object[] result = done.poll(20, TimeUnit.SECONDS);
        assertEquals("message loop", result[2]);
        return result;
    }

    static String url(String path) {
        return "http://127.0.0.1:" + echo.getAddress().getPort() + path;
    }

    @Test
    void getAndPostEndInJobDoneWithTheAnswer() throws Exception {
        // Parameters come as key, value pairs, and the space in "a b" is sent encoded as a plus
        // sign.
        assertArrayEquals(new Object[] {true, "GET /a?q=a+b&r=1 ", "message loop"}, run(job -> job._startgetwithparams(url("/a"), new String[] {"q", "a b", "r", "1"})));
        assertArrayEquals(new Object[] {true, "POST /p hello", "message loop"}, run(job -> job._startposttext(url("/p"), "hello")));
    }

    @Test
    void errorsEndInJobDoneNotCompleted() throws Exception {
        Object[] notFound = run(job -> job._startget(url("/missing")));
        assertEquals(false, notFound[0]);
        assertEquals("GET /missing ", notFound[1]);
        int closed;
        // The port is taken and then released, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        int port = closed;
        Object[] refused = run(job -> job._startget("http://127.0.0.1:" + port + "/"));
        assertEquals(false, refused[0]);
        // On failure the job's text holds the error, so it names the exception.
        assertTrue(((String) refused[1]).contains("ConnectException"), (String) refused[1]);
    }
}
