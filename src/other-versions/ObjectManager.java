import java.util.Vector;

/*******************************************************************************
 * FUNCTION: Centralised registry of all live Actor entities. Maintains the
 *           object list, designates targets, and provides lookup/removal
 *           helpers.
 *
 * INPUTS:   addObject(Actor), removeObject(int, byte),
 *           findById(int), setTarget(Actor)
 * OUTPUTS:  currentTarget, lastTarget, objects list
 *
 * DEPENDS:  Actor, OtherPlayer, Player2
 ******************************************************************************/
public final class ObjectManager
{
    public static  Actor currentTarget;
    public static  Actor lastTarget;
    /**
     * objects is static, created only when the singleton is built and set to null by reset. Static
     * helpers that touch it directly assume getInstance has run since the last reset.
     */
    public static  Vector objects;
    private static ObjectManager instance   = null;
    
    private ObjectManager() {
        this.objects       = new Vector();
        this.currentTarget = null;
        this.lastTarget    = null;
    }
    
    public static ObjectManager getInstance() {
        if (ObjectManager.instance == null) {
            ObjectManager.instance = new ObjectManager();
        }
        return ObjectManager.instance;
    }
    
    /* Updates every actor, puts kind-1 actors without hp into state 5, and
       retargets the player when the current target leaves range */
    public final void updateObjects() {
        // With no target, the player becomes the target.
        if (this.currentTarget == null) {
            this.currentTarget = (Actor)Player2.getInstance();
        }
        // The size is read once, so Actor.update must not add or remove entries during this loop.
        for (int size = ObjectManager.objects.size(), i = 0; i < size; ++i) {
            ((Actor)ObjectManager.objects.elementAt(i)).update();
            // Kind-1 actors with no hp are put into state 5 again on every update.
            if (((Actor)ObjectManager.objects.elementAt(i)).kind == 1 && ((Actor)ObjectManager.objects.elementAt(i)).hp <= 0) {
                ((Actor)ObjectManager.objects.elementAt(i)).changeState((byte)5);
            }
        }
        // Leaving the screen or a distance of 90 drops the target back to the player.
        if (this.currentTarget != null && !isWithinRange(this.currentTarget, 90)) {
            setTarget((Actor)Player2.getInstance());
        }
    }
    
    public static void addObject(final Actor actor) {
        getInstance().insertObject(actor);
    }
    
    /* Adds the actor to objects; a kind-1 actor also replaces the entry with
       the same id in the view's object list */
    private void insertObject(final Actor element) {
        // Kind-1 actors are OtherPlayer. The view's entry with the same id is swapped for this
        // live object.
        if (element != null && element.kind == 1) {
            final OtherPlayer otherPlayer = (OtherPlayer)element;
            for (int i = 0, size = GameState.gameView.objectList.size(); i < size; ++i) {
                if (((Actor)GameState.gameView.objectList.elementAt(i)).id == otherPlayer.id) {
                    GameState.gameView.objectList.setElementAt(otherPlayer, i);
                    break;
                }
            }
        }
        // Duplicates are ignored, and the map flag is updated only when an actor is actually
        // added.
        if (!this.objects.contains(element)) {
            this.objects.addElement(element);
            MapScreen.updateFlag();
        }
    }
    
    public static void removeObject(final int id, final byte kind) {
        getInstance().removeFoundObject(id, kind);
    }
    
    /* Removes the actor with the given id and kind: clears target references,
       puts a stub of a kind-1 actor back into the view's object list and
       removes it from the map screen before deleting it from objects */
    private void removeFoundObject(final int id, final byte kind) {
        final Actor object;
        // Kind 0 matches any kind, so removeObject(id, 0) removes the first actor with that id.
        if ((object = findByIdAndType(id, kind)) == null) {
            return;
        }
        if (object == this.currentTarget) {
            this.currentTarget = null;
        }
        if (object == this.lastTarget) {
            this.lastTarget = null;
        }
        if (object.kind == 1) {
            for (int size = GameState.gameView.objectList.size(), i = 0; i < size; ++i) {
                if (object == GameState.gameView.objectList.elementAt(i)) {
                    // The view keeps a stub in place of the removed live actor.
                    GameState.gameView.objectList.setElementAt(object.toStub(), i);
                    break;
                }
            }
        }
        // The map flag is dropped while the actor is still known, then the actor leaves the list.
        MapScreen.updateFlag();
        MapScreen.removeFlagFor(object);
        this.objects.removeElement(object);
    }
    
