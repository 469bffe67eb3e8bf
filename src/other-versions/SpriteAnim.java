/*
 * Plays one row of EventDispatcher.animFrames, either at a fixed world position or attached to an
 * Actor. Callers step frameIndex forward with advance and test isFinished. paint maps the current
 * frame number to an image and draws it relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnim {

    ///////////////////
    // data members //
    ///////////////////
    public int positionX;
    public int positionY;
    public int animIndex;
    public byte frameIndex;
    public Actor target;

    /////////////////
    // constructor //
    /////////////////
    public SpriteAnim(int x, int y, int animIndex) {
        positionX = x;
        positionY = y;
        this.animIndex = animIndex;
        frameIndex = 0;
    }
    
    public SpriteAnim(Actor actor, int anim) {
        target = actor;
        animIndex = anim;
        frameIndex = 0;
    }

    ///////////////////////////
    // continue the animation //
    ///////////////////////////
    public final void advance() { nextFrame(); }
    
    /**
     * frameIndex grows with no bound check. isFinished reports true from the last index onward, so
     * a 4-frame animation finishes at index 3.
     */
    private void nextFrame() { frameIndex++; }

    //////////////////////
    // return if finished //
    //////////////////////
    public final boolean isFinished() { return (frameIndex >= (EventDispatcher.animFrames[animIndex].length - 1)); }

    //////////////////
    // paint method //
    //////////////////
    public final void paint(Graphics g) {
        if (!GameData.active) return;
        // Positions are in world coordinates, and subtracting the camera offset gives screen
        // coordinates. In actor mode posX and posY are read on every paint, so the sprite follows
        // the actor.
        if (target == null) TextUtil.drawImage(EventDispatcher.imageSet, g, EventDispatcher.images[EventDispatcher.animFrames[animIndex][frameIndex]], EventDispatcher.clipData,
                                               positionX - Camera.offsetX, positionY - Camera.offsetY, false);
        else TextUtil.drawImage(EventDispatcher.imageSet, g, EventDispatcher.images[EventDispatcher.animFrames[animIndex][frameIndex]], EventDispatcher.clipData,
                                target.posX - Camera.offsetX, target.posY - Camera.offsetY, false);
    }
}
