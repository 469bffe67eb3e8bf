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

    /** Types a line into the open chat form and sends it, as MicroEmulator does on its command. */
    private static void say(String text) throws Exception {
        final ChatManager chat = ChatManager.getInstance();
        Emulator.until("chat form", () -> chat.chatForm != null && current() == chat.chatForm);
        synchronized (GameScreen2.instance) {
            chat.inputField.setString(text);
            chat.commandAction(chat.sendCommand, chat.inputField);
        }
    }

    /** The texts of the chat form's lines, below its input field. */
    private static String formLine(int i) {
        return ((javax.microedition.lcdui.StringItem) ChatManager.getInstance().chatForm.get(i)).getText();
    }

    /** Leaves the chat form with its back command. */
    private static void closeChatForm() throws Exception {
        final ChatManager chat = ChatManager.getInstance();
        synchronized (GameScreen2.instance) {
            chat.commandAction(chat.backCommand, chat.chatForm);
        }
        Emulator.until("back in the game", () -> current() == GameScreen2.instance);
    }

    /** Leaves the world's main or target menu (its submenu first) with the right soft key. */
    private static void closeMenu() throws Exception {
        while (GameScreen.getInstance().menu != null) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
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
        final String line = "[\u4e16\u754c]hero:hello";
        message(line);
        assertEquals(line, ChatManager.recentMessages[0]);
        assertEquals(heroId, ChatManager.messageIds[0]);
        assertTrue(GameScreen.messages.contains(line));
        assertEquals(line + "\n", formLine(1));
        // A second line within the world channel's 30 s is refused on the form; nothing is sent.
        say("again");
        assertEquals("[\u7cfb]\u60a8\u7684\u53d1\u8a00\u592a\u9891\u7e41!\n", formLine(1));
        assertEquals(line, ChatManager.recentMessages[0]);
        // The rival's world line reaches the form and the history.
        rivalSays(2, 0, "hi all");
        message("[\u4e16\u754c]rival:hi all");
        Emulator.until("on the form", () -> formLine(1).startsWith("[\u4e16\u754c]rival"));
        closeChatForm();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("contacts closed", () -> chat.friendList == null);

        targetMenu(3); // private chat with the target
        say("psst");
        message("[\u79c1\u804a]hero:psst");
        assertEquals("\u4e0e[rival]\u804a\u5929:", chat.inputField.getLabel());
        // In private, only private lines reach the form.
        rivalSays(4, 0, "scene line");
        message("[\u573a\u666f]rival:scene line");
        rivalSays(1, heroId, "psst back");
        message("[\u79c1\u804a]rival:psst back");
        Emulator.until("on the form", () -> formLine(1).equals("[\u79c1\u804a]rival:psst back\n"));
        assertEquals("[\u79c1\u804a]hero:psst\n", formLine(2));
        closeChatForm();
        closeMenu();
        assertEquals(Integer.valueOf(rival.role.id), ChatManager.senderIds.elementAt(0));
        assertEquals("rival", ChatManager.messageTexts.elementAt(0));
    }
}
