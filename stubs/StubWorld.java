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

    // ---- character: attributes, skills and pet (modules 3, 4, 7, 8, 10) ----

    /**
     * A role's attributes (vitality, strength, wisdom, agility, luck), the points not yet given,
     * HP and MP, the levels of its 14 skill-tree nodes with the skill points left, and its pet.
     */
    public static final class Sheet {
        public final int[] attributes = { 5, 5, 5, 5, 5 };
        public int freePoints = 5;
        public int hp;
        public int mp = 50;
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
}
