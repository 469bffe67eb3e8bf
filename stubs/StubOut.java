/*
 * Part of the stand-in for the game's server (the real one does not exist): builds a message body
 * the way the client's PacketBuffer reads it (big-endian; UTF = u16 byte count + modified UTF-8).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StubOut {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public StubOut u8(int v) {
        try {
            out.writeByte(v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public StubOut bool(boolean v) {
        return u8(v ? 1 : 0);
    }

    public StubOut i16(int v) {
        try {
            out.writeShort(v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public StubOut i32(int v) {
        try {
            out.writeInt(v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public StubOut utf(String s) {
        try {
            out.writeUTF(s);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public StubOut bytes(byte[] b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public byte[] toBytes() {
        return bytes.toByteArray();
    }
}
