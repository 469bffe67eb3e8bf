import javax.microedition.lcdui.Graphics;

public final class Heart extends GameObj {
    /**
     * Shared by every Heart and must be assigned before a heart with typeIndex 4 renders.
     */
    private static TileSprite icon;

    public Heart() {
        this.kind = 5;
    }

    public final void render(final Graphics context, final int offsetX, final int offsetY) {
        // Phase 3 draws nothing.
        if (this.action == 3) {
            return;
        }
        // Centres horizontally on x using the width of panelArray[0]'s frame. The vertical
        // terms net to y minus frame height minus 4.
        final int anchorX = this.x - TileMap.scrollX - (GameScreen2.panelArray[0].frameWidth >> 1) + offsetX;
        final int anchorY = this.y - TileMap.scrollY - GameScreen2.panelArray[0].frameHeight + 6 + offsetY - 10;
        if (this.typeIndex == 4) {
            // typeIndex 4 draws the shared icon 15 pixels higher instead of a panel frame.
            Heart.icon.drawClippedFrame(context, anchorX, anchorY - 15, 0, false);
            return;
        }
        GameScreen2.panelArray[0].drawClippedFrame(context, anchorX, anchorY + 10, this.typeIndex, false);
    }

    public final void tick() {
    }

}
