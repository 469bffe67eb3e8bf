/*
 * Keeps one socket to the game server as a lazily created singleton, turning message ids into
 * packets and moving them through two queues. send builds and scrambles a packet, appends it to
 * sendQueue and, when there is no socket and no attempt in progress, starts a thread on run, which
 * calls connect. connect opens the socket and both streams and starts a sending worker that
 * repeatedly drains sendQueue through transmitPending, and a receiving worker that reads framed
 * payloads into receiveQueue through receive. dispatchReceived hands queued payloads to
 * Records.handlePacket on the caller's thread, and close2 stops both workers and releases the
 * socket.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class ConnectionManager implements Runnable {

    /** 可停止的收发线程 */
    private static abstract class Worker implements Runnable {
        public abstract void stopWorker();
    }

    /**
     * Null until connect succeeds and again after close2; send starts a new connection attempt
     * only while this is null.
     */
    private SocketConnection socket = null;

    /**
     * Set by send before it starts a connect thread and cleared by run once connect returns, so
     * repeated sends while connecting start only one thread.
     */
    private boolean connecting = false;

    private DataInputStream input = null;

    private DataOutputStream output = null;

    private Worker sendThread = null;

    /**
     * Packets already built and scrambled, in send order; the sending worker removes each one
     * after writing it.
     */
    private Vector sendQueue = new Vector();

    private Worker receiveThread = null;

    /**
     * Payloads read by the receiving worker, without their length prefix, waiting for
     * dispatchReceived.
     */
    private Vector receiveQueue = new Vector();

    /**
     * Starts at -1 so the first buildPacket writes 0; it then counts up to 123 and wraps to 0, and
     * close2 puts it back to -1.
     */
    public byte sequence = -1;

    private static ConnectionManager instance = null;

    /**
     * When true, the next transmitPending pass restarts the 30-second timer at the current time.
     */
    public boolean timerPending = true;

    public long timerStart;

    private ConnectionManager() {
    }

    /**
     * Creates the manager on the first call and returns that same object afterwards.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * 建立连接并启动收发线程，调用方不检查返回值
    **/
    private boolean connect() {
        try {
            // Opens the socket in read-write mode without timeout exceptions; if this or any later
            // step throws, the catch below reports a disconnect and returns false.
            this.socket = (SocketConnection) Connector.open(GameState.serverUrl,
                    Connector.READ_WRITE, false);
            // KEEPALIVE 0 turns keepalive off, a nonzero DELAY keeps small-write buffering on, and
            // LINGER 5 lets close wait up to 5 seconds for unsent data.
            this.socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
            this.socket.setSocketOption(SocketConnection.DELAY, 10);
            this.socket.setSocketOption(SocketConnection.LINGER, 5);
            this.input = ((InputConnection) this.socket)
                    .openDataInputStream();
            this.output = ((OutputConnection) this.socket)
                    .openDataOutputStream();
            // The instance initializer starts the thread as soon as the worker is built, so
            // sending begins before connect returns.
            this.sendThread = new Worker() {
                private Thread worker = new Thread(this);

                {
                    this.worker.start();
                }

                public final void stopWorker() {
                    this.worker = null;
                }

                public final void run() {
                    Thread current = Thread.currentThread();

                    while (this.worker == current) {
                        try {
                            // A false result means transmitPending hit an I/O error and has
                            // already shown it, so the loop ends after this pass.
                            if (!ConnectionManager.transmitFrom(ConnectionManager.this)) {
                                this.stopWorker();
                            }

                            synchronized (this) {
                                // Pauses about 100 ms between passes so queued packets are written
                                // in batches instead of spinning.
                                this.wait(100L);
                            }

                            Thread.yield();
                        } catch (Exception e) {
                            this.stopWorker();
                            GameState.mainScreen.showNetworkError((byte) 1);
                            e.printStackTrace();
                        }
                    }
                    
                    // Runs once when the loop ends for any reason; the receiving worker makes the
                    // same call when it ends.
                    GameState.onDisconnected();
                }
            };
            this.receiveThread = new Worker() {
                private Thread worker = new Thread(this);

                {
                    this.worker.start();
                }

                public final void stopWorker() {
                    this.worker = null;
                }

                public final void run() {
                    Thread current = Thread.currentThread();

                    while (this.worker == current) {
                        try {
                            // receive returns false after a read error it has already reported,
                            // which ends this loop; exceptions caught below are only printed and
                            // the loop goes on.
                            if (!ConnectionManager.receiveFrom(ConnectionManager.this)) {
                                this.stopWorker();
                            }

                            synchronized (this) {
                                this.wait(100L);
                            }

                            Thread.yield();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    GameState.onDisconnected();
                }
            };
            return true;
        } catch (Exception e) {
            // A failure while opening leaves the workers unstarted and reports a disconnect.
            System.out.println("first close");
            GameState.onDisconnected();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops both workers before closing so their loops end on their next check, then closes the
     * socket and both streams, swallowing any errors. Resetting sequence makes the next connection
     * number its packets from 0 again.
     */
    public final void close2() {
        try {
            if (this.sendThread != null) {
                this.sendThread.stopWorker();
                this.sendThread = null;
            }

            if (this.receiveThread != null) {
                this.receiveThread.stopWorker();
                this.receiveThread = null;
            }

            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }

            this.socket = null;
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }

            if (this.output != null) {
                this.output.close();
                this.output = null;
            }

            this.sequence = -1;
        } catch (Exception e) {
        }

    }

    public final void run() {
        // Starts the frame timer first if none is active.
        if (FrameTimer.active == null) {
            GameState.mainScreen.frameTimer.start();
        }

        this.connect();
        // Clearing connecting under the same lock that send holds lets a later send start a fresh
        // attempt if socket is still null.
        synchronized (this) {
            this.connecting = false;
        }
    }

    public final synchronized void send(int messageId) {
        // This id empties both queues first, dropping anything not yet sent or dispatched.
        if (messageId == 16777472) {
            this.sendQueue.removeAllElements();
            this.receiveQueue.removeAllElements();
        }

        Object message = null;
        byte[] packet;
        //密钥版本不一致
        if (GameState.keyVersion != GameState.sentKeyVersion) {
            // For the key message itself the packet is scrambled with the pending table at the
            // saved index, sentKeyVersion is brought up to date and keyIndex restarts at 0 for the
            // new table.
            if (messageId == 16779264) {
                GameState.pendingKeyIndex = GameState.keyIndex;
                scramble(packet = buildPacket(messageId), true);
                this.sendQueue.addElement(packet);
                GameState.sentKeyVersion = GameState.keyVersion;
                GameState.keyIndex = 0;
                if (this.socket == null && !this.connecting) {
                    this.connecting = true;
                    try {
                        (new Thread(this)).start();
                    } catch (Exception e) {
                        this.connecting = false;
                    }
                }

                return;
            }

            // Any other message while versions differ first sends the key message; when
            // GameState.connection is this manager that call updates sentKeyVersion, so with
            // keyVersion 2 and sentKeyVersion 1, send(X) queues the key packet and then X
            // scrambled from keyIndex 0.
            GameState.connection.send(16779264);
        }

        // Normal path: scrambled with the current key table, which advances keyIndex.
        scramble(packet = buildPacket(messageId), false);
        this.sendQueue.addElement(packet);
        if (this.socket == null && !this.connecting) {
            this.connecting = true;
            try {
                (new Thread(this)).start();
            } catch (Exception e) {
                this.connecting = false;
            }
        }

    }

    private boolean receive() {
        try {
            short length;
            // A zero or negative length is skipped without reading a body and keeps the worker
            // running.
            if ((length = this.input.readShort()) <= 0) {
                return true;
            } else {
                byte[] data;
                // The length counts its own two bytes, so a value of 10 leaves an 8-byte payload;
                // a value of 1 would go negative and is rejected.
                length -= 2;
                if (length < 0) {
                    throw new IOException("bad packet length");
                }

                data = new byte[length];
                this.input.readFully(data);

                this.receiveQueue.addElement(data);
                return true;
            }
        } catch (Exception e) {
            // On a read failure a wait in state 2 is ended first, then the error is shown and
            // false stops the receiving worker.
            if (GameState.waitState == 2) {
                GameState.mainScreen.endWaiting(GameState.waitState);
                GameState.waitState = 0;
            }

            System.out.println("in receive info error!");
            GameState.mainScreen.showNetworkError((byte) 1);
            e.printStackTrace();
            return false;
        }
    }

    private boolean transmitPending() {
        try {
            //发送计数
            GameState.sendTicks++;
            //发送消息队列有数据
            if (this.sendQueue.size() != 0) {
                // Takes the head under the queue lock but writes outside it, so send can keep
                // appending; removeElement then drops that same array, since arrays compare by
                // identity.
                for (;;) {
                    byte[] packet;
                    synchronized (this.sendQueue) {
                        if (this.sendQueue.size() == 0) {
                            break;
                        }
                        packet = (byte[]) this.sendQueue.elementAt(0);
                    }
                    if (packet != null) {
                        this.output.write(packet);
                        // A write resets idleTicks; passes with an empty queue count it up
                        // instead.
                        GameState.idleTicks = 0;
                    }
                    this.sendQueue.removeElement(packet);
                }
            }
            //发送消息队列没有数据
            else{
                GameState.idleTicks++;
            }

            // The first pass after timerPending is set records the start; after 30 seconds the
            // current sendTicks goes to Player2.errorCount and message 16781056 is queued for the
            // next pass.
            long now = System.currentTimeMillis();
            if (this.timerPending) {
                this.timerStart = now;
                this.timerPending = false;
            }

            if (now - this.timerStart >= 30000L) {
                Player2.errorCount = GameState.sendTicks;
                GameState.connection.send(16781056);
                this.timerPending = true;
            } else if (now - this.timerStart < 0L) {
                this.timerPending = true;
            }
            // Flushes on every pass, even when nothing was written.
            this.output.flush();
            return true;
        } catch (Exception e) {
            // Shows the error and returns false, which ends the sending worker.
            GameState.mainScreen.showNetworkError((byte) 1);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles the head and only then removes it, so payloads added during dispatch are handled in
     * the same call; this runs on the caller's thread, not a worker.
     */
    public final void dispatchReceived() {
        if (this.receiveQueue.size() > 0) {
            for (; this.receiveQueue.size() != 0; this.receiveQueue
                    .removeElementAt(0)) {
                Records.handlePacket((byte[]) ((byte[]) this.receiveQueue
                        .elementAt(0)));
            }
        }

    }

    /** 包头：长度、类型8、序号、消息号、校验和，之后是消息体 */
    private byte[] buildPacket(int messageId) {
        byte[] body = null;
        short length = 0;
        byte[] message;
        if ((message = Records.buildMessage(messageId)) != null) {
            body = message;
            // The length is the body length plus 9 and stays 0 when Records.buildMessage returns
            // null, so a header-only packet declares length 0.
            length = (short) (message.length + 4 + 4 + 1);
        }

        byte checksum = 0;

        // Sums the signed body bytes with Java's sign-keeping remainder by 128, then inverts the
        // bits; for a body of 1, 2, 3 the sum is 6 and the checksum is ~6 = -7.
        for (int i = 0; message != null && i < message.length; ++i) {
            checksum = (byte) ((checksum + message[i]) % 128);
        }
        //取反
        checksum = (byte) ~checksum;

        ByteStream stream;
        (stream = new ByteStream()).writeShort(length);
        stream.writeByte((byte) 8);
        // Incremented before writing, so packets are numbered 0 to 123 and then repeat.
        ++this.sequence;
        if (this.sequence > 123) {
            this.sequence = 0;
        }

        stream.writeByte(this.sequence);
        stream.writeInt(messageId);
        stream.writeByte(checksum);
        if (body != null) {
            stream.writeBytes(body);
        }

        return stream.toByteArray();
    }

    /** 按密钥表中的操作数和操作码混淆包头字节 */
    private static void scramble(byte[] packet, boolean usePendingKey) {
        // Does nothing when neither key table exists, so packets go out unscrambled.
        if (GameState.keyTable != null || GameState.pendingKeyTable != null) {
            byte operand = 0;
            byte operation = 0;
            // The pending table is read at pendingKeyIndex without advancing it; the current table
            // is read at keyIndex, which then moves by 2 and wraps, so with 6 entries index 4
            // reads entries 4 and 5 and resets to 0.
            if (usePendingKey) {
                if (GameState.pendingKeyTable == null) {
                    return;
                }

                try {
                    operand = GameState.pendingKeyTable[GameState.pendingKeyIndex];
                    operation = GameState.pendingKeyTable[GameState.pendingKeyIndex + 1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // A missing pair is only printed, leaving operand and operation at 0, which
                    // falls to the default case and leaves the value unchanged.
                    e.printStackTrace();
                }
            } else {
                try {
                    operand = GameState.keyTable[GameState.keyIndex];
                    operation = GameState.keyTable[GameState.keyIndex + 1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                GameState.keyIndex += 2;
                if (GameState.keyIndex >= GameState.keyTable.length) {
                    GameState.keyIndex = 0;
                }
            }

            ByteStream stream;
            // Reads the packet's leading short, the length written by buildPacket, and combines it
            // with operand according to the operation code.
            short value = (stream = new ByteStream(packet)).readShort();
            switch ((int) operation) {
                case 33:
                    value = (short) (value - operand);
                    break;
                case 40:
                    value = (short) (value + operand);
                    break;
                case 42:
                    value = (short) (value % operand);
                    break;
                case 51:
                    value = (short) (value << operand);
                    break;
                case 58:
                    value = (short) (value >> operand);
                    break;
                default:
                    System.out.println("未知加密操作！");
            }

            // Only the low 8 bits become the mask. Each step uses bytes changed by the step
            // before, so undoing it needs the reverse order: byte 8 takes the old byte 3, byte 3
            // takes the mask, bytes 5 and 7 take the new byte 3, then byte 4 takes the new byte 7
            // and byte 6 the new byte 5.
            byte mask = (byte) (value & 255);
            packet[8] ^= packet[3];
            packet[3] ^= mask;
            packet[5] ^= packet[3];
            packet[7] ^= packet[3];
            packet[4] ^= packet[7];
            packet[6] ^= packet[5];
        }
    }

    /**
     * Static bridges that let the anonymous workers call the private receive and transmitPending.
     */
    public static boolean receiveFrom(ConnectionManager manager) {
        return manager.receive();
    }

    public static boolean transmitFrom(ConnectionManager manager) {
        return manager.transmitPending();
    }
}
