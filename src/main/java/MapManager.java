/**
 * Decodes server map packets into shared static state and builds outgoing map request payloads.
 * parseMapCommand dispatches on the command ID. A map-change reply either steps the player back
 * and shows a denial message, or it resets team positions and reads the new map's metadata. A
 * map-data reply stores the raw bytes and sets mapDataReady, and a world-map reply rebuilds
 * TileMap's marker and obstacle tables. splitMapData later copies the cell codes counted during a
 * map change into arrays and zeroes both counts. Any exception while parsing is printed and
 * swallowed, so fields written before it stay changed.
 */
public final class MapManager {
	public static boolean mapDataReady;
	public static byte[] mapBytes;
	public static byte lowCellCount;
	public static byte highCellCount;
	public static byte[] lowCellData;
	public static byte[] highCellData;
	/**
	 * Sixteen cell codes: -1 marks an empty entry, values below 40 count as low and values of 40
	 * or more count as high.
	 */
	public static byte[] cellTypes = new byte[16];
	public static boolean mapLoaded;
	public static short mapId;
	public static byte mapFlag;
	public static boolean attackMode;
	/**
	 * Indexed by result code: result 0 uses index 0, and results 2 to 5 use index result minus 1.
	 */
	private static String[] denyMessages = { "没有开放此地图！",
			"您不能进入敌对阵营的领地！", "您的等级不够，不能进入此领地！", "不在攻城时间，不能进入！",
			"当前攻城人数已满，不能进入地图！" };

