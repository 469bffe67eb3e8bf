/**
 * Writes and parses big-endian binary messages through static cursors. It also routes whole
 * messages between the network layer and feature modules by the top byte of a 32-bit message id.
 * Building is bracketed: beginWrite opens a buffer, the write methods append to it and grow it,
 * and finishWrite returns the bytes. During a nested build, one outer build can be parked and is
 * resumed at finish. Reading uses a single shared buffer set by setReadBuffer and advanced by each
 * read call. handlePacket parses an incoming frame and hands its body to a module, and loadBlock
 * asks a module to build an outgoing message, showing a wait notice for most modules.
 */
public final class ByteArray {
    /**
     * Index of the next byte to read in readBuffer; setReadBuffer resets it to 0.
     */
    private static int readPos;
    private static int writePos;
    /**
     * Hold the outer build while a nested beginWrite runs. Only one level is kept: starting
     * another build while one is parked replaces the parked one.
     */
    private static int savedWritePos;
    private static byte[] readBuffer;
    private static byte[] writeBuffer;
    private static byte[] savedWriteBuffer;

    /**
     * Swaps in a new read source and rewinds to its start; the array is kept by reference.
     */
    public static void setReadBuffer(byte[] buffer) {
        if (readBuffer != null) readBuffer = null;
        readBuffer = buffer;
        readPos = 0;
    }

    public static void beginWrite() {
        // 16 bytes is only a starting size, because ensureWriteCapacity grows the buffer as writes
        // need. An open build is parked first by allocWriteBuffer.
        allocWriteBuffer(16);
    }

    private static void allocWriteBuffer(int size) {
        // Park the build in progress with its position so finishWrite can resume it.
        if (writeBuffer != null) {
            savedWriteBuffer = writeBuffer;
            writeBuffer = null;
            savedWritePos = writePos;
        }
        writeBuffer = new byte[size];
        writePos = 0;
    }

    public static void writeByte(byte value) {
        // Every write method needs an open build from beginWrite, since writeBuffer is null
        // otherwise.
        ensureWriteCapacity(1);
        writeBuffer[writePos++] = value;
    }

    public static void writeByteInt(int value) {
        writeByte((byte) value);
    }

    public static void writeShort(short value) {
        ensureWriteCapacity(2);
        // Big-endian, high byte first: writeShort(0x1234) stores 0x12 then 0x34.
        writeBuffer[writePos + 1] = (byte) (value >>> 0);
        writeBuffer[writePos + 0] = (byte) (value >>> 8);
        writePos += 2;
    }

    public static void writeShortInt(int value) {
        writeShort((short) value);
    }

    public static void writeInt(int value) {
        ensureWriteCapacity(4);
        // writeInt(0x01020304) leaves bytes 01 02 03 04 at writePos through writePos+3.
        writeBuffer[writePos + 3] = (byte) (value >>> 0);
        writeBuffer[writePos + 2] = (byte) (value >>> 8);
        writeBuffer[writePos + 1] = (byte) (value >>> 16);
        writeBuffer[writePos + 0] = (byte) (value >>> 24);
        writePos += 4;
    }

    private static void writeBytes(byte[] data) {
        // A null array writes nothing, not even a length prefix.
        if (data == null) return;
        ensureWriteCapacity(data.length);
        System.arraycopy(data, 0, writeBuffer, writePos, data.length);
        writePos += data.length;
    }

    public static void writeUTF(String str) {
        writeBytes(encodeUTF(str));
    }

    public static byte readByte() {
        // Reading past the end throws ArrayIndexOutOfBoundsException; there is no other bounds
        // check.
        return readBuffer[readPos++];
    }

    public static short readShort() {
        // Masking each byte with 0xFF stops sign extension before shifting, so bytes 0x12, 0xF4
        // give 0x12F4.
        short value = (short) (((readBuffer[readPos + 1] & 0xFF) << 0) + ((readBuffer[readPos + 0] & 0xFF) << 8));
        readPos += 2;
        return value;
    }

