/**
 * Drives the pet screens: an info page, a skill list with a select/forget option popup, a level
 * picker, a craftable-item list, a crafting page (with a second bag page for weapon crafts), a
 * learn-skill page and a typed "del" confirm for forgetting a skill. User events come in through
 * handleMessage, which either opens the next screen or sends a numbered request through
 * GameScreen2.engine. Request bodies are written by buildRequest and server replies are parsed by
 * handleResponse, which updates the static pet and opens the matching screen. Values picked in one
 * step are kept in static fields so the later buildRequest call can write them.
 */
public final class PetMenu {
    /**
     * Set from outside; openPetMenu refuses to open while it is null, and most handlers
     * dereference it without checking.
     */
    public static SkillInfo pet;
    private static PetMenu instance;
    /**
     * 1 or 2, set from minLevel in the crafting-details reply; 2 means a weapon has to be picked
     * from the bag before crafting. It is also written into the non-quantity craft request.
     */
    private static byte craftMode = 1;
    private PagedMenu forgetMenu;
    private TextInputField forgetInput;
    private PagedMenu infoMenu;
    private PagedMenu skillMenu;
    private OptionList optionList;
    private PagedMenu levelMenu;
    private ListPanel skillList;
    private ListPanel levelList;
    private PagedMenu craftListMenu;
    private ListPanel craftList;
    private PagedMenu craftMenu;
    private PagedMenu learnMenu;
    private TextInputField countInput;
    /**
     * Kept from the last learn-info reply so the learn request can write it after the learn page
     * is confirmed.
     */
    private static int learnSkillId;
    /**
     * Bag slot picked on the weapon-craft bag page, or -1 for none; closeCraftMenu puts it back to
     * -1.
     */
    private static int selectedWeaponSlot = -1;
    /**
     * Shown in bold on the weapon crafting page only when craftMode is 2; it changes once a weapon
     * is picked and is reset on close.
     */
    private static String weaponHint = "按右方向键进入背包选择合成所需的武器";
    private ListPanel bagList;
    private static int viewItemId = 0;
    /**
     * Copied from the skill list just before the forget request, because closeAll runs before that
     * request is built.
     */
    private static int forgetSkillIndex;
    /**
     * Quantity for the next craft request: taken from the count field for kind 3 entries and fixed
     * at 1 for all other kinds.
     */
    private static int craftCount = 0;

    private PetMenu() {}

    /**
     * Lazily creates the single instance; destroy clears it, so the next call builds a fresh one
     * with empty menu fields while the static pet and selection fields keep their values.
     */
    public static PetMenu getInstance() {
        if (instance == null) {
            instance = new PetMenu();
        }
        return instance;
    }

    public final void openPetMenu() {
        if (pet == null) {
            DialogManager.showAlert("你没有宠物");
            return;
        }
        showMainOptions();
    }

    /**
     * Type 2 is a confirm, handled per target id in onMenuConfirmed. Type 3 is a back/cancel that
     * closes only the menu whose id it carries, and closes every menu for any other id. The two
     * negative types come from the option popup.
     */
    public final void handleMessage(Event msg) {
        switch (msg.type) {
            case 2:
                onMenuConfirmed(msg.id);
                break;
            case 3:
                if (msg.id == 7009) {
                    closeForgetDialog();
                } else if (msg.id == 7004) {
                    closeLevelMenu();
                } else if (msg.id == 7005) {
                    closeCraftListMenu();
                } else if (msg.id == 7003) {
                    closeSkillMenu();
                } else if (msg.id == 7006) {
                    closeCraftMenu();
                } else {
                    closeAll();
                }
                break;
            case -1979841759:
                onOptionSelected(msg.id);
                break;
            case -1979841756:
                closeOptionList();
                break;
        }
    }

    /**
     * Each close method checks its own field for null, so this is safe to call whatever is open.
     */
    public final void closeAll() {
        closeCraftMenu();
        closeLearnMenu();
        closeOptionList();
        closeInfoMenu();
        closeCraftListMenu();
        closeSkillMenu();
        closeLevelMenu();
        closeForgetDialog();
    }

