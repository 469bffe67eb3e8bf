/*
 * Builds native LCDUI forms for a customer-service request in mode 0, an account reward claim in
 * mode 2 and activity forms in modes 3 to 5, then handles their commands. A caller sets mode, and
 * showScreen builds and displays the matching form. commandAction reads its fields, asks
 * GameScreen2.engine to send a request, puts GameScreen2.instance back on the display and calls
 * reset, which also drops the singleton. encodeState reads the static account and password fields,
 * choosing them by GameMenuController.rankType rather than by mode. handleResponse turns the reply
 * code into an alert.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 客服界面
 *
 */
public final class ServiceScreen implements CommandListener
{
    //~ Fields ---------------------------------------------------------------------------------------
    public byte mode = 0;
    private Form form;
    private TextField contentField;
    private ChoiceGroup categoryGroup;
    private Command okCommand;
    private Command backCommand;
    private Command clearCommand;
    /**
     * Static so that the static encodeState can read what the user typed.
     */
    private static TextField accountField;
    private static TextField passwordField;
    private static ServiceScreen instance;

    //~ Constructors ---------------------------------------------------------------------------------

    private ServiceScreen() {
    	
    }

    //~ Methods --------------------------------------------------------------------------------------
    public static ServiceScreen getInstance() {
        // After reset clears instance, the next call returns a new object with mode 0.
        if (instance == null) {
            instance = new ServiceScreen();
        }
        return instance;
    }

    public final void commandAction(Command c, Displayable d) {
        // In modes 3 to 5, every command ends by closing the form and returning to the game
        // screen, whether or not a request was sent.
        if ((mode == 3) || (mode == 4) || (mode == 5)) {
            switch (mode) {
            case 3:

                if (c == okCommand) {
                    GameScreen2.engine.send(0x70000100);

                    //关闭界面
                    reset();

                    break;
                }

                break;

            case 4:

                if (c == okCommand) {
                    String accountString;

                    accountString = accountField.getString();

                    // A blank or all-space account sends nothing, but the form still closes after
                    // the switch.
                    if (!accountString.trim().equals("")) {
                        GameScreen2.engine.send(0x70000100);
                        reset();
                    }

                    break;
                }

                break;

            case 5:

                if (c == okCommand) {
                    String accontString = accountField.getString();
                    String passwordString = passwordField.getString();

                    if (!accontString.trim().equals("") &&
                            !passwordString.trim().equals("")) {
                        GameScreen2.engine.send(0x70000100);
                    }
                }

                break;
            }

            //关闭界面
            reset();

            GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);

            return;
        }

        // In mode 2, OK with both fields filled sends and closes; if either is blank, it returns
        // and the form stays open. Back closes without sending.
        if (mode == 2) {
            if (c == okCommand) {
                String accString = accountField.getString();
                String pwdString = passwordField.getString();

                if (!accString.trim().equals("") &&
                        !pwdString.trim().equals("")) {
                    GameScreen2.engine.send(0x70000100);
                    GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);

                    //关闭界面
                    reset();
                }

                return;
            }

            if (c == backCommand) {
                GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);

                //关闭界面
                reset();

