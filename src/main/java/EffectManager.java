import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The effect layer: the AnimEffects playing in the scene, advanced and painted after the map each
 * frame (callers also named it SceneLayer), and the effect sheet they draw from (also AnimData).
 * The sheet is /ef.png with /ef.pdat, /ef.mdat, /ef.fdat in ResourceLoader's formats; the .mdat
 * holds one animation per effect id (0 to 36).
 */
public final class EffectManager {
	public static Image image;
	public static short[] frameFlags;
	public static short[][] frameRects;
	public static short[][] frameSequences;

	private static EffectManager instance;
	private Vector effects = new Vector();

	private EffectManager() {
		image = ResourceLoader.loadImage("/ef.png");
		frameFlags = ResourceLoader.loadPaletteData("/ef.pdat");
		frameSequences = ResourceLoader.loadMeshData("/ef.mdat");
		frameRects = ResourceLoader.loadFrameData("/ef.fdat", 0);
	}

	public static EffectManager getInstance() {
		if (instance == null) {
			instance = new EffectManager();
		}
		return instance;
	}

	/** An effect that follows target. */
	public final void attachEffect(GameObj target, int animId) {
		this.effects.addElement(new AnimEffect(target, animId));
	}

	/** An effect at a fixed map position. */
	public final void spawnEffect(int x, int y, int animId) {
		this.effects.addElement(new AnimEffect(x, y, animId));
	}

	/** Paints each effect's frame, then drops it if that was its last frame, else advances it. */
	public final void paint(Graphics g) {
		for (int i = 0; i < this.effects.size(); ) {
			AnimEffect effect = (AnimEffect) this.effects.elementAt(i);
			effect.paint(g);
			if (effect.isFinished()) {
				this.effects.removeElementAt(i);
			} else {
				effect.advance();
				++i;
			}
		}
	}
}
