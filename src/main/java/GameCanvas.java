import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: owns the update/paint loop on its own thread, the key bits, the screens
 * (title menu, intro cutscene, link menu, chapter field) and the helpers every file calls.
 */
public class GameCanvas extends Canvas implements Runnable {
	// Milliseconds per tick of the fixed-rate loop
	static final int TICK = 60;

	/**
	 * Start-up size; sizeChanged replaces both pairs with the real canvas size.
	 */
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int viewWidth = 240;
	static int viewHeight = 320;

	static TextPageRenderer sprites;
	static TextPageRenderer itemNames;
	static byte[] dataBytes;
	/**
	 * The stack list: ids here and their amounts at the same index in itemLevels. It holds 64
	 * stacks at most, so itemCount fits the single byte the save gives it.
	 */
	static short[] itemIds2 = new short[64];
	static int itemCount;
	static int gold;
	static int itemNameColor;
	/**
	 * [0] becomes 1 once every area of chapter 1 is open; setState(13) shows link tutorial 21 only
	 * after that.
	 */
	static byte[] saveFlags = new byte[1];
	/**
	 * False during a linked battle, which keeps tutorials from starting.
	 */
	static boolean active = true;
	static boolean busy;
	static int actorIndex;
	static int autoPotionPercent = 30;
	static int musicVolume = 60;
	static BattleMenuScreen linkMenu;
	/**
	 * Every random number goes through nextRandom on this generator, which setState(21) reseeds.
	 */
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
	int tabPageCount;
	int iconIndex;
	int effectFrame;
	int chapter;
	int chapterIndex;
	boolean altStyle;
	byte[] chapterData;
	/**
	 * 99 means no link tutorial is pending. 90 and 91 are set while the link menu shows one, and
	 * update saves once the value is back at 99.
	 */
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
	/**
	 * The equipment bag: 32 cards of 13 shorts, of which partyCount are in use.
	 */
	short[] partyIds = new short[13 * 32];
	int partyCount;
	byte[] detailBytes;
	int detailLength;
	ObjectHeader map = new ObjectHeader(null, -1);
	ActorData player = new ActorData();
	TileMap tileMap;
	GameScreen dialog;
	GameScreen messageBox;

	// Soft-key icons: kind (-1 none, 0 OK, 2 back) and anchor point
	int[] softKeys = {-1, 0, 0, -1, 0, 0};

	// Title menu entries (text pages)
	int[] titleItems = {308, 309};

