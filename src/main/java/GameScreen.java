import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world the screens share: entity arrays and sheets, the camera, depth-sorted draw lists,
 * dialog scripts, messages, loading steps, and the combat, spawning and area rules the units call.
 * Its members are static; GameCanvas holds one instance as dialog.
 */
public class GameScreen {
	static GameCanvas game;
	static ActorData state;
	static BattleUnit player;
	static BattleUnit ally;
	static BattleUnit bossShip;

	static int counter;
	static int phase;
	static int lastState;
	static short shakeTimer;
	static boolean shakeRequested;
	static byte scrollStepX;
	static byte musicId;
	static boolean bossSpawned;
	static boolean canSpawn;
	static int cameraX;
	static int cameraY;
	static int lockTimer;
	static boolean dirty;
	static int aliveCount;
	static int bombMinIndex;

	static Monster[] monsters = new Monster[12];
	static MobBehavior[] actors2 = new MobBehavior[25];
	static MobBehavior[] enemies = new MobBehavior[25];
	static Sprite[] actors3 = new Sprite[180];
	static Sprite[] activeHeads = new Sprite[2];
	static SpriteSheet[] abnSprites;
	static SpriteSheet[] effectSprites;
	static SpriteSheet[] effectSprites2;
	static SpriteSheet bonusSprite;
	static SpriteSheet[] animSets;
	static Image[] effectFrames;

	static boolean[] activeSlots2;
	static byte[][] adjacency;
	static byte[] nodeGroup;
	// Gate offsets from the map edges: left x is -[0], right x is pixelWidth - [1], bottom y is pixelHeight - [3]
	static short[] mapData2 = {-8, 8, 0, 0};
	static short[] damage;
	static byte[] spawnLookup;

	// Dialog scripts: per script id the text pages shown one after another
	static short[][] scripts;
	static int scriptId = -1;
	static int scriptLine;
	static byte[] message;
	static int messageTimer;
	static int selectedPage = -1;

	// The chapter's areas: map blocks, objects and monsters (read by loadArea)
	static byte[] areaData;
	static int[] areaOffsets;

	public GameScreen(GameCanvas g) {
		game = g;
		for (int i = 0; i < actors2.length; i++) {
			actors2[i] = new MobBehavior((byte) 5);
		}
		byte[] data = g.readShortPrefixedResource("/dialog.bin");
		scripts = new short[data[0] & 0xff][];
		int p = 1;
		for (int i = 0; i < scripts.length; i++) {
			scripts[i] = new short[data[p++] & 0xff];
			for (int k = 0; k < scripts[i].length; k++, p += 2) {
				scripts[i][k] = GameCanvas.readShortAt(data, p);
			}
		}
	}

	// Starts dialog script id on its first line
	static void loadScript(int id) {
		scriptId = id;
		scriptLine = 0;
		if (state.extra != null) {
			state.extra[0] = (short) id;
		}
	}

	/**
	 * Runs one frame of dialog script id, starting it if another one is active; OK moves to the next
	 * line. Returns true once its last line is done.
	 */
	static boolean advanceScript(int id) {
		if (scriptId != id) {
			loadScript(id);
		}
		if ((game.keys & 0x30) != 0) {
			game.keys = 0;
			scriptLine++;
		}
		if (scriptLine < scripts[id].length) {
			return false;
		}
		scriptId = -1;
		return true;
	}

	// The active dialog line in a box at the bottom of the screen
	static void paintSubtitle(Graphics g) {
		if (scriptId >= 0 && scriptLine < scripts[scriptId].length) {
			game.drawPanel(g, 4, GameCanvas.screenHeight - 70, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 20, false);
			GameCanvas.sprites.drawPageAt(g, scripts[scriptId][scriptLine], 0, 10, GameCanvas.screenHeight - 66, true, -1);
		}
	}

	static void addMessage(byte[] text) {
		message = text;
		messageTimer = 40;
	}

