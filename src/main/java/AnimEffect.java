/*
 * Plays a one-shot animation from EffectManager's shared sheet, either at fixed map coordinates or
 * attached to a GameObj whose position is read again on every paint. A caller steps it with
 * advance and checks isFinished; frame indexes frameSequences[animId], whose value picks a
 * rectangle in frameRects.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimEffect {
    public int x;
    public int y;
    public int animId;
    public byte frame;
    public GameObj target;

    public AnimEffect(int i, int i2, int i3) {
        this.x = i;
        this.y = i2;
        this.animId = i3;
        this.frame = (byte) 0;
    }

    public AnimEffect(GameObj target, int i) {
        this.target = target;
        this.animId = i;
        this.frame = (byte) 0;
    }

    public final void advance() {
        nextFrame();
    }

    private void nextFrame() {
        this.frame = (byte) (this.frame + 1);
    }

    public final boolean isFinished() {
        // The effect counts as done once frame reaches the sequence's last index. For example, a
        // sequence of length 5 ends at frame 4, which is still a valid index for paint.
        return this.frame >= EffectManager.frameSequences[this.animId].length - 1;
    }

    public final void paint(Graphics graphics) {
        if (!GameData.showTooltips) {
            return;
        }
        if (this.target == null) {
            ResourceLoader.drawFrame(EffectManager.image, graphics, EffectManager.frameRects[EffectManager.frameSequences[this.animId][this.frame]], EffectManager.frameFlags, (this.x - TileMap.scrollX) + 0, (this.y - TileMap.scrollY) + 20, false);
        } else {
            ResourceLoader.drawFrame(EffectManager.image, graphics, EffectManager.frameRects[EffectManager.frameSequences[this.animId][this.frame]], EffectManager.frameFlags, (this.target.x - TileMap.scrollX) + 0, (this.target.y - TileMap.scrollY) + 20, false);
        }
    }
}
