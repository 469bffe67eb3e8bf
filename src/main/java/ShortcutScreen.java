/**
 * Singleton that serves two screens chosen by the static mode: the skill tree (mode 0) and a
 * three-page menu for binding skills or potions to eight number keys (mode 1). The same skill data
 * packet feeds both; it fills the tree nodes, points and the three extra slot flags, then either
 * opens the tree screen or builds the menu. In the menu, confirming a choice on the skills page
 * binds it through Player.defineKey2 to the key picked on the first page, and backing out of the
 * first page saves the bindings under the player's "<id>SC" key and tears the instance down. The
 * upgrade result packet commits or reverts the tree's pending changes, and buildPacket sends node
 * levels and points for an upgrade request.
 */
public final class ShortcutScreen
{
    private static ShortcutScreen instance = null;
    /**
     * Read by the constructor, buildMenu, handleEvent and handlePacket, so it has to be set before
     * the instance is created and before skill data arrives.
     */
    public static byte mode = 0;
    public SkillTreeScreen skillBook = null;
    public PagedMenu shortcutMenu = null;
    public ListPanel numberMenu = null;
    public ListPanel skillMenu = null;
    public TextLabel descriptionPanel = null;
    /**
     * Set from the low three bits of the skill data packet's flags byte; canUseSlot uses them to
     * allow the potion entries 15, 16 and 17.
     */
    public static boolean extraSlotOne = true;
    public static boolean extraSlotTwo = true;
    public static boolean extraSlotThree = true;

    public static ShortcutScreen getInstance()
    {
        if (instance == null)
        {
            instance = new ShortcutScreen();
        }
        return instance;
    }

    private ShortcutScreen()
    {
        skillBook = new SkillTreeScreen(DialogManager.root, Player.getInstance().grade);
        skillBook.mode = 0;
        ((Widget) skillBook).focused = true;
        // In the key-binding menu the tree is kept only for its data (unlock checks, commit and
        // revert), so it is marked not alive.
        if (mode == 1)
        {
            ((Widget) skillBook).alive = false;
        }
    }

    private void buildMenu()
    {
        // Returning here means a second skill data packet leaves an existing menu as it is, and
        // mode 0 never builds one.
        if (shortcutMenu != null)
        {
            return;
        }
        if (mode == 0)
        {
            return;
        }


        String[] topLabels = {
            "当前快捷键",
            "技能",
            "描述"
        };
        shortcutMenu = new PagedMenu(topLabels, GameScreen2.screenWidth, GameScreen2.screenHeight);
        shortcutMenu.targetId = 11000;
        shortcutMenu.setLabels(0, "", "返回");
        shortcutMenu.setLabels(1, "设置成快捷键", "返回");
        shortcutMenu.setLabels(2, "", "返回");
        shortcutMenu.getItem(0).targetId = 11001;
        shortcutMenu.getItem(1).targetId = 11002;
        shortcutMenu.getItem(2).targetId = 11003;
        // Key bindings are stored per player under "<id>SC"
        Player.skillKeys = ResourceLoader.loadBytes(String.valueOf(String.valueOf(new StringBuffer().append(Player.getInstance().id).append("SC"))));
        // A missing or wrongly sized record is replaced by eight slots of -1, meaning no binding.
        if (Player.skillKeys == null || Player.skillKeys.length != 8)
        {
            Player.skillKeys = new byte[8];
            for (int i = 0; i < 8; i++)
            {
                Player.skillKeys[i] = -1;
            }
        }
        String[] keyList = new String[8];
        int keyListLength = keyList.length;
        for (int i = 0; i < keyListLength; i++)
        {
            keyList[i] = String.valueOf(new StringBuffer().append("数字键").append(i + 1).append(" "));
            // A stored value of 0 to 14 names a skill of the player's skillSet, 15 or more a
            // potion; for example 16 shows potionInfo[1][0], and a skillSet outside 1 to 4 shows
            // an empty name.
            if (Player.skillKeys[i] >= 0)
            {
                String name;
                String[] array = null;
                // Slots from 15 upward refer to potions rather than skills
                if (Player.skillKeys[i] >= 15)
                {
                    name = GameData.potionInfo[Player.skillKeys[i] - 15][0];
                }
                else
                {
                    switch (Player.getInstance().skillSet)
                    {
                        case 1:
                            array = GameData.swordSkillNames;
                            break;
                        case 2:
                            array = GameData.lightningSkillNames;
                            break;
                        case 3:
                            array = GameData.healSkillNames;
                            break;
                        case 4:
                            array = GameData.poisonSkillNames;
                            break;
                        default:
                            break;
                    }
                    if (array == null)
                    {
                        name = "";
                    }
                    else
                    {
                        name = array[Player.skillKeys[i]];
                    }
                }
                keyList[i] = String.valueOf(new StringBuffer().append(keyList[i]).append(name));
            }
        }
        numberMenu = new ListPanel(DialogManager.root, 150, keyList);
        // Entries 0 to 14 hold skills and 15 upward potions, so a list index matches the stored
        // key value; potions fill potionInfo.length - 1 entries, so with four potion rows entries
        // 15 to 17 are used.
        String[] skillList = new String[18];
        String[] sourceNames;
        switch (Player.getInstance().skillSet)
        {
            case 1:
                sourceNames = GameData.swordSkillNames;
                break;
            case 2:
                sourceNames = GameData.lightningSkillNames;
                break;
            case 3:
                sourceNames = GameData.healSkillNames;
                break;
            case 4:
                sourceNames = GameData.poisonSkillNames;
                break;
            // Any other skillSet stops here, leaving skillMenu and descriptionPanel null and no
            // pages filled.
            default:
                return;
        }
        int sourceCount = sourceNames.length;
        for (int i = 0; i < sourceCount; i++)
        {
            skillList[i] = sourceNames[i];
        }
        int potionCount = GameData.potionInfo.length - 1;
        for (int j = 0; j < potionCount; j++)
        {
            skillList[15 + j] = GameData.potionInfo[j][0];
        }
        skillMenu = new ListPanel(DialogManager.root, 150, skillList);
        skillMenu.targetId = 11004;
        // The panel starts with the text used for list index 0, which matches the skill list's
        // initial selection shown in handleEvent.
        descriptionPanel = new TextLabel(150, GameData.potionInfo[3][1]);
        shortcutMenu.getItem(2).title = skillMenu.getSelectedText();
        // Pages 0, 1 and 2 receive the key list, the skill list and the description, matching the
        // labels set above.
        shortcutMenu.insertChild(0, numberMenu);
        shortcutMenu.insertChild(1, skillMenu);
        shortcutMenu.insertChild(2, descriptionPanel);
    }