    public static void destroy() {
        instance = null;
    }

    /**
     * The id is the targetId given to the option popup, so it tells which screen opened it. The
     * popup is closed at the end on every path, including after the forget dialog or the level
     * menu has opened.
     */
    private void onOptionSelected(int i) {
        if (i == 7003) {
            // The popup row alone does not say which skill is meant, so the entry is looked up
            // again from the skill list selection.
            pet.currentEntry = pet.entries[skillList.selectedIndex];
            if (optionList.selectedIndex == 0) {
                // Only entries whose kind is not 0, 1 or 2 open the level picker. For other kinds
                // the first option does nothing here, which matches that option being disabled
                // when the popup was built.
                if (pet.currentEntry.kind != 2 && pet.currentEntry.kind != 1 && pet.currentEntry.kind != 0) {
                    closeOptionList();
                    showLevelMenu();
                }
            } else {
                showForgetDialog();
            }
        } else if (i == 7005) {
            if (optionList.selectedIndex == 0) {
                // "View" records the item id at the chosen row so buildRequest can send it.
                viewItemId = pet.currentEntry.values[craftList.selectedIndex];
                GameScreen2.engine.send(50334720);
            } else {
                int index = craftList.selectedIndex;
                // "Select" stores the chosen item value as the entry's cost, which the following
                // request writes through getCurrentCost.
                pet.currentEntry.cost = pet.currentEntry.values[index];
                GameScreen2.engine.send(50333184);
            }
        } else if (i == 7002) {
            if (optionList.selectedIndex == 0) {
                GameScreen2.engine.send(50333696);
            } else {
                GameScreen2.engine.send(50333952);
            }
        }
        closeOptionList();
    }

    private void showForgetDialog() {
        closeForgetDialog();
        forgetMenu = new PagedMenu();
        forgetMenu.targetId = 7009;
        // The prompt asks the user to type del; confirmForget compares the text exactly and
        // case-sensitively.
        forgetMenu.addChild2(new TextLabel("请输入del遗忘技能"));
        forgetMenu.setLabels(0, "确定", "返回");
        forgetInput = new TextInputField(forgetMenu, 100, (byte) 0);
        forgetMenu.addChild2(forgetInput);
        forgetMenu.offsetX = 0;
        forgetMenu.setHeight(108);
        // Centres the dialog vertically: with a screen height of 320 and height 108, y becomes
        // (320 - 108) / 2 = 106.
        forgetMenu.setY((DialogManager.screenHeight - forgetMenu.height) / 2);
    }

    private void closeForgetDialog() {
        if (forgetMenu != null) {
            forgetMenu.destroy();
            forgetMenu = null;
        }
    }

    private void confirmForget() {
        // Captured before validation, so a rejected input still overwrites the stored index.
        forgetSkillIndex = skillList.selectedIndex;
        String text;
        if ((text = forgetInput.text) == null) {
            DialogManager.showAlert("输入不正确");
            return;
        }
        if (!text.equals("del")) {
            DialogManager.showAlert("输入不正确");
            return;
        }
        // Every menu is closed before the request is sent. forgetSkillIndex was already saved, so
        // the request still has the index it needs.
        closeAll();
        GameScreen2.engine.send(50334464);
        DialogManager.dismissNotice();
        DialogManager.showAlert("你的宠物遗忘了该技能");
    }

    private void showLevelMenu() {
        closeLevelMenu();
        levelMenu = new PagedMenu();
        levelMenu.targetId = 7004;
        byte count;
        // One row per level. For example, maxLevel 3 gives rows for levels 1, 2 and 3. The chosen
        // row index plus one becomes the level at confirm time.
        String[] strings = new String[count = pet.currentEntry.maxLevel];
        for (int i = 0; i < count; i++) {
            strings[i] = new StringBuffer().append(i + 1).append("级技能").toString();
        }
        // The row index plus one becomes the level at confirm time. If maxLevel is 0 the list has
        // no rows.
        levelList = new ListPanel(levelMenu, 100, strings);
        levelMenu.addChild2(levelList);
        levelMenu.setLabels(0, "选择", "返回");
    }

