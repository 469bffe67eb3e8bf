/*
 * Keeps one roster of game objects in a static Vector, mirrors each add and remove into the
 * TileMap actor set, and keeps TeamManager.members pointing at the live kind 1 units by id.
 * updateAll ticks each entity once and keeps the static target valid, falling back to the player.
 * Static entry points go through the lazily built instance, and reset discards instance, roster
 * and target.
 */
import java.util.Vector;

public final class EntityManager {
    private static EntityManager instance = null;

    /**
     * Static and shared by every caller; reset sets it to null, and only the constructor gives it
     * a new empty Vector.
     */
    public static Vector entities;

    public static GameObj target;

    private EntityManager() {
        entities = new Vector();
        this.target = null;
    }

    /**
     * Target falls back to the player. After its tick, a kind 1 unit with hp at or below 0
     * moves to phase 3. A target off screen or 90 or more pixels from the player reverts to the
     * player.
     */
    public final void updateAll() {
		if (target == null) {
			target = Player.getInstance();
		}
		// The count is read once, so each tick must leave the roster size unchanged; a tick that
		// removed an entity would push a later elementAt past the end.
		int total = entities.size();
        for (int i = 0; i < total; i++) {
            ((GameObj) entities.elementAt(i)).tick();
			GameObj unit = (GameObj) entities.elementAt(i);
            if ((unit.kind == 1)
                    && (unit.hp <= 0)) {
                unit.setPhase((byte) 3);
            }
        }
        // Example with range 90: a target 60 pixels across and 70 down from the player gives 3600
        // plus 4900, which is 8500, not below 8100, so the player becomes the target again.
        if ((target != null) && !isNear(target, 90)) {
            setTarget(Player.getInstance());
        }
    }

    public static void add(GameObj unit) {
        getInstance().registerInternal(unit);
    }

    /**
     * A kind 1 unit replaces the first roster entry with the same id. It is added to entities
     * once, but addActor runs on every call.
     */
    private void registerInternal(GameObj unit) {
        if ((unit != null) && (unit.kind == 1)) {
			Unit u = (Unit) unit;
            int total = TeamManager.members.size();
            for (int i = 0; i < total; i++) {
                if (((GameObj) TeamManager.members.elementAt(i)).id == u.id) {
                    TeamManager.members.setElementAt(u, i);
                    break;
                }
            }
        }
		if (!entities.contains(unit)) {
			entities.addElement(unit);
		}
        TileMap.getInstance().addActor(unit);
    }

    public static void removeById(int unitId) {
        getInstance().removeInternal(unitId);
    }

    private void removeInternal(int unitId) {
		GameObj unit = findByIdInternal(unitId);
		if (unit == null) {
            return;
        }
        // Clearing the target first makes the next updateAll fall back to the player instead of
        // tracking an object no longer in the roster.
        if (unit == target) {
            target = null;
        }
        if (unit.kind == 1) {
            int total = TeamManager.members.size();
            for (int i = 0; i < total; i++) {
                if (unit == TeamManager.members.elementAt(i)) {
                    // The team slot holding this exact object gets a copy, so the team keeps a
                    // record of the unit after it leaves the roster and the tile map.
                    TeamManager.members.setElementAt(unit.copy(), i);
                    break;
                }
            }
        }
        TileMap.getInstance().removeActor(unit);
        entities.removeElement(unit);
    }

    public static boolean clearAll() {
        if (!entities.isEmpty()) {
            int total = entities.size();
            // Every entity leaves the tile map before the roster is emptied; target and the team
            // list are left as they are, and the result is always true.
            for (int i = 0; i < total; i++) {
                TileMap.getInstance().removeActor(
						(GameObj) entities.elementAt(i));
            }
            entities.removeAllElements();
        }
        return true;
    }

    // On screen and within range of the player
    private static boolean isNear(GameObj unit, int range) {
        if (((unit.x - TileMap.scrollX) < 0)
                || ((unit.x - TileMap.scrollX) > GameScreen2.screenWidth)
                || ((unit.y - TileMap.scrollY) < 0)
                || ((unit.y - TileMap.scrollY) > GameScreen2.screenHeight)) {
            return false;
        }
        int dx = unit.x - Player.getInstance().x;
		int dy = unit.y - Player.getInstance().y;
        // Strict comparison: with range 80, an entity exactly 80 pixels away is not near.
        return (dx * dx + dy * dy) < range * range;
    }

    public static GameObj findById(int unitId) {
        return getInstance().findByIdInternal(unitId);
    }

    private GameObj findByIdInternal(int unitId) {
        int total = entities.size();
        for (int i = 0; i < total; i++) {
            if (unitId == ((GameObj) entities.elementAt(i)).id) {
                return (GameObj) entities.elementAt(i);
            }
        }
        return null;
    }

    public static void setTarget(GameObj unit) {
        if (unit == null) {
            return;
        }
        if (unit == Player.getInstance()) {

        } else {

        }
        target = unit;
    }

    public final void selectNextTarget() {
        if (target == null) {
            int total = entities.size();
            // With no target, every near entity that is not kind 5, the kind Heart sets, goes to
            // setTarget in turn, so the last one in roster order wins.
            for (int i = 0; i < total; i++) {
                GameObj otherUnit = (GameObj) entities.elementAt(i);
                if (otherUnit.kind != 5) {
                    if (isNear(otherUnit, 80)) {
                        setTarget(otherUnit);
                    }
                }
            }
        } else {
            int total = entities.size();
            int idx = entities.indexOf(target);
            // The scan starts at the target's index and wraps by modulo; with 5 entities and the
            // target at 3 it checks 3, 4, 0, 1, 2, skipping the target by id and stopping at the
            // first near one.
            for (int i = 0; i < total; i++) {
                if (((GameObj) entities
                        .elementAt((i + idx) % total)).kind != 5) {
                    if ((target.id != ((GameObj) entities
                            .elementAt((i + idx) % total)).id)
                            && isNear((GameObj) entities.elementAt((i + idx) % total),
                            80)) {
                        setTarget((GameObj) entities.elementAt((i + idx)
                                % total));
                        break;
                    }
                }
            }
        }
    }

    public static EntityManager getInstance() {
        if (instance == null) {
            instance = new EntityManager();
        }
        return instance;
    }

    public static void reset() {
        target = null;
        entities = null;
        Player.getInstance();
        Player.reset();
        instance = null;
        System.gc();
    }
}
