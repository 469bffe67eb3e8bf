/**
 * Builds, saves and reloads the settings dialogs through one shared instance. A caller sets the
 * static mode, calls buildMenu to create the PagedMenu for that mode, and passes dialog events to
 * onEvent. onEvent either applies and saves the choices or closes the dialog, and close must run
 * before a new menu can be built. Choices are stored with ResourceLoader as one byte per option,
 * under record names keyed by player or fixed. loadSettings puts the player records back into
 * GameData without opening a dialog. Help uses mode 8 for the section list and mode 16 for one
 * section's text, and onEvent switches between them.
 */
public final class SettingsMenu {

    /**
     * Static, so the chosen mode outlives resetInstance; both buildMenu and onEvent read it.
     */
    private static byte mode = 0;
    private TextLabel textLine;
    private ListPanel helpList;
    private PagedMenu helpMenu;
    /**
     * The help section chosen in the list. It is kept across the mode 8 and mode 16 rebuilds so
     * the list can reselect it on return.
     */
    private int helpIndex = 0;
    private static SettingsMenu instance;
    private PagedMenu menu;
    private ChoiceField[] choices;
    private TextLabel notice;
    private String[] gameOptionNames = {"其他玩家", "人物名字"};
    private String[] keyOptionNames = {"方向键设置", "中间键设置"};
    private String[][] keyOptionValues = {new String[]{"方向键", "2468键"}, new String[]{"中间键", "5键"}};
    private String[] onOff = {"开", "关"};

    private static String[] displayOptionNames = {"私聊频道", "世界", "氏族", "场景", "组队", "属性分配"};

    public static SettingsMenu getInstance() {
        if (instance == null) {
            instance = new SettingsMenu();
        }
        return instance;
    }

    private SettingsMenu() {
    }

    public static void setMode(byte b) {
        mode = b;
    }

