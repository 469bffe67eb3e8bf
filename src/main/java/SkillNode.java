/**
 * Holds one skill-tree cell: its grid slot, drawing position, current and saved level, unlock
 * state, prerequisites and a link to the parent node that SkillTreeScreen fills in. The public
 * constructor also stores kind, which SkillTreeScreen uses as the level cap. It then hands off to
 * the private constructor, which takes the node's name from an array chosen by the player's
 * skillSet.
 */
public final class SkillNode
{
	public int x = 0;
	public int y = 0;
	public int index = 0;
	public int parentIndex = 0;
	public int requiredParentLevel = 0;
	public int requiredLevel = 0;
	public int level = 0;
	public int savedLevel = 0;
	public boolean unlocked = false;
	public SkillNode parent = null;
	public int slot = 0x0;
	public byte iconId = 0;
	public String description = null;
	public byte kind = 0;
	
	private SkillNode(SkillTreeScreen skillTree, int index, byte iconId, int level, int parentIndex, int requiredParentLevel, int requiredLevel, int slot)
	{
		this.index = index;
		this.parentIndex = parentIndex;
		this.requiredParentLevel = requiredParentLevel;
		this.requiredLevel = requiredLevel;
		this.slot = slot;
		this.iconId = iconId;
		this.level = level;
		// savedLevel starts at the loaded level, so SkillTreeScreen.tryDecrease cannot refund
		// below it. Any nonzero starting level marks the node unlocked.
		this.savedLevel = this.level;
		if(this.level != 0) this.unlocked = true;
		
		String[] names = null;
		switch(Player.getInstance().skillSet)
		{
		case 1:
			names = GameData.swordSkillNames;
			break;
		case 2:
			names = GameData.lightningSkillNames;
			break;
		case 3:
			names = GameData.healSkillNames;
			break;
		case 4:
			names = GameData.poisonSkillNames;
			break;
		default:
			break;
		}
		// An unknown skillSet gives "". For a known set with index 14 or above, description stays
		// null. Otherwise the name comes from the entry after index.
		if(names == null)
		{
			this.description = "";
		} else
		if(index < 14) this.description = names[this.index + 1];
		
	}
	
	public SkillNode(SkillTreeScreen skillTree, int index, byte iconId, int level, int parentIndex, int requiredParentLevel, int requiredLevel, int slot, byte kind)
	{
		this(skillTree, index, iconId, level, parentIndex, requiredParentLevel, requiredLevel, slot);
		this.kind = kind;
	}
	
	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final void setParent(SkillNode parent)
	{
		// A null argument leaves any existing parent in place.
		if (parent == null) return;
		
		this.parent = parent;
	}
}
