/**
 * The static settings and constant tables of the client (callers also named it GameConfig,
 * GameConstants and GameText). Each setting keeps the name most of its callers use; the comment
 * says what it is. Table contents are the plainest the callers imply.
 */
public final class GameData {
	// ---- settings ----
	/** Client version, one byte per part a.b.c.d: shown on the title and the service screen, sent at login. */
	public static int version = 0x01000000;
	/** JAD property "LocalServer": a server list ("name,host,port,id,...") used instead of the HTTP one. */
	public static String localServer;
	/** True when localServer is given. */
	public static boolean enabled;
	public static String lastLoginName;
	/** KEYSETUP byte 0: the 2/4/6/8 keys also move. */
	public static boolean allowTeamInvite;
	/** KEYSETUP byte 1: the 5 key also fires. */
	public static boolean allowDuel;
	/** CONNECT byte 0 == 0: connect through the CMWAP proxy. */
	public static boolean allowFriendRequests;
	/** Display quality: 0 high, 1 medium, 2 low (digit 0 cycles it). */
	public static byte displayMode;
	/** Frames the quality banner has been shown, -1 when hidden. */
	public static int lastSelectedIndex = -1;
	/** GS record byte 0 == 0 (also off in low quality): other players are drawn. */
	public static boolean showOtherPlayers;
	/** GS record byte 1 == 0 (also on in high quality): names are drawn. */
	public static boolean showNames;
	/** Display-quality flags, off in low quality except modeFlagAlways: exp bar, hotbar, team list, minimap, damage numbers. */
	public static boolean modeFlagSecond;
	public static boolean modeFlagAlways;
	public static boolean modeFlagThird;
	public static boolean modeFlagFourth;
	public static boolean modeFlagFifth;
	/** Target health bar and skill effects: no setting changes them. */
	public static boolean showHealthBars = true;
	public static boolean showTooltips = true;
	/** DS record bytes 0-4 as bits 1-5: chat channels 1-5 switched off. */
	public static byte channelMask;
	/** DS record, second-to-last byte. */
	public static byte currentPhase;
	/** DS record, last byte == 1: attribute points are allocated automatically. */
	public static boolean autoAllocate;
	/** The GS record: its length is the record length. */
	public static byte[] gameSettings = new byte[2];

	// ---- menus (GameScreen) ----
	public static String[] mainMenuTabNames = {"\u4eba\u7269\u5c5e\u6027", "\u5305\u88f9\u88c5\u5907", "\u6280\u80fd", "\u5ba0\u7269", "\u793e\u4ea4", "\u4efb\u52a1", "\u5730\u56fe", "\u7ec4\u961f", "\u8bbe\u7f6e", "\u83dc\u5355", "\u7cfb\u7edf"};
	public static String[] socialTabNames = {"\u67e5\u8be2\u597d\u53cb", "\u6dfb\u52a0\u597d\u53cb", "\u597d\u53cb\u5217\u8868", "\u9ed1\u540d\u5355", "\u6c0f\u65cf"};
	public static String[] mapMenuItems = {"\u4e16\u754c\u5730\u56fe", "NPC\u4f4d\u7f6e"};
	public static String[] settingsTabNames = {"\u5feb\u6377\u952e", "\u804a\u5929\u8bbe\u7f6e", "\u6e38\u620f\u8bbe\u7f6e", "\u6309\u952e\u8bbe\u7f6e"};
	public static String[] menuTabNames = {"\u5546\u57ce", "\u5ba2\u670d"};
	public static String[] loginMenuActions = {"\u8fd4\u56de\u89d2\u8272\u9009\u62e9", "\u8fd4\u56de\u6807\u9898"};
	/** Target menu; item 5 (duel) is disabled on a dead target. */
	public static String[] playerActions = {"\u67e5\u770b\u88c5\u5907", "\u52a0\u4e3a\u597d\u53cb", "\u9080\u8bf7\u7ec4\u961f", "\u79c1\u804a", "\u4ea4\u6613", "\u5207\u78cb"};
	/** Team menu: 0 and 1 pick a member, 2 leaves. */
	public static String[] inviteTitle = {"\u8e22\u51fa\u961f\u5458", "\u8f6c\u8ba9\u961f\u957f", "\u9000\u51fa\u961f\u4f0d"};

