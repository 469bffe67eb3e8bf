/**
 * Grows a byte array as values are written at a single cursor and reads them back from the same
 * cursor, both in big-endian order. Writers call ensureCapacity before storing, so the array is
 * replaced by a larger one whenever the next write would reach its end. The fixed-width readers do
 * no bounds checks, while readBytes clamps its length to what is left. Strings are stored as a
 * two-byte length followed by the modified UTF-8 bytes made by encodeUTF, and readUTF2 parses them
 * back. Reads and writes share one position field, so a buffer is normally either filled and then
 * handed over by toByteArray, or wrapped around received bytes and read in order.
 */
public final class PacketBuffer {
  /**
   * Index of the next byte to read or write; after writing it is also the count of bytes written,
   * which toByteArray uses as the length of its result.
   */
  private int        position = 0;
  private byte[]     data;
  
  public PacketBuffer() {
    // Starts with 16 bytes; writes enlarge the array as needed.
    this(16);
  }
  
  private PacketBuffer(int i) {
    data = new byte[i];
    position = 0;
  }
  
  public PacketBuffer(byte [] byteData) {
    // Wraps the given array without copying it, so reads start at its first byte, and writes also
    // start at index 0 and overwrite it until the array is replaced.
    data = byteData;
    position = 0;
  }
  
  // writing
  public final void writeByte(byte b) {
    ensureCapacity(1);
    data[position++] = b;
  }
  
  public final void writeByte(int b) {
    writeByte((byte)b);
  }
  
  public final void writeShort(short s) {
    ensureCapacity(2);
    // Stores the high byte first: 0x1234 puts 0x12 at position and 0x34 at position+1.
    data[position+1] = (byte) ((s >>>  0) & 0xFF);
    data[position+0] = (byte) ((s >>>  8) & 0xFF);
    position += 2;
  }
  
  public final void writeShort(int s) {
    writeShort((short)s);
  }
  
  public final void writeInt(int i) {
    ensureCapacity(4);
    data[position+3] = (byte) ((i >>>  0) & 0xFF);
    data[position+2] = (byte) ((i >>>  8) & 0xFF);
    data[position+1] = (byte) ((i >>> 16) & 0xFF);
    data[position+0] = (byte) ((i >>> 24) & 0xFF);
    position += 4;
  }
  
  public final void writeLong(long l) {
    ensureCapacity(8);
    data[position+7] = (byte) ((l >>>  0) & 0xFF);
    data[position+6] = (byte) ((l >>>  8) & 0xFF);
    data[position+5] = (byte) ((l >>> 16) & 0xFF);
    data[position+4] = (byte) ((l >>> 24) & 0xFF);
    data[position+3] = (byte) ((l >>> 32) & 0xFF);
    data[position+2] = (byte) ((l >>> 40) & 0xFF);
    data[position+1] = (byte) ((l >>> 48) & 0xFF);
    data[position+0] = (byte) ((l >>> 56) & 0xFF);
    position += 8;
  }
  
  public final void writeBytes(byte [] bA) {
    // A null array writes nothing, not even a length.
    if (bA == null) return;
    ensureCapacity(bA.length);
    System.arraycopy(bA,0,data,position,bA.length);
    position += bA.length;
  }
  
  public final void writeUTF(String s) {
    writeBytes(encodeUTF(s));
  }
  
  
  // reading
  public final boolean readBoolean() {
    // Any nonzero byte counts as true.
    if (data[position++] != 0) return true;
    return false;
  }
  
  public final byte readByte() {
    return data[position++];
  }
  
  /**
   * Reads a big-endian short from the byte array.
   */
  public final short readShort() {
    // The cast keeps the sign, so bytes 0xFF 0xFE give -2, while readUnsignedShort gives 65534 for
    // the same bytes.
    short r = (short) (((data[position + 1] & 0xFF) << 0)
                     + ((data[position + 0] & 0xFF) << 8));
    
    position += 2;
    System.out.println("currentPos:" + position);
    
    return r;
  }
  
  /**
   * Reads a big-endian int from the byte array.
   */
  public final int readInt() {
    int r = (((data[position + 3] & 0xFF) << 0)
              + ((data[position + 2] & 0xFF) << 8)
              + ((data[position + 1] & 0xFF) << 16)
              + ((data[position + 0] & 0xFF) << 24));
    position += 4;
    
    return r;
  }
  
  /**
   * Reads a big-endian long from the byte array.
   */
  public final long readLong() {
    // Masking with 0xFFL widens each byte to long before shifting; with an int mask, shifts of 32
    // or more would wrap within 32 bits.
    long r =   (((data[position + 7] & 0xFFL) << 0)
            +  ((data[position + 6] & 0xFFL) << 8)
            +  ((data[position + 5] & 0xFFL) << 16)
            +  ((data[position + 4] & 0xFFL) << 24)
            +  ((data[position + 3] & 0xFFL) << 32)
            +  ((data[position + 2] & 0xFFL) << 40)
            +  ((data[position + 1] & 0xFFL) << 48)
            +  ((data[position + 0] & 0xFFL) << 56));
    
    position += 8;
    
    return r;
  }
  
