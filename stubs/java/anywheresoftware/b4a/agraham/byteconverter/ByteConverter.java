// Stand-in for the byte converter add-on library: bytes to numbers in the chosen byte order.
package anywheresoftware.b4a.agraham.byteconverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteConverter {
    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    public void setLittleEndian(boolean littleEndian) {
        order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    /** Each four bytes make one int. */
    public int[] IntsFromBytes(byte[] bytes) {
        int[] ints = new int[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(order).asIntBuffer().get(ints);
        return ints;
    }
}
