/*
 * Wraps one Graphics and draws whole images through drawRegion, first translating the caller's
 * transform code into a MIDP Sprite transform constant.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 区域绘制对象
 */
public final class RegionDrawer {

    /**
     * 绘制对象
     */
    private Graphics graphics = null;

    /**
     * 构造函数
     *
     * @param g 绘制对象
     */
    public RegionDrawer(Graphics g) {
        this.graphics = g;
    }

    /**
     * 区域转换绘制图片
     *
     * @param src 要绘制的图片
     * @param x 绘制的x坐标
     * @param y 绘制的y坐标
     * @param anchor 图片锚点
     * @param transform 转换类型
     */
    public final void drawTransformed(Image src, int x, int y, int anchor, int transform) {
        // Exact codes map directly: 0 to TRANS_NONE (0), 1 to TRANS_MIRROR (2), 16 to
        // TRANS_MIRROR_ROT180 (1), 18 to TRANS_MIRROR_ROT270 (4) and 24 to TRANS_MIRROR_ROT90 (7);
        // any value left unmatched stays 0.
        int transformType = 0;
        if (transform == 0) {
            transformType = 0;
        } else if (transform == 1) {
            transformType = 2;
        } else if (transform == 16) {
            transformType = 1;
        } else if (transform == 18) {
            transformType = 4;
        } else if (transform == 24) {
            transformType = 7;
        } else if ((transform & 1) != 0) {
            // Other odd codes drop bit 0 and choose by the remaining bits; for example, 5 becomes
            // 4 and maps to 1, and 9 becomes 8 and maps to 4.
            transform &= 14;
            switch (transform) {
                case 2:
                    transformType = 7;
                    break;
                case 4:
                    transformType = 1;
                    break;
                case 8:
                    transformType = 4;
                    break;
            }
        } else {
            // Even codes 2, 4 and 8 give the rotations TRANS_ROT270 (6), TRANS_ROT180 (3) and
            // TRANS_ROT90 (5).
            switch (transform) {
                case 2:
                    transformType = 6;
                    break;
                case 4:
                    transformType = 3;
                    break;
                case 8:
                    transformType = 5;
                    break;
            }
        }

        // The full image is used as the source region.
        graphics.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), transformType, x, y, anchor);
    }
}
