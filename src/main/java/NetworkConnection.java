/*
 * Keeps one shared socket link to the server and moves game packets through two queues. send
 * builds each packet, mixes its header with the current or previous key pair and queues it in
 * outgoing; if no socket exists yet, it starts a thread whose run opens one. open then starts two
 * polling loops: one drains outgoing to the socket, the other reads length-prefixed packets into
 * incoming. dispatchIncoming, called from outside, hands the queued bodies to
 * ByteArray.handlePacket oldest first, and close2 stops both loops, closes the socket and streams,
 * and resets the sequence counter.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class NetworkConnection implements Runnable
{
  private SocketConnection connection = null;
  
  private DataInputStream inputStream = null;
  private DataOutputStream outputStream = null;
  

  /**
   * Holds the loop that writes queued packets to the socket (see open).
   */
  private Worker readerThread = null;
  
  /**
   * Packets already built and header-mixed by send, waiting for the write loop; index 0 is the
   * oldest.
   */
  private Vector outgoing = new Vector();
  
  /**
   * Holds the loop that reads packets from the socket into incoming.
   */
  private Worker writerThread = null;
  
  /**
   * Packet bodies without their two length bytes, read by readPacket and waiting for
   * dispatchIncoming.
   */
  private Vector incoming = new Vector();
  

  /**
   * Last sequence number used; -1 means none yet, so the first packet gets 0, and numbers run from
   * 0 to 123 before wrapping.
   */
  public byte sequence = -1;
  
  private static NetworkConnection instance = null;
  
  // Background loop that can be told to stop
  private abstract static class Worker implements Runnable
  {
    public abstract void stop();
  }
  
  private NetworkConnection() {}
  
  /**
   * Creates the one shared instance on the first call and returns it on later calls.
   */
  public static NetworkConnection getInstance()
  {
    if (instance == null) {
      instance = new NetworkConnection();
    }
    return instance;
  }
  
  /**
   * Returns true once the socket, both streams and both loops are set up. Any failure prints the
   * trace, calls GameScreen2.enterScene and returns false, leaving any fields already assigned in
   * place.
   */
  private boolean open() {
    try {
      // Mode 3 is Connector.READ_WRITE, and false turns off timeout exceptions.
      connection = 
        ((SocketConnection)Connector.open(LoginController.getInstance().serverAddress, 3, false));
      // By the SocketConnection option constants: keep-alive 0, delay 10, linger 5 seconds, and
      // receive and send buffers of 16384 bytes each.
      connection.setSocketOption((byte)2, 0);
      connection.setSocketOption((byte)0, 10);
      connection.setSocketOption((byte)1, 5);
      connection.setSocketOption((byte)3, 16384);
      connection.setSocketOption((byte)4, 16384);
      inputStream = ((InputConnection)connection).openDataInputStream();
      outputStream = ((OutputConnection)connection).openDataOutputStream();
      // Write loop. Each pass flushes outgoing through writePending, then waits up to 100 ms. It
      // ends when stop clears worker or a write returns false, and a thrown exception also resets
      // GameScreen to state 1.
      readerThread = new Worker() {
        private Thread worker = new Thread(this);
        private final NetworkConnection owner;

			{
				// The initializer starts the thread as soon as the loop object is built, so the
				// loop can run before the assignment to readerThread completes.
				owner = NetworkConnection.this;
				worker.start();
			}

			public final void stop() {
				worker = null;
			}

			public final void run() {
				Thread t = Thread.currentThread();
				// stop sets worker to null, so the loop exits at the next check once the current
				// pass finishes.
				while (worker == t) {
					try {
						if (!NetworkConnection.tryWritePending(owner))
						{
							stop();
						}
						synchronized (this) {
							wait(100L);
						}
						Thread.yield();
					} catch (Exception e) {
						stop();
						GameScreen.getInstance().resetToState((byte) 1);

						e.printStackTrace();
					}
				}
				// Runs whenever the loop ends, whether by stop, failure or close2.
				GameScreen2.enterScene();
			}
      };
      // Read loop. readPacket blocks on the stream until a packet or an error arrives. A false
      // result stops the loop, while a thrown exception is only printed and the loop goes on.
      writerThread = new Worker() {
      private Thread worker = new Thread(this);	  
      private final NetworkConnection owner;
        
        {
			owner = NetworkConnection.this;
			worker.start();
		}

        public final void stop()
        {
          worker = null;
        }
        

        public final void run()
        {
          Thread t = Thread.currentThread();
          while (worker == t) {
            try {
              if (!NetworkConnection.tryReadPacket(owner)) {
                stop();
              }
              synchronized (this) {
                wait(100L);
              }
              Thread.yield();
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
          GameScreen2.enterScene();
        }
      };
      return true;
    } catch (Exception e) {
      GameScreen2.enterScene();
      e.printStackTrace();
    } 
    return false;
  }
  

  /**
   * Stops both loops first, so each exits at its next check, then closes the socket and streams.
   * Any exception ends the method silently, leaving the later steps undone. Resetting sequence to
   * -1 makes the next packet number 0 again.
   */
  public final void close2()
  {
    try
    {
      if (readerThread != null) {
        readerThread.stop();
        readerThread = null;
      }
      if (writerThread != null) {
        writerThread.stop();
        writerThread = null;
      }
      if (connection != null) {
        ((Connection)connection).close();
        connection = null;
      }
      connection = null;
      
      if (inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
      if (outputStream != null) {
        outputStream.close();
        outputStream = null;
      }
      sequence = -1;
    }
    catch (Exception e) {}
  }
  

  /**
   * Thread body started by send. Because it synchronizes on this, several threads started before
   * the socket exists open it only once, since later threads find connection already set after a
   * successful open.
   */
  public final void run()
  {
    synchronized (this) {
      if (connection == null) {
        open();
      }
    }
    

    return;
  }
  
  /**
   * Queues one packet for command which; the write loop sends it later.
   */
  public final void send(int which)
  {
    // 16777472 first discards every packet still waiting in both queues.
    if (which == 16777472) {
      synchronized (outgoing) {
        outgoing.removeAllElements();
        incoming.removeAllElements();
      }
    }
    
    // When the key version has changed since it was last acknowledged, a 16779264 packet mixed
    // with the previous key pair has to go out first.
    if (GameScreen2.headerKeyVersion != GameScreen2.ackedHeaderKeyVersion) {
      // This packet saves the current index as the old one, mixes its header with oldHeaderKeys,
      // marks the version acknowledged and restarts the current keys at index 0.
      if (which == 16779264) {
        GameScreen2.oldHeaderKeyIndex = GameScreen2.headerKeyIndex;
        byte[] packet = buildPacket(which);
        scramble(packet, true);
        outgoing.addElement(packet);
        GameScreen2.ackedHeaderKeyVersion = GameScreen2.headerKeyVersion;
        GameScreen2.headerKeyIndex = 0;
        if (connection == null) {
          try {
            new Thread(this).start();
          } catch (Exception e) {}
        }
        return;
      }
      // Any other command first requests 16779264 through GameScreen2.engine, then goes on to
      // queue its own packet.
      GameScreen2.engine.send(16779264);
    }
    
    byte[] packet = buildPacket(which);
    // Normal packets use the current key pair, which advances the key index by two.
    scramble(packet, false);
    outgoing.addElement(packet);
    
    // With no socket yet, one is opened in the background; the packet stays queued until the write
    // loop runs.
    if (connection == null) {
      try {
        new Thread(this).start();
      } catch (Exception e) {}
    }
  }
  

  /**
   * Reads a big-endian length prefix, then length - 2 body bytes, looping because read may return
   * fewer bytes than asked. Returns false after any failure, having reset GameScreen to state 1.
   */
  private boolean readPacket()
  {
    try
    {
      int b1 = inputStream.read();
      int b2 = inputStream.read();
      // read returns -1 at end of stream, so OR-ing both results is negative if either one is.
      if ((b1 | b2) < 0) {
        System.out.println("error");
        throw new EOFException();
      }
      
      // Example: bytes 0x00 0x0E give 14, so 12 body bytes follow. A length of 0 or below returns
      // true without reading a body, and a length of 1 fails.
      short length = (short)(((b1 << 8) + (b2 << 0)));
      if (length <= 0) {
        return true;
      }
      if (length < 2) {
        throw new IOException("invalid packet length: " + length);
      }
      
      byte[] bytes = new byte[length - 2];
      int length1 = bytes.length;
      

      for (int i = 0; i - length1 != 0;) {
        int n = inputStream.read(bytes, i, bytes.length - i);
        if (n < 0) {
          throw new EOFException();
        }
        i += n;
      }
      
      incoming.addElement(bytes);
    }
    catch (Exception e) {
      GameScreen.getInstance().resetToState((byte) 1);

      e.printStackTrace();
      return false;
    }
    return true;
  }
  

  /**
   * Writes every queued packet and counts the passes with nothing queued in
   * GameScreen2.idleWriteTicks. Returns false after any failure, having reset GameScreen to state
   * 1.
   */
  private boolean writePending()
  {
    try
    {
      if (outgoing.size() != 0) {
        byte[] bytes = null;
        // Holding the lock on outgoing keeps send's clearing of the queues for 16777472 from
        // running in the middle of a drain.
        synchronized (outgoing) {
        while (outgoing.size() != 0) {
          bytes = (byte[])outgoing.elementAt(0);
          
          // Null entries are removed without being written.
          if (bytes != null) {
            outputStream.write(bytes);
            GameScreen2.idleWriteTicks = 0;
          }
          outgoing.removeElementAt(0);
        }
        }
      } else {
        GameScreen2.idleWriteTicks += 1;
      }
      
      // After 150 passes in a row with nothing written (roughly 15 seconds at the loop's 100 ms
      // wait), GameScreen2.engine is asked to send 16781056 and the count restarts.
      if (GameScreen2.idleWriteTicks >= 150)
      {
        GameScreen2.engine.send(16781056);
        GameScreen2.idleWriteTicks = 0;
      }
      
      outputStream.flush();
    }
    catch (Exception e) {
      GameScreen.getInstance().resetToState((byte) 1);

      e.printStackTrace();
      return false;
    }
    return true;
  }
  

  /**
   * Runs on the caller's thread. Each body is handled before it is removed, so a body whose
   * handler throws stays at the head of the queue.
   */
  public final void dispatchIncoming()
  {
    if (incoming.size() <= 0) {
      return;
    }
    while (incoming.size() != 0) {
      ByteArray.handlePacket((byte[])incoming.elementAt(0));
      incoming.removeElementAt(0);
    }
  }
  



  // Header: size, marker 8, sequence, command id, checksum; then the body
  private byte[] buildPacket(int which)
  {
    byte[] part = null;
    

    // Size is the body length plus 9, the header bytes written below; with no body from
    // ByteArray.loadBlock it stays 0. Example: a 5-byte body gives 14.
    short size = 0;
    if ((part = ByteArray.loadBlock(which)) != null) {
      size = (short)(part.length + 
        4 + 4 + 1);
    }
    
    // The checksum is a running byte sum kept below 128 in magnitude, then inverted. Example: body
    // 1, 2, 3 sums to 6, and ~6 is -7.
    byte xor = 0;
    for (int i = 0; part != null && i < part.length; i++) {
      xor = (byte)((xor + part[i]) % 128);
    }
    

    xor = (byte)(xor ^ 0xFFFFFFFF);
    

    PacketBuffer buffer = new PacketBuffer();
    buffer.writeShort(size);
    
    buffer.writeByte((byte)8);
    


    // Incrementing first moves from -1 to 0 for the first packet, and after 123 the number wraps
    // to 0.
    sequence = (byte)(sequence + 1);
    if (sequence > 123) {
      sequence = 0;
    }
    
    buffer.writeByte(sequence);
    
    buffer.writeInt(which);
    

    buffer.writeByte(xor);
    

    if (part != null) {
      buffer.writeBytes(part);
    }
    
    byte[] result = buffer.toByteArray();
    
    return result;
  }
  









  // Mixes header bytes in place with a key derived from the current key table entry
  private static void scramble(byte[] data, boolean withOldKeys)
  {
    // Does nothing until at least one key table is loaded.
    if ((GameScreen2.headerKeys == null) && (GameScreen2.oldHeaderKeys == null)) {
      return;
    }
    
    byte keyA = 0;byte keyB = 0;
    // The old pair is read at oldHeaderKeyIndex without advancing it, so every packet mixed with
    // old keys uses the same pair.
    if (withOldKeys) {
      if (GameScreen2.oldHeaderKeys == null) {
        return;
      }
      try {
        // An index past the end prints the trace and leaves any key not yet read at 0.
        keyA = GameScreen2.oldHeaderKeys[GameScreen2.oldHeaderKeyIndex];
        keyB = GameScreen2.oldHeaderKeys[(GameScreen2.oldHeaderKeyIndex + 1)];
      } catch (ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
      }
    }
    else {
      try {
        keyA = GameScreen2.headerKeys[GameScreen2.headerKeyIndex];
        keyB = GameScreen2.headerKeys[(GameScreen2.headerKeyIndex + 1)];
      }
      catch (ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
      }
      
      // Each normal packet moves to the next pair, wrapping to 0 at the end of the table.
      GameScreen2.headerKeyIndex += 2;
      if (GameScreen2.headerKeyIndex >= GameScreen2.headerKeys.length) {
        GameScreen2.headerKeyIndex = 0;
      }
    }
    
    PacketBuffer buffer = new PacketBuffer(data);
    // The value to transform is the short read from the start of the packet.
    short encryptedValue = buffer.readShort();
    
    // keyB picks the operation and keyA is its operand: 42 takes the remainder, 33 subtracts, 40
    // adds, 51 shifts left and 58 shifts right; any other keyB leaves the value unchanged.
    // Example: size 14 with keyB 40 and keyA 3 gives 17.
    switch (keyB) {
    case 42: 
      encryptedValue = (short)(encryptedValue % keyA);
      break;
    case 33: 
      encryptedValue = (short)(encryptedValue - keyA);
      break;
    case 40: 
      encryptedValue = (short)(encryptedValue + keyA);
      break;
    case 51: 
      encryptedValue = (short)(encryptedValue << keyA);
      break;
    case 58: 
      encryptedValue = (short)(encryptedValue >> keyA);
      break;
    default: 
      System.out.println("未知加密操作！");
    }
    
    // Only the low byte is used, so 17 stays 17 (0x11).
    byte result = (byte)(encryptedValue & 0xFF);
    

    // Order matters. data[8] takes the original data[3], then data[3] is replaced by data[3] ^
    // result, and the later steps chain through the new data[3], data[7] and data[5]. Bytes 3 to 8
    // must exist.
    data[8] ^= data[3];
    data[3] ^= result;
    data[5] ^= data[3];
    data[7] ^= data[3];
    data[4] ^= data[7];
    data[6] ^= data[5];
  }
  //定义别名函数
  public static boolean tryReadPacket(NetworkConnection conn) {
        return conn.readPacket(); // 调用原始的私有方法
    }

  public static boolean tryWritePending(NetworkConnection conn) {
        return conn.writePending(); // 调用原始的私有方法
    }

}
