/*
 * Converts between the game's shared static state and the binary messages exchanged with the
 * server. handlePacket wraps a server body in a PacketBuffer, reads its fields in the exact order
 * the server wrote them, and stores them into Game, GameData, Account, NoticeModule and Settings,
 * often ending by switching the canvas to state 12 and redrawing. buildPacket does the reverse,
 * serializing fields from the same statics for a client opcode. Most handled replies pair with a
 * request whose opcode differs only by 0x80, e.g. create 0x1000300 and its answer 0x1000380, and
 * the reply code relies on values such as Game.selectedPlayer that the request used.
 */
import javax.microedition.midlet.MIDlet;

public final class NetMessages {

    /*===================== 全局变量 =====================*/
    public static String[] levelNames;
    public static String[] tableNames;
    public static String[] itemNames;

    public static byte lastOpCode = 0;
    /**
     * Set only by login result 3: the string sent by the server is used as a prefix and the jar
     * file name is appended to it.
     */
    public static String jarPath = "";
    public static String[] cachedNames;

    /**
     * 消息处理入口（客户端–服务器通信）
     */
    public static void handlePacket(int opCode, byte[] body) {
        // The body is wrapped once and every case consumes it sequentially, so reads must match
        // the server's field order exactly; an unrecognised opcode leaves the body unread.
        PacketBuffer buffer = new PacketBuffer(body);
        byte result;

        switch (opCode) {

            /*=============================================================
             * 服务端回应：登录
             *=============================================================*/
            case 0x1000180:
                // Reset before the result is inspected, so every login answer clears the login
                // step whatever its outcome.
                Game.loginStep = 0;
                result = buffer.readByte();

                // Results 0 and 2 to 6 only record a distinct gameState and switch to canvas state
                // 12; result 1 carries the character list; any other value changes nothing but the
                // final flush.
                switch (result) {

                    case 0:
                        Game.gameState = 0;
                        Game.canvas.changeState((byte) 12);
                        break;

                    /* 登录成功，读取角色列表 */
                    case 1:
                        // A guest in state 5 returns here before anything else is read, skipping
                        // the flush at the end of the case and keeping the old character data.
                        if (Game.gameState == 5 && Game.userName.equals("guest")) {
                            return;
                        }

                        Game.playerNames = null;
                        Game.playerInfo = null;
                        Game.playerFlags = new boolean[3];

                        // 解析玩家存在标记
                        for (int j = 0; j < 3; j++) {
                            Game.playerPresent[j] = buffer.readBoolean();
                        }

                        // Only slot 0's flag is set from the presence list here; flags for slots 1
                        // and 2 stay false after the fresh array.
                        if (Game.playerPresent[0]) {
                            Game.playerFlags[0] = true;
                        }

                        // 拉取角色信息
                        Game.playerNames = new String[3];
                        Game.playerInfo = new byte[3][4];
                        Game.playerRows = new String[3][4];

                        // For each present slot the body holds level, scene name, job, race and
                        // name in that order; absent slots consume no bytes, so the body layout
                        // depends on the three presence booleans.
                        for (int i = 0; i < 3; i++) {
                            if (Game.playerPresent[i]) {
                                Game.playerInfo[i][0] = buffer.readByte();
                                Game.playerRows[i][1] = buffer.readString(); // 场景名
                                System.out.println("场景：" + Game.playerRows[i][1]);

                                Game.playerInfo[i][2] = buffer.readByte(); // 职业编号
                                Game.playerInfo[i][3] = buffer.readByte(); // 种族编号

                                Game.playerNames[i] = buffer.readString(); // 角色名

                                System.out.println("MainCanvas.playerNames[i]:" + Game.playerNames[i]);
                                // 按职业和种族查找角色类型索引
                                byte k = 0;
                                // Linear search over the 8 jobTable rows with no break: if several
                                // rows match the last one wins, and if none matches
                                // playerClasses[i] keeps its earlier value.
                                while (k < 8) {
                                    if (Game.playerInfo[i][2] == GameData.jobTable[k][0] &&
                                            Game.playerInfo[i][3] == GameData.jobTable[k][1]) {
                                        Game.canvas.playerClasses[i] = k;
                                    }
                                    k++;
                                }
                                updatePlayerRow(i);
                            }
                        }

                        Game.serverMessage = "";
                        Game.serverMessage = buffer.readString();

                        Game.playerSlots = null;
                        Game.playerSlots = new int[3];

                        // One slot byte per present character: a negative byte becomes -1,
                        // otherwise the value is kept as is (the mask cannot change 0..127), e.g.
                        // 5 stays 5 and -3 becomes -1; absent slots read no byte and get -1.
                        for (int s = 0; s < 3; s++) {
                            if (Game.playerPresent[s]) {
                                byte slot = buffer.readByte();
                                if (slot < 0) {
                                    Game.playerSlots[s] = -1;
                                } else {
                                    Game.playerSlots[s] = slot & 255;
                                }
                            } else {
                                Game.playerSlots[s] = -1;
                            }
                        }

                        // The image cache is rebuilt and the canvas flushed before entering state
                        // 12; the trailing fields below are read afterwards and still follow the
                        // slot bytes in the body.
                        ImageCache.reset();
                        ImageCache.preload();
                        Game.canvas.flush();

                        Game.canvas.changeState((byte) 12);
                        Game.gameState = 1;
                        ImageCache.load();

                        // 读取附加信息
                        GameData.serverType = buffer.readByte();
                        GameData.nickname = buffer.readString();
                        GameData.guildName = buffer.readString();
                        GameData.title = buffer.readString();
                        GameData.motd = buffer.readString();
                        GameData.notice = buffer.readString();
                        break;

                    /* 玩家已经在线 */
                    case 2:
                        Game.gameState = 2;
                        Game.canvas.changeState((byte) 12);
                        System.out.println("Player is already online now !!");
                        break;

                    /* 需要下载客户端 */
                    case 3:
                        jarPath = buffer.readString();
                        // The fixed jar name is concatenated onto whatever path string the server
                        // sent.
                        jarPath = jarPath + "TJ_7370.jar";

                        Game.gameState = 5;
                        Game.canvas.changeState((byte) 12);
                        break;

                    case 4:
                        Game.gameState = 6;
                        Game.canvas.changeState((byte) 12);
                        break;

                    case 5:
                        Game.gameState = 7;
                        Game.canvas.changeState((byte) 12);
                        break;

                    case 6:
                        Game.gameState = 8;
                        Game.canvas.changeState((byte) 12);
                        break;
                }
                Game.canvas.flush();
                break;

            /*=============================================================
             * 服务端回应：添加角色
             *=============================================================*/
            case 0x1000380:
                System.out.println("login add player");
                // Only 1 (added) and 0 (name taken) are handled; any other result is ignored
                // without feedback.
                if ((result = buffer.readByte()) == 1) {
                    // 添加成功
                    Game.playerNames[Game.selectedPlayer] = Game.newPlayerName;
                    // A new character starts at level 1; the scene comes from the reply, while job
                    // and race are copied from myInfo, the same values buildPacket(0x1000300)
                    // sent.
                    Game.playerInfo[Game.selectedPlayer][0] = 1;
                    Game.playerRows[Game.selectedPlayer][1] = buffer.readString();
                    Game.playerInfo[Game.selectedPlayer][2] = Game.myInfo[2];
                    Game.playerInfo[Game.selectedPlayer][3] = Game.myInfo[3];

                    Game.playerPresent[Game.selectedPlayer] = true;
                    Game.playerSynced[Game.selectedPlayer] = true;
                    Game.playerFlags[Game.selectedPlayer] = true;

                    // All three slots are re-matched against the 8 jobTable rows, not only the new
                    // one; empty slots hold zeros and only match a row whose job and race are both
                    // zero.
                    byte k2 = 0;
                    while (k2 < 8) {
                        byte i1 = 0;
                        while (i1 < 3) {
                            if (Game.playerInfo[i1][2] == GameData.jobTable[k2][0] &&
                                    Game.playerInfo[i1][3] == GameData.jobTable[k2][1]) {
                                Game.canvas.playerClasses[i1] = k2;
                            }
                            i1++;
                        }
                        k2++;
                    }

                    updatePlayerRow(Game.selectedPlayer);
                    Game.canvas.changeState((byte) 12);
                    Game.gameState = 1;
                    Game.canvas.flush();
                    System.out.println("add player successful!");

                } else if (result == 0) {
                    // 名字已存在
                    Game.showMessage(Game.canvas.dialog, "该用户已经存在，添加失败");
                    Game.canvas.dialog.overlay.moveTo(45, 118);
                }
                break;

            /*=============================================================
             * 服务端回应：删除角色
             *=============================================================*/
            case 0x1000480:
                System.out.println("login del payer");
                result = buffer.readByte();
                // The character id is read before the result is tested, so the field order is the
                // same for every result; only result -2 is followed by a message string.
                int charId = buffer.readInt();

                if (result == 1) {
                    // A negative counter (e.g. -1) becomes 3 and the slot is marked present; a
                    // counter of exactly 0 is set to -1, the slot marked absent and the id
                    // followed by "sc" shown as status; values 1 to 3 are left as they are.
                    // Nothing happens if no login reply ever filled playerSlots.
                    if (Game.playerSlots != null) {

                        if (Game.playerSlots[Game.selectedPlayer] < 0) {
                            Game.playerPresent[Game.selectedPlayer] = true;
                            Game.playerSlots[Game.selectedPlayer] = 3;
                        }
                        if (Game.playerSlots[Game.selectedPlayer] == 0) {
                            Game.playerPresent[Game.selectedPlayer] = false;
                            Game.playerSlots[Game.selectedPlayer] = -1;
                            TextUtil.showStatus(charId + "sc");
                        }
                    }
                    Game.canvas.dialog.setOverlay(null);

                } else if (result == 0) {
                    Game.canvas.changeState((byte) 12);
                    Game.gameState = 4;
                    System.out.println("del player failed!");

                } else if (result == -1) {
                    Game.canvas.dialog.setOverlay(null);
                    Game.canvas.dialog.showMarquee("氏族族长不可以删号", true);

                } else if (result == -2) {
                    Game.canvas.dialog.setOverlay(null);
                    Game.canvas.dialog.showMarquee(buffer.readString(), true);
                }
                break;

            case 0x1000580:

                // User id, session id and a flag byte come first; any nonzero flag replaces
                // Game.room with a new Room.
                Account.setUserId(buffer.readInt());
                Account.setSessionId(buffer.readInt());
                byte flag = buffer.readByte();

                if (flag != 0) {
                    Game.room = new Room();
                }

                // 扩展标志
                if (!GameData.trialMode) {
                    byte f2 = buffer.readByte();
                    Game.extraValue = buffer.readInt();

                    Game.extraFlag = (f2 != 0 && Game.extraValue != 0) ? 1 : 0;
                }

                // 地图块数据（按种族选择）
                short[][] mapData = null;
                // The race byte of the selected character picks one of four tile tables; any race
                // outside 1 to 4 leaves mapData null and no tiles are read.
                switch (Game.playerInfo[Game.selectedPlayer][3]) {
                    case 1: mapData = GameData.mapTiles1; break;
                    case 2: mapData = GameData.mapTiles2; break;
                    case 3: mapData = GameData.mapTiles3; break;
                    case 4: mapData = GameData.mapTiles4; break;
                }

                if (mapData != null) {
                    // Tiles are overwritten in place, row by row, in the existing arrays; an
                    // exception while reading stops the loop silently, so cells already read keep
                    // new values and the rest keep old ones.
                    try {
                        for (int x = 0; x < mapData.length; x++) {
                            for (int y = 0; y < mapData[x].length; y++) {
                                mapData[x][y] = buffer.readShort();
                            }
                        }
                    } catch (Exception e) { /* 忽略*/ }

                    // 写回 mapData
                    switch (Game.playerInfo[Game.selectedPlayer][3]) {
                        case 1: GameData.mapTiles1 = mapData; break;
                        case 2: GameData.mapTiles2 = mapData; break;
                        case 3: GameData.mapTiles3 = mapData; break;
                        case 4: GameData.mapTiles4 = mapData; break;
                    }
                }
                break;

            /*=============================================================
             * 额外数据：保留上一份，读取新的一份
             *=============================================================*/
            case 0x1000880:

                // Kept so that buildPacket(0x1000800) can echo it back to the server.
                Game.serverFlag = buffer.readByte();

                byte len = buffer.readByte();

                // One earlier copy is kept in previousExtraData; extraIndex is reset only when
                // there was no current data to keep.
                if (Game.extraData != null) {
                    Game.previousExtraData = null;
                    Game.previousExtraData = Game.extraData;
                    Game.extraData = null;
                } else {
                    Game.extraIndex = 0;
                }

                // len is a signed byte, so at most 127 bytes follow; a negative length such as -1
                // gives an empty array and the loop reads nothing.
                Game.extraData = new byte[len < 0 ? 0 : len];

                for (int x = 0; x < len; x++) {
                    Game.extraData[x] = buffer.readByte();
                }
                break;

            case 0x1000A80:
                // The notice text is only stored here; the two following opcodes set a title,
                // clear the overlay and display the notice module in mode 3 or 5.
                NoticeModule.notice = buffer.readString();
                break;

            case 0x1000B80:
                NoticeModule.noticeTitle = buffer.readString();
                Game.canvas.dialog.setOverlay(null);
                NoticeModule.show(Game.canvas.midlet, (byte) 3);
                break;

            case 0x1000D80:
                NoticeModule.noticeTitle = buffer.readString();
                // Unlike 0x1000B80, the overlay is cleared on the root of the currently active
                // dialog rather than on the canvas dialog itself.
                Game.canvas.dialog.getActiveDialog().getRootDialog().setOverlay(null);
                NoticeModule.show(Game.canvas.midlet, (byte) 5);
                break;

            /*=============================================================
             * 服务器消息
             *=============================================================*/
            case 0x1000E80:
                byte chatFlag = buffer.readByte();
                String msg;
                msg = buffer.readString();

                Game.canvas.dialog.setOverlay(null);

                // The canvas is switched to state 12 only if it is not already showing it, before
                // a message is displayed.
                if (Game.getScreenId() != 12) {
                    Game.canvas.changeState((byte) 12);
                }

                // Flag 0 shows the text directly; any other value opens a dialog centred for a 165
                // by 92 box, e.g. a 240 by 320 screen gives position (37, 114).
                if (chatFlag == 0) {
                    Game.canvas.showText(msg);
                } else {
                    Game.canvas.dialog.showDialog("msg", msg, (byte) 1, 175);
                    Game.canvas.dialog.overlay.moveTo((Game.screenWidth - 95 - 70) / 2, (Game.screenHeight - 82 - 10) / 2);
                }
                break;

            case 0x1001080:
                // Menu mode is set before the volume int is read from the body.
                Game.canvas.menuMode = 1;
                Settings.volume = buffer.readInt();
                break;

            default:
                break;
        }
    }

