// Stand-in for the IDE runtime's File: files and folders on java.io; DirAssets is the classpath folder Files/.
package anywheresoftware.b4a.objects.streams;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class File {
    private static final String ASSETS = "AssetsDir";

    public static String getDirApp() {
        return System.getProperty("user.dir");
    }

    public static String getDirAssets() {
        return ASSETS;
    }

    private static java.io.File file(String dir, String name) {
        return new java.io.File(dir, name);
    }

    public static String Combine(String dir, String name) {
        return file(dir, name).getPath();
    }

    public static boolean Exists(String dir, String name) {
        return file(dir, name).exists();
    }

    public static boolean IsDirectory(String dir, String name) {
        return file(dir, name).isDirectory();
    }

    public static long Size(String dir, String name) {
        return file(dir, name).length();
    }

    public static long LastModified(String dir, String name) {
        return file(dir, name).lastModified();
    }

    public static boolean Delete(String dir, String name) {
        return file(dir, name).delete();
    }

    /** Makes the folder with its parents. */
    public static void MakeDir(String parent, String dir) {
        file(parent, dir).mkdirs();
    }

    public static List ListFiles(String dir) {
        String[] names = new java.io.File(dir).list();
        // A folder that is missing or can't be read gives an empty list in this stub, unlike the
        // real runtime, which returns an uninitialized list in that case, so IsInitialized can't
        // tell the two cases apart here.
        return Common.ArrayToList(names == null ? new String[0] : names);
    }

    public static InputStreamWrapper OpenInput(String dir, String name) throws IOException {
        InputStream in = dir.equals(ASSETS) ? File.class.getResourceAsStream("/Files/" + name) : new FileInputStream(file(dir, name));
        if (in == null)
            throw new FileNotFoundException(name);
        return (InputStreamWrapper) AbsObjectWrapper.ConvertToWrapper(new InputStreamWrapper(), in);
    }

    public static OutputStreamWrapper OpenOutput(String dir, String name, boolean append) throws IOException {
        return (OutputStreamWrapper) AbsObjectWrapper.ConvertToWrapper(new OutputStreamWrapper(), new FileOutputStream(file(dir, name), append));
    }

    public static String ReadString(String dir, String name) throws IOException {
        try (InputStream in = OpenInput(dir, name).getObject()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void WriteString(String dir, String name, String text) throws IOException {
        Files.writeString(file(dir, name).toPath(), text);
    }

    /** Reads a key=value properties file. */
    public static Map ReadMap(String dir, String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(OpenInput(dir, name).getObject(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Map map = new Map();
        map.Initialize();
        map.getObject().putAll(p);
        return map;
    }

    public static void Copy(String dir1, String name1, String dir2, String name2) throws IOException {
        try (OutputStream out = OpenOutput(dir2, name2, false).getObject()) {
            Copy2(OpenInput(dir1, name1).getObject(), out);
        }
    }

    /** Copies the input to its end and closes it; the output stays open. */
    public static void Copy2(InputStream in, OutputStream out) throws IOException {
        try (in) {
            in.transferTo(out);
        }
    }

    public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
    }

    public static class OutputStreamWrapper extends AbsObjectWrapper<OutputStream> {
        public void InitializeToBytesArray(int startSize) {
            setObject(new ByteArrayOutputStream(startSize));
        }

        public byte[] ToBytesArray() {
            return ((ByteArrayOutputStream) getObject()).toByteArray();
        }

        public void WriteBytes(byte[] buffer, int start, int length) throws IOException {
            getObject().write(buffer, start, length);
        }

        public void Close() throws IOException {
            getObject().close();
        }
    }

    public static class TextReaderWrapper extends AbsObjectWrapper<Reader> {
        public void Initialize2(InputStream in, String charset) throws IOException {
            setObject(new InputStreamReader(in, charset));
        }

        public String ReadAll() throws IOException {
            java.io.StringWriter w = new java.io.StringWriter();
            // The reader stays open after this stub's ReadAll, unlike the real runtime, whose
            // ReadAll closes the stream once it has read the rest; here the caller has to call
            // Close itself.
            getObject().transferTo(w);
            return w.toString();
        }

        public void Close() throws IOException {
            getObject().close();
        }
    }
}
