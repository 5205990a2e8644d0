/**
 * Moves a map character with collision handling, derives its nine combat values from base stats
 * and bonus arrays, drives two overlay sprites from a set of action flags, and spawns multi-piece
 * effects. walk tests the character's foot box against other sprites. It then either moves, reacts
 * through the onTouch and onNear hooks (empty here, like clearTargets), or snaps against an
 * obstacle and may slide once sideways. computeStats passes the five base values written by
 * loadStats through the per-stat formula methods into a caller's output array. spawnEffects fills
 * free slots of a caller's effect array and uses the target field as scratch while it searches for
 * monsters.
 */
public class Character extends Sprite {

	int commandCode;
	int[] baseStats;
	short[] statusTimers;
	/**
	 * Two overlay sprites driven by updateAnimation: parts[0] shows action flags 0-2 and 4-7, and
	 * parts[1] shows flags 3 and 8-10.
	 */
	Sprite[] parts;
	/**
	 * spawnEffects reuses this as scratch while scanning monsters and resets it to null after each
	 * seeking piece is placed.
	 */
	Character target;
	TileMap map;
	/**
	 * Shared fallback for computeStats when no bonus array is passed; its 55 entries cover every
	 * index the formula methods read, the highest being 23.
	 */
	static short[] defaultStats = new short[55];

	/**
	 * map must be set before walk runs, because walk reads its pixel size; layer selects the
	 * collision and stat rules that walk and computeStats apply.
	 */
	public Character(TileMap map, byte layer) {
		baseStats = new int[9];
		this.map = map;
		this.layer = layer;

		parts = new Sprite[2];

		parts[0] = new Sprite();

		parts[1] = new Sprite();

	}

	public void onTouch(Sprite hit) {
	}

	public void clearTargets() {
	}

	public void onNear(Sprite hit) {

	}