	public GameCanvas(MIDlet m) {
		this.midlet = m;
		this.setFullScreenMode(true);
		// Dialog scripts note their id in this record (loadScript), so it is shared before
		// anything loads a script.
		GameScreen.state = this.player;
		// Per hero type, the five base stats that grow with rank
		BattleUnit.spawnData = new byte[][] {{12, 6, 6, 8, 10}, {10, 10, 8, 8, 8}, {8, 8, 10, 12, 6}};
		this.player.parse(null, -1);
		sprites = new TextPageRenderer(this.readShortPrefixedResource("/text.bin"));
		itemNames = new TextPageRenderer(this.readShortPrefixedResource("/names.bin"));
		dataBytes = this.readShortPrefixedResource("/items.bin");
		// The field sits under the 48-pixel HUD, so the map view is 48 pixels shorter than the
		// screen.
		this.tileMap = new TileMap(screenWidth, screenHeight - 48);
		// The GameScreen constructor sets GameScreen.game and reads the dialog scripts. loadGame's
		// new-game branch calls GameScreen.addItem, which needs game, and both heroes must exist
		// before loadGame fills the player.
		this.dialog = new GameScreen(this);
		GameScreen.player = new BattleUnit(this.tileMap, (byte) 1);
		GameScreen.ally = new BattleUnit(this.tileMap, (byte) 1);
		this.loadGame();
		this.messageBox = this.dialog;
		linkMenu = new BattleMenuScreen(this);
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
				// Keys pressed while this tick runs wait in pendingKeys for the next one.
				this.keys = this.pendingKeys;
				this.pendingKeys = 0;
				try {
					this.update();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Releases are applied only after update, so a key pressed and let go between two
				// ticks is still seen held for one tick.
				this.keysHeld &= ~this.releasedKeys;
				this.releasedKeys = 0;
				this.repaint();
				// Waits for the paint, so drawing counts toward the tick's 60 ms.
				this.serviceRepaints();
			}
			// Example: if update and paint took 45 ms, the thread sleeps 15. A tick over 55 ms
			// still sleeps the 5 ms floor.
			long wait = TICK - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	public void pauseGame() {
		// Clears the key bits so that no key stays held across the pause.
		this.paused = true;
		this.clearKeys();
	}

	protected void showNotify() {
		this.paused = false;
	}

	void update() {
		// Read before the switch, so the check below can see a tutorial that ended during this
		// tick.
		int pending = this.lastChoice;
		switch (this.state) {
		case 11:
			// One column of entries, with every row shown.
			this.choice = this.moveCursor(this.choice, 1, this.titleItems.length, this.titleItems.length, this.titleItems.length);
			// Fire or the left soft key takes the entry: 0 starts the intro (12), 1 opens the link
			// menu (13).
			if ((this.keys & 0x30) != 0) {
				this.setState(12 + this.choice);
			}
			break;
		case 12:
			this.stage.update();
			break;
		case 13:
			linkMenu.handleKeys(this.keys);
			break;
		case 27:
			// A tutorial (30 level up, 37 first kind-3 kill, 48 full rage bar) holds the field until it
			// is read, then its flag (script id - 10) is set
			int id = GameScreen.scriptId;
			if (id == 30 || id == 37 || id == 48) {
				if (GameScreen.advanceScript(id)) {
					// Script 30 sets flag 20, 37 sets flag 27, and 48 sets flag 38.
					this.eventFlags[id - 10] = true;
					this.lastChoice = 99;
					this.saveGame();
				}
				break;
			}
		// Case 27 falls into here when no tutorial is up, so the chapter field ticks the same way
		// as a linked battle.
		case 21:
			GameScreen.tick(this.keysHeld, this.releasedKeys);
			// A hard knock-back shakes the phone
			if (busy) {
				busy = false;
				Display.getDisplay(this.midlet).vibrate(100);
			}
			break;
		}
		// The link menu reads its tutorials itself: 12 (the link menu opens once chapter 1 is cleared), 21 sets its flag
		if ((pending == 90 || pending == 91) && this.lastChoice == 99) {
			if (pending == 90) {
				this.eventFlags[2] = true;
			}
			this.saveGame();
		}
	}

	public void paint(Graphics g) {
		// Each frame starts from a black screen.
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
		case 13:
			linkMenu.paint(g);
			break;
		case 21:
			GameScreen.paintField(g);
			break;
		case 27:
			GameScreen.paintField(g);
			GameScreen.paintSubtitle(g);
			break;
		}
		// i 0 is the left soft key, i 3 the right one.
		for (int i = 0; i < 6; i += 3) {
			this.drawSoftKey(g, this.softKeys[i], this.softKeys[i + 1], this.softKeys[i + 2], i == 0);
		}
	}

