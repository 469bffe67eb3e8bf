/**
 * Decodes the server's replies about entering a map, the map payload, the world map, category
 * lists and announcement text, and builds the bodies of the matching client requests. parseCommand
 * picks a branch by command id and reads fields in a fixed order from a PacketBuffer. It writes
 * the results into static fields here and in Camera, Game and ImageCache. Any read error is caught
 * and printed, and the fields that reply already set stay as they are. The entry reply and the
 * payload reply work together through loadStage and awaitingMapData, so either one may arrive
 * first. The cell types counted during an entry reply are later split by splitCellTypes, which
 * also clears the counts.
 */
public final class MapPacketHandler {

    /**
     * Cleared by an entry reply that finds loadStage 1, and set back to true by the next payload
     * reply; while it is true, a payload reply can move loadStage from 1 to 2.
     */
    private static boolean awaitingMapData = true;
    /**
     * Load handshake stage: 1 and 2 are each reset to 0 by an accepted entry reply while
     * Game.loadingMap is set; the payload reply moves 1 to 2.
     */
    public static byte loadStage;
    /**
     * Set after every entry reply, whether or not entry was allowed.
     */
    public static boolean mapRequestDone = false;
    public static byte[] mapPayload;
    /**
     * Running counts of non-empty cell types below 40 and at or above 40. Entry replies only add
     * to them, and splitCellTypes sets them back to zero.
     */
    public static byte lowCount;
    public static byte highCount;
    public static byte[] lowTypes;
    public static byte[] highTypes;
    /**
     * Sixteen slots filled from each accepted entry reply; -1 marks an empty slot.
     */
    public static byte[] cellTypes = new byte[16];
   //地图加载完成
    public static boolean mapReady;
    /**
     * Read from the entry reply and written back unchanged by the request body built for
     * 536871680.
     */
    public static short stateValue;
    public static byte subState;
    public static boolean isSpecialMap;
    /**
     * Used for statuses 0, 2, 3, 4 and 5 in that order; the other statuses use inline text.
     */
    private static String[] entryDenialMessages = new String[]{"没有开放此地图！", "您不能进入敌对阵营的领地！", "您的等级不够，不能进入此领地！", "不在攻城时间，不能进入！", "当前人数已满，不能进入！"};
    public static String[] nameList = null;
    /**
     * Row i holds the sub-names of nameList[i]; the detail reply looks up its title here by the
     * current category and list selection.
     */
    public static String[][] subNameTable = (String[][]) null;
    public static String announcementText = null;
    /**
     * Cleared together with moveBlocked before the step-back and then tested; the wider correction
     * runs only if one of them is true by the time of the test.
     */
    public static boolean collisionFlag = false;
    public static boolean moveBlocked = false;

