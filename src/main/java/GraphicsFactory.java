import javax.microedition.lcdui.Graphics;

/**
 * 区域绘制对象工厂
 */
public abstract class GraphicsFactory {

    /**
     * 创建新的区域绘制对象
     *
     * @param g 绘制对象
     * @return 绘制对象
     */
    public static RegionDrawer create(Graphics g) {
        // Each call wraps g in a new RegionDrawer, and nothing is cached.
        return new RegionDrawer(g);
    }
}