	// ---- bag tabs (PlayerInventoryUi), by item kind ----
	public static String[] itemActions = {"\u88c5\u5907", "\u67e5\u770b", "\u4e22\u5f03", "\u6574\u7406"};
	public static String[] consumableActions = {"\u4f7f\u7528", "\u67e5\u770b", "\u4e22\u5f03", "\u6574\u7406"};
	public static String[] petActions = {"\u5ba0\u7269", "\u67e5\u770b", "\u4e22\u5f03", "\u6574\u7406"};
	public static String[] gemActions = {"\u9576\u5d4c", "\u67e5\u770b", "\u4e22\u5f03", "\u6574\u7406"};
	public static String[] miscItemActions = {"\u67e5\u770b", "\u4e22\u5f03", "\u6574\u7406"};
	public static String[] equippedItemActions = {"\u67e5\u770b", "\u5378\u4e0b", "\u4e22\u5f03"};
	/** Equipment slots 0-7, as PlayerInventoryUi.chooseEquipSlot fills them. */
	public static String[] equipSlotNames = {"\u5934\u76d4", "\u8863\u670d", "\u62a4\u8155", "\u9879\u94fe", "\u6b66\u5668", "\u978b\u5b50", "\u6212\u6307", "\u6212\u6307"};

	// ---- NPC services (GameMenuController) ----
	public static String[] shopBuyActions = {"\u67e5\u770b", "\u8d2d\u4e70"};
	public static String[] shopSellActions = {"\u67e5\u770b", "\u5356\u51fa", "\u4e22\u5f03"};
	public static String[] equipMenuActions = {"\u67e5\u770b", "\u7cbe\u70bc\u4ef7\u683c", "\u7cbe\u70bc", "\u8fd4\u56de"};
	public static String[] bankActions = {"\u67e5\u770b", "\u5b58\u5165", "\u4e22\u5f03", "\u6574\u7406", "\u5b58\u94b1"};
	public static String[] bankWithdrawActions = {"\u67e5\u770b", "\u53d6\u51fa", "\u4e22\u5f03", "\u6574\u7406", "\u53d6\u94b1"};
	public static String[] divorceOptions = {"\u534f\u8bae\u79bb\u5a5a", "\u5f3a\u5236\u79bb\u5a5a"};
	public static String[] exchangeStoneItems = {"\u4e00\u7ea7\u5b9d\u77f3", "\u4e8c\u7ea7\u5b9d\u77f3", "\u4e09\u7ea7\u5b9d\u77f3"};
	public static String[] exchangeMaterialItems = {"\u4e00\u7ea7\u6750\u6599", "\u4e8c\u7ea7\u6750\u6599", "\u4e09\u7ea7\u6750\u6599"};
	/** Pets, by type - 1; four, as the descriptions in GameMenuController. */
	public static String[] beastNames = {"\u51e4\u51f0", "\u9e92\u9e9f", "\u7075\u517d", "\u8760\u864e"};
	/** Pet skills by id: name and kind. */
	public static String[] professionNames = {"\u65e0", "\u6495\u54ac", "\u6251\u51fb", "\u706b\u7130", "\u51b0\u971c", "\u96f7\u7535", "\u6cbb\u7597", "\u62a4\u4f53"};
	public static byte[] skillTypes = new byte[8];

	// ---- clan (ClanManager) ----
	public static String[] clanActions = {"\u6c0f\u65cf\u5217\u8868", "\u521b\u5efa\u6c0f\u65cf", "\u6211\u7684\u7533\u8bf7", "\u89e3\u6563\u6c0f\u65cf"};
	public static String[] myClanOptions = {"\u6210\u5458\u5217\u8868", "\u5f85\u6279\u51c6\u5217\u8868"};
	public static String[] memberOptions = {"\u63d0\u5347", "\u964d\u4f4e", "\u5f00\u9664", "\u4f20\u4f4d", "\u52a0\u4e3a\u597d\u53cb"};
	public static String[] pendingOptions = {"\u6279\u51c6", "\u62d2\u7edd"};
	/** By rank: 0 none, 1 leader, 2 elder, 3 member. */
	public static String[] rankNames = {"", "\u65cf\u957f", "\u957f\u8001", "\u65cf\u5458"};

