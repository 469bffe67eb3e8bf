/*
 * Keeps a static root widget whose children are the on-screen overlays, plus separate popup,
 * notice, message and form dialogs, and routes keys, events and painting through them. update
 * gives a key to the topmost alive child of root, then polls that child and the message dialog for
 * an Event. dispatch hands each event to a controller chosen by its id divided by 1000, and
 * category 99 closes dialogs. paint draws root's alive children in list order and then the message
 * dialog on top, recording what it drew in drawn and focusMatched. Screen size, font and the busy
 * flag are shared static state read by the dialog builders.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DialogManager {

   
    /**
     * Screen dimensions used to size and centre dialogs and, in paint, to test whether an overlay
     * fills the whole screen; they stay zero until assigned.
     */
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static byte barHeight = 0;
    public static byte charWidth = 0;
    public static Font font;
    /**
     * Set by paint when at least one overlay or the message dialog was drawn, and returned by
     * update.
     */
    public static boolean drawn = false;
    /**
     * Held outside root's child list, so update and paint reach it through this field and draw it
     * after, and above, every overlay.
     */
    private static PagedMenu messageDialog;
    private static PagedMenu popupDialog;
    private static PagedMenu noticeDialog;
    /**
     * True while a message dialog is open; showMessageDialog refuses to open another while it is
     * set, and dismissMessageDialog clears it.
     */
    public static boolean busy = false;
    /**
     * update and paint only visit root's children while root.alive is true, which the static block
     * sets.
     */
    public static Widget root = new Widget(null);
    static {
        root.alive = true;
    }

    /**
     * 分发事件
     */
    
    private static void dispatch(Event event) {
		if (event == null) {
			return;
		}
		// Integer division makes the thousands group choose the handler, so ids 2000 to 2999 all
		// go to MailManager, and 99001 or 99090 give 99 and go to handleDialogResult.
		switch (event.id / 1000) {
		case 1:
			LoginController.getInstance().handleEvent(event);
			break;
		case 2:
			MailManager.getInstance().handleEvent(event);
			break;
		case 3:
			PlayerInventoryUi.getInstance().handleEvent(event);
			break;
		case 4:
			GameScreen.getInstance().handleEvent(event);
			break;
		case 5:
			ChatManager.getInstance().handleEvent(event);
			break;
		case 6:
			GameMenuController.getInstance().handleEvent(event);
			break;
		case 7:
			PetMenu.getInstance().handleMessage(event);
			break;
		case 8:
			AttributePanel.getInstance().onEvent(event);
			break;
		case 9:
			FriendManager.getInstance().handleMessage(event);
			break;
		case 10:
			ClanManager.getInstance().handleEvent(event);
			break;
		case 11:
			ShortcutScreen.getInstance().handleEvent(event);
			break;
		case 12:
			QuestManager.getInstance().handleMessage(event);
			break;
		case 13:
			TradeController.getInstance().onMessage(event);
			break;
		case 14:
			AuctionController.getInstance().handleMessage(event);
			break;
		case 15:
			ServiceScreen.getInstance();
			break;
		case 16:
			SettingsMenu.getInstance().onEvent(event);
			break;
		case 17:
			DuelManager.getInstance2().handleEvent(event);
			break;
		case 18:
			TeamManager.getInstance().handleEvent(event);
			break;
		case DialogManager.MSG_CATEGORY_SUB_19:
			SmsRechargeMenu.getInstance().handleEvent(event);
			break;
		case DialogManager.MSG_CATEGORY_SUB_20:
			NpcPositionPanel.getInstance().onEvent(event);
			break;
		case 99:
			// 99视为弹窗的消息id
			handleDialogResult(event);
			break;
		default:
			break;
		}
		// Runs after every non-null event, including ids with no handler that fall to default.
		GameScreen2.clearKeys();
	}

    
	/**
	 * Returns the new popup so the caller can adjust it.
	 */
	public static PagedMenu showAlert(String text) {
		dismissPopup();
		return showDefaultDialog("", text);
	}
	
	//显示文字对话框
	public static PagedMenu showMessageDialog(String title, String text) {
		// Returns null instead of replacing an open message dialog, so callers must handle a null
		// result.
		if (busy) {
			return null;
		}
		dismissMessageDialog();
		busy = false;
		// Id 99090 is what lets handleDialogResult recognise this dialog and close it.
		messageDialog = createDialog(99090, title, text);
		root.removeChild(messageDialog);
		messageDialog.alive = true;
		busy = true;
		return messageDialog;
	}

	public static void dismissMessageDialog() {
		if (messageDialog != null) {
			messageDialog.destroy();
		}
		messageDialog = null;
		busy = false;
	}

	/**
	 * A notice has no button labels and shares id 99001 with the popup. While it is up,
	 * GameScreen2.timedOut is set and waitCount zeroed, and dismissNotice undoes both only if a
	 * notice was open.
	 */
	public static PagedMenu showNotice(String title, String text) {
		dismissNotice();
		noticeDialog = createDialog(99001, title, text, null, null);
		GameScreen2.timedOut = true;
		GameScreen2.waitCount = 0;
		return noticeDialog;
	}

	public static void dismissNotice() {
		if (noticeDialog != null) {
			noticeDialog.destroy();
			noticeDialog = null;
			GameScreen2.timedOut = false;
			GameScreen2.waitCount = 0;
		}
	}

	/**
	 * Passes two fixed label strings on to showPopup.
	 */
	public static PagedMenu showDefaultDialog(String title, String text) {
		return showPopup(title, text, "\u786e\u5b9a", "\u8fd4\u56de");
	}

	/**
	 * Only one popup exists at a time: the previous one is destroyed before popupDialog is
	 * replaced.
	 */
	public static PagedMenu showPopup(String title, String text, String okLabel,
			String cancelLabel) {
		dismissPopup();
		popupDialog = createDialog(99001, title, text, okLabel, cancelLabel);
		return popupDialog;
	}

    public static PagedMenu createDialog(int msgId, String title, String text) {
        return createDialog(msgId, title, text, "确定", "返回");
    }

    /**
     * Builds a full-width dialog sized to its wrapped text: a centred label 20 pixels narrower
     * than the screen, plus 48 pixels. On a 240x320 screen with a 60-pixel label, the height is
     * 108 and y is (320 - 108) >> 1 = 106, because the subtraction binds before the shift.
     */
    public static PagedMenu createDialog(int msgId, String title, String text,
                                         String confirmLabel, String cancelLabel) {
        PagedMenu dialog = new PagedMenu(title, screenWidth, 100);
        dialog.targetId = msgId;
        dialog.currentIndex = 0;
        TextLabel textBox = new TextLabel(dialog, (short)(screenWidth - 20), text);
        textBox.centered = true;
        dialog.addChild2(textBox);
        dialog.setHeight((short)(textBox.height + 40 + 8));
        dialog.setY((short)(screenHeight - dialog.height >> 1));
        dialog.alive = true;
        dialog.setLabels(0, confirmLabel, cancelLabel);
        return dialog;
    }

    public static void dismissPopup() {
        if(popupDialog == null) {
            return;
        }
        popupDialog.destroy();
        popupDialog = null;
    }

    /**
     * Only event types 2 and 3 close anything. The id then chooses which dialog: 99001 closes the
     * popup and 99090 the message dialog.
     */
    private static void handleDialogResult(Event e) {
        switch(e.type) {
            case 2:
            case 3:
                if(e.id == 99001) {
                    dismissPopup();
                } else if(e.id == 99090) {
                    dismissMessageDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the first alive child found from the end of root's list receives the key and is polled,
     * so overlays beneath it get nothing. The message dialog is polled on every call but is never
     * given the key here.
     */
    public static boolean update(int key) {
        if(root.alive) {
            // only the topmost alive overlay receives the key
            for(int i = root.children.size() - 1; i >= 0; --i) {
                Widget highest = (Widget)root.children.elementAt(i);
                if(highest.alive) {
                    highest.handleKey(key);
                    dispatch(highest.pollMessage());
                    break;
                }
            }
        }
        if(messageDialog != null) {
            dispatch(messageDialog.pollMessage());
        }
        return drawn;
    }

    public synchronized static void paint(Graphics g) {
    
        // Both flags start false on each paint and are rebuilt from what this call draws.
        focusMatched = false;
        drawn = false;
        try {
        	if (root.alive) {
    			g.setFont(font);
    			 // save current clip bounds
    			int clipX = g.getClipX();
    			int clipY = g.getClipY();
    			int clipWidth = g.getClipWidth();
    			int clipHeight = g.getClipHeight();

    			Widget overlay = null;
    			int totalCount = 0;
    			totalCount = root.children.size();
    			for (int i = 0; i < totalCount; ++i) {
    				overlay = (Widget) root.children.elementAt(i);
    				if (overlay.alive) {
    					// check if overlay covers full screen
    					if (overlay.width == screenWidth && overlay.height == screenHeight) {
    						focusMatched = true;
    					}
    					overlay.paint(g);
    					drawn = true;
    				}
    			}
    			// Restores the clip saved above, because overlays may narrow it, for example
    			// through intersectClip.
    			g.setClip(clipX, clipY, clipWidth, clipHeight);
    		}
        	  if ( messageDialog != null && messageDialog.alive) {
                  messageDialog.paint(g);
                  drawn = true;
              }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    /** Intersect the clip rect with (x, y, w, h). */
    public static void intersectClip(Graphics g, int indexx, int y, int w, int h) {
        // save current clip bounds
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // intersect with new rect
        int ax = indexx < clipX ? clipX : indexx;
        int ay = y < clipY ? clipY : y;
        int bx = indexx + w;
        int by = y + h;
        int cx = clipX + clipWidth;
        int cy = clipY + clipHeight;
        int dx = bx > cx ? cx : bx;
        int dy = by > cy ? cy : by;
        g.setClip(ax, ay, dx - ax, dy - ay);
    }

    /** 表单对话框控件 */
    public static PagedMenu formDialog = null;
    /** 输入框控件 */
    public static TextInputField formControl = null;

    /**
     * 显示带输入框的表单对话框
     */
    public static void showFormDialog(String title, String question, int msgId, byte inputType) {
        // Half-screen-high dialog centred vertically, with an input field 76 pixels narrower than
        // the screen; formControl stays reachable so callers can read the entry until
        // dismissFormDialog clears both fields.
        formDialog = new PagedMenu(title, screenWidth, screenHeight >> 1);
        formDialog.currentIndex = 0;
        formDialog.setY((short)(screenHeight - formDialog.height >> 1));
        formDialog.targetId = msgId;
        formDialog.addText(question);
        formControl = new TextInputField(formDialog, (short)(screenWidth - 76), inputType);
        formDialog.addChild2(formControl);
        formDialog.alive = true;
        formDialog.setLabels(0, "确定", "返回");
    }

    public static void dismissFormDialog() {
        if(formDialog != null) {
            formDialog.destroy();
            formDialog = null;
            formControl = null;
        }
    }
    /**
     * Set by paint when an alive overlay has exactly the screen's width and height.
     */
    public static boolean focusMatched = false;

    /**
     * Closes the popup, message and form dialogs and every overlay under root. The message dialog
     * goes first, since it still names root as its parent. Root is left dead with no children
     * until reset.
     */
    public static void destroy() {
        dismissPopup();
        dismissMessageDialog();
        dismissFormDialog();
        root.destroy();
    }

    /**
     * A new root is built because destroy leaves the old one dead, with its children vector set to
     * null.
     */
    public static void reset() {
        root = new Widget(null);
        root.alive = true;
        busy = false;
        drawn = false;
        focusMatched = false;
    }
    /**
     * Category numbers checked in dispatch, covering ids 19000 to 19999 and 20000 to 20999.
     */
    public static final int MSG_CATEGORY_SUB_19 = 19;
    public static final int MSG_CATEGORY_SUB_20 = 20;
}
