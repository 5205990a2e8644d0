import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A class that manages a tile grid
public class TileMap
{
	Image image;
	Graphics graphics;
	int imageWidth;
	int imageHeight;

	// Normal drawing area width
	int viewWidth;
	// Normal drawing area height
	int viewHeight;

	int mapWidth;
	int mapHeight;
	// Map width in pixels
	int pixelWidth;
	// Map height in pixels
	int pixelHeight;

	int chunkSize;

	// The X scroll position
	int scrollX;
	// The Y scroll position
	int scrollY;

	byte[] tiles;

	static byte currentArea;

	static byte nextArea;

	boolean dirty;

	Image tileset;

	// Tile range currently drawn into the buffer
	private int cachedX0;
	private int cachedX1;
	private int cachedY0;
	private int cachedY1;

	public TileMap(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
		// The buffer is one 16-pixel tile larger than the rounded-up view on each axis, so a
		// partially scrolled view fits, for example a 176-wide view gives 192.
		image = Image.createImage(((width+16-1)/16+1)*16, ((height+16-1)/16+1)*16);
		graphics = image.getGraphics();
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
	}

	void markDirty()
	{
		// Redraw the whole buffer on the next scroll
		dirty = true;
	}

	// Draws the wrapping buffer to the screen in up to four parts
	void paint(Graphics g, int xx, int yy)
	{
		int ax = scrollX;
		int ay = scrollY;
		int tx = xx;
		int ty = yy;
		// s1 and s2 are where the view starts in the wrapping buffer, and s3 and s4 are where it
		// ends. An end at or before the start means the view crosses the buffer's edge and must be
		// drawn in pieces.
		int s1 = ax%imageWidth;
		int s2 = ay%imageHeight;
		int s3 = (ax+viewWidth)%imageWidth;
		int s4 = (ay+viewHeight)%imageHeight;

		if (s3 > s1)
		{
			// Don't wrap horizontally
			if (s4 > s2)
				drawPart(g, s1, s2, viewWidth, viewHeight, tx, ty);
			else
			{
				drawPart(g, s1, s2, viewWidth, viewHeight-s4, xx, yy);
				drawPart(g, s1, 0, viewWidth, s4, xx, yy+viewHeight-s4);
			}
		}
		else
		{
			if (s4 > s2)
			{
				// Wrap horizontally
				drawPart(g, s1, s2, viewWidth-s3, viewHeight, tx, ty);
				drawPart(g, 0, s2, s3, viewHeight, tx+viewWidth-s3, ty);
			}
			else
			{
				// Otherwise wrap both ways
				drawPart(g, s1, s2, viewWidth-s3, viewHeight-s4, tx, ty);
				drawPart(g, s1, 0, viewWidth-s3, s4, tx, ty+viewHeight-s4);
				drawPart(g, 0, s2, s3, viewHeight-s4, tx+viewWidth-s3, ty);
				drawPart(g, 0, 0, s3, s4, tx+viewWidth-s3, ty+viewHeight-s4);
			}
		}
	}

	void drawPart(Graphics g, int s1, int s2, int w, int h, int tx, int ty)
	{
		g.setClip(tx, ty, w, h);
		g.drawImage(image, tx-s1, ty-s2, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	// Draws the given tile range into the buffer
	void drawTiles(int x0, int y0, int x1, int y1)
	{
		int index = 0;
		// Buffer coordinates wrap modulo the buffer size, so each map tile always lands in the
		// same buffer cell whatever the scroll.
		int baseTX = x0*16%imageWidth;
		int baseTY = y0*16%imageHeight;
		int tx = baseTX;
		int ty = baseTY;
		index = mapWidth*y0+x0;
		for (int j = y0; j <= y1; j++)
		{
			for (int i = x0; i <= x1; i++)
			{
				// Tiles outside the map are drawn black
				if (i>= 0&&i < mapWidth&&j >= 0&&j < mapHeight)
				{
					// The magenta fill shows through any transparent pixels in the tile.
					graphics.setColor(0xD800D8);
					graphics.fillRect(tx, ty, 16, 16);

					int tileID = tiles[index]&255;
					graphics.drawRegion(tileset, tileID%16*16, tileID/16*16, 16, 16, 0, tx, ty, 0);
				}
				else
				{
					graphics.setColor(0);
					graphics.fillRect(tx, ty, 16, 16);
				}

				tx += 16;
				if (tx >= imageWidth)
					tx -= imageWidth;
				index++;
			}
			index--;
			// This moves the index back to column x0 on the next row, since the inner loop advanced
			// it by x1-x0+1.
			index += mapWidth-(x1-x0);
			tx = baseTX;
			ty += 16;
			if (ty >= imageHeight)
				ty -= imageHeight;
		}
	}

	// Called when the scroll point is moved; draws the newly visible tiles
	void scrollTo(int x, int y)
	{
		this.scrollX = x;
		this.scrollY = y;

		int tx0 = x/16;
		int tx1 = tx0+(viewWidth+16-1)/16;
		int ty0 = y/16;
		int ty1 = ty0+(viewHeight+16-1)/16;

		// Draw entire screen when marked dirty
		if (dirty)
		{
					graphics.setColor(0);
					graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			drawTiles(tx0, ty0, tx1, ty1);
			cachedX0 = tx0;
			cachedY0 = ty0;
			cachedX1 = tx1;
			cachedY1 = ty1;
			dirty = false;
		}

		// Only the columns or rows that entered the view are drawn. This assumes a scroll of less
		// than a buffer width per call, or else markDirty must be called.
		if (cachedX0 != tx0||cachedX1 != tx1)
		{
			int cx0;
			int cx1;
			if (cachedX0 < tx0)
			{
				cx0 = cachedX1+1;
				cx1 = tx1;
			}
			else
			{
				cx0 = tx0;
				cx1 = cachedX0-1;
			}
			drawTiles(cx0, ty0, cx1, ty1);
			cachedX0 = tx0;
			cachedX1 = tx1;
		}

		if (cachedY0 != ty0||cachedY1 != ty1)
		{
			int cy0;
			int cy1;
			if (cachedY0 < ty0)
			{
				cy0 = cachedY1+1;
				cy1 = ty1;
			}
			else
			{
				cy0 = ty0;
				cy1 = cachedY0-1;
			}
			drawTiles(tx0, cy0, tx1, cy1);
			cachedY0 = ty0;
			cachedY1 = ty1;
		}
	}

	// Assumes 15x15 blocks
	public void setBlock(byte[] ary, int offset, int blockX, int blockY, int tileOffset)
	{
		int left = blockX*15;
		// Block coordinates are in units of 15 tiles. blockX is the block column and blockY the
		// block row, and tileOffset is added as a raw tile offset.
		int rowStart = blockY*15*mapWidth+tileOffset;
		for (int row = 0; row < 15; row++)
			for (int col = 0; col < 15; col++)
				tiles[rowStart+row* mapWidth+col +left] = ary[offset+row*15+col];
	}

	// Clears the array and sets it with new map dimensions
	public void setTileset(Image tilesetImage, int width, int height)
	{
		tileset = tilesetImage;
		mapWidth = width;
		mapHeight = height;

		// Initialize tiledata
		chunkSize = width*2/8;
		pixelWidth = mapWidth*16;
		pixelHeight = mapHeight*16;
		tiles = new byte[width*height];

		markDirty();
	}
}
