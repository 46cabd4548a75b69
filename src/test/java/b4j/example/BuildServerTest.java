/*
 * Starts the build server as a separate JVM in a temporary app folder and uses it end to end over
 * HTTPS with the JDK client. start() finds a free port pair and writes the key, config and log
 * files. It then puts wrapper scripts for the Mac tools first on PATH, so that every tool call is
 * logged to calls.log before the scripts under stubs/bin run. Finally it launches main and waits
 * for the ready line. All tests share this one server, app folder and growing calls.log. The
 * helpers build the binary request bodies the IDE sends: single bytes, length-prefixed strings and
 * a zip.
 */
package b4j.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program in an empty app folder, with the Mac tools' stand-ins on PATH, and uses it over HTTP(S). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BuildServerTest {
    /**
     * Static, so one folder holds the server's files for the whole class and is deleted only after
     * all tests.
     */
    @TempDir
    static Path app;
    static Process server;
    static int port;
    static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        while (port == 0) {
            // Both the SSL port and the port just below it, used for plain HTTP, must be free. If
            // either bind fails, the loop tries a new ephemeral port, and both sockets are closed
            // before the server binds them.
            try (ServerSocket ssl = new ServerSocket(0); ServerSocket plain = new ServerSocket(ssl.getLocalPort() - 1)) {
                port = ssl.getLocalPort();
            } catch (IOException busy) {
            }
        }
        Files.writeString(app.resolve("key.txt"), "manual:127.0.0.1");
        Files.writeString(app.resolve("config.txt"), "port=" + port + "\nprovisioning_profiles=" + app.resolve("profiles"));
        // 12001 characters already sit in the log before the server writes anything, so /stats has
        // more than the 10000 characters it returns.
        Files.writeString(app.resolve("nohup.out"), "x".repeat(12000) + "\n");
        // each tool is wrapped so that its calls are written to calls.log
        Path wrappers = Files.createDirectories(app.resolve("wrappers"));
        for (String tool : new String[] {"security", "xcodebuild", "symbols", "xcrun", "open"}) {
            Path w = wrappers.resolve(tool);
            // The script appends "tool args" to calls.log, then replaces itself with the script of
            // the same name under stubs/bin, passing on every argument.
            Files.writeString(w, "#!/bin/sh\necho \"" + tool + " $*\" >> " + app.resolve("calls.log") + "\nexec " + Path.of("stubs/bin", tool).toAbsolutePath() + " \"$@\"\n");
            w.toFile().setExecutable(true);
        }
        // Same java binary and class path as this JVM, so the server runs the classes under test.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "b4j.example.main");
        pb.environment().put("PATH", wrappers + ":" + System.getenv("PATH"));
        // The server works in the app folder and appends both its output streams to nohup.out,
        // which log() reads.
        server = pb.directory(app.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(app.resolve("nohup.out").toFile())).start();
        // Waits at most 600 rounds of 100 ms, 60 s in all. Each round fails at once, showing the
        // log, if the process has died.
        for (int i = 0; i < 600 && !log().contains("Build server is ready"); i++) {
            assertTrue(server.isAlive(), log());
            Thread.sleep(100);
        }
        // the client trusts the root CA in the server's own keystore, so a chain that does not end in it fails
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keystore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.destroyForcibly().waitFor();
    }

    static String log() throws IOException {
        return Files.readString(app.resolve("nohup.out"));
    }

    static KeyStore keystore() throws Exception {
        // Computing the process globals in this JVM gives the same keystore password the server
        // process uses.
        main.initializeProcessGlobals();
        return KeyStore.getInstance(app.resolve("key/key.jks").toFile(), main._keystorepassword.toCharArray());
    }

    static HttpResponse<byte[]> send(String path, byte[] body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + path));
        // A null body sends a GET; any other body, even an empty one, sends a POST.
        return client.send(body == null ? r.build() : r.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static String text(String path) throws Exception {
        return new String(send(path, null).body(), StandardCharsets.UTF_8);
    }

    /** A string as the IDE client writes it: a 4-byte little-endian length, then UTF-8. */
    static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // For example "dev" becomes 03 00 00 00 followed by the bytes d, e and v.
        return ByteBuffer.allocate(4 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).put(b).array();
    }

    static byte[] zip(Path dir, String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String name : names) {
                z.putNextEntry(new ZipEntry(name));
                // With no folder each entry's content is its own name, which is enough for the
                // server to see the file.
                z.write(dir == null ? name.getBytes() : Files.readAllBytes(dir.resolve(name)));
            }
        }
        return bytes.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** Posts a project to /build: IDE version, user, password, profile, product, bundle id, target, (symbols,) zip. */
    static byte[] build(int ide, String user, String product, int target, String... files) throws Exception {
        // Fields in order: one byte of IDE version, then user, password, profile, product and
        // bundle id "com.example." plus the product, then one byte of target.
        byte[] head = concat(new byte[] {(byte) ide}, str(user), str("pass"), str("Profile1"), str(product), str("com.example." + product), new byte[] {(byte) target});
        // Only IDE version 3 or higher sends the extra symbols byte, set to 1, before the zip; the
        // server's answer is returned raw, and its first byte is the result code.
        return send("/build", concat(head, ide >= 3 ? new byte[] {1} : new byte[0], zip(null, files))).body();
    }

    static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                names.add(e.getName());
        }
        return names;
    }

    static String calls() throws IOException {
        // calls.log keeps the calls of every test that has run, so checks look for a contained
        // sequence rather than the whole file.
        return Files.readString(app.resolve("calls.log"));
    }

    @Test
    void startsWithItsOwnKeyAndServesTheMainPage() throws Exception {
        Certificate[] chain = keystore().getCertificateChain("jetty");
        // The leaf certificate was issued for the IP in key.txt.
        assertTrue(((X509Certificate) chain[0]).getSubjectX500Principal().getName().startsWith("CN=127.0.0.1,"));
        try (InputStream root = getClass().getResourceAsStream("/Files/rootCA.crt")) {
            // The chain must end in the root CA that the program carries as a resource.
            assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(root), chain[chain.length - 1]);
        }
        assertTrue(text("/").contains("No build is currently available"));
        assertTrue(text("/nobody/").contains("No build is currently available"));
    }

    @Test
    void deviceBuildIsShownAndDownloaded() throws Exception {
        // IDE version 2 and target 1, with profile, distribution certificate and p12 in the zip;
        // the answer's first byte 1 means success, and otherwise its text is the failure message.
        byte[] answer = build(2, "dev", "App", 1, "B4iProject/main.m", "b4i.mobileprovision", "ios_distribution.cer", "B4i.p12");
        assertEquals(1, answer[0], new String(answer));
        byte[] ipa = Files.readAllBytes(app.resolve("UploadedProjects/dev/App.ipa"));
        assertEquals(List.of("Payload/App.app/App"), entries(ipa));
        // The certificate is imported into a keychain named after the user id.
        assertTrue(calls().contains("security -v import ios_distribution.cer -k dev -A"));
        // Asked for as /Dev/ while the build belongs to user dev.
        String page = text("/Dev/");
        assertTrue(page.contains("<h2>App</h2>") && page.contains("Built: Now"), page);
        assertTrue(page.contains("url=https://127.0.0.1:" + port + "/download?type=manifest_dev"), page);
        assertTrue(page.contains("href=\"https://127.0.0.1:" + port + "/download?type=ipa_dev\""), page);
        String manifest = text("/download?type=manifest_dev");
        assertTrue(manifest.contains("<string>https://127.0.0.1:" + port + "/download?type=ipa_dev</string>") && manifest.contains("<string>com.example.App</string>"), manifest);
        assertArrayEquals(ipa, send("/download?type=ipa_dev", null).body());
        HttpResponse<byte[]> archive = send("/download?type=archive_dev", null);
        // A device archive answers 200 with the ipa itself, unlike the simulator archive, which
        // answers 201.
        assertEquals(200, archive.statusCode());
        assertArrayEquals(ipa, archive.body());
    }

    @Test
    void simulatorBuildWithSymbolsIsArchivedAndLaunched() throws Exception {
        // IDE version 3, so the symbols byte is sent; target 3 is the simulator build.
        byte[] answer = build(3, "sim", "Sim", 3, "B4iProject/main.m");
        assertEquals(1, answer[0], new String(answer));
        HttpResponse<byte[]> archive = send("/download?type=archive_sim", null);
        assertEquals(201, archive.statusCode());
        // Sorted because only the set of entries is checked, not their order in the zip.
        assertEquals(List.of("archive/Symbols/app.symbols", "archive/app.zip", "archive/dsym.zip"), entries(archive.body()).stream().sorted().toList());
        // Install and launch must appear as consecutive lines, install first.
        assertTrue(calls().contains("xcrun simctl install booted " + app.resolve("UploadedProjects/sim/Payload/Sim.app") + "\nxcrun simctl launch booted com.example.Sim\n"), calls());
    }

    @Test
    void refusedAndFailedBuilds() throws Exception {
        // The distribution certificate is left out of the zip, so the answer code is 2 with the
        // tool's error text.
        byte[] noCertificate = build(2, "nocert", "App", 1, "B4iProject/main.m", "b4i.mobileprovision", "B4i.p12");
        assertEquals(2, noCertificate[0]);
        assertTrue(new String(noCertificate).contains("Error: security: ios_distribution.cer: No such file"), new String(noCertificate));
        // A user id or product name that leaves its folder is refused with the single byte 3.
        assertArrayEquals(new byte[] {3}, build(2, "../x", "App", 1, "B4iProject/main.m"));
        assertArrayEquals(new byte[] {3}, build(2, "up", "../App", 3, "B4iProject/main.m"));
        // IDE version 1 is refused with code 2 followed by the message, before any zip is read.
        assertEquals("\2B4i IDE version is too low. Please update to a newer version.", new String(build(1, "old", "App", 1)));
    }

    @Test
    void simulatorMethodsRunTheirCommands() throws Exception {
        // The install method expects the app already unpacked under the user's Payload folder.
        Files.createDirectories(app.resolve("UploadedProjects/u1/Payload/P.app"));
        for (String query : new String[] {"start", "install&userid=u1&product=P&identifier=com.p", "designer", "designerOnlyLaunch"})
            assertEquals(200, send("/simulator?method=" + query, null).statusCode());
        String bridge = "xcrun simctl launch booted anywheresoftware.b4i.example.bridge\n";
        // Expected order: open the Simulator, install and launch P, install the bridge app and
        // launch it, then launch it once more for designerOnlyLaunch.
        assertTrue(calls().contains("open /Applications/Xcode.app/Contents/Developer/Applications/Simulator.app\n"
                + "xcrun simctl install booted " + app.resolve("UploadedProjects/u1/Payload/P.app") + "\nxcrun simctl launch booted com.p\n"
                + "xcrun simctl install booted " + app.resolve("B4i-Bridge5.app") + "\n" + bridge + bridge), calls());
        assertTrue(Files.exists(app.resolve("B4i-Bridge5.app/README")));
        // A user id of ".." fails with 500, and no command for com.q may be logged.
        assertEquals(500, send("/simulator?method=install&userid=..&product=P&identifier=com.q", null).statusCode());
        assertFalse(calls().contains("com.q"), calls());
    }

    @Test
    void testPageShowsKeyPortAndLibraries() throws Exception {
        // Libs is written to without being created here, so the server must have made it at
        // startup.
        Files.writeString(app.resolve("Libs/net.h"), "// net\n//~Version: 1.20\n");
        Files.writeString(app.resolve("Libs/plain.h"), "int x;\n");
        Files.write(app.resolve("Libs/libcore.a"), new byte[1234]);
        String page = text("/test");
        assertTrue(page.contains("version 2.5") && page.contains("Key IP: 127.0.0.1<br/>SSL port: " + port), page);
        // A header with a "//~Version:" line is listed with that version; one without is listed by
        // name only.
        assertTrue(page.contains("<li><b>net</b>: 1.20</li>") && page.contains("<li><b>plain</b></li>"), page);
        // The library's size is shown with grouping, 1234 as 1,234.
        assertTrue(page.contains("<li><b>libcore</b>, size=1,234, modified="), page);
    }

    @Test
    void statsAnswersTheLogTailGzipped() throws Exception {
        HttpResponse<byte[]> stats = send("/stats", null);
        assertEquals("gzip", stats.headers().firstValue("Content-Encoding").orElse(""));
        // The JDK client does not decompress gzip itself, so the body is unpacked here.
        String tail = new String(new GZIPInputStream(new java.io.ByteArrayInputStream(stats.body())).readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(10000, tail.length());
        assertTrue(log().endsWith(tail));
    }

    @Test
    void plainHttpIsRedirectedToHttps() throws Exception {
        // The JDK client does not follow redirects by default, so the 302 itself is checked on the
        // plain port.
        HttpResponse<Void> r = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + (port - 1) + "/test?a=1")).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(302, r.statusCode());
        // The redirect keeps the path and query and changes only the scheme and port.
        assertEquals("https://127.0.0.1:" + port + "/test?a=1", r.headers().firstValue("Location").orElse(""));
    }

    @Test
    void pushKeystoreFromTheUsersCertificate(@TempDir Path dir) throws Exception {
        // Needs openssl on PATH: a one-day self-signed key and certificate, a p12 with password
        // secret, and the certificate in DER form.
        for (String command : new String[] {"req -x509 -newkey rsa:2048 -nodes -keyout k.pem -out c.pem -subj /CN=push -days 1",
                "pkcs12 -export -inkey k.pem -in c.pem -out B4i.p12 -passout pass:secret", "x509 -in c.pem -outform der -out aps.cer"}) {
            List<String> args = new ArrayList<>(List.of(("openssl " + command).split(" ")));
            assertEquals(0, new ProcessBuilder(args).directory(dir.toFile()).start().waitFor());
        }
        byte[] keys = zip(dir, "B4i.p12", "aps.cer");
        // Body: user id, p12 password, then a zip with the p12 and the push certificate.
        byte[] answer = send("/pushkey", concat(str("dev"), str("secret"), keys)).body();
        assertEquals(1, answer[0], new String(answer));
        KeyStore push = KeyStore.getInstance("JKS");
        // After the status byte 1, the rest of the answer is a JKS keystore protected by the same
        // password.
        push.load(new java.io.ByteArrayInputStream(answer, 1, answer.length - 1), "secret".toCharArray());
        assertTrue(push.isKeyEntry(push.aliases().nextElement()));
        String wrong = new String(send("/pushkey", concat(str("dev"), str("wrong"), keys)).body());
        // A wrong password gives status byte 0 and the keystore tool's error text.
        assertTrue(wrong.startsWith("\0") && wrong.contains("Mac verify error"), wrong);
        // An invalid user id is refused with status 0 and a message.
        assertEquals("\0invalid user id", new String(send("/pushkey", concat(str("../../x"), str("secret"), keys)).body()));
    }

    /**
     * The largest order value makes this run after every other test, since it stops the shared
     * server.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void killEndsTheServer() throws Exception {
        // another machine may not stop it: the server is called at this machine's own non-loopback address
        String here = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).map(InetAddress::getHostAddress).findFirst().orElse(null);
        // Without a non-loopback IPv4 address only the local kill is checked.
        if (here != null)
            assertEquals(403, client.send(HttpRequest.newBuilder(URI.create("https://" + here + ":" + port + "/kill")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals("Killing server...", text("/kill"));
        // The process must really exit within 10 s after answering.
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
    }
}