	// The message box shows a text page until selectedPage is reset
	static void showPage(int page) {
		selectedPage = page;
	}

	// Links a sprite into draw list bucket, ordered by its feet (posY) so that lower sprites cover higher ones
	static void insertIntoBucket(Sprite s, int bucket) {
		Sprite prev = null;
		Sprite next = activeHeads[bucket];
		while (next != null && next.posY <= s.posY) {
			prev = next;
			next = next.nextSprite;
		}
		s.prevSprite = prev;
		s.nextSprite = next;
		if (next != null) {
			next.prevSprite = s;
		}
		if (prev == null) {
			activeHeads[bucket] = s;
		} else {
			prev.nextSprite = s;
		}
	}

	// Paints draw list bucket in depth order (if draw) and unlinks it (if clear)
	static void paintCountdown(Graphics g, boolean draw, int bucket, boolean clear) {
		Sprite s = activeHeads[bucket];
		while (s != null) {
			Sprite next = s.nextSprite;
			if (draw) {
				s.paint(g);
			}
			if (clear) {
				s.nextSprite = null;
				s.prevSprite = null;
			}
			s = next;
		}
		if (clear) {
			activeHeads[bucket] = null;
		}
	}

	// The loading screen: a bar filled to lockTimer / 20
	static void paintCountdown(Graphics g) {
		int w = GameCanvas.screenWidth - 40;
		g.setColor(0x808080);
		g.drawRect(20, GameCanvas.screenHeight / 2 - 4, w, 8);
		g.fillRect(20, GameCanvas.screenHeight / 2 - 4, w * Math.min(lockTimer, 20) / 20, 8);
	}

	static void reset2() {
		lockTimer = 0;
		scriptId = -1;
		message = null;
		cameraX = 0;
		cameraY = 0;
	}

	static void releaseStep() {
		if (lockTimer < 20) {
			++lockTimer;
		}
	}

	/**
	 * Loads chapter game.chapter3: its record from the chapter table into state, its areas from
	 * /c<chapter>.bin, the prop sheets, the hero, the escort, and area 0.
	 */
	static void loadChapter() {
		byte[] table = game.readShortPrefixedResource("/chapter.bin");
		state.parse(table, GameCanvas.readShortAt(table, game.chapter3 * 2));
		byte[] obj = game.readShortPrefixedResource("/obj0.bin");
		animSets = new SpriteSheet[obj[0]];
		for (int i = 0; i < animSets.length; i++) {
			animSets[i] = new SpriteSheet();
			animSets[i].load(obj, GameCanvas.readShortAt(obj, 1 + i * 2) & 0xffff);
			animSets[i].cacheFrames(0, -1, -1);
		}
		byte[] d = areaData = game.readShortPrefixedResource("/c" + game.chapter3 + ".bin");
		int areas = d[0];
		activeSlots2 = new boolean[areas];
		adjacency = new byte[areas][4];
		nodeGroup = new byte[areas];
		areaOffsets = new int[areas];
		int p = 1;
		for (int a = 0; a < areas; a++, p += 4) {
			nodeGroup[a] = (byte) a;
			System.arraycopy(d, p, adjacency[a], 0, 4);
		}
		// Blocks of 15x15 tiles, then per area: size in blocks, block ids, objects, monsters
		p += 1 + 225 * d[p];
		for (int a = 0; a < areas; a++) {
			areaOffsets[a] = p;
			p += 2 + d[p] * d[p + 1];
			p += 1 + 8 * d[p];
			// An area whose monsters are all within the chapter's tier limit is open from the start.
			activeSlots2[a] = true;
			for (int m = d[p++]; m > 0; m--, p += 6) {
				activeSlots2[a] &= d[p + 1] <= state.tier;
			}
		}
		for (int i = 0; i < actors3.length; i++) {
			if (actors3[i] == null) {
				actors3[i] = new Sprite();
			}
		}
		player.spawn(player.unitType, -1, -1, true);
		bossShip = null;
		if (state.typeId == 2 || state.typeId == 5) {
			bossShip = new BattleUnit(game.hud, (byte) 6);
			bossShip.setSequence(new SpriteSheet());
			bossShip.getSequence().load(game.readShortPrefixedResource("/hs0.bin"), 0);
			bossShip.hp[0] = state.shortValues[0];
		}
		counter = 0;
		lastState = 0;
		message = null;
		loadArea(0, -1);
	}