                return;
            }
        } else {
            if (c == okCommand) {
                // A blank message keeps the form open so the user can type one.
                if ("".equals(contentField.getString().trim())) {
                    return;
                }

                MailManager.getInstance().subject = categoryGroup.getString(categoryGroup.getSelectedIndex());
                MailManager.getInstance().body = contentField.getString();
                //加上uuid
                String uuid = "[8][";

                for (int i = 3; i >= 0; i--) {
                    uuid += (GameData.version >>> (i << 3)) & 0xff;

                    if (i != 0) {
                        uuid += ".";
                    }
                }

                uuid += "]";
                MailManager.getInstance().body = uuid + MailManager.getInstance().body;
                // Subject, body and the GM flag are set on MailManager before the send call.
                MailManager.getInstance().sendAsGm = true;
                GameScreen2.engine.send(0x0B000100);
                GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);

                //关闭界面
                reset();

                return;
            } else if (c == backCommand) {
                GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);

                //关闭界面
                reset();

                return;
            } else if (c == clearCommand) {
                contentField.setString("");

                return;
            }
        }
    }

    public final void showScreen() {
        // Does nothing while a form exists; reset clears form so the next call builds a new one.
        if (form != null) {
            return;
        }

        switch (mode) {
        case 0:
            form = new Form("service");
           form.setTitle("客服中心");
            // Choices come from GameData.reportCategories, and the message allows up to 100
            // characters.
            categoryGroup = new ChoiceGroup("问题种类", ChoiceGroup.EXCLUSIVE,
                    GameData.reportCategories, null);
           okCommand = new Command("确定", Command.OK, 2);
           backCommand = new Command("返回", Command.BACK, 2);
            contentField = new TextField("请输入内容：", "", 100,
                    TextField.ANY);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.append(categoryGroup);
            form.append(contentField);
            form.setCommandListener(this);
            GameScreen2.instance.midlet.display.setCurrent(form);

            break;

        case 1:
            return;

        case 2:
            form = new Form("内测帐号领取奖品");
            okCommand = new Command("确定", Command.OK, 2);
            backCommand = new Command("返回", Command.BACK, 2);
            // The account takes up to 10 characters, and the password up to 16 characters, masked.
            accountField = new TextField("内测帐号:", "", 10, TextField.ANY);
            passwordField = new TextField("内测帐号密码:", "", 16,
                    TextField.PASSWORD);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.append(accountField);
            form.append(passwordField);
            form.setCommandListener(this);
            GameScreen2.instance.midlet.display.setCurrent(form);

            break;

        case 3:
        case 4:
        case 5:
            showActivityScreen();

            break;
        }
    }

    /**
     * 显示活动资讯窗体
     */
    private void showActivityScreen() {
        String string;

        form = new Form("活动资讯");

        okCommand = new Command("确定", Command.OK, 2);
        backCommand = new Command("返回", Command.BACK, 2);

        // rankEntries[0] is shown as text only when it is not blank; entries 1 and 2 become the
        // field labels in modes 4 and 5, and mode 3 shows text only.
        if (((string = GameMenuController.rankEntries[0]) != null) &&
                !string.trim().equals("")) {
            form.append(string);
        }

        switch (mode) {
        case 4:
            accountField = new TextField(GameMenuController.rankEntries[1], "",
                    16, TextField.ANY);
            form.append(accountField);

            break;

        case 5:
            accountField = new TextField(GameMenuController.rankEntries[1], "",
                    16, TextField.ANY);
            passwordField = new TextField(GameMenuController.rankEntries[2],
                    "", 16, TextField.ANY);
            form.append(accountField);
            form.append(passwordField);

            break;
        }

        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);

        GameScreen2.instance.midlet.display.setCurrent(form);
    }

    private void reset() {
        // Clears every form object and the singleton itself; this object's mode is left as it was.
        form = null;
        contentField = null;
        categoryGroup = null;
        okCommand = null;
        backCommand = null;
        clearCommand = null;
        accountField = null;
        passwordField = null;
        instance = null;
    }

    public static byte[] encodeState(int requestId) {
        //丢弃弹窗
    	DialogManager.dismissNotice();
        ByteArray.beginWrite();

        switch (requestId) {
        case 0x70000100:
            String accountString = "";
            String passwordString = "";

            // rankType 32 sends only the account, 33 sends account and password, and any other
            // value sends two empty strings.
            switch (GameMenuController.rankType) {
            case 32:
                accountString = accountField.getString();
                break;

            case 33:
                accountString = accountField.getString();
                passwordString = passwordField.getString();
                break;
            default:
                break;
            }

            ByteArray.writeUTF(accountString);
            ByteArray.writeUTF(passwordString);
           
            break;
        }

        // For other request ids nothing is written between beginWrite and finishWrite.
        return ByteArray.finishWrite();
    }

    public static void handleResponse(int responseId, byte[] data) {
        ByteArray.setReadBuffer(data);

        switch (responseId) {
        case 0x70000180:
           
            String msg = null;
            // Codes 0 to 5 map to fixed messages, with 0 giving an empty alert; any other code
            // shows an unknown-error message. showAlert replaces any open popup.
            byte code = ByteArray.readByte();
            switch (code) {
                case 0:
                    msg = "";
                    break;
                case 1:
                    msg = "恭喜你,我们已将奖品通过邮箱形式发送^_^";
                    break;
                case 2:
                    msg = "输入信息不匹配";
                    break;
                case 3:
                    msg = "已经领取过奖品!";
                    break;
                case 4:
                    msg = "不满足活动条件";
                    break;
                case 5:
                    msg = "恭喜您，您获得了相应的游戏奖励!";
                    break;
                default:
                    msg = "未知错误!";
            }
            DialogManager.showAlert(msg);
            break;
        }
    }
}