	/**
	 * Returns true when the move is applied, and false when it would leave the map or an obstacle
	 * stops it; in the blocked case posX and posY may already have been snapped against that
	 * obstacle. The character's own box is the 16x8 foot area spanning newX-8..newX+8 and
	 * newY-8..newY.
	 */
	public boolean walk(int dir, int dist, Sprite[] collisionObjects, boolean collide) {
		int newX = posX + DIR_OFFSETS[dir * 2] * dist;
		int newY = posY + DIR_OFFSETS[dir * 2 + 1] * dist;

		// The top margin is 40 rather than 8, so 40 pixels above the feet must stay inside the
		// map.
		if (newX - 8 < 0 || newX + 8 > map.pixelWidth || 
				newY - 40 < 0 || newY > map.pixelHeight)
			return false;

		// Other layers test only the first 176 objects, so collisionObjects must hold at least
		// that many entries.
		int checkEnd = 176;
		
		// Layers 1 and 6 check against every object
		if (layer == 1 || layer == 6) {
			clearTargets();        
	        checkEnd = collisionObjects.length;
		}

		int[] collisionBox = new int[4];

		for (int i = 0; i < checkEnd; i++) {
			// appendFrameData is not called for objects without a sequence.
			if (collisionObjects[i].getSequence() == null)
				continue;

			short otherPriority = collisionObjects[i].priority;
			// The box is read as left, top, right, bottom, as the overlap call and the
			// negative-priority case show.
			collisionObjects[i].appendFrameData(collisionBox);
			if (otherPriority < 0) {
				
				// Negative priority: fixed 16x8 box at the object's position
				collisionBox[0] = collisionObjects[i].getPosX() - 8;
				collisionBox[1] = collisionObjects[i].getPosY() - 8;
				collisionBox[2] = collisionObjects[i].getPosX() + 8;
				collisionBox[3] = collisionObjects[i].getPosY();  
			}

			if (otherPriority == 0 && this.layer == 6) {
				// Widen the box by 8 horizontally and 6 vertically on each side
				collisionBox[0] -= (8);
				collisionBox[1] -= (8 - 2);
				collisionBox[2] += (8);
				collisionBox[3] += (8 - 2);
			}

			// Priority decides the reaction. With 0, onTouch runs, the scan stops and the move
			// still completes. With a negative value, onNear runs and scanning continues. With 11
			// or 12, a finished animation is rewound and the object is passable. Any other value
			// blocks.
			if (overlaps(collisionBox[0], collisionBox[2], collisionBox[1],
					collisionBox[3], newX - 8, newX + 8, newY - 8, newY)) {
				if (otherPriority == 0) {
					onTouch(collisionObjects[i]);
					break;
				} else if (otherPriority < 0) {
					onNear(collisionObjects[i]);
				} else if (otherPriority == 11 || otherPriority == 12) {
					if (collisionObjects[i].isLastFrame())
						collisionObjects[i].frameIndex = 0;
				} else {
					int newDiff;
					int newDir;
					// Snap to the obstacle edge facing the move, with codes matching directionTo:
					// 0 puts the feet on the box top, 1 puts the foot box just below the bottom, 2
					// puts it right of the right edge, and 3 puts it left of the left edge.
					switch (dir) {
					case 0:
						posY = collisionBox[1];
						if (collide && this.layer == 1) {
							// The slide distance is how far the move was cut short. Example:
							// moving from posY 50 by 6 to 56 into a box whose top is 54 snaps posY
							// to 54 and leaves 2.
							newDiff = Math.abs(newY - posY);

							// Slide toward the nearer side edge. Example: with posX 100 and a box
							// spanning 80..140, 40 > 20, so direction 2 is chosen.
							if (collisionBox[2] - posX > posX - collisionBox[0])
								newDir = 2;
							else
								newDir = 3;
						
							// collide is false in the retry, so a slide never slides again; its
							// result becomes this call's result.
							return walk(newDir, newDiff, collisionObjects, false);
						}
						break;
					case 1:
						posY = collisionBox[3] + 8;
						if (collide && this.layer == 1) {
							newDiff = Math.abs(newY - posY);

							if (collisionBox[2] - posX > posX - collisionBox[0])
								newDir = 2;
							else
								newDir = 3;
						
							return walk(newDir, newDiff, collisionObjects, false);

						}
						break;
					case 2:
						posX = collisionBox[2] + 8;
						if (collide && this.layer == 1) {
							newDiff = Math.abs(newX - posX);
							if (collisionBox[3] - posY > posY - collisionBox[1])
								newDir = 1;
							else
								newDir = 0;
						
							return walk(newDir, newDiff, collisionObjects, false);

						}
						break;
					case 3:
						posX = collisionBox[0] - 8;
						if (collide && this.layer == 1) {
							newDiff = Math.abs(newX - posX);
							if (collisionBox[3] - posY > posY - collisionBox[1])
								newDir = 1;
							else
								newDir = 0;
						
							return walk(newDir, newDiff, collisionObjects, false);

						}
						break;
					}

					// Blocked without sliding: the snapped posX and posY stay, but
					// setPosition(newX, newY) is skipped.
					return false;
				}

			}
		}

		// Reached after a full scan or after a priority-0 touch.
		setPosition(newX, newY);

		return true;
	}

	/**
	 * Each formula takes a base term, scales it by (2000 + a per-stat bonus) / 2000, adds a flat
	 * bonus, scales by (100 + percent) / 100 and truncates to short. Example: weaponAttack 50,
	 * chapter 2, zero bonuses and percent 100 give 90 + 10 + 20 = 120, then 240.
	 */
	public int maxHp(int weaponAttack, int chapter,
			int passedDamagePerc, short[] pCurrentStats) {
		return (short) (((90
				+ (weaponAttack + pCurrentStats[0]) / 5 + chapter * 10)
				* (2000 + pCurrentStats[15]) / 2000 + pCurrentStats[5])
				* (100 + passedDamagePerc) / 100);
	}

	public int maxMp(int weaponAttack, int chapter,
			int passedDamagePerc, short[] pCurrentStats) {
		// (9 - 4) / 40 scales by 5/40 after the multiply. Example: weaponAttack 40, chapter 2 and
		// zero bonuses give (40 + 80) * 5 / 40 = 15, so 55 before the percentage scales.
		return (short) (((40 + (weaponAttack + pCurrentStats[3] + chapter * 40) * (9 - 4) / 40) * (2000 + pCurrentStats[0x10]) / 2000 + pCurrentStats[6])
				* (100 + passedDamagePerc) / 100);
	}