    /**
     * Dispatches one server reply by id. Every branch reads its fields in the exact order the
     * server wrote them, so a reordered read shifts all later fields. Exceptions end the reply
     * early, and the state it already set is kept.
     */
    public static void parseCommand(int commId, byte[] data)
    {
        try
        {
            PacketBuffer buffer = new PacketBuffer(data);

            switch (commId)
            {
                case 536871296:
                {
                    int n = 0;

                    byte status;
                    // Any status other than 1 rejects entry. The character is stopped, a message
                    // is queued, the menu is reset and the image cache is released.
                    if((status = buffer.readByte()) != 1) //0不能进入 1 可以进入 2对立，3等级，5人数已满
                    {
                        // Status 13 skips the position correction and the 33554688 request and
                        // only shows the server's text.
                        if (status != 13)
                        {
                            moveBlocked = false;
                            collisionFlag = false;
                            // step back from the map border in the facing direction
                            if (Account.getPlayer().direction == 1) Account.getPlayer().pixelX += 24; else if (Account.getPlayer().direction == 2) Account.getPlayer().pixelX -= 24; else if (Account.getPlayer().direction == 3) Account.getPlayer().pixelY += 12; else if (Account.getPlayer().direction == 4) Account.getPlayer().pixelY -= 12;
                            Account.getPlayer().tileCol = Camera.pixelToCol(Account.getPlayer().pixelX, Account.getPlayer().pixelY);
                            Account.getPlayer().tileRow = Camera.pixelToRow(Account.getPlayer().pixelX, Account.getPlayer().pixelY);
                            if (collisionFlag || moveBlocked)
                            {
                                // Undoes the first step and goes the same distance past the start.
                                // For example, facing 1: pixelX +24, then -48, ends 24 px left of
                                // where it began.
                                if (Account.getPlayer().direction == 1) Account.getPlayer().pixelX -= 48; else if (Account.getPlayer().direction == 2) Account.getPlayer().pixelX += 48; else if (Account.getPlayer().direction == 3) Account.getPlayer().pixelY -= 24; else if (Account.getPlayer().direction == 4) Account.getPlayer().pixelY += 24;
                                Account.getPlayer().tileCol = Camera.pixelToCol(Account.getPlayer().pixelX, Account.getPlayer().pixelY);
                                Account.getPlayer().tileRow = Camera.pixelToRow(Account.getPlayer().pixelX, Account.getPlayer().pixelY);
                            }


                            // Sent only for rejections other than 13, after the position has been
                            // corrected.
                            Game.connection.sendCommand(33554688);
                        }
                        Account.getPlayer().halted = true;
                        Game.stopMovement();
                        System.out.println("不能通过");
                        switch (status)//错误处理
                        {
                        case 0:
                        	ChatHelper.queueMessage((byte) 7, entryDenialMessages[0]);
                            break;
                        case 2:
                        	ChatHelper.queueMessage((byte) 7, entryDenialMessages[1]);
                            break;
                        case 3:
                        	ChatHelper.queueMessage((byte) 7, entryDenialMessages[2]);
                            break;
                        case 4:
                        	ChatHelper.queueMessage((byte) 7, entryDenialMessages[3]);
                            break;
                        case 5:
                        	ChatHelper.queueMessage((byte) 7, entryDenialMessages[4]);
                            break;
                        case 6:
                        	ChatHelper.queueMessage((byte) 7, "本层守卫还未击杀，不能进入下一层！");
                        	break;
                        case 7:
                        	ChatHelper.queueMessage((byte) 7, "今生不能进入转世地图！");
                        	break;
                        case 8:
                        	ChatHelper.queueMessage((byte) 7, "转生玩家不允许进入前世地图！");
                        	break;
                        case 9:
                        	ChatHelper.queueMessage((byte) 7, "此副本当前时间不开放！");
                        	break;
                        case 10:
                        	ChatHelper.queueMessage((byte) 7, "您没有当前副本的钥匙！");
                        	break;
                        case 11:
                        	ChatHelper.queueMessage((byte) 7, "您已经超过进入此副本的次数！");
                        	break;
                        // Statuses 12 and 13 carry their own message text. A failed read is
                        // swallowed here, so the menu reset and cache release below still run.
                        case 12:
                        case 13:
                        	try
                            {
                        		ChatHelper.queueMessage((byte) 7, buffer.readString());
                            }
                            catch (Exception e)
                            {
                            }
                            
                            break;
                        default:
                        	ChatHelper.queueMessage((byte) 7, "没有开放此地图！");
                        	break;
                        }
                        // Runs for every rejected status, including unknown ones, which fall to
                        // the default message.
                        Game.canvas.setMenuState((byte) 0);

                        ImageCache.releaseAll();
                    }
                    if (status == 1)//可以进入
                    {
                        // Accepted entry: the old map is cleared and each actor's tile and
                        // destination are set to -1 so none keeps coordinates from the previous
                        // map.
                        Camera.resetMap();
                        
                        for(int sprites = 0; sprites < Game.canvas.actors.size(); sprites++)
                        {
                            Actor actor = (Actor) Game.canvas.actors.elementAt(sprites);
                            actor.tileRow = actor.tileCol = actor.destRow = actor.destCol = -1;
                        }
                        
                        Game.canvas.midlet.display.setCurrent(Game.canvas);
                        if(Game.canvas.popup != null) 
                        {
                        	Game.canvas.closePopup();
                        }   

                        System.out.println("接受资源初始消息");
                        // Field order in the reply: state short, sub-state byte, map type, eight
                        // portals, sixteen cell types, map name, then one name for each slot of
                        // Camera.areaNames.
                        stateValue = buffer.readShort();
                        subState = (byte)buffer.readByte();
                        byte mapType;
                        // Type 1 maps to style 0, types 6, 3, 2, 4 and 5 map to styles 1 to 5, and
                        // any other type leaves Camera.mapStyle as it was.
                        switch (mapType = buffer.readByte())
                        {
                            case 6:
                                Camera.mapStyle = GameData.mapStyles[1];
                                break;
                            case 3:
                                Camera.mapStyle = GameData.mapStyles[2];
                                break;
                            case 2:
                                Camera.mapStyle = GameData.mapStyles[3];
                                break;
                            case 4:
                                Camera.mapStyle = GameData.mapStyles[4];
                                break;
                            case 5:
                                Camera.mapStyle = GameData.mapStyles[5];
                                break;
                            case 1:
                                Camera.mapStyle = GameData.mapStyles[0];
                                break;
                        }

                        if(mapType == 3) isSpecialMap = true; else isSpecialMap = false;

                        // Each portal row holds two bytes and a short. All eight rows are always
                        // read, so the reply must hold all of them.
                        Camera.portals = new int[8][3];
                        for(int i = 0; i < 8; i++)
                        {
                            Camera.portals[i][0] = buffer.readByte();
                            Camera.portals[i][1] = buffer.readByte();
                            Camera.portals[i][2] = buffer.readShort();
                        }

                        // Counting goes on top of any counts left over from earlier. Example:
                        // slots {5, 42, -1, ...} with zero counts before give lowCount 1 and
                        // highCount 1. Since the bytes are signed, any value below 40 other than
                        // -1, including negatives, counts as low.
                        for(int i = 0; i < 16; i++)
                        {
                            cellTypes[i] = buffer.readByte();
                            if(cellTypes[i] != -1)
                            {
                                if(cellTypes[i] < 40)
                                {
                                    lowCount++;
                                } else
                                if(cellTypes[i] >= 40)
                                {
                                    highCount++;
                                }
                            }
                        }
                        Camera.currentMapName = buffer.readString();

                        System.out.println("MainCanvas.loadCount========="+Game.loadCount);
                        System.out.println("currentMapName============"+Camera.currentMapName);
                        // The number of names read is fixed by the existing length of
                        // Camera.areaNames, not by the reply.
                        for(int id = 0; id < Camera.areaNames.length; id++)
                        {
                            Camera.areaNames[id] = buffer.readString();
                        }

                        // Trace when the entry reply comes first with loadStage 1: the stage goes
                        // to 0 and awaitingMapData to false, and the later payload reply only sets
                        // awaitingMapData back to true. If the payload came first, the stage is
                        // already 2 here and is reset to 0.
                        if(Game.loadingMap)
                        {
                        	Game.canvas.changeScene((byte)23);
                            Game.loadCount = 0;
                            Game.loadStep = 0;
                            if(loadStage == 1)
                            {
                                loadStage = 0;
                                awaitingMapData = false;
                            } else
                            if(loadStage == 2) loadStage = 0;
                        }
                        mapReady = true;
                    }
                    mapRequestDone = true;
                    return;
                }
                case 536871552:
                {
                    // The four bytes of this length are subtracted from the packet size, so n
                    // larger than the remaining body is rejected before any allocation.
                    int n = buffer.readInt();
                    System.out.println("length:"+n);
                    if(n < 0 || n > data.length - 4)
                    {
                        throw new IllegalArgumentException("map data length out of range: " + n);
                    }
                    mapPayload = buffer.readBytes(n);
                    // A payload arriving before the entry reply during stage 1 marks the stage as
                    // 2.
                    if(loadStage == 1 && awaitingMapData)
                    {
                        loadStage = 2;
                    }
                    // Break and return both end the method here; the only difference is that the
                    // return path first re-arms awaitingMapData.
                    if(awaitingMapData) break;
                    awaitingMapData = true;
                    return;
                }
                case 536872064:
                {
                    System.out.println("收到服务器世界地图数据，开始处理。");
                    // The server's id is printed before being decremented into a zero-based index,
                    // which also seeds the cursor.
                    Camera.worldMapId = (int)buffer.readInt();
                    System.out.println("===========WMapID="+Camera.worldMapId+"=========");
                    Camera.worldMapId--;
                    Camera.worldMapCursor = Camera.worldMapId;
                    Camera.worldMapCount = (int)buffer.readShort();
                    if(Camera.worldMapPositions != null) Camera.worldMapPositions = (int[][]) null;
                    // Three parallel arrays of worldMapCount rows. Each entry holds a name, two
                    // position shorts, then two bytes and four shorts of info.
                    Camera.worldMapPositions = new int[Camera.worldMapCount][2];
                    if(Camera.worldMapInfo != null) Camera.worldMapInfo = (int[][]) null;
                    Camera.worldMapInfo = new int[Camera.worldMapCount][6];
                    if(Camera.worldMapNames != null) Camera.worldMapNames = null;
                    Camera.worldMapNames = new String[Camera.worldMapCount];
                    for(int i = 0; i < Camera.worldMapCount; i++)
                    {
                        Camera.worldMapNames[i] = buffer.readString();
                        Camera.worldMapPositions[i][0] = (int)buffer.readShort();
                        Camera.worldMapPositions[i][1] = (int)buffer.readShort();
                        Camera.worldMapInfo[i][0] = (int)buffer.readByte();
                        Camera.worldMapInfo[i][1] = (int)buffer.readByte();
                        Camera.worldMapInfo[i][2] = (int)buffer.readShort();
                        Camera.worldMapInfo[i][3] = (int)buffer.readShort();
                        Camera.worldMapInfo[i][4] = (int)buffer.readShort();
                        Camera.worldMapInfo[i][5] = (int)buffer.readShort();
                    }

                    // The link count comes after all map entries, and each link holds four shorts.
                    short short1 = buffer.readShort();
                    if(Camera.worldMapLinks != null) Camera.worldMapLinks = (int[][]) null;
                    Camera.worldMapLinks = new int[short1][4];
                    for(int i = 0; i < short1; i++)
                    {
                        Camera.worldMapLinks[i][0] = buffer.readShort();
                        Camera.worldMapLinks[i][1] = buffer.readShort();
                        Camera.worldMapLinks[i][2] = buffer.readShort();
                        Camera.worldMapLinks[i][3] = buffer.readShort();
                    }
                    System.out.println("世界地图数据处理完毕。");
                    
                    // Every source ends in state 6 on menu page 0. Sources other than 1 also set
                    // menu state 1, and source 3 also clears the current dialog.
                    if(Game.getWorldMapSource() == 1)
                    {
						System.out.println("世界地图请求来自菜单。");
						Game.setState(6);
						Game.setMenuPage((byte) 0);
                    }else
                    	if(Game.getWorldMapSource() == 3)
                    	{
							Game.canvas.setMenuState((byte) 1);
							Game.setState(6);
							Game.setMenuPage((byte) 0);
							Game.canvas.dialogs.show((Dialog) null);
						}else
                    	{
							System.out.println("世界地图请求来自快捷键。");
							Game.canvas.setMenuState((byte) 1);
							Game.setState(6);
							Game.setMenuPage((byte) 0);
                    	}
                    Game.canvas.refresh();
                    return;
                }
                case 536872320:
                {
                    // The count is a signed byte, so a value above 127 gives a negative array
                    // size, which is thrown and caught by the outer handler.
                    byte count = buffer.readByte();
                    nameList = new String[count];
                    byte index = 0;
                    while(index < count)
                    {
                        nameList[index] = buffer.readString();
                        index++;
                    }
                    // Sub-name lists are read only after all top-level names, one count byte and
                    // that many strings per category.
                    subNameTable = new String[count][];
                    for(int i = 0; i < count; i++)
                    {
                        byte subCount = (byte)buffer.readByte();
                        subNameTable[i] = new String[subCount];
                        for(int i2 = 0; i2 < subCount; i2++)
                        {
                            subNameTable[i][i2] = buffer.readString();
                        }

                    }

                    // Resets selectedCategory to 0 after switching to state 9, tab 2.
                    Game.canvas.setMenuState((byte) 1);
                    Game.setState(9);
                    Game.setTabPage((byte) 2);
                    Game.canvas.refresh();
                    Game.canvas.selectedCategory = 0;
                    return;
                }
                case 536872576:
                {
                    announcementText = buffer.readString();

                    Dialog dialog = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "detail");

                    FocusFrame frame = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1, (byte)4);
                    dialog.type = 9;

                    GridCell gridCell1 = new FocusFrame(0, 13, 160, 17, (byte)7);
					// The title depends on subNameTable having been filled by the list reply and
					// on the current selection. If it is missing, the exception is caught and no
					// dialog is shown.
					LabelItem title = new LabelItem(0, gridCell1.row + 2, 0, 0,
                                                      subNameTable[Game.canvas.selectedCategory][Game.canvas.itemList.getSelectedIndex()], 15718814, (byte)1,
                                                      (byte)0);

                    LabelItem button = new LabelItem(0, 0, 0, 0, "返回", 15718814,
                                                         (byte)1, (byte)0);

                    // Replaces the shared text area in slot 0, which this dialog and the
                    // announcement dialog both use.
                    Game.canvas.textAreas[0] = new ScrollableText(0, 30, 160, 158, announcementText.trim());

                    Game.canvas.textAreas[0].lineColor = 15718814;

                    dialog.addChild(frame);
                    dialog.addAligned(gridCell1, (byte)2);
                    dialog.addAligned(title, (byte)2);
                    dialog.addAligned(Game.canvas.textAreas[0], (byte)2);
                    dialog.addAligned(button, (byte)6);

                    Game.canvas.dialogs.show(dialog);
                    return;

                }
                case 536872832:
                {
                    // Same layout as the detail dialog, but with a fixed title and a bordered text
                    // area.
                    announcementText = buffer.readString();

                    Dialog dialog = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "announce");

                    FocusFrame frame = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1, (byte)4);
                    dialog.type = 9;