    public static int readInt() {
        int value = ((readBuffer[readPos + 3] & 0xFF) << 0) + ((readBuffer[readPos + 2] & 0xFF) << 8) + ((readBuffer[readPos + 1] & 0xFF) << 16) + ((readBuffer[readPos + 0] & 0xFF) << 24);
        readPos += 4;
        return value;
    }

    private static byte[] readBytes(int length) {
        // Both -1 and a length running past the end clamp to the bytes remaining. With 3 bytes
        // left, readBytes(10) returns 3 bytes and leaves readPos at the end.
        if (length == -1 || readPos + length > readBuffer.length) {
            length = readBuffer.length - readPos;
        }
        byte[] result = new byte[length];
        System.arraycopy(readBuffer, readPos, result, 0, length);
        readPos += length;
        return result;
    }

    private static byte[] copyWriteBytes(int offset, int length) {
        // Clamps like readBytes, but against writeBuffer's full capacity, and leaves writePos
        // unchanged.
        if (length == -1 || offset + length > writeBuffer.length) {
            length = writeBuffer.length - offset;
        }
        byte[] result = new byte[length];
        System.arraycopy(writeBuffer, offset, result, 0, length);
        return result;
    }

    public static String readUTF2() {
        int utflen;
        // At least two bytes must remain for the length prefix; otherwise this logs and returns
        // the literal "ERROR".
        if (readPos + 2 > readBuffer.length || (utflen = readUnsignedShort()) == -1) {
            System.err.println("Error!! ByteArray: readUTF()");
            return "ERROR";
        }
        // The declared length is clamped to what remains, so a truncated string decodes only the
        // bytes present; buf.length then replaces utflen.
        byte[] buf = readBytes(utflen);
        utflen = buf.length;
        // One char per input byte is an upper bound, because every form uses at least one byte per
        // char.
        char[] chararr = new char[utflen];
        int c;
        int count = 0;
        int chararrCount = 0;
        // Fast path: copies the leading run of single-byte ASCII without entering the switch.
        while (count < utflen && (c = buf[count] & 0xFF) <= 127) {
            count++;
            chararr[chararrCount++] = (char) c;
        }
        decode:
        while (count < utflen) {
            // The high nibble of the lead byte picks the width: 0–7 one byte, 12–13 two bytes, 14
            // three bytes.
            switch ((c = buf[count] & 0xFF) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    count++;
                    chararr[chararrCount++] = (char) c;
                    break;
                case 12:
                case 13:
                    count += 2;
                    // A sequence cut short by the end of buf stops decoding and keeps the chars
                    // decoded so far.
                    if (count > utflen) break decode;

                    int char2 = buf[count - 1];
                    // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                    chararr[chararrCount++] = (char) ((c & 0x1F) << 6 | char2 & 0x3F);
                    break;
                case 14:
                    count += 3;
                    if (count > utflen) break decode;

                    char2 = buf[count - 2];
                    int char3 = buf[count - 1];
                    chararr[chararrCount++] = (char) ((c & 0xF) << 12 | (char2 & 0x3F) << 6 | (char3 & 0x3F) << 0);
                    break;
                // Lead nibbles 8–11 and 15 are skipped one byte at a time and produce no char.
                default:
                    count++;
                    break;
            }
        }
        return new String(chararr, 0, chararrCount);
    }

    private static void ensureWriteCapacity(int i) {
        // Growth adds twice the request, so the new length always exceeds writePos + i. A 16-byte
        // buffer at writePos 15 that takes an int (i = 4) grows to 24.
        if (writePos + i >= writeBuffer.length) {
            byte[] newbuf = new byte[writeBuffer.length + (i * 2)];
            System.arraycopy(writeBuffer, 0, newbuf, 0, writeBuffer.length);
            writeBuffer = newbuf;
        }
    }

