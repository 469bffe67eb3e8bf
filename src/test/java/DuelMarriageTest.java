import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 20 and 21 with a second player ("rival", a stand-in session) beside the game's own
 * ("hero"): a duel from the target menu (entry 5), answered, started and ended; an invitation
 * from the other player answered in the client's dialog; marriage, divorce and forced divorce.
 * The marriage requests are sent as GameMenuController.handleMenuAction does for the NPC's
 * marriage actions 20 (apply) and 21 (divorce sub-menu: row 0 divorce, row 1 forced divorce);
 * the divorce letter is bought in the mall.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelMarriageTest {
    private static StubWorld world;
    private static StubSession rival;
    private static int heroId;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.enterWorld("2345", "hero");
        world = Emulator.server.getWorld();
        heroId = Player.getInstance().id;
        rival = Emulator.otherPlayer("rival");
        Emulator.until("rival in the scene", () -> rivalUnit() != null);
    }

    private static GameObj rivalUnit() {
        return EntityManager.findById(rival.role.id);
    }

    /** The other player sends a request with a body of one byte, one int, or none. */
    private static void act(int cmd, Integer value, boolean asInt) throws Exception {
        StubOut body = new StubOut();
        if (value != null) {
            if (asInt) {
                body.i32(value.intValue());
            } else {
                body.u8(value.intValue());
            }
        }
        Emulator.act(rival, cmd, body);
    }

    /** The line the world's message bar shows. */
    private static void message(String text) throws Exception {
        Emulator.until("message " + text, () -> text.equals(ChatManager._currentMsg));
    }

    /** Sends a marriage request as the NPC's action does on the game thread. */
    private static void marriageAction(int cmd) {
        synchronized (GameScreen2.instance) {
            GameScreen2.engine.send(cmd);
        }
    }

    /** The rival's connection ends (the duel ends with it) and it comes back into the scene. */
    private static void rivalLeavesAndReturns() throws Exception {
        rival.leaveWorld();
        Emulator.until("rival gone", () -> rivalUnit() == null);
        StubSceneModule.enterWorld(rival);
        Emulator.until("rival back", () -> rivalUnit() != null);
    }

    /** Target the rival (9: self, then # to the next near object) and choose target menu entry 5. */
    private static void inviteRival() throws Exception {
        Emulator.press('9');
        for (int i = 0; i < 10 && EntityManager.target != rivalUnit(); i++) {
            Emulator.press('#');
        }
        assertSame(rivalUnit(), EntityManager.target);
        Emulator.press(Emulator.SOFT_LEFT); // the target menu
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // entry 5: duel (0x10000100)
        message("\u5df2\u53d1\u9001\u5207\u78cb\u9080\u8bf7!"); // invitation sent
        Emulator.until("invitation kept", () -> Integer.valueOf(heroId).equals(world.duelInvites.get(rival.role.id)));
    }

    @Test
    public void a_duelFromTheTargetMenuRefusedThenAcceptedStartsAndEnds() throws Exception {
        inviteRival();
        act(0x10000200, 2, false); // refused
        message("rival\u62d2\u7edd\u4e86\u4f60\u7684\u5207\u78cb\u9080\u8bf7");
        assertTrue(world.duels.isEmpty());

        inviteRival();
        act(0x10000200, 1, false); // accepted
        message("\u5207\u78cb\u5f00\u59cb\u4e86"); // the duel has begun
        final Player hero = Player.getInstance();
        assertSame(rivalUnit(), hero.linked);
        assertSame(hero, rivalUnit().linked);
        assertSame(rivalUnit(), EntityManager.target);
        assertTrue(ResourceLoader.isHostile(hero, rivalUnit())); // the same camp, yet an opponent now

        rivalLeavesAndReturns();
        message("\u5207\u78cb\u7ed3\u675f\uff0crival\u79bb\u5f00\u4e86"); // over: rival has left
        assertNull(hero.linked);
        assertTrue(world.duels.isEmpty());
    }

    /** The invitation dialog's text, or null while none is open. */
    private static String invitationText() {
        PagedMenu d = DuelManager.getInstance2().pkDialog;
        return d == null ? null : Emulator.text(d.getItem(0).children.elementAt(0));
    }

    @Test
    public void b_invitationFromTheOtherPlayerRefusedThenAcceptedInTheDialog() throws Exception {
        final String asks = "rival\u8981\u548c\u4f60\u5207\u78cb\uff0c\u540c\u610f\u5417\uff1f"; // rival asks: agree?
        act(0x10000100, heroId, true);
        Emulator.until("invitation dialog", () -> asks.equals(invitationText()));
        Emulator.press(Emulator.SOFT_RIGHT); // refuse (0x10000200, 2)
        Emulator.until("answered", () -> world.duelInvites.isEmpty() && invitationText() == null);
        assertTrue(world.duels.isEmpty());
        assertFalse(DialogManager.busy);

        act(0x10000100, heroId, true); // a second invitation gets the dialog again
        Emulator.until("invitation dialog again", () -> asks.equals(invitationText()));
        Emulator.press(Emulator.SOFT_LEFT); // accept (0x10000200, 1)
        message("\u5207\u78cb\u5f00\u59cb\u4e86");
        assertSame(rivalUnit(), Player.getInstance().linked);
        assertEquals(Integer.valueOf(rival.role.id), world.duels.get(heroId));

        rivalLeavesAndReturns();
        assertNull(Player.getInstance().linked);
    }

    @Test
    public void c_marriageAppliedAndDivorced() throws Exception {
        final StubWorld.Role hero = world.check("adgj", "mptw").roles[0];
        assertEquals(0, rivalUnit().soundId);
        marriageAction(0x40000100); // action 20: apply
        Emulator.alert("\u606d\u559c\u4f60\u4eec\u5df2\u7ecf\u6210\u4e3a\u592b\u59bb\u4e86!"); // you are married
        Emulator.until("the spouse is marked", () -> rivalUnit().soundId == 1);
        assertEquals(0, Player.getInstance().soundId);
        assertEquals(Integer.valueOf(rival.role.id), world.spouses.get(hero.id));
        assertEquals(1000 - StubMarriageModule.FEE, hero.money);

        marriageAction(0x40000100);
        Emulator.alert("\u4f60\u5df2\u7ecf\u7ed3\u8fc7\u5a5a\u4e86\uff01"); // already married

        marriageAction(0x40000200); // action 21, row 0: divorce
        Emulator.alert("\u597d\u4e86!\u4f60\u4eec\u6ca1\u6709\u4efb\u4f55\u5173\u7cfb\u4e86!"); // no relation any more
        assertEquals(0, rivalUnit().soundId);
        assertTrue(world.spouses.isEmpty());

        marriageAction(0x40000200);
        Emulator.alert("\u4f60\u8fd8\u6ca1\u7ed3\u5a5a\u5462!"); // not married yet
    }

    @Test
    public void d_forcedDivorceNeedsTheLetter() throws Exception {
        final StubWorld.Role hero = world.check("adgj", "mptw").roles[0];
        marriageAction(0x40000100);
        Emulator.alert("\u606d\u559c\u4f60\u4eec\u5df2\u7ecf\u6210\u4e3a\u592b\u59bb\u4e86!");
        Emulator.until("the spouse is marked", () -> rivalUnit().soundId == 1);

        marriageAction(0x40000300); // action 21, row 1: forced divorce
        Emulator.alert("\u4f60\u6ca1\u6709\u4f11\u4e66\u4e0d\u80fd\u5f3a\u5236\u79bb\u5a5a!"); // no divorce letter
        assertEquals(1, rivalUnit().soundId);

        Emulator.menu(9, 0); // the mall (MallServiceTest's helpers) sells the letter
        Emulator.until("mall menu", () -> "NPC\u83dc\u5355".equals(MallServiceTest.mallTitle()));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // buy items
        MallServiceTest.openCategory(1);
        Emulator.press(Emulator.DOWN); // the letter
        MallServiceTest.buy();
        Emulator.alert("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u5230\u80cc\u5305\u4e2d\u67e5\u770b"); // bought
        MallServiceTest.leaveMall();
        int slot = StubWorld.find(hero.bag, 83);
        marriageAction(0x40000300);
        Emulator.alert("\u5f3a\u5236\u79bb\u5a5a\u6210\u529f!"); // forced divorce done
        assertEquals(0, rivalUnit().soundId);
        assertNull(hero.bag[slot]);
        assertTrue(world.spouses.isEmpty());

        marriageAction(0x40000100); // the fee is gone now
        Emulator.alert("\u4f60\u7684\u94b1\u4e0d\u591f\u624b\u7eed\u8d39\uff0c\u8d76\u5feb\u53bb\u60f3\u8f99\u5427!");
    }

    /** The rival invites the hero, who accepts in the dialog. */
    private static void duelAccepted() throws Exception {
        // While a layer is drawn over the world (the notice just passed), the client refuses by itself.
        Emulator.until("the world alone on screen", () -> !DialogManager.drawn);
        act(0x10000100, heroId, true);
        Emulator.until("invitation dialog", () -> invitationText() != null);
        Emulator.press(Emulator.SOFT_LEFT);
        message("\u5207\u78cb\u5f00\u59cb\u4e86");
    }

    /** From the role list into the world again, beside the rival. */
    private static void enterAgain() throws Exception {
        Emulator.until("role list", () -> Emulator.loginState() == 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 20000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(3, 5000);
        Emulator.until("rival in the scene", () -> rivalUnit() != null);
    }

    @Test
    public void e_theDuelEndsForTheDuelistWhoLeavesTheWorldEitherWay() throws Exception {
        duelAccepted();
        Emulator.menu(10, 0); // back to role select: the stand-in tells both duelists
        enterAgain();
        assertTrue(world.duels.isEmpty());
        assertNull(Player.getInstance().linked);
        assertFalse(ResourceLoader.isHostile(Player.getInstance(), rivalUnit())); // no longer red

        duelAccepted(); // asked again
        Emulator.menu(10, 1); // back to the title: the connection closes, the client hears nothing
        Emulator.waitForState(2, 5000);
        // Each of the connection's threads returns to the title once more as it ends.
        Emulator.until("the connection's threads ended", () -> {
            for (StackTraceElement[] t : Thread.getAllStackTraces().values()) {
                if (java.util.Arrays.toString(t).contains("NetworkConnection$")) {
                    return false;
                }
            }
            return true;
        });
        Emulator.press(Emulator.FIRE); // title entry 0: login with the saved account
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.until("server list", () -> Emulator.loginState() == 3 && !GameScreen2.timedOut);
        Emulator.press(Emulator.FIRE);
        enterAgain();
        duelAccepted(); // asked, not refused by the client itself
    }
}
