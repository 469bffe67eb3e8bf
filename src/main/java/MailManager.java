/*
 * Runs an in-game mailbox with a main menu, an inbox list, and one detail view that either shows a
 * received mail or builds an outgoing one, plus pop-ups for delete confirmation, friend choice,
 * bag item choice, item amount and remittance amount. Game widgets report back through
 * handleEvent, keyed by each form's targetId (2001 to 2105), while the native LCDUI forms for
 * subject, body and recipient report through commandAction. Requests go out through
 * GameScreen2.engine.send, and buildPacket serializes them from the shared fields. Server replies
 * arrive in handleServerMessage, which fills those same fields and rebuilds views. Mail state
 * lives in the singleton from getInstance, so the selected index and compose fields are shared by
 * every step.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MailManager implements CommandListener {
    /**
     * When set, the next send packet built by buildPacket uses "gm" as recipient in place of
     * recipientName, and the flag is cleared at once, so it applies to a single packet.
     */
    public boolean sendAsGm;
    // Singleton
    private static MailManager instance;

    // Selected mail index (-1 if no mail selected)
    private int selectedIndex;

    // Number of mails in inbox
    private byte mailCount;
    // Mail titles array
    private String[] mailTitles;
    // First per-mail flag from the mail list
    private boolean[] unreadFlags;
    // Mail attachment flags (true = has attachment)
    private boolean[] attachmentFlags;

    // Sender name (for inbox detail)
    private String senderName;
    // Recipient name (for compose)
    private String recipientName;
    // Mail subject
    public String subject;
    // Mail body text
    public String body;
    // Remittance amount attached to the mail
    private int postage;
    // Attachment type (-1 = none)
    private int attachmentType;
    // Attachment name
    private String attachmentName;
    // Attachment count
    private int attachmentCount;
    // Attached item bag slot index
    private byte attachmentItemId;
    // Id of the item in the attached bag slot
    private short attachmentValue;
    // Postage fee (no attachment)
    public static int postageFee;
    // Postage fee (with attachment)
    public static int postageBase;

    /**
     * Inbox screen with targetId 2001 and the list inside it. The list's selectedIndex is copied
     * into selectedIndex when the list reports a change or when its action menu opens.
     */
    private PagedMenu inboxForm;
    private ListPanel mailList;
    /**
     * Detail view with targetId 2002 when reading and 2003 when composing. It is rebuilt from the
     * fields each time, so a changed field shows only after showMailDetail runs again.
     */
    private PagedMenu mailDetailMenu;
    /**
     * Pop-up action menu whose targetId is copied from the form it was opened for, so
     * handleMenuSelection can tell which item array the index refers to.
     */
    private OptionList mailMenu;
    private OptionList mainMenu;
    /**
     * Remittance amount form (targetId 2102); its numeric field is read back into postage on
     * confirm.
     */
    private PagedMenu remittanceForm;
    private TextInputField remittanceInput;
    /**
     * Bag picker (targetId 2101). bagList.selectedIndex is still read by the amount step, which
     * works because the form stays open until attachItem closes it.
     */
    private PagedMenu bagForm;
    private ListPanel bagList;
    /**
     * Friend picker (targetId 2103) listing friendNames; row 0 leads to manual name entry.
     */
    private PagedMenu friendForm;
    private ListPanel friendList;
    // Delete confirmation dialog
    private PagedMenu deleteConfirm;
    // Friend names for compose (index 0 is the manual-entry prompt)
    private String[] friendNames;
    // Friend IDs for compose (index 0 is -1)
    private int[] friendIds;
    // Whether delete-all mode is active
    private boolean deleteAll;
    // Amount input form for item attachments
    private PagedMenu amountForm;
    // Amount text input field
    private TextInputField amountInput;

    /**
     * Native form shown in place of the game screen. composeMode 0 means subjectField and
     * bodyField are on it, and 1 means recipientField is; commandAction uses the mode to choose
     * which fields to copy back.
     */
    public Form composeForm;
    public TextField subjectField;
    public TextField bodyField;
    public TextField recipientField;
    public int composeMode;

    /**
     * Starts with no selection, an empty inbox and nothing attached. buildPacket writes the -1
     * values of attachmentItemId and attachmentValue as they are when a mail is sent with no item.
     */
    private MailManager() {
        this.deleteAll = true;

        selectedIndex = -1;
        mailCount = 0;
        mailTitles = new String[0];
        senderName = "";
        recipientName = "";
        subject = "";
        body = "";
        postage = 0;
        attachmentType = -1;
        attachmentName = "";
        attachmentCount = 0;
        attachmentItemId = -1;
        attachmentValue = -1;

    }

    /**
     * Created lazily on first use; clearInstance drops it, so the next call builds a fresh manager
     * with default state.
     */
    public static MailManager getInstance() {
        if (instance == null) {
            instance = new MailManager();
        }
        return instance;
    }

    /**
     * Surrounding spaces are trimmed before comparing, so " System " also counts as the system
     * sender; sender must be non-null because trim is called on it.
     */
    private static boolean isNotSystemSender(String sender) {
        return !"System".equals(sender.trim());
    }

    /**
     * The menu is built before the request is sent, so it is already visible whatever the reply
     * does.
     */
    public final void openMailbox() {
        showMainMenu();
        GameScreen2.engine.send(184551168);
        DialogManager.dismissNotice();
    }

    /**
     * Closes every game-widget overlay, then clears the compose and attachment fields, including
     * the slot index and item id that resetComposeFields keeps.
     */
    public final void reset() {
        closeRemittance();
        closeDeleteConfirm();
        closeMailMenu();
        closeMailDetail();
        closeInbox();
        closeMainMenu();
        closeFriendList();
        closeBagSelect();

        this.senderName = "";
        this.recipientName = "";
        this.subject = "";
        this.body = "";
        this.postage = 0;
        this.attachmentType = -1;
        this.attachmentName = "";
        this.attachmentCount = 0;
        this.attachmentItemId = -1;
        this.attachmentValue = -1;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Routes by event.id, the targetId of the form that raised the event, and by event.type. The
     * main menu (2004) and amount form (2105) are handled first, before the shared kind switch.
     */
    public final void handleEvent(Event event) {
        int code;
        // These two ids are checked before the type switch because those forms read event.type
        // themselves; for 2105 a type of 2 confirms and 3 cancels.
        if ((code = event.id) == 2004) {
            handleMainMenu(event);
            return;
        }
        if (code == 2105) {
            handleAmountResult(event.type);
            return;
        }
        switch (event.type) {
        // An item was chosen in the action menu; code is the menu's targetId, which showMenuFor
        // set to the id of the form it was opened for.
        case -1979841759:
        {
            handleMenuSelection(code, this.mailMenu.selectedIndex);
            return;
        }
        case -1979841756:
        {
            closeMailMenu();
        }
            break;

        // Confirm on a form. For 2001 to 2003 this opens that form's action menu; for 2101 to 2104
        // showMenuFor applies the choice directly instead.
        case 2:
        {
            showMenuFor(code);
            return;
        }
        case 3:
        {
            // On back, pop-ups close themselves and both detail views close to what is beneath.
            // Any other id, such as the inbox 2001, resets all state and reopens the main menu
            // with a fresh request.
            if (code == 2104) {
                closeDeleteConfirm();
                return;
            }
            if (code == 2102) {
                closeRemittance();
                return;
            }
            if (code != 2002 && code != 2003) {
                if (code == 2103) {
                    closeFriendList();
                    return;
                }
                if (code == 2101) {
                    closeBagSelect();
                    return;
                }
                reset();
                openMailbox();
                return;
            }
            closeMailDetail();
            return;
        }
        case 889036832:
        {
            // A selection change in the inbox list, tracked so that later requests carry the
            // current row.
            if (code == 2001) {
                this.selectedIndex = this.mailList.selectedIndex;
                return;
            }
            break;
        }
        }
    }

    /**
     * Item 0 only sends a request, and the inbox opens when the mail list reply arrives. Item 1
     * opens the compose view at once with whatever fields are currently held.
     */
    private void handleMainMenu(Event event) {
        switch (event.type) {
        case -1979841759:
        {
            if (this.mainMenu.selectedIndex == 0) {
                GameScreen2.engine.send(184549888);
            } else {
                showMailDetail(1);
            }
            return;
        }
        case -1979841756:
        {
            closeMainMenu();
        }
            break;
        }
    }

    /**
     * deleteAll is remembered so that confirming this dialog (type 2 on 2104) in showMenuFor picks
     * the single-delete or delete-all request.
     */
    private void showDeleteConfirm(boolean all) {
        closeDeleteConfirm();
        this.deleteAll = all;
        String allText = all ? "所有的" : "";
        this.deleteConfirm = DialogManager.createDialog(
                2104,
                "删除邮件",
                new StringBuffer("你确认删除").append(allText).append("邮件吗？")
                        .toString());
    }

    private void closeDeleteConfirm() {
        if (this.deleteConfirm != null) {
            this.deleteConfirm.destroy();
            this.deleteConfirm = null;
        }
    }

    /**
     * Centred on screen by halving the leftover width and height; targetId 2004 routes its events
     * to handleMainMenu.
     */
    private void showMainMenu() {
        closeMainMenu();
        String[] items = new String[] { "查看邮件", "撰写邮件" };
        this.mainMenu = new OptionList(items);
        this.mainMenu.offsetX = (DialogManager.screenWidth - this.mainMenu.width) / 2;
        this.mainMenu
                .setY((DialogManager.screenHeight - this.mainMenu.height) / 2);
        this.mainMenu.targetId = 2004;
        ((Widget) this.mainMenu).alive = true;
    }

    private void closeMainMenu() {
        if (this.mainMenu != null) {
            this.mainMenu.destroy();
            this.mainMenu = null;
        }
    }

    /**
     * The list is built from mailTitles as it is now, so after removeMail the inbox must be
     * rebuilt (reloadInbox) to show the change.
     */
    private void showInbox() {
        closeInbox();
        this.inboxForm = new PagedMenu("收件箱", DialogManager.screenWidth,
                DialogManager.screenHeight);
        this.inboxForm.targetId = 2001;
        this.mailList = new ListPanel(this.inboxForm, DialogManager.screenWidth - 20,
                this.mailTitles);
        this.inboxForm.insertChild(0, this.mailList);
        ((Widget) this.inboxForm).alive = true;
        this.inboxForm.setLabels(0, "操作", "返回");
    }

    private void closeInbox() {
        if (this.inboxForm != null) {
            this.inboxForm.destroy();
            this.inboxForm = null;
        }
    }

    /**
     * Mode 0 shows a received mail with targetId 2002 and the sender. Mode 1 shows the mail being
     * composed with targetId 2003, the recipient and the postage line. Any earlier view is closed
     * first.
     */
    private void showMailDetail(int mode) {
        // The old view is closed first so that only one detail view exists and mailDetailMenu
        // always refers to the visible one.
        closeMailDetail();
        this.mailDetailMenu = new PagedMenu("收件箱", DialogManager.screenWidth,
                DialogManager.screenHeight);
        if (mode == 0) {
            this.mailDetailMenu.targetId = 2002;
        } else {
            this.mailDetailMenu.targetId = 2003;
        }

        this.mailDetailMenu.addText(new StringBuffer("主题：").append(this.subject)
                .toString());
        if (mode == 0) {
            this.mailDetailMenu.addText(new StringBuffer("发件人：").append(
                    this.senderName).toString());
        } else {
            this.mailDetailMenu.addText(new StringBuffer("收件人：").append(
                    this.recipientName).toString());
        }

        this.mailDetailMenu
                .addText(new StringBuffer("内容：\n").append(this.body).toString());

        // Counts as attached when attachmentName is non-null and non-empty. The compose view uses
        // this to pick postageBase over postageFee; for example a name of "" keeps postageFee.
        boolean hasSingleAttachment = true;
        // A null name comes from clearAttachment or a successful item collection, and shows the
        // label with nothing after it.
        if (this.attachmentName == null) {
            this.mailDetailMenu.addText("附件：");
            hasSingleAttachment = false;
        } else {
            if (this.attachmentName.length() == 0) {
                hasSingleAttachment = false;
            }
            // A count of 0 or 1 shows the name alone; for a count of 5 the line is the name
            // followed directly by "5".
            if (this.attachmentCount == 1 || this.attachmentCount == 0) {
                this.mailDetailMenu.addText(new StringBuffer("附件：").append(
                        this.attachmentName).toString());
            } else {
                this.mailDetailMenu.addText(new StringBuffer("附件：").append(
                        this.attachmentName).append(this.attachmentCount)
                        .toString());
            }
        }

        // A zero or negative postage shows an empty value instead of a number.
        this.mailDetailMenu.addText(new StringBuffer("邮件中的汇款：").append(
                this.postage > 0 ? new StringBuffer().append(this.postage)
                        .toString() : "").toString());
        if (mode == 1) {
            int cost = MailManager.postageFee;
            if (hasSingleAttachment) {
                cost = MailManager.postageBase;
            }
            this.mailDetailMenu.addText(new StringBuffer("邮费：").append(cost)
                    .toString());
        }

        this.mailDetailMenu.setLabels(0, "操作", "返回");
    }

    private void closeMailDetail() {
        if (this.mailDetailMenu != null) {
            this.mailDetailMenu.destroy();
            this.mailDetailMenu = null;
        }
    }

    /**
     * Opens the action menu for a form, or for forms whose confirm is a final choice (2101 to
     * 2104) performs that choice and returns without creating a menu.
     */
    private void showMenuFor(int menuId) {
        closeMailMenu();
        // Confirming the delete dialog sends the delete-all or the single-delete request depending
        // on deleteAll; the list is changed only when the single-delete reply arrives.
        if (menuId == 2104) {
            closeDeleteConfirm();
            if (this.deleteAll) {
                GameScreen2.engine.send(184551680);
            } else {
                GameScreen2.engine.send(184550912);
            }
            return;
        }
        String[] items;
        if (menuId == 2001) {
            items = new String[] { "查看", "删除", "删除所有邮件" };
            // Each guard returns before any menu is created. For example, with 3 titles a
            // selectedIndex of 3 fails 3 > 2 and no menu appears, as does -1 for an empty list.
            this.selectedIndex = this.mailList.selectedIndex;
            if (this.selectedIndex == -1) {
                return;
            }
            if (this.mailTitles == null) {
                return;
            }
            if (this.selectedIndex > this.mailTitles.length - 1) {
                return;
            }
            if (this.mailTitles[this.selectedIndex] == null) {
                return;
            }
        } else if (menuId == 2002) {
            // Action menu for a received mail; handleMenuSelection maps these positions to collect
            // item, collect money and reply.
            items = new String[] { "接受物品", "接受金钱", "回复邮件" };
        } else if (menuId == 2003) {
            items = new String[] { "选收件人", "撰写邮件", "添加附件", "删除附件", "添加汇款", "删除汇款",
                    "发送邮件" };
        } else {
            // Confirming the remittance form stores the typed amount as postage and returns to the
            // compose view.
            if (menuId == 2102) {
                this.postage = this.remittanceInput.getValue();
                closeRemittance();
                showMailDetail(1);
                return;
            }
            if (menuId == 2103) {
                int idx;
                // Row 0 is the manual-entry prompt, so it opens the native recipient form; the
                // compose view is still rebuilt underneath, and the native form covers it until
                // one of its commands is chosen.
                if ((idx = this.friendList.selectedIndex) == 0) {
                    closeFriendList();
                    showRecipientForm();
                } else {
                    closeFriendList();
                    this.recipientName = this.friendNames[idx];
                }

                showMailDetail(1);
                return;
            }
            if (menuId == 2101) {
                // A slot is refused when isSingleLevel is true or when isFlagged is false; both
                // show the same alert, and the bag picker stays open for another choice.
                int idx = this.bagList.selectedIndex;
                ItemSlots bag;
                if ((bag = PlayerInventoryUi.getInstance().getBag())
                        .isSingleLevel(idx)) {
                    DialogManager.showAlert("此物品已绑定，不能邮寄");
                    return;
                }
                boolean flag;
                if (!(flag = bag.isFlagged(idx))) {
                    DialogManager.showAlert("此物品已绑定，不能邮寄");
                    return;
                }
                byte count;
                // A single item attaches at once, while a stack asks for an amount capped at the
                // stack size. A count of 0 or less does nothing.
                if ((count = bag.countAt(idx)) == 1) {
                    attachItem(bag, idx, 1);
                } else if (count > 1) {
                    showAmountInput(count);
                }
                return;
            } else {
                // Unknown ids still get a one-entry menu naming the id, so a bad targetId shows up
                // on screen.
                items = new String[] { new StringBuffer("错误的ID").append(menuId)
                        .toString() };
            }
        }
        this.mailMenu = new OptionList(items);
        ((Widget) this.mailMenu).alive = true;
        this.mailMenu.targetId = menuId;
    }

    /**
     * The maximum is the stack size passed in, so the typed amount cannot exceed what the slot
     * holds.
     */
    private void showAmountInput(int maxCount) {
        closeAmountInput();
        this.amountForm = new PagedMenu();
        this.amountForm.targetId = 2105;
        TextLabel titleLabel = new TextLabel("请输入数量");
        this.amountForm.addChild2(titleLabel);
        this.amountInput = new TextInputField(this.amountForm, 100, (byte) 2);
        this.amountInput.setMaxValue((long) maxCount);
        this.amountForm.addChild2(this.amountInput);
        this.amountForm.setHeight(92);
        this.amountForm
                .setY((DialogManager.screenHeight - this.amountForm.height) / 2);
        this.amountForm.setLabels(0, "确定", "返回");
    }

    /**
     * Kind 3 cancels and leaves the bag picker open. Kind 2 reads the amount before closing the
     * form, and only a positive amount attaches the item from the bag slot still selected.
     */
    private void handleAmountResult(int kind) {
        int count;
        if (kind == 3) {
            closeAmountInput();
        } else if (kind == 2) {
            count = this.amountInput.getValue();
            closeAmountInput();
            if (count > 0) {
                int idx = this.bagList.selectedIndex;
                ItemSlots bag = PlayerInventoryUi.getInstance().getBag();
                attachItem(bag, idx, count);
            }
        }
    }

    private void closeAmountInput() {
        if (this.amountForm != null) {
            this.amountForm.destroy();
            this.amountForm = null;
        }
    }

    /**
     * Stores the slot index, not the item id, in attachmentItemId, and the item id from idAt in
     * attachmentValue; both are written to the send packet. Slots 0 to 35 fit the byte cast.
     */
    private void attachItem(ItemSlots bag, int slot, int count) {
        if (count > 0) {
            this.attachmentName = bag.nameAt(slot);
            this.attachmentCount = count;
            this.attachmentItemId = (byte) slot;
            this.attachmentValue = bag.idAt(slot);
        }
        // The bag picker closes and the compose view is rebuilt even when count is 0, so the user
        // lands back on the mail either way.
        closeBagSelect();
        showMailDetail(1);
    }

    private void closeMailMenu() {
        if (this.mailMenu != null) {
            this.mailMenu.destroy();
            this.mailMenu = null;
        }
    }

    /**
     * item is a position in the array that showMenuFor built for the same menuId.
     */
    private void handleMenuSelection(int menuId, int item) {
        closeMailMenu();
        if (menuId == 2001) {
            switch (item) {
            case 0: {
                // The subject is taken from the inbox title here because the detail reply carries
                // no subject field.
                this.subject = this.mailTitles[this.selectedIndex];
                GameScreen2.engine.send(184550144);
                return;
            }
            case 1: {
                showDeleteConfirm(false);
                return;
            }
            case 2: {
                showDeleteConfirm(true);
                return;
            }
            default:
                return;
            }
        } else if (menuId == 2002) {
            switch (item) {
            case 0: {
                // Uses the attachment flag from the mail list reply at the selected row, which a
                // successful collection sets to false.
                if (this.attachmentFlags[this.selectedIndex]) {
                    GameScreen2.engine.send(184550656);
                    return;
                } else {
                    DialogManager.showAlert("当前邮件没有附件");
                    return;
                }
            }
            case 1: {
                // Uses the postage read from the detail reply, which a successful collection sets
                // to 0.
                if (this.postage > 0) {
                    GameScreen2.engine.send(184550400);
                    return;
                } else {
                    DialogManager.showAlert("当前邮件没有汇款");
                    return;
                }
            }
            case 2: {
                replyMail();
                return;
            }
            default:
                return;
            }
        } else if (menuId == 2003) {
            // Positions match the seven compose actions in showMenuFor, in the same order.
            switch (item) {
            case 0: {
                showFriendSelect();
                return;
            }
            case 1: {
                showComposeForm();
                return;
            }
            case 2: {
                showBagSelect();
                return;
            }
            case 3: {
                clearAttachment();
                return;
            }
            case 4: {
                showRemittance();
                return;
            }
            case 5: {
                clearPostage();
                return;
            }
            case 6: {
                sendMail();
                return;
            }
            default:
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Checks run in order: subject, recipient, not the player's own name, not "gm". The first
     * failure shows an alert and nothing is sent.
     */
    private void sendMail() {
        if (this.subject == null | this.subject.length() == 0) {
            DialogManager.showAlert("请输入信件的标题");
            return;
        }
        if (this.recipientName == null | this.recipientName.length() == 0) {
            DialogManager.showAlert("请输收件人的姓名");
            return;
        }
        if (this.recipientName.equals(Player.getInstance().name)) {
            DialogManager.showAlert("不能给自己发信。");
            return;
        }
        if (this.recipientName.equals("gm")) {
            DialogManager.showAlert("收件人姓名不合法");
            return;
        }
        // Sends the request id that buildPacket serializes from recipientName, subject, body,
        // postage and the attachment fields, then clears all of them with reset.
        GameScreen2.engine.send(184549632);
        reset();
    }

    /**
     * Shows the received-mail layout (mode 0) built from the fields filled by the detail reply.
     */
    private void showInboxDetail() {
        showMailDetail(0);
    }

    /**
     * Rebuilds the inbox so the list picks up the current mailTitles array.
     */
    private void reloadInbox() {
        closeInbox();
        showInbox();
    }

    /**
     * Unlike reset, it keeps attachmentItemId and attachmentValue and closes no views.
     */
    private void resetComposeFields() {
        this.senderName = "";
        this.recipientName = "";
        this.subject = "";
        this.body = "";
        this.postage = 0;
        this.attachmentType = -1;
        this.attachmentName = "";
        this.attachmentCount = 0;
    }

    /**
     * System mail is refused. Otherwise the sender is saved before resetComposeFields clears
     * senderName, then becomes the recipient of a blank compose view.
     */
    private void replyMail() {
        if (!isNotSystemSender(this.senderName)) {
            DialogManager.showAlert("此邮件为系统邮件，不可回复！");
            return;
        }
        closeMailDetail();
        String sender = this.senderName;
        resetComposeFields();
        this.recipientName = sender;
        showMailDetail(1);
    }

    /**
     * friendNames is filled by the post office init reply; index 0 is always the manual-entry
     * prompt.
     */
    private void showFriendSelect() {
        closeFriendList();
        this.friendForm = new PagedMenu("好友列表");
        this.friendForm.targetId = 2103;
        this.friendList = new ListPanel(this.friendForm, DialogManager.screenWidth - 20,
                this.friendNames);
        this.friendForm.addChild2(this.friendList);
        this.friendForm.setLabels(0, "选择", "返回");
    }

    private void closeFriendList() {
        if (this.friendForm != null) {
            this.friendForm.destroy();
            this.friendForm = null;
        }
    }

    /**
     * The list comes from the player's bag via attachView; a row index is treated as a bag slot
     * index in showMenuFor.
     */
    private void showBagSelect() {
        closeBagSelect();
        this.bagForm = new PagedMenu("背包");
        this.bagForm.targetId = 2101;
        this.bagList = PlayerInventoryUi.getInstance().getBag()
                .attachView(this.bagForm);
        this.bagForm.addChild2(this.bagList);
        this.bagForm.setLabels(0, "选择", "返回");
    }

    private void closeBagSelect() {
        if (this.bagForm != null) {
            this.bagForm.destroy();
            this.bagForm = null;
        }
    }

    /**
     * Setting the name to null makes the compose view show a bare attachment label and charge
     * postageFee. The detail reply also calls this first to wipe the previous mail's attachment.
     */
    private void clearAttachment() {
        System.out.println("Clear Adjunct");
        this.attachmentCount = 0;
        this.attachmentItemId = -1;
        this.attachmentValue = -1;
        this.attachmentName = null;
        showMailDetail(1);
    }

    /**
     * Targets 2102 so that confirm reads the field into postage and back closes the form.
     */
    private void showRemittance() {
        closeRemittance();
        this.remittanceForm = new PagedMenu("添加汇款", DialogManager.screenWidth, 100);
        this.remittanceForm.offsetX = 0;
        this.remittanceForm.setY(60);
        this.remittanceForm.targetId = 2102;
        TextLabel title = new TextLabel(this.remittanceForm,
                DialogManager.screenWidth - 10, "输入您要汇款的金额");
        this.remittanceForm.insertChild(0, title);
        this.remittanceInput = new TextInputField(this.remittanceForm,
                80, (byte) 2);
        // Remittance is capped by Player.money, which the init message limits to
        // 1999999999.
        this.remittanceInput.setMaxValue((long) Player.money);
        this.remittanceForm.insertChild(0, this.remittanceInput);
        ((Widget) this.remittanceForm).alive = true;
        this.remittanceForm.setLabels(0, "确定", "返回");
    }

    private void closeRemittance() {
        if (this.remittanceForm != null) {
            this.remittanceForm.destroy();
            this.remittanceForm = null;
        }
    }

    /**
     * Only the amount is cleared; the compose view is rebuilt so the remittance line shows empty.
     */
    private void clearPostage() {
        this.postage = 0;
        showMailDetail(1);
    }

    /**
     * The current subject and body pre-fill the fields; the display switches away from the game
     * screen until commandAction switches it back.
     */
    private void showComposeForm() {
        this.composeMode = 0;
        this.composeForm = new Form("撰写邮件");
        // Constraint 0 is TextField.ANY; the subject is limited to 6 characters and the body to
        // 49.
        this.subjectField = new TextField("请输入邮件主题", this.subject, 6, 0);
        this.bodyField = new TextField("请输入邮件内容", this.body, 49, 0);
        this.composeForm.append(this.subjectField);
        this.composeForm.append(this.bodyField);
        this.composeForm.addCommand(new Command("确定", 4, 1));
        this.composeForm.addCommand(new Command("返回", 2, 1));
        this.composeForm.setCommandListener(this);
        GameScreen2.instance.midlet.display.setCurrent(this.composeForm);
    }

    /**
     * Pre-filled with the current recipientName and limited to 6 characters.
     */
    private void showRecipientForm() {
        this.composeMode = 1;
        this.composeForm = new Form("收件人");
        this.recipientField = new TextField("请输入收件人姓名：", this.recipientName, 6, 0);
        this.composeForm.append(this.recipientField);
        this.composeForm.addCommand(new Command("确定", 4, 1));
        this.composeForm.addCommand(new Command("返回", 2, 1));
        this.composeForm.setCommandListener(this);
        GameScreen2.instance.midlet.display.setCurrent(this.composeForm);
    }

    /**
     * Only OK (type 4) and BACK (type 2) are added to these forms.
     */
    public final void commandAction(Command cmd, Displayable d) {
        switch (cmd.getCommandType()) {
        // On OK the typed text is copied into the fields for the current mode.
        case 4:
            if (this.composeMode == 0) {
                this.subject = this.subjectField.getString();
                this.body = this.bodyField.getString();
            } else if (this.composeMode == 1) {
                this.recipientName = this.recipientField.getString();
            }
            break;
        case 2:
            // Back from the recipient form returns straight to the game screen, where the compose
            // view is already built by the friend-picker step.
            if (this.composeMode == 1) {
                this.composeForm = null;
                this.recipientField = null;
                GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);
                return;
            }
            break;
        }
        // Both field sets are dropped and the compose view is rebuilt so it shows any copied text;
        // back from the compose form reaches here without copying anything.
        this.composeForm = null;
        this.subjectField = null;
        this.bodyField = null;
        this.recipientField = null;
        showMailDetail(1);
        GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);
    }

    /**
     * Removes one row from the three parallel arrays and keeps them the same length as mailCount;
     * index must be within 0 to mailCount - 1.
     */
    private void removeMail(int index)
    {
        String[] oldTitles = new String[this.mailCount];
        boolean[] oldUnread = new boolean[this.mailCount];
        boolean[] oldAttach = new boolean[this.mailCount];

        // The old arrays are copied first because the fields are then replaced with arrays one
        // element shorter.
        System.arraycopy(this.mailTitles, 0, oldTitles, 0, this.mailCount);
        System.arraycopy(this.unreadFlags, 0, oldUnread, 0, this.mailCount);
        System.arraycopy(this.attachmentFlags, 0, oldAttach, 0, this.mailCount);

        this.mailTitles = new String[this.mailCount - 1];
        this.unreadFlags = new boolean[this.mailCount - 1];
        this.attachmentFlags = new boolean[this.mailCount - 1];

        for (int i = 0; i < index; i++) {
            this.mailTitles[i] = oldTitles[i];
            this.unreadFlags[i] = oldUnread[i];
            this.attachmentFlags[i] = oldAttach[i];
        }

        // Rows after index shift up by one; for mailCount 3 and index 1, [a, b, c] becomes [a, c].
        for (int i = index; i < this.mailCount - 1; i++) {
            this.mailTitles[i] = oldTitles[i + 1];
            this.unreadFlags[i] = oldUnread[i + 1];
            this.attachmentFlags[i] = oldAttach[i + 1];
        }

        this.mailCount = (byte) (this.mailCount - 1);
    }

    /**
     * Each case reads the payload in packet order, so reads must not be reordered; any open notice
     * is dismissed before the case is handled.
     */
    public static void handleServerMessage(int msgId, byte[] data) {
        getInstance();
        PacketBuffer reader = new PacketBuffer(data);
        DialogManager.dismissNotice();
        switch (msgId) {
        case 184549760: // Mail list received
            // The count is a byte, and the three arrays are all sized from it so their rows stay
            // aligned.
            getInstance().mailCount = reader.readByte();
            System.out
                    .println(new StringBuffer("邮件个数：").append(
                            getInstance().mailCount).toString());
            getInstance().mailTitles = null;
            getInstance().unreadFlags = null;
            getInstance().attachmentFlags = null;
            getInstance().mailTitles = new String[getInstance().mailCount];
            getInstance().unreadFlags = new boolean[getInstance().mailCount];
            getInstance().attachmentFlags = new boolean[getInstance().mailCount];
            for (int i = 0; i < getInstance().mailCount; i++) {
                getInstance().mailTitles[i] = reader.readUTF2();
                // Each mail record is a title followed by two flag bytes, where only the value 1
                // means true.
                getInstance().unreadFlags[i] = reader.readByte() == 1;
                getInstance().attachmentFlags[i] = reader.readByte() == 1;
            }
            getInstance().showInbox();
            break;

        case 184550016: // 邮件信息下发
            // Clears the previous attachment first, so a mail with a negative type ends with a
            // null name and no attachment line value.
            getInstance().clearAttachment();
            getInstance().senderName = reader.readUTF2();
            isNotSystemSender(getInstance().senderName);
            getInstance().body = reader.readUTF2();
            getInstance().postage = reader.readInt();
            getInstance().attachmentType = (int) reader.readByte();
            // The name, count and one more byte are present only when the type is 0 or above; the
            // extra byte is read to keep the reader aligned.
            if (getInstance().attachmentType >= 0) {
                getInstance().attachmentName = reader.readUTF2();
                getInstance().attachmentCount = reader.readByte();
                reader.readByte();
            }
            getInstance().showInboxDetail();
            break;

        case 184550528: // 初始化信息 邮费无附件 邮费有附件
        {
            Player.money = reader.readInt();
            // Caps money at 1999999999 so a larger value from the server is clamped.
            if ((Player.money) > 1999999999) {
                Player.money = 1999999999;
            }
            MailManager.postageFee = reader.readShort();
            MailManager.postageBase = reader.readShort();
            // Java evaluates arguments left to right, so the nine reads for each of the 36 slots
            // follow the order in which the packet lays them out.
            for (byte i = 0; i < 36; i++) {
                PlayerInventoryUi.getInstance().getBag()
                        .setSlot(
                                i,
                                reader.readShort(),
                                reader.readByte(),
                                reader.readByte(),
                                reader.readUTF2(),
                                reader.readByte(),
                                reader.readShort(),
                                reader.readByte(),
                                reader.readByte());
            }
            byte imax = reader.readByte();
            // Arrays get one extra entry for the prompt at index 0; for imax 3, friends fill
            // indices 1 to 3.
            getInstance().friendNames = new String[imax + 1];
            getInstance().friendIds = new int[imax + 1];
            getInstance().friendNames[0] = "输入收件人名字";
            getInstance().friendIds[0] = -1;
            for (int j = 1; j <= imax; j++) {
                getInstance().friendIds[j] = reader.readInt();
                getInstance().friendNames[j] = reader.readUTF2();
            }
            System.out.println("receive init information in postoffice");
            break;
        }

        case 184550272: // 发送邮件后返回消息
            // Result 0 shows nothing, and codes outside 0 to 5 show a generic error.
            byte result = reader.readByte();
            switch (result) {
            case 1: {
                DialogManager.showAlert("发送成功");
                break;
            }
            case 2: {
                DialogManager.showAlert("对方收件箱已满！");
                break;
            }
            case 3: {
                DialogManager.showAlert("邮费不足！");
                break;
            }
            case 4: {
                DialogManager.showAlert("收件人不存在！");
                break;
            }
            case 5: {
                DialogManager.showAlert("不在同一阵营不能通信！");
                break;
            }
            case 0: {
                break;
            }
            default: {
                DialogManager.showAlert("unkonwn error!");
            }
            }
            break;

        case 184551040: // 收取汇款后返回消息
        {
            // result is the local declared in the send-result case; switch cases share one scope,
            // so each later case reassigns it before use.
            result = reader.readByte();
            switch (result) {
            case 1: {
                // Postage drops to 0 so the view and the collect-money check both see no
                // remittance left.
                getInstance().postage = 0;
                getInstance().showMailDetail(0);
                DialogManager.showAlert("收取汇款成功!");
                break;
            }
            case 0: {
                DialogManager.showAlert("收取汇款失败!");
                break;
            }
            }
            break;
        }

        case 184550784: // 收取附件后返回消息
        {
            result = reader.readByte();
            // The second byte is read and discarded, keeping the reader aligned.
            reader.readByte();
            getInstance().showMailDetail(0);
            switch (result) {
            case 1: {
                getInstance().attachmentType = -1;
                getInstance().attachmentName = null;
                getInstance().attachmentCount = 0;
                // Clears the list flag at the current row so the collect-item action now reports
                // no attachment.
                getInstance().attachmentFlags[getInstance().selectedIndex] = false;
                getInstance().showMailDetail(0);
                DialogManager.showAlert("收取附件成功!");
                break;
            }
            case 0: {
                DialogManager.showAlert("收取附件失败!");
                break;
            }
            }
            break;
        }

        case 184551296: // 删除一个邮件后返回消息
        {
            result = reader.readByte();
            switch (result) {
            case 1: {
                // Removes the row at the index that was sent with the delete request, then
                // rebuilds the inbox from the shortened arrays.
                getInstance().removeMail(getInstance().selectedIndex);
                getInstance().reloadInbox();
                DialogManager.showAlert("删除邮件成功！");
                break;
            }
            case 0: {
                DialogManager.showAlert("删除邮件失败！");
                break;
            }
            }
            break;
        }

        case 184551552: // 服务器通知消息
        {
            result = reader.readByte();
            switch (result) {
            case 0: {
                break;
            }
            case 1: {
                // Server notices go to chat history channel 7 as text lines; result 0 adds
                // nothing.
                ChatManager.addHistory((byte)7, "您有未读邮件！");
                break;
            }
            case 2: {
                ChatManager.addHistory((byte)7, "您的邮箱已满,及时删除!");
                break;
            }
            }
            break;
        }
        }
    }

    /**
     * Builds the payload for an outgoing request id; ids not listed here leave the writer empty.
     */
    public static byte[] buildPacket(int packetId) // Creates request packets
    {
        PacketBuffer writer;
        MailManager manager = getInstance();
        writer = new PacketBuffer();
        switch (packetId) {
        case 184549632:
        {
            // The "gm" override happens here, after sendMail's checks on recipientName have
            // already run.
            if (manager.sendAsGm) {
                manager.recipientName = "gm";
                manager.sendAsGm = false;
            }
            writer.writeUTF(manager.recipientName);
            writer.writeUTF(manager.subject);
            writer.writeUTF(manager.body);
            writer.writeInt(manager.postage);
            // Field order and widths must match what the server expects: slot index byte, count
            // byte, item id short.
            writer.writeByte(manager.attachmentItemId);
            writer.writeByte(manager.attachmentCount);
            writer.writeShort(manager.attachmentValue);
            break;
        }
        case 184550144:
        {
            // These four requests carry only the selected inbox row, written as a single byte.
            writer.writeByte(manager.selectedIndex);
            break;
        }
        case 184550400:
        {
            writer.writeByte(manager.selectedIndex);
            break;
        }
        case 184550656:
        {
            writer.writeByte(manager.selectedIndex);
            break;
        }
        case 184550912:
        {
            writer.writeByte(manager.selectedIndex);
            break;
        }
        }
        return writer.toByteArray();
    }
}