    private static byte[] encodeUTF(String str) {
        // The first pass sizes the output: chars 1–127 take one byte, chars above 2047 take three,
        // and the rest, including char 0, take two.
        int strlen = str.length();
        int utflen = 0;
        int count = 0;
        for (int i = 0; i < strlen; i++) {
            char chararr;
            if ((chararr = str.charAt(i)) >= 1 && chararr <= 127) {
                utflen++;
            } else if (chararr > 2047) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        // The two extra leading bytes hold the big-endian byte count that readUTF2 reads back.
        byte[] buffer = new byte[utflen + 2];
        buffer[count++] = (byte) (utflen >>> 8 & 0xFF);
        buffer[count++] = (byte) (utflen >>> 0 & 0xFF);
        int j = 0;
        // Copies the leading ASCII run; the general loop below resumes at j.
        while (j < strlen) {
            char chararr;
            if ((chararr = str.charAt(j)) >= 1 && chararr <= 127) {
                buffer[count++] = (byte) chararr;
                j++;
                continue;
            }
            break;
        }
        for (; j < strlen; j++) {
            char chararr;
            if ((chararr = str.charAt(j)) >= 1 && chararr <= 127) {
                buffer[count++] = (byte) chararr;
            } else if (chararr > 2047) {
                buffer[count++] = (byte) (0xE0 | chararr >> 12 & 0x0F);
                buffer[count++] = (byte) (0x80 | chararr >> 6 & 0x3F);
                buffer[count++] = (byte) (0x80 | chararr >> 0 & 0x3F);
            } else {
                // 'é' (0xE9) becomes 0xC3 0xA9, and char 0 becomes 0xC0 0x80, so no zero byte
                // appears in the output.
                buffer[count++] = (byte) (0xC0 | chararr >> 6 & 0x1F);
                buffer[count++] = (byte) (0x80 | chararr >> 0 & 0x3F);
            }
        }
        return buffer;
    }

    private static int readUnsignedByte() {
        return readBuffer[readPos++] & 0xFF;
    }

    private static int readUnsignedShort() {
        // Unsigned big-endian: bytes 0xFF, 0xFE give 65534.
        int ch2 = readUnsignedByte();
        int ch1 = readUnsignedByte();
        if ((ch2 | ch1) < 0) return -1;
        return (ch2 << 8) + (ch1 << 0);
    }

    public static byte[] finishWrite() {
        byte[] result = null;
        // Returns a copy trimmed to writePos. It then resumes the parked build, or else closes the
        // build so the next write needs beginWrite again. It must follow a beginWrite.
        if (writePos < writeBuffer.length) {
            result = copyWriteBytes(0, writePos);
        } else {
            result = writeBuffer;
        }
        if (savedWriteBuffer != null) {
            writeBuffer = savedWriteBuffer;
            writePos = savedWritePos;
            savedWriteBuffer = null;
            savedWritePos = 0;
        } else {
            writeBuffer = null;
            writePos = 0;
        }
        return result;
    }

    private static void resetReadPos() {
        readPos = 0;
    }

    private static void clearReadBuffer() {
        readBuffer = null;
    }

    public static boolean handlePacket(byte[] data) {
        setReadBuffer(data);
        // size - 8 works out to data.length - 6, exactly the bytes left after the 1-byte header,
        // one skipped byte and the 4-byte cmd. A 20-byte frame gives a 14-byte body.
        short size = (short) (data.length + 2);
        byte header;
        // Packets not starting with 8 are ignored
        if ((header = readByte()) != 8) {
            return true;
        }
        // The second byte is read past and discarded.
        readByte();
        int cmd = readInt();
        byte[] body = readBytes((size - 4) - 4);
        byte module = getType(cmd);
        // Shared read state is cleared before dispatch, and handlers get the body as its own
        // array.
        resetReadPos();
        clearReadBuffer();
        // Modules 32, 2 and 16 leave any wait notice up; loadBlock also shows none for these
        // modules.
        if (module != 32 && module != 2 && module != 16) {
            DialogManager.dismissNotice();
        }
        // A module with no case is dropped silently, and the method returns true on every path.
        switch (module) {
            case 1:
                LoginController.handleServerPacket(cmd, body);
                break;
            case 2:
                PacketHandler2.handlePacket(cmd, body);
                break;
            case 3:
                PetMenu.handleResponse(cmd, body);
                break;
            case 4:
            case 10:
                PlayerInventoryUi.parsePacket(cmd, body);
                break;
            case 5:
                ChatManager.receiveMessage(cmd, body);
                break;
            case 6:
            case 12:
                FriendManager.handlePacket(cmd, body);
                break;
            case 7:
                ShortcutScreen.handlePacket(cmd, body);
                break;
            case 8:
                AttributePanel.handleServerPacket(cmd, body);
                break;
            case 9:
            case 96:
                GameMenuController.handlePacket(cmd, body);
                break;
            case 11:
                MailManager.handleServerMessage(cmd, body);
                break;
            case 13:
                TradeController.handlePacket(cmd, body);
                break;
            case 14:
                AuctionController.handlePacket(cmd, body);
                break;
            case 15:
                ClanManager.handleServerData(cmd, body);
                break;
            case 16:
                DuelManager.handlePacket(cmd, body);
                break;
            case 32:
                MapManager.parseMapCommand(cmd, body);
                break;
            case 64:
                NetworkHandler.handleServerMessage(cmd, body);
                break;
            case 80:
                SmsRechargeMenu.onServerData(cmd, body);
                break;
            case 112:
                ServiceScreen.handleResponse(cmd, body);
                break;
        }
        return true;
    }

    public static byte[] loadBlock(int msgType) {
        byte[] packet = null;
        // No wait notice is shown for modules 32, 2 and 16 or for four specific ids. Those ids map
        // through getType to modules 1, 3, 4 and 1, so they are exceptions inside modules that
        // otherwise show the notice.
        if (getType(msgType) != 32 && getType(msgType) != 2 && getType(msgType) != 16 && msgType != 16781056 && msgType != 50334208 && msgType != 67110144 && msgType != 16779264) {
            DialogManager.showNotice("等待", "请稍候…");
        }
        // packet stays null when no case matches the top byte.
        switch (getType(msgType)) {
            case 1:
                packet = LoginController.buildPacket(msgType);
                break;
            case 2:
                packet = PacketHandler2.buildPacket(msgType);
                break;
            case 3:
                packet = PetMenu.buildRequest(msgType);
                break;
            case 4:
            case 10:
                packet = PlayerInventoryUi.buildPacket(msgType);
                break;
            case 5:
                packet = ChatManager.buildPacket(msgType);
                break;
            case 6:
            case 12:
                packet = FriendManager.buildPacket(msgType);
                break;
            case 7:
                packet = ShortcutScreen.buildPacket(msgType);
                break;
            case 8:
                packet = AttributePanel.buildPointsPacket(msgType);
                break;
            case 9:
            case 96:
                packet = GameMenuController.buildPacket(msgType);
                break;
            case 11:
                packet = MailManager.buildPacket(msgType);
                break;
            case 13:
                packet = TradeController.buildResponse(msgType);
                break;
            case 14:
                packet = AuctionController.buildPacket(msgType);
                break;
            case 15:
                packet = ClanManager.buildPacket(msgType);
                break;
            case 16:
                packet = DuelManager.buildPacket(msgType);
                break;
            case 32:
                packet = MapManager.compressMapCommand(msgType);
                break;
            case 64:
                packet = NetworkHandler.buildPacket(msgType);
                break;
            case 80:
                packet = SmsRechargeMenu.encodeRequest(msgType);
                break;
            case 112:
                packet = ServiceScreen.encodeState(msgType);
                break;
        }
        return packet;
    }

    // The top byte of a message id selects the module that handles it
    private static byte getType(int i) {
        // 0x05000001 gives 5, which selects ChatManager. A top byte of 0x80 or more casts to a
        // negative value that matches no case.
        return (byte) (i >> 24);
    }

}
