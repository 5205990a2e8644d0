import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: owns the update/paint loop on its own thread, the key bits, the screens
 * (title menu, intro cutscene, link menu, chapter field) and the helpers every file calls.
 */
public class GameCanvas extends Canvas implements Runnable {
	// Milliseconds per tick of the fixed-rate loop
	static final int TICK = 60;

	static int screenWidth = 240;
	static int screenHeight = 320;
	static int viewWidth = 240;
	static int viewHeight = 320;

	static TextPageRenderer sprites;
	static TextPageRenderer constants;
	static byte[] dataBytes;
	static short[] itemIds2 = new short[64];
	static int itemCount;
	static int gold;
	static int activeSetCount;
	static byte[] saveFlags = new byte[1];
	static boolean active = true;
	static boolean busy;
	static int actorIndex;
	static int brightnessLevel;
	static int musicVolume = 60;
	static BattleMenuScreen config;
	static Random random = new Random();

	MIDlet midlet;
	Thread thread;
	boolean paused;
	int state;
	Stage stage;

	// Key bits: held now, pressed since the last tick, pressed this tick, released since the last tick
	int keysHeld;
	int pendingKeys;
	int keys;
	int releasedKeys;

	int subState;
	int scrollOffset;
	int choice;
	int tabPage;
	int cameraY;
	int iconIndex;
	int effectFrame;
	int chapter3;
	int chapterIndex;
	boolean altStyle;
	byte[] chapterData;
	int lastChoice = 99;
	boolean dialogOpen;
	boolean[] eventFlags = new boolean[40];
	int rowSpacing = 12;
	Image[] arrowImages;
	Image[] iconImages = new Image[6];
	Image[] stateImages = new Image[7];
	Image backgroundImage;
	Image bgImage;
	byte[] itemLevels = new byte[64];
	short[] partyIds = new short[13 * 32];
	int partyCount;
	byte[] detailBytes;
	int detailLength;
	ObjectHeader map = new ObjectHeader(null, -1);
	ActorData player = new ActorData();
	TileMap hud;
	GameScreen dialog;
	GameScreen messageBox;

	// Soft-key icons: kind (-1 none, 0 OK, 2 back) and anchor point
	int[] softKeys = {-1, 0, 0, -1, 0, 0};

	// Title menu entries (text pages)
	int[] titleItems = {308};

	public GameCanvas(MIDlet m) {
		this.midlet = m;
		this.setFullScreenMode(true);
		GameScreen.state = this.player;
		// Per hero type, the five base stats that grow with rank
		BattleUnit.spawnData = new byte[][] {{12, 6, 6, 8, 10}, {10, 10, 8, 8, 8}, {8, 8, 10, 12, 6}};
		this.player.parse(null, -1);
		sprites = new TextPageRenderer(this.readShortPrefixedResource("/text.bin"));
		constants = new TextPageRenderer(this.readShortPrefixedResource("/names.bin"));
		this.hud = new TileMap(screenWidth, screenHeight - 48);
		this.dialog = new GameScreen(this);
		GameScreen.player = new BattleUnit(this.hud, (byte) 1);
		GameScreen.ally = new BattleUnit(this.hud, (byte) 1);
		this.messageBox = this.dialog;
		config = new BattleMenuScreen(this);
		this.setState(11);
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = viewWidth = w;
		screenHeight = viewHeight = h;
	}