  public final byte [] readBytes(int length) {
    // A length of -1, or one that runs past the end, is cut to the bytes left, so asking for 10
    // with 4 left returns 4 bytes and moves position to the end.
    if (length == -1 || position+length > data.length) {
      length = data.length - position;
    }
    
    byte [] b = new byte[length];
    System.arraycopy(data, position, b, 0, length);
    position += length;
    
    return b;
  }
  
  /**
   * Copies without moving position, using the same clamping as readBytes.
   */
  private byte [] slice(int p, int length) {
    if (length == -1 || p+length > data.length) {
      length = data.length - p;
    }
    
    byte [] b = new byte[length];
    System.arraycopy(data, p, b, 0, length);
    
    return b;
  }

  public final String readUTF2() {
    // The two header bytes give the encoded byte count, not the character count.
    int length = readUnsignedShort();
    if (length == -1) {
      System.err.println("Error!! ByteArray: readUTF()");
      return "ERROR";
    }
    
    int c, char2, char3;
    int count = 0;
    int strlen=0;
    
    byte[] bA = readBytes(length);
    
    int blength = bA.length;
    // If fewer bytes remained than the header claims, those bytes are still consumed and null is
    // returned.
    if(length > blength) return null;
    
    // A char array of the byte count is always large enough, since each character takes at least
    // one byte.
    char out[] = new char[length];
    
    // Copies the leading run of single-byte characters directly, stopping at the first byte above
    // 127.
    while (count < length) {
      if ((c = bA[count] & 0xff) > 127) break;
        count++;
        out[strlen++]=(char)c;
    }
    
    while (count < length) {
      c = bA[count] & 0xff;
      // The top four bits pick the form: 0 to 7 is one byte, 12 or 13 starts two bytes, 14 starts
      // three. For bytes 0xC3 0xA9, (0x03 << 6) | 0x29 gives 0xE9.
      switch (c >> 4) {
        case 0: case 1: case 2: case 3: 
        case 4: case 5: case 6: case 7:
          count++;
          out[strlen++]=(char)c;
          break;
        case 12: case 13:
          count += 2;
          char2 = bA[count-1];
          out[strlen++]=(char)(((c & 0x1F) << 6) | (char2 & 0x3F));
          break;
        case 14:
          count += 3;
          char2 = bA[count-2];
          char3 = bA[count-1];
          out[strlen++]=(char)(((c & 0x0F) << 12) |
              ((char2 & 0x3F) << 6) |
              ((char3 & 0x3F) << 0));
          break;
      }
    }
    return new String(out, 0, strlen);
  }
  
  // util methods
  private void ensureCapacity(int i) {
    // Grows when the write would reach or pass the end, adding twice the requested size; a 16-byte
    // array with position 15 and a 4-byte int grows to 24.
    if (position+i >= data.length) {
      byte [] t = new byte[data.length+(2*i)];
      System.arraycopy(data, 0, t, 0, data.length);
      data = t;
    }
  }
  
  private static byte [] encodeUTF(String str) {
    // The first pass only counts output bytes, so the array can be sized exactly, with the two
    // header bytes added.
    int strlen = str.length();
    int utflen = 0;
    int c, count = 0;
    
    for (int i = 0; i < strlen; i++) {
      c = str.charAt(i);
      // Character 0 falls outside this range and takes the two-byte form 0xC0 0x80, so the encoded
      // text holds no zero byte.
      if ((c >= 0x0001) && (c <= 0x007F)) {
        utflen++;
      } else if (c > 0x07FF) {
        utflen += 3;
      } else {
        utflen += 2;
      }
    }
    
    byte[] bA = new byte[utflen+2];
    // The byte count goes first, high byte first, matching what readUnsignedShort expects.
    bA[count++] = (byte) ((utflen >>> 8) & 0xFF);
    bA[count++] = (byte) ((utflen >>> 0) & 0xFF);
    
    int i = 0;
    for (i = 0; i < strlen; i++) {
       c = str.charAt(i);
       if (!((c >= 0x0001) && (c <= 0x007F)))  break;
       bA[count++] = (byte) c;
    }
    
    for (;i < strlen; i++){
        c = str.charAt(i);
        if ((c >= 0x0001) && (c <= 0x007F)) {
            bA[count++] = (byte) c;
        } else if (c > 0x07FF) {
            // Characters above 0x7FF are split into 4 + 6 + 6 bits behind the 1110 and 10
            // prefixes.
            bA[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
            bA[count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
            bA[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
        } else {
            bA[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
            bA[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
        }
    }
    return bA;
  }
  
  private int readUnsignedByte () {
    return data[position++] & 0xff;
  }
  
  private int readUnsignedShort () {
    final int b1 = readUnsignedByte();
    final int b2 = readUnsignedByte();
    
    if ((b1 | b2) < 0) return -1;
    return (b1 << 8) + (b2 << 0);
  }
  
  public final byte[] toByteArray() {
    // Returns a trimmed copy of the written bytes, or the backing array itself when position has
    // reached its end, in which case the caller shares it with the buffer.
    if (position < data.length) return slice(0, position);
    else                       return data;
  }
  
  public final void release() {
    // Once the array is dropped, any later read or write fails with a NullPointerException.
    data = null;
  }
}
