// Stand-in for the IDE runtime's CompressedStreams, on java.util.zip.
package anywheresoftware.b4a.randomaccessfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedStreams {
    /** The method is "gzip", else zlib. */
    public byte[] CompressBytes(byte[] data, String method) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = method.equals("gzip") ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }
}
