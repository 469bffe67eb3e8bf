/**
 * A lazily created singleton that lists the static npcNames in a ListPanel on a one-tab PagedMenu.
 * If npcNames is null or empty, the tab gets no list and has only its labels. Action type 3 on id
 * 20000 sends the game screens back to the main menu. close destroys the menu, and reset drops the
 * instance.
 */
public final class NpcPositionPanel {
	private static NpcPositionPanel instance;
	
	public PagedMenu menu = null;
	/**
	 * This is static, so it is shared beyond any one panel and is read only when buildMenu runs.
	 */
	public static String[] npcNames = null; //npc列表
	public ListPanel npcList = null;

	private NpcPositionPanel() {
	}


	public static NpcPositionPanel getInstance() {
		if (instance == null) {
			instance = new NpcPositionPanel();
		}
		return instance;
	}

	public final void buildMenu()
	{
		menu = new PagedMenu("NPC位置", DialogManager.screenWidth, DialogManager.screenHeight);
        menu.targetId = 20000;
        
        String[] npcItems = null;
        if (npcNames != null && npcNames.length != 0) {
        	// The names are copied, so the ListPanel gets its own array rather than npcNames
        	// itself.
        	npcItems = new String[npcNames.length];
			for (int index = 0, j = npcItems.length; index < j; ++index) {
				npcItems[index] = npcNames[index];
			}
			npcList = new ListPanel(DialogManager.root, DialogManager.screenWidth - 26, npcItems);
			menu.insertChild(0, npcList);
        }
		menu.setLabels(0, "", "返回");
	}

	public final void onEvent(Event event)
	{
		NpcPositionPanel.handleEvent(event);
	}

	private static void handleEvent(Event event) {
		int eventId = event.id;
		switch (eventId) {
		// Action 3 switches both game screens to new states and puts the main menu cursor on row 6.
		case 20000: {
			if (event.type == 3) {
				GameScreen2.instance.setState((byte) 3);
				GameScreen.getInstance().setState((byte) 0);
				GameScreen.getInstance().menu.selectedIndex = 6;
			}
			break;
		}
			
		}
	}


	public final void close() {
		if (menu != null) {
			menu.destroy();
			menu = null;
			npcList = null;
		}
	}
	
	

	public static void reset() {
		instance = null;
	}
}
