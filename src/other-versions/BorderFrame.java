/*
 * Draws decorative rectangular frames for dialog widgets. The static drawStyled picks a look by
 * style code, built from filled and outlined rectangles plus corner frames from the shared
 * GameState sprites, and it resets the clip to the full screen at the end. A BorderFrame instance
 * paints its own style through drawStyled. Style 1 also fills the interior and, while the frame is
 * visible, animates four corner markers.
 */
import javax.microedition.lcdui.Graphics;

public final class BorderFrame extends UiWidget {
   private byte frameStyle = 0;
   /**
    * Interior fill colour, used by paint only when the style is 1.
    */
   public int fillColor = 920326;
   /**
    * Cycles through 0, 1 and 2; each step moves the corner markers 2 pixels inwards.
    */
   private int animStep = 0;

   public BorderFrame(int x, int y, int width, int height, byte frameStyle) {
      super(x, y, width, height);
      this.frameStyle = frameStyle;
      // Frames start disabled, so DialogPanel.setVisible never picks one as the focused item.
      this.enabled = false;
   }

   public final void paint(Graphics graphics) {
      drawDefault(graphics, this.x, this.y, this.width, this.height, this.frameStyle);
      if (this.frameStyle == 1) {
         graphics.setColor(this.fillColor);
         // Fills one pixel inside the outer outline that drawStyled has just drawn for style 1.
         graphics.fillRect(this.x + 1, this.y + 1, this.width - 1, this.height - 1);
         if (this.visible) {
            // Corner markers pulse inwards over three frames
            if (++this.animStep >= 3) {
               this.animStep = 0;
            }

            // The step is increased before drawing, so the markers show steps 1, 2, 0 in turn. At
            // step 2 the top-left marker sits at x + 2, y + 2. The right-hand markers reuse frames
            // 0 and 1 with the flip flag set.
            GameState.sprites[29].drawFrame(graphics, this.x - 2 + (this.animStep << 1), this.y - 2 + (this.animStep << 1), 0, false);
            GameState.sprites[29].drawFrame(graphics, this.x - 2 + (this.animStep << 1), this.y + this.height - 3 - (this.animStep << 1), 1, false);
            GameState.sprites[29].drawFrame(graphics, this.x + this.width - 3 - (this.animStep << 1), this.y - 2 + (this.animStep << 1), 0, true);
            GameState.sprites[29].drawFrame(graphics, this.x + this.width - 3 - (this.animStep << 1), this.y + this.height - 3 - (this.animStep << 1), 1, true);
         }
      }

   }

   /**
    * Styles 0 to 4, 6 and 7 draw something; any other value draws nothing. For every style, the
    * clip is reset to the whole screen at the end, so callers get an unclipped Graphics back.
    */
   public static void drawStyled(Graphics g, int x, int y, int w, int h, byte style) {
      switch(style) {
      case 0:
         drawPlainBox(g, x, y, w, h);
         break;
      case 1:
         g.setColor(920326);
         // Style 1 fills and outlines a box 2 pixels larger on every side, then adds an inner
         // outline at the given bounds.
         g.fillRect(x - 2, y - 2, w + 4, h + 4);
         g.setColor(6311729);
         g.drawRect(x - 2, y - 2, w + 4, h + 4);
         g.drawRect(x, y, w, h);
         GameState.sprites[2].drawFrame(g, x - 2, y - 2, 0, false);
         GameState.sprites[2].drawFrame(g, x - 2, y + h - 7, 1, false);
         GameState.sprites[2].drawFrame(g, x + w - 7, y - 2, 2, false);
         GameState.sprites[2].drawFrame(g, x + w - 7, y + h - 7, 3, false);
         break;
      case 2:
         g.setColor(920069);
         g.fillRect(x - 1, y - 1, w + 3, h + 3);
         g.setColor(9466695);
         g.drawRect(x, y, w, h);
         GameState.sprites[3].drawFrame(g, x, y, 0, false);
         GameState.sprites[3].drawFrame(g, x + w - 11, y, 2, false);
         GameState.sprites[4].drawFrame(g, x, y + h - 17, 0, false);
         GameState.sprites[4].drawFrame(g, x + w - 37, y + h - 17, 0, true);
         break;
      case 3:
         drawPlainBox(g, x, y, w, h);
         // Style 3 adds two boxes inside the top of the outer one. With w 100 and h 90, the first
         // is 25 by 22 at the corner. The second starts at x + 27 and is 73 wide and 27 tall.
         drawPlainBox(g, x, y, w >> 2, h >> 2);
         drawPlainBox(g, x + (w >> 2) + 2, y, w - (w >> 2) - 2, h / 3 - 3);
         break;
      case 4:
         g.setColor(920326);
         g.fillRect(x, y, w, h);
         g.setColor(7494450);
         g.drawRect(x, y, w, h);
         g.setColor(6377524);
         g.drawRect(x + 2, y + 2, w - 4, h - 4);
         GameState.sprites[15].drawFrame(g, x, y, 0, false);
         GameState.sprites[15].drawFrame(g, x, y + h - 16, 1, false);
         GameState.sprites[15].drawFrame(g, x + w - 16, y, 2, false);
         GameState.sprites[15].drawFrame(g, x + w - 16, y + h - 16, 3, false);
         break;
      // Unknown styles, 5 among them, leave the canvas untouched apart from the clip reset below.
      default:
         break;
      case 6:
         g.setColor(2037253);
         g.fillRect(x - 1, y - 1, w + 2, h + 2);
         g.setColor(8415039);
         g.drawRect(x, y, w - 1, h - 1);
         GameState.sprites[3].drawFrame(g, x, y, 0, false);
         GameState.sprites[3].drawFrame(g, x, y + h - 12, 1, false);
         GameState.sprites[3].drawFrame(g, x + w - 12, y, 2, false);
         GameState.sprites[3].drawFrame(g, x + w - 12, y + h - 12, 3, false);
         break;
      case 7:
         g.setColor(920069);
         g.fillRect(x - 1, y - 1, w + 3, h + 3);
         GameState.sprites[4].drawFrame(g, x, y + h - 17, 0, false);
         GameState.sprites[4].drawFrame(g, x + w - 37, y + h - 17, 0, true);
         g.setColor(6377522);
         g.drawRect(x, y, w, h);
         GameState.sprites[1].drawFrame(g, x, y, 0, false);
         GameState.sprites[1].drawFrame(g, x, y + h - 6, 1, false);
         GameState.sprites[1].drawFrame(g, x + w - 6, y, 2, false);
         GameState.sprites[1].drawFrame(g, x + w - 6, y + h - 6, 3, false);
      }

      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
   }

   private static void drawDefault(Graphics g, int x, int y, int w, int h, byte style) {
      drawStyled(g, x, y, w, h, style);
   }

   /**
    * The fill starts one pixel up and to the left and spans w + 3 by h + 3, so it covers the
    * outline drawn next, whose right and bottom edges lie at x + w and y + h. Corner frames 0 to 3
    * of sprite 1 are placed 6 pixels in from each far edge.
    */
   private static void drawPlainBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x1F1605);
        g.fillRect(x - 1, y - 1, w + 3, h + 3);
        g.setColor(0x80673F);
        g.drawRect(x, y, w, h);
        GameState.sprites[1].drawFrame(g, x,         y,         0, false);
        GameState.sprites[1].drawFrame(g, x,         y + h - 6, 1, false);
        GameState.sprites[1].drawFrame(g, x + w - 6, y,         2, false);
        GameState.sprites[1].drawFrame(g, x + w - 6, y + h - 6, 3, false);
    }
}
