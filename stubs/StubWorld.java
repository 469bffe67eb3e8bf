/*
 * Part of the stand-in for the game's server (the real one does not exist): the small in-memory
 * state shared by the HTTP account service and the socket game server. Accounts (user, password,
 * session token, three role slots), the role names in use, the maps with their NPCs and monsters,
 * the sessions of the connected players, and the portals and world-map places of the maps.
 * Nothing is saved to disk.
 */
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubWorld {

    /** An account of the account service, with its three role slots. */
    public static final class Account {
        public final String user;
        public String password;
        public String token;
        public final Role[] roles = new Role[3];

        Account(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /** A role (character) in a slot; x, y are the last reported pixel position, -1 = spawn point. */
    public static final class Role {
        public final int id;
        public final String name;
        public final int type;
        public final int race;
        public final int cls;
        public int level = 1;
        public int mapId;
        public int x = -1;
        public int y = -1;
        /** Money, the 36 bag slots and the 8 equipment slots (null = empty), shared by every module. */
        public int money = 1000;
        public final Item[] bag = new Item[36];
        public final Item[] equipment = new Item[8];

        Role(int id, String name, int type, int race, int cls, int mapId) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.race = race;
            this.cls = cls;
            this.mapId = mapId;
        }
    }

    /**
     * An item stack as the client's bag record holds it (ItemSlots.setSlot: i16 id, u8 icon,
     * u8 count, UTF name, u8 type, i16 price, u8 flag, u8 level); an empty slot is id 0.
     */
    public static final class Item {
        public final int id;
        public final int icon;
        public int count;
        public final String name;
        public final int type;
        public final int price;
        public final int flag;
        public final int level;

        public Item(int id, int icon, int count, String name, int type, int price, int flag, int level) {
            this.id = id;
            this.icon = icon;
            this.count = count;
            this.name = name;
            this.type = type;
            this.price = price;
            this.flag = flag;
            this.level = level;
        }

        /** Writes the bag record of this item, or of an empty slot when the item is null. */
        public static StubOut write(StubOut out, Item item) {
            if (item == null) {
                return out.i16(0).u8(0).u8(0).utf("").u8(0).i16(0).u8(0).u8(0);
            }
            return out.i16(item.id).u8(item.icon).u8(item.count).utf(item.name).u8(item.type).i16(item.price)
                    .u8(item.flag).u8(item.level);
        }
    }

    /** Puts the item into the first empty slot; the slot, or -1 when every slot is used. */
    public static int put(Item[] slots, Item item) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                return i;
            }
        }
        return -1;
    }

    /** An NPC (kind 3) or a monster (kind 2) standing on a map tile. */
    public static final class Figure {
        public final int kind;
        public final int id;
        public final int type;
        public final String name;
        public final int level;
        public final int maxHp;
        public final int tileA;
        public final int tileB;

        Figure(int kind, int id, int type, String name, int level, int maxHp, int tileA, int tileB) {
            this.kind = kind;
            this.id = id;
            this.type = type;
            this.name = name;
            this.level = level;
            this.maxHp = maxHp;
            this.tileA = tileA;
            this.tileB = tileB;
        }
    }

    /**
     * A map: tiles[a][b] in the order the client reads them (first index a < width, second b <
     * height). Tile id 1 everywhere: one ground tile (/qqmap/f-1.png, row 1 of /r0.dat).
     */
    public static final class GameMap {
        public final int id;
        public final String name;
        public final int width;
        public final int height;
        public final short[][] tiles;
        public final int spawnA;
        public final int spawnB;
        public final List<Figure> figures = new ArrayList<Figure>();

        GameMap(int id, String name, int width, int height, short tile) {
            this.id = id;
            this.name = name;
            this.width = width;
            this.height = height;
            this.tiles = new short[width][height];
            for (int a = 0; a < width; a++) {
                for (int b = 0; b < height; b++) {
                    tiles[a][b] = tile;
                }
            }
            this.spawnA = width / 2;
            this.spawnB = height / 2;
        }

        /** Pixel x of the tile centre, as TileMap places it (offsetX = 20 * (height >> 1)). */
        public int pixelX(int a, int b) {
            return 20 * (height >> 1) + 10 * (a - b);
        }

        /** Pixel y of the tile centre. */
        public int pixelY(int a, int b) {
            return 5 * (a + b) + 5;
        }

        public Figure figure(int id) {
            for (int i = 0; i < figures.size(); i++) {
                if (figures.get(i).id == id) {
                    return figures.get(i);
                }
            }
            return null;
        }
    }

    public static final int START_MAP = 1;

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Set<String> roleNames = new HashSet<String>();
    private final Map<Integer, GameMap> maps = new HashMap<Integer, GameMap>();
    private final List<StubSession> sessions = new ArrayList<StubSession>();
    private final SecureRandom random = new SecureRandom();
    private int nextRoleId = 10001;

    public StubWorld() {
        // "新手村" (novice village): a 20x20 map, NPCs and monsters a few tiles from the spawn tile.
        GameMap m = new GameMap(START_MAP, "\u65b0\u624b\u6751", 20, 20, (short) 1);
        int a = m.spawnA;
        int b = m.spawnB;
        m.figures.add(new Figure(3, 50001, 0, "\u6751\u957f", 1, 100, a - 2, b)); // village chief
        m.figures.add(new Figure(3, 50002, 0, "\u5546\u4eba", 1, 100, a, b - 2)); // merchant
        m.figures.add(new Figure(2, 60001, 1, "\u91ce\u72fc", 2, 80, a + 3, b + 1)); // wild wolf
        m.figures.add(new Figure(2, 60002, 1, "\u91ce\u72fc", 2, 80, a + 1, b + 3));
        m.figures.add(new Figure(2, 60003, 1, "\u5c71\u8d3c", 3, 120, a + 4, b + 4)); // bandit
        maps.put(Integer.valueOf(m.id), m);
    }

    // ---- accounts (HTTP) ----

    /** Registers a new account; false when the user name is taken. */
    public synchronized boolean register(String user, String password) {
        if (accounts.containsKey(user)) {
            return false;
        }
        accounts.put(user, new Account(user, password));
        return true;
    }

    /** The account when user and password match, else null. */
    public synchronized Account check(String user, String password) {
        Account acc = accounts.get(user);
        if (acc == null || !acc.password.equals(password)) {
            return null;
        }
        return acc;
    }

    public synchronized boolean changePassword(String user, String oldPassword, String newPassword) {
        Account acc = check(user, oldPassword);
        if (acc == null) {
            return false;
        }
        acc.password = newPassword;
        return true;
    }

    /** Gives the account a new 32-character session token (hex) and returns it. */
    public synchronized String newToken(Account acc) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        acc.token = sb.toString();
        return acc.token;
    }

    /** The account whose token appears in the data as a UTF string (u16 32, 32 bytes), else null. */
    public synchronized Account findByToken(byte[] data) {
        for (Account acc : accounts.values()) {
            if (acc.token != null && indexOfUtf(data, acc.token) >= 0) {
                return acc;
            }
        }
        return null;
    }

    private static int indexOfUtf(byte[] data, String s) {
        int n = s.length();
        outer:
        for (int i = 0; i + 2 + n <= data.length; i++) {
            if (data[i] != (byte) (n >> 8) || data[i + 1] != (byte) n) {
                continue;
            }
            for (int j = 0; j < n; j++) {
                if (data[i + 2 + j] != (byte) s.charAt(j)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- roles (game socket) ----

    /** Creates a role in an empty slot; null when the name is taken or the slot is used. */
    public synchronized Role createRole(Account acc, int slot, String name, int type, int race, int cls) {
        if (slot < 0 || slot >= acc.roles.length || acc.roles[slot] != null || roleNames.contains(name)) {
            return null;
        }
        Role role = new Role(nextRoleId++, name, type, race, cls, START_MAP);
        acc.roles[slot] = role;
        roleNames.add(name);
        return role;
    }

    /** Deletes the role in the slot; the deleted role, or null when the slot was empty. */
    public synchronized Role deleteRole(Account acc, int slot) {
        if (slot < 0 || slot >= acc.roles.length || acc.roles[slot] == null) {
            return null;
        }
        Role role = acc.roles[slot];
        acc.roles[slot] = null;
        roleNames.remove(role.name);
        return role;
    }

    public synchronized GameMap map(int id) {
        GameMap m = maps.get(Integer.valueOf(id));
        return m != null ? m : maps.get(Integer.valueOf(START_MAP));
    }

    // ---- connected players ----

    public synchronized void addSession(StubSession s) {
        sessions.add(s);
    }

    public synchronized void removeSession(StubSession s) {
        sessions.remove(s);
    }

    /** The sessions whose player is in the world on the given map (a copy). */
    public synchronized List<StubSession> playersOn(int mapId) {
        List<StubSession> list = new ArrayList<StubSession>();
        for (int i = 0; i < sessions.size(); i++) {
            StubSession s = sessions.get(i);
            if (s.inWorld && s.role != null && s.role.mapId == mapId) {
                list.add(s);
            }
        }
        return list;
    }

    /** The session of the in-world player with this role id, else null. */
    public synchronized StubSession player(int roleId) {
        for (int i = 0; i < sessions.size(); i++) {
            StubSession s = sessions.get(i);
            if (s.inWorld && s.role != null && s.role.id == roleId) {
                return s;
            }
        }
        return null;
    }

    /** Every connected session (a copy). */
    public synchronized List<StubSession> sessions() {
        return new ArrayList<StubSession>(sessions);
    }

    /** Every in-world player (a copy). */
    public synchronized List<StubSession> players() {
        List<StubSession> list = new ArrayList<StubSession>();
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).inWorld) {
                list.add(sessions.get(i));
            }
        }
        return list;
    }

    // ---- duels and marriages (modules 16 and 64) ----

    /** Duel invitations waiting for an answer: invited role id -> inviting role id. */
    public final Map<Integer, Integer> duelInvites = new HashMap<Integer, Integer>();
    /** Running duels, both ways: role id -> the opponent's role id. */
    public final Map<Integer, Integer> duels = new HashMap<Integer, Integer>();
    /** Married couples, both ways: role id -> the spouse's role id. */
    public final Map<Integer, Integer> spouses = new HashMap<Integer, Integer>();

    // ---- portals and the world map ----

    public static final int SECOND_MAP = 2;

    /** A portal: stepping on tile (a, b) of map mapId leads to the spawn tile of map toMap. */
    public static final class Portal {
        public final int mapId;
        public final int a;
        public final int b;
        public final int toMap;

        Portal(int mapId, int a, int b, int toMap) {
            this.mapId = mapId;
            this.a = a;
            this.b = b;
            this.toMap = toMap;
        }
    }

    /** A map's marker on the world map: pixel x, y and its zone (0 safe, 1 wild, 2 PK). */
    public static final class Place {
        public final int mapId;
        public final int x;
        public final int y;
        public final int zone;

        Place(int mapId, int x, int y, int zone) {
            this.mapId = mapId;
            this.x = x;
            this.y = y;
            this.zone = zone;
        }
    }

    private final List<Portal> portals = new ArrayList<Portal>();
    public final List<Place> places = new ArrayList<Place>();

    {
        // "黑松林" (black pine forest): a second 20x20 map, right of the village on the world map.
        // Both spawn tiles are (10, 10): a portal 4 tiles right of the village's (a + 4, b - 4)
        // leads there, one 4 tiles left of the forest's leads back.
        GameMap forest = new GameMap(SECOND_MAP, "\u9ed1\u677e\u6797", 20, 20, (short) 1);
        maps.put(Integer.valueOf(forest.id), forest);
        portals.add(new Portal(START_MAP, 14, 6, SECOND_MAP));
        portals.add(new Portal(SECOND_MAP, 6, 14, START_MAP));
        places.add(new Place(START_MAP, 60, 100, 0));
        places.add(new Place(SECOND_MAP, 130, 100, 1));
    }

    /** The portals of a map, in order: the client's portal slots. */
    public synchronized List<Portal> portalsOf(int mapId) {
        List<Portal> list = new ArrayList<Portal>();
        for (int i = 0; i < portals.size(); i++) {
            if (portals.get(i).mapId == mapId) {
                list.add(portals.get(i));
            }
        }
        return list;
    }

    /** The index of the map's place on the world map, else -1. */
    public int placeOf(int mapId) {
        for (int i = 0; i < places.size(); i++) {
            if (places.get(i).mapId == mapId) {
                return i;
            }
        }
        return -1;
    }

    // ---- combat (module 2) ----

    /** The hit points of the monsters that have been hit, by figure id; 0 = dead until a player enters its map again. */
    public final Map<Integer, Integer> monsterHp = new HashMap<Integer, Integer>();
    /** "山贼令牌" (the bandit's token): what the bandit leaves in its killer's bag, for quest 3. */
    public static final Item TOKEN = new Item(3009, 9, 1, "\u5c71\u8d3c\u4ee4\u724c", 0, 309, 0, 0);

    // ---- friends, blacklists, teams and clans (modules 5, 6, 12 and 15) ----

    /** Each role's friends and blacklist, in the order added: role id -> role ids. */
    public final Map<Integer, List<Integer>> friends = new HashMap<Integer, List<Integer>>();
    public final Map<Integer, List<Integer>> blacklists = new HashMap<Integer, List<Integer>>();

    /** The list kept under the role id in one of the maps above, made when first asked for. */
    public static List<Integer> listOf(Map<Integer, List<Integer>> lists, int roleId) {
        List<Integer> list = lists.get(Integer.valueOf(roleId));
        if (list == null) {
            list = new ArrayList<Integer>();
            lists.put(Integer.valueOf(roleId), list);
        }
        return list;
    }

    /** The role with this id in any account, else null. */
    public synchronized Role role(int roleId) {
        for (Account acc : accounts.values()) {
            for (int i = 0; i < acc.roles.length; i++) {
                if (acc.roles[i] != null && acc.roles[i].id == roleId) {
                    return acc.roles[i];
                }
            }
        }
        return null;
    }

    /** The role with this name in any account, else null. */
    public synchronized Role roleNamed(String name) {
        for (Account acc : accounts.values()) {
            for (int i = 0; i < acc.roles.length; i++) {
                if (acc.roles[i] != null && acc.roles[i].name.equals(name)) {
                    return acc.roles[i];
                }
            }
        }
        return null;
    }

    /** The chat channels each role has switched off (0x05000200): bit n is channel n. */
    public final Map<Integer, Integer> chatMasks = new HashMap<Integer, Integer>();

    /** True when the role has switched the channel off. */
    public synchronized boolean blocks(int roleId, int channel) {
        Integer mask = chatMasks.get(Integer.valueOf(roleId));
        return mask != null && (mask.intValue() & (1 << channel)) != 0;
    }

    /** A team: its id and its members' role ids, the leader first. */
    public static final class Team {
        public final int id;
        public final List<Integer> members = new ArrayList<Integer>();

        Team(int id) {
            this.id = id;
        }
    }

    public static final int TEAM_SIZE = 4;

    /** The team of each member: role id -> team. */
    public final Map<Integer, Team> teams = new HashMap<Integer, Team>();
    /** Team invitations waiting for an answer: invited role id -> inviting role id. */
    public final Map<Integer, Integer> teamInvites = new HashMap<Integer, Integer>();
    private int nextTeamId = 1;

    public synchronized Team newTeam(int leaderId) {
        Team t = new Team(nextTeamId++);
        t.members.add(Integer.valueOf(leaderId));
        teams.put(Integer.valueOf(leaderId), t);
        return t;
    }

    /** A clan: name, text, members (role id -> rank: 1 leader, 2 elder, 3 member) and applicants. */
    public static final class Clan {
        public final String name;
        public final String text;
        public final Map<Integer, Integer> ranks = new LinkedHashMap<Integer, Integer>();
        public final List<Integer> applicants = new ArrayList<Integer>();

        Clan(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    /** The deposit a new clan costs, the most members of a clan and of each rank (1 and 2). */
    public static final int CLAN_DEPOSIT = 50000;
    public static final int CLAN_SIZE = 20;
    public static final int ELDERS = 2;

    public final List<Clan> clans = new ArrayList<Clan>();

    public synchronized Clan newClan(String name, String text, int leaderId) {
        Clan c = new Clan(name, text);
        c.ranks.put(Integer.valueOf(leaderId), Integer.valueOf(1));
        clans.add(c);
        return c;
    }

    /** The clan the role belongs to (rank > 0), else null. */
    public synchronized Clan clanOf(int roleId) {
        for (int i = 0; i < clans.size(); i++) {
            if (clans.get(i).ranks.containsKey(Integer.valueOf(roleId))) {
                return clans.get(i);
            }
        }
        return null;
    }

    /** The clan the role has applied to, else null. */
    public synchronized Clan appliedTo(int roleId) {
        for (int i = 0; i < clans.size(); i++) {
            if (clans.get(i).applicants.contains(Integer.valueOf(roleId))) {
                return clans.get(i);
            }
        }
        return null;
    }

    public synchronized Clan clanNamed(String name) {
        for (int i = 0; i < clans.size(); i++) {
            if (clans.get(i).name.equals(name)) {
                return clans.get(i);
            }
        }
        return null;
    }

    // ---- the mall and prize codes (modules 80 and 112) ----

    /** The mall coins a role starts with. Nothing ever credits coins: SMS recharge is unpaid. */
    public static final int START_COINS = 50;

    /** A mall item: the item as the bag gets it (count 1 a piece) and its price in coins. */
    public static final class MallItem {
        public final Item item;
        public final int coins;

        MallItem(Item item, int coins) {
            this.item = item;
            this.coins = coins;
        }
    }

    /** The mall's categories (the client adds "类") and each one's items, in list order. */
    public final String[] mallCategories = { "\u836f\u54c1", "\u9053\u5177" }; // medicine, props
    public final MallItem[][] mallItems = {
        // "回春丹" (rejuvenation pill), kind 211: bought by the stack
        { new MallItem(new Item(81, 1, 1, "\u56de\u6625\u4e39", 1, 211, 0, 1), 10) },
        // "双倍经验卡" (double experience card), kind 302, and the divorce letter a forced divorce
        // takes, kind 306: one at a time
        { new MallItem(new Item(82, 2, 1, "\u53cc\u500d\u7ecf\u9a8c\u5361", 2, 302, 0, 1), 30),
            new MallItem(new Item(83, 3, 1, StubMarriageModule.LETTER, 0, 306, 0, 1), 10) },
    };
    /** Each role's coins: role id -> balance (START_COINS until the role buys). */
    private final Map<Integer, Integer> mallCoins = new HashMap<Integer, Integer>();

    public synchronized int coins(Role role) {
        Integer c = mallCoins.get(Integer.valueOf(role.id));
        return c == null ? START_COINS : c.intValue();
    }

    public synchronized void setCoins(Role role, int coins) {
        mallCoins.put(Integer.valueOf(role.id), Integer.valueOf(coins));
    }

    /** The mall item with this id, else null. */
    public MallItem mallItem(int id) {
        for (int c = 0; c < mallItems.length; c++) {
            for (int i = 0; i < mallItems[c].length; i++) {
                if (mallItems[c][i].item.id == id) {
                    return mallItems[c][i];
                }
            }
        }
        return null;
    }

    /**
     * The prize codes ServiceScreen's forms redeem: account (or card number) -> password ("" for a
     * card with no password), each good once; a right one gives PRIZE_MONEY.
     */
    public static final int PRIZE_MONEY = 100;
    public final Map<String, String> prizeCodes = new HashMap<String, String>();
    public final Set<String> prizesTaken = new HashSet<String>();

    {
        prizeCodes.put("beta01", "8888");
        prizeCodes.put("card5550", "");
    }

    // ---- mail, trade and auction (modules 11, 13 and 14) ----

    /** A mail: the sender's name, title, text, money sent with it and an attached item (or null). */
    public static final class Mail {
        public final String from;
        public final String title;
        public final String text;
        public int money;
        public Item item;
        public boolean read;

        public Mail(String from, String title, String text, int money, Item item) {
            this.from = from;
            this.title = title;
            this.text = text;
            this.money = money;
            this.item = item;
        }
    }

    /** Mails a mailbox holds at most. */
    public static final int MAILBOX_SIZE = 20;
    /** Mailboxes: role id -> its mails, oldest first (the order of the client's list). */
    private final Map<Integer, List<Mail>> mailboxes = new HashMap<Integer, List<Mail>>();

    /** The role's mailbox (made empty on first use). */
    public synchronized List<Mail> mailbox(Role role) {
        List<Mail> box = mailboxes.get(Integer.valueOf(role.id));
        if (box == null) {
            box = new ArrayList<Mail>();
            mailboxes.put(Integer.valueOf(role.id), box);
        }
        return box;
    }

    /** A copy of count items of the stack (the same item, another count). */
    public static Item copy(Item item, int count) {
        return new Item(item.id, item.icon, count, item.name, item.type, item.price, item.flag, item.level);
    }

    /** Takes count items out of the bag slot (the slot empties at 0). */
    public static void take(Item[] bag, int slot, int count) {
        bag[slot].count -= count;
        if (bag[slot].count <= 0) {
            bag[slot] = null;
        }
    }

    /**
     * A trade between two players: the one who asked (side 0) and the one asked (side 1); started
     * once the one asked accepts; each side's locked offer (money, bag slots and counts; slot 100
     * is an empty place) and whether it confirmed.
     */
    public static final class Trade {
        public final Role[] sides = new Role[2];
        public boolean started;
        public final boolean[] locked = new boolean[2];
        public final boolean[] confirmed = new boolean[2];
        public final int[] money = new int[2];
        public final int[][] slots = new int[2][6];
        public final int[][] counts = new int[2][6];

        Trade(Role from, Role to) {
            sides[0] = from;
            sides[1] = to;
        }

        /** The side of the role: 0 or 1. */
        public int side(Role role) {
            return sides[0] == role ? 0 : 1;
        }
    }

    /** Trades asked for or running, under both players' role ids. */
    public final Map<Integer, Trade> trades = new HashMap<Integer, Trade>();

    public synchronized Trade newTrade(Role from, Role to) {
        Trade t = new Trade(from, to);
        trades.put(Integer.valueOf(from.id), t);
        trades.put(Integer.valueOf(to.id), t);
        return t;
    }

    public synchronized void endTrade(Trade t) {
        trades.remove(Integer.valueOf(t.sides[0].id));
        trades.remove(Integer.valueOf(t.sides[1].id));
    }

    /**
     * A lot on auction: its id (the client's row value), the seller, the item, the current price
     * (the start price until someone bids), the buyout price, the end time (ms) and the highest
     * bidder (null: no bid yet), whose bid is held back from its money.
     */
    public static final class Lot {
        public final long id;
        public final Role seller;
        public final Item item;
        public int price;
        public final int buyout;
        public final long end;
        public Role bidder;

        Lot(long id, Role seller, Item item, int price, int buyout, long end) {
            this.id = id;
            this.seller = seller;
            this.item = item;
            this.price = price;
            this.buyout = buyout;
            this.end = end;
        }
    }

    /** The lots, oldest first. */
    public final List<Lot> lots = new ArrayList<Lot>();
    private long nextLotId = 1;
    /** What each player's auction list shows: role id -> {category, page}. */
    public final Map<Integer, int[]> auctionViews = new HashMap<Integer, int[]>();

    public synchronized Lot newLot(Role seller, Item item, int price, int buyout, long end) {
        Lot lot = new Lot(nextLotId++, seller, item, price, buyout, end);
        lots.add(lot);
        return lot;
    }

    public synchronized Lot lot(long id) {
        for (int i = 0; i < lots.size(); i++) {
            if (lots.get(i).id == id) {
                return lots.get(i);
            }
        }
        return null;
    }

    // ---- character: attributes, skills and pet (modules 3, 4, 7, 8, 10) ----

    /**
     * A role's attributes (vitality, strength, wisdom, agility, luck), the points not yet given,
     * HP, MP and experience (combat's too), the levels of its 14 skill-tree nodes with the skill
     * points left, and its pet.
     */
    public static final class Sheet {
        public final int[] attributes = { 5, 5, 5, 5, 5 };
        public int freePoints = 5;
        public int hp;
        public int mp = 50;
        /** Experience towards the next level (100 x level). */
        public int exp;
        public final int[] skills = new int[14];
        public int skillPoints = 3;
        public final Pet pet = new Pet();

        Sheet(int hp) {
            this.hp = hp;
            skills[0] = 1;
        }
    }

    /**
     * A pet (every role starts with one): type 1-4, level, experience and the next level's,
     * spirit (lingli) and its maximum, soul, loyalty, and four skill slots (GameData skill id 0 =
     * none, its level and proficiency).
     */
    public static final class Pet {
        public int type = 1;
        public int level = 1;
        public int exp;
        public int nextExp = 100;
        public int spirit = 80;
        public int maxSpirit = 100;
        public int soul = 10;
        public int loyalty = 60;
        public final int[] skillIds = { 1, 0, 0, 0 };
        public final int[] skillLevels = { 1, 0, 0, 0 };
        public final int[] skillExp = new int[4];
    }

    /** The gems inlaid in each item (by identity); an item not listed has none. */
    public final Map<Item, Integer> inlaid = new java.util.IdentityHashMap<Item, Integer>();

    private final Map<Integer, Sheet> sheets = new HashMap<Integer, Sheet>();

    /** The role's character state, made on first use with full HP. */
    public synchronized Sheet sheet(Role r) {
        Sheet c = sheets.get(Integer.valueOf(r.id));
        if (c == null) {
            c = new Sheet(StubSceneModule.maxHp(r));
            sheets.put(Integer.valueOf(r.id), c);
        }
        return c;
    }

    // ---- NPC services: menus, shop, warehouse, repair, exchange, refine, quests, notices (modules 9 and 96) ----

    /** An entry of an NPC's menu: the action id GameMenuController.handleMenuAction runs, its text. */
    public static final class NpcAction {
        public final int action;
        public final String label;
        /** For actions 31-33 only: the '~'-separated texts of the service form. */
        public final String extra;

        NpcAction(int action, String label, String extra) {
            this.action = action;
            this.label = label;
            this.extra = extra;
        }
    }

    /** A shop's goods: the item (a stack of one) and its price; the shop buys it back at half. */
    public static final class Ware {
        public final Item item;
        public final int price;

        Ware(Item item, int price) {
            this.item = item;
            this.price = price;
        }

        public Item copy(int count) {
            return new Item(item.id, item.icon, count, item.name, item.type, item.price, item.flag, item.level);
        }
    }

    /** A quest: given by one NPC, handed in at another; needItem (0 none) must be in the bag. */
    public static final class Quest {
        public final int id;
        public final String name;
        public final int giver;
        public final int taker;
        public final String title;
        public final String text;
        public final String tip;
        public final int needItem;
        public final Ware reward;
        public final int rewardCount;
        public final int gold;
        public final int exp;

        Quest(int id, String name, int giver, int taker, String title, String text, String tip, int needItem,
                Ware reward, int rewardCount, int gold, int exp) {
            this.id = id;
            this.name = name;
            this.giver = giver;
            this.taker = taker;
            this.title = title;
            this.text = text;
            this.tip = tip;
            this.needItem = needItem;
            this.reward = reward;
            this.rewardCount = rewardCount;
            this.gold = gold;
            this.exp = exp;
        }
    }

    /** A role's warehouse: 36 slots and its money. */
    public static final class Store {
        public final Item[] items = new Item[36];
        public int money;
    }

    /** Quest states a role keeps: accepted (not handed in yet) or done. */
    public static final int QUEST_ACCEPTED = 1, QUEST_DONE = 3;
    /** How many quests a role may have accepted at once. */
    public static final int MAX_QUESTS = 1;
    /** The largest stack in a slot. */
    public static final int STACK = 99;

    public static final int CHIEF = 50001, MERCHANT = 50002;
    public final Map<Integer, List<NpcAction>> npcActions = new HashMap<Integer, List<NpcAction>>();
    public final List<Ware> wares = new ArrayList<Ware>();
    public final List<Quest> quests = new ArrayList<Quest>();
    /** Role id -> (quest id -> QUEST_ACCEPTED or QUEST_DONE). */
    public final Map<Integer, Map<Integer, Integer>> questStates = new HashMap<Integer, Map<Integer, Integer>>();
    /** Role id -> its warehouse. */
    public final Map<Integer, Store> stores = new HashMap<Integer, Store>();
    /** Wear of an equipped item (the item itself is the key): the money its repair costs. */
    public final Map<Item, Integer> wear = new HashMap<Item, Integer>();
    /** Role id -> the type (1-4) of the pet it adopted at an NPC (one adoption a role). */
    public final Map<Integer, Integer> pets = new HashMap<Integer, Integer>();
    /** The notices of the notice board: id, title, text. */
    public final List<String[]> notices = new ArrayList<String[]>();
    /** The sieges, latest first: round, wins of the humans, wins of the demons. */
    public final List<int[]> sieges = new ArrayList<int[]>();
    /** The activity page: its title, then its lines. */
    public final List<String> activity = new ArrayList<String>();

    {
        List<NpcAction> chief = new ArrayList<NpcAction>();
        chief.add(new NpcAction(1, "\u544a\u793a", null)); // notices
        chief.add(new NpcAction(22, "\u6d3b\u52a8", null)); // activity
        chief.add(new NpcAction(27, "\u653b\u57ce\u6392\u884c", null)); // siege ranking
        chief.add(new NpcAction(28, "\u653b\u57ce\u80dc\u7387", null)); // siege win rate
        chief.add(new NpcAction(9, "\u4ed3\u5e93", null)); // warehouse
        chief.add(new NpcAction(11, "\u4fe1\u7bb1", null)); // mail box
        chief.add(new NpcAction(6, "\u6c0f\u65cf", null)); // clan
        chief.add(new NpcAction(20, "\u7ed3\u5a5a", null)); // marriage
        chief.add(new NpcAction(21, "\u79bb\u5a5a", null)); // divorce
        chief.add(new NpcAction(26, "\u5ba2\u670d", null)); // service
        // activity news with two fields: its text, then the labels of the account and password fields
        chief.add(new NpcAction(33, "\u6d3b\u52a8\u8d44\u8baf", "\u8f93\u5165\u8d26\u53f7\u5bc6\u7801~\u8d26\u53f7~\u5bc6\u7801"));
        npcActions.put(Integer.valueOf(CHIEF), chief);
        List<NpcAction> merchant = new ArrayList<NpcAction>();
        merchant.add(new NpcAction(2, "\u5546\u5e97", null)); // shop
        merchant.add(new NpcAction(3, "\u4fee\u7406", null)); // repair
        merchant.add(new NpcAction(8, "\u7cbe\u70bc", null)); // refine
        merchant.add(new NpcAction(10, "\u5151\u6362", null)); // exchange
        merchant.add(new NpcAction(5, "\u9886\u517b\u5ba0\u7269", null)); // adopt a pet
        merchant.add(new NpcAction(4, "\u5ba0\u7269\u6280\u80fd", null)); // pet skill: bite
        merchant.add(new NpcAction(14, "\u706b\u7130\u6280\u80fd", null)); // pet skill: flame, which crafts
        merchant.add(new NpcAction(7, "\u62cd\u5356", null)); // auction
        npcActions.put(Integer.valueOf(MERCHANT), merchant);

        // The merchant's goods: Item(id, icon, count, name, colour, kind code, flag, level); the kind
        // code decides how the client sells it (101-122 equipment, 301-303/305-307/322/325 one at a
        // time) and what it is (231 the herb pets craft with, 325 the splitting tool, 201 pet food).
        wares.add(new Ware(new Item(3001, 1, 1, "\u751f\u547d\u836f\u6c34", 0, 221, 1, 0), 20)); // life potion (HP +50)
        wares.add(new Ware(new Item(3002, 2, 1, "\u94c1\u5251", 1, 101, 1, 0), 300)); // iron sword
        wares.add(new Ware(new Item(3003, 3, 1, StubPetModule.HERB, 0, 231, 1, 0), 30)); // herb
        wares.add(new Ware(new Item(3004, 4, 1, "\u7cbe\u70bc\u77f3", 0, 322, 1, 0), 50)); // refining stone
        wares.add(new Ware(new Item(3005, 5, 1, "\u788e\u77f3", 0, 305, 1, 0), 10)); // gravel
        wares.add(new Ware(new Item(3006, 6, 1, "\u9f99\u9cde\u7532", 2, 102, 1, 0), 5000)); // dragon armour
        // splitting hammer: splits equipment of colour 1 or lower
        wares.add(new Ware(new Item(3007, 7, 1, "\u5206\u89e3\u9524", 1, 325, 1, 0), 100));
        wares.add(new Ware(new Item(3008, 8, 1, "\u517d\u7cae", 0, 201, 1, 0), 10)); // pet food

        // "采药" (gather herbs): from the chief, a herb back to him; "拜访商人" (visit the merchant).
        quests.add(new Quest(1, "\u91c7\u836f", CHIEF, CHIEF, "\u91c7\u836f",
                "\u6751\u91cc\u7f3a\u8349\u836f\uff0c\u5e26\u4e00\u682a\u8349\u836f\u7ed9\u6751\u957f\u3002", // bring a herb
                "\u5546\u4eba\u5356\u8349\u836f$", 3003, wares.get(0), 2, 200, 100));
        quests.add(new Quest(2, "\u62dc\u8bbf\u5546\u4eba", CHIEF, MERCHANT, "\u62dc\u8bbf\u5546\u4eba",
                "\u53bb\u548c\u5546\u4eba\u8bf4\u8bdd\u3002", "", 0, null, 0, 50, 20)); // talk to the merchant
        // "剿灭山贼" (defeat the bandit): its token to the chief; the bounty pays a clan's deposit.
        quests.add(new Quest(3, "\u527f\u706d\u5c71\u8d3c", CHIEF, CHIEF, "\u527f\u706d\u5c71\u8d3c",
                "\u6253\u8d25\u6751\u5357\u7684\u5c71\u8d3c\uff0c\u628a" + TOKEN.name + "\u4ea4\u7ed9\u6751\u957f\u3002",
                "\u5148\u6253\u91ce\u72fc\u5347\u7ea7$", TOKEN.id, null, 0, CLAN_DEPOSIT, 100));

        notices.add(new String[] {"1", "\u65b0\u624b\u987b\u77e5", "\u5de6\u8f6f\u952e\u548cNPC\u5bf9\u8bdd\u3002"}); // for beginners
        notices.add(new String[] {"2", "\u653b\u57ce\u516c\u544a", "\u6bcf\u5468\u516d\u665a\u653b\u57ce\u3002"}); // siege notice
        sieges.add(new int[] {3, 5, 2});
        sieges.add(new int[] {2, 1, 4});
        sieges.add(new int[] {1, 3, 3});
        activity.add("\u672c\u5468\u6d3b\u52a8"); // this week's events
        activity.add("\u53cc\u500d\u7ecf\u9a8c"); // double experience
        activity.add("\u6751\u957f\u9001\u836f"); // the chief gives potions
    }

    /** The role's warehouse (made on first use). */
    public synchronized Store store(Role role) {
        Store st = stores.get(Integer.valueOf(role.id));
        if (st == null) {
            st = new Store();
            stores.put(Integer.valueOf(role.id), st);
        }
        return st;
    }

    /** The role's quest states (made on first use). */
    public synchronized Map<Integer, Integer> questsOf(Role role) {
        Map<Integer, Integer> q = questStates.get(Integer.valueOf(role.id));
        if (q == null) {
            q = new HashMap<Integer, Integer>();
            questStates.put(Integer.valueOf(role.id), q);
        }
        return q;
    }

    public Quest quest(int id) {
        for (int i = 0; i < quests.size(); i++) {
            if (quests.get(i).id == id) {
                return quests.get(i);
            }
        }
        return null;
    }

    /** The ware of this item id, else null. */
    public Ware ware(int itemId) {
        for (int i = 0; i < wares.size(); i++) {
            if (wares.get(i).item.id == itemId) {
                return wares.get(i);
            }
        }
        return null;
    }

    /** What a shop pays for one of this item: half its price, 0 for what no shop sells. */
    public int sellPrice(Item item) {
        Ware w = item == null ? null : ware(item.id);
        return w == null ? 0 : w.price / 2;
    }

    /** The slot of the first stack of this item id, else -1. */
    public static int find(Item[] slots, int itemId) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].id == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The slot where count more of the item go: a stack of the same item with room (equipment,
     * kind codes 101-122, does not stack), else the first empty slot; -1 when none.
     */
    public static int slotFor(Item[] slots, Item item, int count) {
        boolean stacks = item.price < 101 || item.price > 122;
        for (int i = 0; i < slots.length && stacks; i++) {
            if (slots[i] != null && slots[i].id == item.id && slots[i].count + count <= STACK) {
                return i;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** Moves count of the item into the slot slotFor gave (a copy when the slot is empty). */
    public static void add(Item[] slots, int slot, Item item, int count) {
        if (slots[slot] == null) {
            slots[slot] = new Item(item.id, item.icon, count, item.name, item.type, item.price, item.flag, item.level);
        } else {
            slots[slot].count += count;
        }
    }
}