    /**
     * Fills display columns 0, 2 and 3 of a character slot: the level followed by three spaces,
     * and class and race names looked up with 1-based ids, e.g. job 2 reads classNames[1]; column
     * 1, the scene name, is set by the callers.
     */
    private static void updatePlayerRow(int i) {
        Game.playerRows[i][0] = new StringBuffer()
                .append(Integer.toString(Game.playerInfo[i][0]))
                .append("   ")
                .toString();

        Game.playerRows[i][2] = nameAt(GameData.classNames, Game.playerInfo[i][2] - 1);
        Game.playerRows[i][3] = nameAt(GameData.raceNames, Game.playerInfo[i][3] - 1);
    }

    private static String nameAt(String[] names, int index) {
        // Returns "" for a null table or an out-of-range index, so an id of 0 or one past the
        // table end gives an empty column instead of an exception.
        if (names == null || index < 0 || index >= names.length) {
            return "";
        }
        return names[index];
    }

    /**
     * 构建发送客户端消息
     */
    public static byte[] buildPacket(int opCode) {

        // Each case writes fields in the order the server expects for that opcode; an unrecognised
        // opcode writes nothing into the buffer.
        PacketBuffer buffer = new PacketBuffer();

        switch (opCode) {

            /* 登录 */
            case 0x1000100:
                // The first byte is parsed from column 3 of the chosen entry; a non-numeric value
                // makes Byte.parseByte throw NumberFormatException out of this method.
                buffer.writeByte(Byte.parseByte(Game.entries[Game.selectedEntry][3]));
                buffer.writeInt(GameData.clientId);
                buffer.writeByte(1);
                buffer.writeString(Game.appVersion);
                buffer.writeString(Game.userName);
                buffer.writeString(Game.password);

                String jud = "";
                String jad = "";

                try {
                    // getAppProperty returns null for a missing attribute, so trim throws and the
                    // catch leaves jad as "".
                    jad = ((MIDlet) Game.canvas.midlet).getAppProperty("jmn").trim();
                } catch (Exception e) {
                    System.out.println("Can not get phone jum!! May be a phoneEmu!");
                }

                try {
                    // The platform name is used only when the property exists; otherwise jud stays
                    // "".
                    if (System.getProperty("microedition.platform") != null) {
                        jud = System.getProperty("microedition.platform");
                    }
                } catch (Exception e) {
                    System.out.println("Can not get phone type!! May be a phoneEmu!");
                }

                // Two device strings, the client version and then the mode byte follow; trial mode
                // is sent as 2 and normal mode as 1, the same encoding used for 0x1000200.
                buffer.writeByte(2);
                buffer.writeString(jud);
                buffer.writeString(jad);
                buffer.writeString(Game.canvas.clientVersion);
                buffer.writeByte(0);
                buffer.writeByte(GameData.trialMode ? 2 : 1);
                buffer.writeByte(DeviceInfo.getDeviceType());
                buffer.writeByte(DeviceInfo.deviceModel);
                buffer.writeByte(DeviceInfo.deviceVendor);
                buffer.writeInt(36578353);
                break;

            case 0x1000200:
                buffer.writeByte(Game.selectedPlayer);
                buffer.writeByte(GameData.trialMode ? 2 : 1);
                break;

            /* 创建角色 */
            case 0x1000300:
                // Slot, then three bytes of myInfo, then the name; the add reply later reuses
                // myInfo[2] and myInfo[3] and newPlayerName for this slot.
                buffer.writeByte(Game.selectedPlayer);
                buffer.writeByte(Game.myInfo[1]);
                buffer.writeByte(Game.myInfo[2]);
                buffer.writeByte(Game.myInfo[3]);
                buffer.writeString(Game.newPlayerName);
                break;

            /* 删除角色 */
            case 0x1000400:
                buffer.writeByte(Game.selectedPlayer);
                break;

            case 0x1000800:
                buffer.writeByte(Game.serverFlag);
                break;

            case 0x1000E00:
                buffer.writeByte(Game.selectedPlayer);
                // Sends the name held for the selected slot, so that slot must have been filled by
                // a login or add reply.
                buffer.writeString(Game.playerNames[Game.selectedPlayer]);
                break;

            case 0x1000F00:
                // The pending value is sent once and then cleared together with
                // Account.pendingCount, so a second build sends 0.
                buffer.writeByte(Game.pendingValue);
                Game.pendingValue = 0;
                Account.pendingCount = 0;
                break;

            case 0x1001000:
                // Both coordinates are written as single bytes.
                buffer.writeByte(Game.posX);
                buffer.writeByte(Game.posY);
                break;

            default:
                break;
        }
        return buffer.toByteArray();
    }
}