    public final void buildMenu() {
        // Building is skipped while either menu exists, so a dialog is never stacked on itself.
        // close clears both fields so the next build can run.
        if (this.menu != null || this.helpMenu != null) {
            return;
        }
        switch (mode) {
            case 0:
                this.menu = new PagedMenu("游戏设置");
                this.menu.targetId = 16000;
                this.menu.getItem(0).targetId = 16001;
                this.menu.setLabels(0, "确定", "返回");
                TextLabel textLabel = new TextLabel(this.menu, DialogManager.screenWidth - 16, "4,6键选择开关");
                textLabel.color = 65280;
                this.menu.insertChild(0, textLabel);
                // Mode 0 has two on/off options, and their order matches the bytes of the GS
                // record and the checks in onEvent.
                this.choices = new ChoiceField[this.gameOptionNames.length];
                int length = this.choices.length;
                for (int i = 0; i < length; i++) {
                    this.choices[i] = new ChoiceField(DialogManager.root, GameScreen2.screenWidth - 30, this.gameOptionNames[i], this.onOff);
                    this.menu.insertChild(0, this.choices[i]);
                }
                // The record is keyed by player id plus "GS". It holds one byte per option, and
                // index 0 is "开" (on).
                byte[] loadBytes = ResourceLoader.loadBytes(new StringBuffer().append(Player.getInstance().id).append("GS").toString());
                if (loadBytes != null) {
                    int length2 = this.choices.length;
                    for (int i2 = 0; i2 < length2; i2++) {
                        // Saved bytes go straight into selectedIndex, so a record that onEvent
                        // wrote restores the dialog as it was left.
                        this.choices[i2].selectedIndex = loadBytes[i2];
                    }
                    return;
                }
                return;
            case 1:
                this.menu = new PagedMenu("显示设置");
                this.menu.targetId = 16000;
                this.menu.getItem(0).targetId = 16001;
                this.menu.setLabels(0, "确定", "返回");
                TextLabel textLabel2 = new TextLabel(this.menu, DialogManager.screenWidth - 16, "4,6键选择开关");
                textLabel2.color = 65280;
                this.menu.insertChild(0, textLabel2);
                this.choices = new ChoiceField[displayOptionNames.length];
                // Every display option but the last uses the on/off pair; the last slot is filled
                // separately below.
                int length3 = this.choices.length - 1;
                for (int i3 = 0; i3 < length3; i3++) {
                    this.choices[i3] = new ChoiceField(DialogManager.root, GameScreen2.screenWidth - 30, displayOptionNames[i3], this.onOff);
                    this.menu.insertChild(0, this.choices[i3]);
                }
                // the last option chooses manual or automatic attribute allocation
                int length4 = this.choices.length;
                String[] strArr = {"手动", "自动"};
                this.choices[length4 - 1] = new ChoiceField(DialogManager.root, GameScreen2.screenWidth - 30, displayOptionNames[length4 - 1], strArr);
                this.menu.insertChild(0, this.choices[length4 - 1]);
                byte[] loadBytes2 = ResourceLoader.loadBytes(new StringBuffer().append(Player.getInstance().id).append("DS").toString());
                if (loadBytes2 != null) {
                    // The loop bound here is the record's length, not the option count. onEvent
                    // writes one byte per option, six in all.
                    int length5 = loadBytes2.length;
                    for (int i4 = 0; i4 < length5; i4++) {
                        this.choices[i4].selectedIndex = loadBytes2[i4];
                    }
                    return;
                }
                return;
            case 2:
                this.menu = new PagedMenu("方向键位");
                this.menu.targetId = 16000;
                this.menu.getItem(0).targetId = 16001;
                this.menu.setLabels(0, "确定", "返回");
                this.notice = new TextLabel(GameScreen2.screenWidth - 30, "请注意，如果设置“2468键”为玩家移动的方向键或“5键”为攻击/确认键的话，原“2468键”或“5键”的技能键位就无法使用了。");
                ((Widget) this.notice).enabled = true;
                this.menu.insertChild(0, this.notice);
                this.choices = new ChoiceField[this.keyOptionNames.length];
                int length6 = this.choices.length;
                for (int i5 = 0; i5 < length6; i5++) {
                    this.choices[i5] = new ChoiceField(DialogManager.root, GameScreen2.screenWidth - 30, this.keyOptionNames[i5], this.keyOptionValues[i5]);
                    this.menu.insertChild(0, this.choices[i5]);
                }
                byte[] loadBytes3 = ResourceLoader.loadBytes("KEYSETUP");
                // The key record is global rather than per player. It is used only when it holds
                // exactly two bytes; otherwise the widgets keep their first value.
                if (loadBytes3 == null || loadBytes3.length != 2) {
                    return;
                }
                this.choices[0].selectedIndex = loadBytes3[0];
                this.choices[1].selectedIndex = loadBytes3[1];
                return;
            case 4:
                this.menu = new PagedMenu("方向键位");
                this.menu.targetId = 16000;
                this.menu.getItem(0).targetId = 16001;
                this.menu.setLabels(0, "确定", "返回");
                this.choices = new ChoiceField[1];
                this.choices[0] = new ChoiceField(DialogManager.root, GameScreen2.screenWidth - 30, "网络设置", new String[]{"CMWAP", "CMNET"});
                // There is no stored record to read in this mode. The current selection comes from
                // GameData.allowFriendRequests, and is index 0 when that flag is true.
                this.choices[0].selectedIndex = GameData.allowFriendRequests ? 0 : 1;
                this.menu.insertChild(0, this.choices[0]);
                TextLabel textLabel3 = new TextLabel(this.menu, DialogManager.screenWidth - 16, "4,6键切换设置");
                textLabel3.color = 65280;
                this.menu.insertChild(0, textLabel3);
                return;
            case 8:
                this.helpMenu = new PagedMenu("");
                this.helpMenu.targetId = 16000;
                this.helpMenu.getItem(0).targetId = 16001;
                this.helpMenu.setLabels(0, "确定", "返回");
                this.helpList = new ListPanel(DialogManager.root, DialogManager.screenWidth - 16, GameData.helpSectionNames);
                this.helpList.title = "帮 助";
                this.helpMenu.insertChild(0, this.helpList);
                // In the help modes menu and helpMenu point to the same dialog, so the rest of the
                // class can treat menu as the open one.
                this.menu = this.helpMenu;
                return;
            case 16:
                this.helpMenu = new PagedMenu(GameData.helpSectionNames[this.helpIndex]);
                this.helpMenu.targetId = 16000;
                this.helpMenu.getItem(0).targetId = 16001;
                this.helpMenu.setLabels(0, "", "返回");
                // The section text is wrapped to the dialog width minus 16 px, and each wrapped
                // line is added as its own block.
                String[] strArr2 = TextLabel.wrapText(GameData.gameIntroTexts[this.helpIndex], DialogManager.screenWidth - 16, DialogManager.font);
                int length7 = strArr2.length;
                for (int i6 = 0; i6 < length7; i6++) {
                    this.textLine = new TextLabel(this.helpMenu, DialogManager.screenWidth - 16, strArr2[i6]);
                    this.helpMenu.addBlock(this.textLine);
                }
                this.menu = this.helpMenu;
                return;
            default:
                return;
        }
    }

