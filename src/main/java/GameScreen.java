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
	static short[] mapData2;
	static short[] damage;
	static byte[] spawnLookup;

	// Dialog scripts: per script id the text pages shown one after another
	static short[][] scripts;
	static int scriptId = -1;
	static int scriptLine;
	static byte[] message;
	static int messageTimer;
	static int selectedPage = -1;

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
