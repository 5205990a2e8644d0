import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world the screens share: entity arrays and sheets, the camera, depth-sorted draw lists,
 * dialog scripts, messages, loading steps, and the combat, spawning and area rules the units call.
 * Its members are static; GameCanvas holds one instance as dialog.
 */
public class GameScreen {
	static GameCanvas game;
	/**
	 * The canvas's chapter record (GameCanvas.player), set by its constructor.
	 */
	static ActorData state;
	static BattleUnit player;
	static BattleUnit ally;
	static BattleUnit escort;

	static int counter;
	static int phase;
	static int lastState;
	static short shakeTimer;
	static boolean shakeRequested;
	static byte shakeX;
	static byte shakeY;
	static boolean sealSpawned;
	static boolean canSpawn;
	static int cameraX;
	static int cameraY;
	static int lockTimer;
	static boolean dirty;
	static int aliveCount;
	static int bombMinIndex;

	/**
	 * Slots past the area's monster count get waitTimer -1 in loadArea.
	 */
	static Monster[] monsters = new Monster[12];
	static MobBehavior[] actors2 = new MobBehavior[25];
	static MobBehavior[] enemies = new MobBehavior[25];
	/**
	 * Slots 176..179 hold the area's four gates; area objects fill from slot 0.
	 */
	static Sprite[] objects = new Sprite[180];
	static Sprite[] activeHeads = new Sprite[2];
	static SpriteSheet[] abnSprites;
	static SpriteSheet[] monsterSheets;
	static SpriteSheet[] magicSheets;
	static SpriteSheet bonusSprite;
	static SpriteSheet[] animSets;
	static Image[] effectFrames;

	static boolean[] activeSlots2;
	static byte[][] adjacency;
	static byte[] nodeGroup;
	// Gate offsets from the map edges: left x is -[0], right x is pixelWidth - [1], bottom y is pixelHeight - [3]
	static short[] gateOffsets = {-8, 8, 0, 0};
	static short[] spawnPoints;
	static byte[] spawnTiers;

	// Dialog scripts: per script id the text pages shown one after another
	static short[][] scripts;
	static int scriptId = -1;
	static int scriptLine;
	static byte[] message;
	static int messageTimer;
	static int experience;
	static int fieldExperience;
	// Rising numbers: colour, value, x, y for each, and the ticks each has left
	static int[] numbers = new int[32];
	static int[] numberTimes = new int[8];
	// Each hero's current blow and the monsters it has already hit
	static int[] swing = new int[2];
	/**
	 * Bit i marks monster i as hit by the current blow; bit 31 marks a seal.
	 */
	static int[] swingHits = new int[2];
	// The peer's key bits in a linked battle
	static byte[] peerKeys = new byte[28];
	static int selectedPage = -1;

	// The chapter's areas: map blocks, objects and monsters (read by loadArea)
	static byte[] areaData;
	static int[] areaOffsets;

	public GameScreen(GameCanvas g) {
		game = g;
		// The cosmetic pool is filled once; the enemies pool fills as spawnEnemy needs it.
		for (int i = 0; i < actors2.length; i++) {
			actors2[i] = new MobBehavior((byte) 5);
		}
		byte[] data = g.readShortPrefixedResource("/dialog.bin");
		// dialog.bin holds a count byte, then per script a length byte and that many big-endian
		// text pages. Both bytes are unsigned, so there are at most 255 of each.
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
		// The chapter record keeps the active script id when it has room for it.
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
		// Fire or the left soft key ends a line; keys is cleared so nothing else this tick acts on
		// the same press.
		if ((game.keys & 0x30) != 0) {
			game.keys = 0;
			scriptLine++;
		}
		// id must be below scripts.length.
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
		// 40 ticks of 60 ms, about 2.4 seconds.
		messageTimer = 40;
	}

	// The co-op levels' names (page typeId * 2) and texts (typeId * 2 + 1), and the message box's lines
	static TextPageRenderer levelTexts;
	static byte[][] boxLines = new byte[0][];

	// The message box shows a level text, split at its line breaks, in pages of three lines from page 1
	static void showPage(int page) {
		selectedPage = page;
		byte[] text = levelTexts.pages[page];
		// Line breaks plus one, so a text ending in a break gets an empty last line.
		int lines = 1;
		for (int i = 0; i < text.length; i++) {
			lines += text[i] == 10 ? 1 : 0;
		}
		boxLines = new byte[lines][];
		for (int i = 0, start = 0, n = 0; i <= text.length; i++) {
			// The end of the text closes the last line.
			if (i == text.length || text[i] == 10) {
				boxLines[n] = new byte[i - start];
				System.arraycopy(text, start, boxLines[n++], 0, i - start);
				start = i + 1;
			}
		}
		game.tabPage = 1;
		// Rounded up: 7 lines make 3 pages.
		game.tabPageCount = (lines + 2) / 3;
	}