    private void closeLevelMenu() {
        if (levelMenu != null) {
            levelMenu.destroy();
            levelMenu = null;
        }
    }

    private void showLearnMenu(byte skillId, String description, String condition) {
        // Saved before the page is rebuilt; buildRequest writes it as an int when the learn page
        // is confirmed with id 7007.
        learnSkillId = skillId;
        closeLearnMenu();
        learnMenu = new PagedMenu("宠物学习技能");
        learnMenu.targetId = 7007;
        learnMenu.addChild2(new TextLabel(DialogManager.screenWidth - 8, description));
        learnMenu.addChild2(new TextLabel(DialogManager.screenWidth - 8, condition));
        learnMenu.setLabels(0, "学习", "返回");
    }

    private void closeLearnMenu() {
        if (learnMenu != null) {
            learnMenu.destroy();
            learnMenu = null;
        }
    }

    private void showCraftMenu() {
        closeCraftMenu();
        // Weapon crafts (kinds 6 and 7) use the two-page layout instead. Every other kind gets
        // this single page.
        if (pet.currentEntry.kind != 6 && pet.currentEntry.kind != 7) {
            craftMenu = new PagedMenu("合成物品界面");
            craftMenu.targetId = 7006;
            // messages holds pairs of (name, amount)
            int count = pet.messages.size() >> 1;
            for (int n = 0; n < count; n++) {
                // Pairs whose amount byte is 0 are not listed. For example, with messages [a, 1,
                // b, 0] only "a*1" is shown.
                if (((Byte) pet.messages.elementAt((n * 2) + 1)).byteValue() != 0) {
                    craftMenu.addChild2(new TextLabel(
                            craftMenu, DialogManager.screenWidth - 8, (new StringBuffer()).append((String) pet.messages.elementAt(n * 2)).append("*1").toString()));
                }
            }
            // Only kind 3 lets the user choose a quantity. The field accepts at most 20, and
            // onMenuConfirmed rejects 0.
            if (pet.currentEntry.kind == 3) {
                craftMenu.addChild2(new TextLabel("请输入合成的数量"));
                countInput = new TextInputField(craftMenu, 100, (byte) 2);
                countInput.setMaxValue(20L);
                craftMenu.addChild2(countInput);
            }
            craftMenu.setLabels(0, "合成", "返回");
            return;
        }
        showWeaponCraftMenu();
    }

    /**
     * Page 0 lists the materials and page 1 shows the bag. This method does not close an existing
     * craft menu, so every caller closes it first.
     */
    private void showWeaponCraftMenu() {
        String[] strings = new String[]{"合成物品界面", "背包"};
        craftMenu = new PagedMenu(strings, DialogManager.screenWidth, DialogManager.screenHeight);
        craftMenu.targetId = 7006;
        int count = pet.messages.size() >> 1;
        for (int n1 = 0; n1 < count; n1++) {
            if (((Byte) pet.messages.elementAt((n1 * 2) + 1)).byteValue() != 0) {
                craftMenu.addChild2(new TextLabel(
                        craftMenu, DialogManager.screenWidth - 8, (new StringBuffer()).append((String) pet.messages.elementAt(n1 * 2)).append(" *1").toString()));
            }
        }
        // The hint is shown only for weapon crafts that need a weapon from the bag.
        if (craftMode == 2) {
            craftMenu.addBoldText(weaponHint);
        }
        // The bag view is placed as child 1 so it lands on the second page, which onMenuConfirmed
        // tells apart by currentIndex.
        bagList = PlayerInventoryUi.getInstance().getBag().attachView(craftMenu);
        craftMenu.insertChild(1, bagList);
        craftMenu.setLabels(0, "合成", "返回");
        // Labels are set per page: page 0 confirms a craft and page 1 confirms picking a bag slot.
        craftMenu.setLabels(1, "选择", "返回");
    }