	// ---- friends (FriendManager) ----
	public static String[] FRIEND_ACTIONS = {"\u9080\u8bf7\u7ec4\u961f", "\u79fb\u5165\u9ed1\u540d\u5355", "\u5220\u9664\u597d\u53cb"};
	public static String[] BLACKLIST_ACTIONS = {"\u79fb\u51fa\u9ed1\u540d\u5355", "\u5220\u9664"};

	// ---- chat, by message type: 1 private, 2 world, 3 clan, 4 scene, 5 team, 7 notice ----
	/** Three characters each: ChatManager reads the sender's name from index 3 of a line. */
	public static String[] channelPrefixes = {"[\u666e]", "[\u79c1]", "[\u4e16]", "[\u6c0f]", "[\u573a]", "[\u961f]", "[\u516c]", "[\u63d0]", "[\u7cfb]"};
	public static int[] channelColors = {0xffffff, 0xff66ff, 0xffff00, 0x00ff00, 0x66ccff, 0x00ffff, 0xff9900, 0xefd99e, 0xff3333};
	/** Contact menu: entry i opens chat mode i + 1. */
	public static String[] chatMenuItems = {"\u79c1\u804a", "\u4e16\u754c", "\u6c0f\u65cf", "\u573a\u666f", "\u7ec4\u961f"};
	public static String[] reportCategories = {"\u8d26\u53f7\u95ee\u9898", "\u6e38\u620f\u95ee\u9898", "\u5145\u503c\u95ee\u9898", "\u5176\u4ed6"};

