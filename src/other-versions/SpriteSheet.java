/*
 * Cuts one image into a grid of equal frames and draws a chosen frame, optionally mirrored. The
 * constructors set the frame size and grid counts, either loading the image through Storage or
 * taking a ready image as a single frame. drawFrame relies on those counts to place the frame and
 * resets the clip to the full GameState screen afterwards.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	public Image image;
	
	public short frameWidth;
	public short frameHeight;
	
	public byte columns;
	public byte rows;
	
	public SpriteSheet(String imageName, String fullPath, int frameWidth, int frameHeight)
	{ 
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.columns = 0;
		this.rows = 0;
		
		// A zero frame size leaves every field zero and the image unset, so drawFrame draws
		// nothing.
		if(frameWidth == 0 || frameHeight == 0)
			return; 
		
		this.frameWidth = (short) frameWidth;
		this.frameHeight = (short) frameHeight;
		
		if (!imageName.equals(""))
			this.image = Storage.createImage(Storage.load(fullPath, imageName));
			
		if (image != null)
		{
			// Integer division drops any partial frame at the right or bottom edge: a
			// 70-pixel-wide image with 16-pixel frames gives 4 columns.
			this.columns = (byte) (image.getWidth() / this.frameWidth);
			this.rows = (byte) (image.getHeight() / this.frameHeight);
		}
	}
	
	public SpriteSheet(Image image)
	{
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.columns = 0;
		this.rows = 0;
		
		if(image == null)
			return; 
		
		this.image = image;
		
		this.frameWidth = (short) image.getWidth();
		this.frameHeight = (short) image.getHeight();
		
		this.rows = 1;
		this.columns = 1;
	}
	
	public final void drawFrame(Graphics graphics, int x, int y, int frame, boolean mirror)
	{
		if (image == null)
			return;
		
		// The flipped image reverses the column order within each row, so with 4 frames in one row, frame 0 becomes 3.
		if(mirror && columns != 1)
			frame = (frame / columns) * columns + columns - 1 - (frame % columns);
		
		// Frame 5 in a 4-column sheet of 16x16 frames sits at column 1, row 1, so the source
		// offset is 16,16.
		int sourceX = (frame % columns) * frameWidth;
		int sourceY = (frame / columns) * frameHeight;
		
		// The whole image is drawn shifted back by the source offset, and this clip at x,y lets
		// only the chosen frame show.
		graphics.setClip(x, y, frameWidth, frameHeight);
		if(!mirror)
		{
			graphics.drawImage(image, x-sourceX, y-sourceY, 20);
		}
		else
		{
			// 8192: horizontal flip
			DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
			directgraphics.drawImage(image, x-sourceX, y-sourceY, 20, 8192);
		}
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
	}
	
	public final void drawFrameMode(Graphics graphics, int x, int y, int anchor, int transform)
	{
		// Draws the whole image with no clip or frame choice; a transform of 0 uses the plain
		// Graphics call.
		if(transform == 0)
		{
			graphics.drawImage(image, x, y, anchor);
		}
		else
		{
			DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
			directgraphics.drawImage(image, x, y, anchor, transform);
		}
	}
}