    private void closeCraftMenu() {
        if (craftMenu != null) {
            craftMenu.destroy();
            craftMenu = null;
            // The weapon choice belongs to one craft session. Closing the menu clears it, so a new
            // craft starts with no weapon and the default hint.
            weaponHint = "按右方向键进入背包选择合成所需的武器";
            selectedWeaponSlot = -1;
        }
    }

    private void showInfoMenu() {
        closeInfoMenu();
        infoMenu = new PagedMenu("宠物信息");
        infoMenu.targetId = 7001;
        TextLabel nameLabel;
        (nameLabel = new TextLabel(infoMenu, pet.label)).centered = true;
        infoMenu.addChild2(nameLabel);
        infoMenu.addChild2(new TextLabel(infoMenu, (new StringBuffer()).append("等级").append(pet.flag).toString()));
        infoMenu.addChild2(new TextLabel(infoMenu,
                (new StringBuffer()).append("经验值：").append(pet.maxValue).append("/").append(pet.value).toString()));
        infoMenu.addChild2(new TextLabel(infoMenu,
                (new StringBuffer()).append("灵  力：").append(pet.range).append("/").append(pet.cost).toString()));
        infoMenu.addChild2(new TextLabel(infoMenu, (new StringBuffer()).append("忠诚度：").append(pet.count).append("/100").toString()));
        infoMenu.addChild2(new TextLabel(infoMenu, (new StringBuffer()).append("灵  魄：").append(pet.level).append("/100").toString()));
        infoMenu.addChild2(new TextLabel(infoMenu, "宠物已学习技能："));
        int length = pet.entries.length;
        for (int i = 0; i < length; i++) {
            // Skills with maxLevel 0 are left out of the list.
            if (pet.entries[i].maxLevel != 0) {
                infoMenu.addChild2(new TextLabel(infoMenu,
                        (new StringBuffer()).append(pet.entries[i].label).append(" 等级").append(pet.entries[i].maxLevel).toString()));
                infoMenu.addChild2(new TextLabel(infoMenu,
                        (new StringBuffer()).append("熟练度：").append(pet.entries[i].maxValue).append("/")
                        .append(pet.entries[i].value).toString()));
            }
        }
        TextLabel spacer;
        (spacer = new TextLabel(" ")).centered = true;
        infoMenu.addChild2(spacer);
        infoMenu.setLabels(0, null, "返回");
        infoMenu.alive = true;
    }

    private void closeInfoMenu() {
        if (infoMenu != null) {
            infoMenu.destroy();
        }
        // Cleared even when nothing was open, so a stale reference never survives.
        infoMenu = null;
    }

    private void showSkillMenu() {
        closeSkillMenu();
        skillMenu = new PagedMenu("宠物技能");
        skillMenu.targetId = 7003;
        skillMenu.addChild2(new TextLabel(skillMenu, pet.label));
        skillMenu.addChild2(new TextLabel(skillMenu, (new StringBuffer()).append("等级").append(pet.flag).toString()));
        skillMenu.addChild2(new TextLabel(skillMenu, "宠物技能："));
        // Row indices match positions in pet.entries; onOptionSelected and onMenuConfirmed index
        // entries directly with selectedIndex.
        skillList = new ListPanel(skillMenu, 100, pet.getEntryNames());
        skillMenu.addChild2(skillList);
        skillMenu.setLabels(0, "操作", "返回");
        skillMenu.alive = true;
    }

    private void closeSkillMenu() {
        if (skillMenu != null) {
            skillMenu.destroy();
        }
        skillMenu = null;
    }

    private void showCraftListMenu() {
        closeCraftListMenu();
        craftListMenu = new PagedMenu();
        craftListMenu.targetId = 7005;
        craftListMenu.addChild2(new TextLabel("可以合成的物品列表："));
        // Rows come from currentEntry.names, which must line up with currentEntry.values so that
        // craftList.selectedIndex finds the matching id or cost.
        craftList = new ListPanel(craftListMenu, DialogManager.screenWidth - 20, pet.currentEntry.names);
        craftListMenu.addChild2(craftList);
        craftListMenu.setLabels(0, "合成", "返回");
    }

