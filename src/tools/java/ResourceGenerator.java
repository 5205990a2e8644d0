// Everything this program writes is PLACEHOLDER data: one-colour boxes, label texts, a silent tune, a short test cutscene.
// Usage, from the project root:
//   javac -d /tmp/gen src/tools/java/ResourceGenerator.java && java -cp /tmp/gen ResourceGenerator src/main/resources
// It overwrites the resource files below in the given folder; commit the result, the Maven build does not run this.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class ResourceGenerator {
	/**
	 * 42 entries are three blocks of 14, matching the i % 14 in sheet().
	 */
	static final int ENTRIES = 42, PALETTES = 4, DURATION = 6;
	static final int DIALOG_PAGE = 310;	// first text.bin page of dialog lines
	/**
	 * Index n gives the colour of both p_a<n>.bin and state<n+4>.png.
	 */
	static final int[] HEROES = { 0x2050F0, 0x3C8CFF, 0x1830A0 };	// blues; p_a<n> and state<n+4>

	static File dir;

	/** A growing byte buffer with chainable writers. */
	static class Bytes extends ByteArrayOutputStream {
		/** Bytes, each value's low 8 bits. */
		Bytes b(int... v) {
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so -1 is written as
			// 0xFF.
			for (int x : v)
				write(x);
			return this;
		}

		/** 16-bit values, big-endian (GameCanvas.readShortAt). */
		Bytes be(int... v) {
			// High byte first. For example, 0x1234 gives 12 34, and -1 gives FF FF.
			for (int x : v)
				b(x >> 8, x);
			return this;
		}

		/** 16-bit values, little-endian (ByteReader). */
		Bytes le(int... v) {
			for (int x : v)
				b(x, x >> 8);
			return this;
		}

		/** 32-bit values, little-endian. */
		Bytes le32(int... v) {
			// The low 16 bits first, each half little-endian. For example, 0x00010002 gives 02 00
			// 01 00.
			for (int x : v)
				le(x, x >> 16);
			return this;
		}

		Bytes add(byte[] data) {
			write(data, 0, data.length);
			return this;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java ResourceGenerator <resources folder>");
			System.exit(2);
		}
		dir = new File(args[0]);
		dir.mkdirs();
		writeSheets();
		writeImages();
		write("boss7.mrm", new byte[] { 0 });
		write("2.mid", silentMidi());
		writeTexts();
		write("movie.bin", shortPrefixed(movie()));
		writeChapters();
	}

	// ---- chapters (ActorData records) and their areas (GameScreen.loadChapter) ----

	static void writeChapters() throws IOException {
		byte[][] records = { chapter(0, 0, 0), chapter(1, 2, 0), chapter(2, 3, 400), chapter(3, 6, 0) };
		Bytes t = new Bytes();
		// The offset table takes 2 bytes per record, so the first offset is 8. Records are 151
		// bytes for chapter 0 and 152 for the others, giving offsets 8, 159, 311 and 463, counted
		// from the payload start.
		int offset = 2 * records.length;
		for (byte[] r : records) {
			t.be(offset);
			offset += r.length;
		}
		for (byte[] r : records)
			t.add(r);
		write("chapter.bin", shortPrefixed(t.toByteArray()));
		write("c1.bin", shortPrefixed(areas()));
		write("c2.bin", shortPrefixed(areas()));
		write("c3.bin", shortPrefixed(sealArea()));
		// Co-op levels (link mode 2): names at page typeId * 2, texts at typeId * 2 + 1, and the level-select art
		write("levels.bin", shortPrefixed(table(new String[] {"", "", "Chapter 1", "Chapter 1: three areas,\nmonsters and a boss.\nClear the middle area\nto go on.",
				"Chapter 2", "Chapter 2: the same areas\nwith an escort.", "Chapter 3", "Chapter 3: one area and a boss\nthat may set a seal: the\nheroes' blows wear it down."})));
		png("lvbg", 240, 320, 0x182028);
		png("lvsel", 16, 16, 0xE0B040);
		// The tileset: tile 0 the ground, tile 1 a darker one that marks the blocks' edges
		BufferedImage map = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 16; y++)
				map.setRGB(x, y, x < 16 ? 0x505860 : 0x404850);
		ImageIO.write(map, "png", new File(dir, "map.png"));
	}

	/** typeId (mission), kind (difficulty), tier limit 1, level 1, respawn 200, bonus[0] (escort hit points). */
	static byte[] chapter(int typeId, int kind, int bonus) {
		// These fields make up 21 bytes; with the 8 zero bytes and the 4 flag bytes the record
		// reaches 33, and 151 after the padding below.
		Bytes b = new Bytes().be(typeId).b(kind, 1 << 3).b(0, 0, 0).be(bonus, 0, 0);
		b.be(100, 200, 0).b(1, -1);	// cost, respawn delay, valueC, level, lightning target
		b.write(new byte[8], 0, 8);
		b.b(1, 0, 0, 0);	// flagBytes: [0] != 0, bosses start at full hit points
		b.write(new byte[138 - 20], 0, 138 - 20);
		// Chapters after the first get one more byte, 152 in all.
		if (typeId > 0)
			b.b(0);
		return b.toByteArray();
	}

	/**
	 * Three areas of 2x2 blocks side by side. Area 0 holds a prop, gold and a potion; area 1 a prop, gold
	 * and three monsters (the last of kind 3), one above the tier limit, so it is closed; area 2 a boss,
	 * two shooters (kinds 2 and 4) and a kind 5, whose blows may give the hero a status.
	 */
	static byte[] areas() {
		// Three areas. Each has four neighbour bytes, -1 meaning none, so areas 0, 1 and 2 link
		// left to right.
		Bytes b = new Bytes().b(3);
		b.b(-1, -1, -1, 1).b(-1, -1, 0, 2).b(-1, -1, 1, -1);	// neighbours: bottom, top, left, right
		block(b);
		// size in blocks, block ids, objects (priority, sheet, entry, x, y), monsters (kind, tier, x, y)
		b.b(2, 2, 0, 0, 0, 0).b(4);
		b.be(5).b(0, 2).be(120, 200).be(11).b(1, 3).be(360, 150);
		// These two ids have bit 15 set: 50, and 2048, the herb's item id.
		b.be(0x8000 | 50).b(0, 7).be(300, 300).be(0x8000 | 2048).b(0, 6).be(200, 380);
		b.b(0);
		b.b(2, 2, 0, 0, 0, 0).b(2);
		b.be(5).b(0, 2).be(300, 160).be(0x8000 | 20).b(0, 7).be(160, 400);
		b.b(3).b(0, 1).be(300, 300).b(1, 2).be(380, 260).b(3, 1).be(120, 420);
		b.b(2, 2, 0, 0, 0, 0).b(0);
		b.b(4).b(10, 3).be(300, 240);	// a boss (kind 10 + priority 0) above the tier limit
		b.b(2, 1).be(300, 120).b(4, 1).be(300, 360).b(5, 1).be(200, 240);
		return b.toByteArray();
	}

	/** One block of 15x15 tiles, the blocks' edges marked */
	static void block(Bytes b) {
		// One block, then 225 tile bytes row by row. Tile 1 goes on row 0, column 0 and wherever x
		// + y is a multiple of 7.
		b.b(1);
		for (int y = 0; y < 15; y++)
			for (int x = 0; x < 15; x++)
				b.b(x == 0 || y == 0 || (x + y) % 7 == 0 ? 1 : 0);
	}

	/** One area of 2x2 blocks with a boss of priority 6 (kind 16), whose casts in a chapter of kind 6 may set a seal. */
	static byte[] sealArea() {
		// The single area has -1 for all four neighbours.
		Bytes b = new Bytes().b(1).b(-1, -1, -1, -1);
		block(b);
		b.b(2, 2, 0, 0, 0, 0).b(0);
		b.b(1).b(16, 3).be(360, 240);
		return b.toByteArray();
	}

	// ---- sprite sheets ----

	static void writeSheets() throws IOException {
		int[] mounts = { 0x8B5A2B, 0xA8743C, 0x6E4520 };
		sheet("p_a0", HEROES[0]);
		sheet("p_a1", HEROES[1]);
		// A 4-byte big-endian length instead of the usual 2.
		write("p_a2.bin", intPrefixed(sheet(HEROES[2])));	// the only int-prefixed file
		// Monster sheets: kinds 0-2 and 4 on en1, kind 5 on en4, kind 3 and the bosses on boss6 (reach as in Monster.stats)
		int[] reach = { 28, 16, 20, 24 };
		write("en1.bin", shortPrefixed(sheet(0xE02020, reach, 0)));
		write("en4.bin", shortPrefixed(sheet(0xB01818, reach, 0)));
		write("boss6.bin", shortPrefixed(sheet(0xA020C0, new int[] { 32, 16, 24, 28 }, 0)));
		sheet("boss7", 0xD050E8);
		for (int i = 0; i < 3; i++)
			sheet("hs" + i, mounts[i]);
		// mag1 (the monsters' shots and the seal): kind 4's lob (entry 9) flies 21 steps of a 21st of the distance (Monster)
		write("mag1.bin", shortPrefixed(sheet(0xFFE040 - 0x000800, null, 22)));
		for (int i = 2; i <= 8; i++)
			sheet("mag" + i, 0xFFE040 - i * 0x000800);
		sheet("ef1", 0xFFB000);
		sheet("ef2", 0xFF9000);
		sheet("up", 0xFFFF90);
		sheet("lx", 0x40F0F0);
		sheet("yz", 0x30B040);
		sheet("hc", 0x60D080);
		sheet("abn0", 0xC0C0C0);
		sheet("abn1", 0x909090);
		sheet("bonus", 0xF0F0F0);
		// obj0.bin: s8 count, count big-endian s16 offsets from the payload start, then the sheets
		byte[] a = sheet(0x208030), c = sheet(0x70A030);
		// The offsets count the count byte and the two offsets (5 bytes), so the second sheet
		// starts at 5 + 390 = 395.
		Bytes obj = new Bytes().b(2).be(5, 5 + a.length).add(a).add(c);
		write("obj0.bin", shortPrefixed(obj.toByteArray()));
	}

	static void sheet(String name, int rgb) throws IOException {
		write(name + ".bin", shortPrefixed(sheet(rgb)));
	}

	/** One opaque 16x16 block, one part, 42 one-frame entries, 4 palettes of the same colour (390 bytes). */
	static byte[] sheet(int rgb) {
		return sheet(rgb, null, 0);
	}

	/**
	 * A monster sheet (reach: Monster.stats' attack reach, x and y sideways, x and y vertical) also has
	 * a part for the attack entries 3 and 7 (vertical) and one for 11 (sideways) of each 14-entry block:
	 * a box that overlaps every 16x16 body whose feet are within the reach (Monster.tryMove).
	 * lob > 0 is entry 9's duration.
	 */
	static byte[] sheet(int rgb, int[] reach, int lob) {
		Bytes s = new Bytes().le32(0).le(1).b(16, 16);	// header, B = 1 block of 16x16
		// A monster sheet's two extra parts of 12 bytes each make it 414 bytes.
		s.le(reach == null ? 1 : 3, 1);		// P parts, K = 1 key (sub-part record)
		s.le(0).b(1, 2).b(-8, -16, 16, 16);		// part 0: dataOffset 0, 1 sub-part, flag 2 + box
		s.b(0, -8, -16, 0);				// sub-part: block 0 at (-8, -16), no flip
		for (int i = 0; reach != null && i < 2; i++) {	// parts 1 and 2: reach x, y vertical; sideways
			// i = 0 takes reach[3], reach[2] (vertical); i = 1 takes reach[0], reach[1]
			// (sideways). For en1's {28, 16, 20, 24}, the boxes are (-16, -20, 32, 24) and (-20,
			// -16, 40, 16).
			int rx = reach[3 - 3 * i], ry = reach[2 - i];
			s.le(0).b(1, 2).b(8 - rx, -ry, 2 * rx - 16, 2 * ry - 16).b(0, -8, -16, 0);
		}
		s.le(ENTRIES, ENTRIES);			// E entries, F frame records
		for (int i = 0; i < ENTRIES; i++) {
			// i % 14 of 3 or 7 picks part 1, and 11 picks part 2. For example, entry 17 uses part
			// 1 and entry 25 part 2; all others use part 0.
			int part = reach == null || i % 14 % 4 != 3 ? 0 : i % 14 == 11 ? 2 : 1;
			s.le(i).b(1).b(part, i == 9 && lob > 0 ? lob : DURATION, 0, 0, 0);	// entry i: record i, 1 frame
		}
		s.le(1, -1).b(PALETTES);			// C = 1 colour, no transparent index, N palettes
		for (int i = 0; i < PALETTES; i++)
			s.b(rgb >> 16, rgb >> 8, rgb);
		s.le32(0, 1).b(255);				// pixel offsets [0, 1]; one run of 256 pixels of colour 0
		return s.toByteArray();
	}

	// ---- images and music ----

	static void writeImages() throws IOException {
		png("bg", 80, 48, 0x5080C0);
		png("map", 16, 16, 0x505860);
		for (int i = 1; i <= 4; i++)
			png("s" + i, 16, 16, 0xE0E0E0 - i * 0x202020);
		int[] icons = { 0xFF4040, 0x40C040, 0x4060FF, 0xFFD040, 0xC040C0, 0x40C0C0 };
		for (int i = 1; i <= 6; i++)
			png("icon" + i, 16, 16, icons[i - 1]);
		for (int i = 4; i <= 6; i++)
			png("state" + i, 16, 16, HEROES[i - 4]);
		png("stro0", 8, 8, 0xFFE040);
		png("stro1", 8, 8, 0xFFA020);
	}

	static void png(String name, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ImageIO.write(img, "png", new File(dir, name + ".png"));
	}

	/** Format 0, one track, 96 ticks per quarter; only an end-of-track at delta 384. */
	static byte[] silentMidi() {
		// The track holds 5 bytes: 0x83 0x00 is the variable-length delta 3 * 128 = 384, then FF
		// 2F 00 ends the track.
		Bytes m = new Bytes().add(ascii("MThd")).be(0, 6, 0, 1, 96);
		return m.add(ascii("MTrk")).be(0, 5).b(0x83, 0x00, 0xFF, 0x2F, 0x00).toByteArray();
	}

	// ---- text tables: u16 BE count, then (u8 length, Latin-1 bytes) per page ----

	static void writeTexts() throws IOException {
		// Script ids 0..48. The count is written as one byte, so it must stay at most 255.
		String[][] dialog = new String[49][];	// dialog script id -> its lines
		dialog[1] = new String[] { "Speech 1, line 1", "Speech 1, line 2" };
		dialog[2] = new String[] { "Speech 2, line 1", "Speech 2, line 2" };
		dialog[12] = new String[] { "Tutorial 12", "Tutorial 12, line 2" };
		dialog[21] = new String[] { "Tutorial 21" };
		dialog[30] = new String[] { "Tutorial 30", "Tutorial 30, line 2" };
		dialog[37] = new String[] { "Tutorial 37" };
		dialog[48] = new String[] { "Tutorial 48", "Tutorial 48, line 2" };

		List<String> pages = new ArrayList<>(Arrays.asList(uiLabels()));
		// Per script: its line count, then one big-endian text.bin page per line.
		Bytes d = new Bytes().b(dialog.length);
		for (String[] lines : dialog) {
			d.b(lines == null ? 0 : lines.length);
			for (int i = 0; lines != null && i < lines.length; i++) {
				// Dialog lines take pages from 310 (DIALOG_PAGE) on, after the UI labels. For
				// example, speech 1's lines are pages 310 and 311.
				d.be(pages.size());
				pages.add(lines[i]);
			}
		}
		write("text.bin", shortPrefixed(table(pages.toArray(new String[0]))));
		write("dialog.bin", shortPrefixed(d.toByteArray()));

		String[] names = new String[64];
		for (int i = 0; i < names.length; i++)
			names[i] = "Item " + i;
		writeItems(names);
		write("names.bin", shortPrefixed(table(names)));
	}

	/**
	 * items.bin: 14-byte ObjectHeader records, no count: s16 id, s16 name (names.bin page), s16 icon
	 * colour, s8 type 3, s16 attribute (4..8: equipment for slot 0..4), s8 name colour, s16 param1
	 * (hit points; equipment: power), s16 param2 (mana; equipment: durability). Ids 2816..8191 are
	 * equipment, the others stack.
	 */
	static void writeItems(String[] names) throws IOException {
		String[] n = { "Herb", "Elixir", "Tea", "Wine", "Pill", "Sword", "Spear", "Armour" };
		int[][] r = {	// id, icon colour, attribute, name colour, param1, param2
			{ 2048, 6, 1, 0, 100, 0 }, { 2049, 6, 1, 3, 300, 0 }, { 2050, 4, 2, 0, 0, 50 }, { 2051, 4, 2, 3, 0, 150 },
			{ 8203, 8, 3, 4, 200, 100 }, { 2816, 12, 4, 0, 120, 500 }, { 2817, 10, 5, 3, 160, 400 }, { 3072, 9, 7, 4, 80, 600 },
		};
		Bytes b = new Bytes();
		for (int i = 0; i < r.length; i++) {
			// Item i's name goes to names.bin page 1 + i; page 0 keeps "Item 0".
			names[1 + i] = n[i];
			// 2 + 2 + 2 + 1 + 2 + 1 + 2 + 2 = 14 bytes per record.
			b.be(r[i][0], 1 + i, r[i][1]).b(3).be(r[i][2]).b(r[i][3]).be(r[i][4], r[i][5]);
		}
		write("items.bin", shortPrefixed(b.toByteArray()));
	}

	/** Pages 0..309: labels where the code makes the meaning plain, else "#n". */
	static String[] uiLabels() {
		// The length must stay DIALOG_PAGE, since dialog pages are numbered from the end of this
		// array.
		String[] p = new String[DIALOG_PAGE];
		for (int i = 0; i < DIALOG_PAGE; i++)
			p[i] = "#" + i;
		for (int i = 0; i < 3; i++)
			p[17 + i] = "Hero " + (i + 1);			// 17 + character: hero names
		for (int i = 0; i < 4; i++)
			p[30 + i] = "Group " + (i + 1);		// battle option, after page 77
		for (int i = 0; i < 6; i++)
			p[34 + i] = "Tier " + (i + 1);			// battle option, after page 78
		p[48] = "Mission";					// co-op: above the level's text
		p[133] = "Normal";					// co-op: the level's kind, by its id
		p[134] = "Hard";
		p[40] = "";						// battle option: after the level's digits
		p[79] = "Level: ";
		p[77] = "Group: ";
		p[78] = "Tier: ";
		p[102] = "Exit";					// link menu: leaves it
		p[106] = "";						// trade questions: 106 + 218 [+ name] + 170, 106 + 216 + 170
		p[107] = "Back";					// link submenu: back to the link menu
		p[124] = "Inventory full";
		p[126] = "Clear the area first";
		p[127] = "Area cleared";
		p[128] = "All areas cleared";
		p[130] = "Not enough mana";
		p[131] = "Rage";
		p[150] = " pcs";					// trade amount: 218 + n + 150
		p[153] = "Amount: ";
		p[158] = "Got ";
		p[170] = "?";
		p[209] = "Press any key";
		p[210] = "No room, or declined";
		p[211] = "Connecting...";
		p[212] = "Searching...";
		p[213] = "Trade failed";
		p[214] = "Trade done";
		p[215] = "Waiting for partner";
		p[216] = "Disconnect";
		p[217] = "Ready";
		p[218] = "Trade ";
		p[219] = "Equip";					// trade tabs
		p[220] = "Items";
		p[221] = "Power";					// 221..223: equipment card rows
		p[222] = "Durability";
		p[223] = "Bonus";
		p[224] = "HP +";					// 224, 225: item card rows
		p[225] = "MP +";
		p[229] = "Trade items with a friend";		// 229..232: help for 299, 300, 301, 102
		p[230] = "Battle a friend";
		p[231] = "Play together";
		p[232] = "Leave the link menu";
		p[237] = "Skip";					// cutscene skip label
		p[247] = "OK: yes   Back: no";
		p[255] = " gold";					// "Got " + n + " gold"
		p[299] = "Trade";
		p[300] = "Battle";
		p[301] = "Co-op";
		p[302] = "Host";
		p[303] = "Join";
		p[304] = "Rejoin";
		p[305] = "Wait for a friend to join";		// 305..307: help for 302..304
		p[306] = "Search for a friend";
		p[307] = "Join the last device again";
		p[308] = "Start";					// title menu
		p[309] = "Link";
		return p;
	}

	static byte[] table(String[] pages) {
		Bytes t = new Bytes().be(pages.length);
		for (String s : pages) {
			byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
			// The length is one byte. getBytes replaces characters outside Latin-1 with '?'.
			if (b.length > 255)
				throw new IllegalArgumentException(s);
			t.b(b.length).add(b);
		}
		return t.toByteArray();
	}

	// ---- movie.bin: the intro cutscene ----

	// Sprite-script ids (the table at the end of movie.bin)
	static final int ACTOR_S = 0, BOSS_S = 1, ENEMY_S = 2, SHOT_S = 3, PLAYER_S = 4, MOUNT_S = 5;

	static byte[] movie() {
		// 45 x 18 tiles of 16 pixels make the 720 x 288 map.
		Bytes m = new Bytes().add(new byte[810]);	// 45 x 18 tiles, all tile 0
		m.b(3);						// 3 actors: priority, x, y (+48 at load)
		m.b(3).be(490, 190);				// actor 0: obj0 sheet 0 (effects[0]) entry (3-1)/2-1 = 0, mirrored
		m.b(11).be(540, 110);				// actor 1: obj0 sheet 1 (effects[1]) entry 0
		m.b(17).be(710, 110);				// actor 2: yz (effects[2]) entry 0
		byte[] s = script();
		m.be(s.length).add(s);
		byte[][] table = spriteScripts();
		m.b(table.length);
		for (byte[] t : table) {
			// Each script's one length byte must stay at most 127.
			if (t.length > 127)
				throw new IllegalStateException("sprite script too long");
			m.b(t.length).add(t);
		}
		return m.toByteArray();
	}

	/** Main script; camera starts at (480, 0), the view is 240 wide, the map 720 x 288. */
	static byte[] script() {
		Bytes m = new Bytes();
		m.b(8);						// op 8: fade out to black (17 ticks)
		m.b(0, 0, 3, 20, 3, 0, 0, 0, 1).be(600, 188);	// op 0 sub 0: actor 3 = prop on hc (effects[3]), entry 0, at (600, 188), no +48
		m.b(0, 1, 1, 0, 0, 2, 0, 0, 1).be(660, 190);	// op 0 sub 1: boss slot 1, hero type 0 (p_a0, mag7, state4), facing left
		m.b(0, 6, 0, 0, 0, 3, 0, 0, 1).be(610, 190);	// op 0 sub 6: mount slot 0, unitType 0 (hs0), dir 3 mirrored: entry 2
		m.b(0, 2, 0, 3, 2, 3, 0, 0, 1).be(700, 190);	// op 0 sub 2: enemy 0 on en4 (sheet 2), dir 3, setIndex(0)
		m.b(0, 7, 0, 1, 0, 0, 0, 0, 1).be(512, 190);	// op 0 sub 7: player on en1 (sheet 0), dir 0, setIndex(0)
		m.b(7);						// op 7: fade in (17 ticks)
		m.b(2, 20);					// op 2: wait 20 ticks
		m.b(1, 1);					// op 1: speech, dialog script 1
		m.b(4, 0, 0).be(ACTOR_S);			// op 4: actor 0 runs the actor script
		m.b(3);						// op 3: sleep until the actor script's op 5
		m.b(4, 1, 1).be(BOSS_S);			// op 4: boss (slot 1) runs the boss script
		m.b(2, 24);					// op 2: wait 24 ticks (the boss's magic flies)
		m.b(4, 2, 0).be(ENEMY_S);			// op 4: enemy 0 runs the enemy script
		m.b(3);						// op 3: sleep until the enemy has fired (its op 5)
		m.b(4, 5, 0).be(SHOT_S);			// op 4: projectile 0 runs the shot script (2 ticks after its spawn; it lives 5)
		m.b(2, 8);					// op 2: wait 8 ticks
		m.b(5, 2).be(400).b(8);				// op 5 k 2: pan left, camX 480 -> 400, step 8
		m.b(6, 6, 0).be(450, 190);			// op 6: mount (slot 0) to (450, 190 + 48)
		m.b(4, 6, 0).be(MOUNT_S);			// op 4: mount runs the mount script
		m.b(4, 7, 0).be(PLAYER_S);			// op 4: player runs the player script
		m.b(3);						// op 3: sleep until the player script's op 5
		m.b(5, 0).be(32).b(4);				// op 5 k 0: pan down, camY 0 -> 32, step 4
		m.b(5, 1).be(0).b(4);				// op 5 k 1: pan up, camY 32 -> 0, step 4
		m.b(5, 3).be(480).b(8);				// op 5 k 3: pan right, camX 400 -> 480, step 8
		m.b(1, 2);					// op 1: speech, dialog script 2
		m.b(2, 30);					// op 2: wait 30 ticks
		m.b(9);						// op 9: end
		return m.toByteArray();
	}

	/**
	 * Sprite scripts; spawn coordinates get +48 on y, move targets do not. Projectiles and magics get
	 * no op 4 (MobBehavior.update then reads the null sheet) and no op 6 (they die on their last frame).
	 */
	static byte[][] spriteScripts() {
		// Indexed by the *_S ids that the main script's op 4 names.
		byte[][] t = new byte[6][];
		t[ACTOR_S] = new Bytes()
			.b(0, 4, 0, -1, 0, 0).be(490, 190)	// op 0: magic slot 0, kind 4 beh -1 (owner-less, /up.bin) at the actor's feet
			.b(1, 0, 0, 1, 1)			// op 1: dir 0, setIndex(1, loop)
			.b(3, 6)				// op 3: delay 6 ticks
			.b(6)					// op 6: wait for the last frame
			.b(5).toByteArray();			// op 5: wake the main script
		t[BOSS_S] = new Bytes()
			.b(1, 2, 0, 1, 1)			// op 1: dir 2 (left), setIndex(1, loop) -> entry 19, mirrored
			.b(0, 4, 1, 2, 2, 0).be(0, -6)	// op 0: magic slot 1, kind 4 beh 2 owned by bosses[1] (mag7), speed 0, drift -6, 20 ticks
			.b(3, 20)				// op 3: delay 20 ticks
			.b(1, 2, 0, 0, 1).toByteArray();	// op 1: back to setIndex(0, loop) -> entry 18
		t[ENEMY_S] = new Bytes()
			.b(1, 2, 0, 1, 1)			// op 1: dir 2, setIndex(1, loop)
			.b(2, 2).be(680).b(4)			// op 2 k 2: walk left to x 680, step 4
			.b(0, 5, 0, 1, 2, 0).be(670, 190)	// op 0: projectile slot 0, kind 5 beh 1 (owner-less, effects[4] = mag1)
			.b(5)					// op 5: wake the main script (it then scripts the projectile)
			.b(3, 12)				// op 3: delay 12 ticks
			.b(4).toByteArray();			// op 4: remove the enemy
		t[SHOT_S] = new Bytes()
			.b(1, 2, 0, 1, 1)			// op 1: dir 2, entry 1 looped (restarts the frame timer)
			.b(2, 2).be(654).b(8).toByteArray();	// op 2 k 2: fly left to x 654, step 8 (ends before the shot does)
		t[PLAYER_S] = new Bytes()
			.b(1, 3, 0, 1, 1)			// op 1: dir 3 (right), setIndex(1, loop) -> entry 9, mirrored
			.b(2, 3).be(560).b(4)			// op 2 k 3: walk right to x 560, step 4
			.b(0, 4, 2, 11, 3, 0).be(590, 190)	// op 0: magic slot 2, kind 4 beh 11 (owner-less, /lx.bin)
			.b(6)					// op 6: wait for the last frame
			.b(5).toByteArray();			// op 5: wake the main script
		t[MOUNT_S] = new Bytes()
			.b(1, 3, 0, 1, 1)			// op 1: dir 3, pose 1 -> entry 2 + 3 = 5, mirrored
			.b(2, 0).be(246).b(2)			// op 2 k 0: step down from y 238 (190 + 48) to 246, step 2
			.toByteArray();
		return t;
	}

	// ---- files ----

	static byte[] shortPrefixed(byte[] p) {
		// The length is an unsigned 16-bit value, so at most 65535.
		if (p.length > 0xFFFF)
			throw new IllegalArgumentException("payload too long");
		return new Bytes().be(p.length).add(p).toByteArray();
	}

	static byte[] intPrefixed(byte[] p) {
		// The length is 32 bits big-endian, written as two shorts, high half first.
		return new Bytes().be(p.length >> 16, p.length).add(p).toByteArray();
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	static void write(String name, byte[] data) throws IOException {
		// Replaces any existing file of that name.
		try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
			f.write(data);
		}
	}
}
