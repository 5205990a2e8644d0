/*
 * Plays a scripted cutscene in three phases held in state. Phase 0 loads the map, the sprite
 * sheets and the movie data one step per update call. Phase 1 runs the byte-coded scene script and
 * a small per-sprite script for every object, then queues the objects for drawing. Phase 2 frees
 * resources a step at a time and then switches the game to state 27; render draws the scene only
 * in phase 1 and calls paintLoading otherwise. runScript advances the shared scene script, while
 * runObjectScript advances the script held in a sprite's tags, with flagsB as its cursor; scene
 * opcode 4 hands text-table entries to sprites, and object opcode 5 resumes the scene script after
 * scene opcode 3 paused it. Most arrays are the scene object's own arrays, so changes made here
 * are seen there too.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage {
	Image background;
	/**
	 * Phase: 0 loading, 1 playing the script, 2 releasing; both update and render branch on it.
	 */
	byte state;
	GameCanvas game;
	TileMap camera;
	GameScreen scene;
	Monster[] enemies;
	EnemyUnit player;
	SpriteSheet[] sprites;
	SpriteSheet[] effects;
	Sprite[] actors;
	BattleUnit[] bosses;
	MobBehavior[] projectiles;
	MobBehavior[] magics;
	/**
	 * A single sheet, reloaded on demand for magic and projectile graphics; every object given it
	 * holds this same instance, and currentMagic records which file it last received.
	 */
	SpriteSheet scratch;
	/**
	 * Magic number last loaded into scratch; it is -1 after reset, which is also the type value
	 * that selects up.bin in runObjectScript.
	 */
	int currentMagic;
	/**
	 * Bytes of movie.bin, read in order through movieOffset during loading steps 1 and 10 to 12,
	 * then dropped at step 13.
	 */
	byte[] movieData;
	int movieOffset;
	/**
	 * Index of the next scene opcode; each opcode adds its own length only once it completes.
	 */
	int scriptPos;
	/**
	 * While false, runScript does nothing; scene opcode 3 clears it and object opcode 5 sets it
	 * again.
	 */
	boolean waiting;
	byte[] script;
	/**
	 * Byte strings given to sprites as their object scripts by scene opcode 4, indexed by a 16-bit
	 * number in that opcode.
	 */
	byte[][] textTable;

	/**
	 * Prepares a fresh run: no magic cached in scratch, effect frame 0, loading phase, scene
	 * script allowed to run, and both corner icons set to -1.
	 */
	public void reset() {
		this.currentMagic = -1;
		this.game.effectFrame = 0;
		this.state = 0;
		this.scene.reset2();
		this.waiting = true;
		this.game.iconIndex = 0;
		this.game.setLeftIcon(-1, 0, 0);
		this.game.setRightIcon(-1, 0, 0);
	}

	public void update() {
		// The phase check comes before the switch. Loading steps use counter values 0 to 13,
		// values 14 to 19 do nothing, and the first call that sees 20 starts playback and music;
		// loading assumes the counter starts at 0.
		if(this.state == 0 && this.scene.lockTimer == 20) {
			this.state = 1;
			MusicPlayer.play(0, 2);
		}

		switch(this.state) {
		case 0:
			// resources are loaded one step per frame
			switch(this.scene.lockTimer++) {
			case 0:
				// The six icon images are cleared here and loaded again in phase 2 before leaving.
				for(int i = 0; i < 6; ++i) {
					this.game.iconImages[i] = null;
				}

				this.background = this.game.loadImage("/bg.png");
				this.camera.setTileset(this.game.loadImage("/map.png"), 45, 18);
				break;
			case 1:
				this.movieData = this.game.readShortPrefixedResource("/movie.bin");
				// movie.bin starts with 810 tile bytes (45 × 18, the sizes given to setTileset);
				// the actor, script and text sections follow from this offset.
				this.movieOffset = 810;
				System.arraycopy(this.movieData, 0, this.camera.tiles, 0, this.movieOffset);
				break;
			case 2:
				this.scene.monsterSheets = new SpriteSheet[4];
				this.sprites = this.scene.monsterSheets;

				// Sheets 0 and 1 come from the same en1.bin data, with palettes 2 and 3.
				for(int load = 0; load < 2; ++load) {
					this.sprites[load] = new SpriteSheet();
					this.sprites[load].load(this.game.readShortPrefixedResource("/en1.bin"), 0);
					this.sprites[load].setPalette(2 + load);
					this.sprites[load].cacheFrames(2 + load, -1, -1);
				}
				break;
			case 3:
				this.sprites[2] = new SpriteSheet();
				this.sprites[2].load(this.game.readShortPrefixedResource("/en4.bin"), 0);
				this.sprites[2].setPalette(0);
				this.sprites[2].cacheFrames(0, -1, -1);
				this.sprites[3] = new SpriteSheet();
				this.sprites[3].load(this.game.readShortPrefixedResource("/boss6.bin"), 0);
				this.sprites[3].setPalette(1);
				SpriteSheet bossPart = new SpriteSheet();
				bossPart.load(this.game.readShortPrefixedResource("/boss7.bin"), 0);
				bossPart.cacheFrames(0, -1, -1);
				// bossPart is built only to feed importFrames on sheet 3, and its frames are
				// released right after.
				this.sprites[3].importFrames(1, bossPart, 0, "boss7.mrm");
				bossPart.releaseFrames(-1, -1, -1);
				bossPart = null;
				break;
			case 4:
				this.scene.cameraX = 480;
				this.scene.cameraY = 0;

				// enemies is the scene's monsters array, so only empty slots get a new Monster and
				// existing ones are reused.
				for(int i = 0; i < this.enemies.length; ++i) {
					if(this.scene.monsters[i] == null) {
						this.enemies[i] = new Monster(this.camera, (byte)2);
					}
				}
				break;
			case 5:
				this.scene.effectFrames = new Image[4];

				for(int i = 0; i < 4; ++i) {
					this.scene.effectFrames[i] = this.game.loadImage("/s" + (i + 1) + ".png");
				}
				break;
			case 6:
				// obj0.bin begins with a count byte, then one 16-bit offset per sheet at byte 1 +
				// 2i, masked to unsigned; sheet 2, for example, reads its offset from bytes 5 and
				// 6. Three extra slots at the end hold yz, hc and mag1.
				byte[] objData = this.game.readShortPrefixedResource("/obj0.bin");
				byte count = objData[0];
				this.scene.animSets = new SpriteSheet[count + 3];
				this.effects = this.scene.animSets;

				for(int init = 0; init < count; ++init) {
					this.effects[init] = new SpriteSheet();
					this.effects[init].load(objData, this.game.readShortAt(objData, 1 + (init << 1)) & 0xffff);
					this.effects[init].cacheFrames(0, -1, -1);
				}
				break;
			case 7:
				byte[] yzData = this.game.readShortPrefixedResource("/yz.bin");
				this.effects[this.effects.length - 3] = new SpriteSheet();
				this.effects[this.effects.length - 3].load(yzData, 0);
				break;
			case 8:
				byte[] hcData = this.game.readShortPrefixedResource("/hc.bin");
				this.effects[this.effects.length - 2] = new SpriteSheet();
				this.effects[this.effects.length - 2].load(hcData, 0);
				break;
			case 9:
				byte[] magData = this.game.readShortPrefixedResource("/mag1.bin");
				this.effects[this.effects.length - 1] = new SpriteSheet();
				this.effects[this.effects.length - 1].load(magData, 0);
				this.effects[this.effects.length - 1].cacheFrames(0, -1, -1);
				break;
			case 10:
				// The actor section is a count byte read unsigned, then per actor a priority byte
				// and x and y shorts, 5 bytes each. Slots past the count are created but left
				// without a sheet.
				int actorCount = this.movieData[this.movieOffset++] & 0xff;

				for(int i = 0; i < this.actors.length; ++i) {
					if(this.actors[i] == null) {
						this.actors[i] = new Sprite();
						this.actors[i].layer = 0;
					}

					if(i < actorCount) {
						this.actors[i].priority = this.movieData[this.movieOffset++];
						// The 48 added to y matches the 48-pixel offset at which render draws the
						// map; most script positions add it too, but actors placed by scene opcode
						// 0 kind 0 do not.
						this.actors[i].setPosition(this.game.readShortAt(this.movieData, this.movieOffset), this.game.readShortAt(this.movieData, this.movieOffset + 2) + 48);
						this.movieOffset += 4;
						// Priority picks the sheet and frame. Up to 10 uses effects[0] mirrored at
						// frame (priority-1)/2-1, so 7 gives frame 2; 11 to 16 use effects[1] at
						// priority-11, so 13 gives 2; higher values use effects[2] at priority-17,
						// so 18 gives 1.
						if(this.actors[i].priority <= 10) {
							this.actors[i].setSequence(this.effects[0]);
							this.actors[i].selectFrame((this.actors[i].priority - 1) / 2 - 1);
							this.actors[i].setTransform(1);
						} else if(this.actors[i].priority <= 16) {
							this.actors[i].setSequence(this.effects[1]);
							this.actors[i].selectFrame(this.actors[i].priority - 11);
						} else {
							this.actors[i].setSequence(this.effects[2]);
							this.actors[i].selectFrame(this.actors[i].priority - 16 - 1);
						}
					}
				}
				break;
			case 11:
				// The script section is a 16-bit length followed by that many opcode bytes.
				this.script = new byte[this.game.readShortAt(this.movieData, this.movieOffset)];
				this.movieOffset += 2;

				for(int i = 0; i < this.script.length; ++i) {
					this.script[i] = this.movieData[this.movieOffset++];
				}
				break;
			case 12:
				// The text section is a count byte, then each entry as a length byte and its
				// bytes. Both are signed bytes, so counts and lengths must stay below 128, since a
				// larger value gives a negative array size; this also keeps every entry within
				// reach of the byte cursor flagsB.
				this.textTable = new byte[this.movieData[this.movieOffset++]][];

				for(int i = 0; i < this.textTable.length; ++i) {
					this.textTable[i] = new byte[this.movieData[this.movieOffset++]];

					for(int k = 0; k < this.textTable[i].length; ++k) {
						this.textTable[i][k] = this.movieData[this.movieOffset++];
					}
				}
				break;
			case 13:
				// This is the last step; movieData is not needed once all its sections have been
				// copied out.
				this.scene.loadScript(0);
				this.movieData = null;
			}
			break;
		case 1:
			// Each frame the scene script runs first. When it reports the end, or while keysHeld
			// has bit 64 set, the break below is skipped and control falls through to cleanup.
			if(!this.runScript() && (this.game.keysHeld & 64) == 0) {
				if(this.scene.activeHeads[0] != null) {
					this.scene.paintBucket(null, false, 0, true);
				}

				this.camera.scrollTo(this.scene.cameraX, this.scene.cameraY);
				this.game.setRightIcon(2, 0, 0);

				// A sprite with no sheet is skipped. When its object script returns true (counting
				// down or removed), its animation does not advance this frame.
				for(int i = 0; i < this.enemies.length; ++i) {
					if(this.enemies[i].getSequence() != null) {
						if(!this.runObjectScript(this.enemies[i])) {
							this.enemies[i].advance();
						}

						this.scene.insertIntoBucket(this.enemies[i], 0);
					}
				}

				if(this.player.getSequence() != null) {
					if(!this.runObjectScript(this.player)) {
						this.player.advance();
					}

					this.scene.insertIntoBucket(this.player, 0);
				}

				for(int i = 0; i < this.actors.length; ++i) {
					if(this.actors[i].getSequence() != null) {
						// Actors 0 to 14 with no object script keep their frame: runObjectScript
						// returns false at once for null tags, and advance is not called. Other
						// actors animate like enemies.
						if(i < 15 && this.actors[i].tags == null) {
							this.runObjectScript(this.actors[i]);
						} else if(!this.runObjectScript(this.actors[i])) {
							this.actors[i].advance();
						}

						this.scene.insertIntoBucket(this.actors[i], 0);
					}
				}

				for(int i = 0; i < this.bosses.length; ++i) {
					if(this.bosses[i] != null && this.bosses[i].getSequence() != null) {
						// Bosses always advance, whatever their script returns.
						this.runObjectScript(this.bosses[i]);
						this.scene.insertIntoBucket(this.bosses[i], 0);
						this.bosses[i].advance();
						if(this.bosses[i].overlay != null && this.bosses[i].overlay.getSequence() != null) {
							this.bosses[i].overlay.advance();
							// The overlay follows the boss. For pose 0 to 2 its frame is 3 ×
							// direction + pose, and direction 3 uses 6 + pose like direction 2, so
							// direction 1 pose 2 gives 5 and direction 3 pose 1 gives 7; only
							// direction 2 is mirrored. Any larger pose shows frame 9.
							int pose = this.bosses[i].getPose();
							if(pose <= 2) {
								if(this.bosses[i].direction == 3) {
									this.bosses[i].overlay.setIndexFull(6 + pose, true, false);
								} else {
									this.bosses[i].overlay.setIndexFull(3 * this.bosses[i].direction + pose, true, false);
								}

								if(this.bosses[i].direction == 2) {
									this.bosses[i].overlay.setTransform(1);
								} else {
									this.bosses[i].overlay.setTransform(0);
								}

								this.bosses[i].overlay.setPosition(this.bosses[i].posX, this.bosses[i].posY);
							} else {
								this.bosses[i].overlay.setIndexFull(9, false, false);
							}
						}
					}
				}

				for(int i = 0; i < this.projectiles.length; ++i) {
					if(this.projectiles[i] != null && this.projectiles[i].getSequence() != null) {
						this.runObjectScript(this.projectiles[i]);
						// Projectiles and magics run their script first and are drawn only while
						// update returns true.
						if(this.projectiles[i].update()) {
							this.scene.insertIntoBucket(this.projectiles[i], 0);
						}
					}
				}

				for(int i = 0; i < this.magics.length; ++i) {
					if(this.magics[i] != null && this.magics[i].getSequence() != null) {
						this.runObjectScript(this.magics[i]);
						if(this.magics[i].update()) {
							this.scene.insertIntoBucket(this.magics[i], 0);
						}
					}
				}
				break;
			}

			// script finished or skipped: free the cutscene resources
			MusicPlayer.release();
			this.state = 2;
			this.scene.reset2();
			SpriteSheet sheet = null;
			// The player's sheet is one of the shared sprites sheets chosen by scene opcode 0 kind
			// 7; its frames are released and player is null afterwards.
			if((sheet = this.player.getSequence()) != null) {
				sheet.releaseFrames(-1, -1, -1);
			}

			sheet = null;
			this.player.setSequence(null);
			this.player = null;

			for(int i = 0; i < 2; ++i) {
				if(this.bosses[i] != null) {
					if((sheet = this.bosses[i].getSequence()) != null) {
						sheet.releaseFrames(-1, -1, -1);
						sheet = null;
					}

					// Layer-1 bosses also carry an effects sheet and an overlay, and their frames
					// are released here as well.
					if(this.bosses[i].layer == 1) {
						this.bosses[i].effects.releaseFrames(-1, -1, -1);
						if(this.bosses[i].overlay.getSequence() != null) {
							this.bosses[i].overlay.getSequence().releaseFrames(-1, -1, -1);
						}
					}

					this.bosses[i].setSequence(null);
				}
			}

			this.scene.dirty = false;
			this.game.setRightIcon(-1, this.game.screenWidth - 2, this.game.screenHeight - 2);
			break;
		case 2:
			// releaseStep runs every frame. Leaving waits until the scene's lockTimer reaches 20,
			// which this method does not change in this phase.
			this.scene.releaseStep();
			if(this.scene.lockTimer == 20) {
				this.scratch.releaseFrames(-1, -1, -1);
				this.scratch = null;
				this.script = null;
				this.textTable = null;

				for(int i = 0; i < 6; ++i) {
					// The six icons cleared in loading step 0 are loaded again before the game is
					// set to chapter 1 and state 27.
					this.game.iconImages[i] = this.game.loadImage("/icon" + (i + 1) + ".png");
				}

				this.game.chapter = 1;
				this.game.setState(27);
			}
		}

	}

	public void render(Graphics g) {
		if(this.state == 1) {
			// The background is tiled as four 80-pixel columns scrolled at a quarter of camera
			// speed. With cameraX 480 the shift is 120 % 80 = 40, so the columns start at -40, 40,
			// 120 and 200.
			for(int pictureX = 0; pictureX < 4; ++pictureX) {
				g.drawImage(this.background, pictureX * 80 - this.scene.cameraX / 4 % 80, 0, 0);
			}

			// A shake lasts one frame per request, because the flag is cleared as soon as the
			// random offsets are chosen.
			if(this.scene.shakeRequested) {
				this.scene.shakeX = (byte)(2 - this.game.nextRandom(4));
				this.scene.shakeY = (byte)(2 - this.game.nextRandom(4));
				this.scene.shakeRequested = false;
			} else {
				this.scene.shakeX = 0;
				this.scene.shakeY = 0;
			}

			// The map is drawn 48 pixels down, the same offset that is added to script y
			// positions.
			this.camera.paint(g, -this.scene.shakeX, 48 - this.scene.shakeY);
			this.scene.paintBucket(g, true, 0, true);
			// effectFrame runs from 0 to 17; scene opcode 8 raises it and opcode 7 lowers it. At
			// 17 the screen is filled black before the effect is drawn.
			if(this.game.effectFrame > 0 && this.game.effectFrame <= 17) {
				if(this.game.effectFrame == 17) {
					g.setColor(0);
					g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
				}

				this.game.drawEffect(g, 0, 0, this.game.screenWidth, this.game.screenHeight);
			}

			this.game.sprites.drawPageAt(g, 237, 0, this.game.screenWidth - 2, this.game.screenHeight - 2, true, 40);
			this.scene.paintSubtitle(g);
		} else {
			this.scene.paintLoading(g);
		}

	}

	// Runs the cutscene script until an opcode has to wait; returns true when the script ends.
	public boolean runScript() {
		// blocked ends the loop for this frame and keeps the opcode at scriptPos. An opcode that
		// completes adds its length, and the next one runs in the same call. Every byte reached at
		// scriptPos must be 0 to 9, since any other value leaves scriptPos and blocked unchanged
		// and the loop repeats it.
		boolean blocked = false;

		while(this.waiting && !blocked) {
			switch(this.script[this.scriptPos]) {
			// Opcode 0, 13 bytes: kind, slot, priority, sheet index, direction, frame mode, frame,
			// loop flag, then x and y shorts. The kind selects an actor (0), a type-1 boss (1), an
			// enemy (2), a type-6 boss (6) or the player (7).
			case 0:
				switch(this.script[this.scriptPos + 1]) {
				case 0:
					byte which = this.script[this.scriptPos + 2];
					// Actors ignore the mode byte and always use setIndexFull.
					this.actors[which].priority = this.script[this.scriptPos + 3];
					this.actors[which].setSequence(this.effects[this.script[this.scriptPos + 4]]);
					this.actors[which].direction = this.script[this.scriptPos + 5];
					this.actors[which].setIndexFull(this.script[this.scriptPos + 7], this.script[this.scriptPos + 8] != 0, false);
					this.actors[which].setPosition(this.game.readShortAt(this.script, this.scriptPos + 9), this.game.readShortAt(this.script, this.scriptPos + 11));
					if(this.actors[which].direction == 3) {
						this.actors[which].setTransform(1);
					} else {
						this.actors[which].setTransform(0);
					}
					break;
				case 1:
					byte p = this.script[this.scriptPos + 2];
					this.bosses[p] = new BattleUnit(this.camera, (byte)1);
					this.bosses[p].unitStats[p][39] = (short)(2816 + (p << 16) + 8);
					// Byte 3 goes to spawn, and priority copies unitType as spawn leaves it; the
					// sheet byte is not read for this kind.
					this.bosses[p].spawn(this.script[this.scriptPos + 3], -1, -1, true);
					this.bosses[p].priority = this.bosses[p].unitType;
					this.bosses[p].direction = this.script[this.scriptPos + 5];
					// Mode 0 uses setIndex, 1 uses selectFrame, and any other value uses
					// setIndexFull. Type-1 bosses are mirrored for direction 2, the other kinds
					// for direction 3.
					if(this.script[this.scriptPos + 6] == 0) {
						this.bosses[p].setIndex(this.script[this.scriptPos + 7], this.script[this.scriptPos + 8] != 0);
					} else if(this.script[this.scriptPos + 6] == 1) {
						this.bosses[p].selectFrame(this.script[this.scriptPos + 7]);
					} else {
						this.bosses[p].setIndexFull(this.script[this.scriptPos + 7], this.script[this.scriptPos + 8] != 0, false);
					}

					this.bosses[p].setPosition(this.game.readShortAt(this.script, this.scriptPos + 9), this.game.readShortAt(this.script, this.scriptPos + 11) + 48);
					if(this.bosses[p].direction == 2) {
						this.bosses[p].setTransform(1);
					} else {
						this.bosses[p].setTransform(0);
					}
					break;
				case 2:
					byte mob = this.script[this.scriptPos + 2];
					this.enemies[mob].priority = this.script[this.scriptPos + 3];
					this.enemies[mob].setSequence(this.sprites[this.script[this.scriptPos + 4]]);
					this.enemies[mob].direction = this.script[this.scriptPos + 5];
					if(this.script[this.scriptPos + 6] == 0) {
						this.enemies[mob].setIndex(this.script[this.scriptPos + 7], this.script[this.scriptPos + 8] != 0);
					} else if(this.script[this.scriptPos + 6] == 1) {
						this.enemies[mob].selectFrame(this.script[this.scriptPos + 7]);
					} else {
						this.enemies[mob].setIndexFull(this.script[this.scriptPos + 7], this.script[this.scriptPos + 8] != 0, false);
					}

					this.enemies[mob].setPosition(this.game.readShortAt(this.script, this.scriptPos + 9), this.game.readShortAt(this.script, this.scriptPos + 11) + 48);
					if(this.enemies[mob].direction == 3) {
						this.enemies[mob].setTransform(1);
					} else {
						this.enemies[mob].setTransform(0);
					}
					break;
				case 6:
					byte b = this.script[this.scriptPos + 2];
					// Kind 6 loads its own sheet from /hs<type>.bin. Its frame is 3 × frame byte +
					// direction, or 3 × frame + 2 for direction 3, so frame 2 with direction 1
					// gives 7, and with direction 3 gives 8, mirrored.
					this.bosses[b] = new BattleUnit(this.camera, (byte)6);
					this.bosses[b].unitType = this.script[this.scriptPos + 3];
					this.bosses[b].priority = this.bosses[b].unitType;
					SpriteSheet sheet = new SpriteSheet();
					sheet.load(this.game.readShortPrefixedResource("/hs" + this.bosses[b].unitType + ".bin"), 0);
					this.bosses[b].setSequence(sheet);
					this.bosses[b].direction = this.script[this.scriptPos + 5];
					if(this.bosses[b].direction == 3) {
						this.bosses[b].setIndexFull(2 + this.script[this.scriptPos + 7] * 3, this.script[this.scriptPos + 8] != 0, false);
					} else {
						this.bosses[b].setIndexFull(this.script[this.scriptPos + 7] * 3 + this.bosses[b].direction, this.script[this.scriptPos + 8] != 0, false);
					}

					this.bosses[b].setPosition(this.game.readShortAt(this.script, this.scriptPos + 9), this.game.readShortAt(this.script, this.scriptPos + 11) + 48);
					if(this.bosses[b].direction == 3) {
						this.bosses[b].setTransform(1);
					} else {
						this.bosses[b].setTransform(0);
					}
					break;
				case 7:
					// There is only one player, so byte 2 is not read here.
					this.player.priority = this.script[this.scriptPos + 3];
					this.player.setSequence(this.sprites[this.script[this.scriptPos + 4]]);
					this.player.direction = this.script[this.scriptPos + 5];
					if(this.script[this.scriptPos + 6] == 0) {
						this.player.setIndex(this.script[this.scriptPos + 7], this.script[this.scriptPos + 8] != 0);
					} else if(this.script[this.scriptPos + 6] == 1) {
						this.player.selectFrame(this.script[this.scriptPos + 7]);
					} else {
						this.player.setIndexFull(this.script[this.scriptPos + 7], this.script[this.scriptPos + 8] != 0, false);
					}

					this.player.setPosition(this.game.readShortAt(this.script, this.scriptPos + 9), this.game.readShortAt(this.script, this.scriptPos + 11) + 48);
					if(this.player.direction == 3) {
						this.player.setTransform(1);
					} else {
						this.player.setTransform(0);
					}
				}

				this.scriptPos += 13;
				break;
			case 1:
				// Opcode 1, 2 bytes: repeats each frame until the scene's advanceScript accepts
				// the argument.
				if(!this.scene.advanceScript(this.script[this.scriptPos + 1])) {
					blocked = true;
				} else {
					this.scriptPos += 2;
				}
				break;
			case 2:
				// Opcode 2, 2 bytes: a countdown stored in the script itself and decremented in
				// place. A value n blocks n-1 frames and continues on the nth call, so 3 waits two
				// frames. The byte is used up, so a second pass over the script would not wait
				// again.
				--this.script[this.scriptPos + 1];
				if(this.script[this.scriptPos + 1] != 0) {
					blocked = true;
				} else {
					this.scriptPos += 2;
				}
				break;
			case 3:
				// Opcode 3 pauses the scene script until an object script runs its opcode 5;
				// runScript returns false every frame until then.
				this.waiting = false;
				++this.scriptPos;
				break;
			case 4:
				// Opcode 4, 5 bytes: kind, slot, 16-bit text index. The target gets that textTable
				// entry itself, not a copy, as its object script with the cursor at 0, and the
				// opcode waits while the target still runs an earlier one. Kinds 1 and 6 both
				// address bosses.
				switch(this.script[this.scriptPos + 1]) {
				case 0:
					if(this.actors[this.script[this.scriptPos + 2]].tags != null) {
						blocked = true;
					} else {
						this.actors[this.script[this.scriptPos + 2]].tags = this.textTable[this.game.readShortAt(this.script, this.scriptPos + 3)];
						this.actors[this.script[this.scriptPos + 2]].flagsB = 0;
					}
					break;
				case 1:
				case 6:
					if(this.bosses[this.script[this.scriptPos + 2]].tags != null) {
						blocked = true;
					} else {
						this.bosses[this.script[this.scriptPos + 2]].tags = this.textTable[this.game.readShortAt(this.script, this.scriptPos + 3)];
						this.bosses[this.script[this.scriptPos + 2]].flagsB = 0;
					}
					break;
				case 2:
					if(this.enemies[this.script[this.scriptPos + 2]].tags != null) {
						blocked = true;
					} else {
						this.enemies[this.script[this.scriptPos + 2]].tags = this.textTable[this.game.readShortAt(this.script, this.scriptPos + 3)];
						this.enemies[this.script[this.scriptPos + 2]].flagsB = 0;
					}
					break;
				case 5:
					if(this.projectiles[this.script[this.scriptPos + 2]].tags != null) {
						blocked = true;
					} else {
						this.projectiles[this.script[this.scriptPos + 2]].tags = this.textTable[this.game.readShortAt(this.script, this.scriptPos + 3)];
						this.projectiles[this.script[this.scriptPos + 2]].flagsB = 0;
					}
					break;
				case 7:
					if(this.player.tags != null) {
						blocked = true;
					} else {
						this.player.tags = this.textTable[this.game.readShortAt(this.script, this.scriptPos + 3)];
						this.player.flagsB = 0;
					}
				}

				if(!blocked) {
					this.scriptPos += 5;
				}
				break;
			case 5:
				switch(this.script[this.scriptPos + 1]) {
				case 0:
					// Opcode 5, 5 bytes: pans the camera by the step byte each frame until it
					// reaches the target short; kinds 0 and 1 move down and up, 2 and 3 left and
					// right. The last step can pass the target: going from 96 toward 100 by 8 ends
					// at 104.
					if(this.scene.cameraY < this.game.readShortAt(this.script, this.scriptPos + 2)) {
						this.scene.cameraY += this.script[this.scriptPos + 4];
						blocked = true;
					} else {
						this.scriptPos += 5;
					}
					break;
				case 1:
					if(this.scene.cameraY > this.game.readShortAt(this.script, this.scriptPos + 2)) {
						this.scene.cameraY -= this.script[this.scriptPos + 4];
						blocked = true;
					} else {
						this.scriptPos += 5;
					}
					break;
				case 2:
					if(this.scene.cameraX > this.game.readShortAt(this.script, this.scriptPos + 2)) {
						this.scene.cameraX -= this.script[this.scriptPos + 4];
						blocked = true;
					} else {
						this.scriptPos += 5;
					}
					break;
				case 3:
					if(this.scene.cameraX < this.game.readShortAt(this.script, this.scriptPos + 2)) {
						this.scene.cameraX += this.script[this.scriptPos + 4];
						blocked = true;
					} else {
						this.scriptPos += 5;
					}
				}
				break;
			case 6:
				switch(this.script[this.scriptPos + 1]) {
				case 6:
					// Opcode 6, 7 bytes: moves a boss to x and y + 48 at once; only kind 6 is
					// handled, and other kinds just skip the bytes.
					this.bosses[this.script[this.scriptPos + 2]].setPosition(this.game.readShortAt(this.script, this.scriptPos + 3), this.game.readShortAt(this.script, this.scriptPos + 5) + 48);
				}

				this.scriptPos += 7;
				break;
			case 7:
				// Opcodes 7 and 8, 1 byte each, step effectFrame down to 0 or up to 17 by one per
				// frame.
				--this.game.effectFrame;
				if(this.game.effectFrame > 0) {
					blocked = true;
				} else {
					++this.scriptPos;
				}
				break;
			case 8:
				++this.game.effectFrame;
				if(this.game.effectFrame < 17) {
					blocked = true;
				} else {
					++this.scriptPos;
				}
				break;
			case 9:
				// Opcode 9 ends the script: the background and tileset are dropped, and scriptPos
				// stays on this opcode.
				this.background = null;
				this.camera.tileset = null;
				return true;
			}
		}

		return false;
	}

	// Runs one step of a sprite's own script; returns true when the sprite must not advance this frame.
	public boolean runObjectScript(Sprite s) {
		// b is the script and flagsB its byte cursor. The cursor stays on an opcode until that
		// opcode completes, so an unfinished step repeats on the next frame.
		byte[] b = s.tags;
		if(b != null) {
			byte p = s.flagsB;
			switch(b[p]) {
			// Opcode 0, 10 bytes: kind (4 magic, 5 projectile), slot, type, a byte passed to
			// restoreState, frame, then x and y shorts. A slot is created on first use and reused
			// afterwards.
			case 0:
				switch(b[p + 1]) {
				case 4:
					if(this.magics[b[p + 2]] == null) {
						this.magics[b[p + 2]] = new MobBehavior(b[p + 1]);
					}

					switch(b[p + 3]) {
					case 1:
						// Type 1 marks boss 1 enraged and places the magic at boss 1's position
						// plus the x and y offsets; type 2 starts at boss 1 and passes the offsets
						// as bytes instead. Both draw from boss 1's effects sheet, so bosses[1]
						// must already exist.
						this.bosses[1].enraged = true;
						this.magics[b[p + 2]].restoreState(this.bosses[1], b[p + 3], 0, this.bosses[1].posX + this.game.readShortAt(b, p + 6), this.bosses[1].posY + this.game.readShortAt(b, p + 8), b[p + 4], 0, 0, 0, 0);
						this.magics[b[p + 2]].setSequence(this.bosses[1].effects);
						this.magics[b[p + 2]].setIndexFull(b[p + 5], true, false);
						break;
					case 2:
						this.magics[b[p + 2]].restoreState(this.bosses[1], b[p + 3], 0, this.bosses[1].posX, this.bosses[1].posY, b[p + 4], 0, 0, (byte)this.game.readShortAt(b, p + 6), (byte)this.game.readShortAt(b, p + 8));
						this.magics[b[p + 2]].setSequence(this.bosses[1].effects);
						this.magics[b[p + 2]].setIndexFull(b[p + 5], true, false);
						break;
					default:
						// Other types reload scratch, from up.bin for type -1 and from lx.bin
						// otherwise, and place the magic at absolute x and y + 48.
						this.currentMagic = b[p + 3];
						this.scratch.releaseFrames(-1, -1, -1);
						if(this.currentMagic == -1) {
							this.scratch.load(this.scene.game.readShortPrefixedResource("/up.bin"), 0);
						} else {
							this.scratch.load(this.scene.game.readShortPrefixedResource("/lx.bin"), 0);
						}

						this.magics[b[p + 2]].restoreState(null, b[p + 3], 0, this.game.readShortAt(b, p + 6), this.game.readShortAt(b, p + 8) + 48, b[p + 4], 0, 0, 0, 0);
						this.magics[b[p + 2]].setSequence(this.scratch);
						this.magics[b[p + 2]].selectFrame(b[p + 5]);
					}
					break;
				case 5:
					if(this.projectiles[b[p + 2]] == null) {
						this.projectiles[b[p + 2]] = new MobBehavior(b[p + 1]);
					}

					// Projectile types 0 to 2 use effects[4]; types 7, 9 and 10 use scratch loaded
					// with mag4, mag5 or mag6. scratch is reloaded only when the needed number
					// differs from currentMagic, so repeated spawns of the same type reuse it.
					int newMagic = -1;
					switch(b[p + 3]) {
					case 0:
					case 1:
					case 2:
						newMagic = 1;
						break;
					case 7:
						newMagic = 4;
						break;
					case 9:
						newMagic = 5;
						break;
					case 10:
						newMagic = 6;
					}

					if(newMagic != this.currentMagic && newMagic != 1) {
						this.currentMagic = newMagic;
						this.scratch.releaseFrames(-1, -1, -1);
						this.scratch.load(this.scene.game.readShortPrefixedResource("/mag" + newMagic + ".bin"), 0);
					}

					if(newMagic == 1) {
						this.projectiles[b[p + 2]].setSequence(this.effects[4]);
					} else {
						this.projectiles[b[p + 2]].setSequence(this.scratch);
					}

					this.projectiles[b[p + 2]].restoreState(null, b[p + 3], 0, this.game.readShortAt(b, p + 6), this.game.readShortAt(b, p + 8) + 48, b[p + 4], 0, 0, 0, 0);
					this.projectiles[b[p + 2]].selectFrame(b[p + 5]);
				}

				// Consecutive opcode-0 records all run in the same frame: the method recurses
				// while the next byte is 0 and still inside the script.
				s.flagsB += 10;
				if(s.flagsB < b.length && s.tags[s.flagsB] == 0) {
					this.runObjectScript(s);
				}
				break;
			case 1:
				// Opcode 1, 5 bytes: direction, frame mode, frame, loop flag, handled by layer.
				// Layers 0, 2 and 7 follow the mode byte and mirror for direction 3, except layer
				// 0, which is never mirrored. Layer 1 mirrors for direction 2. Layer 5 always uses
				// setIndexFull, and layer 6 uses the 3 × frame + direction rule of scene opcode 0
				// kind 6.
				switch(s.layer) {
				case 0:
				case 2:
				case 7:
					s.direction = b[p + 1];
					if(b[p + 2] == 0) {
						s.setIndex(b[p + 3], b[p + 4] != 0);
					} else if(b[p + 2] == 1) {
						s.selectFrame(b[p + 3]);
					} else {
						s.setIndexFull(b[p + 3], b[p + 4] != 0, false);
					}

					if(s.layer != 0) {
						if(s.direction == 3) {
							s.setTransform(1);
						} else {
							s.setTransform(0);
						}
					}
					break;
				case 1:
					s.direction = b[p + 1];
					if(b[p + 2] == 0) {
						s.setIndex(b[p + 3], b[p + 4] != 0);
					} else if(b[p + 2] == 1) {
						s.selectFrame(b[p + 3]);
					} else {
						s.setIndexFull(b[p + 3], b[p + 4] != 0, false);
					}

					if(s.direction == 2) {
						s.setTransform(1);
					} else {
						s.setTransform(0);
					}
					break;
				case 5:
					s.direction = b[p + 1];
					s.setIndexFull(b[p + 3], b[p + 4] != 0, false);
					break;
				case 6:
					s.direction = b[p + 1];
					if(s.direction == 3) {
						s.setIndexFull(2 + b[p + 3] * 3, b[p + 4] != 0, false);
					} else {
						s.setIndexFull(b[p + 3] * 3 + s.direction, b[p + 4] != 0, false);
					}

					if(s.direction == 3) {
						s.setTransform(1);
					} else {
						s.setTransform(0);
					}
				}

				s.flagsB += 5;
				break;
			case 2:
				// Opcode 2, 5 bytes: moves the sprite by the step byte each frame toward the
				// target short, with the same kinds and overshoot as scene opcode 5. It returns
				// false, so the sprite keeps animating while it moves.
				switch(b[p + 1]) {
				case 0:
					if(s.getPosY() < this.game.readShortAt(b, p + 2)) {
						s.posY += b[p + 4];
					} else {
						s.flagsB += 5;
					}
					break;
				case 1:
					if(s.getPosY() > this.game.readShortAt(b, p + 2)) {
						s.posY -= b[p + 4];
					} else {
						s.flagsB += 5;
					}
					break;
				case 2:
					if(s.getPosX() > this.game.readShortAt(b, p + 2)) {
						s.posX -= b[p + 4];
					} else {
						s.flagsB += 5;
					}
					break;
				case 3:
					if(s.getPosX() < this.game.readShortAt(b, p + 2)) {
						s.posX += b[p + 4];
					} else {
						s.flagsB += 5;
					}
				}
				break;
			case 3:
				// Opcode 3, 2 bytes: a countdown in place like scene opcode 2; returning true
				// holds the sprite's animation while it counts.
				--b[p + 1];
				if(b[p + 1] != 0) {
					return true;
				}
				s.flagsB = (byte)(s.flagsB + 2);
				break;
			case 4:
				// Opcode 4 removes the sprite: with no sheet, update skips it from the next frame
				// on.
				s.tags = null;
				s.setSequence(null);
				return true;
			case 5:
				// Opcode 5, 1 byte, lets runScript continue after scene opcode 3.
				this.waiting = true;
				++s.flagsB;
				break;
			case 6:
				// Opcode 6, 1 byte: waits for the animation's last frame and returns false, so the
				// animation keeps advancing.
				if(s.isLastFrame()) {
					++s.flagsB;
				}
			}

			// Once the cursor passes the end, the script is cleared, which lets scene opcode 4
			// give this sprite a new one.
			if(s.flagsB >= b.length) {
				s.tags = null;
			}
		}

		return false;
	}

	/**
	 * The fields alias the game's tile map and the scene's arrays, so Stage and the scene act on
	 * the same objects; reset needs game and scene set first.
	 */
	public Stage(GameCanvas g) {
		this.game = g;
		this.camera = this.game.tileMap;
		this.scene = this.game.dialog;
		this.enemies = this.scene.monsters;
		this.actors = this.scene.objects;
		this.projectiles = this.scene.actors2;
		this.magics = this.scene.enemies;
		this.scratch = new SpriteSheet();
		// The player is kept apart from the scene arrays, and exactly two boss slots exist, the
		// same number the cleanup loop walks.
		this.player = new EnemyUnit(this.camera, (byte)7);
		this.bosses = new BattleUnit[2];
		this.reset();
	}
}