    private void closeCraftListMenu() {
        if (craftListMenu != null) {
            craftListMenu.destroy();
            craftListMenu = null;
        }
    }

    /**
     * The id is the targetId of the menu that was confirmed. The forget, craft and learn branches
     * fall through to closeOptionList and then return. Only the skill page (7003) and the craft
     * list (7005) go on to open an option popup.
     */
    private void onMenuConfirmed(int i) {
        if (i == 7009) {
            confirmForget();
        } else if (i == 7004) {
            // Turns the zero-based row into a one-based level; row 2 stores level 3, which the
            // level request then writes.
            pet.currentEntry.setLevel(levelList.selectedIndex + 1);
            // Weapon-type entries send one extra request before the level request. The early
            // return leaves the option popup as it is.
            if (pet.currentEntry.kind == 6 || pet.currentEntry.kind == 7) {
                GameScreen2.engine.send(67109120);
            }
            GameScreen2.engine.send(50332928);
            return;
        } else if (i == 7006) {
            // Page 0 is the crafting page and page 1 is the bag page in the weapon layout. The
            // single-page layout is always page 0.
            if (craftMenu.currentIndex == 0) {
                if (pet.currentEntry.kind == 3) {
                    craftCount = countInput.getValue();
                } else {
                    craftCount = 1;
                }
                // The checks run in order and only the first failure is reported. For example,
                // craftCount 3 with damage 5 needs 15 spirit, so a range of 12 is refused before
                // the bag is checked.
                if (craftCount == 0) {
                    DialogManager.showAlert("请输入合成数量.");
                } else if (craftCount > pet.minLevel) {
                    DialogManager.showAlert("素材不足，无法合成");
                } else if (pet.count < 10) {
                    DialogManager.showAlert("宠物忠诚度太低，拒绝工作");
                } else if (craftCount * pet.damage > pet.range) {
                    DialogManager.showAlert("宠物灵力不够，无法合成");
                } else if (PlayerInventoryUi.getInstance().getBag().allIdsSet()) {
                    DialogManager.showAlert("背包已满，没有空位");
                } else {
                    if (pet.currentEntry.kind == 6 || pet.currentEntry.kind == 7) {
                        // For weapon crafts a minLevel whose remainder by 10 is 0 is refused. For
                        // example, 20 gives craftMode 2 but is rejected here, while 13 passes this
                        // check.
                        if (pet.minLevel % 10 == 0) {
                            DialogManager.showAlert("素材不足，无法合成");
                            return;
                        }
                        if (craftMode == 2 && selectedWeaponSlot == -1) {
                            DialogManager.showAlert("请选择合成所需的武器");
                            return;
                        }
                    }
                    GameScreen2.engine.send(50333440);
                }
            } else if (PlayerInventoryUi.getInstance().getBag().kindAt(bagList.selectedIndex) == 1) {
                // The close comes before the assignments because closeCraftMenu resets the slot
                // and the hint. Doing it afterwards would erase the choice.
                closeCraftMenu();
                selectedWeaponSlot = bagList.selectedIndex;
                weaponHint = "您已经选择了武器";
                showWeaponCraftMenu();
            }
        } else if (i == 7007) {
            GameScreen2.engine.send(50331904);
        }
        closeOptionList();
        String[] options;
        if (i == 7003) {
            // The entry is read from the array before the null test, so the array itself and a
            // valid selection are required here.
            pet.currentEntry = pet.entries[skillList.selectedIndex];
            if (pet.currentEntry == null) {
                return;
            }
            // Kind 0 entries get no popup at all. The disable check further down still lists kind
            // 0 but only matters for kinds 1 and 2.
            if (pet.currentEntry.kind == 0) {
                return;
            }
            options = new String[]{"选择", "遗忘"};
        } else {
            if (i != 7005) {
                return;
            }
            options = new String[]{"查看", "选择"};
        }
        optionList = new OptionList(options);
        // Reusing the menu id as the popup target lets onOptionSelected tell which screen the
        // choice belongs to.
        optionList.targetId = i;
        optionList.alive = true;
        if (i == 7003) {
            if (pet.currentEntry.kind == 2 || pet.currentEntry.kind == 1 || pet.currentEntry.kind == 0) {
                optionList.disableItem((byte) 0);
            }
        }
    }