	// ---- roles: 8 types, 0-3 in realm 1 and 4-7 in realm 2, one class each ----
	/** Classes 1-4, the four skill schools. */
	public static String[] classNames = {"\u5251\u5e08", "\u96f7\u5e08", "\u533b\u5e08", "\u6bd2\u5e08"};
	/** By the job byte of a friend record: the class, 0 for none. */
	public static String[] JOB_NAMES = {"", classNames[0], classNames[1], classNames[2], classNames[3]};
	public static String[] realmNames = {"\u6b63\u6d3e", "\u90aa\u6d3e"};
	/** By type index: the creation choices. */
	public static String[] raceClassNames = {"\u6b63\u6d3e\u5251\u5e08", "\u6b63\u6d3e\u96f7\u5e08", "\u6b63\u6d3e\u533b\u5e08", "\u6b63\u6d3e\u6bd2\u5e08", "\u90aa\u6d3e\u5251\u5e08", "\u90aa\u6d3e\u96f7\u5e08", "\u90aa\u6d3e\u533b\u5e08", "\u90aa\u6d3e\u6bd2\u5e08"};
	/** By creation choice: realm (1-based), class (1-based), type index. */
	public static byte[][] gemCombineRecipes = {{1, 1, 0}, {1, 2, 1}, {1, 3, 2}, {1, 4, 3}, {2, 1, 4}, {2, 2, 5}, {2, 3, 6}, {2, 4, 7}};
	/** By type index: baseType (realm), skillSet (class), typeParam. */
	public static byte[][] typeTable = {{1, 1, 0}, {1, 2, 0}, {1, 3, 0}, {1, 4, 0}, {2, 1, 0}, {2, 2, 0}, {2, 3, 0}, {2, 4, 0}};
	/** Monster type byte -> monster sheet mo0-mo5. */
	public static byte[][] mapNpcData = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}};
	/** One bit per GameObj.statusFlags entry. */
	public static int[] statusMasks = {1, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1 << 10,
			1 << 11, 1 << 12, 1 << 13, 1 << 14, 1 << 15, 1 << 16, 1 << 17, 1 << 18, 1 << 19, 1 << 20, 1 << 21};

	// ---- skills: 15 per class, 0 is the plain attack ----
	public static String[] swordSkillNames = {"\u666e\u901a\u653b\u51fb", "\u5251\u8bc0\u4e00", "\u5251\u8bc0\u4e8c", "\u5251\u8bc0\u4e09", "\u5251\u8bc0\u56db", "\u5251\u8bc0\u4e94", "\u5251\u8bc0\u516d", "\u5251\u8bc0\u4e03", "\u5251\u8bc0\u516b", "\u5251\u8bc0\u4e5d", "\u5251\u8bc0\u5341", "\u5251\u8bc0\u5341\u4e00", "\u5251\u8bc0\u5341\u4e8c", "\u5251\u8bc0\u5341\u4e09", "\u5251\u8bc0\u5341\u56db"};
	public static String[] lightningSkillNames = {"\u666e\u901a\u653b\u51fb", "\u96f7\u8bc0\u4e00", "\u96f7\u8bc0\u4e8c", "\u96f7\u8bc0\u4e09", "\u96f7\u8bc0\u56db", "\u96f7\u8bc0\u4e94", "\u96f7\u8bc0\u516d", "\u96f7\u8bc0\u4e03", "\u96f7\u8bc0\u516b", "\u96f7\u8bc0\u4e5d", "\u96f7\u8bc0\u5341", "\u96f7\u8bc0\u5341\u4e00", "\u96f7\u8bc0\u5341\u4e8c", "\u96f7\u8bc0\u5341\u4e09", "\u96f7\u8bc0\u5341\u56db"};
	public static String[] healSkillNames = {"\u666e\u901a\u653b\u51fb", "\u533b\u8bc0\u4e00", "\u533b\u8bc0\u4e8c", "\u533b\u8bc0\u4e09", "\u533b\u8bc0\u56db", "\u533b\u8bc0\u4e94", "\u533b\u8bc0\u516d", "\u533b\u8bc0\u4e03", "\u533b\u8bc0\u516b", "\u533b\u8bc0\u4e5d", "\u533b\u8bc0\u5341", "\u533b\u8bc0\u5341\u4e00", "\u533b\u8bc0\u5341\u4e8c", "\u533b\u8bc0\u5341\u4e09", "\u533b\u8bc0\u5341\u56db"};
	public static String[] poisonSkillNames = {"\u666e\u901a\u653b\u51fb", "\u6bd2\u8bc0\u4e00", "\u6bd2\u8bc0\u4e8c", "\u6bd2\u8bc0\u4e09", "\u6bd2\u8bc0\u56db", "\u6bd2\u8bc0\u4e94", "\u6bd2\u8bc0\u516d", "\u6bd2\u8bc0\u4e03", "\u6bd2\u8bc0\u516b", "\u6bd2\u8bc0\u4e5d", "\u6bd2\u8bc0\u5341", "\u6bd2\u8bc0\u5341\u4e00", "\u6bd2\u8bc0\u5341\u4e8c", "\u6bd2\u8bc0\u5341\u4e09", "\u6bd2\u8bc0\u5341\u56db"};
	/** [class - 1][skill]: name, text. */
	public static String[][][] skillDescriptions = new String[4][15][];
	/** Shortcut items 15-17 (name, text); the last row is not listed, its text describes the plain attack. */
	public static String[][] potionInfo = {{"\u751f\u547d\u836f\u6c34", "\u4f7f\u7528\u4e00\u74f6\u751f\u547d\u836f\u6c34"}, {"\u6cd5\u529b\u836f\u6c34", "\u4f7f\u7528\u4e00\u74f6\u6cd5\u529b\u836f\u6c34"}, {"\u56de\u57ce\u5377\u8f74", "\u4f7f\u7528\u4e00\u5f20\u56de\u57ce\u5377\u8f74"}, {"\u666e\u901a\u653b\u51fb", "\u5bf9\u76ee\u6807\u8fdb\u884c\u666e\u901a\u653b\u51fb"}};
	/**
	 * Skill data by class 1-4, one row per skill: [0] 3 = castable, [1] target type (7 enemy, 2 friend,
	 * 3 other friend, 4 none), [2] range in pixels, [3] cost, [4] cast seconds, [5] cooldown in units
	 * of 5 ticks, [6] cost per skill level.
	 */
	private static final short[] ATTACK = {3, 7, 80, 10, 1, 6, 2};
	private static final short[] HEAL = {3, 2, 80, 10, 1, 6, 2};
	private static final short[] REVIVE = {3, 3, 80, 30, 2, 60, 5};
	public static short[][] equipStatsA = {ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK};
	public static short[][] equipStatsB = equipStatsA;
	public static short[][] equipStatsC = {ATTACK, HEAL, HEAL, HEAL, HEAL, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, REVIVE, ATTACK};
	public static short[][] equipStatsD = {ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, ATTACK, REVIVE, ATTACK};

	// ---- map, tips, help, credits ----
	/** By the zone byte of a world-map place. */
	public static String[] mapZoneNames = {"\u5b89\u5168\u533a", "\u91ce\u5916", "PK\u533a"};
	/** Map-loading tip, by GameScreen2.mode. */
	public static String[] tipMessages = {"\u63d0\u793a\uff1a\u63090\u952e\u5207\u6362\u753b\u9762\u8d28\u91cf\uff0c\u6309*\u952e\u6253\u5f00\u804a\u5929"};
	public static String[] helpSectionNames = {"\u6309\u952e\u64cd\u4f5c", "\u5feb\u6377\u952e", "\u753b\u9762\u8d28\u91cf"};
	public static String[] gameIntroTexts = {"\u65b9\u5411\u952e\u79fb\u52a8\uff0c\u4e2d\u95f4\u952e\u9009\u62e9\u76ee\u6807\u5e76\u653b\u51fb\uff1b\u5de6\u8f6f\u952e\u4e0e\u76ee\u6807\u5bf9\u8bdd\uff0c\u53f3\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c*\u952e\u6253\u5f00\u804a\u5929\u3002", "\u5728\u201c\u8bbe\u7f6e-\u5feb\u6377\u952e\u201d\u4e2d\u628a\u6280\u80fd\u6216\u836f\u54c1\u8bbe\u5230\u6570\u5b57\u952e1\u81f38\uff0c\u5728\u6e38\u620f\u4e2d\u6309\u6570\u5b57\u952e\u4f7f\u7528\u3002", "\u63090\u952e\u5728\u9ad8\u3001\u4e2d\u3001\u4f4e\u4e09\u79cd\u753b\u9762\u8d28\u91cf\u95f4\u5207\u6362\uff1a\u753b\u8d28\u8d8a\u4f4e\uff0c\u663e\u793a\u7684\u4fe1\u606f\u8d8a\u5c11\uff0c\u901f\u5ea6\u8d8a\u5feb\u3002"};
	/** Credits; lines 9 and 14 and two-character lines are headings. */
	public static String[] chatLines = {"\u7b56\u5212", "\u7b56\u5212\u7ec4", "\u7a0b\u5e8f", "\u5ba2\u6237\u7aef\u7ec4", "\u670d\u52a1\u5668\u7ec4", "\u7f8e\u672f", "\u7f8e\u672f\u7ec4", "\u6d4b\u8bd5", "\u6d4b\u8bd5\u7ec4", "\u7279\u522b\u611f\u8c22", "\u5168\u4f53\u73a9\u5bb6", "\u8fd0\u8425", "\u8fd0\u8425\u56e2\u961f", "\u5ba2\u670d\u56e2\u961f", "\u611f\u8c22\u60a8\u7684\u652f\u6301"};

	static {
		String[][] names = {swordSkillNames, lightningSkillNames, healSkillNames, poisonSkillNames};
		for (int p = 0; p < 4; ++p) {
			for (int k = 0; k < 15; ++k) {
				skillDescriptions[p][k] = new String[] {names[p][k], "\u6682\u65e0\u8bf4\u660e"};
			}
		}
	}
}