    public final void onEvent(Event event) {
        // Type 3 closes without saving. On a help page it instead rebuilds the section list and
        // reselects the section just read.
        if (event.type == 3) {
            if (mode == 16) {
                close();
                mode = 8;
                buildMenu();
                this.helpList.selectedIndex = this.helpIndex;
                return;
            }
            close();
        } else if (event.type == 2) {
            if (mode == 0) {
                byte[] bArr = new byte[this.gameOptionNames.length];
                int length = this.choices.length;
                for (int i = 0; i < length; i++) {
                    bArr[i] = (byte) this.choices[i].selectedIndex;
                }
                // Index 0 means on, so a stored 0 turns the flag on; loadSettings uses the same
                // mapping.
                GameData.showOtherPlayers = bArr[0] == 0;
                GameData.showNames = bArr[1] == 0;
                ResourceLoader.saveBytes(bArr, new StringBuffer().append(Player.getInstance().id).append("GS").toString());
            } else if (mode == 1) {
                byte[] bArr2 = new byte[displayOptionNames.length];
                String stringBuffer = new StringBuffer().append(Player.getInstance().id).append("DS").toString();
                int length2 = this.choices.length;
                for (int i2 = 0; i2 < length2; i2++) {
                    bArr2[i2] = (byte) this.choices[i2].selectedIndex;
                }
                // one bit per chat channel, starting at bit 1
                GameData.channelMask = 0;
                for (int i3 = 0; i3 < 5; i3++) {
                    // Bit i3 + 1 is set when channel option i3 is at index 1 (off), and bit 0
                    // stays clear. For example, choices 0,1,0,0,1 give 4 | 32 = 36.
                    GameData.channelMask |= bArr2[i3] << (1 + i3);
                }
                // The last byte holds the allocation choice, and index 1 selects automatic.
                GameData.autoAllocate = bArr2[displayOptionNames.length - 1] == 1;
                ResourceLoader.saveBytes(bArr2, stringBuffer);
                GameScreen2.engine.send(83886592);
            } else if (mode == 2) {
                byte[] bArr3 = new byte[this.keyOptionNames.length];
                bArr3[0] = (byte) this.choices[0].selectedIndex;
                bArr3[1] = (byte) this.choices[1].selectedIndex;
                ResourceLoader.saveBytes(bArr3, "KEYSETUP");
                // A nonzero selection, meaning the second value of each pair, sets the matching
                // GameData flag.
                GameData.allowTeamInvite = bArr3[0] != 0;
                GameData.allowDuel = bArr3[1] != 0;
            } else if (mode == 4) {
                byte[] bArr4 = new byte[1];
                bArr4[0] = (byte) this.choices[0].selectedIndex;
                ResourceLoader.saveBytes(bArr4, "CONNECT");
                // The flag is true for the first choice, the same mapping buildMenu uses to
                // preselect it.
                GameData.allowFriendRequests = bArr4[0] == 0;
            } else if (mode == 8) {
                // The selection has to be read before close, because close drops helpList.
                this.helpIndex = this.helpList.selectedIndex;
                close();
                mode = 16;
                buildMenu();
                return;
            } else if (mode == 16) {
                return;
            }
            close();
        }
    }

    public final void close() {
        if (this.menu != null) {
            this.menu.destroy();
        }
        // Both references are cleared even when they were already null, so buildMenu's early
        // return no longer applies.
        this.menu = null;
        this.choices = null;
        if (this.helpMenu != null) {
            this.helpMenu.destroy();
        }
        this.helpMenu = null;
        this.helpList = null;
    }

    public static void resetInstance() {
        // The next getInstance call builds a fresh object with no menu open, while the static mode
        // is kept.
        instance = null;
    }

    /**
     * Applies stored settings without building a dialog. The keys are the player id i in decimal
     * plus "DS" or "GS", as onEvent writes them.
     */
    public static void loadSettings(int i) {
        // Only the first five bytes and the last byte of the DS record are read. They yield the
        // same channelMask and autoAllocate values that onEvent computes when saving.
        byte[] loadBytes = ResourceLoader.loadBytes(new StringBuffer().append(i).append("DS").toString());
        if (loadBytes != null) {
            GameData.channelMask = 0;
            for (int i2 = 0; i2 < 5; i2++) {
                GameData.channelMask |= loadBytes[i2] << (1 + i2);
            }
            GameData.autoAllocate = loadBytes[displayOptionNames.length - 1] == 1;
        }
        byte[] loadBytes2 = ResourceLoader.loadBytes(new StringBuffer().append(i).append("GS").toString());
        if (loadBytes2 != null) {
            GameData.showOtherPlayers = loadBytes2[0] == 0;
            GameData.showNames = loadBytes2[1] == 0;
        }
    }
}
