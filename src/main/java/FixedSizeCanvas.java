/*
 * Full-screen canvas that always reports a 176 by 204 size.
 */
import javax.microedition.lcdui.Canvas;

public abstract class FixedSizeCanvas extends Canvas{
	public int getWidth() {return 176;}
	public int getHeight() {return 204;}
	public FixedSizeCanvas(){
             setFullScreenMode(true);
        }

}