    public static boolean clearAll() {
        if (!ObjectManager.objects.isEmpty()) {
            for (int i = 0, size = ObjectManager.objects.size(); i < size; ++i) {
                MapScreen.updateFlag();
                MapScreen.removeFlagFor((Actor)ObjectManager.objects.elementAt(i));
            }
            if (ObjectManager.objects.contains(ObjectManager.currentTarget)) {
                ObjectManager.currentTarget = null;
            }
            if (ObjectManager.objects.contains(ObjectManager.lastTarget)) {
                ObjectManager.lastTarget = null;
            }
            ObjectManager.objects.removeAllElements();
        }
        return true;
    }
    
    /* True when the actor is on screen and closer to the player than range */
    private static boolean isWithinRange(final Actor actor, final int range) {
        // Compares squared distance against range squared. For range 90 the limit is 8100: dx 60,
        // dy 60 gives 7200 and is in range; dx 70, dy 60 gives 8500 and is out.
        return actor.x - MapScreen.scrollX >= 0 && actor.x - MapScreen.scrollX <= GameState.screenWidth && actor.y - MapScreen.scrollY >= 0 && actor.y - MapScreen.scrollY <= GameState.screenHeight && Math.abs(actor.x - Player2.getInstance().x) * Math.abs(actor.x - Player2.getInstance().x) + Math.abs(actor.y - Player2.getInstance().y) * Math.abs(actor.y - Player2.getInstance().y) < range * range;
    }
    
    public static Actor findById(final int id) {
        return getInstance().findByIdAndType(id, 0);
    }
    
    private static Actor findByIdAndType(final int id, final int kind) {
        for (int i = 0; i < ObjectManager.objects.size(); ++i) {
            final Actor actor = (Actor)ObjectManager.objects.elementAt(i);
            // Kind 0 is a wildcard; the first match in list order wins.
            if (((kind == 0) || (kind == actor.kind)) && id == actor.id) {
                return actor;
            }
        }
        return null;
    }
    
    /* Makes the actor the current target; for another actor the player's own
       target is updated as well, and during a duel the player and the partner
       target each other */
    public static void setTarget(final Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor != Player2.getInstance()) {
            // Attackable actors become the player's target. A non-attackable actor that is already
            // the player's target clears it outside a duel. During a duel the player and
            // qiecuoPartner target each other.
            if (actor.attackable) {
                ((Actor)Player2.getInstance()).target = actor;
            }
            else if (actor == ((Actor)Player2.getInstance()).target && !PacketHandler2.qiecuoActive) {
                ((Actor)Player2.getInstance()).target = null;
            }
            else if (PacketHandler2.qiecuoActive) {
                ((Actor)Player2.getInstance()).target = (Actor)PacketHandler2.qiecuoPartner;
                ((Actor)PacketHandler2.qiecuoPartner).target = (Actor)Player2.getInstance();
            }
            ObjectManager.lastTarget = actor;
            ObjectManager.currentTarget = actor;
            return;
        }
        // Targeting the player itself clears lastTarget.
        ObjectManager.currentTarget = actor;
        ObjectManager.lastTarget = null;
    }
    
    /* Cycles to the next actor within 80 that is not of kind 5 unless its
       subKind is 4; with no current target every such actor is targeted in turn */
    public final void selectNextTarget() {
        // Every eligible actor is set in list order, so the last one found stays current.
        if (this.currentTarget == null) {
            for (int i = 0; i < ObjectManager.objects.size(); ++i) {
                final Actor actor;
                if (((actor = (Actor)ObjectManager.objects.elementAt(i)).kind != 5 || actor.subKind == 4) && isWithinRange(actor, 80)) {
                    setTarget(actor);
                }
            }
            return;
        }
        final int size = ObjectManager.objects.size();
        // Starts at the current target's index and wraps with modulo. The current target itself is
        // skipped by id, so at most one full lap is made.
        for (int start = Math.max(0, ObjectManager.objects.indexOf(this.currentTarget)), i = 0; i < size; ++i) {
            final int slot;
            final Actor candidate;
            if (((candidate = (Actor)ObjectManager.objects.elementAt((slot = (i + start) % size))).kind != 5 || candidate.subKind == 4) && this.currentTarget.id != candidate.id && isWithinRange(candidate, 80)) {
                setTarget(candidate);
                return;
            }
        }
    }
    
    /**
     * Also resets the Player2 singleton. The next getInstance builds a fresh manager with a new
     * list.
     */
    public static void reset() {
        ObjectManager.currentTarget = null;
        ObjectManager.lastTarget = null;
        ObjectManager.objects = null;
        Player2.getInstance();
        Player2.resetInstance();
        ObjectManager.instance = null;
        System.gc();
    }
}
