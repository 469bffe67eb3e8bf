/*
 * Round-trips one value of each width, a string mixing non-ASCII and ASCII characters, and a raw
 * byte array through PacketBuffer. One buffer writes them, and a second buffer over the resulting
 * bytes reads them back in the same order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The message buffer every module handler reads and writes: what it writes, it reads back. */
public class PacketBufferTest {

    @Test
    public void readsBackWhatItWrote() {
        PacketBuffer out = new PacketBuffer();
        out.writeByte(-3);
        out.writeShort(0x1234);
        out.writeInt(0x01000100);
        out.writeLong(-2L);
        out.writeUTF("\u89d2\u8272 A1");
        out.writeBytes(new byte[] {7, 8});
        byte[] bytes = out.toByteArray();
        // Byte 0 holds -3 and byte 1 the high half of 0x1234, so shorts are written high byte
        // first.
        assertEquals(0x12, bytes[1]);

        PacketBuffer in = new PacketBuffer(bytes);
        assertEquals(-3, in.readByte());
        assertEquals(0x1234, in.readShort());
        assertEquals(0x01000100, in.readInt());
        assertEquals(-2L, in.readLong());
        assertEquals("\u89d2\u8272 A1", in.readUTF2());
        assertArrayEquals(new byte[] {7, 8}, in.readBytes(-1));
    }
}
