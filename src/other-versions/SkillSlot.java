/**
 * Holds one skill node's state for SkillPanel: grid cell, pixel position, parent link, requirement
 * levels, current level with its baseline, level cap in kind, unlock flag and label. The
 * constructor makes the starting level the baseline and unlocks a slot that starts above 0. It
 * takes the label from the current profession's name table at index + 1. SkillPanel later fills
 * posX, posY and parent in relayout, and changes level, initialLevel and unlocked as points move.
 */
public final class SkillSlot {
    public int posX = 0, //位置
    posY = 0,
    index = 0, //技能ID
    parentIndex = 0, //父槽索引
    requiredLevel = 0, //等级
    requiredHeroLevel = 0, //角色等级
    level = 0, //槽位等级
    initialLevel = 0; //初始等级
    public boolean unlocked = false;
    public SkillSlot parent = null; //父槽
    public int gridIndex = 0; //网格索引(0-24)
    public byte iconId = 0; //图标索引
    public String label = null; //标签(文本)
    public byte kind = 0; //等级上限

    public SkillSlot(SkillPanel skillPanel, int index, byte iconId, int level, int parentIndex, int requiredLevel, int requiredHeroLevel, int gridIndex) {
        this.index = index;
        this.parentIndex = parentIndex;
        this.requiredLevel = requiredLevel;
        this.requiredHeroLevel = requiredHeroLevel;
        this.gridIndex = gridIndex;
        this.iconId = iconId;
        this.level = level;
        this.initialLevel = this.level;

        if (this.level != 0) {
            unlocked = true;
        }

        String[] names = null;
        switch (Account.current().profession) {
            case 1:
                names = GameData.skillNamesForProfession1;
                break;
            case 2:
                names = GameData.skillNamesForProfession2;
                break;
            case 3:
                names = GameData.skillNamesForProfession3;
                break;
            case 4:
                names = GameData.skillNamesForProfession4;
                break;
        }
        if (names == null) {
            label = "";
            return;
        }
        // With a name table, slots at index 14 or above keep a null label; an unknown profession
        // gives every slot an empty label.
        if(this.index < 14){
            label = names[this.index + 1];
        }
    }

    public SkillSlot(SkillPanel skillPanel, int index, byte iconId, int level, int parentIndex, int requiredLevel, int requiredHeroLevel, int gridIndex, byte kind) {
        this(skillPanel, index, iconId, level, parentIndex, requiredLevel, requiredHeroLevel, gridIndex);
        this.kind = kind;
    }

    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final void setParent(SkillSlot parent) {
        if (parent == null) {
            return;
        }
        this.parent = parent;
    }

}
