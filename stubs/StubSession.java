/*
 * Part of the stand-in for the game's server (the real one does not exist): one client connection
 * of the socket game server. Reads the client's frames (u16 size, 0x08, seq, i32 cmd, check,
 * body; plain, since no key table 0x01000880 is ever sent), hands each to the module of its code
 * and writes the answers as the client reads them (u16 len, 0x08, seq, i32 cmd, body).
 * Holds the connection's account, chosen role and whether its player is in the world.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

public final class StubSession implements Runnable {
    /** Requests that raise no waiting notice in the client besides modules 2, 16 and 32. */
    private static final int[] NO_WAIT = { 0x01000F00, 0x03000A00, 0x04000500, 0x01000800 };

    public final StubWorld world;
    private final StubGameServer server;
    private final Socket socket;
    private DataOutputStream out;
    private int outSeq;

    public StubWorld.Account account;
    public StubWorld.Role role;
    public volatile boolean inWorld;

    StubSession(StubWorld world, StubGameServer server, Socket socket) {
        this.world = world;
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            synchronized (this) {
                out = new DataOutputStream(socket.getOutputStream());
            }
            while (true) {
                int size;
                try {
                    size = in.readUnsignedShort();
                } catch (EOFException e) {
                    break;
                }
                if (size < 9) {
                    throw new IOException("frame size " + size);
                }
                byte[] frame = new byte[size - 2];
                in.readFully(frame);
                if (frame[0] != 8) {
                    System.out.println("[stand-in game] frame without marker 8 skipped");
                    continue;
                }
                int cmd = ((frame[2] & 0xFF) << 24) | ((frame[3] & 0xFF) << 16) | ((frame[4] & 0xFF) << 8)
                        | (frame[5] & 0xFF);
                byte[] body = new byte[frame.length - 7];
                System.arraycopy(frame, 7, body, 0, body.length);
                byte x = 0;
                for (int i = 0; i < body.length; i++) {
                    x = (byte) ((x + body[i]) % 128);
                }
                if ((byte) ~x != frame[6]) {
                    System.out.println("[stand-in game] check byte differs for " + hex(cmd));
                }
                handle(cmd, body);
            }
        } catch (IOException e) {
            if (!socket.isClosed()) {
                System.out.println("[stand-in game] connection ended: " + e);
            }
        } finally {
            leaveWorld();
            world.removeSession(this);
            close();
        }
    }

    private void handle(int cmd, byte[] body) throws IOException {
        int module = cmd >> 24;
        System.out.println("[stand-in game] <- " + hex(cmd) + " (" + body.length + " bytes)");
        StubModule m = server.module(module);
        boolean answered = false;
        try {
            answered = m != null && m.answer(this, cmd, new StubIn(body));
        } catch (EOFException e) {
            System.out.println("[stand-in game] short body for " + hex(cmd));
        }
        if (!answered && waits(cmd)) {
            // A module whose answer is not written yet: an empty reply of that module, with a code
            // no handler has a case for, ends the client's waiting notice.
            send((cmd & 0xFF000000) | 0x00FFFF80, new byte[0]);
        }
    }

    /** True when the client shows its waiting notice for this request until some answer comes. */
    static boolean waits(int cmd) {
        int module = (byte) (cmd >> 24);
        if (module == 32 || module == 2 || module == 16) {
            return false;
        }
        for (int i = 0; i < NO_WAIT.length; i++) {
            if (NO_WAIT[i] == cmd) {
                return false;
            }
        }
        return true;
    }

    /** Writes one frame to the client; a frame is at most 32767 bytes. */
    public synchronized void send(int cmd, byte[] body) throws IOException {
        if (out == null) {
            return;
        }
        int len = 8 + body.length;
        if (len > 32767) {
            throw new IOException("frame too long: " + len);
        }
        out.writeShort(len);
        out.writeByte(8);
        out.writeByte(outSeq);
        outSeq = (outSeq + 1) & 0x7F;
        out.writeInt(cmd);
        out.write(body);
        out.flush();
        System.out.println("[stand-in game] -> " + hex(cmd) + " (" + body.length + " bytes)");
    }

    public void send(int cmd, StubOut body) throws IOException {
        send(cmd, body.toBytes());
    }

    /** Sends to another session, ignoring a connection that has just gone. */
    public static void sendQuietly(StubSession s, int cmd, byte[] body) {
        try {
            s.send(cmd, body);
        } catch (IOException e) {
            s.close();
        }
    }

    /** Takes the player out of the world and tells the other players on its map. */
    public void leaveWorld() {
        if (!inWorld) {
            return;
        }
        inWorld = false;
        StubSceneModule.announceRemoval(this);
        StubDuelModule.leave(this);
    }

    public void close() {
        if (socket == null) {
            return; // a player with no connection (the tests' second player)
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public List<StubSession> others() {
        List<StubSession> list = world.playersOn(role.mapId);
        list.remove(this);
        return list;
    }

    static String hex(int cmd) {
        String h = Integer.toHexString(cmd).toUpperCase();
        while (h.length() < 8) {
            h = "0" + h;
        }
        return "0x" + h;
    }
}
