/*
 * Keeps an ordered Vector of SkillSlot objects and shows them as a selectable skill tree, either
 * on a 5-by-5 grid with parent connectors (mode 0) or as two rows of nine (mode 1). Slots are
 * added first, then sprites and mode are set, then setPosition runs relayout. relayout places
 * every slot, resolves each parent by position, builds connector records and calls refreshStates
 * to recompute unlock flags. increaseLevel and decreaseLevel move single points between the pool
 * and the selected slot. savePoints or backupPoints take a snapshot that restorePoints and
 * canRevert compare against.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SkillPanel extends GridCell {
    /**
     * 技能面板连接结构
     */
    public static short[][] slotLinks = {
            {1, 2,
            7, 6, 11, 16, 12, 8,
            19, 18, 17, 13,
            0, 5},
            {6, 11,
            16, 21, 15, 8, 13, 18,
            23, 19, 5, 7,
            12, 17},
            {7, 12,
            22, 16, 15, 21, 8, 23,
            18, 13, 19, 5,
            10, 17},
            {7, 12, 11,
            17, 22, 21, 8,
            13, 18, 23, 24,
            9, 14, 6}
    };

    /**
     * 与连接结构对应的数值表
     */
    public static byte[][] slotKinds = {
            {28, 12, 14, 3, 0, 15, 11, 10, 23, 13, 30, 34, 19, 35},
            {34, 22, 24, 10, 19, 8, 9, 2, 1, 33, 31, 17, 23, 27},
            {35, 7, 30, 33, 25, 4, 20, 18, 34, 32, 27, 10, 13, 3},
            {21, 29, 20, 26, 28, 18, 15, 34, 11, 5, 17, 3, 24, 32}
    };
    /**
     * gridWidth and gridHeight are the side of one slot box (spacing - 1), and cellWidth and
     * cellHeight are the pitch of one cell of the 5-by-5 grid. level is the hero level that
     * requiredHeroLevel is compared with.
     */
    private int gridWidth = 0,
            gridHeight = 0,
    cellWidth = 0, //每个格子的宽
    cellHeight = 0, //每个格子的高
    level = 0;
    /**
     * slots keeps insertion order, and parentIndex values refer to positions in it. links holds
     * one short[3] per parent link as x, y and iconSprite frame, and is rebuilt on each relayout.
     */
    private Vector slots = new Vector(),
            links = new Vector();
    /**
     * Reassigned at the start of each walk over slots or links, so one walk must finish before
     * another method starts its own.
     */
    private Enumeration enumerator = null;
    private Frame iconSprite = null;
    /**
     * getSelectedIndex and getNeighbor read this without a null check. relayout sets it when a
     * root exists, or always in mode 1.
     */
    private SkillSlot selected = null;
    private Frame nodeSprite = null;
    public short points = 0; //属性点
    /**
     * Scales 18 by refWidth/176 in integer math; with refWidth 240 it is 4320/176 = 24, which the
     * constructor then raises to 25.
     */
    private byte mode = 0,
        //排列方式
        spacing = (byte) (18 * GridCell.refWidth / 176);
    /**
     * Point total at the last savePoints or backupPoints.
     */
    private short savedPoints = 0;

    /**
     * With uiStyle 2, icons and lock overlays shift 4 pixels inward and paintLinks adds
     * double-line connectors.
     */
    private static final byte iconInset = Game.uiStyle == 2 ? (byte) 4 : (byte) 0;

    /**
     * The slot layout waits for setPosition; level is only read by refreshStates.
     */
    public SkillPanel(int x, int y, int w, int h, int level) {
        super(x, y, w, h);
        this.level = level;

        // Only sizes above 18 grow by one pixel, so 18 stays 18 and 24 becomes 25.
        if (spacing > 18) {
            spacing++;
        }
    }

    /**
     * Arguments map onto SkillSlot by position: group becomes the icon frame and leafindex the
     * starting level. kind stays 0, so increaseLevel refuses this slot at any non-negative level.
     */
    public final void addSlot(int slotindex, byte group, int leafindex, int requiredLevel, int parentIndex, int requiredHeroLevel, int gridIndex) {
        SkillSlot slot = new SkillSlot(this, slotindex, group, leafindex, parentIndex, requiredLevel, requiredHeroLevel, gridIndex);
        slots.addElement(slot);
    }

    /**
     * Same as addSlot, but kind sets the level cap used by increaseLevel and getSelectedMax.
     */
    public final void addSlotWithKind(int slotindex, byte group, int leafindex, int requiredLevel, int parentIndex, int requiredHeroLevel, int gridIndex, byte kind) {
        SkillSlot slot = new SkillSlot(this, slotindex, group, leafindex, parentIndex, requiredLevel, requiredHeroLevel, gridIndex, kind);
        slots.addElement(slot);
    }

    /**
     * relayout resolves parents by position, so inserting ahead of existing slots changes which
     * slot their parentIndex names.
     */
    public final void insertSlot(int position, int slotindex, byte group, int leafindex, int requiredLevel, int parentIndex, int requiredHeroLevel, int gridIndex) {
        SkillSlot slot = new SkillSlot(this, slotindex, group, leafindex, parentIndex, requiredLevel, requiredHeroLevel, gridIndex);
        slots.insertElementAt(slot, position);
    }

    /**
     * A null sprite is ignored and the previous one kept. relayout reads its frame size for each
     * link with offset -1, 1 or 5, so it must be set before setPosition.
     */
    public final void setIconSprite(Frame iconSprite) {
        if (iconSprite != null) {
            this.iconSprite = iconSprite;
        }
    }

    /**
     * Negative totals are ignored; values above 32767 wrap when cast to short.
     */
    public final void setPoints(int pts) {
        if (pts < 0) {
            return;
        }
        this.points = (short) pts;
    }

    /**
     * Snapshots only the point pool; backupPoints also snapshots slot levels.
     */
    public final void savePoints() {
        savedPoints = points;
    }

    /**
     * 获取选中技能的等级
     */
    public final int getSelectedLevel() {
        if (selected == null) {
            return 0;
        }
        return selected.level;
    }

    /**
     * 获取选中技能的最大等级
     */
    public final int getSelectedMax() {
        if (selected == null) {
            return 0;
        }
        // kind serves as the level cap.
        return selected.kind;
    }

    /**
     * 获取选中的技能索引
     */
    public final int getSelectedIndex() {
        // One-based, so the mode 1 slot with index -1 reports 0. A selection must exist.
        return selected.index + 1;
    }

    /**
     * 检查当前选中槽是否未锁定
     */
    public final boolean hasSelected() {
        if (selected == null) {
            return false;
        }
        // False both when nothing is selected and when the selected slot is locked.
        return selected.unlocked;
    }

    /**
     * 设置面板模式
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        // Exactly 18 slots in mode 0 lose the first and the last three, leaving the 14 that
        // backupPoints copies. The selection is cleared because it may name a removed slot.
        if (this.mode == 0 && slots.size() == 18) {
            slots.removeElementAt(0);
            slots.removeElementAt(slots.size() - 1);
            slots.removeElementAt(slots.size() - 1);
            slots.removeElementAt(slots.size() - 1);
            selected = null;
        }
    }

    /**
     * 获取全部技能等级
     */
    public final byte[] getLevels() {
        // One entry per slot in Vector order, cut to a byte.
        byte[] levels = new byte[slots.size()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = (byte) ((SkillSlot) slots.elementAt(i)).level;
        }
        return levels;
    }

    public final void setNodeSprite(Frame nodeSprite) {
        if (nodeSprite != null) {
            this.nodeSprite = nodeSprite;
        }
    }

    /**
     * Checks run in order: a selection exists, level is below kind, the slot is unlocked, one
     * point is spare. For example, level 1 with kind 5 and 3 points gives level 2 and 2 points,
     * and refreshStates may then unlock children.
     */
    public final boolean increaseLevel() {
        if (selected == null) {
            return false;
        }
        if (selected.level >= selected.kind) {
            return false;
        }
        if (!selected.unlocked) {
            return false;
        }
        if (points < 1) {
            return false;
        }
        ++selected.level;
        --points;
        this.refreshStates();
        return true;
    }

    /**
     * A slot cannot drop below initialLevel, so only points added since construction or the last
     * backupPoints come back. If the parent falls below a child's requiredLevel, refreshStates
     * locks the child and refunds its levels too: parent 3 to 2, with a child at level 2 needing
     * 3, returns 1 + 2 = 3 points.
     */
    public final boolean decreaseLevel() {
        if (selected == null) {
            return false;
        }
        if (selected.level <= 0) {
            return false;
        }
        if (!selected.unlocked) {
            return false;
        }
        if (selected.level <= selected.initialLevel) {
            return false;
        }
        --selected.level;
        ++points;
        this.refreshStates();
        return true;
    }

    /**
     * Links are drawn over the slot frames, and the yellow focus box sits one pixel outside the
     * selected slot.
     */
    public final void paint(Graphics g) {
        paintSlots(g);
        if (mode == 0) {
            paintLinks(g);
        }
        g.setColor(0xffff00);
        if (focused && selected != null) {
            g.drawRect(selected.posX - 1, selected.posY - 1, gridWidth + 2, gridHeight + 2);
        }
    }

    /**
     * Walks once in Vector order. Unlocking depends on the parent's level, not its unlocked flag.
     * A refund zeroes a child within the same pass, so the cascade reaches grandchildren only when
     * they come after their parent.
     */
    private void refreshStates() {
        enumerator = slots.elements();
        while (enumerator.hasMoreElements()) {
            SkillSlot slot;
            if ((slot = (SkillSlot) enumerator.nextElement()).parent == null) { //没有父节点，无需条件就可解锁
                // A root below its hero-level requirement keeps whatever flag it had, so a root
                // built with a non-zero level stays unlocked.
                if (level < slot.requiredHeroLevel) {
                    continue;
                }
                slot.unlocked = true;
                continue;
            }
            //有父节点,父节点等级达到并且当前角色等级符合要求
            if (slot.parent.level >= slot.requiredLevel && level >= slot.requiredHeroLevel) {
                slot.unlocked = true;
                continue;
            }
            //条件不够，锁定技能，如果父节点点数不够，返还点数
            slot.unlocked = false;
            // A slot locked only by hero level keeps its points; only a parent shortfall refunds
            // them.
            if (slot.parent.level < slot.requiredLevel) {
                points += slot.level;
                slot.level = 0;
            }
        }
        // Mode 1 then overrides the flags using the info table chosen by the current account's
        // profession.
        if (mode == 1) {
            short[][] infos = (short[][]) null;
            switch (Account.current().profession) {
                case 1:
                    infos = GameData.skillInfoForProfession1;
                    break;
                case 2:
                    infos = GameData.skillInfoForProfession2;
                    break;
                case 3:
                    infos = GameData.skillInfoForProfession3;
                    break;
                case 4:
                    infos = GameData.skillInfoForProfession4;
                    break;
                default:
                    break;
            }

            for (int i = 0; i < slots.size(); i++) {
                SkillSlot slot;
                // The slot with index -1 is always unlocked.
                if ((slot = (SkillSlot) slots.elementAt(i)).index == -1) {
                    slot.unlocked = true;
                } else if (slot.index >= 14) { //索引14及以上的槽由外部标志决定
                    // Indices 14 to 16 copy the Prereq flags; higher indices keep their flag.
                    switch (slot.index) {
                        case 14:
                            slot.unlocked = Prereq.skill14Unlocked;
                            break;
                        case 15:
                            slot.unlocked = Prereq.skill15Unlocked;
                            break;
                        case 16:
                            slot.unlocked = Prereq.skill16Unlocked;
                            break;
                    }
                } else if (slot.unlocked && (slot.level == 0 || infos[slot.index + 1][0] == 2 || infos[slot.index + 1][0] == 1)) {
                    // Unlocked slots up to index 13 become locked when their level is 0, or when
                    // column 0 of their info row (row index + 1) is 1 or 2.
                    slot.unlocked = false;
                }
            }
        }
    }

    /**
     * col and row are the panel's top-left corner. Setting them recomputes the whole layout, so
     * slots, sprites and mode must be in place first.
     */
    public final void setPosition(int col, int row) {
        super.col = col;
        super.row = row;
        relayout();
    }

    /**
     * 获取相邻格子
     * 1:上, 2:下, 3:左, 4:右
     */
    public final GridCell getNeighbor(byte dir) {
        // Returns a neighbouring cell only when the move leaves the panel; null means the
        // selection moved inside the panel or stayed. Mode 0 steps gridIndex by 5 or 1 and never
        // leaves the panel, and a move onto an empty cell keeps the selection.
        switch (dir) {
            case 1:
                if (mode == 0) {
                    if (selected.gridIndex >= 5) {
                        selectByIndex(selected.gridIndex - 5);
                    }
                } else if (mode == 1) {
                    if (selected.index < 8) {
                        return this.north;
                    }
                    // Mode 1 treats Vector position as index + 1 with nine slots per row, so up
                    // from index 10 (position 11) lands on position 2.
                    selected = (SkillSlot) slots.elementAt(selected.index + 1 - 9);
                }
                return null;
            case 2:
                if (mode == 0) {
                    if (selected.gridIndex < 20) {
                        selectByIndex(selected.gridIndex + 5);
                    }
                } else if (mode == 1) {
                    if (selected.index >= 8) {
                        return this.south;
                    }
                    // Down from index 3 (position 4) lands on position 13.
                    selected = (SkillSlot) slots.elementAt(selected.index + 1 + 9);
                }
                return null;
            case 3:
                if (mode == 0) {
                    if (selected.gridIndex % 5 != 0) {
                        this.selectByIndex(selected.gridIndex - 1);
                    }
                } else if (mode == 1) {
                    if (selected.index < 0) {
                        return this.west;
                    }
                    // Left moves to position index, one before the current one. From the first
                    // slot of the second row it wraps to the end of the first row.
                    selected = (SkillSlot) slots.elementAt(selected.index);
                }
                return null;
            case 4:
                if (mode == 0) {
                    if (selected.gridIndex % 5 != 4) {
                        this.selectByIndex(selected.gridIndex + 1);
                    }
                } else if (mode == 1) {
                    if (selected.index >= 16) {
                        return this.east;
                    }
                    // Right moves to position index + 2, one after the current one; index 16 is
                    // the last position, 17.
                    selected = (SkillSlot) slots.elementAt(selected.index + 2);
                }
                return null;
        }
        return null;
    }

    /**
     * Linear search for the first slot on that grid cell; on a miss the selection is untouched.
     * Callers ignore the result.
     */
    private boolean selectByIndex(int gridIndex) {
        enumerator = slots.elements();
        while (enumerator.hasMoreElements()) {
            SkillSlot slot;
            if ((slot = (SkillSlot) enumerator.nextElement()).gridIndex == gridIndex) {
                selected = slot;
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only the point pool with the snapshot.
     */
    public final boolean canRevert() {
        if (savedPoints != points) {
            return true;
        }
        return false;
    }

    private void relayout() {
        // The slot box is one pixel smaller than spacing. Cell pitch is read from x and y before
        // they are enlarged to fit five boxes, so the enlargement shows only on the next relayout.
        gridWidth = spacing - 1;
        gridHeight = spacing - 1;
        cellWidth = super.x / 5;
        cellHeight = y / 5;
        if (super.x < gridWidth * 5) {
            super.x = gridWidth * 5;
        }
        if (y < gridHeight * 5) {
            y = gridHeight * 5;
        }
        if (!links.isEmpty()) {
            links.removeAllElements();
        }
        enumerator = slots.elements();
        while (enumerator.hasMoreElements()) {
            SkillSlot slot = (SkillSlot) enumerator.nextElement();
            // Each box is centred in its cell. With cellWidth 30 and gridWidth 24 the offset is 3,
            // so gridIndex 7 (column 2, row 1) sits at col + 63 across.
            int tx = cellWidth - gridWidth;
            int ty = cellHeight - gridHeight;
            slot.setPosition((slot.gridIndex % 5 * cellWidth + (tx >> 1)) + col, (slot.gridIndex / 5
                    * cellHeight + (ty >> 1)) + row);
            // A root has parentIndex <= 0 in mode 0 and < 0 in mode 1, where 0 is the first slot;
            // the first root becomes the selection if none is set.
            if (mode == 0 ? slot.parentIndex <= 0 : slot.parentIndex < 0) {
                if (selected != null) {
                    continue;
                }
                selected = slot;
                continue;
            }
            // In mode 0 parentIndex is one-based, so parentIndex 3 names position 2; mode 1 uses
            // it directly.
            if (mode == 0) {
                slot.setParent((SkillSlot) slots.elementAt(slot.parentIndex - 1));
            } else {
                slot.setParent((SkillSlot) slots.elementAt(slot.parentIndex));
            }

            // The record holds the connector's top-left x, y and the iconSprite frame 0, 1 or 2.
            // Offset -1 puts the connector right of the slot, 1 left of it and 5 above it; any
            // other offset adds a record of zeros.
            short[] link = new short[3];
            switch (slot.gridIndex - slot.parent.gridIndex) {
                case -1: // 左侧(横连接)
                    link[0] = (short) (slot.posX + gridWidth + 3);
                    link[1] = (short) (slot.posY + (gridHeight - iconSprite.frameHeight >> 1));
                    link[2] = 0;
                    break;
                case 1: // 右侧(横连接)
                    link[0] = (short) (slot.posX - iconSprite.frameWidth - 2);
                    link[1] = (short) (slot.posY + (gridHeight - iconSprite.frameHeight >> 1));
                    link[2] = 2;
                    break;
                case 5: // 上方(竖连接)
                    link[0] = (short) (slot.posX + (gridWidth - iconSprite.frameWidth >> 1) + 1);
                    link[1] = (short) (slot.posY - iconSprite.frameHeight - 2);
                    link[2] = 1;
                    break;
            }
            links.addElement(link);
        }
        if (mode == 1) {
            // With exactly 18 slots, the grid positions are replaced by two rows of nine at
            // spacing pitch, inset 3. Slot 10 sits at col + spacing + 3, row + spacing + 3.
            if (slots.size() == 18) {
                for (int i = 0; i < 18; i++) {
                    SkillSlot slot;
                    (slot = (SkillSlot) slots.elementAt(i)).posX = col + i % 9 * spacing + 3;
                    slot.posY = row + 3 + i / 9 * spacing;
                }
            }
            // Mode 1 always restarts the selection at the first slot.
            selected = (SkillSlot) slots.firstElement();
        }
        // Runs last because it reads the parents just assigned.
        refreshStates();
    }

    private void paintSlots(Graphics g) {
        if (mode == 1) {
            //底图
            FocusFrame.drawFrame(g, col, row, 9 * spacing + 4, 2 * spacing + 4, (byte) 0);
            // The clip stays set while the slots below are drawn. Anchor 20 is TOP|LEFT.
            g.setClip(col + 1, row, 9 * spacing + 2, 2 * spacing + 3);
            Game.uiSprites[6].drawAnchored(g, col + 3, row + 2, 20, 0);
            Game.uiSprites[6].drawAnchored(g, col + 3, row + spacing + 2, 20, 0);
            Game.uiSprites[6].drawAnchored(g, col + 3, row + spacing * 2 + 2, 20, 0);
            int i = 0;
            while (i < 10) {
                Game.uiSprites[7].drawAnchored(g, col + 2 + i * spacing, row + 3, 20, 0);
                ++i;
            }
        }
        enumerator = slots.elements();
        while (enumerator.hasMoreElements()) {
            SkillSlot slot = (SkillSlot) enumerator.nextElement();
            if (mode == 0) {
                FocusFrame.drawFrame(g, slot.posX, slot.posY, gridWidth, gridHeight, (byte) 1);
            }
            //索引小于14的技能用nodeSprite绘制，否则用Game.extraSkillIcons
            if (slot.index < 14) {
                if (nodeSprite != null) {
                    nodeSprite.paintFrame(g, slot.posX + 1 + iconInset, slot.posY + 1 + iconInset, slot.iconId, false);
                }
                // The number shows only when the slot is unlocked and its level is neither 0 nor
                // 99.
                if (slot.unlocked && slot.level != 0 && slot.level != 99) {
                    TextUtil.drawNumber(g, (byte) slot.level, slot.posX + gridWidth - 9, slot.posY + gridHeight - 7);
                }
            } else if (Game.extraSkillIcons != null) {
                Game.extraSkillIcons.paintFrame(g, slot.posX + 1 + iconInset, slot.posY + 1 + iconInset, slot.iconId, false);
            }
            //未解锁的槽盖上遮罩图
            if (!slot.unlocked) {
                // Loaded once from the resource package and kept in a static field shared by every
                // panel.
                if (ImageCache.skillLockImage == null) {
                    ImageCache.skillLockImage = TextUtil.createImage(TextUtil.loadResource("/uiuse.pkg", "skillpanle.png"));
                }
                g.drawImage(ImageCache.skillLockImage, slot.posX + 2 + iconInset, slot.posY + 2 + iconInset, 20);
            }
        }
    }

    private void paintLinks(Graphics g) {
        // Without iconSprite no connectors are drawn.
        if (iconSprite == null) {
            return;
        }
        enumerator = links.elements();
        while (enumerator.hasMoreElements()) {
            short[] link = (short[]) (short[]) enumerator.nextElement();
            if (iconSprite != null) {
                // Style 2 adds two parallel lines per connector: frame 0 runs 5 pixels right from
                // x + 9, frame 1 runs 11 pixels up, and frame 2 runs 5 pixels left ending at x.
                if (iconInset == 4) {
                    g.setColor(0x888762);
                    switch (link[2]) {
                        case 0:
                            g.drawLine(link[0] + 9, link[1] + 3, link[0] + 9 + 5, link[1] + 3);
                            g.drawLine(link[0] + 9, link[1] + 6, link[0] + 9 + 5, link[1] + 6);
                            break;
                        case 1:
                            g.drawLine(link[0] + 3, link[1], link[0] + 3, link[1] - 11);
                            g.drawLine(link[0] + 6, link[1], link[0] + 6, link[1] - 11);
                            break;
                        case 2:
                            g.drawLine(link[0] - 5, link[1] + 3, link[0], link[1] + 3);
                            g.drawLine(link[0] - 5, link[1] + 6, link[0], link[1] + 6);
                            break;
                    }
                }
                iconSprite.paintFrame(g, link[0], link[1], link[2], false);
            }
        }
    }

    /**
     * Levels return to initialLevel and points to the snapshot; unlock flags are not recomputed
     * here.
     */
    public final void restorePoints() {
        enumerator = slots.elements();
        while (enumerator.hasMoreElements()) {
            SkillSlot slot;
            (slot = (SkillSlot) enumerator.nextElement()).level = slot.initialLevel;
        }
        points = savedPoints;
    }

    /**
     * Makes current levels the new floor for decreaseLevel and writes the first 14 levels to
     * Account.skillLevels, so the panel needs at least 14 slots.
     */
    public final void backupPoints() {
        enumerator = slots.elements();
        while (enumerator.hasMoreElements()) {
            SkillSlot slot;
            (slot = (SkillSlot) enumerator.nextElement()).initialLevel = slot.level;
        }
        savedPoints = points;
        for (int i = 0; i < 14; i++) {
            SkillSlot slot = (SkillSlot) slots.elementAt(i);
            Account.skillLevels[i] = (byte) slot.level;
        }
    }

    /**
     * Empty when nothing is selected or the slot has no requirement. Otherwise each requirement
     * starts a new line: hero level 10 and parent level 3 give "\n需人物10级\n需<parent label> 3级".
     */
    public final String getSelectedInfo() {
        if (selected == null || selected.requiredLevel == 0 && selected.requiredHeroLevel == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        if (selected.requiredHeroLevel != 0) {
            sb.append("\n需人物").append(selected.requiredHeroLevel).append("级");
        }
        // A parent requirement relies on parent having been set by relayout.
        if (selected.requiredLevel != 0) {
            sb.append("\n需").append(selected.parent.label).append(" ").append(selected.requiredLevel).append("级");
        }

        return sb.toString();
    }

}
