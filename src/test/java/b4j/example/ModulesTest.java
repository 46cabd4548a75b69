/*
 * Calls webutils' reading and template methods and config's folder and upload-path methods
 * directly, in this JVM. init() must set webutils to little-endian before any length is read.
 */
package b4j.example;

import static org.junit.jupiter.api.Assertions.*;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.streams.File;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModulesTest {
    @BeforeAll
    static void init() throws Exception {
        main.initializeProcessGlobals();
        webutils._init();
    }

    @Test
    void stringsAreReadByTheirLengthInBytes() throws Exception {
        // Length 6 counts bytes: ü is the two bytes c3 bc, so six bytes give the five characters
        // of über!; then 2 and "ok" follow, and the last byte 7 is left to read raw.
        byte[] body = {6, 0, 0, 0, (byte) 0xc3, (byte) 0xbc, 'b', 'e', 'r', '!', 2, 0, 0, 0, 'o', 'k', 7};
        File.InputStreamWrapper in = (File.InputStreamWrapper) AbsObjectWrapper.ConvertToWrapper(new File.InputStreamWrapper(), new ByteArrayInputStream(body));
        assertEquals("über!", webutils._readstring(in));
        assertEquals("ok", webutils._readstring(in));
        assertArrayEquals(new byte[] {7}, webutils._readbytes(in, 1));
    }

    @Test
    void templatesReplaceEveryKey() throws Exception {
        // Every $V$ is replaced and the float 2.5 becomes "2.5"; $B$ has no key and $a$ differs in
        // case, so both stay.
        assertEquals("2.5 x 2.5 $B$ $a$", webutils._replacemap("$V$ $A$ $V$ $B$ $a$", Common.createMap(new Object[] {"V", 2.5f, "A", "x"})));
    }

    @Test
    void foldersAreEmptiedAndUploadsStayInside(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("key/a/b"));
        Files.writeString(dir.resolve("key/a/b/f"), "x");
        Files.writeString(dir.resolve("key/g"), "x");
        // An existing folder ends up empty, nested content included, and a missing one is created.
        config._preparedir(dir.resolve("key").toString());
        config._preparedir(dir.resolve("new").toString());
        assertArrayEquals(new String[0], dir.resolve("key").toFile().list());
        assertArrayEquals(new String[0], dir.resolve("new").toFile().list());
        config._uploaddir = dir.toString();
        assertEquals(dir.resolve("u").toString(), config._getupload_path("u"));
        // A user id that would leave the upload folder is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> config._getupload_path("../x"));
    }
}