	public int rangedDamage(int weaponAttack, int chapter,
			int passedDamagePerc, short[] pCurrentStats, int defaultRangedDamagePerc) {
		// chapter divides the linear term, so it must be nonzero here and in spellDamage and
		// weaponDamage; the squared term is divided by 21600.
		return (short) ((((weaponAttack + pCurrentStats[1]) / chapter
				+ (weaponAttack + pCurrentStats[1])
				* (weaponAttack + pCurrentStats[1]) / 21600 + defaultRangedDamagePerc)
				* (2000 + pCurrentStats[0x11]) / 2000 + pCurrentStats[7])
				* (100 + passedDamagePerc) / 100);
	}

	public int spellDamage(int weaponAttack, int chapter,
			int passedDamagePerc, short[] pCurrentStats, int defaultSpellDamagePerc) {
		// Cubic in chapter. Example: chapter 3, weaponAttack 30 and zero bonuses give (27 + 30) /
		// 10 / 3 = 1, plus defaultSpellDamagePerc.
		return (short) ((((chapter * chapter * chapter + weaponAttack + pCurrentStats[0])
				/ 10 / chapter + defaultSpellDamagePerc) * (2000 + pCurrentStats[0x12]) / 2000 + pCurrentStats[8])
				* (100 + passedDamagePerc) / 100);
	}

	public int weaponDamage(int weaponAttack, int chapter,
			int passedDamagePerc, short[] pCurrentStats) {
		// The quadratic term is divided by 300, and the whole sum is divided by chapter before the
		// 2000-based scale.
		return (short) (((weaponAttack + pCurrentStats[3]
				+ (weaponAttack + pCurrentStats[3])
				* (weaponAttack + pCurrentStats[3]) / 300) / chapter
				* (2000 + pCurrentStats[0x13]) / 2000 + pCurrentStats[9])
				* (100 + passedDamagePerc) / 100);
	}

	public int healAmount(int firstStat, int secondStat, int chapter, int passedHeal, short[] pCurrentStats) {
		// There is no percentage scaling here; pCurrentStats[20] and passedHeal are flat
		// additions.
		return (short) ((firstStat + pCurrentStats[2] + secondStat + pCurrentStats[4]) / 10 + chapter
				+ pCurrentStats[20] + passedHeal);
	}

	public int cureAmount(int firstStat, int secondStat, int chapter, int passedMend, short[] pCurrentStats) {
		// Starts from 600 and weights chapter by 3, unlike healAmount.
		return (short) (600 + ((firstStat + pCurrentStats[2] + secondStat + pCurrentStats[4]) / 10 + chapter * 3)
				+ pCurrentStats[21] + passedMend);
	}

	public int attackValue(int weaponAttack, int chapter, int passedAttack, short[] pCurrentStats) {
		// Example: weaponAttack 20, chapter 2 and zero bonuses give (40 + 50) / 50 = 1, so 101
		// plus passedAttack.
		return (short) (100 + ((weaponAttack + pCurrentStats[4]) * 2 + chapter * 25)
				/ 50 + pCurrentStats[22] + passedAttack);
	}

	public int defenceValue(int weaponAttack, int chapter, int passedDefence, short[] pCurrentStats) {
		return (short) (100 + (((weaponAttack + pCurrentStats[3]) * 2 + (chapter + pCurrentStats[0])) / 30)
				+ pCurrentStats[23] + passedDefence);
	}