	public static void parseMapCommand(int _commID, byte[] _packetData) {
		try {
			PacketBuffer jsX = new PacketBuffer(_packetData);
			switch (_commID) {
			case 0x20000180: // 转化地图
				/*
				 * 转化地图结果: 1(成功), 0(地图未开放), 2(敌对阵营领地), 3(等级不足),
				 * 4(不在攻城时间), 5(攻城人数已满)
				 */
				byte result = 0;
				// Assigns and tests in one step, so any result other than 1 is a denial.
				if ((result = jsX.readByte()) != 0x01) {
					// 未能通过: 将玩家退回移动前的位置
					if (Player.getInstance().direction == 1) {
						// Undoes the attempted move with 12 on y for directions 1 and 2 and 6 on x
						// for directions 3 and 4; any other direction leaves the position as it
						// is.
						Player.getInstance().y += 12;
					} else if (Player.getInstance().direction == 2) {
						Player.getInstance().y -= 12;
					} else if (Player.getInstance().direction == 3) {
						Player.getInstance().x += 6;
					} else if (Player.getInstance().direction == 4) {
						Player.getInstance().x -= 6;
					}
					// Tile coordinates are recomputed from the corrected screen position so both
					// stay in step.
					Player.getInstance().tileY = TileMap.screenToTileY(
							Player.getInstance().y, Player.getInstance().x);
					Player.getInstance().tileX = TileMap.screenToTileX(
							Player.getInstance().y, Player.getInstance().x);
					GameScreen2.engine.send(0x02000100);
					Player.getInstance().reportPosition = true;
					GameScreen2.clearKeys();
					System.out.println("不能通过");
					// An unlisted code leaves _currentMsg holding its previous text, which is
					// still shown and added to history below.
					switch (result) {
					case 0:
						ChatManager._currentMsg = denyMessages[0];
						break;
					case 2:
						ChatManager._currentMsg = denyMessages[1];
						break;
					case 3:
						ChatManager._currentMsg = denyMessages[2];
						break;
					case 4:
						ChatManager._currentMsg = denyMessages[3];
						break;
					case 5:
						ChatManager._currentMsg = denyMessages[4];
						break;
					}
					GameScreen2.instance.setState((byte) 3);
					ChatManager._msgType = 0x07;
					ChatManager.addHistory(ChatManager._msgType,
							ChatManager._currentMsg);
				}
				if (result == 0x01) {
					// Each team member's tile and goal coordinates are set to -1 before the new
					// map is read.
					for (int i = 0; i < TeamManager.members.size(); i++) {
						GameObj A = (GameObj) TeamManager.members
								.elementAt(i);
						A.tileX = -1;
						A.tileY = -1;
						A.goalTileY = -1;
						A.goalTileX = -1;
					}
					GameScreen2.instance.midlet.display
							.setCurrent(GameScreen2.instance);
					TileMap.clearOccupied();
					mapId = jsX.readShort();
					System.out.println("收到服务器转化地图的命令 rev 0x20000180,转到map" + mapId);
					mapFlag = jsX.readByte();
					// Reuses result for the mode byte, and only the value 3 turns attackMode on.
					if ((result = jsX.readByte()) == 3) {
						attackMode = true;
					} else {
						attackMode = false;
					}
					// Eight slots of three bytes each are read row by row, 24 bytes in all.
					TileMap.slotTable = new int[8][3];
					for (int i = 0; i < 8; i++) {
						TileMap.slotTable[i][0] = jsX.readByte();
						TileMap.slotTable[i][1] = jsX.readByte();
						TileMap.slotTable[i][2] = jsX.readByte();
					}
					for (int i = 0; i < 16; i++) {
						cellTypes[i] = jsX.readByte();
						// For example, the codes 5, 41 and -1 add one to lowCellCount and one to
						// highCellCount, and -1 adds nothing. The counts build on their earlier
						// values until splitMapData zeroes them.
						if (cellTypes[i] != -1) {
							if (cellTypes[i] < 40) {
								lowCellCount++;
							} else if (cellTypes[i] >= 40) {
								highCellCount++;
							}
						}
					}
					TileMap.resourcePath = jsX.readUTF2();
					System.out.println("                转到" + TileMap.resourcePath);
					// 跳过其余 8 个字符串
					for (int i = 0; i < 8; i++) {
						jsX.readUTF2();
					}
					// Loading progress is reset and state 10 is entered only while the screen is
					// waiting on the server.
					if (GameScreen2.serverWaiting) {
						GameScreen2.instance.setState((byte) 10);
						GameScreen2.loadingProgress = 0;
						GameScreen2.waitCount = 0;
					}
					mapLoaded = true;
				}
				break;
			case 0x20000280: // 接收网游地图数据
				System.out.println("...接收服务器发出的地图数据文件中...");
				int fileLength = jsX.readInt();
				// The length must be zero or more and no larger than the whole packet, which also
				// holds the four length bytes.
				if (fileLength < 0 || fileLength > _packetData.length) {
					throw new IllegalArgumentException("map data length out of range: " + fileLength);
				}
				mapBytes = new byte[fileLength];
				mapBytes = jsX.readBytes(fileLength);
				mapDataReady = true;
				System.out.println("...接收完毕 共" + fileLength + "...");
				break;
			case 0x20000480:
				// 世界地图
				{
					System.out.println("收到服务器世界地图数据，开始处理。");
					int mapIndex = jsX.readInt();
					// The server sends a 1-based index, which is stored 0-based, so 1 becomes 0.
					TileMap.selectedIndex = mapIndex - 1;
					TileMap.currentMarker = TileMap.selectedIndex;
					TileMap.markerCount = jsX.readShort();
					if (TileMap.markers != null) {
						TileMap.markers = null;
					}
					TileMap.markers = new short[TileMap.markerCount][2];
					if (TileMap.markerLinks != null) {
						TileMap.markerLinks = null;
					}
					TileMap.markerLinks = new short[TileMap.markerCount][6];
					if (TileMap.str != null) {
						TileMap.str = null;
					}
					TileMap.str = new String[TileMap.markerCount];
					// Each marker record is read as a string, two position shorts, two link bytes,
					// then four link shorts.
					for (int i = 0; i < TileMap.markerCount; i++) {
						TileMap.str[i] = jsX.readUTF2();
						TileMap.markers[i][0] = jsX.readShort();
						TileMap.markers[i][1] = jsX.readShort();
						TileMap.markerLinks[i][0] = jsX.readByte();
						TileMap.markerLinks[i][1] = jsX.readByte();
						TileMap.markerLinks[i][2] = jsX.readShort();
						TileMap.markerLinks[i][3] = jsX.readShort();
						TileMap.markerLinks[i][4] = jsX.readShort();
						TileMap.markerLinks[i][5] = jsX.readShort();
					}
					short count = jsX.readShort();
					if (TileMap.obstacles != null) {
						TileMap.obstacles = null;
					}
					// Each obstacle is four shorts. A negative count makes the allocation throw,
					// which the catch below absorbs.
					TileMap.obstacles = new short[count][4];
					for (int i = 0; i < count; i++) {
						TileMap.obstacles[i][0] = jsX.readShort();
						TileMap.obstacles[i][1] = jsX.readShort();
						TileMap.obstacles[i][2] = jsX.readShort();
						TileMap.obstacles[i][3] = jsX.readShort();
					}
					System.out.println("世界地图数据处理完毕。");
					GameScreen.getInstance().closeMenu();
					GameScreen2.instance.setState((byte) 14);
					DialogManager.dismissNotice();
					break;
				}

			default:
				System.out.println("Error!! PCChangeMap:parse() _commID isn't exist");
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the payload for commID. Command 536871936 and unknown IDs give an empty array.
	 */
	public static byte[] compressMapCommand(int commID) {
		PacketBuffer wrapper = new PacketBuffer();
		switch (commID) {
		case 536871168:
			wrapper.writeByte(TileMap.mode);
			break;
		case 536871424:
			wrapper.writeShort(TileMap.level);
			break;
		case 536871680:
			wrapper.writeInt(1);
			wrapper.writeShort(mapId);
			break;
		case 536871936:
			break;
		default:
			System.out.println("Error!! PCChangeMap:compress() _commID isn't exist");
		}
		return wrapper.toByteArray();
	}

	/**
	 * lowSize and highSize must be at least the number of low and high entries in cellTypes, or
	 * the copy indexes past the end. Byte indices suffice because cellTypes has 16 entries.
	 */
	public static void splitMapData(int lowSize, int highSize) {
		lowCellData = null;
		highCellData = null;
		System.gc();
		lowCellData = new byte[lowSize];
		highCellData = new byte[highSize];
		byte lowIndex = 0;
		byte highIndex = 0;
		for (int i = 0; i < cellTypes.length; i++) {
			if (cellTypes[i] != -1) {
				if (cellTypes[i] < 40) {
					lowCellData[lowIndex] = cellTypes[i];
					lowIndex++;
				} else if (cellTypes[i] >= 40) {
					highCellData[highIndex] = cellTypes[i];
					highIndex++;
				}
			}
		}
		// Zeroing the counts here lets the next map change tally from zero.
		lowCellCount = 0;
		highCellCount = 0;
	}

}
