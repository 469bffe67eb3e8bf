/*
 * Draws frames from a sprite sheet cut into an equal-size grid, loaded once at construction.
 * drawClippedFrame shows one cell by clipping to it and shifting the whole sheet under the clip.
 * drawFrameMode draws the entire image, sending any nonzero mode through a RegionDrawer transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite {
    public Image image;
    public short frameWidth = 0;
    public short frameHeight = 0;
    public byte columns = 0;
    public byte rows = 0;

    /**
     * A zero frame size returns before loading, and an empty path loads nothing, leaving image
     * null and the grid at 0 by 0, so drawClippedFrame then draws nothing.
     */
    public TileSprite(String resourcePath, String directory, int width, int height) {
        if (width == 0 || height == 0) return;
        this.frameWidth = (short) width;
        this.frameHeight = (short) height;
        if (!resourcePath.equals("")) {
            this.image = ResourceLoader.createImage(ResourceLoader.readResource(directory, resourcePath));
            // Integer division drops partial cells, so a 100-pixel-wide sheet with 30-pixel frames
            // has 3 columns.
            this.columns = (byte) (this.image.getWidth() / frameWidth);
            this.rows = (byte) (this.image.getHeight() / frameHeight);
        }
    }

    public final void drawClippedFrame(Graphics g, int x, int y, int frameIndex, boolean mirrored) {
        if (this.image == null) return;
        // Mirrored sheets store their frames in reverse order
        int frame = mirrored && this.columns != 1 ? this.columns * this.rows - 1 - frameIndex : frameIndex;
        // Frames run row-major. With 4 columns, index 5 is column 1, row 1, so the sheet shifts
        // left by frameWidth and up by frameHeight; anchor 20 is TOP|LEFT.
        int offsetX = this.frameWidth * (frame % this.columns);
        int offsetY = this.frameHeight * (frame / this.columns);
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        if (!mirrored) {
            g.drawImage(this.image, x - offsetX, y - offsetY, 20);
        } else {
            RegionDrawer drawer = GraphicsFactory.create(g);
            drawer.drawTransformed(this.image, x - offsetX, y - offsetY, 20, 1);
        }
        // The clip is reset to the full screen, not the caller's previous clip.
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }

    public final void drawFrameMode(Graphics g, int x, int y, int anchor, int mode) {
        // There is no null check here, so image must be loaded.
        if (mode == 0) {
            g.drawImage(this.image, x, y, anchor);
        } else {
            RegionDrawer drawer = GraphicsFactory.create(g);
            drawer.drawTransformed(this.image, x, y, anchor, mode);
        }
    }
}