	public void run() {
		while (this.thread != null) {
			long start = System.currentTimeMillis();
			if (!this.paused) {
				this.keys = this.pendingKeys;
				this.pendingKeys = 0;
				try {
					this.update();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.keysHeld &= ~this.releasedKeys;
				this.releasedKeys = 0;
				this.repaint();
				this.serviceRepaints();
			}
			long wait = TICK - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	public void pauseGame() {
		this.paused = true;
		this.clearKeys();
	}

	protected void showNotify() {
		this.paused = false;
	}

	void update() {
		switch (this.state) {
		case 11:
			this.choice = this.moveCursor(this.choice, 1, this.titleItems.length, this.titleItems.length, this.titleItems.length);
			if ((this.keys & 0x30) != 0) {
				this.setState(12 + this.choice);
			}
			break;
		case 12:
			this.stage.update();
			break;
		case 27:
			GameScreen.tick(this.keysHeld, this.releasedKeys);
			// A hard knock-back shakes the phone
			if (busy) {
				busy = false;
				Display.getDisplay(this.midlet).vibrate(100);
			}
			break;
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (this.state) {
		case 11:
			this.drawOptionList(g, this.titleItems, 60, 120, 26, 0, this.titleItems.length, 1, this.choice, 0, 120, 0, false, null);
			break;
		case 12:
			this.stage.render(g);
			break;
		case 27:
			GameScreen.paintField(g);
			break;
		}
		for (int i = 0; i < 6; i += 3) {
			this.drawSoftKey(g, this.softKeys[i], this.softKeys[i + 1], this.softKeys[i + 2], i == 0);
		}
	}

	/**
	 * Enters a screen: 11 title menu, 12 intro cutscene, 13 link menu, 21 linked battle, 27 chapter field.
	 */
	void setState(int s) {
		this.clearKeys();
		switch (s) {
		case 11:
			this.choice = 0;
			this.setLeftIcon(0, 2, screenHeight - 2);
			this.setRightIcon(-1, 0, 0);
			break;
		case 12:
			this.stage = new Stage(this);
			break;
		case 27:
			this.setLeftIcon(-1, 0, 0);
			this.setRightIcon(-1, 0, 0);
			GameScreen.loadChapter();
			break;
		}
		this.state = s;
	}

	void clearKeys() {
		this.keys = 0;
		this.pendingKeys = 0;
		this.keysHeld = 0;
	}

	protected void keyPressed(int code) {
		int bit = keyBit(code);
		this.keysHeld |= bit;
		this.pendingKeys |= bit;
		this.releasedKeys &= ~bit;
	}

	protected void keyReleased(int code) {
		this.releasedKeys |= keyBit(code);
	}

	// Arrows and 2/4/6/8 move, fire and 5 confirm, the soft keys give 0x20 and 0x40, 0 is rage,
	// 1/4/7 and 3/6/9 are the skill slots 0x100..0x400 and 0x800..0x2000.
	static int keyBit(int code) {
		switch (code) {
		case -1: case '2': return 0x01;
		case -2: case '8': return 0x02;
		case -3: return 0x04;
		case -4: return 0x08;
		case -5: case '5': return 0x10;
		case -6: return 0x20;
		case -7: case -8: return 0x40;
		case '0': return 0x80;
		case '1': return 0x100;
		case '4': return 0x200;
		case '7': return 0x400;
		case '3': return 0x800;
		case '6': return 0x1000;
		case '9': return 0x2000;
		}
		return 0;
	}

	/**
	 * Moves a cursor over a grid of cols x rows cells by this tick's keys; keeps scrollOffset so that
	 * the cursor's row is shown.
	 */
	int moveCursor(int cursor, int cols, int rows, int count, int capacity) {
		if ((this.keys & 0x01) != 0) {
			cursor -= cols;
		}
		if ((this.keys & 0x02) != 0) {
			cursor += cols;
		}
		if (cols > 1 && (this.keys & 0x04) != 0) {
			cursor--;
		}
		if (cols > 1 && (this.keys & 0x08) != 0) {
			cursor++;
		}
		if (count <= 0) {
			return 0;
		}
		cursor = (cursor % count + count) % count;
		int row = cursor / cols;
		if (row < this.scrollOffset) {
			this.scrollOffset = row;
		} else if (row >= this.scrollOffset + rows) {
			this.scrollOffset = row - rows + 1;
		}
		return cursor;
	}

	void setLeftIcon(int icon, int x, int y) {
		this.softKeys[0] = icon;
		this.softKeys[1] = x;
		this.softKeys[2] = y;
	}

	void setRightIcon(int icon, int x, int y) {
		this.softKeys[3] = icon;
		this.softKeys[4] = x;
		this.softKeys[5] = y;
	}

	// A soft-key icon: a box for OK, a left-pointing triangle for back, anchored at a bottom corner
	void drawSoftKey(Graphics g, int icon, int x, int y, boolean left) {
		if (icon < 0) {
			return;
		}
		int x0 = left ? x : x - 12;
		g.setColor(0xffffff);
		if (icon == 0) {
			g.drawRect(x0 + 1, y - 11, 9, 9);
		} else {
			g.fillTriangle(x0, y - 6, x0 + 11, y - 12, x0 + 11, y);
		}
	}

	// Darkens the area by effectFrame / 17
	void drawEffect(Graphics g, int x, int y, int w, int h) {
		int[] row = new int[w];
		int alpha = (this.effectFrame * 255 / 17) << 24;
		for (int i = 0; i < w; i++) {
			row[i] = alpha;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/**
	 * Draws count text pages from first as a menu of cols columns, rows rowH apart, with a bar
	 * under the cursor entry (100 = none).
	 */
	void drawOptionList(Graphics g, int[] pages, int x, int y, int rowH, int first, int count, int cols, int cursor, int a, int width, int b, boolean f, Object extra) {
		for (int i = first; i < first + count && i < pages.length; i++) {
			int cx = x + (i - first) % cols * width;
			int cy = y + (i - first) / cols * rowH;
			if (i == cursor) {
				this.drawBar(g, cx - 4, cy - 2, width, true);
			}
			sprites.drawPageAt(g, pages[i], i == cursor ? 2 : 0, cx, cy, true, Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawBar(Graphics g, int x, int y, int width, boolean selected) {
		g.setColor(selected ? 0x3050a0 : 0x202840);
		g.fillRect(x, y, width, 20);
	}

	void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean style) {
		g.setColor(style ? 0x402010 : 0x102040);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(0xc0c0c0);
		g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
	}

	static short readShortAt(byte[] b, int p) {
		return (short) ((b[p] << 8) | (b[p + 1] & 0xff));
	}

	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	// Reads a resource behind an unsigned 16-bit big-endian length; returns the payload only
	byte[] readShortPrefixedResource(String name) {
		return this.readResource(name, false);
	}

	// Reads a resource behind a 32-bit big-endian length; returns the payload only
	byte[] readIntPrefixedResource(String name) {
		return this.readResource(name, true);
	}

	byte[] readResource(String name, boolean intLength) {
		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(name));
			byte[] data = new byte[intLength ? in.readInt() : in.readUnsignedShort()];
			in.readFully(data);
			in.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	static int nextRandom(int n) {
		return n > 0 ? (random.nextInt() >>> 1) % n : 0;
	}

	// Offset of item record itemId in dataBytes, negative for none
	static int lookupItemIndex(int itemId) {
		return -1;
	}

	void saveGame() {
	}

	void addCardToList(int id, short[] list, int count, int amount, byte[] amounts, short[] src, int srcOff) {
	}

	void removeCardFromList(short[] list, int index, int count, int amount, byte[] amounts) {
	}

	int countEmptySlotsBefore(short[] list, int count, int stride) {
		return 0;
	}

	byte[] computeRowFlags(short[] card, int off) {
		return new byte[8];
	}

	int computeYield(short[] card, int off) {
		return 0;
	}

	void initLevel2() {
	}

	void update2() {
	}

	void render(Graphics g) {
	}

	void setReady(boolean ready) {
	}

	void drawTitle(Graphics g, int id) {
	}

	void drawTopBar(Graphics g) {
	}

	void drawTabPage(Graphics g, int page, int dy) {
	}

	void drawPanelByState(Graphics g, int kind) {
	}

	void drawItemInfo(Graphics g, short[] card, int off, int type, int y) {
	}

	void drawItemPanel(Graphics g, short[] card, int off, int x, int y, int a, int b) {
	}

	void drawGridView(Graphics g, int x, int y, int cw, int ch, int rows, int cols, int scroll, int count, int curCol, int curRow, byte[] amounts, short[] ids) {
	}

	void drawMenuTabs(Graphics g, int x, int y, int selected, int tabs, int style) {
	}

	void drawCursor(Graphics g, int x, int y, boolean on) {
	}

	void drawTile(Graphics g, int itemId, int x, int y) {
	}

	void drawNumber(Graphics g, int x, int y, int value, int style) {
	}
}
