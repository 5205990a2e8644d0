/**
 * Drives each enemy through spawning, wandering, chasing, attacking, being pushed and dying, and
 * its animation index doubles as its state. decideAction is the per-tick entry point. tickState
 * runs timers, respawn and the spawn animation, chooseAction turns the current animation index
 * back into an action number, and a switch handles that action; only the idle action goes on to
 * keep-away or tryMove. setIndex writes the state by picking an animation from kind, direction and
 * action, so setIndex and chooseAction must stay in step. The static fields carry a queued effect
 * from the moment a priority-5 monster picks it until its casting animation ends and spawnEffects
 * fires it.
 */
public class Monster
extends Character
{
	/**
	 * Per-kind stat rows, indexed by priority (the kind given to init) and shared by every
	 * instance.
	 */
	static byte[][] stats;

	/**
	 * Effect code queued by a priority-5 monster and fired in action 14; it is static, so all
	 * monsters share one queued effect.
	 */
	static byte actionCode = -1;

	/**
	 * Range queued with actionCode, (kind+1)/2 of the current state, e.g. kind 4 gives 2.
	 */
	static byte range;

	/**
	 * Target queued with actionCode: the monster itself for self effects, the opposing unit for
	 * attack effects.
	 */
	static Character target;

	/**
	 * Facing queued with the effect: 1 for self effects, the caster's heading for attacks.
	 */
	static byte targetFacing;

	/**
	 * Respawn countdown run by tickState: negative means removed for good, positive counts down to
	 * a respawn, zero means active.
	 */
	short waitTimer;

	/**
	 * Ticks of wandering left before tryMove pauses the monster; it starts at 80-kind*4, e.g. 60
	 * for kind 5.
	 */
	byte reloadTimer = (byte) (80-GameScreen.state.kind*4);

	// Time between uses of attacks
	byte cooldown;

	// Current hitpoints
	int hp;

	// Tier level
	byte tier;

	// Movement speed
	short speed;

	// Bits of the units already hit by the current attack
	byte hitMask;

	/**
	 * Scratch row filled by loadStats and then read by computeStats in init.
	 */
	static short[] statTable = new short[5];

	static int tickCounter;

	/**
	 * Priority-5 special actions start only while this is zero; queuing one sets it to 50, 60 or
	 * 80.
	 */
	static byte moveDelay;

	public Monster(TileMap mapObject, byte layer)
	{
		super(mapObject, layer);
	}

	/**
	 * Resets an instance for a new kind and level. It starts in the spawn sequence, so tickState
	 * holds it until that animation ends, and hp starts at the computed maximum baseStats[0].
	 */
	public void init(short kind, byte level)
	{
		tier = level;
		priority = kind;
		speed = (short) (5*level);

		// Clear things that might be left over from previous usages
		setSequence(GameScreen.bonusSprite);
		selectFrame(0);
		loadStats(statTable, level, stats[kind]);
		computeStats(statTable, baseStats, level, null, GameScreen.state.level&255, 0, 0, 0, 0, 0, 0);
		hp = baseStats[0];
		waitTimer = 0;
		commandCode = -1;
		// Eleven timers, matching the loops in tickState: index 0 drains hp, 1 forces the hit
		// animation, 2 halves movement, 3 freezes, 4 enables sweep attacks.
		statusTimers = new short[11];
		tags = null;
	}

	/**
	 * Runs one tick against unit2 and returns false when tickState, tryMove or the attack action
	 * return false, otherwise true.
	 */
	public boolean decideAction(BattleUnit unit2, Sprite[] sprites, boolean firstPass)
	{
		// Monsters that are waiting, frozen, stunned or still spawning stop here.
		if (tickState(unit2, sprites, firstPass))
			return true;

		byte statRow[] = stats[priority];

		// statRow is the kind's row of stats: index 5 is the move distance, 6 the engage distance
		// (read unsigned), and 7 to 10 the attack reach boxes for each axis.
		int moveDistance = statRow[5];
		// Halved with integer division, e.g. a move distance of 7 becomes 3.
		if (statusTimers[2] > 0)
			moveDistance /= 2;

		int dx = Math.abs(posX-unit2.getPosX());
		int dy = Math.abs(posY-unit2.getPosY());

		// The action comes from the animation index, not from a separate state field; see
		// chooseAction.
		switch (chooseAction())
		{
			case 0:
			{
				// Idle: the cooldown counts down before any other choice is made.
				if (cooldown != 0)
				{
					cooldown--;
					return true;
				}

				// A priority-5 monster has a 35% chance on each ready tick to queue a special
				// action instead of wandering.
				if (priority == 5 && moveDelay == 0 && GameScreen.nextRandom(100) < 35)
				{
					// Below a quarter of max hp, e.g. under 25 of 100, it queues self effect 3.
					if (hp < baseStats[0]/4)
					{
						// Very low in HP
						selectFrame(14);
						actionCode = 3;
						moveDelay = 50;

						range = (byte) ((GameScreen.state.kind+1)/2);
						target = this;
						targetFacing = 1;
						return true;
					}
					else if (dx+dy <= (statRow[6]&0xff)*2 && dx+dy >= (statRow[6]&0xff)/2)
					{
						// If any of the first five status timers is running, self effect 15 is
						// queued before anything else.
						boolean anyStatus = false;
						for (int i = 0; i < 5; i++)
							if (statusTimers[i] != 0)
								{
								anyStatus = true;
								break;
								}
						if (anyStatus)
						{
							selectFrame(14);
							actionCode = 15;
							moveDelay = 80;

							range = (byte) ((GameScreen.state.kind+1)/2);
							target = this;
							targetFacing = 1;
							return true;
						}

						// For a close target, a roll of 0-7 picks the attack code: with lastState
						// 1 the codes are 6, 4 and 9 at 3/8, 3/8 and 2/8; otherwise they are 0, 6,
						// 4 and 9 at 3/8, 2/8, 2/8 and 1/8.
						if (GameScreen.isInReach(this, unit2, 80, false))
						{
							byte roll = (byte) GameScreen.nextRandom(8);
							int code;
							if (GameScreen.lastState == 1)
							{
								if (roll < 3)
									code = 6;
								else if (roll < 6)
									code = 4;
								else
									code = 9;
							}
							else
							{
								if (roll < 3)
									code = 0;
								else if (roll < 5)
									code = 6;
								else if (roll < 7)
									code = 4;
								else
									code = 9;
							}

							selectFrame(14);
							actionCode = (byte)code;
							moveDelay = 60;

							range = (byte) ((GameScreen.state.kind+1)/2);
							target = unit2;
							targetFacing = direction;
							return true;
						}

						// Otherwise it queues self effect 13 or 12 while statusTimers 6 or 5 is
						// not running.
						if (statusTimers[6] == 0)
						{
							selectFrame(14);
							actionCode = 13;
							moveDelay = 80;

							range = (byte) ((GameScreen.state.kind+1)/2);
							target = this;
							targetFacing = 1;
							return true;
						}
						if (statusTimers[5] == 0)
						{
							selectFrame(14);
							actionCode = 12;
							moveDelay = 80;

							range = (byte) ((GameScreen.state.kind+1)/2);
							target = this;
							targetFacing = 1;
							return true;
						}
					}
				}

				// Default cooldown amount
				reloadTimer = (byte) (80-GameScreen.state.kind*4);

				// Walking animation; the break leads to the keep-away or tryMove step below.
				setIndex(1, true);
				break;
			}
			// Hit reaction: the command script runs only against a layer-1 unit, and the monster
			// never moves this tick.
			case 2:
			{
				if (unit2.layer == 1)
					runScript(unit2, sprites);

				return true;
			}
			// Attack: during the windup priority 3 lunges on the first pass, while priorities 2
			// and 4 wait for the last frame to fire.
			case 3:
			{
				if (!isLastFrame())
				{
					if (priority == 3 && firstPass)
						walk(direction, moveDistance, sprites, false);
					else if (priority == 2 || priority == 4)
						return true;

					// rect receives this frame's hit box for the checks below.
					appendFrameData(rect);

					// Bit of the unit that is attacked
					int attackBit = 0;
					// hitMask keeps one bit per unit, so a single swing hits each unit at most
					// once.
					if (unit2 == GameScreen.player)
						attackBit = 1;
					else if (unit2 == GameScreen.ally)
						attackBit = 2;
					else if (unit2 == GameScreen.escort)
						attackBit = 3;

					// Can hit this unit
					if ((hitMask&1<<attackBit) == 0)
					{
						// A status of 2 leaves the bit clear, so the same swing may try again on
						// the next frame. Status 0 against a layer-1 unit triggers the extra
						// effects of odd priorities.
						int status = GameScreen.attackTarget(this, unit2, rect, direction, posX, posY, -1, baseStats[7], -1, false, 0x20000, priority == 4);
						if (unit2.layer == 1 && status == 0 && priority%2 == 1)
						{
							int roll = GameScreen.nextRandom(100);
							// Priority 1 pushes the unit back half the time. Priority 3 always
							// pushes and staggers an unshielded unit 30% of the time. Priority 5
							// adds effect 15.
							if (priority == 1)
							{
								if (roll < 50)
									unit2.walk(direction, moveDistance*2, sprites, true);
							}
							else if (priority == 3)
							{
								if (unit2.statusTimers[7] == 0 && unit2.shieldTimer == 0 && roll < 30)
								{
									unit2.selectFrame(BattleUnit.animFrames[unit2.unitType][1]);
								}
								unit2.walk(direction, moveDistance*2, sprites, true);
							}
							else
							{
								GameScreen.addEffect(15, unit2.unitType, unit2.statusTimers, unit2.baseStats[8], -1);
							}
						}
						if (status != 2)
							hitMask |= 1<<attackBit;
					}

					// Sweep attacks under statusTimers[4] hit every unit once per swing, recorded
					// in bit 0.
					if (statusTimers[4] > 0 && (hitMask&1) == 0)
					{
						if (GameScreen.attackAll(this, rect, direction, posX, posY, -1, baseStats[7], -1, false, (layer<<8|priority)<<8, true))
							hitMask |= 1;
					}
				}
				else
				{
					// Ranged kinds fire only on the pass whose unit2 matches the bit that tryMove
					// set when the attack began: 0x40 for the player, 0x80 for the ally, 0x20 for
					// the escort.
					if ((priority == 2 || priority == 4) && ((hitMask&0x20) == 0 && unit2 == GameScreen.escort || (hitMask&0x80) == 0 && unit2 == GameScreen.ally || (hitMask&0x40) == 0 && unit2 == GameScreen.player))
						return false;

					// Spawn projectile
					if (priority == 2)
					{
						// Aim comes from the sideways offset per 10 units of forward distance,
						// clamped to ±3. E.g. dx 50 with the target 20 below gives 4, clamped to
						// 3, so speed is 9. The >10 tests keep the divisor nonzero.
						int offset = 0;
						if ((direction&2) != 0 && dx > 10)
							offset = (unit2.getPosY() - posY)/(dx/10);
						else if ((direction&2) == 0 && dy > 10)
							offset = (unit2.getPosX() - posX)/(dy/10);
						if (offset > 3)
							offset = 3;
						else if (offset < -3)
							offset = -3;
						int speed = 10-Math.abs(offset)/2;
						GameScreen.spawnEnemy(this, 8, false, posX, posY, direction, baseStats[2], baseStats[7], speed, offset, 0);
					}
					else if (priority == 4)
					{
						// Forward and sideways distances are each divided by 21, with a forward
						// speed of at least 3; e.g. a target 105 ahead gives speed 5.
						int offset = 0;
						int speed = 0;
						if ((direction&2) != 0 && dx > 10)
						{
							speed = Math.abs((unit2.getPosX() - posX)/21);
							offset = (unit2.getPosY() - posY)/21;
						}
						else
						{
							speed = Math.abs((unit2.getPosY() - posY)/21);
							offset = (unit2.getPosX() - posX)/21;
						}
						if (speed < 3)
							speed = 3;
						GameScreen.spawnEnemy(this, 9, false, posX, posY, direction, baseStats[2], baseStats[7], speed, offset, 0);
					}

					// Reset animation
					setIndex(0, true);

					// The cooldown is 42-kind*3, e.g. 30 for kind 4, and is halved for layer-2
					// monsters above the state tier.
					cooldown = (byte) (42-GameScreen.state.kind*3);
					if (layer == 2 && tier > GameScreen.state.tier)
						cooldown /= 2;
				}
				return false;
			}
			// Pushed back: the monster slides 4 per tick against its facing until the animation
			// ends, then dies or resumes walking.
			case 12:
			{
				if (isLastFrame())
				{
					if (hp <= 0)
						// Dead
						setIndex(13, false);
					else
						setIndex(1, true);
				}
				else
				// Move
					walk(direction^1, 4, sprites, false);
				return true;
			}
			case 13:
			{
				// A dying priority-3 monster loads script 37 unless it is already loaded.
				if (priority == 3)
				{
					GameCanvas screen = GameScreen.game;
					if (GameCanvas.active && GameScreen.state.stateA == 0 && !screen.eventFlags[27])
					{
						if (GameScreen.state.extra == null || GameScreen.state.extra[0] != 37)
							GameScreen.loadScript(37);
						screen.lastChoice = 39;
					}
				}

				// After the last death frame chooseAction returns 13 while waitTimer is nonzero,
				// so the monster stays inactive.
				if (isLastFrame())
				{
					// Remove icons
					parts[0].setSequence(null);
					parts[1].setSequence(null);

					// Schedule the respawn, or never come back
					if (GameScreen.state.respawnDelay > 0)
						waitTimer = GameScreen.state.respawnDelay;
					else
						waitTimer = -1;
					hp = 0;
					// The first kill of a higher-tier monster in this area marks the area, resets
					// sprites 176-179 and posts a message; for typeId 3, once every area is
					// marked, canSpawn is set.
					if (!GameScreen.activeSlots2[TileMap.currentArea] && tier > GameScreen.state.tier)
					{
						GameScreen.activeSlots2[TileMap.currentArea] = true;
						for (int i = 0; i < 4; i++)
						if (sprites[176+i].getSequence() != null)
							sprites[176+i].setIndexFull(0, true, false);

						GameScreen.addMessage(GameCanvas.sprites.pages[127]);
						
						if (GameScreen.state.typeId == 3 && !GameScreen.canSpawn)
						{
							GameScreen.canSpawn = true;
							for (int i = 0; i < GameScreen.activeSlots2.length; i++)
								if (!GameScreen.activeSlots2[i])
								{
									GameScreen.canSpawn = false;
									break;
								}
							if (GameScreen.canSpawn)
								GameScreen.addMessage(GameCanvas.sprites.pages[128]);
							return true;
						}
					}
				}
				return true;
			}
			// Casting ends: the effect queued in the static fields is fired.
			case 14:
				if (isLastFrame())
				{
					// Return to normal
					setIndex(1, true);
					// Spawn the queued effect
					spawnEffects(GameScreen.actors2, actionCode, range, baseStats[4], target, this, targetFacing, 0);
				}
				return true;
		}

		// Keep away from the target when too close
		if ((priority == 2 || priority == 4) && dx+dy < (statRow[6]&0xff)/3)
		{
			// Remember the current position
			savePosition();

			// Move away from the target
			byte reverse = (byte) (directionTo(unit2)^1);
			// If backing away is blocked, the monster returns to the saved spot and tries sideways
			// (reverse^2), then the opposite side.
			if (!walk(reverse, moveDistance, sprites, false))
			{
				posX = lastX;
				posY = lastY;
				direction = (byte) (reverse^2);
				if (!walk(direction, moveDistance, sprites, false))
				{
					posX = lastX;
					posY = lastY;
					direction = (byte) (direction^1);
					walk(direction, moveDistance, sprites, false);
				}
			}
			else
				direction = reverse;

			setIndex(1, true);
		}
		else if (!tryMove(unit2, sprites, firstPass, dx, dy, statRow, moveDistance))
			return false;

		// Mirror the sprite when facing direction 3
		if (direction == 3)
			setTransform(1);
		else
			setTransform(0);
		return true;
	}

	/**
	 * Returns true when the monster must skip its action this tick. Respawn, poison and timer
	 * countdown advance only on the first pass.
	 */
	public boolean tickState(BattleUnit unit2, Sprite[] sprites, boolean firstPass)
	{
		if (firstPass)
		{
			if (waitTimer < 0)
				// Monster no longer exists
				return true;
			if (waitTimer > 0)
			{
				waitTimer--;
				if (waitTimer == 0)
				{
					// Respawn at a spawn point chosen for the current area and tier.
					GameScreen.placeMonster(this, GameScreen.pickSpawnPoint(GameScreen.spawnPoints, GameScreen.spawnTiers), TileMap.currentArea, GameScreen.state.tier);
				}
				return true;
			}

			if (statusTimers[0] != 0 && hp > 0)
			{
				// Poison: on every 15th tick of statusTimers[0] it takes a fortieth of max hp,
				// e.g. 2 of 80, but hp never drops below 1.
				if (statusTimers[0]%15 == 0)
				{
					// Periodic damage
					hp -= baseStats[0]/40;
					// Periodic damage never kills
					if (hp <= 0)
						hp = 1;
				}
			}

			for (int i = 0; i < 11; i++)
				if (statusTimers[i] != 0)
					statusTimers[i]--;

			if (hp > 0)
				updateAnimation(statusTimers);
		}

		// statusTimers[3] freezes the monster before its animation advances.
		if (statusTimers[3] != 0 && hp > 0)
			{
			return true;
			}

		if (firstPass)
			advance();

		// statusTimers[1] holds the hit animation.
		if (statusTimers[1] != 0 && hp > 0)
		{
			setIndex(2, true);
			return true;
		}

		// Spawn sequence set by init: wait for it to end, then switch to the kind's sheet
		// (priorities 4 and 5 use sheets 1 and 2) and start walking.
		if (getSequence() == GameScreen.bonusSprite)
		{
			if (!isLastFrame())
				return true;

			if (priority < 3)
				setSequence(GameScreen.monsterSheets[0]);
			else if (priority == 3)
				setSequence(GameScreen.monsterSheets[3]);
			else if (priority <= 5)
				setSequence(GameScreen.monsterSheets[priority-3]);
			setIndex(1, true);
			return false;
		}

		return false;
	}

	/**
	 * Picks one of three modes. It wanders with pauses when the target is beyond the engage
	 * distance, starts an attack when the target is inside the reach box, and otherwise chases. It
	 * returns false only from the wandering mode's early exits.
	 */
	public boolean tryMove(BattleUnit unit2, Sprite[] sprites, boolean firstPass, int dx, int dy, byte[] statRow, int moveDistance)
	{
		// A living layer-6 target, or a monster above the state tier, skips wandering.
		if (dx+dy > (statRow[6]&0xff) && (unit2.layer != 6 || unit2.hp[0] <= 0) && tier <= GameScreen.state.tier)
		{
			if (GameScreen.state.typeId == 5 || GameScreen.state.typeId == 2)
				return false;

			if (BattleMenuScreen.linkedBattle && firstPass)
				return false;

			// Cooling down
			reloadTimer--;
			// Fully cooled down
			if (reloadTimer == 0)
			{
				// Pause: idle animation and a cooldown of 42-(kind+2)*3, e.g. 30 for kind 2,
				// before walking again.
				setIndex(0, true);

				// Default cooldown amount
				reloadTimer = (byte) (80-GameScreen.state.kind*4);

				cooldown = (byte) (42-(GameScreen.state.kind + 2)*3);
				if (layer == 2 && tier > GameScreen.state.tier)
					cooldown /= 2;
			}
			else if (!walk(direction, moveDistance, sprites, false))
			{
				// Pick a random direction when blocked
				direction = (byte) (GameScreen.nextRandom(4));
				setIndex(1, true);
			}
		}
		// Target in attack range
		else if ((direction&2) == 0 && dx < statRow[10] && dy < statRow[9] || (direction&2) != 0 && dx < statRow[7] && dy < statRow[8] || statusTimers[4] > 0)
		{
			// The reach box depends on the axis: facing sideways (bit 2 set) uses stats 7 and 8
			// for dx and dy, and facing up or down uses 10 and 9.
			direction = directionTo(unit2);

			hitMask = 0;
			// Non-interruptible attack animation; hitMask was cleared so that each unit can be hit
			// once by this swing.
			setIndex(3, false);

			if (priority == 2 || priority == 4)
			{
				// Ranged kinds record whom they aimed at, for the check on the last attack frame.
				int targetBit = 5;
				if (unit2 == GameScreen.player)
					targetBit = 6;
				else if (unit2 == GameScreen.ally)
					targetBit = 7;
				hitMask |= 1<<targetBit;
			}
		}
		// Move towards target
		else
		{
			// Remember the current position
			savePosition();

			// This local shadows the field: it is the direction straight to the target, while
			// this.direction is the current heading.
			byte direction = directionTo(unit2);
			if (walk(this.direction, moveDistance, sprites, false))
			{
				// If a step leaves the monster farther from the target than before (dx+dy is the
				// earlier distance), it is undone. The monster then tries the direct direction and
				// then both perpendiculars; if all fail, the step along the heading is reapplied
				// from the saved spot.
				if ((direction^this.direction) != 1 && Math.abs(posX-unit2.getPosX()) + Math.abs(posY-unit2.getPosY()) > dx+dy)
				{
					posX = lastX;
					posY = lastY;
					if (walk(direction, moveDistance, sprites, false))
						this.direction = direction;
					else
					{
						posX = lastX;
						posY = lastY;
						if (walk(direction^2, moveDistance, sprites, false))
							this.direction = (byte) (direction^2);
						else
						{
							posX = lastX;
							posY = lastY;
							if (walk(direction^3, moveDistance, sprites, false))
								this.direction = (byte) (direction^3);
							else
							{
								posX = lastX+DIR_OFFSETS[this.direction*2]*moveDistance;
								posY = lastY+DIR_OFFSETS[this.direction*2+1]*moveDistance;
							}
						}
					}
				}
				else if ((direction^this.direction) == 1 && Math.abs(posX-unit2.getPosX()) + Math.abs(posY-unit2.getPosY()) > dx+dy)
				{
					// When the heading is opposite the direct direction, the monster turns toward
					// the target if that step is open.
					posX = lastX;
					posY = lastY;
					if (walk(direction, moveDistance, sprites, false))
						this.direction = direction;
					else
					{
						posX = lastX+DIR_OFFSETS[this.direction*2]*moveDistance;
						posY = lastY+DIR_OFFSETS[this.direction*2+1]*moveDistance;
					}
				}
			}
			// Blocked in the current direction
			else
			{
				// Blocked while already heading at the target: turn to the other axis toward the
				// target's coordinate, probe that step, flip it if blocked, then restore the
				// position so the monster only turns this tick.
				if (direction == this.direction)
				{
				if ((this.direction&2) != 0)
				{
					if (posY > unit2.getPosY())
						this.direction = 1;
					else
						this.direction = 0;
				}
				else
				{
					if (posX > unit2.getPosX())
						this.direction = 2;
					else
						this.direction = 3;
				}
				savePosition();
				if (!walk(this.direction, moveDistance, sprites, false))
					this.direction = (byte) (this.direction^1);
				posX = lastX;
				posY = lastY;
				}
				else
				{
					// Otherwise the monster takes the direct direction if it is open.
					posX = lastX;
					posY = lastY;
					if (walk(direction, moveDistance, sprites, false))
						this.direction = direction;
					else
					{
						if ((direction&2) != 0)
						{
							if (posY > unit2.getPosY())
								this.direction = 1;
							else
								this.direction = 0;
						}
						else
						{
							if (posX > unit2.getPosX())
								this.direction = 2;
							else
								this.direction = 3;
						}

						if (direction == this.direction)
							this.direction = (byte) (this.direction^1);
						else
							this.direction = direction;
					}
				}
			}
			setIndex(1, true);
		}
		return true;
	}

	/**
	 * commandCode holds several fields: bits 16-19 are the category, 8-15 the subtype, 0-3 the
	 * variant, 20-23 the push direction, and bit 24 a knockback flag. In category 1, layer-2
	 * monsters of priority 3 or 4 are pushed half as far.
	 */
	public void runScript(BattleUnit unit2, Sprite[] sprites)
	{
		if (!isLastFrame())
		{
			switch (commandCode>>16&15)
			{
				case 1:
				{
					switch (commandCode>>8&255)
					{
						case 0:
						switch (commandCode&15)
						{
							case 8:
								if (layer != 2 || priority != 4)
									setIndex(12, false);
								// Falls through to the move below
							case 5:
							case 6:
								if (layer != 2 || (priority != 3 && priority != 4))
									walk(commandCode>>20&15, 6, sprites, false);
								else
									walk(commandCode>>20&15, 3, sprites, false);
								break;
							case 7:
								if (layer != 2 || (priority != 3 && priority != 4))
									walk(commandCode>>20&15, 8, sprites, false);
								else
									walk(commandCode>>20&15, 4, sprites, false);
								break;
						}
						break;
						case 1:
						switch (commandCode&15)
						{
							case 5:
							case 6:
								if (layer != 2 || (priority != 3 && priority != 4))
									walk(commandCode>>20&15, 6, sprites, false);
								else
									walk(commandCode>>20&15, 3, sprites, false);
								break;
						}
						break;
					}
					break;
				}
				case 4:
				switch (commandCode>>8&255)
				{
					case 2:
						if (layer == 2 && priority == 4 || layer == 7)
							break;
						setIndex(12, false);
						break;
				}
				break;
				case 5:
				switch (commandCode>>8&255)
				{
					case 9:
					walk(direction^1, 8, sprites, false);
					GameCanvas.busy = true;
					break;
					case 10:
					walk(direction^1, 12, sprites, false);
					GameCanvas.busy = true;
					break;
					case 1:
						walk(direction^1, 4, sprites, false);
						break;
					}
				break;
			}
		}
		else if (hp <= 0)
		{
			// Death
			setIndex(13, false);
		}
		else
		{
			// Hit animation over: the monster returns to idle, or takes knockback for category 1
			// subtype 0 with bit 24, which skips the cooldown. Layer 7 and layer-2 priority-4
			// monsters are exempt from that knockback.
			setIndex(0, true);
			switch (commandCode>>16&15)
			{
				case 1:
				switch (commandCode>>8&255)
				{
					case 0:
					if ((commandCode&1<<24) != 0 && (layer != 2 || priority != 4) && layer != 7)
					{
						setIndex(12, false);
						return;
					}
					break;
				}
				break;
			}
			// E.g. kind 1 gives 42-4*3 = 30.
			cooldown = (byte) (42-(GameScreen.state.kind + 3)*3);
			if (layer == 2 && tier > GameScreen.state.tier)
				cooldown /= 2;
		}
	}

	/**
	 * Maps an action index to an animation. Kinds below 3 own 14 frames each (offset 14*priority),
	 * direction 1 adds 4, and directions 2 and 3 add 8, sharing one set that decideAction mirrors
	 * for 3. Indices 12 and 13 ignore direction. E.g. attack 3 for priority 1 facing 1 gives 21.
	 */
	public void setIndex(int index, boolean canInterrupt)
	{
		int c = 0;
		if (priority < 3)
			c = 14*priority;
		else if (priority == 4)
		{
			// For priority 4, index 12 plays the hit animation, and death uses 12 unless facing 2;
			// chooseAction reads frame 12 of priority 4 as death.
			if (index == 12)
				index = 2;
			else if (index == 13 && (direction^2) != 0)
				index = 12;
		}

		if (direction == 0 || index == 13 || index == 12)
			setIndexFull(index+c, canInterrupt, false);
		else if (direction == 1)
			setIndexFull(index+c+4, canInterrupt, false);
		else
			setIndexFull(index+c+8, canInterrupt, false);
	}

	// Returns number of action, not animation index
	public int chooseAction()
	{
		if (getSequence() != GameScreen.bonusSprite && waitTimer == 0)
		{
			if (priority == 5 && currentIndex == 14)
				return 14;
			// Reverses setIndex: e.g. 21 gives 21%14 = 7, and 7%4 = 3, the attack action.
			int frame = currentIndex%14;
			if (frame == 13 || frame == 12 && priority == 4)
				return 13;
			else if (frame == 12)
				return 12;
			return frame%4;
		}
		// Inactive or waiting to respawn
		else
			return 13;
	}
}