    /**
     * Target 7002 sends the choice to the info/skill branch of onOptionSelected.
     */
    private void showMainOptions() {
        closeOptionList();
        String[] strings = new String[]{"宠物信息", "宠物技能"};
        optionList = new OptionList(strings);
        optionList.targetId = 7002;
        optionList.alive = true;
        optionList.offsetX = 100;
        optionList.setY(70);
    }

    private void closeOptionList() {
        if (optionList != null) {
            optionList.destroy();
        }
        optionList = null;
    }

    // Handles a server response for the given request id.
    public static void handleResponse(int i, byte[] bytes) {
        // Any pending notice is dismissed before parsing, whatever the response id.
        DialogManager.dismissNotice();
        PacketBuffer reader = new PacketBuffer(bytes);
        switch (i) {
            case 50332032:
                pet.type = reader.readByte();
                // The stored type is made zero-based here and used directly as an index into
                // beastNames. The skill-list reply instead keeps it as received and subtracts one
                // when indexing.
                pet.type--;
                pet.flag = reader.readByte();
                pet.value = reader.readInt();
                pet.maxValue = reader.readInt();
                pet.cost = reader.readShort();
                pet.range = reader.readShort();
                pet.level = reader.readByte();
                pet.count = reader.readByte();
                // The name string still has to be read to move the reader forward, even though the
                // next line replaces it.
                pet.label = reader.readUTF2();
                pet.label = GameData.beastNames[pet.type];
                // Four skill slots follow, each an id byte, a byte and two ints. The id also
                // indexes the name and type tables.
                for (byte b = 0; b < 4; b++) {
                    byte skillId = reader.readByte();
                    pet.addEntry(b, skillId, GameData.professionNames[skillId], reader.readByte(), reader.readInt(),
                            reader.readInt(), GameData.skillTypes[skillId]);
                }
                getInstance().showInfoMenu();
                break;
            case 50332288:
                if (reader.readByte() == 1) {
                    DialogManager.showAlert("宠物学习技能成功。");
                } else {
                    DialogManager.showAlert("学习条件不足或已学习。");
                }
                break;
            case 50332544:
                break;
            case 50332800:
                break;
            case 50333056:
                // Feeding result: 1 refreshes the bag and the stats and reports them, 4 and 5 show
                // fixed alerts, and any other code shows nothing.
                switch (reader.readByte()) {
                    case 1: {
                        PlayerInventoryUi.getInstance().refreshBag();
                        pet.flag = reader.readByte();
                        pet.value = reader.readInt();
                        pet.maxValue = reader.readInt();
                        pet.cost = reader.readShort();
                        pet.range = reader.readShort();
                        pet.level = reader.readByte();
                        pet.count = reader.readByte();
                        StringBuffer stringBuffer = new StringBuffer(4);
                        stringBuffer.append("您的宠物当前的灵魄为").append(pet.level).append(",").append("忠诚度为").append(pet.count).append(",").append("经验为").append(pet.maxValue).append(",").append("灵力为").append(pet.range);
                        DialogManager.showAlert(stringBuffer.toString());
                        break;
                    }
                    case 4:
                        DialogManager.showAlert("您的宠物灵魄已经达到85,无法继续喂食");
                        break;
                    case 5:
                        DialogManager.showAlert("非法食物");
                        break;
                }
                break;
            case 50333312: {
                byte count = reader.readByte();
                // The option count is zeroed first so the new list replaces the old one instead of
                // appending to it.
                pet.currentEntry.optionCount = 0;
                for (int n = 0; n < count; n++) {
                    pet.addOption(reader.readShort(), reader.readUTF2());
                }
                getInstance().showCraftListMenu();
                break;
            }
            case 50333568:
                pet.resetMessages();
                for (int n = 0; n < 4; n++) {
                    byte index;
                    // Positive indices are made zero-based, while 0 and negative values are kept
                    // as they are. For example, 3 is stored as 2 and 0 stays 0.
                    if ((index = reader.readByte()) > 0) {
                        index--;
                    }
                    pet.addMessage(index, reader.readUTF2());
                }
                pet.minLevel = reader.readByte();
                // Integer division decides the mode: 7 / 10 is 0, giving mode 1, and 15 / 10 is 1,
                // giving mode 2. The remainder is checked later in onMenuConfirmed.
                if (pet.minLevel / 10 > 0) {
                    craftMode = 2;
                } else {
                    craftMode = 1;
                }
                pet.range = reader.readShort();
                pet.damage = reader.readShort();
                pet.count = reader.readByte();
                // range, damage and count are refreshed just before the page opens, so the craft
                // checks use the values from this reply.
                getInstance().showCraftMenu();
                break;
            case 50333824:
                pet.maxLevel = reader.readByte();
                // The string and byte are read in both branches to keep the reader aligned. Only a
                // non-negative result stores the byte into minLevel.
                if (pet.maxLevel == -1) {
                    reader.readUTF2();
                    reader.readByte();
                } else {
                    reader.readUTF2();
                    pet.minLevel = reader.readByte();
                }
                if (pet.maxLevel == 0) {
                    DialogManager.showAlert("合成失败，请检查背包或宠物灵力值");
                } else if (pet.maxLevel == -1) {
                    getInstance().closeCraftMenu();
                    getInstance().showWeaponCraftMenu();
                    DialogManager.showAlert("请选择合适的武器");
                } else {
                    // On success the craftable list is reopened and the craft menu is closed, and
                    // a further request is sent.
                    GameScreen2.engine.send(67109120);
                    getInstance().showCraftListMenu();
                    getInstance().closeCraftMenu();
                    DialogManager.showAlert("合成成功");
                }
                break;
            case 50334080:
                pet.type = reader.readByte();
                pet.label = GameData.beastNames[pet.type - 1];
                pet.flag = reader.readByte();
                for (byte b = 0; b < 4; b++) {
                    byte skillId = reader.readByte();
                    byte skillLevel = reader.readByte();
                    pet.addEntry(b, skillId, GameData.professionNames[skillId], skillLevel, 0, 0, GameData.skillTypes[skillId]);
                }
                getInstance().showSkillMenu();
                break;
            case 50334336: {
                byte result = reader.readByte();
                String msg = "失败！";
                // Result 1 builds a gain message from the item name, an optional extra text when
                // non-empty, the proficiency gained and a level-up note when the last byte is 1.
                // Failure codes without a case keep just the failure prefix.
                if (result == 1) {
                    msg = (new StringBuffer()).append("您获得了：").append(reader.readUTF2()).append("，").toString();
                    String extra;
                    if ((extra = reader.readUTF2()).length() != 0) {
                        msg = (new StringBuffer()).append(msg).append(extra).append("，").toString();
                    }
                    msg = (new StringBuffer()).append(msg).append(reader.readByte()).append("熟练度。").toString();
                    if (reader.readByte() == 1) {
                        msg = (new StringBuffer()).append(msg).append("宠物技能升级。").toString();
                    }
                } else {
                    switch (result) {
                        case -1:
                            msg = (new StringBuffer()).append(msg).append("物品不存在或已经被别人采集走！").toString();
                            break;
                        case 2:
                            msg = (new StringBuffer()).append(msg).append("您的宠物的采集技能级别太低！").toString();
                            break;
                        case 3:
                            msg = (new StringBuffer()).append(msg).append("您的宠物灵力太低！").toString();
                            break;
                        case 4:
                            msg = (new StringBuffer()).append(msg).append("您的背包已满！").toString();
                            break;
                        case 5:
                            msg = (new StringBuffer()).append(msg).append("您的宠物没有学习采矿技能！").toString();
                            break;
                        case 6:
                            msg = (new StringBuffer()).append(msg).append("您的宠物没有学习采集技能！").toString();
                            break;
                        case 7:
                            msg = (new StringBuffer()).append(msg).append("您还没有宠物！").toString();
                            break;
                        case 8:
                            msg = (new StringBuffer()).append(msg).append("您的宠物忠诚太低！").toString();
                            break;
                    }
                }
                if (msg.length() > 0) {
                    System.out.println((new StringBuffer()).append("CHAT:").append(msg).toString());
                    // The message goes into chat history on channel 7 as well as to standard
                    // output.
                    ChatManager.addHistory((byte) 7, msg);
                }
                break;
            }
            case 155189376: {
                byte skillId = reader.readByte();
                String string = reader.readUTF2();
                int n = reader.readInt();
                String str = reader.readUTF2();
                byte b3 = reader.readByte();
                String msg;
                // The condition text depends on item count b3 and money n. For example, b3 2 and n
                // 0 gives only the item times 2, and b3 0 with n 0 gives none.
                if (b3 != 0) {
                    if (n == 0) {
                        msg = (new StringBuffer()).append("学习条件：").append(str).append("×").append(b3).append("。").toString();
                    } else {
                        msg = (new StringBuffer()).append("学习条件：").append(str).append("×").append(b3).append("，").append("金钱").append(n).append("。").toString();
                    }
                } else if (n == 0) {
                    msg = "学习条件：无。";
                } else {
                    msg = (new StringBuffer()).append("学习条件：金钱").append(n).append("。").toString();
                }
                getInstance().showLearnMenu(skillId, string, msg);
                break;
            }
        }
    }

