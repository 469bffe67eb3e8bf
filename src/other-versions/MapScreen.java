/*
 * Renders an isometric tile map with its actors, edge labels and level title, and also draws a
 * separate place-selection overview map. setLevel loads tile properties once, decodes the level
 * bytes into tileGrid and loads any missing tile images. Each paint then works out the visible
 * tile range, blits the scroll buffer, draws tiles column by column with the actors standing on
 * them, and finally draws overlays, labels and the title. All state is static and shared:
 * scrollX/scrollY, originX, the grids and the image cache. The overview map (draw, moveSelection)
 * eases toward the selected place through a small averaging filter in recordDrag.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen 
{	
	/**
	 * Fifteen slots of tile (x, y) pairs, where -1 in column 0 marks a free slot. A fresh array
	 * holds zeros, so addFlag finds no free slot until clearFlags has run.
	 */
	public static int[][] flags = new int[15][2];
	
	/**
	 * Evaluated once at class initialisation, leaving a 23 px strip below the map area; later
	 * changes to GameState.screenHeight are not picked up.
	 */
	public static int viewHeight = GameState.screenHeight - 23;
	
	public static void clearFlags()
	{		
		flags = null;		
		flags = new int[15][2];
		for(int i = 0; i < flags.length; i++)
		{
			flags[i][0] = -1;
			flags[i][1] = -1;
		}
	}
	
	/**
	 * Fills the first free slot and returns. When all 15 slots are taken the flag is dropped
	 * without notice, and the same tile can occupy two slots because duplicates are not checked.
	 */
	public static void addFlag(int i, int j)
	{
		System.out.println("add flag at " + i + "," + j);
		for(int k = 0; k < flags.length; k++)
		{
			if(flags[k][0] == -1)
			{
				flags[k][0] = i;
				flags[k][1] = j;	
				return;
			}
		}
	}
	
	/**
	 * Frees only the first slot that matches, so a tile added twice needs two removals.
	 */
	private static void removeFlag(int i, int j)
	{
		for(int k = 0; k < flags.length; k++)
		{
			if(flags[k][0] == i && flags[k][1] == j)
			{
				flags[k][0] = -1;
				flags[k][1] = -1;
				return;
			}
		}
	}
	
	private MapScreen()
	{
		
	}
	private static MapScreen instance = null;
	public static MapScreen getInstance()
	{
		if(instance == null)
		 instance = new MapScreen();
		
		return instance;
	}
	
	public static byte pendingMode;
	
	/**
	 * Drawing order matters: the buffered background comes first, then the target mark and tiles
	 * with actors, then the cursor and charge bar, then actor overlays, and labels and the title
	 * last so they sit on top.
	 */
	public final void paint(Graphics g)
	{		
		updateViewport(g);
		
		if(ObjectManager.currentTarget != null)
		{
			ObjectManager.currentTarget.drawTargetMark(g);
		}
		
		drawTiles(g, visStartX, visStartY, visEndX + 0, visEndY + 0);
		// paint the player's cursor
		Player2.getInstance().paintCursor(g);
		// paint the player's charge bar
		Player2.getInstance().paintChargeBar(g);
		
		// drawTiles sets pendingOverlay on each actor it paints this frame. Clearing it here means
		// an actor that is not painted next frame gets no overlay.
		int size = ObjectManager.objects.size();
		for(int layer = 0; layer < size; layer++)
		{
			Actor a;
			if((a = (Actor) ObjectManager.objects.elementAt(layer)) != null)
			{
				if(a.pendingOverlay)
				{
					a.paintOverlay(g);
					a.pendingOverlay = false;
				}
			}
		}
		drawLabels(g);
		drawTitle(g);
	}	

	/**
	 * Reads markers in pairs (rows 2k and 2k+1), each pair being the two ends of an edge, and
	 * draws up to four boxed labels above the end with the smaller tile x. When both ends share x,
	 * the end with the smaller tile y is used instead.
	 */
	private static void drawLabels(Graphics g)
	{
        int xP[] = new int[4], yP[] = new int[4];
 
        String label[] = new String[4];
        byte labelnum = 0;
        boolean isHor = false;
        // the last computed position is kept when a marker pair matches neither case
        int x = 0, y = 0;
        
        // Box height is the font's second metric plus 3, taken from the current font index.
        byte borderHeight = (byte) (Config.fontMetrics[GameState.fontIndex][1] + 3);
        
        // Odd indices are skipped so each pair is handled once. The -1 stop test looks only at the
        // first row of a pair; its partner i+1 is read as it stands.
        for (int i = 0, size = markers.length; i < size && markers[i][0] != -1; i += 1)
        {
        	if(i%2 != 0)
        		continue;
        	
    		// Example: ends (5,2) and (3,4) give an anchor at (3,4) with isHor false.
    		if(markers[i][0] > markers[i+1][0])
            {
                x = MapScreen.tileToScreenX(markers[i + 1][0], markers[i + 1][1]);
                y = MapScreen.tileToScreenY(markers[i + 1][0], markers[i + 1][1]);
                
                isHor = false;
            }
            else if(markers[i][0] < markers[i+1][0])
            {
                x = MapScreen.tileToScreenX(markers[i][0], markers[i][1]);
                y = MapScreen.tileToScreenY(markers[i][0], markers[i][1]);
                
                isHor = false;
            }
            else
            {
            	// If both ends are the same tile, neither inner branch runs, so x and y keep the
            	// previous pair's values (or 0 for the first pair).
            	isHor = true;
                if(markers[i][1] > markers[i + 1][1])
                {
                    x = MapScreen.tileToScreenX(markers[i + 1][0], markers[i + 1][1]);
                    y = MapScreen.tileToScreenY(markers[i + 1][0], markers[i + 1][1]);
                }
                else if(markers[i][1] < markers[i + 1][1])
                {
                    x = MapScreen.tileToScreenX(markers[i][0], markers[i][1]);
                    y = MapScreen.tileToScreenY(markers[i][0], markers[i][1]);
                } 

            }
            
            // Label text comes from the even slotNames entries, so label k uses slotNames[2k].
            label[labelnum] = slotNames[labelnum << 1];
            int bakLen = label[labelnum].length();
            // Centres the text assuming 12 px per character. Example: a 4-character label at x=100
            // with scrollX=0 starts at 100+3-24=79, or 100-8-24=68 when horizontal; y sits 75 px
            // above the anchor.
            if(!isHor)
            	xP[labelnum] = x + 3 - scrollX - ((12 *bakLen)>>1);
            else
            	xP[labelnum] = x - 8 - scrollX - ((12 *bakLen)>>1);
            yP[labelnum] = y - scrollY - 75;
            
            labelnum++;
        }

        int layer = 0;
        for (; layer < labelnum; layer++)
        {
        	// Box width uses the font's first metric per character plus 6 px of padding, unlike
        	// the fixed 12 px used for placement.
        	int borderWidth = label[layer].length() * Config.fontMetrics[GameState.fontIndex][0];
        	borderWidth += 6;
        	
        	// DirectGraphics takes an ARGB colour, so the 0x66 alpha byte gives a translucent
        	// fill. The fill covers borderWidth+4 by borderHeight+4 pixels, starting 2 px up and
        	// left of the label origin.
        	DirectUtils.getDirectGraphics(g)
        	.fillPolygon(
        			new int[]{
        					xP[layer] - 2, 
        					xP[layer] - 2 + borderWidth + 4, 
        					xP[layer] - 2 + borderWidth + 4, 
        					xP[layer] - 2        					
        					},
        					0,
        					new int[]{
        					yP[layer] - 2, 
        					yP[layer] - 2, 
        					yP[layer] - 2 + borderHeight + 4,
        					yP[layer] - 2 + borderHeight + 4
        					}, 
        					0, 
        					4,
        					0x662D1E00
        			 );
        		
        	g.setColor(0x002D1E00);
        	g.drawRect(xP[layer] - 2, yP[layer] - 2, borderWidth + 4, borderHeight + 4);
        	g.setColor(0x00F8F8A0);      
        	// The box spans xP-2 to xP+borderWidth+2, so xP+borderWidth/2 is its centre;
        	// HCENTER|TOP centres the text there, 1 px below the box's top edge.
        	g.drawString(label[layer], 
        			xP[layer] + (borderWidth >>1), 
        			yP[layer] + 1, 
        			Graphics.HCENTER |
        			Graphics.TOP
        			);
        }
	}
	
	/**
	 * The y distance from originX is halved and subtracted before dividing by 10. A result outside
	 * 0..mapRows-1 sets ServerMessages.enemyBlocked, but the value is still returned.
	 */
	public static int screenToTileX(int xS, int yS)
	{
		xS = xS - ((yS - originX) * 10) / 20;
		xS /= 10;
		if(xS < 0 || xS >= mapRows)
			ServerMessages.enemyBlocked = true;
		
		return xS;
	}

	/**
	 * Mirror of screenToTileX with the halved term added. It checks against mapCols and sets
	 * ServerMessages.moveBlocked instead.
	 */
	public static int screenToTileY(int xS, int yS)
	{
		xS = xS + ((yS - originX) * 10) / 20;
		xS /= 10;
		if(xS < 0 || xS >= mapCols)
			ServerMessages.moveBlocked = true;
		return xS;
	}
	
	/**
	 * Draws the region (drawX, drawY, w, h), given in map pixels, one screen row at a time. The
	 * region's corner is converted to tile coordinates one tile early, and each outer step moves
	 * 10 px down by incrementing both tile coordinates.
	 */
	public final void drawMap(Graphics g, int drawX, int drawY, int w, int h)
	{
		int startTileX = 0, startTileY = 0;
		// Determine where to start drawing tiles. Starts one tile off-screen.
		startTileX = (drawY + (drawX - originX) * 10 / 20) / 10 - 1;
		startTileY = (drawY - (drawX - originX) * 10 / 20) / 10 - 1;
		
		// The first row's x/y origin.
		int iOriginX = originX + (20 * (startTileX - startTileY) >> 1);
		int iOriginY = 0 + (10 * (startTileX + startTileY) >> 1);
		
		// Apply global scrolling.
		iOriginX -= scrollX;
		iOriginY -= scrollY;
		iOriginY += 10;
		
		// The +2 counts, together with loops starting at -1, add a margin of tiles on each side.
		// Example: h=100 gives rows j2=-1..11.
		int k3 = h / 10 + 2;
		for (int j2 = -1; j2 < k3; j2++)
		{
			int l2 = w / 20 + 2;
			// For each k2, z=1 draws tile (tx, ty-1) 10 px right and 5 px higher before the z=0
			// tile, filling the diamond gaps between row positions.
			for (int k2 = -1; k2 < l2; k2++)
				for (int z = 1; z >= 0; z--)
				{
					int tx = startTileX + k2;
					int ty = startTileY - k2 - z;
					if (tx < 0 || tx >= mapCols || ty < 0 || ty >= mapRows)
						continue;
					

					// The low 11 bits are the tile id and bits 12-15 the flip flag. The mask
					// discards the sign extension that >> applies to the short.
					int i2 = tileGrid[tx][ty] & 0x7FF;
					int fFlag = (tileGrid[tx][ty] >> 12) & 0xf;
					
					// tileProps columns 2 and 3 act as the image's x and y anchor, subtracted from
					// the cell position.
					drawTile(g, i2, iOriginX + (k2 * 20) - tileProps[i2][2] + (z *10),
							iOriginY - tileProps[i2][3] - (z * 5), fFlag);
				}
			

			iOriginY += 10;
			startTileX++;
			startTileY++;
		}
	}
	
	/**
	 * Projects the view's corners into tile space to get the start and end indices, which are
	 * clamped to the map; start is inclusive and end exclusive, matching drawTiles' loops.
	 */
	private void updateViewport(Graphics g)
	{
		visStartX = (scrollY + (scrollX - originX) * 10 / 20) / 10;
		visEndX = (scrollY + viewHeight + (scrollX + GameState.screenWidth - originX) * 10 / 20) / 10 + 1;
		
		visStartY = (scrollY - (scrollX + GameState.screenWidth - originX) * 10 / 20) / 10;
		visEndY = (scrollY + viewHeight - (scrollX - originX) * 10 / 20) / 10 + 1;
		
	    if(visStartX < 0)
	    	visStartX = 0;
	    
	    if(visStartY < 0)
	    	visStartY = 0;
	    
	    if(visEndX >= mapCols)
	    	visEndX = mapCols;
	    
	    if(visEndY >= mapRows)
	    	visEndY = mapRows;
	    
	    try
	    {
		    // The buffer is created on first use and set back to null by setLevel, so it is
		    // rebuilt whenever the map changes.
		    if(mapRenderer == null)
		    {
		    	mapRenderer = ScrollBuffer.create(MapScreen.this, (short)GameState.screenWidth, (short)viewHeight);
		    }
		    
	    	// The whole buffer is redrawn at the current scroll on every frame, before it is
	    	// painted.
	    	mapRenderer.redrawAll(scrollX, scrollY);
		    
		    mapRenderer.paint(g);
		    // Clipping to the map area keeps the tiles and actors drawn afterwards out of the
		    // bottom strip.
		    g.setClip(0, 0, GameState.screenWidth, viewHeight);
	    }
	    catch(Exception e)
	    {
	    	// On failure the frame goes on without the buffered background.
	    	e.printStackTrace();
	    }
	}
	/**
	 * Subtraction binds tighter than >>, so the difference is halved first. Example: tx=5, ty=2
	 * gives 20*1+originX, and tileToScreenY gives 10*3+5=35.
	 */
	public static int tileToScreenX(int tx, int ty)
	{
		return 20 * (tx - ty >> 1) + originX;
	}

	public static int tileToScreenY(int tx, int ty)
	{
		return 10 * (tx + ty >> 1) + 5;
	}

	/**
	 * mapCols is tileGrid's first index (x) and mapRows its second (y).
	 */
	public static int mapCols;
	public static int mapRows;
	/**
	 * Set by setLevel to 20*(mapRows/2), so tile (0, mapRows-1) lands near x=0. Example:
	 * mapRows=30 gives originX=300.
	 */
	private static int originX;
	/** The tile array for our map. */
	private static short tileGrid[][];
	/** A tile property array where attributes of tiles are stored. */
	private static short tileProps[][];
	/** Tile images, indexed by tile id - 1. */
	private static Image tileImages[];
	/**
	 * Visible tile range, recomputed in each paint by updateViewport.
	 */
	private static int visStartX, visEndX, visStartY, visEndY;
	/**
	 * Pixel offset of the view's top-left corner within the map.
	 */
	public static int scrollX;
	public static int scrollY;
	
	public static String title;
	
	public static String subtitle;
	public static short levelId = 0;
	
	/**
	 * Level 1 loads mapBytes. Level 2 loads mapBytesBackup and then swaps the two arrays through
	 * copies, so repeated level 2 calls alternate between them. Any other level loads nothing but
	 * still resets originX and the buffer. Exceptions are printed and swallowed.
	 */
	public final void setLevel(short pictureId, byte level)
    {
		try
		{
    	// Tile properties are read only on the first call and kept for every later map.
    	if(tileProps == null)
    		loadTileProps("/r0.dat");
    	
    	if (level == 1)
        {
            loadMapData(Storage.decode(ServerMessages.mapBytes));
        }
    	else if (level == 2)
        {
            loadMapData(Storage.decode(ServerMessages.mapBytesBackup));
            // levelId still holds the previous pictureId here, since it is only updated further
            // down.
            ServerMessages.currentMapId = levelId;
            
            byte tmpNum[] = null;
            tmpNum = new byte[ServerMessages.mapBytesBackup.length];
            System.arraycopy(ServerMessages.mapBytesBackup, 0, tmpNum, 0, tmpNum.length);
            
            //swap bytes
            ServerMessages.mapBytesBackup = null;
            ServerMessages.mapBytesBackup = new byte[ServerMessages.mapBytes.length];
            System.arraycopy(ServerMessages.mapBytes, 0, ServerMessages.mapBytesBackup, 0, ServerMessages.mapBytesBackup.length);
            
            ServerMessages.mapBytes = null;
            ServerMessages.mapBytes = new byte[tmpNum.length];
            System.arraycopy(tmpNum, 0, ServerMessages.mapBytes, 0, ServerMessages.mapBytes.length);
        }
    	levelId = pictureId;
        // Recomputed after loading so that it matches the new mapRows.
        originX = 20 * (mapRows >> 1);
        ScrollBuffer.reset();
        mapRenderer = null;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
	private static ScrollBuffer mapRenderer;
    /**
     * Stream layout: a UTF string, a byte, cols, rows, two ignored ints, cols*rows shorts with
     * each column's rows in sequence, then tile ids ending in -1. The grid is committed only after
     * it fully validates, so bad size data leaves the old map in place. An error while loading
     * images, however, comes after the commit.
     */
    private static final boolean loadMapData(byte data[])
    {
    	try
    	{
        if(tileImages == null)
            tileImages = new Image[tileProps.length];
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        dis.readUTF();
        dis.readByte();
        int cols = dis.readInt();
        int rows = dis.readInt();
        dis.readInt();
        dis.readInt();
        // Each cell takes 2 bytes. The long product avoids int overflow: 50000x50000 cells would
        // otherwise wrap.
        if(cols < 0 || rows < 0 || (long) cols * rows * 2 > dis.available())
            throw new IOException("map size " + cols + "x" + rows);
        short grid[][] = new short[cols][rows];
        for(int i1 = 0; i1 < cols; i1++)
            for(int j1 = 0; j1 < rows; j1++)
            {
            	short s = dis.readShort();
            	// Only the masked tile id must index tileProps; the flag bits may hold anything.
            	if((s & 0x7FF) >= tileProps.length)
            		throw new IOException("tile id " + (s & 0x7FF));
                grid[i1][j1] = s;
            }
        mapCols = cols;
        mapRows = rows;
        tileGrid = grid;

        Vector tileVector;
        tileVector = new Vector();
        // collect the ids of tiles whose images are not loaded yet
        short tileCheck;
        while((tileCheck = dis.readShort()) != -1)
        {
            // An id equal to tileImages.length is accepted because it is stored at length-1. Id 0
            // means an empty cell and loads nothing.
            if(tileCheck < 0 || tileCheck > tileImages.length)
                throw new IOException("tile id " + tileCheck);
            if(tileCheck != 0 && tileImages[tileCheck - 1] == null)
            	tileVector.addElement(new Integer(tileCheck));
        }

        String fileNames[] = new String[tileVector.size()];
        for(int i = 0, size = fileNames.length; i < size; i++)
            fileNames[i] = new StringBuffer().append("f-").append(((Integer) tileVector.elementAt(i)).intValue()).append(".png").toString();

        // The returned buffers follow the order of fileNames, so buffer i belongs to tileVector's
        // i-th id.
        byte buf[][] = Storage.loadFromPackage("/qqmap.pkg", fileNames);
        for(int i = 0, size = buf.length; i < size; i++)
        	tileImages[((Integer) tileVector.elementAt(i)).intValue() - 1] = Storage.createImage(buf[i]);

        dis.close();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
        // Reached only when loading succeeded.
        FrameTimer.reset();
        
        return true;
    }
    /**
     * Puts map pixel (x, y) at the centre of the map area. Example: x=300 with a 176 px wide
     * screen gives scrollX=212.
     */
    public static void setCenter(int x, int y)
	{
    	scrollX = x - (GameState.screenWidth >>1);
		scrollY = y - ((viewHeight) >>1);		
	}
	/**
	 * The resource starts with a row count and a column count, then rows*cols ints, each truncated
	 * to short. If reading fails, tileProps can stay null or only partly filled.
	 */
	private final void loadTileProps(String rFile)
	{
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(rFile));
			
			int rows = dis.readInt();	
			int cols = dis.readInt();
			
			tileProps = new short[rows][cols];
			for(int i = 0; i < rows; i++)
					for(int j = 0; j < cols; j++)
						tileProps[i][j] = (short) dis.readInt();
			
			dis.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	/**
	 * The last four target offsets given to recordDrag, oldest first, starting at zeros.
	 */
	private static int[][] dragHistory = new int[4][2];	
	// Draws the tiles in the given tile range in isometric order.
	private void drawTiles(Graphics g, int xS, int yS, int w, int h)
	{
		// The parameters are tile index bounds: x runs over xS..w-1 and y over yS..h-1, with w and
		// h clamped to the map size.
		if (xS < 0)
			xS = 0;
		if (yS < 0)
			yS = 0;
		if (w > mapCols)
			w = mapCols;
		if (h > mapRows)
			h = mapRows;
		
		// Columns go outermost and y innermost, so cells are visited in this order and later draws
		// cover earlier ones.
		for (int x = xS; x < w; x++)
		{	
			for (int y = yS; y < h; y++)
			{
				int i2 = tileGrid[x][y] & 0x7FF;
				int fFlag = (tileGrid[x][y] >> 12) & 0xf; //ranges from 0 to 15
				// Bit 11 of the tile value marks a tile that has an actor on it.
	            if(((tileGrid[x][y] >> 11) & 0x00000001) != 0)
	            {
	                int v4 = ObjectManager.objects.size();
	                for(int i3 = 0; i3 < v4; i3++)
	                {
	                    Actor a1;
	                    if((a1 = (Actor)ObjectManager.objects.elementAt(i3)) == null)
	                        continue;
	                    // Actors more than 10 px below the map area are not painted. Flagging
	                    // pendingOverlay makes paint draw their overlay after all tiles.
	                    if(x == a1.tileX && y == a1.tileY && a1.posY - scrollY < viewHeight + 10)
	                    {
	                    	a1.paint(g);
	                        a1.pendingOverlay = true;
	                    }
	                }
	            }
	            
				// Tiles with property 4 equal to 1 are skipped here; drawTile draws only those.
				if(tileProps[i2][4] == 1
						&& i2 != 0)
				{
					continue;
				}
				
				else if (i2 == 0)
				{					
						int y2 = y + 1;
						if(y2 >= h)
							break;
						// Reading y+1 is in range because y2 < h and h is at most mapRows.
						int i1 = tileGrid[x][y + 1] & 0x7FF;
						
						//look ahead by 1 column
						if(i1 == 0)
						{
							continue;
						}
						else
						{
							if(tileProps[i1][4] == 0) //space occupied by tile
							{
								short f  = 0;
								if(((tileGrid[x][y + 1] >>> 12) & 0xf) == 1)
									f = tileProps[i1][1];
								else
									f = tileProps[i1][0];
								if (f < 2)						
									break;
							}
							else //tile has ambient
							{
								short valBelow = 0;
								int xLimit = x, y2Limit = y2 - 1;
								for(; xLimit < w; xLimit++)
								{
									int i1b = tileGrid[xLimit][y2Limit] & 0x7FF;
									if(i1b == 0) continue;							
									
									// Get adjacent tile property
									if(fFlag == 1)
										valBelow = tileProps[i1b][1];
									else
										valBelow = tileProps[i1b][0];
									if(valBelow > 1)
										break;
								} 							
								
								if(valBelow > 1)
									break; //stop drawing and move to next row
							}						
						}
				}

				// A flipped tile measures its anchor from the right edge. Example: width 40 and
				// anchor 12 shift it 12 px left normally and 28 px left when flipped.
				if(tileProps[i2][4] == 0)
				{
					int translContX = 0;
					if(fFlag == 1)
					{
						translContX = (20 * (x - y) >> 1) + originX - scrollX - 
						((tileImages[i2 - 1]).getWidth() - tileProps[i2][2]);
					}
					else
						translContX = (20 * (x - y) >> 1) + originX - scrollX - (tileProps[i2][2]);
					
					int translContY = (10 * (x + y) >> 1) + 10 - scrollY - (tileProps[i2][3]);
					int w2 = translContX + tileImages[i2 - 1].getWidth();
					int h2 = translContY + tileImages[i2 - 1].getHeight();
					
					// The image is drawn only if its rectangle overlaps the map area, but the
					// extent handling below runs in either case.
					if(w2 > 0 && translContX < GameState.screenWidth
							&& h2 > 0 && translContY < viewHeight)
					{
						if(fFlag == 1)
						{
							DirectGraphics dg = DirectUtils.getDirectGraphics(g);
							dg.drawImage(tileImages[i2 - 1], translContX, translContY,
									20, DirectGraphics.FLIP_HORIZONTAL);
						}
						else
							g.drawImage(tileImages[i2 - 1], translContX, translContY, 20);
						
						
					}
					// A tile with extent f > 1 causes columns x-f+1..x-1 to be drawn again from
					// row y+1 down, over it. Example: x=10, y=4, f=3 repeats columns 8 and 9 for
					// rows 5..h-1; such a call can recurse further.
					short f;
					if(fFlag == 1)
						f = tileProps[i2][1];
					else
						f = tileProps[i2][0];
					if(f > 1)				
						drawTiles(g, x - f + 1, y + 1, x + 0, h + 0);
				}
			}
		}
	}
	
	/**
	 * Clears the flag on the actor's current tile only when the actor is still in
	 * ObjectManager.objects and has status 5.
	 */
	public static void removeFlagFor(Actor a)
	{
		if(ObjectManager.objects.contains(a))
		{
			if(a.status == 5)
				removeFlag(a.tileX, a.tileY);
		}
	}
	
	/**
	 * Sets bit 11 so that drawTiles looks for actors on this cell. Coordinates outside the map are
	 * ignored, and nothing in this class clears the bit.
	 */
	public static void markTile(int x, int y)
	{
		if(x >= mapCols || y >= mapRows || x < 0 || y < 0)
			return;
		
		tileGrid[x][y] |= (1 << 11);
	}
	
	/**
	 * Cells outside the map and empty cells count as passable.
	 */
	public static boolean isBlocked(int x, int y)
	{
		if(x >= mapCols || y >= mapRows || x < 0 || y < 0)
			return false;
		
		int i2 = tileGrid[x][y] & 0x7FF;
		if(i2 != 0 && tileProps[i2][4] == 1)
			return true;
		else
			return false;
	}
	
	/*Direction of flipping determined by flipFlag
	 * 0 - no flip (default)
	 * 1 - HORIZONTAL
	 * 2 - VERTICAL
	 * 3 - ROTATE_180
	 * */
	private static final void drawTile(Graphics bufferG, int num, int xP, int yP, int flipFlag)
	{		
		// Only tiles with property 4 equal to 1 are drawn. While ScrollBuffer is scrolling, the
		// work goes to it along with the image size; otherwise the flip flag picks the transform.
		// 0x14 is TOP|LEFT.
		if (num == 0)
			return;
		else if (tileProps[num][4] == 1)
		{
			if(ScrollBuffer.scrolling)
			{
				int w = tileImages[num - 1].getWidth();
				int h = tileImages[num - 1].getHeight();	
				ScrollBuffer.getInstance().drawTile(bufferG, tileImages[num - 1], xP, yP , flipFlag, (short) w, (short) h);
			}
			else
			{
				if (flipFlag == 0)
					bufferG.drawImage(tileImages[num-1], xP, yP, 0x14);
				else if (flipFlag == 1)
				{
					DirectGraphics dg = DirectUtils.getDirectGraphics(bufferG);
					dg.drawImage(tileImages[num-1], xP, yP, 0x14, DirectGraphics.FLIP_HORIZONTAL);
				}
				else if (flipFlag == 2)
				{
					DirectGraphics dg = DirectUtils.getDirectGraphics(bufferG);
					dg.drawImage(tileImages[num-1], xP, yP, 0x14, DirectGraphics.FLIP_VERTICAL);
				}
				else if (flipFlag == 3)
				{
					DirectGraphics dg = DirectUtils.getDirectGraphics(bufferG);
					dg.drawImage(tileImages[num-1], xP, yP, 0x14, DirectGraphics.ROTATE_180);
				}
				else
					System.out.println("Error!! Map:drawBufferTileTemp()");
			}
			
		}
	}
	/**
	 * Eight rows of tile coordinates, read in pairs by drawLabels; a row whose x is -1 ends the
	 * list.
	 */
	public static int[][] markers = new int[8][3];
	public static byte unsetMarker = -1;
	public static String[] slotNames = new String[8];
	
	/**
	 * Each obstacle row is x, y, width, height in overview-map coordinates, moved by the smoothed
	 * offset.
	 */
	private static final void drawObstacles(Graphics g)
    {
		g.setColor(0x00622418);
        
		for(int i = 0, size = obstacles.length; i < size; i++)
		{
			g.fillRect(offsetX + obstacles[i][0],
					offsetY + obstacles[i][1],
					obstacles[i][2],
					obstacles[i][3]
						);
		}
    }
	
	/**
	 * dir values 1 to 4 choose placeInfo columns 2 to 5. Example: dir=3 with
	 * placeInfo[current][4]=7 selects place 7. Any other dir, or a -1 neighbour, keeps the current
	 * place.
	 */
	public static void moveSelection(byte dir)
	{
		byte d = (byte) (dir - 1);
		int newSelection = 0;
		if(d >= 0 && d < 4 && 
				(newSelection = placeInfo[currentPlace][2 + d]) != -1)
			;
		else
			newSelection = currentPlace; //stay put
		
		centerOnPlace(newSelection);
		currentPlace = newSelection;
		
		System.out.println("choosedPlace: " + currentPlace);
	}
	
	/**
	 * The target offset puts the place at the centre of the screen less a 13 px margin, and it is
	 * negated because offsets are added when drawing. Example: place x=200 on a 176 px screen
	 * gives shiftX=-(200-81)=-119, so the place is drawn at x=81. recordDrag then moves only part
	 * of the way there.
	 */
	private static void centerOnPlace(int placeIndex)
	{
		int xS = placePoints[placeIndex][0],
		yS = placePoints[placeIndex][1];

		shiftX = xS - ((GameState.screenWidth - 13) >>1);
		shiftX *= -1;
		shiftY =  yS  - ((GameState.screenHeight - 13) >>1);
		shiftY *= -1;
		
		recordDrag(shiftX, shiftY);
	}
	
	/**
	 * Each row holds a place's centre x and y in overview-map coordinates.
	 */
	public static int[][] placePoints = null;
	public static int[][] placeInfo = null; 
	/* 0: marker frame
	 * 1: index into Config.placeTags
	 * 2-5: adjacent place for each direction, -1 if none */
	public static String[] placeNames = null;
	
	/**
	 * Current smoothed drawing offset, updated only by recordDrag.
	 */
	private static int offsetX = 0,
	offsetY = 0;
	
	public static int[][] obstacles = null;
	
	public static int hoverIndex = 0;
	
	private static byte markerSize = 15;
	
	public static int currentPlace = -1;
	
	private static SpriteSheet markerSprite = null;
	/**
	 * Loads the sprite sheet on first use, then draws a black 17 px square with a 17 px and a 13
	 * px outline. Sprite frame placeInfo[t][0] is centred on the place; buffer shifts the squares
	 * 1 px up and left.
	 */
	private static void drawPlaceMarker(Graphics g, int tNum)
	{
		if(markerSprite == null)
			markerSprite = new SpriteSheet("op.png", "/uiuse.pkg", 10, 10);
		int xS = placePoints[tNum][0],
		yS = placePoints[tNum][1];
		

		int buffer = 1;
		int slotWidth = (8 << 1) + 1;
		int translContX = xS - (slotWidth >> 1) - buffer + offsetX;
		int translContY = yS - (slotWidth >> 1) - buffer + offsetY;
		
		g.setColor(0);
		g.fillRect(translContX, translContY, slotWidth, slotWidth);
		g.setColor(0x0080673F); //1
		g.drawRect(translContX, translContY, slotWidth, slotWidth);
		
		slotWidth -= 4;
		g.drawRect(xS - (slotWidth >> 1) - buffer + offsetX,
				yS - (slotWidth >> 1) - buffer + offsetY,
				slotWidth, slotWidth);
		
		g.setColor(0x00282828); //2
		int markerWidth = 10;
		translContX = xS - (markerWidth >> 1) + offsetX;
		translContY = yS - (markerWidth >> 1) + offsetY;
		
		markerSprite.drawFrame(g, translContX, translContY, 
				placeInfo[tNum][0], false);
	}
	
	public static boolean showTitle;
	public static byte titleFrame;
	public static byte titleStep;
	/**
	 * Draws the player's emotion frame from sprite 32, 9 px left and 8 px up from the place point;
	 * nothing is drawn while there is no player.
	 */
	private static void drawPlaceIcon(Graphics g, int tNum)
	{
		int xS = placePoints[tNum][0] + offsetX - 9,
		yS = placePoints[tNum][1] + offsetY - 8;	
		
		Actor hero = Player2.getInstance();
		if(hero == null)
			return;
		
		GameState.sprites[32].drawFrame(g, xS, yS, 
				hero.emotion, false);
	}
	private static byte animTick = 0;
	/**
	 * animTick runs 1..14 and resets to 0 when it reaches 15. The marker is 15 px when tick%4 is 0
	 * or 1 and 17 px otherwise, so it pulses every two calls.
	 */
	private static void drawSelection(Graphics g, int selection)
	{
		if((++animTick & 0x0f) == 0x0f)
		{
			animTick = 0;
		}
		
		if(animTick % 4 < 2)
		       markerSize = 15;
		else
			markerSize = 17;
		
		int buffer = 1;
		int xS = placePoints[selection][0],
		yS = placePoints[selection][1];

		int translContX = xS - (markerSize >> 1) - buffer + offsetX;
		int translContY = yS - (markerSize >> 1) - buffer + offsetY;

		g.setColor(0x00FFE739); //1
		g.drawRect(translContX, translContY,
				markerSize, markerSize);

		drawPlaceInfo(g, selection);
	}
	/**
	 * The info box is a fixed 124x22 at (10,7), whatever the screen width. The text is drawn
	 * TOP|HCENTER at x=72, the box's centre, with the place tag from Config.placeTags in
	 * parentheses.
	 */
	private static void drawPlaceInfo(Graphics g, int dataIndex)
	{
		String placeName = placeNames[dataIndex];
		String labelText = placeName + "(" + Config.placeTags[placeInfo[dataIndex][1]] + ")";
		g.setColor(0x00000000); //3
		
		g.fillRect(10, 7, 124, 22);
		
		g.setColor(0x0080673F); //1
		g.drawRect(10, 7, 124, 22);
		g.drawRect(12, 9, 120, 18);		
		
		g.setColor(0x00E7AC5F);
		g.drawString(labelText, 
				72, 12, 0x11);
	}
	
	/**
	 * While showTitle is set, titleFrame counts up and titleStep rises on even frames, reaching 7
	 * by frame 14, which stays inside each 8-colour row. At frame 16 everything resets and the
	 * title is hidden, though it is still drawn once more with step 0 on that call.
	 */
	private static void drawTitle(Graphics g)
	{
		byte colorIndex = 0;
		
		int titledColors[][] = {
				{4866613, 8023640, 13740650, 16765320, 16765320, 13740650, 8023640, 4866613},
				{1461506, 2392068, 3455750, 4718344, 4718344, 3455750, 2392068, 1461506},
				{5046786, 8389892, 12257286, 16714504, 16714504, 12257286, 8389892, 5046786},
				{5064450, 8418820, 12299782, 16772360, 16772360, 12299782, 8418820, 5064450}
				};
		
		if(showTitle)
		{
			if(++titleFrame == 16)
			{
				titleFrame = 0;
				showTitle = false;
				titleStep = 0;
			}
			else if(titleFrame % 2 == 0)
				titleStep++;
			
			
			// Subtraction binds before >>, so the 72 px wide box is centred horizontally.
			BorderFrame.drawStyled(g, GameState.screenWidth - 72 >>1
					, 50, 72,  40, (byte) 4);
			
			if(ServerMessages.specialMap)
				colorIndex = 2;
			
			g.setColor(titledColors[colorIndex][titleStep]);
			g.drawString(title, GameState.screenWidth >>1, 56, 0x10 | 0x01);
			
			g.setColor(titledColors[colorIndex][titleStep]);
			g.drawString(subtitle, GameState.screenWidth >>1, 70, 0x10 | 0x01);
		}
	}
	
    /**
     * A dark outline sits 1 px outside a light one, and frames 0 to 3 of sprite 3 go at the
     * top-left, bottom-left, top-right and bottom-right corners.
     */
    private static final void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0x000E0A05);
        g.drawRect(x - 1, y - 1,  w + 3, h + 3);
		g.setColor(0x00907347);
        g.drawRect(x, y, w, h);
		
        GameState.sprites[3].drawFrame(g, x, y, 0, false);
		GameState.sprites[3].drawFrame(g, x, y + h - 12, 1, false);
		GameState.sprites[3].drawFrame(g, x + w - 11, y, 2 , false);
		GameState.sprites[3].drawFrame(g, x + w - 11,
				y + h - 12, 3, false);
	}
	
    /**
     * Target offset set by centerOnPlace before smoothing.
     */
    private static int shiftX = 0,
    shiftY = 0;
    
    /**
     * Number of places draw() marks. It must not exceed the rows of placePoints and placeInfo.
     */
    public static int markerCount = 0;
	
	/**
	 * Shifts in the newest target, averages the last four and moves the offset halfway toward that
	 * average. Example: history 0,0,0,-119 with offset 0 gives an average of -29 and an offset of
	 * -29>>1=-15.
	 */
	private static final void recordDrag(int x, int y)
	{
		final int lastIndex = dragHistory.length - 1;
		for(int i = 0; i < lastIndex; i++)
		{
			dragHistory[i][0] = dragHistory[i + 1][0];
			dragHistory[i][1] = dragHistory[i + 1][1];
		}
		
		dragHistory[lastIndex][0] = x;
		dragHistory[lastIndex][1] = y;
	
		int sumX = 0,
		sumY = 0;
		
	    for(int i = 0; i <= lastIndex; i++)
		{
			sumX += dragHistory[i][0];
			sumY += dragHistory[i][1];
		}
	    
	    int avgX = sumX/ (lastIndex + 1),
	    avgY = sumY /(lastIndex + 1);

	    //simple smoothing filter
	    offsetX = (avgX + offsetX) >>1;
	    offsetY = (avgY + offsetY) >>1;
	}
	
	/**
	 * Called once per frame, so each call moves the view one smoothing step. currentPlace must be
	 * a valid index first, which its initial -1 is not. Obstacles and markers are clipped 5 px
	 * inside the screen, while the frame, icon, selection and the bottom-right text are drawn
	 * unclipped.
	 */
	public static void draw(Graphics g)
	{
		centerOnPlace(currentPlace);
		
		g.setClip(5, 5, GameState.screenWidth - 10, GameState.screenHeight - 10);
		
		g.setColor(0x0000ff00);
		
		drawObstacles(g);
		
		for(int i = 0; i < markerCount; i++)
		{
			g.setClip(5, 5, GameState.screenWidth - 10, GameState.screenHeight - 10);
			
			drawPlaceMarker(g, i);
		}
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);		
		drawFrame(g, 2, 2, GameState.screenWidth - 4, GameState.screenHeight - 4);
				
		drawPlaceIcon(g, hoverIndex);
		drawSelection(g, currentPlace);
	
		g.setColor(0x009C7D4A);
		g.drawString("\u8fd4\u56de", 
				GameState.screenWidth - 36, 
				GameState.screenHeight - 22, 
				20
				);
	}
}
