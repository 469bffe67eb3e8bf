/*
 * Shows a five-column grid of skill nodes where the player spends points to raise levels, with
 * arrows drawn from each parent to its child. Nodes are added with addNode. layoutNodes then
 * positions them by slot, links each to its parent, builds the arrow entries and picks the first
 * root as the selection. paint reads that selection, so layoutNodes must run first. After any
 * level change, refreshUnlocks recomputes every node's unlock state. savedLevel and savedPoints
 * act as a checkpoint: revertChanges restores it, and commitChanges moves it forward and copies
 * levels into Player.skillLevels.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillTreeScreen extends Widget
{
	private int 	nodeWidth = 0;
	private int 	nodeHeight = 0;
	private int 	gapX = 0;
	private int 	gapY = 0;
	private int 	playerLevel = 0;
	/**
	 * Kept in addNode order. parentIndex and isNodeUnlocked index into this vector.
	 */
	private Vector 	nodes = new Vector();
	/**
	 * Each entry is a short[3] holding x, y and the arrow sprite frame.
	 */
	private Vector 	links = new Vector();
	/**
	 * Shared cursor that every loop over nodes or links resets before use.
	 */
	private Enumeration iterator = null;
	private TileSprite	arrowSprite = null;
	private SkillNode selectedNode = null;
	private TileSprite	nodeSprite = null;
	static public Image lockIcon = null;
	
	public short	 points = 0;
	/**
	 * Mode 0 reads parentIndex as one-based and draws box outlines and arrows. Any other mode
	 * reads parentIndex as zero-based.
	 */
	public byte mode = 0;
	/**
	 * Points at the last checkpoint; hasPendingChanges compares against it.
	 */
	private short 	savedPoints = 0;
	
	static public byte[][] pathOffsetsA = 
	{
		{ 6, 7, 12, 11,  16, 21, 17, 13,  24, 23, 22, 18,  5, 10 },
		{ 6, 11, 16, 21,  15, 8, 13, 18,  23, 19,  5, 7,  12, 17 },
		{ 7, 12, 22, 16,  15, 21, 8, 23,  18, 13, 19, 5, 10, 17 },
		{ 7, 12, 11, 17,  22, 21, 8, 13,  18, 23, 24, 9, 14, 6}
	};

	static public byte[][] pathOffsetsB = 
	{
		{ 14, 6, 8, 4,  0, 13, 2, 5,  12, 7, 15, 1,  10, 17 },
		{ 9, 15, 11, 5,  10, 4, 8, 2,  0, 17, 7, 1,  12, 13},
		{ 17, 3, 15, 17,  13, 1, 11, 9,  6, 16, 14, 5,  7, 2},
		{ 8, 2, 11, 13,  14, 9, 6, 8,  7, 1, 10, 4,  11, 16}
	};
	
	/**
	 * Node cells are gridSize - 1, that is 17 px square.
	 */
	static private byte gridSize = 18;
	private PagedMenu detailForm;
	/**
	 * Entries of the action list: index 0 leads to the commit request and index 1 to the detail
	 * popup.
	 */
	private final String[] actionLabels = {"确认升级", "查看详情"};
	
	public SkillTreeScreen(Widget parent, int playerLevel)
	{
		super(parent);
		this.playerLevel = playerLevel;
		super.width = 160;
		super.height = 160;
		this.arrowSprite = GameScreen2.panelArray[6];
		this.nodeSprite = GameScreen2.panelArray[5];
		super.createScrollBar(actionLabels);
	}

	public final void addNode(int index, byte iconId, int level, int requiredParentLevel, int parentIndex, int requiredLevel, int slot, byte kind)
	{
		SkillNode node = new SkillNode(this, index, iconId, level, parentIndex, requiredParentLevel, requiredLevel, slot, kind);
		this.nodes.addElement(node);
	}
	
	public final void setPoints(int value)
	{
		if (value < 0) return;
		this.points = (short)value;
	}
	
	public final void savePoints()
	{
		this.savedPoints = this.points;
	}

	public final byte[] getNodeLevels()
	{
		byte[] levels = new byte[this.nodes.size()];
		
		int length = levels.length;
		for (int i = 0; i < length; i++)
		{
			SkillNode node = (SkillNode)this.nodes.elementAt(i);
			levels[i] = ((byte)node.level);
		}

		return levels;
	}
	
	private boolean tryIncrease()
	{
		if (this.selectedNode == null) return false;
		// kind is the cap. With kind 3 and level 2 the node rises to 3 and one point is spent; at
		// level 3 nothing changes.
		if (this.selectedNode.level >= this.selectedNode.kind) return false;
		if (!this.selectedNode.unlocked) return false;
		if (this.points < 1) return false;
		this.selectedNode.level++;
		this.points = ((short)(this.points - 1));

		// Raising a parent can unlock its children.
		refreshUnlocks();
		return true;
	}
	
	private boolean tryDecrease()
	{
		if (this.selectedNode == null) return false;
		if (this.selectedNode.level <= 0) return false;
		if (!this.selectedNode.unlocked) return false;
		// Only levels added since the last checkpoint can be refunded.
		if (this.selectedNode.level <= this.selectedNode.savedLevel) return false;
		this.selectedNode.level--;
		this.points = ((short)(this.points + 1));
		// Lowering a parent can relock its children and refund their levels.
		refreshUnlocks();
		return true;
	}
	
	public final void paintAt(Graphics g, int originX, int originY)
	{
		drawNodes(g);
	    
		if(mode == 0) drawLinks(g);
		
		g.setColor(0xffff00);
		if((super.focused) && (selectedNode != null)) 
		{
			g.drawRect(this.selectedNode.x - 1, this.selectedNode.y - 1, this.nodeWidth + 2, this.nodeHeight + 2);
		}
	}
	
	public final void paint(Graphics g)
	{
		paintAt(g, parent.offsetX, parent.y);
		g.setColor(0xf8f8a0);
		// Needs selectedNode, which layoutNodes sets when at least one root exists.
		g.drawString(this.selectedNode.description, GameScreen2.screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
		g.drawString("剩余点数 : " + points, GameScreen2.screenWidth >> 1, 160, Graphics.HCENTER | Graphics.TOP);
		g.drawString("操作", 4, GameScreen2.screenHeight - 20, Graphics.LEFT | Graphics.TOP);
		g.drawString("返回", GameScreen2.screenWidth - 4, GameScreen2.screenHeight - 20, Graphics.RIGHT | Graphics.TOP);
	    if (scrolling) 
	    {
	    	this.scrollBar.paintOverlay(g);
	    }
	}

	/**
	 * Recomputes unlock state from parent levels and playerLevel. Nodes are visited in vector
	 * order, so a child stored after its parent sees that parent's new level in the same pass.
	 */
	private void refreshUnlocks()
	{
		iterator = this.nodes.elements();
		while (iterator.hasMoreElements())
		{
			SkillNode node = (SkillNode)iterator.nextElement();
			
			// Roots unlock once the player level is high enough, and this method never relocks
			// them.
			if (node.parent == null)
			{
				if (this.playerLevel >= node.requiredLevel)
				{
					node.unlocked = true;
				}
			}
			else if ((node.parent.level >= node.requiredParentLevel) && (this.playerLevel >= node.requiredLevel))
			{
				node.unlocked = true; 	// 满足解锁条件则解锁
			}
			else
			{
				node.unlocked = false;
				// Only a parent shortfall refunds levels. For example, a parent dropping to 0
				// under a requiredParentLevel of 1 returns a child's 2 levels to points. A
				// player-level shortfall locks the node but keeps its level.
				if(node.parent.level < node.requiredParentLevel)
				{
					this.points = ((short)(this.points + node.level));
					node.level = 0;
				}
			}
		}	

	}

	public final Event pollMessage()
	{
		// With the action list closed, keys 11 and 13 move one row (5 slots) and keys 10 and 12
		// move one column within the row. If no node has the target slot, the selection stays.
		if (Widget.isKeyDown(11))
		{
			if (super.scrolling)
			{
				scrollBar.pollMessage();
			}
			else if (selectedNode.slot >= 5)
			{
				selectNodeByIndex(selectedNode.slot - 5);
			}
			
			return null;
		} 
		if (Widget.isKeyDown(13))
		{
			if (super.scrolling)
			{
				scrollBar.pollMessage();
			}
			else if (selectedNode.slot < 20)
			{
				selectNodeByIndex(selectedNode.slot + 5);
			}
			return null;
		} 
		if (Widget.isKeyDown(10))
		{
			if (!super.scrolling && selectedNode.slot % 5 != 0)
			{
				selectNodeByIndex(selectedNode.slot - 1);
			}
			
			return null;
		} 
		if (Widget.isKeyDown(12))
		{
			if (!super.scrolling && selectedNode.slot % 5 != 4)
			{
				selectNodeByIndex(selectedNode.slot + 1);
			}
			
			return null;
		} 
		
		// Key 14 raises the level, or confirms the list choice when the list is open. Key 0
		// refunds a level.
		if (Widget.isKeyDown(14))
		{
			if (!super.scrolling)
			{
				tryIncrease();
			}
			else
			{
				onSelect();
			}
		}
		else if (Widget.isKeyDown(0))
		{
			if (!super.scrolling)
			{
				tryDecrease();
			}
		}
		else if (GameScreen2.consumeKey((byte)18))
		{
			// Keys 18 and 17 are taken with consumeKey, while the other keys use isKeyDown.
			System.out.println("skill soft2");
			System.out.println("frmDetail = " + this.detailForm);
			// Closes one layer at a time: the detail form, then the action list, then the screen
			// itself.
			if (this.detailForm != null)
			{
				clearDetail();
			} else if (super.scrolling)
			{
				super.scrolling = false;
			} else
			{
				ShortcutScreen.getInstance().close();
				if((GameData.currentPhase == 4) && (GameScreen2.flags[4]))
				{
					GameScreen2.flags[4] = false;
				} else 
				{
					GameScreen.getInstance().setState((byte)0);
					GameScreen.getInstance().menu.selectedIndex = 2;
				}
			}
		}
		else if(GameScreen2.consumeKey((byte)17))
		{
			if (scrollBar == null)
			{
				return null;
			}
			
			// Key 17 opens the action list, or confirms the choice if the list is already open.
			if (super.scrolling)
			{
				this.onSelect();
			}
			else
			{
				super.scrolling = true;
			}
		} 

		return null;
	}
	
	private void onSelect()
	{
		// The list is closed before either action runs.
		super.scrolling = false;
	    if (scrollBar.selectedIndex == 0)
	    {
			// The engine message is sent only when points differ from the checkpoint; otherwise
			// choice 0 does nothing.
			if(hasPendingChanges())
			{
				GameScreen2.engine.send(117441024);
				return;
			}
			
	    }
	    else if(scrollBar.selectedIndex == 1)
	    {
	    	int j = Player.getInstance().skillSet - 1;
	    	// Description rows are indexed by skillSet minus 1 and node index plus 1.
	    	String msg = GameData.skillDescriptions[j][(selectedNode.index +1)][0] + "\n" + GameData.skillDescriptions[j][(selectedNode.index +1)][1] + buildDescription();
			
	    	// The node's name is the popup title.
	    	DialogManager.showPopup(selectedNode.description, msg, "", "返回");
	    
	    }

	}
	
	private void clearDetail()
	{
		if (this.detailForm != null)
		{
			this.detailForm.destroy();
		}
		
		detailForm = null;
		
	}
	
	private boolean selectNodeByIndex(int index)
	{
		iterator = this.nodes.elements();
		while (iterator.hasMoreElements())
		{
			SkillNode node = (SkillNode)iterator.nextElement();
			if (node.slot == index)
			{
				this.selectedNode = node;
				return true;
			}
		}
		
		return false;
	}
	
	private boolean hasPendingChanges()
	{
		if (this.savedPoints != this.points)
		{
			return true;
		}
		
		return false;
	}


	public final void layoutNodes()
	{
		nodeWidth = gridSize - 1;
		nodeHeight = gridSize - 1;

		// The gaps come from the width before it is enlarged. For width 160, gapX is 32 and
		// padding 15 shifts each node 7 px, so slot 7 (column 2, row 1) lands at x 71 + offsetX
		// and y 39 + y.
		gapX = width / 5;
		gapY = height / 5;
		if(width < nodeWidth*5) width = nodeWidth*5;
		if(height < nodeHeight*5) height = nodeHeight*5;
	
		// Arrows are rebuilt on every layout.
		if (!this.links.isEmpty())
		{
			this.links.removeAllElements();
		}

		iterator = this.nodes.elements();
		while (iterator.hasMoreElements())
		{
			SkillNode node = (SkillNode)iterator.nextElement();
			int paddingX = gapX - nodeWidth;
	    	int paddingY = gapY - nodeHeight;
	    	
			node.setPosition(node.slot % 5 * gapX + (paddingX >> 1) + offsetX, node.slot / 5 * gapY + (paddingY >> 1) + y);	
			
			// Nodes with no parent are roots, and the first root becomes the initial selection. In
			// mode 0 that is a parentIndex of 0 or less; otherwise 0 is the first node, so below 0.
			if (mode == 0 ? node.parentIndex <= 0 : node.parentIndex < 0)
			{
				if (this.selectedNode == null)
				{
					this.selectedNode = node;
				}
				
				continue;
			}
			
			if (mode == 0)
				node.setParent((SkillNode)this.nodes.elementAt(node.parentIndex - 1));
			else
				node.setParent((SkillNode)this.nodes.elementAt(node.parentIndex));
			
			// arrow: x, y and frame, placed by the parent's side
			short[] arrow = new short[3];
			int relativeY;
			int relativeX;
			// The slot difference places the arrow: 1 means the parent is to the left, 5 means it
			// is above, and -1 means it is to the right. Any other difference keeps the zeros from
			// allocation.
			switch(node.slot - node.parent.slot)
	    	{
	    	case 1: 
                relativeX = node.x - arrowSprite.frameWidth - 2;
                relativeY = node.y + (nodeHeight - arrowSprite.frameHeight >> 1);
                arrow[0] = ((short)relativeX);
                arrow[1] = ((short)relativeY);
                arrow[2] = ((byte)2);
                break;
	    	case 5: 
                relativeX = node.x + (nodeWidth - arrowSprite.frameWidth >> 1) + 1;
                relativeY = node.y - arrowSprite.frameHeight - 2;
                arrow[0] = ((short)relativeX);
                arrow[1] = ((short)relativeY);
                arrow[2] = ((byte)1);
                break;
	    	case -1: 
                relativeX = node.x + nodeWidth + 3;
                relativeY = node.y + (nodeHeight - arrowSprite.frameHeight >> 1);
                arrow[0] = ((short)relativeX);
                arrow[1] = ((short)relativeY);
                arrow[2] = ((byte)0);
                break;
	    	}
			
			this.links.addElement(arrow);
		}

		// Unlock state is set once positions and parents are known.
		refreshUnlocks();
	    
	}
	
	private void drawNodes(Graphics g)
	{
		iterator = this.nodes.elements();
		while (iterator.hasMoreElements())
		{
			SkillNode node = (SkillNode)iterator.nextElement();
			
			g.setColor(0xa16b36);
			if(mode == 0) g.drawRect(node.x, node.y, this.nodeWidth, this.nodeHeight); 
			
			// Only nodes with index below 14 get an icon and a level number, and level 99 shows no
			// number.
			if (node.index < 14)
			{
				if(this.nodeSprite != null)
				{
					this.nodeSprite.drawClippedFrame(g, node.x + 1 + 0, node.y + 1 + 0, node.iconId, false);
				}
				if((node.unlocked) && (node.level != 0) && (node.level!= 99))
				{
					ResourceLoader.drawLevelNumber(g, (byte)node.level, node.x + this.nodeWidth - 9, node.y + this.nodeHeight - 7);
				}
			}
			
			if (!node.unlocked)
			{
				g.drawImage(lockIcon, node.x + 2 + 0, node.y + 2 + 0, Graphics.TOP | Graphics.LEFT);
			}
		}	
	}

	public final boolean isNodeUnlocked(int skillNumber)
	{
		// skillNumber is one-based.
		SkillNode node = (SkillNode)this.nodes.elementAt(skillNumber - 1);
		if (node == null)
		{
			return false;
		}
	    
		return node.unlocked;
	}
	
	private void drawLinks(Graphics g)
	{
		if (this.arrowSprite == null) return;
		
		iterator = this.links.elements();
		while (iterator.hasMoreElements())
		{
			short[] arrow = (short[])iterator.nextElement();
		    
			if(this.arrowSprite != null)
			{
				this.arrowSprite.drawClippedFrame(g, arrow[0], arrow[1], arrow[2], false);
			}
		}
	}
	
	public final void revertChanges()
	{
		iterator = this.nodes.elements();
		while ( iterator.hasMoreElements())
		{
			SkillNode node = (SkillNode)iterator.nextElement();
			node.level = node.savedLevel;
		}
		
		this.points = this.savedPoints;
		// Unlock state has to follow the restored levels.
		refreshUnlocks();
	}

	public final void commitChanges()
	{
		iterator = this.nodes.elements();
		while ( iterator.hasMoreElements())
		{
			SkillNode node = (SkillNode)iterator.nextElement();
			node.savedLevel = node.level;
		}
		
		this.savedPoints = this.points;
		// Copies the first 14 nodes, so the tree must hold at least 14.
		for (int i = 0; i < 14; i++)
		{
			SkillNode node = (SkillNode)nodes.elementAt(i);
			Player.skillLevels[i] = ((byte)node.level);
		}
	}
	
	private String buildDescription()
	{
		// Adds prerequisite lines to the popup text. requiredParentLevel is used only for a node
		// with a parent, since its parent's description is read.
		if((this.selectedNode == null) || ((this.selectedNode.requiredParentLevel == 0) && (this.selectedNode.requiredLevel == 0)))
		{
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		if(this.selectedNode.requiredLevel != 0)
		{
			buffer.append("\n需人物");
			buffer.append(this.selectedNode.requiredLevel);
			buffer.append("级");
		}
		if(this.selectedNode.requiredParentLevel != 0)
		{
			buffer.append("\n需");
			buffer.append(this.selectedNode.parent.description);
			buffer.append(" ");
			buffer.append(this.selectedNode.requiredParentLevel);
			buffer.append("级");
		}
		return buffer.toString();
	}
}