    // Builds the request payload for the given request id.
    public static byte[] buildRequest(int n) {
        PacketBuffer writer = new PacketBuffer();
        // The body layout depends on the request id. Ids without a case send an empty body.
        switch (n) {
            case 50331904:
                writer.writeInt(learnSkillId);
                break;
            case 50332672: {
                PlayerInventoryUi bagUi = PlayerInventoryUi.getInstance();
                // Writes the id held in the bag slot currently selected in the inventory UI.
                writer.writeShort(bagUi.getBag().idAt(bagUi.selectedSlot));
                break;
            }
            case 50332928:
                writer.writeInt((int) pet.getCurrentId());
                writer.writeByte(pet.currentEntry.level);
                break;
            case 50333184:
                writer.writeInt((int) pet.getCurrentId());
                writer.writeByte(pet.currentEntry.level);
                // Same layout as the level request, plus the cost chosen from the craftable list.
                writer.writeShort(pet.getCurrentCost());
                break;
            case 50333440:
                // Kind 3 writes a quantity layout with craftCount from the count field. Other
                // kinds write the craft mode and the chosen weapon slot, which is -1 when no
                // weapon was picked.
                if (pet.currentEntry.kind == 3) {
                    writer.writeByte(pet.currentEntry.kind);
                    writer.writeShort(pet.currentEntry.cost);
                    writer.writeInt(1);
                    writer.writeInt(craftCount);
                    System.out.println((new StringBuffer()).append("合成了").append(craftCount).toString());
                    writer.writeInt(0);
                } else {
                    writer.writeByte(pet.currentEntry.kind);
                    writer.writeShort(pet.currentEntry.cost);
                    writer.writeByte(craftMode);
                    writer.writeInt(1);
                    writer.writeInt(selectedWeaponSlot);
                }
                break;
            case 50334208:
                writer.writeInt(EntityManager.target.id);
                break;
            case 50334464:
                // Written from the index captured in confirmForget, because the skill list has
                // already been closed by then.
                writer.writeInt(forgetSkillIndex);
                break;
            case 50334720:
                writer.writeInt(viewItemId);
                break;
        }
        return writer.toByteArray();
    }
}
