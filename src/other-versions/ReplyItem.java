/*
 * A chat line that can carry one shared reply command. Choosing the command opens a private chat
 * with the name parsed from the line, unless the line belongs to the active slot or to an ignored
 * name.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class ReplyItem extends StringItem implements ItemCommandListener {
    public static Command replyCommand = null;
    private int replyIndex = 0;

    public ReplyItem(String str) {
        super("", new StringBuffer().append(str).append("\n").toString());
    }

    public final void enableReply(int i, String str) {
        // Lines with either prefix get no command and keep replyIndex 0.
        if (str.startsWith(Config.labels[8]) || str.startsWith("Hệ thống")) {
            return;
        }
        if (replyCommand == null) replyCommand = new Command("Trả lời", Command.ITEM, 2);
        this.replyIndex = i;
        addCommand(replyCommand);
        setItemCommandListener(this);
    }

    public final void commandAction(Command command, Item item) {
        if (GameState.session.chat == null) return;
        int i;
        if ((i = ((ReplyItem) item).replyIndex) == Player2.getInstance().activeSlot) return;
        // Only indices above 10 open a chat. The name runs from character 3 up to the first colon,
        // so "ab Tom: hi" gives "Tom".
        if (i > 10) {
            String text = getText();
            String name = getText().substring(3, text.indexOf(":"));
            int j = Config.ignoredNames.length;
            for (int k = 0; k < j; k++) {
                if (Config.ignoredNames[k].equals(name)) return;
            }
            GameState.session.notice = null;
            // notice is cleared first and set again only when bit 0 of Config.flags is on.
            if ((Config.flags & 1) == 1) GameState.session.notice = "Lưu ý: Các kênh trò chuyện riêng đã được thiết lập để đóng";
            GameState.session.chatLabel.setLabel(new StringBuffer().append("Với[").append(name).append("]聊天:").toString());
            GameState.chatState = 1;
            GameState.chatTarget = i;
        }
    }
}