    public final void handleEvent(Event msg)
    {
        // Events are acted on only in menu mode; in mode 0 they are dropped.
        if (mode == 1)
        {
            switch (msg.type)
            {
                case 2:
                    if (msg.id == 11002)
                    {
                        int skillSlot = skillMenu.selectedIndex;
                        int keyIndex = numberMenu.selectedIndex;
                        // An entry that cannot be used leaves the binding unchanged and the menu
                        // stays on the skills page.
                        if (canUseSlot(skillSlot))
                        {
                            Player.defineKey2(keyIndex, skillSlot);
                            String labelText = String.valueOf(new StringBuffer().append("数字键").append(keyIndex + 1).append(" ").append(skillMenu.getSelectedText()));
                            numberMenu.setItemText(keyIndex, labelText);
                            // After binding, the menu returns to the key list so the new label is
                            // visible.
                            shortcutMenu.selectPrevious();
                        }
                        return;
                    }
                    if (msg.id == 11001)
                    {
                        // Confirming a key on the first page moves on to the skills page.
                        shortcutMenu.selectNext();
                    }
                    return;
                case 3:
                    switch (msg.id)
                    {
                        case 11002:
                        case 11003:
                            // Backing out of the skills or description page goes back one page.
                            shortcutMenu.selectPrevious();
                            break;
                        case 11001:
                        {
                            // The keys are saved under the same "<id>SC" key that buildMenu
                            // loads from.
                            String storageKey = new StringBuffer().append(Player.getInstance().id).append("SC").toString();
                            ResourceLoader.saveBytes(Player.skillKeys, storageKey);
                            // Leaving the first page ends the screen: saving happens first, then
                            // everything is destroyed and the singleton dropped.
                            resetState();
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                case 889036832:
                {
                    int selectedIndex = skillMenu.selectedIndex;
                    String labelText = null;
                    // Index 0 shows potionInfo[3][1]; 1 to 14 join the two lines of the
                    // skillSet's skill description; 15 upward use the potion's own text.
                    if (selectedIndex == 0)
                    {
                        labelText = GameData.potionInfo[3][1];
                    }
                    else
                    {
                        if (selectedIndex < 15)
                        {
                            // skillSet is 1-based, so for skillSet 2 and index 3 the text is
                            // skillDescriptions[1][3][0], a newline, then
                            // skillDescriptions[1][3][1].
                            labelText = String.valueOf(new StringBuffer().append(GameData.skillDescriptions[Player.getInstance().skillSet - 1][selectedIndex][0]).append("\n").append(GameData.skillDescriptions[Player.getInstance().skillSet - 1][selectedIndex][1]));
                        }
                        else
                        {
                            labelText = GameData.potionInfo[selectedIndex - 15][1];
                        }
                    }
                    descriptionPanel.setText(labelText);
                    shortcutMenu.getItem(2).title = skillMenu.getSelectedText();
                    // An entry that cannot be bound hides the confirm label on the skills page.
                    if (canUseSlot(selectedIndex))
                    {
                        shortcutMenu.setLabels(1, "设置成快捷键", "返回");
                    }
                    else
                    {
                        shortcutMenu.setLabels(1, "", "返回");
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Index 0 is always allowed; 1 to 14 need skill data, an unlocked node and a first data value
     * other than 1 or 2; 15 to 17 follow the extra slot flags (16 maps to case 1, extraSlotTwo);
     * anything from 18 up is refused.
     */
    private boolean canUseSlot(int slotIndex)
    {
        if (slotIndex == 0)
        {
            return true;
        }
        if (slotIndex < 15)
        {
            if (slotIndex == 0)
            {
                return true;
            }
            short[] skillInfo = Player.getSkillData(Player.getInstance().skillSet, slotIndex);
            if (skillInfo == null)
            {
                return false;
            }
            if (!skillBook.isNodeUnlocked(slotIndex) || skillInfo[0] == 2 || skillInfo[0] == 1)
            {
                return false;
            }
            return true;
        }
        switch (slotIndex - 15)
        {
            case 0:
                return extraSlotOne;
            case 1:
                return extraSlotTwo;
            case 2:
                return extraSlotThree;
            default:
                return false;
        }
    }

    private void resetState()
    {
        // The singleton is dropped first, so a later getInstance builds a new screen with a fresh
        // skill tree.
        instance = null;
        if (shortcutMenu != null)
        {
            shortcutMenu.destroy();
        }
        if (skillBook != null)
        {
            skillBook.destroy();
        }
        skillBook = null;
        shortcutMenu = null;
        numberMenu = null;
        skillMenu = null;
        descriptionPanel = null;
    }

    public static void clearInstance()
    {
        if (instance != null)
        {
            instance.resetState();
        }
    }

    public static void handlePacket(int packetId, byte[] data)
    {
        PacketBuffer buf = new PacketBuffer(data);
        switch (packetId)
        {
            case 117441152:
            {
                // A result of 1 commits the tree's pending changes; any other value reverts them,
                // and an alert reports either outcome.
                int result = buf.readByte();
                String message = null;
                if (result == 1)
                {
                    message = "升级技能成功！";
                    getInstance().skillBook.commitChanges();
                }
                else
                {
                    message = "升级技能失败！";
                    getInstance().skillBook.revertChanges();
                }
                DialogManager.showAlert(message);
                break;
            }
            case 117440896:
            {
                int classIndex = Player.getInstance().skillSet - 1;
                SkillTreeScreen tree = getInstance().skillBook;
                // Java evaluates arguments left to right, so each node takes four bytes, then the
                // fifth byte passed last: five bytes per node, 70 in all, before the points short
                // and the flags byte.
                for (int i = 0; i < 14; i++)
                {
                    tree.addNode(i, SkillTreeScreen.pathOffsetsB[classIndex][i], buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(), SkillTreeScreen.pathOffsetsA[classIndex][i], buf.readByte());
                }
                byte[] nodeLevels = tree.getNodeLevels();
                // The player's levels are replaced only when the tree reports exactly 14.
                if (nodeLevels.length == 14)
                {
                    Player.skillLevels = nodeLevels;
                }
                int points = buf.readShort();
                tree.setPoints(points);
                tree.savePoints();
                int flags = buf.readByte();
                // Each bit enables one potion slot; a flags value of 6 turns on slots one and two
                // and leaves slot three off.
                extraSlotOne = (flags & 4) != 0;
                extraSlotTwo = (flags & 2) != 0;
                extraSlotThree = (flags & 1) != 0;
                // Mode 0 lays out the tree, closes the game menu and switches to screen state 12;
                // mode 1 builds the key-binding menu instead.
                if (mode == 0)
                {
                    tree.layoutNodes();
                    GameScreen.getInstance().closeMenu();
                    GameScreen2.instance.setState((byte) 12);
                }
                else
                {
                    getInstance().buildMenu();
                }
                break;
            }
            default:
                break;
        }
    }

    public static byte[] buildPacket(int packetId)
    {
        PacketBuffer buf = new PacketBuffer();
        switch (packetId)
        {
            case 117441024:
            {
                // The payload is each node level as one byte in node order, followed by the points
                // value written as a byte.
                byte[] levels = getInstance().skillBook.getNodeLevels();
                int i = 0;
                int levelsLength = levels.length;
                while (i < levelsLength)
                {
                    byte level = levels[i];
                    buf.writeByte(level);
                    i++;
                }
                buf.writeByte(getInstance().skillBook.points);
                break;
            }
            default:
                break;
        }
        return buf.toByteArray();
    }

    public final void close()
    {
        // The tree is destroyed here and cleared, so resetState finds it null and does not destroy
        // it again before the screen returns to state 3.
        if (skillBook != null)
        {
            skillBook.destroy();
            skillBook = null;
        }
        resetState();
        GameScreen2.instance.setState((byte) 3);
    }
}