	/**
	 * Enters a screen: 11 title menu, 12 intro cutscene, 13 link menu, 21 linked battle, 27 chapter field.
	 */
	void setState(int s) {
		// The key that chose the new screen does not act on it.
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
		case 13:
			linkMenu.reset();
			// Link tutorial 21 shows only once chapter 1 is cleared, tutorials are on and its flag
			// 11 is still unset.
			if (saveFlags[0] != 0 && active && !this.eventFlags[11]) {
				GameScreen.loadScript(21);
				this.dialogOpen = true;
				this.lastChoice = 91;
			}
			break;
		case 21:
			// Both phones draw the same random numbers in a linked battle
			random = new Random(21);
			this.setLeftIcon(-1, 0, 0);
			this.setRightIcon(-1, 0, 0);
			GameScreen.loadField();
			break;
		case 27:
			this.setLeftIcon(-1, 0, 0);
			this.setRightIcon(-1, 0, 0);
			GameScreen.loadChapter();
			break;
		}
		// The state changes only after the new screen's data is loaded.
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
		// A second press after a release in the same tick keeps the key held at the tick's end.
		this.releasedKeys &= ~bit;
	}

	protected void keyReleased(int code) {
		// The held bit is dropped at the end of the next tick, not here.
		this.releasedKeys |= keyBit(code);
	}

	// The arrows move, fire confirms, the soft keys give 0x20 and 0x40 (clear too), 0 is rage, and
	// 1/4/7 and 3/6/9, mirror images as confusion swaps them, are the skill slots 0x100..0x400 and 0x800..0x2000.
	static int keyBit(int code) {
		switch (code) {
		case -1: return 0x01;
		case -2: return 0x02;
		case -3: return 0x04;
		case -4: return 0x08;
		case -5: return 0x10;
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
		// Up and down move a whole row (cols entries); left and right act only in a grid.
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
		// An empty list keeps the cursor at 0 and leaves the scroll as it is.
		if (count <= 0) {
			return 0;
		}
		// Wraps both ways; the extra + count handles Java's negative remainder. Example: count 5,
		// cursor -1 gives 4. With cols 4 and count 10, up from 1 gives -3, then 7.
		cursor = (cursor % count + count) % count;
		int row = cursor / cols;
		if (row < this.scrollOffset) {
			this.scrollOffset = row;
		} else if (row >= this.scrollOffset + rows) {
			// Example: with rows 3, moving the cursor to row 5 shows rows 3..5.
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
		// The right icon's x is its right edge; the icon is 12 pixels wide.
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
		// effectFrame runs 0..17: 17 gives alpha 255 (black), 8 gives 120. Above 17 the value
		// passes 8 bits and the alpha wraps.
		int alpha = (this.effectFrame * 255 / 17) << 24;
		for (int i = 0; i < w; i++) {
			row[i] = alpha;
		}
		for (int j = 0; j < h; j++) {
			// One row of pixels is drawn h times, so only w ints are held.
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/**
	 * Draws count text pages from first as a menu of cols columns, rows rowH apart, with a bar
	 * under the cursor entry (100 = none).
	 */
	void drawOptionList(Graphics g, int[] pages, int x, int y, int rowH, int first, int count, int cols, int cursor, int a, int width, int b, boolean f, Object extra) {
		for (int i = first; i < first + count && i < pages.length; i++) {
			// Entries fill rows left to right, cols per row, counted from first.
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
		// Signed big-endian: 0x01 0x2C reads 300, 0xFF 0xFE reads -2. Callers mask with 0xffff for
		// offsets above 32767.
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
			// Any failure, such as a missing resource or a short file, gives null.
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
		// >>> 1 clears the sign bit so the remainder is never negative. An n of 0 or less gives 0
		// and draws no number from the generator.
		return n > 0 ? (random.nextInt() >>> 1) % n : 0;
	}

	// Offset of item record itemId in dataBytes (14-byte ObjectHeader records), negative for none
	static int lookupItemIndex(int itemId) {
		// Records are 14 bytes with the item id in their first short; the scan runs linearly over
		// all records.
		for (int p = 0; p < dataBytes.length; p += 14) {
			if (readShortAt(dataBytes, p) == itemId) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * Writes the game to record 1 of the record store "SanGuo": saveFlags, eventFlags, gold, the
	 * items (id, amount), the equipment (13 shorts each), the hero's rank, experience, skill levels,
	 * equipment and skill slots.
	 */
	void saveGame() {
		// Fields must be written in the same order and widths that loadGame reads them. Any
		// exception here is ignored.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			BattleUnit hero = GameScreen.player;
			out.write(saveFlags);
			for (int i = 0; i < this.eventFlags.length; i++) {
				out.writeBoolean(this.eventFlags[i]);
			}
			out.writeInt(gold);
			// One byte each for itemCount and partyCount, which hold at most 64 stacks and 32
			// cards.
			out.writeByte(itemCount);
			for (int i = 0; i < itemCount; i++) {
				out.writeShort(itemIds2[i]);
				out.writeByte(this.itemLevels[i]);
			}
			out.writeByte(this.partyCount);
			for (int i = 0; i < this.partyCount * 13; i++) {
				out.writeShort(this.partyIds[i]);
			}
			out.writeByte(hero.rank);
			out.writeInt(GameScreen.experience);
			out.write(hero.skillLevels);
			// Saves all three hero types' 65 equipment shorts (5 cards of 13), not only the
			// current type's.
			for (int i = 0; i < 3 * 65; i++) {
				out.writeShort(hero.unitStats[i / 65][i % 65]);
			}
			for (int i = 0; i < 6; i++) {
				out.writeShort(hero.skillSlots[i]);
			}
			byte[] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("SanGuo", true);
			// In a new record store the first added record gets id 1, which setRecord and
			// loadGame's getRecord use.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads what saveGame wrote. Without a save, a new game: potions, some gold, the sword worn in the
	 * weapon slot, skills 0, 1, 3 and 4 at level 1 in slots 0-3 and the herb and the tea in slots 4 and 5.
	 */
	void loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("SanGuo", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			// The record is already copied into a byte array, so the store is closed before
			// parsing.
			rs.closeRecordStore();
			BattleUnit hero = GameScreen.player;
			in.readFully(saveFlags);
			for (int i = 0; i < this.eventFlags.length; i++) {
				this.eventFlags[i] = in.readBoolean();
			}
			gold = in.readInt();
			// readByte is signed, so the counts must stay under 128.
			itemCount = in.readByte();
			for (int i = 0; i < itemCount; i++) {
				itemIds2[i] = in.readShort();
				this.itemLevels[i] = in.readByte();
			}
			this.partyCount = in.readByte();
			for (int i = 0; i < this.partyCount * 13; i++) {
				this.partyIds[i] = in.readShort();
			}
			hero.rank = in.readByte();
			GameScreen.experience = in.readInt();
			in.readFully(hero.skillLevels);
			for (int i = 0; i < 3 * 65; i++) {
				hero.unitStats[i / 65][i % 65] = in.readShort();
			}
			for (int i = 0; i < 6; i++) {
				hero.skillSlots[i] = in.readShort();
			}
		} catch (Exception e) {
			// A new game: any exception, including a missing store, comes here.
			BattleUnit hero = GameScreen.player;
			GameScreen.addItem(2048, null, 3);
			GameScreen.addItem(2050, null, 2);
			GameScreen.addItem(2816, null, 1);
			// The sword went in as card 0 of the bag. Its 13 shorts become the hero's first worn
			// card, and the card leaves the bag.
			System.arraycopy(this.partyIds, 0, hero.unitStats[hero.unitType], 0, 13);
			this.removeCardFromList(this.partyIds, 0, this.partyCount, 1, null);
			// Slots hold skill ids (0 and up) or item ids (2048 and up).
			hero.skillSlots = new short[] {0, 1, 3, 4, 2048, 2050};
			for (int i = 0; i < 4; i++) {
				// skillLevels is indexed by skill id: skills 0, 1, 3 and 4 start at level 1.
				hero.skillLevels[hero.skillSlots[i]] = 1;
			}
			gold = 100;
		}
	}

	/**
	 * Adds amount of item id to a stack list (amounts given, at most 99 a stack), or the 13-short card
	 * src[srcOff..] to the equipment list (amounts null); false when the list, or the item's stack, is full.
	 */
	boolean addCardToList(int id, short[] list, int count, int amount, byte[] amounts, short[] src, int srcOff) {
		if (amounts == null) {
			// The bag is full at list.length / 13 cards (32 for partyIds).
			if (this.partyCount * 13 == list.length) {
				return false;
			}
			System.arraycopy(src, srcOff, list, this.partyCount++ * 13, 13);
			return true;
		}
		int i = 0;
		while (i < itemCount && list[i] != id) {
			i++;
		}
		// No new stack fits when all 64 places hold other items; a stack already at 99 refuses the
		// whole add.
		if (i == list.length || i < itemCount && amounts[i] >= 99) {
			return false;
		}
		if (i == itemCount) {
			list[itemCount++] = (short) id;
			// A reused place may still hold an old amount.
			amounts[i] = 0;
		}
		// A partial add is capped: 97 + 5 leaves 99 and still returns true.
		amounts[i] = (byte) Math.min(99, amounts[i] + amount);
		return true;
	}

	// Takes amount from stack index (removing it at 0), or removes equipment card index (amounts null)
	void removeCardFromList(short[] list, int index, int count, int amount, byte[] amounts) {
		// The amount drops in place; the stack stays while more than 0 remain (3 - 1 leaves 2).
		if (amounts != null && (amounts[index] -= amount) > 0) {
			return;
		}
		int stride = amounts == null ? 13 : 1;
		// Shifts the whole tail of the array, not only the used entries, and fills the freed last
		// place with -1.
		System.arraycopy(list, (index + 1) * stride, list, index * stride, list.length - (index + 1) * stride);
		list[list.length - stride] = -1;
		if (amounts == null) {
			this.partyCount--;
		} else {
			System.arraycopy(amounts, index + 1, amounts, index, amounts.length - index - 1);
			itemCount--;
		}
	}

	// Free places in a list of count entries of stride shorts
	int countEmptySlotsBefore(short[] list, int count, int stride) {
		// Example: partyIds holds 416 / 13 = 32 cards, so 5 in use leave 27.
		return list.length / stride - count;
	}

	/**
	 * Colour codes of an equipment card's rows (power, durability, then each bonus) against the piece
	 * the hero wears in the same slot: 3 more, 6 less, 0 the same.
	 */
	byte[] computeRowFlags(short[] card, int off) {
		short[] worn = GameScreen.player.unitStats[GameScreen.player.unitType];
		// attribute 4 is the first worn card; each card is 13 shorts.
		int slot = (this.map.attribute - 4) * 13;
		byte[] flags = new byte[7];
		int r = 0;
		// p runs 1, 2, 3, 5, 7, 9, 11. Power and durability always make rows; a later row counts
		// only while card[p - 1] is positive.
		for (int p = 1; p < 13; p += p < 2 ? 1 : 2) {
			if (p < 3 || card[off + p - 1] > 0) {
				// The worn value is compared only when the hero wears a piece there (id > 0) and,
				// for later rows, its card[p - 1] matches; otherwise the card's value is compared
				// with 0. Example: power 12 against a worn 9 gives 3.
				int d = card[off + p] - (worn[slot] > 0 && (p < 3 || worn[slot + p - 1] == card[off + p - 1]) ? worn[slot + p] : 0);
				flags[r++] = (byte) (d > 0 ? 3 : d < 0 ? 6 : 0);
			}
		}
		return flags;
	}

	// Rows of an equipment card's text: power, durability and one per bonus
	int countCardRows(short[] card, int off) {
		int rows = 2;
		for (int p = 3; p < 13; p += 2) {
			if (card[off + p] > 0) {
				rows++;
			}
		}
		return rows;
	}

	// The co-op levels: the chapter table (record 0 is no level), the level texts and the level-select art
	void initLevel2() {
		this.chapterData = this.readShortPrefixedResource("/chapter.bin");
		GameScreen.levelTexts = new TextPageRenderer(this.readShortPrefixedResource("/levels.bin"));
		this.backgroundImage = loadImage("/lvbg.png");
		this.bgImage = loadImage("/lvsel.png");
		this.chapterIndex = 1;
		this.altStyle = false;
	}

	// Level select (the host): up and down pick a level, OK takes it and opens the link, back leaves
	void update2() {
		// The table opens with offsets, and its first offset is the offset table's size in bytes.
		// A first short of 10 means 5 records: 4 levels after record 0.
		int levels = readShortAt(this.chapterData, 0) / 2 - 1;
		// The cursor counts from 0 and chapterIndex from 1, since record 0 is no level.
		this.chapterIndex = 1 + this.moveCursor(this.chapterIndex - 1, 1, levels, levels, levels);
		if ((this.keys & 0x10) != 0) {
			this.player.parse(this.chapterData, readShortAt(this.chapterData, this.chapterIndex * 2));
			linkMenu.state = 2;
		} else if ((this.keys & 0x40) != 0) {
			linkMenu.reset();
		}
	}

	void render(Graphics g) {
		int levels = readShortAt(this.chapterData, 0) / 2 - 1;
		for (int i = 1; i <= levels; i++) {
			// Rows are 30 pixels apart, the first at y 70.
			int y = 40 + i * 30;
			if (i == this.chapterIndex) {
				this.drawBar(g, 16, y - 4, screenWidth - 32, true);
			}
			g.drawImage(this.bgImage, 22, y, Graphics.TOP | Graphics.LEFT);
			// A level record starts with its typeId; its name is page typeId * 2.
			GameScreen.levelTexts.drawPageAt(g, readShortAt(this.chapterData, readShortAt(this.chapterData, i * 2)) * 2, 0, 44, y, true, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Clears the message box's lines before a level's text is shown
	void setReady(boolean ready) {
		for (int i = 17; i < 20; i++) {
			// Scratch pages after pageCount: 0 holds gold or the trade's question, 1 and 2 the
			// amount and offer, and 17..19 the box lines. Page 18 also holds the field's message.
			sprites.pages[sprites.pageCount + i] = null;
		}
	}

	// A screen's title bar: text page 304 + id (5, the link menu, is page 309)
	void drawTitle(Graphics g, int id) {
		this.drawPanel(g, 20, 12, screenWidth - 20, 40, true);
		sprites.drawPageAt(g, 304 + id, 2, screenWidth / 2, 19, true, Graphics.TOP | Graphics.HCENTER);
	}

	// Level select's background and title with the player's gold
	void drawTopBar(Graphics g) {
		g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Page 304 - 3, so page 301.
		this.drawTitle(g, -3);
		sprites.pages[sprites.pageCount] = TextPageRenderer.appendNumber(new byte[0], gold);
		sprites.drawPageAt(g, sprites.pageCount, 2, screenWidth - 24, 44, true, Graphics.TOP | Graphics.RIGHT);
	}

	// Page page of the message box's text: its three lines go to the scratch pages the menu draws
	void drawTabPage(Graphics g, int page, int dy) {
		this.drawPanel(g, 10, screenHeight - 80 + dy, screenWidth - 10, screenHeight - 2, false);
		for (int i = 0; i < 3; i++) {
			int line = (page - 1) * 3 + i;
			sprites.pages[sprites.pageCount + 17 + i] = line < GameScreen.boxLines.length ? GameScreen.boxLines[line] : null;
		}
	}

	// The trade's amount dialog (kind 1): its question, the amount between arrows, the offer
	void drawPanelByState(Graphics g, int kind) {
		int c = screenWidth / 2;
		this.drawPanel(g, 40, 115, screenWidth - 40, 235, false);
		sprites.drawPageAt(g, sprites.pageCount, 0, c, 125, true, Graphics.TOP | Graphics.HCENTER);
		sprites.drawPageAt(g, sprites.pageCount + 1, 2, c, 160, true, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(this.arrowImages[0], c - 60, 167, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(this.arrowImages[1], c + 60, 167, Graphics.VCENTER | Graphics.HCENTER);
		sprites.drawPageAt(g, sprites.pageCount + 2, 0, c, 195, true, Graphics.TOP | Graphics.HCENTER);
	}

	// An equipment card (map holds its record): name, then power, durability and bonuses coloured by computeRowFlags
	void drawItemInfo(Graphics g, short[] card, int off, int type, int y) {
		// The panel grows 14 pixels per row of the card's text, so detailLength must be the count
		// of those rows.
		int top = screenHeight - 38 - this.detailLength * 14 + y;
		this.drawPanel(g, 4, top, screenWidth - 4, screenHeight - 18, false);
		itemNames.drawPageAt(g, this.map.namePage, this.map.nameColor, 10, top + 4, true, Graphics.TOP | Graphics.LEFT);
		int r = 0;
		for (int p = 1; p < 13; p += p < 2 ? 1 : 2) {
			if (p < 3 || card[off + p - 1] > 0) {
				top += 14;
				// Labels: 221 for power, 222 for durability, 223 for every bonus.
				sprites.drawPageAt(g, p < 3 ? 220 + p : 223, 0, 10, top + 4, true, Graphics.TOP | Graphics.LEFT);
				// detailBytes holds the row colours in the order computeRowFlags gives them.
				this.drawNumber(g, screenWidth - 12, top + 18, card[off + p], this.detailBytes[r++]);
			}
		}
	}

	// A stackable item (map holds its record): name, hit points and mana it restores
	void drawItemPanel(Graphics g, short[] card, int off, int x, int y, int a, int b) {
		this.drawPanel(g, x - 6, y, screenWidth - x + 6, screenHeight - 18, false);
		itemNames.drawPageAt(g, this.map.namePage, this.map.nameColor, x, y + 4, true, Graphics.TOP | Graphics.LEFT);
		sprites.drawPageAt(g, 224, 0, x, y + 20, true, Graphics.TOP | Graphics.LEFT);
		this.drawNumber(g, screenWidth - x - 2, y + 34, this.map.param1, 0);
		sprites.drawPageAt(g, 225, 0, x, y + 36, true, Graphics.TOP | Graphics.LEFT);
		this.drawNumber(g, screenWidth - x - 2, y + 50, this.map.param2, 0);
	}

	/**
	 * A grid of rows x cols cells from row scroll: the first count ids (13 shorts apart when amounts is
	 * null, else with their amounts), the cursor at (curCol, curRow) unless curCol is -1.
	 */
	void drawGridView(Graphics g, int x, int y, int cw, int ch, int rows, int cols, int scroll, int count, int curCol, int curRow, byte[] amounts, short[] ids) {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Cells run row by row from the scroll row.
				int i = (scroll + r) * cols + c;
				this.drawCursor(g, x + c * cw, y + r * ch, c == curCol && scroll + r == curRow);
				if (i < count) {
					// Cards are 13 shorts apart and start with their item id.
					this.drawTile(g, ids[amounts == null ? i * 13 : i], x + c * cw + 5, y + r * ch + 4);
					if (amounts != null) {
						this.drawNumber(g, x + c * cw + cw, y + r * ch + ch - 1, amounts[i], 4);
					}
				}
			}
		}
	}

	// Tabs (labels: text pages 219 equipment, 220 items) standing on y
	void drawMenuTabs(Graphics g, int x, int y, int selected, int tabs, int style) {
		for (int i = 0; i < tabs; i++) {
			this.drawBar(g, x + i * 60, y - 20, 58, i == selected);
			sprites.drawPageAt(g, 219 + i, i == selected ? 2 : 7, x + i * 60 + 29, y - 17, true, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// A 24x24 slot frame, bright when on
	void drawCursor(Graphics g, int x, int y, boolean on) {
		g.setColor(on ? 0xffe040 : 0x606060);
		g.drawRect(x, y, 23, 23);
		if (on) {
			g.drawRect(x + 1, y + 1, 21, 21);
		}
	}

	// An item's icon: a box in its record's icon colour; nothing for -1
	void drawTile(Graphics g, int itemId, int x, int y) {
		int p = lookupItemIndex(itemId);
		if (p >= 0) {
			// The icon colour is the low 4 bits of the record's third short.
			g.setColor(TextPageRenderer.COLORS[readShortAt(dataBytes, p + 4) & 15]);
			g.fillRect(x, y, 14, 14);
		}
	}

	// A number ending at (x, y), in text colour style
	void drawNumber(Graphics g, int x, int y, int value, int style) {
		g.setFont(TextPageRenderer.font);
		g.setColor(TextPageRenderer.COLORS[style & 15]);
		g.drawString(String.valueOf(value), x, y, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
