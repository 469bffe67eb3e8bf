/*
 * Part of the stand-in for the game's server (the real one does not exist): reads a message body
 * the way the client's PacketBuffer writes it (big-endian; UTF = u16 byte count + modified UTF-8).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class StubIn {
    private final byte[] data;
    private final DataInputStream in;

    public StubIn(byte[] data) {
        this.data = data;
        this.in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public byte[] data() {
        return data;
    }

    public int length() {
        return data.length;
    }

    public int available() throws IOException {
        return in.available();
    }

    public int u8() throws IOException {
        return in.readByte();
    }

    public int i16() throws IOException {
        return in.readShort();
    }

    public int i32() throws IOException {
        return in.readInt();
    }

    public String utf() throws IOException {
        return in.readUTF();
    }
}
