import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 13-16 with a second player ("rival", a stand-in session) beside the game's own ("hero"):
 * chat by channel and in private, the contacts list; friends and blacklist; the team; the clan.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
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

    /** The line the world's message bar shows. */
    private static void message(String text) throws Exception {
        Emulator.until("message " + text, () -> text.equals(ChatManager._currentMsg));
    }

    private static Displayable current() {
        return GameScreen2.instance.midlet.display.getCurrent();
    }

    /** Targets the rival (9: self, then # to the next near object) and picks a target menu entry. */
    private static void targetMenu(int entry) throws Exception {
        Emulator.press('9');
        for (int i = 0; i < 10 && EntityManager.target != rivalUnit(); i++) {
            Emulator.press('#');
        }
        assertSame(rivalUnit(), EntityManager.target);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("target menu", () -> GameScreen.getInstance().menu != null);
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Types a line into the open chat form's field and sends it with the form's soft key. */
    private static void say(String text) throws Exception {
        final ChatManager chat = ChatManager.getInstance();
        Emulator.until("chat form", () -> chat.chatForm != null && current() == chat.chatForm);
        ((javax.microedition.lcdui.TextField) chat.chatForm.get(0)).setString(text);
        Emulator.softKey(chat.sendCommand);
    }

    /** The texts of the chat form's lines, below its input field; null past the last. */
    private static String formLine(int i) {
        javax.microedition.lcdui.Form form = ChatManager.getInstance().chatForm;
        return i < form.size() ? ((javax.microedition.lcdui.StringItem) form.get(i)).getText() : null;
    }

    /** Leaves the chat form with its back command. */
    private static void closeChatForm() throws Exception {
        Emulator.softKey(ChatManager.getInstance().backCommand);
        Emulator.until("back in the game", () -> current() == GameScreen2.instance);
    }

    /** The other player sends a chat line. */
    private static void rivalSays(int mode, int target, String text) throws Exception {
        Emulator.act(rival, 0x05000100, new StubOut().u8(mode).i32(target).utf(text));
    }

    @Test
    public void a_chatOnTheWorldChannelAndInPrivate() throws Exception {
        final ChatManager chat = ChatManager.getInstance();
        Emulator.press('*'); // the contacts list
        Emulator.until("contacts list", () -> chat.friendList != null);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // entry 1: the world channel (mode 2)
        say("hello");
        final String line = "[\u4e16]hero:hello";
        message(line);
        Emulator.until("on the form", () -> (line + "\n").equals(formLine(1))); // the handler's last step
        assertEquals(line, ChatManager.recentMessages[0]);
        assertEquals(heroId, ChatManager.messageIds[0]);
        assertTrue(GameScreen.messages.contains(line));
        say(" "); // an empty line is not sent (nor refused as too soon)
        assertEquals(line + "\n", formLine(1));
        // A second line within the world channel's 30 s is refused on the form; nothing is sent.
        say("again");
        Emulator.until("refused", () -> "[\u7cfb]\u60a8\u7684\u53d1\u8a00\u592a\u9891\u7e41!\n".equals(formLine(1)));
        assertEquals(line, ChatManager.recentMessages[0]);
        // The rival's world line reaches the form and the history.
        rivalSays(2, 0, "hi all");
        message("[\u4e16]rival:hi all");
        Emulator.until("on the form", () -> String.valueOf(formLine(1)).startsWith("[\u4e16]rival"));
        // The form's reply answers the newest line: a private chat with its sender.
        Emulator.softKey(ChatManager.replyCommand);
        Emulator.until("private", () -> ChatManager.chatMode == 1);
        assertEquals("\u4e0e[rival]\u804a\u5929:", chat.inputField.getLabel());
        assertEquals(1, ChatManager.chatMode);
        assertEquals(rival.role.id, ChatManager.chatTargetId);
        closeChatForm();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("contacts closed", () -> chat.friendList == null);

        targetMenu(3); // private chat with the target
        say("psst");
        message("[\u79c1]hero:psst");
        assertEquals("\u4e0e[rival]\u804a\u5929:", chat.inputField.getLabel());
        // In private, only private lines reach the form.
        rivalSays(4, 0, "scene line");
        message("[\u573a]rival:scene line");
        rivalSays(1, heroId, "psst back");
        message("[\u79c1]rival:psst back");
        Emulator.until("on the form", () -> "[\u79c1]rival:psst back\n".equals(formLine(1)));
        assertEquals("[\u79c1]hero:psst\n", formLine(2));
        closeChatForm();
        Emulator.closeMenu();
        assertEquals(Integer.valueOf(rival.role.id), ChatManager.senderIds.elementAt(0));
        assertEquals("rival", ChatManager.messageTexts.elementAt(0));
    }

    private static java.util.List<Integer> friendsOf(int id) {
        return StubWorld.listOf(world.friends, id);
    }

    private static java.util.List<Integer> blacklistOf(int id) {
        return StubWorld.listOf(world.blacklists, id);
    }

    /** The names the friend manager's list shows, or null while it shows none. */
    private static String[] listed() {
        ListPanel list = FriendManager.getInstance().friendList;
        if (list == null) {
            return null;
        }
        String[] names = new String[list.children.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextLabel) list.children.elementAt(i)).getText();
        }
        return names;
    }

    /** Opens the list's operations (left soft key) and picks one. */
    private static void operation(int entry) throws Exception {
        OptionList ops = ClanManager.getInstance().menuScreen != null ? ClanManager.getInstance().optionMenu
                : FriendManager.getInstance().actionList;
        Emulator.press(Emulator.SOFT_LEFT);
        for (int i = 0; ops.selectedIndex != entry; i++) { // the cursor stays where it was last
            assertTrue("operation " + entry + " not reached", i < ops.items.length);
            Emulator.press(ops.selectedIndex < entry ? Emulator.DOWN : Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void b_friendFromTheTargetMenuToTheBlacklistAndBack() throws Exception {
        final Integer rivalId = Integer.valueOf(rival.role.id);
        targetMenu(1); // add as friend (0x0C000100)
        Emulator.alert("\u6dfb\u52a0\u597d\u53cb\u6210\u529f\uff01");
        assertEquals(java.util.Arrays.asList(rivalId), friendsOf(heroId));
        targetMenu(1);
        Emulator.alert("\u60a8\u5df2\u7ecf\u6709\u8fd9\u4e2a\u597d\u53cb\u6216\u60a8\u7684\u597d\u53cb\u6570\u91cf\u5df2\u8fbe\u5230\u4e0a\u9650");
        Emulator.closeMenu();

        Emulator.menu(4, 2); // friend list (0x0C000300)
        Emulator.until("friend list", () -> listed() != null);
        assertArrayEquals(new String[] {"rival"}, listed());
        assertArrayEquals(new String[] {"rival", "\u5728\u7ebf", GameData.JOB_NAMES[rival.role.cls], "1\u7ea7",
                world.map(StubWorld.START_MAP).name, "\u65e0\u6c0f\u65cf"}, FriendManager.friends[0]);
        operation(1); // to the blacklist (0x0C000500, mode 0)
        Emulator.until("list emptied", () -> FriendManager.friendIds[0] == 0 && FriendManager.getInstance().menu != null);
        assertNull(listed());
        assertTrue(friendsOf(heroId).isEmpty());
        assertEquals(java.util.Arrays.asList(rivalId), blacklistOf(heroId));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();

        Emulator.menu(4, 3); // blacklist (0x0C000400)
        Emulator.until("blacklist", () -> listed() != null);
        assertArrayEquals(new String[] {"rival"}, listed());
        operation(0); // out of the blacklist, back to the friends (mode 1)
        Emulator.until("blacklist emptied", () -> FriendManager.blacklistIds[0] == 0 && FriendManager.getInstance().menu != null);
        assertEquals(java.util.Arrays.asList(rivalId), friendsOf(heroId));
        assertTrue(blacklistOf(heroId).isEmpty());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();

        // To the blacklist again, then deleted from it (0x0C000100 with 0).
        Emulator.menu(4, 2);
        Emulator.until("friend list", () -> listed() != null);
        operation(1);
        Emulator.until("list emptied", () -> FriendManager.friendIds[0] == 0 && FriendManager.getInstance().menu != null);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();
        Emulator.menu(4, 3);
        Emulator.until("blacklist", () -> listed() != null);
        operation(1);
        Emulator.until("blacklist emptied", () -> FriendManager.blacklistIds[0] == 0 && FriendManager.getInstance().menu != null);
        assertTrue(friendsOf(heroId).isEmpty());
        assertTrue(blacklistOf(heroId).isEmpty());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();

        // A private line to a player who has the hero on its blacklist is not delivered.
        Emulator.act(rival, 0x0C000100, new StubOut().u8(1).u8(1).utf("hero"));
        Emulator.act(rival, 0x0C000500, new StubOut().u8(0).i32(heroId));
        targetMenu(3);
        say("are you there");
        message("\u5bf9\u65b9\u5df2\u5c06\u4f60\u7684\u53d1\u8a00\u5c4f\u853d\uff01"); // you are blocked
        Emulator.until("in the history", () -> ChatManager._currentMsg.equals(ChatManager.recentMessages[0]));
        closeChatForm();
        Emulator.closeMenu();
        Emulator.act(rival, 0x0C000100, new StubOut().u8(0).i32(heroId)); // off the rival's blacklist
        assertTrue(blacklistOf(rival.role.id).isEmpty());
    }

    /** Types a name in the add-friend form (main menu tab 4, entry 1, still chosen when the menu is open) and sends it. */
    private static void addByName(String name) throws Exception {
        if (GameScreen.getInstance().menu == null) {
            Emulator.menu(4, 1);
        } else {
            Emulator.press(Emulator.FIRE);
        }
        final FriendManager fm = FriendManager.getInstance();
        Emulator.until("add form", () -> current() != GameScreen2.instance);
        assertEquals("", ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) current()).get(0)).getString());
        ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) current()).get(0)).setString(name);
        Emulator.softKey((javax.microedition.lcdui.Command) Emulator.field(fm, "addCommand"));
        Emulator.until("back in the game", () -> current() == GameScreen2.instance);
    }

    @Test
    public void c_friendByNameChatFromTheContactsDeleteAndFindAgain() throws Exception {
        final Integer rivalId = Integer.valueOf(rival.role.id);
        addByName("nobody");
        Emulator.alert("\u6dfb\u52a0\u597d\u53cb\u5931\u8d25"); // add failed: no such role
        addByName("rival"); // again from the same menu
        Emulator.alert("\u6dfb\u52a0\u597d\u53cb\u6210\u529f");
        Emulator.closeMenu();
        assertEquals(java.util.Arrays.asList(rivalId), friendsOf(heroId));

        // The contacts list: private chat, its last entry the friends (0x0C000300, mode 2).
        final ChatManager chat = ChatManager.getInstance();
        Emulator.press('*');
        Emulator.until("contacts list", () -> chat.friendList != null);
        Emulator.press(Emulator.FIRE);
        Emulator.until("contacts", () -> chat.friendList.subMenu != null);
        assertArrayEquals(new String[] {"rival", "[\u597d\u53cb]"}, chat.friendList.subMenu.items);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.until("friends", () -> chat.friendList.subMenu.subMenu != null);
        assertArrayEquals(new String[] {"rival"}, chat.friendList.subMenu.subMenu.items);
        Emulator.press(Emulator.FIRE);
        say("friend line");
        message("[\u79c1]hero:friend line");
        assertEquals(rival.role.id, ChatManager.chatTargetId);
        closeChatForm();
        while (chat.friendList != null) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }

        Emulator.menu(4, 2);
        Emulator.until("friend list", () -> listed() != null);
        operation(2); // delete (0x0C000200)
        Emulator.until("list emptied", () -> FriendManager.friendIds[0] == 0 && FriendManager.getInstance().menu != null);
        assertTrue(friendsOf(heroId).isEmpty());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();

        Emulator.menu(4, 0); // players to add (0x0C000600)
        Emulator.until("players", () -> listed() != null);
        assertArrayEquals(new String[] {"rival"}, listed());
        Emulator.press(Emulator.SOFT_LEFT); // add the one selected
        Emulator.alert("\u6dfb\u52a0\u597d\u53cb\u6210\u529f");
        assertEquals(java.util.Arrays.asList(rivalId), friendsOf(heroId));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();
    }

    /** The other player sends a team request with a byte, then one int (or none). */
    private static void rivalTeam(int cmd, int b, int id) throws Exception {
        Emulator.act(rival, cmd, new StubOut().u8(b).i32(id));
    }

    /** The team menu (main menu tab 7) and its entry; a member's name is picked next when asked. */
    private static void teamMenu(int entry) throws Exception {
        Emulator.menu(7, -1);
        final GameScreen screen = GameScreen.getInstance();
        Emulator.until("team menu", () -> screen.menu.subMenu != null);
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** The hero invites the rival from the target menu; the rival answers. */
    private static void inviteRival(int answer) throws Exception {
        targetMenu(2); // invite (0x06000200)
        message("\u5df2\u53d1\u9001\u9080\u8bf7!");
        Emulator.until("invitation kept", () -> Integer.valueOf(heroId).equals(world.teamInvites.get(rival.role.id)));
        rivalTeam(0x06000100, answer, 0);
    }

    @Test
    public void d_teamFromTheTargetMenuRefusedAcceptedTalkedToAndLeft() throws Exception {
        Emulator.menu(7, -1);
        Emulator.alert("\u60a8\u6ca1\u6709\u7ec4\u961f!"); // no team yet
        Emulator.closeMenu();

        inviteRival(0); // refused
        Emulator.until("refusal", () -> "rival\u62d2\u7edd\u548c\u4f60\u7ec4\u961f!".equals(ChatManager.recentMessages[0]));
        assertEquals(0, TeamManager.role);
        assertTrue(TeamManager.members.isEmpty());

        inviteRival(1); // accepted
        message("\u7ec4\u961f\u6210\u529f!");
        assertEquals(1, TeamManager.role);
        assertEquals(1, TeamManager.members.size());
        GameObj member = (GameObj) TeamManager.members.elementAt(0);
        assertSame(rivalUnit(), member); // its bars on the HUD are the scene's unit
        assertEquals(StubSceneModule.maxHp(rival.role), member.maxHp);
        assertEquals(member.maxHp, member.hp);
        assertEquals(2, world.teams.get(heroId).members.size());

        // The team channel (contacts entry 4, mode 5) reaches the team.
        final ChatManager chat = ChatManager.getInstance();
        Emulator.press('*');
        Emulator.until("contacts list", () -> chat.friendList != null);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        say("team line");
        message("[\u961f]hero:team line");
        closeChatForm();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("contacts closed", () -> chat.friendList == null);

        teamMenu(1); // hand the lead over: the rival
        Emulator.press(Emulator.FIRE);
        Emulator.until("the rival leads", () -> TeamManager.role == 2 && TeamManager.leaderId == rival.role.id);
        assertEquals(Integer.valueOf(rival.role.id), world.teams.get(heroId).members.get(0));
        Emulator.closeMenu();

        teamMenu(2); // leave (0x06000300)
        Emulator.until("team left", () -> TeamManager.role == 0 && TeamManager.members.isEmpty());
        assertTrue(world.teams.isEmpty());
        Emulator.closeMenu();
    }

    @Test
    public void d2_aFriendInvitedFromTheFriendListThenPutOutOfTheTeam() throws Exception {
        Emulator.menu(4, 2);
        Emulator.until("friend list", () -> listed() != null);
        operation(0); // invite to the team, by name (0x06000200, mode 1)
        Emulator.alert("\u5df2\u53d1\u51fa\u9080\u8bf7!");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();
        Emulator.until("invitation kept", () -> Integer.valueOf(heroId).equals(world.teamInvites.get(rival.role.id)));
        rivalTeam(0x06000100, 1, 0);
        message("\u7ec4\u961f\u6210\u529f!");
        teamMenu(0); // put out: the member's name next
        Emulator.until("names", () -> TeamManager.getInstance().memberList.subMenu != null);
        assertArrayEquals(new String[] {"rival"}, TeamManager.getInstance().memberList.subMenu.items);
        Emulator.press(Emulator.FIRE);
        Emulator.until("team gone", () -> TeamManager.role == 0 && TeamManager.members.isEmpty());
        assertEquals("\u5c06rival\u8e22\u51fa\u961f\u4f0d", ChatManager.recentMessages[0]);
        assertTrue(world.teams.isEmpty());
        Emulator.closeMenu();
    }

    @Test
    public void e_teamInvitationFromTheOtherPlayerAnsweredInTheDialog() throws Exception {
        final String asks = "rival\u8981\u548c\u4f60\u7ec4\u961f,\u540c\u610f\u5417?";
        Emulator.act(rival, 0x06000200, new StubOut().u8(1).u8(0).i32(heroId));
        Emulator.until("invitation", () -> TeamManager.confirmDialog != null
                && asks.equals(Emulator.text(TeamManager.confirmDialog.getItem(0).children.elementAt(0))));
        Emulator.press(Emulator.SOFT_RIGHT); // refuse
        Emulator.until("refused", () -> TeamManager.confirmDialog == null && world.teamInvites.isEmpty());
        assertTrue(world.teams.isEmpty());

        Emulator.act(rival, 0x06000200, new StubOut().u8(1).u8(0).i32(heroId));
        Emulator.until("invitation", () -> TeamManager.confirmDialog != null);
        Emulator.press(Emulator.SOFT_LEFT); // agree
        Emulator.until("in the team", () -> TeamManager.role == 2 && TeamManager.members.size() == 1);
        assertEquals(rival.role.id, TeamManager.leaderId);
        assertSame(rivalUnit(), TeamManager.members.elementAt(0));

        // A member may not put anyone out nor hand the lead over: entries 0 and 1 are greyed.
        teamMenu(0);
        Emulator.until("team left", () -> TeamManager.role == 0 && TeamManager.members.isEmpty());
        assertTrue(world.teams.isEmpty());
        Emulator.closeMenu();
    }

    /** Opens the clan as the NPC's action 6 does (GameMenuController.handleMenuAction). */
    private static void clanFromTheNpc() throws Exception {
        synchronized (GameScreen2.instance) {
            GameScreen2.engine.send(0x0F000100);
        }
        Emulator.until("clan actions", SocialTest::clanActionsShown);
    }

    /** True once the clan's actions view is built: its screen, with its action list on it. */
    private static boolean clanActionsShown() {
        ClanManager clan = ClanManager.getInstance();
        return clan.state == 0 && CharacterTest.placed(clan.optionMenu, clan.menuScreen, 0);
    }

    /** The clan's action list: which of its four entries are enabled. */
    private static boolean[] clanActions() {
        return ClanManager.getInstance().optionMenu.enabled2;
    }

    /** Picks an entry of the clan's action list (state 0). */
    private static void clanAction(int entry) throws Exception {
        for (int i = 0; ClanManager.getInstance().optionMenu.selectedIndex != entry; i++) {
            assertTrue("clan action " + entry + " not reached", i < GameData.clanActions.length);
            Emulator.press(ClanManager.getInstance().optionMenu.selectedIndex < entry ? Emulator.DOWN : Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Waits for the clan's alert (10999) with this text and closes it; the clan view reloads. */
    private static void clanAlert(String text) throws Exception {
        Emulator.until("clan alert " + text, () -> ClanManager.messageScreen != null
                && text.equals(Emulator.text(ClanManager.messageScreen.getItem(0).children.elementAt(0))));
        Emulator.press(Emulator.FIRE);
        Emulator.until("alert closed", () -> ClanManager.messageScreen == null);
    }

    /** Fills in and sends the create-clan form. */
    private static void createClan(String name, String text) throws Exception {
        final ClanManager clan = ClanManager.getInstance();
        Emulator.until("create form", () -> clan.createForm != null && current() == clan.createForm);
        synchronized (GameScreen2.instance) {
            clan.nameField.setString(name);
            clan.descField.setString(text);
            clan.commandAction(clan.sendCommand, clan.createForm);
        }
    }

    /** The rows of the clan's list panel. */
    private static String[] clanRows() {
        ListPanel list = ClanManager.getInstance().clanList;
        if (list == null) {
            return null;
        }
        String[] rows = new String[list.children.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextLabel) list.children.elementAt(i)).getText();
        }
        return rows;
    }

    @Test
    public void f_clanCreatedApplicantApprovedPromotedAndDisbanded() throws Exception {
        final StubWorld.Role hero = world.check("adgj", "mptw").roles[0];
        final String leader = GameData.rankNames[1];
        clanFromTheNpc();
        assertArrayEquals(new boolean[] {true, true, false, false}, clanActions());
        clanAction(1); // create
        createClan("", "x");
        assertEquals(4, ClanManager.getInstance().createForm.size()); // the name is asked for
        createClan("Tigers", "The first clan");
        clanAlert("\u6c0f\u65cf\u4fdd\u8bc1\u91d1\u4e0d\u8db3!"); // deposit short
        assertTrue(world.clans.isEmpty());
        Emulator.until("clan actions", SocialTest::clanActionsShown);

        hero.money = StubWorld.CLAN_DEPOSIT + 100;
        clanAction(1);
        createClan("Tigers", "The first clan");
        clanAlert("\u7533\u8bf7\u521b\u5efa\u6210\u529f!"); // created
        assertEquals(100, hero.money);
        Emulator.until("clan actions", SocialTest::clanActionsShown);
        assertArrayEquals(new boolean[] {false, false, false, true}, clanActions()); // only disband
        assertEquals("Tigers", ClanManager.clanName);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("clan closed", () -> ClanManager.getInstance().menuScreen == null);

        Emulator.act(rival, 0x0F000300, new StubOut().utf("Tigers")); // the rival applies
        Emulator.menu(4, 4); // my clan (0x0F000700)
        Emulator.until("my clan", () -> clanRows() != null && ClanManager.getInstance().state == 1);
        assertEquals("Tigers " + leader, clanRows()[2]);
        operation(1); // applicants (0x0F000B00)
        Emulator.until("applicants", () -> ClanManager.getInstance().state == 4 && clanRows() != null);
        assertArrayEquals(new String[] {"rival 1"}, clanRows());
        operation(0); // approve (0x0F000C00)
        clanAlert("\u64cd\u4f5c\u6210\u529f\uff01");
        Emulator.until("no applicants", () -> ClanManager.getInstance().state == 4
                && ClanManager.getInstance().menuScreen != null && clanRows() == null);
        Emulator.press(Emulator.SOFT_RIGHT); // back to my clan
        Emulator.until("my clan", () -> ClanManager.getInstance().state == 1 && clanRows() != null);
        operation(0); // members (0x0F000800)
        Emulator.until("members", () -> ClanManager.getInstance().state == 3 && clanRows() != null);
        assertArrayEquals(new String[] {"hero " + leader, "rival " + GameData.rankNames[3]}, clanRows());
        operation(0); // promote row 0, the leader: refused by the client
        Emulator.alert("\u65e0\u6cd5\u63d0\u5347\u6b64\u4eba!");
        Emulator.press(Emulator.DOWN);
        operation(0); // promote the rival (0x0F000900)
        clanAlert("\u64cd\u4f5c\u6210\u529f\uff01");
        Emulator.until("members again", () -> clanRows() != null && clanRows().length == 2
                && clanRows()[1].equals("rival " + GameData.rankNames[2]));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();
        Emulator.until("clan closed", () -> ClanManager.getInstance().menuScreen == null);

        clanFromTheNpc();
        clanAction(3); // disband: the code "del" is asked for
        Emulator.until("code dialog", () -> LoginController.dialogInput != null);
        Emulator.press('3'); // "d"
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.alert("\u5220\u9664\u7801\u9519\u8bef"); // wrong code
        Thread.sleep(1100); // the keypad's next letter, not the next tap of the same key
        Emulator.type("33555"); // "el"
        assertEquals("del", LoginController.dialogInput.text);
        Emulator.press(Emulator.SOFT_LEFT);
        clanAlert("\u89e3\u6563\u6c0f\u65cf\u6210\u529f\uff01");
        assertTrue(world.clans.isEmpty());
        Emulator.until("clan actions", SocialTest::clanActionsShown);
        assertArrayEquals(new boolean[] {true, true, false, false}, clanActions());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("clan closed", () -> ClanManager.getInstance().menuScreen == null);
    }

    /** From the clan's actions: the list (0x0F000200), then an application to its only clan. */
    private static void applyToWolves() throws Exception {
        clanAction(0);
        Emulator.until("clan list", () -> ClanManager.getInstance().state == 2 && clanRows() != null);
        assertArrayEquals(new String[] {"Wolves"}, clanRows());
        Emulator.press(Emulator.SOFT_LEFT); // apply (0x0F000300)
        clanAlert("\u7533\u8bf7\u52a0\u5165Wolves\u6c0f\u65cf\u6210\u529f\uff01");
        Emulator.until("clan actions", SocialTest::clanActionsShown);
        assertEquals(java.util.Arrays.asList(Integer.valueOf(heroId)), world.clanNamed("Wolves").applicants);
    }

    @Test
    public void g_clanJoinedFromTheListApprovedThenLeft() throws Exception {
        rival.role.money = StubWorld.CLAN_DEPOSIT;
        Emulator.act(rival, 0x0F000400, new StubOut().utf("Wolves").utf("The rival's clan"));
        clanFromTheNpc();
        applyToWolves();
        // Applying, the player may only cancel the application.
        assertArrayEquals(new boolean[] {false, false, true, false}, clanActions());
        assertEquals("\u53d6\u6d88\u7533\u8bf7", ClanManager.getInstance().optionMenu.items[2]);
        clanAction(2); // cancel (0x0F000500)
        clanAlert("\u53d6\u6d88\u7533\u8bf7\u52a0\u5165Wolves\u6c0f\u65cf\u6210\u529f\uff01");
        assertTrue(world.clanNamed("Wolves").applicants.isEmpty());
        Emulator.until("clan actions", SocialTest::clanActionsShown);
        assertArrayEquals(new boolean[] {true, true, false, false}, clanActions());
        assertEquals("\u6211\u7684\u7533\u8bf7", ClanManager.getInstance().optionMenu.items[2]); // my application
        applyToWolves();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("clan closed", () -> ClanManager.getInstance().menuScreen == null);

        Emulator.act(rival, 0x0F000C00, new StubOut().i32(heroId).u8(1)); // approved
        Emulator.menu(4, 4);
        Emulator.until("my clan", () -> clanRows() != null && ClanManager.getInstance().state == 1);
        assertEquals("Wolves " + GameData.rankNames[3], clanRows()[2]);
        assertFalse(ClanManager.getInstance().optionMenu.enabled2[1]); // no applicants for a member
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();
        Emulator.until("clan closed", () -> ClanManager.getInstance().menuScreen == null);

        clanFromTheNpc();
        assertArrayEquals(new boolean[] {false, false, true, false}, clanActions());
        clanAction(2); // leave (0x0F000500)
        clanAlert("\u9000\u51faWolves\u6c0f\u65cf\u6210\u529f\uff01");
        assertNull(world.clanOf(heroId));
        Emulator.until("clan actions", SocialTest::clanActionsShown);
        assertArrayEquals(new boolean[] {true, true, false, false}, clanActions());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("clan closed", () -> ClanManager.getInstance().menuScreen == null);
    }

    @Test
    public void h_aPrivateLineToAPlayerGoneOfflineIsNotDelivered() throws Exception {
        rival.leaveWorld();
        Emulator.until("rival gone", () -> rivalUnit() == null);
        // The friend list shows the rival offline; a team invitation is greyed for it.
        Emulator.menu(4, 2);
        Emulator.until("friend list", () -> listed() != null);
        assertEquals("\u79bb\u7ebf", FriendManager.friends[0][1]);
        assertFalse(FriendManager.getInstance().actionList.enabled2[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();
        // The last private contact is the rival: the contacts list opens the chat with it.
        final ChatManager chat = ChatManager.getInstance();
        Emulator.press('*');
        Emulator.until("contacts list", () -> chat.friendList != null);
        Emulator.press(Emulator.FIRE);
        Emulator.until("contacts", () -> chat.friendList.subMenu != null);
        Emulator.press(Emulator.FIRE);
        say("still there?");
        message("\u5bf9\u65b9\u5df2\u7ecf\u79bb\u7ebf\uff01"); // gone offline
        closeChatForm();
        while (chat.friendList != null) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        StubSceneModule.enterWorld(rival);
        Emulator.until("rival back", () -> rivalUnit() != null);
    }
    @Test
    public void i_clanMembersPutOutBefriendedAndTheLeadHandedOver() throws Exception {
        // The hero leads a clan with an offline member ("third") and the rival as its elder.
        world.register("third", "x");
        StubWorld.Role third = world.createRole(world.check("third", "x"), 0, "third", 1, 1, 1);
        StubWorld.Clan clan = world.newClan("Bears", "Three of us", heroId);
        clan.ranks.put(Integer.valueOf(third.id), Integer.valueOf(3));
        clan.ranks.put(Integer.valueOf(rival.role.id), Integer.valueOf(2));
        friendsOf(heroId).clear();

        Emulator.menu(4, 4);
        Emulator.until("my clan", () -> clanRows() != null && ClanManager.getInstance().state == 1);
        operation(0);
        Emulator.until("members", () -> ClanManager.getInstance().state == 3 && clanRows() != null);
        assertArrayEquals(new String[] {"hero " + GameData.rankNames[1], "third " + GameData.rankNames[3],
                "rival " + GameData.rankNames[2]}, clanRows());
        Emulator.press(Emulator.DOWN);
        operation(2); // put "third" out
        clanAlert("\u64cd\u4f5c\u6210\u529f\uff01");
        Emulator.until("two members", () -> clanRows() != null && clanRows().length == 2);
        assertFalse(clan.ranks.containsKey(Integer.valueOf(third.id)));

        Emulator.press(Emulator.DOWN);
        operation(4); // the rival as a friend (0x0C000100 by name)
        Emulator.alert("\u6dfb\u52a0\u597d\u53cb\u6210\u529f");
        assertEquals(java.util.Arrays.asList(Integer.valueOf(rival.role.id)), friendsOf(heroId));

        operation(3); // hand the lead to the rival, an elder
        clanAlert("\u4f20\u4f4d\u6210\u529f!");
        Emulator.until("the rival leads", () -> clanRows() != null
                && clanRows()[1].equals("rival " + GameData.rankNames[1]));
        assertEquals(2, ClanManager.myRank);
        assertEquals("hero " + GameData.rankNames[2], clanRows()[0]);
        // An elder may only promote.
        assertArrayEquals(new boolean[] {true, false, false, false, true}, ClanManager.getInstance().optionMenu.enabled2);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();
        Emulator.until("clan closed", () -> ClanManager.getInstance().menuScreen == null);
        world.clans.clear();
    }
    /** Chat settings (main menu tab 8, entry 1): toggles the world channel (choice 1) and saves. */
    private static void toggleWorldChannel() throws Exception {
        Emulator.menu(8, 1);
        Emulator.until("chat settings", () -> Emulator.field(SettingsMenu.getInstance(), "menu") != null);
        Emulator.press(Emulator.DOWN);
        Emulator.press('6');
        Emulator.press(Emulator.SOFT_LEFT); // saved: the DS record and 0x05000200
        Emulator.closeMenu();
    }

    @Test
    public void j_aChannelSwitchedOffInTheChatSettingsIsNoLongerSent() throws Exception {
        toggleWorldChannel();
        assertEquals(4, GameData.channelMask);
        Emulator.until("the stand-in knows", () -> Integer.valueOf(4).equals(world.chatMasks.get(heroId)));
        rivalSays(2, 0, "unheard");
        rivalSays(1, heroId, "heard");
        message("[\u79c1]rival:heard");
        assertFalse(GameScreen.messages.contains("[\u4e16]rival:unheard"));

        toggleWorldChannel();
        assertEquals(0, GameData.channelMask);
        Emulator.until("the stand-in knows", () -> Integer.valueOf(0).equals(world.chatMasks.get(heroId)));
        rivalSays(2, 0, "heard again");
        message("[\u4e16]rival:heard again");
    }
}
