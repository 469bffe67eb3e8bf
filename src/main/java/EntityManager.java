import java.util.Vector;

public final class EntityManager {
    private static EntityManager instance = null;

    public static Vector entities;

    public static Entity target;

    /**
     * The static entities vector is created only here, so it stays null until getInstance first
     * runs, and again after reset.
     */
    private EntityManager() {
        entities = new Vector();
        this.target = null;
    }

    /**
     * Target falls back to the player. After its tick, a faction 1 unit with curPos at or below 0
     * moves to phase 3. A target off screen or 90 or more pixels from the player reverts to the
     * player.
     */
    public final void updateAll() {
		if (target == null) {
			target = Player.getInstance();
		}
		int total = entities.size();
        for (int i = 0; i < total; i++) {
            ((Entity) entities.elementAt(i)).tick();
			Entity unit = (Entity) entities.elementAt(i);
            if ((unit.faction == 1)
                    && (unit.curPos <= 0)) {
                unit.setPhase((byte) 3);
            }
        }
        if ((target != null) && !isNear(target, 90)) {
            setTarget(Player.getInstance());
        }
    }

    public static void add(Entity unit) {
        getInstance().registerInternal(unit);
    }

    /**
     * A faction 1 unit replaces the first roster entry with the same team. It is added to entities
     * once, but addActor runs on every call.
     */
    private void registerInternal(Entity unit) {
        if ((unit != null) && (unit.faction == 1)) {
			Unit u = (Unit) unit;
            int total = TeamManager.teamMembers.size();
            for (int i = 0; i < total; i++) {
                if (((Entity) TeamManager.teamMembers.elementAt(i)).team == u.team) {
                    TeamManager.teamMembers.setElementAt(u, i);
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

    /**
     * An unknown id does nothing. The roster slot keeps a copy so the entry survives removal.
     */
    private void removeInternal(int unitId) {
		Entity unit = findByIdInternal(unitId);
		if (unit == null) {
            return;
        }
        if (unit == target) {
            target = null;
        }
        if (unit.faction == 1) {
            int total = TeamManager.teamMembers.size();
            for (int i = 0; i < total; i++) {
                if (unit == TeamManager.teamMembers.elementAt(i)) {
                    TeamManager.teamMembers.setElementAt(unit.copy(), i);
                    break;
                }
            }
        }
        TileMap.getInstance().removeActor(unit);
        entities.removeElement(unit);
    }

    /**
     * Always returns true.
     */
    public static boolean clearAll() {
        if (!entities.isEmpty()) {
            int total = entities.size();
            for (int i = 0; i < total; i++) {
                TileMap.getInstance().removeActor(
						(Entity) entities.elementAt(i));
            }
            entities.removeAllElements();
        }
        return true;
    }

    // On screen and within range of the player
    private static boolean isNear(Entity unit, int range) {
        if (((unit.posX - TileMap.scrollX) < 0)
                || ((unit.posX - TileMap.scrollX) > GameScreen2.screenWidth)
                || ((unit.posY - TileMap.scrollY) < 0)
                || ((unit.posY - TileMap.scrollY) > GameScreen2.screenHeight)) {
            return false;
        }
        int dx = unit.posX - Player.getInstance().posX;
		int dy = unit.posY - Player.getInstance().posY;
        // Strict comparison: for range 90, a squared distance of 8100 is out of range.
        return (dx * dx + dy * dy) < range * range;
    }

    public static Entity findById(int unitId) {
        return getInstance().findByIdInternal(unitId);
    }

    /**
     * Looks up by the team field; the first match wins.
     */
    private Entity findByIdInternal(int unitId) {
        int total = entities.size();
        for (int i = 0; i < total; i++) {
            if (unitId == ((Entity) entities.elementAt(i)).team) {
                return (Entity) entities.elementAt(i);
            }
        }
        return null;
    }

    public static void setTarget(Entity unit) {
        if (unit == null) {
            return;
        }
        if (unit == Player.getInstance()) {

        } else {

        }
        target = unit;
    }

    public final void selectNextTarget() {
        // With no target, every eligible entity is set in turn, so the last one in the list wins.
        // Faction 5 is never picked.
        if (target == null) {
            int total = entities.size();
            for (int i = 0; i < total; i++) {
                Entity otherUnit = (Entity) entities.elementAt(i);
                if (otherUnit.faction != 5) {
                    if (isNear(otherUnit, 80)) {
                        setTarget(otherUnit);
                    }
                }
            }
        } else {
            // Scans from the target's index and wraps modulo total. The target itself fails the
            // team check, so the next eligible entity wins.
            int total = entities.size();
            int idx = entities.indexOf(target);
            for (int i = 0; i < total; i++) {
                if (((Entity) entities
                        .elementAt((i + idx) % total)).faction != 5) {
                    if ((target.team != ((Entity) entities
                            .elementAt((i + idx) % total)).team)
                            && isNear((Entity) entities.elementAt((i + idx) % total),
                            80)) {
                        setTarget((Entity) entities.elementAt((i + idx)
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

    /**
     * Leaves entities null until getInstance builds a new manager.
     */
    public static void reset() {
        target = null;
        entities = null;
        Player.getInstance();
        Player.reset();
        instance = null;
        System.gc();
    }
}
