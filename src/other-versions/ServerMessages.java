/**
 * Decodes server packets for map changes, map entry results, the world map, announcements and a
 * caption into static fields that MapScreen and GameState read, and builds the matching request
 * payloads. handlePacket switches on the packet id and reads fields in a fixed order. Any
 * exception is caught and printed, so a bad packet can leave state partly updated. A map data
 * packet and a result packet coordinate through awaitingResponse and pendingAction. The result
 * packet also records slot codes and low/high counts, which initSlots later splits into two
 * arrays.
 */
public final class ServerMessages
{

    public ServerMessages()
    {
    }

    public static void handlePacket(int packetId, byte[] data)
    {
        try
        {
            // Fields are read one after another, so the read order below must match the server's
            // layout exactly.
            ByteStream parser = new ByteStream(data);
            switch(packetId)
            {
            case 0x20000280: 
                // The leading int is the map byte count. It must fit in the payload after those 4
                // bytes, so a 100-byte packet allows at most 96.
                int frame = parser.readInt();
                if(frame < 0 || frame > data.length - 4)
                {
                    throw new IllegalArgumentException((new StringBuffer("map data length:")).append(frame).toString());
                }
                // After the first map, the old map bytes are copied to the backup before being
                // replaced, and the id recorded is MapScreen.levelId.
                if(currentMapId != -1)
                {
                    currentMapId = MapScreen.levelId;
                    mapBytesBackup = null;
                    mapBytesBackup = new byte[mapBytes.length];
                    System.arraycopy(mapBytes, 0, ServerMessages.mapBytesBackup, 0, ServerMessages.mapBytesBackup.length);
                }
                mapBytes = null;
                // This allocation is replaced straight away by the array that readBytes returns.
                mapBytes = new byte[frame];
                mapBytes = parser.readBytes(frame);
                // On the first map, the id comes from nextMapId, which an earlier result packet
                // set, and the backup is a copy of the bytes just read.
                if(currentMapId == -1)
                {
                    currentMapId = nextMapId;
                    mapBytesBackup = null;
                    mapBytesBackup = new byte[mapBytes.length];
                    System.arraycopy(mapBytes, 0, ServerMessages.mapBytesBackup, 0, ServerMessages.mapBytesBackup.length);
                }
                // Action 3 moves to 1 here, and the reload branch of the result packet later
                // clears it to 0.
                if(pendingAction == 3 && awaitingResponse)
                {
                    pendingAction = 1;
                }
                // When a reload has cleared awaitingResponse, this packet sets it again. Either
                // way, handling ends here.
                if(!awaitingResponse)
                {
                    awaitingResponse = true;
                    return;
                }
                break;

            case 0x20000180: 
                // Any walk path in progress is dropped whatever the result is.
                Player2.getInstance().path = (int[][])null;
                byte result;
                // Result 1 means success. Every other value is a refusal handled in this block.
                if((result = parser.readByte()) != 1)
                {
                    // Except for code 13, the player is moved one step along its facing: 24 px for
                    // directions 1 and 2, 12 px for 3 and 4. The tile is then recomputed from the
                    // new world position.
                    if(result != 13)
                    {
                        enemyBlocked = false;
                        moveBlocked = false;
                        // adjust the player position by its facing direction
                        if(Player2.getInstance().direction == 1)
                        {
                            Player2.getInstance().worldX += 24;
                        } else
                        if(Player2.getInstance().direction == 2)
                        {
                            Player2.getInstance().worldX -= 24;
                        } else
                        if(Player2.getInstance().direction == 3)
                        {
                            Player2.getInstance().worldY += 12;
                        } else
                        if(Player2.getInstance().direction == 4)
                        {
                            Player2.getInstance().worldY -= 12;
                        }
                        Player2.getInstance().tileY = MapScreen.screenToTileY(Player2.getInstance().worldX, Player2.getInstance().worldY);
                        Player2.getInstance().tileX = MapScreen.screenToTileX(Player2.getInstance().worldX, Player2.getInstance().worldY);
                        // If either flag is set, the player moves two steps back, which nets one
                        // step opposite the facing: +24 then -48 leaves -24.
                        if(moveBlocked || enemyBlocked)
                        {
                            if(Player2.getInstance().direction == 1)
                            {
                                Player2.getInstance().worldX -= 48;
                            } else
                            if(Player2.getInstance().direction == 2)
                            {
                                Player2.getInstance().worldX += 48;
                            } else
                            if(Player2.getInstance().direction == 3)
                            {
                                Player2.getInstance().worldY -= 24;
                            } else
                            if(Player2.getInstance().direction == 4)
                            {
                                Player2.getInstance().worldY += 24;
                            }
                            Player2.getInstance().tileY = MapScreen.screenToTileY(Player2.getInstance().worldX, Player2.getInstance().worldY);
                            Player2.getInstance().tileX = MapScreen.screenToTileX(Player2.getInstance().worldX, Player2.getInstance().worldY);
                        }
                        GameState.effects.setFlags(0x2000100);
                    }
                    // Runs for every refusal, including code 13.
                    Player2.getInstance().saveEnabled = true;
                    GameState.resetGame();
                    // Codes 0 and 2 to 5 use errorMessages, 6 to 11 show fixed text, and 12 and 13
                    // carry their own text in the packet. Those two packets therefore hold one
                    // extra string.
                    switch(result)
                    {
                    case 0: // '\0'
                        MessageHub.showMessage((byte)7, errorMessages[0]);
                        break;

                    case 2: // '\002'
                        MessageHub.showMessage((byte)7, errorMessages[1]);
                        break;

                    case 3: // '\003'
                        MessageHub.showMessage((byte)7, errorMessages[2]);
                        break;

                    case 4: // '\004'
                        MessageHub.showMessage((byte)7, errorMessages[3]);
                        break;

                    case 5: // '\005'
                        MessageHub.showMessage((byte)7, errorMessages[4]);
                        break;

                    case 6: // '\006'
                        MessageHub.showMessage((byte)7, "\u672C\u5C42\u5B88\u536B\u8005\u8FD8\u672A\u51FB\u6740\uFF0C\u4E0D\u80FD\u8FDB\u5165\u4E0B\u4E00\u5C42\uFF01");
                        break;

                    case 7: // '\007'
                        MessageHub.showMessage((byte)7, "\u4ECA\u751F\u4E0D\u80FD\u8FDB\u5165\u8F6C\u4E16\u5730\u56FE\uFF01");
                        break;

                    case 8: // '\b'
                        MessageHub.showMessage((byte)7, "\u8F6C\u751F\u73A9\u5BB6\u4E0D\u5141\u8BB8\u8FDB\u5165\u524D\u4E16\u5730\u56FE\uFF01");
                        break;

                    case 9: // '\t'
                        MessageHub.showMessage((byte)7, "\u6B64\u526F\u672C\u5F53\u524D\u65F6\u95F4\u4E0D\u5F00\u653E\uFF01");
                        break;

                    case 10: // '\n'
                        MessageHub.showMessage((byte)7, "\u60A8\u6CA1\u6709\u5F53\u524D\u526F\u672C\u7684\u94A5\u5319\uFF01");
                        break;

                    case 11: // '\013'
                        MessageHub.showMessage((byte)7, "\u60A8\u5DF2\u7ECF\u8D85\u8FC7\u8FDB\u5165\u6B64\u526F\u672C\u7684\u6B21\u6570\uFF01");
                        break;

                    case 12: // '\f'
                    case 13: // '\r'
                        MessageHub.showMessage((byte)7, parser.readUTF2());
                        break;

                    default:
                        MessageHub.showMessage((byte)7, "\u6CA1\u6709\u5F00\u653E\u6B64\u5730\u56FE\uFF01");
                        break;
                    }
                    // After showing the message, the screen goes back to menu 0.
                    GameState.screen.setMenu((byte)0);
                }
                if(result == 1)
                {
                    // Every actor's tile and target are set to -1, so no old position carries over
                    // to the new map.
                    for(int i = 0; i < GameState.screen.actors.size(); i++)
                    {
                        Actor temp = (Actor)GameState.screen.actors.elementAt(i);
                        temp.tileX = -1;
                        temp.tileY = -1;
                        temp.targetX = -1;
                        temp.targetY = -1;
                    }

                    // Puts the game canvas back on the display before the map fields are read.
                    GameState.screen.midlet.display.setCurrent(GameState.screen);
                    if(GameState.screen.menu != null)
                    {
                        GameState.screen.clearMenu();
                    }
                    System.out.println("接受资源初始消息");
                    // Success payload order: next map id (short), flag byte, subtitle code byte, 8
                    // markers, 16 slot codes, title, then one string for each slot name.
                    nextMapId = parser.readShort();
                    System.out.println((new StringBuffer("nextMapID:")).append(nextMapId).toString());
                    MapScreen.clearFlags();
                    mapFlag = parser.readByte();
                    int j;
                    // The codes do not map directly to indexes; for example, code 2 picks
                    // subtitles[3]. An unknown code leaves the previous subtitle in place.
                    switch(j = parser.readByte())
                    {
                    case 1: // '\001'
                        MapScreen.subtitle = Config.subtitles[0];
                        break;

                    case 2: // '\002'
                        MapScreen.subtitle = Config.subtitles[3];
                        break;

                    case 3: // '\003'
                        MapScreen.subtitle = Config.subtitles[2];
                        break;

                    case 4: // '\004'
                        MapScreen.subtitle = Config.subtitles[4];
                        break;

                    case 5: // '\005'
                        MapScreen.subtitle = Config.subtitles[5];
                        break;

                    case 6: // '\006'
                        MapScreen.subtitle = Config.subtitles[1];
                        break;
                    }
                    // Only subtitle code 3 marks the map as special.
                    if(j == 3)
                    {
                        specialMap = true;
                    } else
                    {
                        specialMap = false;
                    }
                    // Each of the 8 markers reads two bytes followed by a short.
                    MapScreen.markers = new int[8][3];
                    for(int k = 0; k < 8; k++)
                    {
                        MapScreen.markers[k][0] = parser.readByte();
                        MapScreen.markers[k][1] = parser.readByte();
                        MapScreen.markers[k][2] = parser.readShort();
                    }

                    // -1 marks an empty slot. Codes below 40 add to lowCount and the rest to
                    // highCount, so 5, 41 and -1 give one of each. The counts build up until
                    // initSlots resets them.
                    for(int l = 0; l < 16; l++)
                    {
                        byte byte5 = parser.readByte();
                        slotCodes[l] = byte5;
                        if(byte5 != -1)
                        {
                            if(byte5 < 40)
                            {
                                lowCount++;
                            } else
                            if(byte5 >= 40)
                            {
                                highCount++;
                            }
                        }
                    }

                    MapScreen.title = parser.readUTF2();
                    // The number of strings read comes from the local slotNames length, so it must
                    // match what the server sends.
                    for(int i1 = 0; i1 < MapScreen.slotNames.length; i1++)
                    {
                        MapScreen.slotNames[i1] = parser.readUTF2();
                    }

                    // During a reload, event 23 fires and the loading counters restart. Action 3
                    // is finished by clearing awaitingResponse, so the next map data packet sets
                    // it again. Action 1 is simply cleared.
                    if(GameState.pendingReload)
                    {
                        GameState.screen.handleEvent((byte)23);
                        GameState.loadTicks = 0;
                        GameState.loadStep = 0;
                        if(pendingAction == 3)
                        {
                            pendingAction = 0;
                            awaitingResponse = false;
                        } else
                        if(pendingAction == 1)
                        {
                            pendingAction = 0;
                        }
                    }
                    // mapReady is set only on success, but mapDataReady is set for every result,
                    // including refusals.
                    mapReady = true;
                }
                mapDataReady = true;
                return;

            case 0x20000480: 
                System.out.println("\u6536\u5230\u670D\u52A1\u5668\u4E16\u754C\u5730\u56FE\u6570\u636E\uFF0C\u5F00\u59CB\u5904\u7406\u3002");
                // The server's id is one higher than the local index, so it is decremented before
                // it is used as the current place.
                MapScreen.hoverIndex = parser.readInt();
                MapScreen.hoverIndex--;
                MapScreen.currentPlace = MapScreen.hoverIndex;
                System.out.println((new StringBuffer("===========WMapID=")).append(MapScreen.hoverIndex).append("=========").toString());
                MapScreen.markerCount = parser.readShort();
                // Three parallel arrays are rebuilt with markerCount rows. Row j1 of each holds
                // the name, point and info of the same place.
                if(MapScreen.placePoints != null)
                {
                    MapScreen.placePoints = (int[][])null;
                }
                MapScreen.placePoints = new int[MapScreen.markerCount][2];
                if(MapScreen.placeInfo != null)
                {
                    MapScreen.placeInfo = (int[][])null;
                }
                MapScreen.placeInfo = new int[MapScreen.markerCount][6];
                if(MapScreen.placeNames != null)
                {
                    MapScreen.placeNames = null;
                }
                MapScreen.placeNames = new String[MapScreen.markerCount];
                for(int j1 = 0; j1 < MapScreen.markerCount; j1++)
                {
                    MapScreen.placeNames[j1] = parser.readUTF2();
                    MapScreen.placePoints[j1][0] = parser.readShort();
                    MapScreen.placePoints[j1][1] = parser.readShort();
                    MapScreen.placeInfo[j1][0] = parser.readByte();
                    MapScreen.placeInfo[j1][1] = parser.readByte();
                    MapScreen.placeInfo[j1][2] = parser.readShort();
                    MapScreen.placeInfo[j1][3] = parser.readShort();
                    MapScreen.placeInfo[j1][4] = parser.readShort();
                    MapScreen.placeInfo[j1][5] = parser.readShort();
                }

                // Obstacle count, followed by four shorts for each obstacle.
                short short1 = parser.readShort();
                if(MapScreen.obstacles != null)
                {
                    MapScreen.obstacles = (int[][])null;
                }
                MapScreen.obstacles = new int[short1][4];
                for(int k1 = 0; k1 < short1; k1++)
                {
                    MapScreen.obstacles[k1][0] = parser.readShort();
                    MapScreen.obstacles[k1][1] = parser.readShort();
                    MapScreen.obstacles[k1][2] = parser.readShort();
                    MapScreen.obstacles[k1][3] = parser.readShort();
                }

                System.out.println("\u4E16\u754C\u5730\u56FE\u6570\u636E\u5904\u7406\u5B8C\u6BD5\u3002");
                // Both branches end in state 5 and view 0. When the current state is not 1, menu 1
                // is set first.
                if(GameState.getState() == 1)
                {
                    System.out.println("\u4E16\u754C\u5730\u56FE\u8BF7\u6C42\u6765\u81EA\u83DC\u5355\u3002");
                    GameState.setState(5);
                    GameState.setView((byte)0);
                } else
                {
                    System.out.println("\u4E16\u754C\u5730\u56FE\u8BF7\u6C42\u6765\u81EA\u5FEB\u6377\u952E\u3002");
                    GameState.screen.setMenu((byte)1);
                    GameState.setState(5);
                    GameState.setView((byte)0);
                }
                GameState.screen.rebuild();
                return;

            case 0x20000780: 
                // Each announcement builds a new full-screen panel. The trimmed text replaces
                // pages[0] on the shared screen.
                announcement = parser.readUTF2();
                DialogPanel popup = new DialogPanel(0, 0, GameState.screenWidth, GameState.screenHeight, "announce");
                BorderFrame popupFrame = new BorderFrame(0, 0, GameState.screenWidth - 1, GameState.screenHeight - 1, (byte)4);
                popup.mode = 9;
                UiWidget titleBar = new BorderFrame(0, 13, 160, 17, (byte)7);
                TextLabel titleText = new TextLabel(0, titleBar.y + 2, 0, 0, "\u6E38\u620F\u516C\u544A", 0xefd99e, (byte)1, (byte)0);
                TextLabel backText = new TextLabel(0, 0, 0, 0, "\u8FD4\u56DE", 0xefd99e, (byte)1, (byte)0);
                GameState.screen.pages[0] = new PagedText(0, 30, 160, 158, announcement.trim());
                GameState.screen.pages[0].textColor = 0xefd99e;
                GameState.screen.pages[0].setVisible(true);
                popup.addItem(popupFrame);
                popup.addAligned(titleBar, (byte)2);
                popup.addAligned(titleText, (byte)2);
                popup.addAligned(GameState.screen.pages[0], (byte)2);
                popup.addAligned(backText, (byte)6);
                GameState.screen.dialogs.showPanel(popup);
                return;

            case 0x20000980: 
                // Only stores the caption. Whatever FrameTimer does with it happens elsewhere.
                FrameTimer.caption = parser.readUTF2();
                return;

            default:
                System.out.println("Error!! PCChangeMap:parse() _commID isn't exist");
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static byte[] buildPacket(int packetId)
    {
        // An unknown id returns an empty payload.
        ByteStream out = new ByteStream();
        switch(packetId)
        {
        default:
            break;

        case 0x20000100: 
            out.writeByte(MapScreen.pendingMode);
            break;

        case 0x20000200: 
            out.writeByte(MapScreen.levelId);
            break;

        case 0x20000300: 
            // The request is a zero int followed by the nextMapId from the last success packet.
            out.writeInt(0);
            out.writeShort(nextMapId);
            break;
        }
        return out.toByteArray();
    }

    public static void initSlots(int numLow, int numHigh)
    {
        // numLow and numHigh are expected to equal lowCount and highCount; smaller arrays overflow
        // in the loop. High codes are stored minus 40, so 41 becomes 1.
        lowItems = new byte[numLow];
        highItems = new byte[numHigh];
        byte lowIdx = 0;
        byte highIdx = 0;
        for(int i = 0; i < slotCodes.length; i++)
        {
            if(slotCodes[i] != -1)
            {
                if(slotCodes[i] < 40)
                {
                    lowItems[lowIdx] = slotCodes[i];
                    lowIdx++;
                } else
                if(slotCodes[i] >= 40)
                {
                    highItems[highIdx] = (byte)(slotCodes[i] - 40);
                    highIdx++;
                }
            }
        }

        // Counts reset so the next result packet starts counting from zero.
        lowCount = 0;
        highCount = 0;
    }

    public static boolean mapDataReady = false;
    public static byte pendingAction = 0;
    public static byte mapBytes[];
    public static byte mapBytesBackup[];
    /**
     * -1 means no map has loaded yet, which the map data packet uses to choose its first-map path.
     */
    public static short currentMapId = -1;
    /**
     * Starts true. A reload clears it, and the next map data packet sets it again.
     */
    private static boolean awaitingResponse = true;
    public static byte lowCount;
    public static byte highCount;
    public static byte lowItems[];
    public static byte highItems[];
    /**
     * Filled by the success packet and split by initSlots.
     */
    public static byte slotCodes[] = new byte[16];
    public static boolean mapReady;
    public static short nextMapId;
    public static byte mapFlag;
    public static boolean specialMap;
    private static String errorMessages[] = {
        "\u6CA1\u6709\u5F00\u653E\u6B64\u5730\u56FE\uFF01", "\u60A8\u4E0D\u80FD\u8FDB\u5165\u654C\u5BF9\u9635\u8425\u7684\u9886\u5730\uFF01", "\u60A8\u7684\u7B49\u7EA7\u4E0D\u591F\uFF0C\u4E0D\u80FD\u8FDB\u5165\u6B64\u9886\u5730\uFF01", "\u4E0D\u5728\u653B\u57CE\u65F6\u95F4\uFF0C\u4E0D\u80FD\u8FDB\u5165\uFF01", "\u5F53\u524D\u4EBA\u6570\u5DF2\u6EE1\uFF0C\u4E0D\u80FD\u8FDB\u5165\uFF01"
    };
    public static String announcement = null;
    /**
     * Both are cleared when a refusal moves the player, and any set flag triggers the double step
     * back.
     */
    public static boolean moveBlocked = false;
    public static boolean enemyBlocked = false;

}