	/**
	 * Fills statOutput[0..8] in the order maxHp, maxMp, rangedDamage, spellDamage, weaponDamage,
	 * healAmount, cureAmount, attackValue, defenceValue. stats holds the five base values written
	 * by loadStats.
	 */
	public void computeStats(short[] stats, int[] statOutput, int chapter,
			short[] passedStats, int passedDamagePerc,
			int defaultRangedDamagePerc, int defaultSpellDamagePerc,
			int defaultHealAmountDiff, int defaultCureAmountDiff,
			int defaultAttackValue, int defaultDefenceValue) {

		if (passedStats == null)
			passedStats = defaultStats;
		// Only maxHp gets the layer bonus of 200 or 100 added; the other results use
		// passedDamagePerc as given.
		int damagePerc = passedDamagePerc
				+ (layer == 1 || layer == 7
						|| (layer == 2 && priority == 3) ? 200 : 100);

		// Example: on layer 7 with passedDamagePerc 0, damagePerc is 200, and a linked battle
		// raises it to 300, so maxHp is multiplied by (100 + 300) / 100 = 4.
		if (BattleMenuScreen.linkedBattle && (layer == 7 || layer == 2))
			damagePerc += damagePerc / 2;

		statOutput[0] = maxHp(stats[0], chapter, damagePerc,
				passedStats);
		statOutput[1] = maxMp(stats[3], chapter, passedDamagePerc,
				passedStats);

		statOutput[2] = rangedDamage(stats[1], chapter, passedDamagePerc,
				passedStats, defaultRangedDamagePerc);

		// Layer 7 adds 50 to the spell percentage only.
		statOutput[3] = spellDamage(stats[0], chapter, passedDamagePerc
				+ ((layer == 7) ? 50 : 0), passedStats, defaultSpellDamagePerc);

		statOutput[4] = weaponDamage(stats[3], chapter, passedDamagePerc,
				passedStats);

		statOutput[5] = healAmount(stats[2], stats[4], chapter,
				defaultHealAmountDiff, passedStats);
		statOutput[6] = cureAmount(stats[2], stats[4], chapter,
				defaultCureAmountDiff, passedStats);
		statOutput[7] = attackValue(stats[4], chapter, defaultAttackValue,
				passedStats);
		statOutput[8] = defenceValue(stats[3], stats[0], defaultDefenceValue,
				passedStats);
	}

	/**
	 * Each byte is masked to 0..255 before scaling, so byte -56 reads as 200 and scaleID 3 stores
	 * 600; products above 32767 wrap in the short cast.
	 */
	public void loadStats(short[] pPlayerBaseStat, int scaleID, byte[] savedStats) {

		pPlayerBaseStat[0] = (short) (scaleID * (savedStats[0] & 0x000000FF));
		pPlayerBaseStat[1] = (short) (scaleID * (savedStats[1] & 0x000000FF));
		pPlayerBaseStat[2] = (short) (scaleID * (savedStats[2] & 0x000000FF));
		pPlayerBaseStat[3] = (short) (scaleID * (savedStats[3] & 0x000000FF));
		pPlayerBaseStat[4] = (short) (scaleID * (savedStats[4] & 0x000000FF));
	}