	/**
	 * Makes area the current one: its map, objects and gates, with the hero at the edge opposite
	 * the side (facing) it left the last area by, or in the middle when side is -1.
	 */
	static void loadArea(int area, int side) {
		byte[] d = areaData;
		int p = areaOffsets[area];
		TileMap map = game.hud;
		TileMap.flagIndex = (byte) area;
		map.setTileset(GameCanvas.loadImage("/map.png"), d[p] * 15, d[p + 1] * 15);
		for (int by = 0; by < d[p + 1]; by++) {
			for (int bx = 0; bx < d[p]; bx++) {
				map.setBlock(d, 2 + 4 * adjacency.length + 225 * (d[p + 2 + by * d[p] + bx] & 0xff), bx, by, 0);
			}
		}
		p += 2 + d[p] * d[p + 1];
		for (int i = 0; i < actors3.length; i++) {
			actors3[i].setSequence(null);
			actors3[i].tags = null;
		}
		for (int i = 0, k = d[p++]; i < k; i++, p += 8) {
			Sprite o = actors3[i];
			o.priority = GameCanvas.readShortAt(d, p);
			o.setSequence(animSets[d[p + 2]]);
			o.setIndex(d[p + 3], true);
			o.setPosition(GameCanvas.readShortAt(d, p + 4), GameCanvas.readShortAt(d, p + 6));
		}
		// The four gates, bottom, top, left, right, where the area has a neighbour on that side
		int w = map.pixelWidth;
		int h = map.pixelHeight;
		int[] gates = {w / 2, h - mapData2[3], w / 2, 40, -mapData2[0], h / 2, w - mapData2[1], h / 2};
		for (int i = 0; i < 4; i++) {
			Sprite gate = actors3[176 + i];
			gate.priority = 0;
			if (adjacency[area][i] >= 0) {
				gate.setSequence(animSets[0]);
				gate.selectFrame(activeSlots2[area] ? 0 : 1);
				gate.setPosition(gates[i * 2], gates[i * 2 + 1]);
			}
		}
		int[] entry = {w / 2, 56, w / 2, h - 24, w - 32, h / 2, 32, h / 2};
		if (side < 0) {
			player.setPosition(w / 2, h / 2);
		} else {
			player.setPosition(entry[side * 2], entry[side * 2 + 1]);
		}
		player.clearTargets();
		if (bossShip != null) {
			bossShip.setPosition(player.posX, player.posY + 24);
		}
		map.markDirty();
		followHero();
	}

	// Centres the camera on the hero within the map; the map is drawn 48 pixels down, below the HUD
	static void followHero() {
		TileMap map = game.hud;
		cameraX = Math.max(0, Math.min(player.posX - map.viewWidth / 2, map.pixelWidth - map.viewWidth));
		int y = Math.max(0, Math.min(player.posY - map.viewHeight / 2, map.pixelHeight - map.viewHeight));
		map.scrollTo(cameraX, y);
		cameraY = y - 48;
	}

	// One tick of the chapter field
	static void tick(int keys, int released) {
		counter++;
		player.takeTurn(keys, released, actors3);
		if (bossShip != null) {
			bossShip.chaseTarget(player, actors3);
		}
		if (lastState != 0 && --shakeTimer <= 0) {
			lastState = 0;
		}
		for (int i = 0; i < actors3.length; i++) {
			Sprite o = actors3[i];
			if (o.getSequence() != null) {
				o.advance();
				// A taken pick-up shows frame 8 once, then leaves the map.
				if (o.priority == 74 && o.isLastFrame()) {
					o.setSequence(null);
				}
			}
		}
		if (messageTimer > 0) {
			messageTimer--;
		}
		if (player.wasHit) {
			loadArea(TileMap.mode, player.facing);
		}
		followHero();
	}

