/*
 * Builds and drives dialog panels made of UiWidget children kept in a Vector. Items are given
 * positions relative to the panel and shifted to absolute screen positions, and some are scaled
 * between a 176x208 layout and the real screen. One panel can be attached on top through attachTo,
 * and while it is attached, painting, key handling and focus queries are forwarded to it. Focus
 * moves between children by direction, and the focused child is moved to the end of the list so it
 * paints last. A scrolling notice can also run across the top edge.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogPanel extends UiWidget {
   /**
    * Mode 9 skips the panel's own background and border in paint. Dialogs built here use it and
    * draw their box through a BorderFrame child instead.
    */
   public byte mode = 7;
   /**
    * The child that currently has focus. It is the one set visible, and key input moves focus away
    * from it.
    */
   public UiWidget focused = null;
   public Vector children = new Vector();
   /**
    * A shared enumeration reused by several methods, so it holds only within the call that last
    * set it.
    */
   public Enumeration iterator = null;
   public byte borderStyle = 1;
   public boolean scrolling = false;
   private String scrollText = null;
   private int scrollOffset = 0;
   /**
    * Counts how many times the notice has fully left the panel; startScroll resets it to 0.
    */
   private byte scrollPasses = 2;
   public String title;
   /**
    * The overlay panel attached by attachTo; its child field points back to this panel.
    */
   public DialogPanel parent = null;
   /**
    * True only while the overlay is attached. Paint, handleKey and the lookups check it together
    * with parent.
    */
   private boolean attached = false;
   private DialogPanel child = null;
   private boolean scrollOnce = false;

   public DialogPanel(int x, int y, int width, int height, String title) {
      super(x, y, width, height);
      this.title = title;
      this.enabled = false;
   }

   public final void addItem(UiWidget item) {
      // Item coordinates start out relative to the panel: they are scaled first, then offset by
      // the panel's corner.
      scaleToScreen(item);
      item.setPosition(item.x + this.x, item.y + this.y);
      this.children.addElement(item);
   }

   // Scales a position laid out for a 176x208 screen to the current screen size
   private static void scaleToScreen(UiWidget item) {
      if (item != null) {
         // Multiplying before dividing keeps precision under integer division. With baseWidth 240,
         // an x of 88 becomes 88 * 240 / 176 = 120.
         item.x *= UiWidget.baseWidth;
         item.x /= 176;
         item.y *= UiWidget.baseHeight;
         item.y /= 208;
      }

   }

   public final void setVisible(boolean active) {
      Object unusedRef = null;
      if (active) {
         // When nothing has focus yet, the first enabled child in list order gets it. Disabled
         // items, BorderFrame among them, are skipped.
         for(int i = 0; i < this.children.size(); ++i) {
            UiWidget item = (UiWidget)this.children.elementAt(i);
            if (this.focused == null && item != null && item.enabled) {
               this.focused = item;
               this.focused.setVisible(true);
               break;
            }
         }

         // Moving the focused item to the end makes it paint after the others. Frames keep their
         // place, so they stay behind the other children.
         if (this.focused != null && !(this.focused instanceof BorderFrame)) {
            this.children.removeElement(this.focused);
            this.children.addElement(this.focused);
         }
      } else if (this.focused != null) {
         // Deactivating clears focus, so the next activation picks the first enabled child again.
         this.focused.setVisible(false);
         this.focused = null;
      }

   }

   public final void paint(Graphics graphics) {
      // The panel's own body is skipped only when an attached overlay has exactly the same width
      // and height, because the overlay then covers it entirely.
      if (this.parent == null || !this.attached || ((UiWidget)this.parent).width != this.width || ((UiWidget)this.parent).height != this.height) {
         if (this.mode != 9) {
            graphics.setColor(2037253);
            graphics.fillRect(this.x, this.y, this.width, this.height);
            graphics.setColor(0);
            graphics.drawRect(this.x - 1, this.y - 1, this.width + 2, this.height + 2);
            if (this.borderStyle == 1) {
               BorderFrame.drawStyled(graphics, this.x, this.y, this.width, this.height, (byte)2);
            } else {
               graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            }
         }

         // Only children whose focusable flag is set are painted.
         this.iterator = this.children.elements();

         while(this.iterator.hasMoreElements()) {
            UiWidget item;
            if ((item = (UiWidget)this.iterator.nextElement()).focusable) {
               item.paint(graphics);
            }
         }
      }

      // The attached overlay paints after this panel, so it appears on top. This recurses through
      // any chain of overlays.
      if (this.parent != null && this.attached) {
         this.parent.paint(graphics);
      }

      // Notice text scrolling across the top of the panel
      if (this.scrolling) {
         // The notice is drawn from the panel's local origin, clipped to the panel size, over a
         // black strip one cell plus 2 pixels tall.
         graphics.setClip(0, 0, this.width, this.height);
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.width, UiWidget.cellWidth + 2);
         graphics.setColor(16711680);
         graphics.drawString(this.scrollText, this.width - this.scrollOffset, 1, 20);
         graphics.setColor(16769185);
         graphics.drawLine(0, UiWidget.cellWidth + 2, this.width, UiWidget.cellWidth + 2);
         // The text starts at the right edge and moves left 6 pixels per paint, and a pass ends
         // once it is fully off the left edge. With width 176 and text 60 wide, that happens when
         // the offset reaches 240. Since startScroll sets scrollPasses to 0, the first pass brings
         // it to 1 and the text runs again, and the second pass stops the notice.
         if (this.width - this.scrollOffset < -UiWidget.font.stringWidth(this.scrollText)) {
            this.scrollOffset = 0;
            ++this.scrollPasses;
            if (this.scrollPasses > 1) {
               this.scrollText = null;
               this.scrolling = false;
               this.scrollOffset = 0;
               this.scrollPasses = 0;
               this.scrollOnce = false;
               return;
            }
         }

         this.scrollOffset += 6;
      }

   }

   public final UiWidget getFocusedItem() {
      // Forwards through the chain of attached overlays, so the answer is the focused item of the
      // topmost panel.
      return this.parent != null && this.attached ? this.parent.getFocusedItem() : this.focused;
   }

   public final void handleKey(int key) {
      UiWidget next = null;
      if (this.parent != null && this.attached) {
         this.parent.handleKey(key);
      } else if (this.focused != null) {
         // Key codes 10 to 13 map to neighbour directions 3, 1, 4 and 2. Other keys, or a
         // direction with no neighbour, leave focus unchanged.
         switch(key) {
         case 10:
            next = this.focused.getNeighbor((byte)3);
            break;
         case 11:
            next = this.focused.getNeighbor((byte)1);
            break;
         case 12:
            next = this.focused.getNeighbor((byte)4);
            break;
         case 13:
            next = this.focused.getNeighbor((byte)2);
         }

         if (next != null) {
            // The old item is deactivated before the new one is activated, so this path never
            // leaves two children active.
            this.focused.setVisible(false);
            this.focused = next;
            this.focused.setVisible(true);
            if (!(this.focused instanceof BorderFrame)) {
               this.children.removeElement(this.focused);
               this.children.addElement(this.focused);
            }
         }

      }
   }

   /**
    * Attaching centres the overlay on this panel: with this panel at x 0 and 176 wide, an overlay
    * 100 wide gets x = 0 + 88 - 50 = 38. The overlay's children, placed relative to its origin,
    * are then offset by its new corner. This panel's focus is hidden and the overlay picks its own
    * focus. Passing null detaches the overlay and shows this panel's focused item again.
    */
   public final void attachTo(DialogPanel panel) {
      if (panel != null) {
         this.parent = panel;
         panel.child = this;
         this.parent.setPosition(this.x + (this.width >> 1) - (this.parent.width >> 1), this.y + (this.height >> 1) - (this.parent.height >> 1));
         this.iterator = panel.children.elements();

         while(this.iterator.hasMoreElements()) {
            UiWidget item = (UiWidget)this.iterator.nextElement();
            item.setPosition(this.parent.x + item.x, this.parent.y + item.y);
         }

         this.attached = true;
         if (this.focused != null) {
            this.focused.setVisible(false);
         }

         this.parent.setVisible(true);
      } else {
         this.parent = null;
         this.attached = false;
         if (this.focused != null) {
            this.focused.setVisible(true);
         }
      }

   }

   /**
    * Places an item inside the panel by alignment code, then offsets it by the panel's corner and
    * appends it. Subtraction binds before the shift, so width - item.width >> 1 halves the free
    * space. Code 2 centres horizontally and scales y by baseHeight/208, 3 keeps x at 0 and centres
    * vertically, 4 centres both ways, 5 places the item bottom-left and 6 bottom-right. Other
    * codes keep the item's own coordinates.
    */
   public final void addAligned(UiWidget item, byte align) {
      if (item != null) {
         switch(align) {
         case 2:
            item.x = this.width - item.width >> 1;
            item.y -= this.y;
            item.y *= UiWidget.baseHeight;
            item.y /= 208;
            break;
         case 3:
            item.x = 0;
            item.y = (this.height - item.height >> 1) + item.y - this.y;
            break;
         case 4:
            item.x = this.width - item.width >> 1;
            item.y = this.height - item.height >> 1;
            break;
         case 5:
            item.x = 5;
            // Both bottom codes leave 2 pixels below the item; code 6 also leaves 8 pixels to its
            // right.
            item.y = this.height - item.height - 5 + 3;
            break;
         case 6:
            item.x = this.width - item.width - 5 - 3;
            item.y = this.height - item.height - 5 + 3;
         }

         item.setPosition(item.x + this.x, item.y + this.y);
         this.children.addElement(item);
      }

   }

   public final String getParentTitle() {
      // Needs an overlay to be set; parent must not be null here.
      return this.parent.title;
   }

   public final DialogPanel getRoot() {
      // Follows attached overlays to the last one, which is the panel shown on top.
      return this.attached && this.parent != null ? this.parent.getRoot() : this;
   }

   public final DialogPanel getTopChild() {
      // Returns the panel this one was attached to through attachTo, or this panel if there is
      // none.
      return this.child == null ? this : this.child;
   }

   public final void removeItem(UiWidget item) {
      this.iterator = this.children.elements();

      while(this.iterator.hasMoreElements()) {
         if (this.iterator.nextElement() == item) {
            this.children.removeElement(item);
            // Losing the focused item calls setVisible(true), which gives focus to the first
            // remaining enabled child.
            if (this.focused == item) {
               this.focused = null;
               this.setVisible(true);
            }
         }
      }

   }

   public final void setFocusItem(UiWidget item) {
      this.iterator = this.children.elements();

      while(this.iterator.hasMoreElements()) {
         // An item that is not a child of this panel leaves focus as it was.
         if (item == this.iterator.nextElement()) {
            if (this.focused != null) {
               this.focused.setVisible(false);
            }

            this.focused = item;
            this.focused.setVisible(true);
         }
      }

   }

   public final void setChildActive(boolean active) {
      if (this.focused != null) {
         this.focused.setVisible(active);
      }
   }

   /**
    * A buttons value of 0 gives no buttons, 1 gives an OK label, and 2 or more give both the OK
    * and the back label.
    */
   public final void showMessage(String title, String message, byte buttons, int width) {
      String okLabel = null;
      if (buttons > 0) {
         okLabel = "OK";
      }

      String backLabel = null;
      if (buttons > 1) {
         backLabel = "Quay lại";
      }

      int dialogWidth = width;
      if (message == "Xin vui lòng chờ ...") {
         dialogWidth = width + 8;
      }

      DialogPanel panel;
      // This case attaches a 10 by 10 mode 9 panel with no children. It paints nothing, yet it
      // takes key input, which it ignores because it has no focus.
      if (title.equals("waiting") && GameState.getState() == 5) {
         (panel = new DialogPanel(0, 0, 10, 10, title)).mode = 9;
      } else {
         panel = buildDialog(title, message, okLabel, backLabel, dialogWidth);
      }

      this.attachTo(panel);
   }

   /**
    * A width of 0 sizes the dialog to the message width, with a minimum of five cells. The width
    * then gets a 10 pixel margin, and the sizes are converted by 176/baseWidth and 208/baseHeight,
    * the inverse of scaleToScreen. With baseWidth 240 and a width of 100, the panel becomes 110 *
    * 176 / 240 = 80.
    */
   public static DialogPanel buildDialog(String title, String message, String okLabel, String backLabel, int width) {
      int contentWidth;
      if (width == 0) {
         contentWidth = UiWidget.font.stringWidth(message);
         int minWidth;
         if ((minWidth = UiWidget.cellHeight * 5) > contentWidth) {
            contentWidth = minWidth;
         }

         width = contentWidth;
      }

      contentWidth = (width += 10) - 10;
      contentWidth = contentWidth * 176 / UiWidget.baseWidth;
      UiWidget label = new TextLabel(0, 5, contentWidth, 0, message, 16777215, (byte)1, (byte)0);
      int height = 5 + label.height + 5;
      boolean hasOk = okLabel == null || "".equals(okLabel.trim()) ? false : true;
      boolean hasBack = backLabel == null || "".equals(backLabel.trim()) ? false : true;
      if (hasOk || hasBack) {
         // Room for a button row and its gap is added only when at least one label is non-blank.
         height += GameState.buttonHeight + 5;
      }

      DialogPanel panel = new DialogPanel(0, 0, width, height, title);
      panel.width *= 176;
      panel.width /= UiWidget.baseWidth;
      panel.height *= 208;
      panel.height /= UiWidget.baseHeight;
      label.y = panel.y + 5;
      UiWidget frame = new BorderFrame(0, 0, width, height, (byte)0);
      frame.width *= 176;
      frame.width /= UiWidget.baseWidth;
      frame.height *= 208;
      frame.height /= UiWidget.baseHeight;
      // Mode 9 leaves the box to the frame child added first, so the frame paints beneath the
      // message and the buttons.
      panel.mode = 9;
      panel.addItem(frame);
      panel.addAligned(label, (byte)2);
      if (hasOk) {
         panel.addAligned(new TextLabel(0, 0, 0, 0, okLabel, 16777215, (byte)1, (byte)0), (byte)5);
      }

      if (hasBack) {
         panel.addAligned(new TextLabel(0, 0, 0, 0, backLabel, 16777215, (byte)1, (byte)0), (byte)6);
      }

      return panel;
   }

   public final void showListDialog(String title, String message, MultiTapTextField field, int width) {
      if (field != null) {
         int textWidth = UiWidget.font.stringWidth(message);
         int fieldWidth;
         // The width is raised to the wider of the field and the message, capped at 165, then
         // given a 10 pixel margin.
         int minWidth = (fieldWidth = ((UiWidget)field).width) > textWidth ? fieldWidth : textWidth;
         if (width < minWidth) {
            width = minWidth;
         }

         if (width > 165) {
            width = 165;
         }

         width += 10;
         UiWidget label = new TextLabel(0, 3, width - 10, 0, message, 16777215, (byte)1, (byte)0);
         UiWidget okButton = new TextLabel(0, 0, 0, 0, "OK", 16777215, (byte)1, (byte)0);
         TextLabel backButton = new TextLabel(0, 0, 0, 0, "Quay lại", 16777215, (byte)1, (byte)0);
         // The height sums the label, field and button row with their gaps, in layout units,
         // scaled to the screen height.
         int height = (2 + label.height + 2 + field.height + 4 + okButton.height + 2 + 10) * UiWidget.baseHeight / 208;
         DialogPanel panel = new DialogPanel(0, 0, width, height, title);
         panel.width *= 176;
         panel.width /= UiWidget.baseWidth;
         panel.height *= 208;
         panel.height /= UiWidget.baseHeight;
         UiWidget frame = new BorderFrame(0, 0, width, height, (byte)4);
         frame.width *= 176;
         frame.width /= UiWidget.baseWidth;
         frame.height *= 208;
         frame.height /= UiWidget.baseHeight;
         panel.addItem(frame);
         panel.addAligned(backButton, (byte)6);
         panel.addAligned(okButton, (byte)5);
         panel.addAligned(label, (byte)2);
         // Set before addAligned, whose code 2 path scales y by baseHeight/208. The panel is at
         // the origin, so subtracting its y changes nothing.
         field.y = 3 + label.height + 4;
         panel.addAligned(field, (byte)2);
         this.attachTo(panel);
      }
   }

   public final void startScroll(String text, boolean once) {
      if (text == null) {
         this.scrolling = false;
      } else {
         // Unless Config.allowAll is set, only certain fixed notices start a scroll, and all other
         // text is dropped.
         if (!Config.allowAll && text != "Bạn đang bị tấn công" && !text.startsWith("Thú cưng của bạn") && !text.startsWith("Thú cưng của bạn của linh hồn, tinh thần")) {
            return;
         }

         // While a notice runs, a notice started with once set can't be replaced, and the same
         // string object won't restart it.
         if (this.scrolling) {
            if (this.scrollOnce) {
               return;
            }

            if (this.scrollText == text) {
               return;
            }
         }

         this.scrollText = text;
         this.scrolling = true;
         this.scrollOnce = once;
         this.scrollOffset = 0;
         this.scrollPasses = 0;
      }

   }

   public final void moveTo(int newX, int newY) {
      // Children and the attached overlay move by the same amount as the panel. The panel's own x
      // and y are updated last because each shift is worked out from the old position.
      this.iterator = this.children.elements();

      while(this.iterator.hasMoreElements()) {
         UiWidget item;
         (item = (UiWidget)this.iterator.nextElement()).x = item.x - this.x + newX;
         item.y = item.y - this.y + newY;
      }

      if (this.parent != null) {
         int parentX = this.parent.x - this.x + newX;
         int parentY = this.parent.y - this.y + newY;
         this.parent.moveTo(parentX, parentY);
      }

      this.x = newX;
      this.y = newY;
   }

   public final TextLabel createLeftButton(String text) {
      // Places a label bottom-left, like code 5 of addAligned, in a text colour different from the
      // OK and back labels of the built dialogs.
      TextLabel button = new TextLabel(0, 0, 0, 0, text, 15718814, (byte)1, (byte)0);
      this.addAligned(button, (byte)5);
      return button;
   }

   public final TextLabel createRightButton(String text) {
      // Places a label bottom-right, like code 6 of addAligned, in the same colour as the left
      // button.
      TextLabel button = new TextLabel(0, 0, 0, 0, text, 15718814, (byte)1, (byte)0);
      this.addAligned(button, (byte)6);
      return button;
   }
}