	/**
	 * actions needs at least 11 entries; bit i of spriteAction is set when actions[i] is nonzero.
	 */
	public void updateAnimation(short[] actions) {

		int spriteAction = 0;

		for (int i = 0; i < 11; i++) {
			if (actions[i] != 0)
				spriteAction |= 1 << i;
		}

		// 0xF7 is bits 0-7 without bit 3. These flags share parts[0], whose indexes 0-6 map to
		// bits 0-2 and 4-7: the index equals the bit below 3 and is the bit minus one above it.
		if ((spriteAction & 0x000000F7) != 0) {
			int sequenceAction = -1;

			if (parts[0].getSequence() == null) {
				parts[0].setSequence(GameScreen.abnSprites[0]);

				sequenceAction = 0;
			} else {
				// Convert the shown index back to its flag bit.
				int currAction = parts[0].currentIndex;

				if (currAction >= 3)
					currAction++;

				// Move on only when the current animation has ended or its flag has cleared.
				if ((parts[0].isLastFrame())
						|| (actions[currAction] == 0)) {
					sequenceAction = currAction + 1;
				}
			}
			if (sequenceAction != -1) {
				// Scans up to eight bits round-robin from sequenceAction, skipping bit 3, and
				// shows the first active one. Example: with bits 1 and 5 set and index 1 finished,
				// bits 2, 3 and 4 are passed over, and bit 5 selects index 4.
				for (int i = 0; i < 8; i++) {
					sequenceAction %= 8;

					if (sequenceAction != 3
							&& ((spriteAction & (1 << sequenceAction)) != 0)) {
						if (sequenceAction < 3) {
							parts[0].setIndexFull(sequenceAction, true, false);
							break;
						} else {
							parts[0]
									.setIndexFull(sequenceAction - 1, true, false);
							break;
						}
					}

					sequenceAction++;
				}
			}
			// Advances on every call while any of these flags is set, even when no new index was
			// chosen.
			parts[0].advance();

		} else {
			if (parts[0].getSequence() != null) {
				parts[0].setSequence(null);
			}
		}
		// 0x708 covers bits 3, 8, 9 and 10. On abnSprites[1], index 0 is shown; on abnSprites[0],
		// index 7.
		if ((spriteAction & 0x00000708) != 0) {

			if (parts[1].getSequence() == null) {
				// A fresh part takes sheet 1 if bit 3 is set and sheet 0 otherwise. Later calls
				// switch to sheet 1 when bit 3 appears on sheet 0, and back to sheet 0 when bit 8
				// or 9 is set on sheet 1. Bit 10 alone never switches sheets.
				if ((spriteAction & 8) != 0)
					parts[1].setSequence(GameScreen.abnSprites[1]);
				else
					parts[1].setSequence(GameScreen.abnSprites[0]);
			} else if (((spriteAction & 8) != 0)
					&& (parts[1].getSequence() == GameScreen.abnSprites[0])) {
				parts[1].setSequence(GameScreen.abnSprites[1]);
			} else if (((spriteAction & 0x000000300) != 0)
					&& (parts[1].getSequence() == GameScreen.abnSprites[1])) {

				parts[1].setSequence(GameScreen.abnSprites[0]);
			}

			if (parts[1].getSequence() == GameScreen.abnSprites[1])
				parts[1].setIndexFull(0, true, false);
			else
				parts[1].setIndexFull(7, true, false);
			parts[1].advance();

		} else {
			if (parts[1].getSequence() != null) {
				parts[1].setSequence(null);
			}
		}
	}