	// The field below a HUD of hit points, mana, rage, portrait, skill slots and the last message
	static void paintField(Graphics g) {
		TileMap map = game.hud;
		map.paint(g, 0, 48);
		for (int i = 0; i < actors3.length; i++) {
			if (actors3[i].getSequence() != null) {
				insertIntoBucket(actors3[i], 0);
			}
		}
		insertIntoBucket(player, 0);
		if (bossShip != null) {
			insertIntoBucket(bossShip, 0);
		}
		g.setClip(0, 48, GameCanvas.screenWidth, GameCanvas.screenHeight - 48);
		paintCountdown(g, true, 0, true);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0x202020);
		g.fillRect(0, 0, GameCanvas.screenWidth, 48);
		g.drawImage(game.stateImages[4], 4, 4, Graphics.TOP | Graphics.LEFT);
		int t = player.unitType;
		paintBar(g, 4, player.hp[t], player.baseStats[0], 0xe03030);
		paintBar(g, 12, player.mp[t], player.baseStats[1], 0x3060e0);
		paintBar(g, 20, player.rage, 100, 0xe0c020);
		for (int i = 0; i < 6; i++) {
			g.setColor(0x808080);
			g.drawRect(125 + i * 19, 3, 17, 17);
			if (player.skillSlots[i] >= 0 && game.iconImages[i] != null) {
				g.drawImage(game.iconImages[i], 126 + i * 19, 4, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (messageTimer > 0) {
			TextPageRenderer text = GameCanvas.sprites;
			text.pages[text.pageCount + 18] = message;
			text.drawPageAt(g, text.pageCount + 18, 0, 4, 28, true, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void paintBar(Graphics g, int y, int value, int max, int color) {
		g.setColor(0x404040);
		g.fillRect(24, y, 96, 6);
		g.setColor(color);
		g.fillRect(24, y, max > 0 ? 96 * Math.max(0, Math.min(value, max)) / max : 0, 6);
	}

	static int nextRandom(int n) {
		return GameCanvas.nextRandom(n);
	}

	static int attackTarget(Character attacker, Character target, int[] box, int dir, int x, int y, int power, int attackStat, int p9, boolean flagA, int code, boolean flagB) {
		return 2;
	}

	static boolean attackAll(Character attacker, int[] box, int dir, int x, int y, int power, int attackStat, int p9, boolean flagA, int code, boolean flagB) {
		return false;
	}

	static int computeDamage(int power, int p2, int p3, int p4) {
		return power;
	}

	static void addEffect(int type, int value, int p3, int x, int y) {
	}

	static boolean addEffect(int chance, int unitType, short[] timers, int resist, int status) {
		return false;
	}

	static Character findTarget(Character unit, int range, boolean flag) {
		return null;
	}

	static boolean isInReach(Character a, Character b, int dist, boolean flag) {
		return false;
	}

	static void spawnEnemy(Character owner, int type, boolean loop, int x, int y, int dir, int power, int attackStat, int speed, int drift, int delay) {
	}

	static void spawnBullet(int type, boolean loop, int x, int y, int dir) {
	}

	static void trySpawnBoss(int x, int y, int p) {
	}

	static void setWeather(int field) {
		lastState = field;
	}

	static boolean applyItem(int itemId, BattleUnit user, int invIndex) {
		return false;
	}

	static boolean tryPlaceUnit(int itemId, BattleUnit user, int count) {
		return false;
	}

	static short pickSpawnPoint(short[] points, byte[] lookup) {
		return 0;
	}

	static void placeMonster(Monster m, short point, int area, int tierLimit) {
	}
}