                    GridCell gridCell1 = new FocusFrame(0, 13, 160, 17, (byte)7);
					LabelItem title = new LabelItem(0, gridCell1.row + 2, 0, 0,
                                                      "游戏公告", 15718814, (byte)1,
                                                      (byte)0);

                    LabelItem button = new LabelItem(0, 0, 0, 0, "返回", 15718814,
                                                         (byte)1, (byte)0);

                    Game.canvas.textAreas[0] = new ScrollableText(0, 30, 160, 158, announcementText.trim());

                    Game.canvas.textAreas[0].lineColor = 15718814;
                    Game.canvas.textAreas[0].setBorder(true);

                    dialog.addChild(frame);
                    dialog.addAligned(gridCell1, (byte)2);
                    dialog.addAligned(title, (byte)2);
                    dialog.addAligned(Game.canvas.textAreas[0], (byte)2);
                    dialog.addAligned(button, (byte)6);

                    Game.canvas.dialogs.show(dialog);
                    return;

                }
                case 536873344:
                {
                    // Stores the notice text for ImageCache; nothing is shown here.
                    ImageCache.noticeText = null;
                    ImageCache.noticeText = buffer.readString();
                    return;
                }
                default:
                	// Unknown ids are logged and otherwise ignored.
                	System.out.println("Error!! PCChangeMap:parse() _commID isn't exist");
                	break;
            }
        } catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Builds the request body for an outgoing id. Unknown ids are logged and return whatever bytes
     * the empty buffer produces, the same result as the two ids that write nothing.
     */
    public static byte[] compressCommand(int commID)
    {
        PacketBuffer buffer = new PacketBuffer();
        switch (commID)
        {
            case 536871168:
            	buffer.write(Camera.pendingMapId);
            	break;  
            case 536871424:
            	buffer.write(Camera.pendingPortalId);
            	break;
            // Writes a 0 followed by the stateValue from the last accepted entry reply; the width
            // of each field follows the write overload chosen by the argument type.
            case 536871680:
                buffer.write(0);
                buffer.write(stateValue);
                break;
            case 536871936:
            	break;
            case 536872192:
            	break;
            // Sends the same category and list selection that the detail reply later uses to pick
            // its title.
            case 536872448:
                buffer.write(Game.canvas.selectedCategory);
                buffer.write(Game.canvas.itemList.getSelectedIndex());
                break;


            default:
                System.out.println("Error!! PCChangeMap:compress() _commID isn't exist");
                break;
        }
        return buffer.toByteArray();
    }

    /**
     * Splits cellTypes into low types (below 40, kept as they are) and high types (40 or above,
     * stored minus 40), keeping slot order. The sizes passed in must be at least the number of
     * matching slots or an index exception is thrown; lowCount and highCount, accumulated from a
     * single reply, give exactly these sizes.
     */
    public static void splitCellTypes(int count1, int count2)
    {
        lowTypes = new byte[count1];
        highTypes = new byte[count2];
        byte b1 = 0;
        byte b2 = 0;

        for(int j = 0; j < cellTypes.length; j++)
        {
            if(cellTypes[j] != -1)
            {
                if(cellTypes[j] < 40)
                {
                    lowTypes[b1] = cellTypes[j];
                    b1++;
                } else
                if(cellTypes[j] >= 40)
                {
                    // Example: slot value 42 is stored as 2 in highTypes.
                    highTypes[b2] = (byte)(cellTypes[j]  - 40);
                    b2++;
                }
            }
        }
        // Clearing the counts lets the next entry reply count from zero.
        lowCount=0;
        highCount=0;
    }

}