	/**
	 * Picks the axis with the larger distance, with ties going to the vertical axis. It returns 2
	 * when the target has smaller x and 3 otherwise; vertically, 1 when the target's y is smaller
	 * and 0 otherwise. Example: self at (50, 50) and target at (40, 45): 10 > 5 and 50 > 40, so 2.
	 */
	public byte directionTo(Sprite pTarget) {
		if (Math.abs(posX - pTarget.getPosX()) > Math.abs(posY - pTarget.getPosY())) {
			if (posX > pTarget.getPosX())
				return 2;
			else
				return 3;
		} else {
			if (posY > pTarget.getPosY())
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Places effectID + 1 pieces, all on one sheet, in slots of pEffectArray[0..24] whose sequence
	 * is null; pieces beyond the free slots are dropped. pOrigin may be null only for type 9,
	 * which then aims 20 pixels ahead of pCaster.
	 */
	public void spawnEffects(MobBehavior[] pEffectArray, int pEffectType, int chapter, int pDamageAmount, 
			Character pOrigin, Character pCaster, int pDirection, int pDelay) {
		int pTargetMonIndex = GameScreen.bombMinIndex;
		int spriteBase = 0x00000000;
		int targetX, targetY, extraEffect, damageBonus;
		extraEffect = damageBonus = 0;

		// Types up to 2 use sheet 1, type 3 sheet 2, types 4-5 sheet 3, types 6-8 sheet 4, types
		// 9-11 sheets 5-7, and all others sheet 8. magicSheets is indexed from 0, hence spriteBase
		// - 1.
		if (pEffectType <= 0x00000002)
			spriteBase = 1;
		else if (pEffectType == 3)
			spriteBase = 2;
		else if (pEffectType <= 5)
			spriteBase = 3;
		else if (pEffectType <= 8)
			spriteBase = 4;
		else if (pEffectType <= 11)
			spriteBase = pEffectType - 4;
		else
			spriteBase = 8;

		if ((pOrigin == null) && (pEffectType == 9)) {
			targetX = pCaster.getPosX() + DIR_OFFSETS[pDirection * 2]
					* 20;
			targetY = pCaster.getPosY() + DIR_OFFSETS[(pDirection * 2) + 1]
					* 20;
		} else {
			targetX = pOrigin.getPosX();
			targetY = pOrigin.getPosY();
		}

		// effectID is both the number of extra pieces and the per-piece counter. Damage example:
		// type 0 with pDamageAmount 20 and chapter 1 gives 32 * 8 / 16 = 16.
		int effectID = 0;
		switch (pEffectType) {
		case 0:
			damageBonus = (pDamageAmount + 12) * (chapter + 7) / 16;
			break;
		case 1:
			effectID = 4;
			damageBonus = (pDamageAmount + 12) * (chapter + 7) / 32;
			break;
		case 2:
			effectID = 8;
			damageBonus = (pDamageAmount + 12) * (chapter + 7) * 15 / 256;
			break;
		case 3:
			damageBonus = (135 + (pDamageAmount - 10) * 4) * (chapter + 3) / 40;
			break;
		case 4:
			damageBonus = (pDamageAmount + 12) * (chapter + 7) * 3 / 64;
			break;
		case 5:
			effectID = 6;
			damageBonus = (pDamageAmount + 12) * (chapter + 7) / 20;
			break;
		case 6:
			damageBonus = (pDamageAmount + 12) * (chapter + 7) * 7 / 96;
			break;
		case 7:
			damageBonus = (pDamageAmount + 12) * (chapter + 7) * 7 / 96;
			break;
		case 8:
			effectID = 10;
			damageBonus = (pDamageAmount + 12) * (chapter + 7) * 7 / 96;
			break;
		case 9:
			// (chapter - 1) & 6 keeps bits 1 and 2. Chapters 1-2 give 2, chapters 3-4 give 4,
			// chapter 5 gives 6, and chapter 7 reaches 8 before the cap.
			effectID = 2 + ((chapter - 1) & 6);
			if (effectID > 6) {
				effectID = 6;
			}
			damageBonus = (pDamageAmount + 12) * (chapter + 7) / 128;
			break;
		case 10:
			damageBonus = (pDamageAmount + 12) * (chapter + 7) * 3 / 256;
			break;
		case 11:
			effectID = 4;
			damageBonus = (pDamageAmount + 12) * (chapter + 7) * 3 / 128;
			break;
		case 12:
		case 13:
		case 14:
			// Types 15 and 16 have no case here, so their bonus stays 0.
			damageBonus = 90 + chapter * 60;
		}
		// Fill free slots of the effect array, one per remaining effectID
		for (int i = 0; i <= 24; i++) {
			if (pEffectArray[i].getSequence() == null) {
				pEffectArray[i]
						.setSequence(GameScreen.magicSheets[spriteBase - 1]);
				switch (pEffectType) {
				case 0:
				case 4:
					pEffectArray[i].selectFrame(0);
					pEffectArray[i].attachTo(this, pEffectType, damageBonus, pOrigin, pDirection, pDelay);
					break;
				case 1:
					pEffectArray[i].selectFrame(0);
					// Each piece steps 24 pixels further along pDirection with pDelay 6 larger, so
					// the first lands 24 ahead and the fifth 120 ahead.
					targetX += DIR_OFFSETS[pDirection
							* 2] * 24;
					targetY += DIR_OFFSETS[(pDirection * 2) | 1] * 24;
					pEffectArray[i].restoreState(this, pEffectType, damageBonus,
							targetX, targetY, pDirection, pDelay, 0, 0, 0);
					pDelay += 6;
					break;
				case 2:
					pEffectArray[i].selectFrame(1);
					// Candidates are slots from bombMinIndex up to aliveCount + 2 whose
					// chooseAction() is not 13 and that lie within Manhattan distance 180 of the
					// aim point. A match gets the piece 175 pixels above it in y.
					if (GameScreen.state.loopStart != -1) {
						for (; pTargetMonIndex < GameScreen.aliveCount + 3; pTargetMonIndex++) {
							target = GameScreen.monsters[pTargetMonIndex];
							if (((Monster) target).chooseAction() != 0x0000000D) {
								if ((Math.abs(targetX - target.getPosX()) + Math
										.abs(targetY - target.getPosY())) < 180) {
									pEffectArray[i].restoreState(this, pEffectType,
											damageBonus, target.getPosX(),
											target.getPosY() - 175, 0, pDelay,
											0, 0, 0);
									break;
								}
							}
						}
					}
					// No monster in range: drop it at a random spot near the target
					if ((target == null) || (pTargetMonIndex >= (GameScreen.aliveCount + 3))) {
						pEffectArray[i].restoreState(this, pEffectType,
								damageBonus, targetX + 90
										- GameScreen.nextRandom(90 << 1), targetY
										+ 90 - GameScreen.nextRandom(90 << 1)
										- 175, 0, pDelay, 0, 0, 0);
					}
					// target is cleared so the next piece's fallback test is not fooled by the
					// previous match; the next piece scans on past the matched monster.
					target = null;
					pTargetMonIndex++;
					pDelay += 4;
					break;
				case 3:
					pEffectArray[i].selectFrame(0);
					pEffectArray[i].attachTo(this, pEffectType, damageBonus, pOrigin, pDirection, pDelay);
					break;
				case 5:
					pEffectArray[i].selectFrame(0);

					// Seven pieces: the first (effectID 6) attaches to pOrigin, and the rest sit
					// at fixed offsets around the aim point, ending at (+70, +35).
					if (effectID == 6) {
						pEffectArray[i].attachTo(this, pEffectType, damageBonus, pOrigin, pDirection, pDelay);
					} else if (effectID == 5) {
						pEffectArray[i].restoreState(this, pEffectType, damageBonus,
								targetX + 10, targetY - 20, pDirection, pDelay,
								0, 0, 0);
					} else if (effectID == 4) {
						pEffectArray[i].restoreState(this, pEffectType, damageBonus,
								targetX + 30, targetY + 15, pDirection, pDelay,
								0, 0, 0);
					} else if (effectID == 3) {
						pEffectArray[i].restoreState(this, pEffectType, damageBonus,
								targetX - 20, targetY + 40, pDirection, pDelay,
								0, 0, 0);
					} else if (effectID == 2) {
						pEffectArray[i].restoreState(this, pEffectType, damageBonus,
								targetX - 50, targetY + 25, pDirection, pDelay,
								0, 0, 0);
					} else if (effectID == 1) {
						pEffectArray[i].restoreState(this, pEffectType, damageBonus,
								targetX + 30, targetY - 60, pDirection, pDelay,
								0, 0, 0);
					} else {
						pEffectArray[i].restoreState(this, pEffectType, damageBonus,
								targetX + 70, targetY + 35, pDirection, pDelay,
								0, 0, 0);
					}
					pDelay += 4;
					break;
				case 6:
					pEffectArray[i].selectFrame(0);
					pEffectArray[i].attachTo(this, pEffectType, damageBonus, pOrigin, pDirection, pDelay);
					break;
				case 7:
					pEffectArray[i].selectFrame(1);
					pEffectArray[i].restoreState(this, pEffectType, damageBonus,
							pOrigin.getPosX(), pOrigin.getPosY(), pDirection,
							pDelay, 0, 0, 0);
					break;
				case 8:
					pEffectArray[i].selectFrame(1);
					if (GameScreen.state.loopStart != -1) {
						// The same scan as type 2 but with range 200; a found monster gets the
						// piece attached rather than placed above it.
						for (; pTargetMonIndex < (GameScreen.aliveCount + 3); pTargetMonIndex++) {
							target = GameScreen.monsters[pTargetMonIndex];
							if (((Monster) target).chooseAction() != 0x0000000D) {
								if ((Math.abs(targetX - target.getPosX()) + Math
										.abs(targetY - target.getPosY())) < 200) {
									pEffectArray[i].attachTo(this, pEffectType,
											damageBonus, target, pDirection, pDelay);
									break;
								}
							}
						}
					}
					// No monster in range: drop it at a random spot near the target
					if ((target == null) || (pTargetMonIndex >= (GameScreen.aliveCount + 3))) {
						pEffectArray[i].restoreState(this, pEffectType,
								damageBonus, targetX + 80
										- GameScreen.nextRandom(80 << 1), targetY
										+ 80 - GameScreen.nextRandom(80 << 1), pDirection,
								pDelay, 0, 0, 0);
					}
					target = null;
					pTargetMonIndex++;
					pDelay += 3;
					break;
				case 9:
					// Piece effectID uses frame (effectID + 1) / 2: the centre piece uses frame 0,
					// and the pairs 1-2, 3-4 and 5-6 share frames 1, 2 and 3.
					pEffectArray[i].selectFrame((effectID + 1) / 2 );

					if (effectID == 0) {
						pEffectArray[i].restoreState(this, pEffectType,
								damageBonus, targetX, targetY, pDirection,
								pDelay, 0, 8, 0);
					} else {
						// Pairs are offset across pDirection using the swapped DIR_OFFSETS
						// components, scaled by (effectID + 1) / 2 and by 20; even effectIDs go to
						// the negative side. Delay grows by 6 per step, so effectIDs 3 and 4 both
						// get pDelay + 12.
						pEffectArray[i].restoreState(this, pEffectType,
								damageBonus,
								targetX + Sprite.DIR_OFFSETS[(pDirection * 2) | 1]
										* (effectID + 1) / 2
										* ((effectID % 2 == 0) ? -1 : 1) * 20,
								targetY + Sprite.DIR_OFFSETS[pDirection * 2]
										* (effectID + 1) / 2
										* ((effectID % 2 == 0) ? -1 : 1) * 20,
								pDirection, pDelay + 6 * ((effectID + 1) / 2),
								0, 8, 0);
					}
					break;
				case 10:
					if (pDirection == 1) {
						pEffectArray[i].setIndexFull(1, true, false);
					} else if (pDirection == 0) {
						pEffectArray[i].setIndexFull(2, true, false);
					} else
						pEffectArray[i].setIndexFull(0, true, false);
					// Mirrors the matching GameScreen.actors2 slot for direction 2 and resets it
					// otherwise.
					if (pDirection == 2)
						GameScreen.actors2[i].setTransform(1);
					else
						GameScreen.actors2[i].setTransform(0);
					// Placed 8 pixels ahead of pOrigin along pDirection.
					pEffectArray[i].restoreState(this, pEffectType, damageBonus,
							pOrigin.getPosX() + DIR_OFFSETS[pDirection * 2]
									* 8, pOrigin.getPosY()
									+ DIR_OFFSETS[(pDirection * 2) | 1] * 8,
							pDirection, pDelay, 0, 8, 0);
					break;
				case 11:
					pEffectArray[i].selectFrame(0);

					if (effectID == 0) {
						pEffectArray[i].restoreState(this, pEffectType,
								damageBonus, pOrigin.getPosX(), pOrigin
										.getPosY(), pDirection, pDelay, 0,
								8, 0);
					} else {
						// Pieces 1-4 go to the corners 75 pixels out: 1 at (+75, +75), 2 at (-75,
						// +75), 3 at (+75, -75) and 4 at (-75, -75).
						pEffectArray[i].restoreState(this, pEffectType,
								damageBonus,
								pOrigin.getPosX() - 75 + (effectID % 2) * 150,
								pOrigin.getPosY() + 75 - ((effectID - 1) / 2)
										* 150, pDirection, pDelay, 0, 8, 0);
					}
					pDelay += 3;
					break;
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:

					pEffectArray[i].selectFrame(0);
					// Raised 32 pixels above pOrigin.
					pEffectArray[i].restoreState(this, pEffectType, damageBonus,
							pOrigin.getPosX(), pOrigin.getPosY() - 32,
							pDirection, pDelay, 0, 8, 0);
					break;
				}

				// Each filled slot counts effectID down by one, and the piece with effectID 0 is
				// the last.
				if (effectID == 0) {
					break;
				} else
					effectID--;
			}
		}

	}

}