	// Links a sprite into draw list bucket, ordered by its feet (posY) so that lower sprites cover higher ones
	static void insertIntoBucket(Sprite s, int bucket) {
		Sprite prev = null;
		Sprite next = activeHeads[bucket];
		// <= puts a sprite after those with the same posY, so the one inserted later is drawn over
		// them.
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
	static void paintBucket(Graphics g, boolean draw, int bucket, boolean clear) {
		Sprite s = activeHeads[bucket];
		while (s != null) {
			Sprite next = s.nextSprite;
			if (draw) {
				s.paint(g);
			}
			if (clear) {
				// Links are cut so the sprites can be inserted again next frame.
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
	static void paintLoading(Graphics g) {
		int w = GameCanvas.screenWidth - 40;
		g.setColor(0x808080);
		g.drawRect(20, GameCanvas.screenHeight / 2 - 4, w, 8);
		// Math.min keeps the fill inside the frame once lockTimer passes 20.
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

	// Loads chapter game.chapter: its record from the chapter table into state, then its field
	static void loadChapter() {
		byte[] table = game.readShortPrefixedResource("/chapter.bin");
		// game.chapter indexes the table's offsets, two bytes each.
		state.parse(table, GameCanvas.readShortAt(table, game.chapter * 2));
		loadField();
	}

	/**
	 * Loads the field of the chapter in state: the areas of /c<typeId>.bin (a linked battle with no
	 * mission, typeId -1, fights in chapter 1's), the sheets, the heroes, the escort, and the first
	 * area; a linked battle starts in the first area that is closed.
	 */
	static void loadField() {
		byte[] obj = game.readShortPrefixedResource("/obj0.bin");
		animSets = new SpriteSheet[obj[0]];
		for (int i = 0; i < animSets.length; i++) {
			animSets[i] = new SpriteSheet();
			// Offsets are read unsigned, so records may start past 32767.
			animSets[i].load(obj, GameCanvas.readShortAt(obj, 1 + i * 2) & 0xffff);
			animSets[i].cacheFrames(0, -1, -1);
		}
		// Monster sheets as the intro loads them, skill effects, status overlays, the appear animation
		monsterSheets = new SpriteSheet[4];
		String[] names = {"/en1.bin", "/en1.bin", "/en4.bin", "/boss6.bin"};
		int[] palettes = {2, 3, 0, 1};
		for (int i = 0; i < 4; i++) {
			// Entries 0 and 1 are the same sheet in two palettes; entry 3 is the bosses' sheet.
			monsterSheets[i] = loadSheet(names[i], palettes[i]);
		}
		magicSheets = new SpriteSheet[8];
		for (int i = 0; i < 8; i++) {
			// mag1..mag8; magicSheets[0] also serves effects that have no hero owner.
			magicSheets[i] = loadSheet("/mag" + (i + 1) + ".bin", 0);
		}
		abnSprites = new SpriteSheet[] {loadSheet("/abn0.bin", 0), loadSheet("/abn1.bin", 0)};
		bonusSprite = loadSheet("/bonus.bin", 0);
		// Per monster kind: five base stats, move distance, engage distance, attack reach (x, y sideways; x, y vertical).
		// The shooters (kinds 2 and 4) back off inside a third of their engage distance, so they fire from farther.
		Monster.stats = new byte[][] {
			{60, 40, 30, 20, 20, 3, 100, 28, 16, 20, 24}, {70, 45, 30, 20, 25, 4, 100, 28, 16, 20, 24},
			{50, 50, 35, 20, 15, 3, -106, 100, 32, 100, 32}, {90, 50, 30, 20, 30, 5, 110, 32, 16, 24, 28},
			{60, 55, 40, 25, 20, 3, -106, 100, 32, 100, 32}, {80, 50, 45, 35, 25, 3, 120, 28, 16, 20, 24},
		};
		aliveCount = monsters.length - 3;
		// One tileset serves every area
		game.tileMap.tileset = GameCanvas.loadImage("/map.png");
		// typeId -1 and 0 both read /c1.bin; typeId 3 reads /c3.bin.
		byte[] d = areaData = game.readShortPrefixedResource("/c" + Math.max(state.typeId, 1) + ".bin");
		int areas = d[0];
		activeSlots2 = new boolean[areas];
		adjacency = new byte[areas][4];
		nodeGroup = new byte[areas];
		areaOffsets = new int[areas];
		int p = 1;
		// Four neighbour bytes per area in gate order (bottom, top, left, right), negative for
		// none. Each area starts in a group of its own.
		for (int a = 0; a < areas; a++, p += 4) {
			nodeGroup[a] = (byte) a;
			System.arraycopy(d, p, adjacency[a], 0, 4);
		}
		// Blocks of 15x15 tiles, then per area: size in blocks, block ids, objects, monsters
		p += 1 + 225 * d[p];
		for (int a = 0; a < areas; a++) {
			areaOffsets[a] = p;
			// Width and height in blocks, then one block id per block.
			p += 2 + d[p] * d[p + 1];
			// Objects: 8 bytes each (priority short, sheet, frame, x short, y short).
			p += 1 + 8 * d[p];
			// An area whose monsters are all within the chapter's tier limit is open from the start; in a
			// linked battle a boss's area stays closed until the boss falls, so that every tier has a battle.
			activeSlots2[a] = true;
			// Monsters: 6 bytes each (kind, tier, x short, y short). An area with no monsters
			// stays open.
			for (int m = d[p++]; m > 0; m--, p += 6) {
				activeSlots2[a] &= d[p + 1] <= state.tier && !(BattleMenuScreen.linkedBattle && d[p] >= 10);
			}
		}
		// Created once and reused by every area.
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				objects[i] = new Sprite();
			}
		}
		// The player last, so that the HUD's portrait is the player's
		if (BattleMenuScreen.linkedBattle) {
			ally.spawn(ally.unitType, -1, -1, true);
		}
		player.spawn(player.unitType, -1, -1, true);
		escort = null;
		if (state.typeId == 2 || state.typeId == 5) {
			escort = new BattleUnit(game.tileMap, (byte) 6);
			escort.setSequence(new SpriteSheet());
			escort.getSequence().load(game.readShortPrefixedResource("/hs0.bin"), 0);
			escort.setIndexFull(0, true, false);
			// The escort's hit points come from the chapter record.
			escort.hp[0] = state.shortValues[0];
		}
		counter = 0;
		lastState = 0;
		message = null;
		if (BattleMenuScreen.linkedBattle) {
			// Both phones start a linked battle alike: the experience counts from 0 (the player's own is back at
			// its end), no tutorials start (on again at its end), no cast delay or blow is left from a field before,
			// and a battle with no mission (typeId -1) has the host's group, tier and level, the rest as on a new phone
			fieldExperience = experience;
			experience = 0;
			GameCanvas.active = false;
			Monster.moveDelay = 0;
			swing[0] = swing[1] = -1;
			if (state.typeId == -1) {
				state.kind = 0;
				state.respawnDelay = 0;
				state.flagBytes[0] = 0;
			}
		}
		int first = 0;
		// Stops at the last area even when every area is open.
		while (BattleMenuScreen.linkedBattle && activeSlots2[first] && first < areas - 1) {
			first++;
		}
		loadArea(first, -1);
	}

	/**
	 * Makes area the current one: its map, objects and gates, with the hero at the edge opposite
	 * the side (facing) it left the last area by, or in the middle when side is -1.
	 */
	static void loadArea(int area, int side) {
		byte[] d = areaData;
		int p = areaOffsets[area];
		TileMap map = game.tileMap;
		TileMap.currentArea = (byte) area;
		map.setTileset(map.tileset, d[p] * 15, d[p + 1] * 15);
		for (int by = 0; by < d[p + 1]; by++) {
			for (int bx = 0; bx < d[p]; bx++) {
				// 2 + 4 * areas skips the area count, the neighbour table and the block count, so
				// this offset must follow the layout loadField walks. Block ids are read unsigned.
				map.setBlock(d, 2 + 4 * adjacency.length + 225 * (d[p + 2 + by * d[p] + bx] & 0xff), bx, by, 0);
			}
		}
		p += 2 + d[p] * d[p + 1];
		// Objects the new area does not use stay empty.
		for (int i = 0; i < objects.length; i++) {
			objects[i].setSequence(null);
			objects[i].tags = null;
		}
		// Area objects must number fewer than 176 so the gates keep their slots.
		for (int i = 0, k = d[p++]; i < k; i++, p += 8) {
			Sprite o = objects[i];
			o.priority = GameCanvas.readShortAt(d, p);
			// Only the player picks things up, so a linked battle leaves them out to keep both phones alike
			if (o.priority < 0 && BattleMenuScreen.linkedBattle) {
				continue;
			}
			o.setSequence(animSets[d[p + 2]]);
			o.setIndex(d[p + 3], true);
			o.setPosition(GameCanvas.readShortAt(d, p + 4), GameCanvas.readShortAt(d, p + 6));
		}
		// Monsters (kind, tier, x, y); kinds from 10 up are bosses of priority kind - 10
		int count = d[p++];
		spawnPoints = new short[count * 2];
		spawnTiers = new byte[count];
		// p advances for every slot, but bytes are read only for the first count.
		for (int i = 0; i < monsters.length; i++, p += 6) {
			// Bosses are layer 7 and other monsters layer 2; heroSide puts both on the monsters'
			// side.
			Monster m = monsters[i] = i < count && d[p] >= 10 ? new EnemyUnit(map, (byte) 7) : new Monster(map, (byte) 2);
			m.waitTimer = (short) (i < count ? 0 : -1);
			if (i < count) {
				if (d[p] >= 10) {
					((EnemyUnit) m).setUp((short) (d[p] - 10), d[p + 1], (byte) 0);
					m.setSequence(monsterSheets[3]);
					m.setIndex(0, true);
				} else {
					m.init(d[p], d[p + 1]);
				}
				spawnTiers[i] = d[p + 1];
				spawnPoints[i * 2] = GameCanvas.readShortAt(d, p + 2);
				spawnPoints[i * 2 + 1] = GameCanvas.readShortAt(d, p + 4);
				m.setPosition(spawnPoints[i * 2], spawnPoints[i * 2 + 1]);
			}
		}
		// Effects from the last area are dropped.
		for (int i = 0; i < actors2.length; i++) {
			actors2[i].setSequence(null);
			if (enemies[i] != null) {
				enemies[i].setSequence(null);
			}
		}
		// One seal per area entry.
		sealSpawned = false;
		// The four gates, bottom, top, left, right, where the area has a neighbour on that side
		int w = map.pixelWidth;
		int h = map.pixelHeight;
		// Example for a 480x480 map: bottom gate (240, 480), top (240, 40), left (8, 240), right
		// (472, 240).
		int[] gates = {w / 2, h - gateOffsets[3], w / 2, 40, -gateOffsets[0], h / 2, w - gateOffsets[1], h / 2};
		for (int i = 0; i < 4; i++) {
			Sprite gate = objects[176 + i];
			gate.priority = 0;
			if (adjacency[area][i] >= 0) {
				gate.setSequence(animSets[0]);
				// Frame 0 for an open area, 1 for a closed one.
				gate.selectFrame(activeSlots2[area] ? 0 : 1);
				gate.setPosition(gates[i * 2], gates[i * 2 + 1]);
			}
		}
		// In gate order: leaving by the bottom (0) enters the next area near its top (y 56);
		// leaving by the right (3) enters near its left (x 32).
		int[] entry = {w / 2, 56, w / 2, h - 24, w - 32, h / 2, 32, h / 2};
		if (side < 0) {
			player.setPosition(w / 2, h / 2);
		} else {
			player.setPosition(entry[side * 2], entry[side * 2 + 1]);
		}
		player.clearTargets();
		if (BattleMenuScreen.linkedBattle) {
			// The host's hero stands on the left, the other one on the right
			int x = player.posX;
			// Both phones place the heroes alike, whichever hero is their own player.
			host().setPosition(x - 16, player.posY);
			guest().setPosition(x + 16, player.posY);
			ally.clearTargets();
		}
		if (escort != null) {
			// The escort starts 24 pixels below the host's hero.
			escort.setPosition(host().posX, host().posY + 24);
		}
		map.markDirty();
		followHero();
		// The player passing a gate saves the game
		if (side >= 0 && !BattleMenuScreen.linkedBattle) {
			game.saveGame();
		}
	}

	static SpriteSheet loadSheet(String name, int palette) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(game.readShortPrefixedResource(name), 0);
		sheet.setPalette(palette);
		sheet.cacheFrames(palette, -1, -1);
		return sheet;
	}

	// Centres the camera on the hero within the map; the map is drawn 48 pixels down, below the HUD
	static void followHero() {
		TileMap map = game.tileMap;
		// Clamped to the map. With a 480-pixel map and a 240 view, a hero at x 100 gives 0 and at
		// 470 gives 240; a map narrower than the view gives 0.
		cameraX = Math.max(0, Math.min(player.posX - map.viewWidth / 2, map.pixelWidth - map.viewWidth));
		int y = Math.max(0, Math.min(player.posY - map.viewHeight / 2, map.pixelHeight - map.viewHeight));
		map.scrollTo(cameraX, y);
		// World y minus cameraY then lands 48 pixels down, below the HUD.
		cameraY = y - 48;
	}

	// The hero of the hosting phone (both phones agree on it; outside a linked battle the player), and the other one
	static BattleUnit host() {
		return BattleMenuScreen.linkedBattle && GameCanvas.linkMenu.startMode != 0 ? ally : player;
	}

	static BattleUnit guest() {
		return host() == player ? ally : player;
	}

	/**
	 * The first tick of a linked battle: each phone sends a start mark, then its hero's rank, skill levels,
	 * equipment and skill slots; it drops what the link menu sent until the peer's mark (which the menu has read already
	 * on the phone that saw "ready" first, as that one exchanges a message more), then makes the message after
	 * the mark the ally's. False if the link is lost.
	 */
	static boolean meetPeer() {
		// 160 bytes: rank, 17 skill levels, then 65 worn shorts and 6 skill slots (71 x 2), so the
		// slots start at byte 148.
		byte[] hero = new byte[160];
		short[] worn = player.unitStats[player.unitType];
		hero[0] = player.rank;
		System.arraycopy(player.skillLevels, 0, hero, 1, 17);
		for (int i = 0; i < 71; i++) {
			short v = i < 65 ? worn[i] : player.skillSlots[i - 65];
			hero[18 + i * 2] = (byte) (v >> 8);
			hero[19 + i * 2] = (byte) v;
		}
		byte[] in = GameCanvas.linkMenu.inMessage;
		// The mark's first byte, -1, is what the loop below waits for.
		if (!Link.send(new byte[] {-1, 0}) || !Link.send(hero)) {
			return false;
		}
		// Skipped when the link menu has already received the mark into in.
		while (in[0] != -1) {
			if (!Link.receive(in, 30000)) {
				return false;
			}
		}
		// The same buffer now takes the peer's hero.
		if (!Link.receive(hero, 30000)) {
			return false;
		}
		worn = ally.unitStats[ally.unitType];
		ally.rank = hero[0];
		System.arraycopy(hero, 1, ally.skillLevels, 0, 17);
		for (int i = 0; i < 65; i++) {
			worn[i] = GameCanvas.readShortAt(hero, 18 + i * 2);
		}
		for (int i = 0; i < 6; i++) {
			ally.skillSlots[i] = GameCanvas.readShortAt(hero, 148 + i * 2);
		}
		// Costs are computed after the skill levels are in.
		ally.updateSkillCosts();
		ally.spawn(ally.unitType, -1, -1, false);
		return true;
	}

	// Back to the link menu after a linked battle; a lost link shows the menu's error panel
	static void endBattle(boolean lost) {
		Link.cancel();
		// The battle's experience is dropped and the player's own comes back.
		experience = fieldExperience;
		GameCanvas.active = true;
		// setState(13) resets the link menu, so the error state must be set after it.
		game.setState(13);
		if (lost) {
			GameCanvas.linkMenu.state = 9;
			game.subState = 0;
		}
	}

	/**
	 * A hero's turn: its keys, then the skill it may start, then the blows of its attack frames, each
	 * hitting a monster (or wearing down a seal) once.
	 */
	static void heroTurn(BattleUnit hero, int keys, int released, int k) {
		hero.takeTurn(keys, released, objects);
		int t = hero.unitType;
		// A fallen hero starts no skill and deals no blow.
		if (hero.hp[t] <= 0) {
			return;
		}
		if (hero.ready && hero.skillTimer > 0) {
			int skill = hero.pendingSkill;
			// Skills 0, 4, 6, 7 and 9 start at the hero's target, the others at the hero.
			Character origin = skill == 0 || skill == 4 || skill == 6 || skill == 7 || skill == 9 ? hero.target : hero;
			hero.spawnEffects(actors2, skill, hero.skillLevels[skill], hero.baseStats[4], origin, hero, hero.direction, 0);
			hero.ready = false;
			hero.pendingSkill = -1;
		}
		int pose = hero.getPose();
		// Poses from 5 up to the type's last attack frame deal blows.
		if (pose >= 5 && pose <= BattleUnit.animFrames[t][0]) {
			// A change of comboCount or currentIndex starts a new blow and clears its hit bits.
			if (swing[k] != (hero.comboCount << 8 | hero.currentIndex)) {
				swing[k] = hero.comboCount << 8 | hero.currentIndex;
				swingHits[k] = 0;
			}
			int[] box = new int[4];
			hero.appendFrameData(box);
			// Pose 7 deals kind 8 with the stagger bit; every third combo blow is kind 7, the
			// others kind 5.
			int variant = pose == 7 ? 8 : hero.comboCount % 3 == 0 ? 7 : 5;
			for (int i = 0; i < monsters.length; i++) {
				// power -1 takes the normal formula on baseStats[7].
				if ((swingHits[k] & 1 << i) == 0 && attackTarget(hero, monsters[i], box, hero.direction, hero.posX, hero.posY, -1, hero.baseStats[7], -1, true, 1 << 16 | t << 8 | variant, pose == 7) == 0) {
					swingHits[k] |= 1 << i;
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				MobBehavior e = enemies[i];
				// One seal at most is worn down per blow.
				if (e != null && e.getSequence() != null && e.priority == 5 && (swingHits[k] & 1 << 31) == 0) {
					int[] seal = new int[4];
					e.appendFrameData(seal);
					if (Sprite.overlaps(box[0], box[2], box[1], box[3], seal[0], seal[2], seal[1], seal[3])) {
						e.power -= hero.baseStats[7];
						swingHits[k] |= 1 << 31;
					}
				}
			}
		}
	}

	// One tick of the chapter field
	static void tick(int keys, int released) {
		counter++;
		if (BattleMenuScreen.linkedBattle) {
			// A linked battle: the phones swap their key bits, then both run the same tick, the host's hero first
			byte[] out = {(byte) (keys >> 8), (byte) keys, (byte) (released >> 8), (byte) released};
			// meetPeer runs only on the first tick. Any failed send or receive ends the battle as
			// lost.
			if (counter == 1 && !meetPeer() || !Link.send(out) || !Link.receive(peerKeys, 30000)) {
				endBattle(true);
				return;
			}
			int peer = (peerKeys[0] & 0xff) << 8 | peerKeys[1] & 0xff;
			int peerReleased = (peerKeys[2] & 0xff) << 8 | peerKeys[3] & 0xff;
			boolean hosting = host() == player;
			// Both phones run the heroes in the same order, so the shared random numbers come out
			// alike.
			heroTurn(host(), hosting ? keys : peer, hosting ? released : peerReleased, 0);
			heroTurn(guest(), hosting ? peer : keys, hosting ? peerReleased : released, 1);
			// The battle ends only when both heroes are down and have played their last frame.
			if (player.hp[player.unitType] <= 0 && ally.hp[ally.unitType] <= 0 && player.isLastFrame() && ally.isLastFrame()) {
				endBattle(false);
				return;
			}
		} else {
			heroTurn(player, keys, released, 0);
			if (player.hp[player.unitType] <= 0) {
				// The fallen hero ends the chapter; the game is saved
				if (player.isLastFrame()) {
					game.saveGame();
					// Back to the title menu.
					game.setState(11);
				}
				return;
			}
		}
		if (escort != null) {
			escort.chaseTarget(host(), objects);
		}
		for (int i = 0; i < monsters.length; i++) {
			Monster m = monsters[i];
			// A monster waiting to come back (waitTimer > 0) keeps thinking.
			if (m.getSequence() != null || m.waitTimer > 0) {
				// Only the call against the host passes true.
				m.decideAction(host(), objects, true);
				if (BattleMenuScreen.linkedBattle) {
					m.decideAction(guest(), objects, false);
				}
				if (escort != null) {
					m.decideAction(escort, objects, false);
				}
			}
		}
		for (int i = 0; i < actors2.length; i++) {
			if (actors2[i].getSequence() != null) {
				actors2[i].update();
			}
			if (enemies[i] != null && enemies[i].getSequence() != null) {
				enemies[i].update();
			}
		}
		for (int i = 0; i < 8; i++) {
			if (numberTimes[i] > 0) {
				numberTimes[i]--;
				// Each number rises one pixel per tick.
				numbers[i * 4 + 3]--;
			}
		}
		if (lastState != 0 && --shakeTimer <= 0) {
			lastState = 0;
		}
		for (int i = 0; i < objects.length; i++) {
			Sprite o = objects[i];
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
		if (Monster.moveDelay > 0) {
			Monster.moveDelay--;
		}
		// At most one area change per tick, with the host's hero checked first.
		if (host().leavingArea) {
			loadArea(TileMap.nextArea, host().facing);
		} else if (guest().leavingArea && BattleMenuScreen.linkedBattle) {
			loadArea(TileMap.nextArea, guest().facing);
		}
		// A linked battle is won once its area is cleared
		if (BattleMenuScreen.linkedBattle && activeSlots2[TileMap.currentArea]) {
			endBattle(false);
			return;
		}
		// Every area of chapter 1 open ends the first play: the link menu opens to play, and the game is saved
		if (!BattleMenuScreen.linkedBattle && GameCanvas.saveFlags[0] == 0) {
			int open = 0;
			for (int a = 0; a < activeSlots2.length; a++) {
				open += activeSlots2[a] ? 1 : 0;
			}
			if (open == activeSlots2.length) {
				GameCanvas.saveFlags[0] = 1;
				game.saveGame();
			}
		}
		followHero();
	}

	// The field below a HUD of hit points, mana, rage, portrait, skill slots and the last message
	static void paintField(Graphics g) {
		TileMap map = game.tileMap;
		// A shake request moves the map by -1..2 pixels for one frame (taken from the tick count, so that
		// linked phones draw no random numbers of their own)
		shakeX = (byte) (shakeRequested ? 2 - (counter & 3) : 0);
		shakeY = (byte) (shakeRequested ? 2 - (counter >> 2 & 3) : 0);
		shakeRequested = false;
		// The map is drawn below the 48-pixel HUD, moved by the shake.
		map.paint(g, -shakeX, 48 - shakeY);
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].getSequence() != null) {
				insertIntoBucket(objects[i], 0);
			}
		}
		insertWithParts(player);
		if (BattleMenuScreen.linkedBattle) {
			insertWithParts(ally);
		}
		if (escort != null) {
			insertIntoBucket(escort, 0);
		}
		for (int i = 0; i < monsters.length; i++) {
			// A fallen monster is hidden while it waits to come back
			if (monsters[i].getSequence() != null && monsters[i].waitTimer == 0) {
				insertWithParts(monsters[i]);
			}
		}
		for (int i = 0; i < actors2.length; i++) {
			if (actors2[i].getSequence() != null) {
				insertIntoBucket(actors2[i], 0);
			}
			if (enemies[i] != null && enemies[i].getSequence() != null) {
				insertIntoBucket(enemies[i], 0);
			}
		}
		// The field is clipped so sprites and numbers never cover the HUD.
		g.setClip(0, 48, GameCanvas.screenWidth, GameCanvas.screenHeight - 48);
		// The draw list is cleared and rebuilt every frame.
		paintBucket(g, true, 0, true);
		for (int i = 0; i < 8; i++) {
			if (numberTimes[i] > 0) {
				g.setColor(numbers[i * 4]);
				// Numbers keep world positions and follow the camera.
				g.drawString(String.valueOf(numbers[i * 4 + 1]), numbers[i * 4 + 2] - cameraX, numbers[i * 4 + 3] - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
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
			// The message borrows scratch page pageCount + 18.
			text.pages[text.pageCount + 18] = message;
			text.drawPageAt(g, text.pageCount + 18, 0, 4, 28, true, Graphics.TOP | Graphics.LEFT);
		}
	}

	// A unit and its status overlays, drawn just in front of it
	static void insertWithParts(Character c) {
		insertIntoBucket(c, 0);
		for (int k = 0; k < 2; k++) {
			if (c.parts[k].getSequence() != null) {
				// posY + 1 sorts each part just after its unit.
				c.parts[k].setPosition(c.posX, c.posY + 1);
				insertIntoBucket(c.parts[k], 0);
			}
		}
	}

	static void paintBar(Graphics g, int y, int value, int max, int color) {
		g.setColor(0x404040);
		g.fillRect(24, y, 96, 6);
		g.setColor(color);
		// Example: 30 of 120 fills 24 of the 96 pixels; values outside the range are clamped.
		g.fillRect(24, y, max > 0 ? 96 * Math.max(0, Math.min(value, max)) / max : 0, 6);
	}

	static int nextRandom(int n) {
		return GameCanvas.nextRandom(n);
	}

	// The side a unit fights on: heroes and the escort, or monsters and bosses
	static boolean heroSide(Character c) {
		return c.layer == 1 || c.layer == 6;
	}

	static int hitPoints(Character c) {
		if (c.layer == 1) {
			return ((BattleUnit) c).hp[((BattleUnit) c).unitType];
		}
		// The escort keeps its hit points in hp[0].
		return c.layer == 6 ? ((BattleUnit) c).hp[0] : ((Monster) c).hp;
	}

	/**
	 * One blow of attacker (null for an owner-less effect) on target inside box. power > 0 is the
	 * damage, otherwise a formula on attackStat: -2 heavy, -3 pull, others normal. code (the attack's
	 * layer and kind, -1 for none) becomes the victim's command word with the push direction and,
	 * for a heavy blow (knockBack), the stagger bit. Returns 0 hit, 1 contact without damage, 2 no contact.
	 */
	static int attackTarget(Character attacker, Character target, int[] box, int dir, int x, int y, int power, int attackStat, int p9, boolean canHit, int code, boolean knockBack) {
		// Units on the same side meet only while the attacker's status 4 timer runs. A unit never
		// hits itself or a fallen unit.
		if (attacker == null || target == null || target.getSequence() == null || heroSide(attacker) == heroSide(target) && attacker.statusTimers[4] == 0 || attacker == target || hitPoints(target) <= 0) {
			return 2;
		}
		if (target.layer == 2 || target.layer == 7) {
			// A monster whose chooseAction is 13 cannot be hit; findTarget skips it too.
			if (((Monster) target).chooseAction() == 13) {
				return 2;
			}
		}
		if (box != null) {
			int[] t = new int[4];
			target.appendFrameData(t);
			if (!Sprite.overlaps(box[0], box[2], box[1], box[3], t[0], t[2], t[1], t[3])) {
				return 2;
			}
		}
		// A hero shielded, or still reeling or thrown from a blow, takes no more
		if (target.layer == 1 && (((BattleUnit) target).shieldTimer > 0 || ((BattleUnit) target).getPose() == 3 || ((BattleUnit) target).getPose() == 11)) {
			return 1;
		}
		// Example with defence 20 and attackStat 80: normal gives 80 * 100 / 120 = 66, heavy 120 *
		// 100 / 120 = 100, pull 64 * 100 / 120 = 53, each plus 0..10. A given power gets no random
		// part.
		int damage = power > 0 ? computeDamage(power, target.baseStats[8], 1000, 0)
				: computeDamage(attackStat, target.baseStats[8], power == -2 ? 1500 : power == -3 ? 800 : 1000, attackStat / 8);
		if (power == -3) {
			// A pull pushes along dir ^ 1.
			dir ^= 1;
		}
		if (code != -1) {
			// Command word layout: the attack code from bit 8 up (codes from 0x10000, as heroTurn
			// gives, go in unshifted), dir in bits 20..23, the stagger in bit 24. Example: hero
			// type 1, kind 7, dir 2, heavy gives 0x1210107.
			target.commandCode = (code < 0x10000 ? code << 8 : code) | (dir & 15) << 20 | (knockBack ? 1 << 24 : 0);
		}
		// The number starts 32 pixels above the victim's position.
		addEffect(0, damage, 0, target.getPosX(), target.getPosY() - 32);
		if (target.layer == 1) {
			BattleUnit unit = (BattleUnit) target;
			unit.hp[unit.unitType] -= damage;
			// Being hit gives a hero 8 rage; hitting a monster gives 4.
			unit.addRage(8);
			unit.busy = false;
			// A blow breaks off a cast that has not fired yet, so that the next one can start
			unit.ready = false;
			if (unit.hp[unit.unitType] <= 0) {
				// animFrames[t][2] is the fall pose; otherwise pose 3, unless the hero is in pose
				// 10.
				unit.setIndexFull(BattleUnit.animFrames[unit.unitType][2], false, false);
			} else if (unit.getPose() != 10) {
				unit.setIndex(3, false);
			}
		} else if (target.layer == 6) {
			((BattleUnit) target).hp[0] -= damage;
			target.setIndexFull(6, false, false);
		} else {
			Monster m = (Monster) target;
			m.hp -= damage;
			m.setIndex(2, false);
			if (attacker.layer == 1) {
				BattleUnit hero = (BattleUnit) attacker;
				hero.addRage(4);
				if (m.hp <= 0) {
					// A kill gives 10 per tier plus 5 (tier 2 gives 25), and at most one level per
					// kill.
					experience += 10 * m.tier + 5;
					if (experience >= hero.nextLevelXp) {
						hero.levelUp();
					}
				}
			}
		}
		return 0;
	}

	// attackTarget on every unit the attacker may hit; a confused monster (status 4) hits everyone
	static boolean attackAll(Character attacker, int[] box, int dir, int x, int y, int power, int attackStat, int p9, boolean canHit, int code, boolean knockBack) {
		boolean hit = false;
		for (int i = 0; i < monsters.length; i++) {
			// Every target is tried; hit becomes true if any of them took damage.
			hit |= attackTarget(attacker, monsters[i], box, dir, x, y, power, attackStat, p9, canHit, code, knockBack) == 0;
		}
		hit |= attackTarget(attacker, host(), box, dir, x, y, power, attackStat, p9, canHit, code, knockBack) == 0;
		if (BattleMenuScreen.linkedBattle) {
			hit |= attackTarget(attacker, guest(), box, dir, x, y, power, attackStat, p9, canHit, code, knockBack) == 0;
		}
		return attackTarget(attacker, escort, box, dir, x, y, power, attackStat, p9, canHit, code, knockBack) == 0 || hit;
	}

	// power scaled by percent / 1000, of which defence takes a share (half at 100), plus up to spread at random; at least 1
	static int computeDamage(int power, int defence, int percent, int spread) {
		// Integer steps in this order: power * percent / 1000 first, then the defence share.
		return Math.max(1, power * percent / 1000 * 100 / (100 + defence) + nextRandom(spread + 1));
	}

	// A rising number: type 0 damage (red), 4 healing (green)
	static void addEffect(int type, int value, int p3, int x, int y) {
		// One slot per tick (counter & 7), so a second number in the same tick replaces the first.
		int i = counter & 7;
		numbers[i * 4] = type == 0 ? 0xff4040 : 0x40ff40;
		numbers[i * 4 + 1] = value;
		numbers[i * 4 + 2] = x;
		numbers[i * 4 + 3] = y;
		numberTimes[i] = 16;
	}

	/**
	 * A status effect on the victim's timers with chance percent, less a tenth of its resistance;
	 * status -1 picks one of 0..4 at random. True if it took.
	 */
	static boolean addEffect(int chance, int unitType, short[] timers, int resist, int status) {
		// Example: chance 30 with resistance 50 gives 30 - 5 = 25, so 25 of 100 draws take.
		if (nextRandom(100) >= chance - resist / 10) {
			return false;
		}
		// 100 ticks, about 6 seconds.
		timers[status < 0 ? nextRandom(5) : status] = 100;
		return true;
	}

	// The nearest living enemy of unit within range (Manhattan), or null
	static Character findTarget(Character unit, int range, boolean flag) {
		Character best = null;
		for (int i = 0; i < monsters.length; i++) {
			Monster m = monsters[i];
			int d = Math.abs(m.posX - unit.posX) + Math.abs(m.posY - unit.posY);
			// range shrinks to the best distance found, so a tie keeps the earlier monster.
			if (m.getSequence() != null && m.hp > 0 && m.chooseAction() != 13 && d < range) {
				best = m;
				range = d;
			}
		}
		return best;
	}

	// b is within dist of a and in line with it on either axis
	static boolean isInReach(Character a, Character b, int dist, boolean flag) {
		int dx = Math.abs(a.posX - b.posX);
		int dy = Math.abs(a.posY - b.posY);
		// Example: dx 40, dy 10, dist 60 gives 50 <= 60 with dy < 16, so b is in reach.
		return dx + dy <= dist && (dx < 16 || dy < 16);
	}

	/**
	 * A layer-4 effect of the given type in a free slot of enemies, on the owner's effect sheet (a
	 * hero's own, mag1 for monsters and seals), or null: dropped when the pool is full.
	 */
	static MobBehavior spawnEnemy(Character owner, int type, boolean loop, int x, int y, int dir, int power, int attackStat, int speed, int drift, int delay) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] == null) {
				enemies[i] = new MobBehavior((byte) 4);
			}
			if (enemies[i].getSequence() == null) {
				// A hero owner's own sheet, otherwise mag1.
				enemies[i].setSequence(owner != null && owner.layer == 1 ? ((BattleUnit) owner).effects : magicSheets[0]);
				enemies[i].setIndexFull(type, loop, false);
				enemies[i].restoreState(owner, type, power, x, y, dir, delay, attackStat, speed, drift);
				return enemies[i];
			}
		}
		return null;
	}

	// An owner-less cosmetic effect on the (host's) hero's effect sheet: 0 dash trail, 6 echo aura
	static void spawnBullet(int type, boolean loop, int x, int y, int dir) {
		for (int i = 0; i < actors2.length; i++) {
			if (actors2[i].getSequence() == null) {
				actors2[i].setSequence(host().effects);
				actors2[i].setIndexFull(type, loop, false);
				actors2[i].restoreState(null, 17, 0, x, y, dir, 0, 0, 0, 0);
				return;
			}
		}
	}

	/**
	 * A seal that blocks the hero's skills until the hero's blows wear its power down. It appears on
	 * entry 3, then holds on entry 4 (MobBehavior): started on 4, it would end with its first frame.
	 */
	static void trySpawnSeal(int x, int y, int p) {
		if (!sealSpawned) {
			sealSpawned = true;
			MobBehavior seal = spawnEnemy(null, 4, false, x, y, 0, 300, 0, 0, 0, 0);
			if (seal != null) {
				seal.selectFrame(3);
			}
		}
	}

	static void setWeather(int field) {
		lastState = field;
	}

	/**
	 * Uses one itemId from inventory entry invIndex (-1: the first entry holding it): restores the
	 * record's param1 hit points and param2 mana, up to the user's maxima. True if one was used. A linked
	 * battle uses none (as it takes no automatic potions): each phone holds only its own player's items.
	 */
	static boolean applyItem(int itemId, BattleUnit user, int invIndex) {
		// Stops at the first entry holding itemId. A linked battle never searches, so it uses
		// nothing.
		for (int i = 0; invIndex < 0 && !BattleMenuScreen.linkedBattle && i < GameCanvas.itemCount; i++) {
			if (GameCanvas.itemIds2[i] == itemId) {
				invIndex = i;
			}
		}
		if (invIndex < 0) {
			return false;
		}
		ObjectHeader item = new ObjectHeader(GameCanvas.dataBytes, GameCanvas.lookupItemIndex(itemId));
		int t = user.unitType;
		user.hp[t] = Math.min(user.hp[t] + item.param1, user.baseStats[0]);
		user.mp[t] = Math.min(user.mp[t] + item.param2, user.baseStats[1]);
		// One green number for the sum restored.
		addEffect(4, item.param1 + item.param2, 0, user.getPosX(), user.getPosY() - 32);
		// Takes one from the stack, removing the stack at 0.
		game.removeCardFromList(GameCanvas.itemIds2, invIndex, GameCanvas.itemCount, 1, game.itemLevels);
		return true;
	}

	/**
	 * Puts count of a picked-up item into the inventory (equipment as a new card: id, record's param1
	 * power and param2 durability); sets itemNameColor to its name colour. False when full.
	 */
	static boolean addItem(int itemId, BattleUnit user, int count) {
		ObjectHeader item = new ObjectHeader(GameCanvas.dataBytes, GameCanvas.lookupItemIndex(itemId));
		GameCanvas.itemNameColor = item.nameColor;
		// Ids 2816..8191 are equipment: count does not apply, and one card is added.
		if (itemId >= 2816 && itemId < 8192) {
			short[] card = new short[13];
			card[0] = (short) itemId;
			// Bonus rows start at 0, so a picked-up card has only power and durability.
			card[1] = item.param1;
			card[2] = item.param2;
			return game.addCardToList(itemId, game.partyIds, game.partyCount, 1, null, card, 0);
		}
		return game.addCardToList(itemId, GameCanvas.itemIds2, GameCanvas.itemCount, count, game.itemLevels, null, 0);
	}

	// A spawn point of the current area, as an index into points (x, y pairs) and lookup (tiers)
	static short pickSpawnPoint(short[] points, byte[] lookup) {
		// Any of the area's points; 0 when lookup is empty.
		return (short) nextRandom(lookup.length);
	}

	// Brings a monster back at a spawn point; an elite comes back at the tier limit
	static void placeMonster(Monster m, short point, int area, int tierLimit) {
		// The monster's priority is its kind; its tier is capped at tierLimit.
		m.init(m.priority, (byte) Math.min(spawnTiers[point], tierLimit));
		m.setPosition(spawnPoints[point * 2], spawnPoints[point * 2 + 1]);
	}
}
