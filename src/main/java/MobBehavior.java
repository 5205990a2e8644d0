/**
 * Runs one timed battle effect sprite. attachTo or restoreState loads its state, then update is
 * called once per tick. update returns false while it is held back or once the sprite has ended,
 * and true while it keeps running. Each tick waits out startDelay, calls advance, then branches on
 * layer and priority. Depending on the branch it attacks through GameScreen.attackTarget or
 * attackAll, heals, sets the owner's status timers, circles or follows the owner, or records hits
 * in the owner's hitMask. Branches that do not return early end the sprite on its last frame.
 * advanceStep moves the sprite using DIR_OFFSETS, speed and drift.
 */
public class MobBehavior extends Sprite
{
    /**
     * Counts the ticks update has processed since the last attachTo or restoreState; both reset it
     * to 0. It is compared with startDelay, with the tick limits 20, 40 and 65, and, modulo 4, it
     * sets canHit.
     */
    int tickCount;
    /**
     * Number of ticks to wait before acting. tickCount is raised before the comparison, so with 3,
     * ticks 1 and 2 return false and tick 3 is the first that acts.
     */
    int startDelay;
    /**
     * Strength handed to the damage calls and to computeDamage. For BattleUnit owners in
     * default-layer cases 12 to 14 it is also the timer length. In layer 4 it gates case 2 attacks
     * and holds case 5.
     */
    int power;
    /**
     * Passed through unchanged to the attack calls; attachTo sets it to 0 and restoreState to the
     * saved value.
     */
    int attackStat;
    /**
     * Owner of the effect; may be null. Several branches test it before attacking, and the casting
     * branches expect a BattleUnit when its layer is 1 and a Monster otherwise.
     */
    Character scriptOwner;
    /**
     * Set by attachTo and set to null whenever the sprite ends; restoreState does not assign it,
     * so it keeps its previous value.
     */
    Character target;

    /**
     * Per-step multiplier for DIR_OFFSETS in advanceStep, and the y step per tick in layer 4 case
     * 2.
     */
    byte speed;
    /**
     * Recomputed every tick and passed to the attack calls that do not force their own value.
     */
    boolean canHit;
    /**
     * Added to an axis whose DIR_OFFSETS entry is 0 in advanceStep, and the x step per tick in
     * layer 4 case 2.
     */
    byte drift;

    /**
     * The layer given here picks which table in update runs: 4 selects its own table and any other
     * value the default one. Layer 5 also changes the end-of-sprite handling.
     */
    public MobBehavior(byte layer) {
        this.layer = layer;
    }

    /**
     * Places the sprite 2 pixels below the target and clears speed, drift and attackStat, so those
     * stay 0 unless set later. The target must not be null, because its position is read at once.
     */
    public void attachTo(Character owner, int priority, int power, Character target, int direction, int startDelay) {
        this.scriptOwner = owner;
        this.priority = (short) priority;
        this.power = power;
        this.tickCount = 0;
        this.target = target;
        this.setPosition(this.target.getPosX(), this.target.getPosY() + 2);
        this.direction = (byte) direction;
        this.startDelay = startDelay;
        this.speed = 0;
        this.drift = 0;
        this.attackStat = 0;
    }

    /**
     * Rebuilds a sprite from saved values, including position, speed and drift, but leaves target
     * unchanged. Because tickCount returns to 0, the full startDelay and any tick limits count
     * again from the start.
     */
    public void restoreState(Character owner, int priority, int power, int x, int y, int direction, int startDelay, int attackStat, int speed,
        int drift) {
        this.scriptOwner = owner;
        this.priority = (short) priority;
        this.power = power;
        this.tickCount = 0;
        this.setPosition(x, y);
        this.direction = (byte) direction;
        this.startDelay = startDelay;
        this.attackStat = attackStat;
        this.speed = (byte) speed;
        this.drift = (byte) drift;
    }

    /**
     * One tick of the effect. It returns true while the sprite continues. It returns false when
     * paused or still in its delay, and also when it ends, after the sequence and target are
     * cleared.
     */
    public boolean update() {
        Monster monster;
        // With an owner whose layer is not 1 and GameScreen.phase not 0, the tick is skipped
        // before tickCount rises, so delays and tick limits are frozen rather than consumed.
        if (this.scriptOwner != null && this.scriptOwner.layer != 1 && GameScreen.phase != 0) {
            return false;
        }
        ++this.tickCount;
        if (this.tickCount < this.startDelay) {
            return false;
        }
        // An exception from advance is printed with layer and priority, and the tick goes on with
        // the rest of the logic.
        try {
            this.advance();
        } catch (Exception ex) {
            System.out.println("cFly" + this.layer + ":" + this.priority);
        }

        // Filled by appendFrameData and handed to every attack call in this tick as frame data.
        int[] frameData = new int[4];
        this.appendFrameData(frameData);
        // For example, ticks 4, 8 and 12 give false, and ticks 1 to 3 and 5 to 7 give true. This
        // value reaches only the calls that pass this.canHit.
        if (this.tickCount % 4 == 0) {
            this.canHit = false;
        } else {
            this.canHit = true;
        }

        BattleUnit unit;
        // A layer of 4 runs the second table; any other layer falls to default.
        switch (this.layer) {
            default:
                switch (this.priority) {
                    case 0:
                        // The tag argument packs layer and priority into one int. For example,
                        // layer 5 with priority 2 gives 5 << 8 | 2 = 1282.
                        GameScreen.attackTarget(this.scriptOwner, this.target, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, this.canHit,
                            (this.layer << 8) | this.priority, false);
                        break;
                    case 1:
                        if (this.scriptOwner != null)
                            GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, this.canHit,
                                    (this.layer << 8) | this.priority, false);
                        break;
                    case 2:
                        // While on frame index 1, the sprite moves and switches to frame 2 at the
                        // end of that frame. After that, each tick requests a shake and attacks,
                        // if there is an owner.
                        if (this.currentIndex == 1) {
                            this.move(25);
                            if (this.isLastFrame()) {
                                this.selectFrame(2);
                            }
                        } else {
                            GameScreen.shakeRequested = true;
                            if (this.scriptOwner != null) {
                                GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, this.canHit,
                                    (this.layer << 8) | this.priority, true);
                            }
                        }
                        break;
                    case 3:
                        if (this.isLastFrame()) {
                            // The heal amount comes from computeDamage using power. It is added to
                            // hp below rather than subtracted.
                            int amount = GameScreen.computeDamage(this.power, 0, 1000, 0);
                            // A target with layer 1 is read as a BattleUnit, whose hp is indexed
                            // by its unitType. Any other target is read as a Monster with a single
                            // hp value.
                            if (this.target.layer == 1) {
                                unit = (BattleUnit) this.target;
                                // A target at 0 HP or below is not revived, and amount is zeroed
                                // so no number is shown. Healing is capped at baseStats[0].
                                if (unit.hp[unit.unitType] > 0) {
                                    unit.hp[unit.unitType] += amount;
                                    if (unit.hp[unit.unitType] > unit.baseStats[0]) {
                                        unit.hp[unit.unitType] = unit.baseStats[0];
                                    }
                                } else {
                                    amount = 0;
                                }
                            } else {
                                monster = (Monster) this.target;
                                if (monster.hp > 0) {
                                    monster.hp += amount;
                                    if (monster.hp > monster.baseStats[0]) {
                                        monster.hp = monster.baseStats[0];
                                    }
                                } else {
                                    amount = 0;
                                }
                            }
                            // A popup is shown 32 pixels above the target only when something was
                            // actually healed.
                            if (amount > 0) {
                                GameScreen.addEffect(4, amount, 0, this.target.getPosX(), this.target.getPosY() - 32);
                            }
                        }
                        break;
                    // Cases 4 and 5 call attackAll every tick without testing scriptOwner.
                    case 4:
                    case 5:
                        GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, this.canHit,
                            (this.layer << 8) | this.priority, true);
                        break;
                    case 6:
                        // Case 6 always passes false where other cases pass canHit.
                        GameScreen.attackTarget(this.scriptOwner, this.target, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, false,
                            (this.layer << 8) | this.priority, true);
                        break;
                    case 7:
                    // With an owner, cases 7 and 9 attack with false in place of canHit. Without
                    // one, they only request a shake.
                    case 9:
                        if (this.scriptOwner != null) {
                            GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, false,
                                (this.layer << 8) | this.priority, true);
                        } else {
                            GameScreen.shakeRequested = true;
                        }
                        break;
                    case 8:
                        // Case 8 requests a shake whether or not an owner exists, then attacks
                        // like cases 7 and 9.
                        GameScreen.shakeRequested = true;
                        if (this.scriptOwner != null) {
                            GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, false,
                                (this.layer << 8) | this.priority, true);
                        } else {
                            GameScreen.shakeRequested = true;
                        }
                        break;
                    case 10:
                        // Case 10 moves one step each tick before attacking.
                        this.advanceStep();
                        if (this.scriptOwner != null)
                            GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, this.canHit,
                                    (this.layer << 8) | this.priority, false);
                        // Through tick 40, the method returns true before the shared last-frame
                        // check, so the sprite cannot end then even if its animation has finished.
                        if (this.tickCount <= 40) {
                            GameScreen.shakeRequested = true;
                            return true;
                        }
                        break;
                    case 11:
                        GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, this.canHit,
                            (this.layer << 8) | this.priority, true);
                        // Like case 10, but the early return holds through tick 64.
                        if (this.tickCount < 65) {
                            GameScreen.shakeRequested = true;
                            return true;
                        }
                        break;
                    case 12:
                        // Cases 12 to 14 act once, on the last frame. Each sets a single owner
                        // timer: 5, 6 or 9. A BattleUnit owner gets power as the length, and a
                        // Monster owner gets 250. scriptOwner must be non-null here.
                        if (this.isLastFrame()) {
                            if (this.scriptOwner.layer == 1) {
                                ((BattleUnit) this.scriptOwner).statusTimers[5] = (short) this.power;
                            } else {
                                ((Monster) this.scriptOwner).statusTimers[5] = 250;
                            }
                        }
                        break;
                    case 13:
                        if (this.isLastFrame()) {
                            if (this.scriptOwner.layer == 1) {
                                ((BattleUnit) this.scriptOwner).statusTimers[6] = (short) this.power;
                            } else {
                                ((Monster) this.scriptOwner).statusTimers[6] = 250;
                            }
                        }
                        break;
                    case 14:
                        if (this.isLastFrame()) {
                            if (this.scriptOwner.layer == 1) {
                                ((BattleUnit) this.scriptOwner).statusTimers[9] = (short) this.power;
                            } else {
                                ((Monster) this.scriptOwner).statusTimers[9] = 250;
                            }
                        }
                        break;
                    case 15:
                        // On the last frame, sets owner timers 0 through 10 to 0.
                        if (isLastFrame()) {
                            if (scriptOwner.layer == 1) {
                                BattleUnit owner = (BattleUnit) scriptOwner;
                                for (int i = 0; i < 11; ++i) {
                                    owner.statusTimers[i] = 0;
                                }
                            } else {
                                monster = (Monster) this.scriptOwner;

                                for (int i = 0; i < 11; ++i) {
                                    monster.statusTimers[i] = 0;
                                }
                            }
                        }
                        break;
                    case 16:
                        // The two owner types use different slots and lengths: BattleUnit timer 10
                        // gets 250, and Monster timer 8 gets 500.
                        if (isLastFrame()) {
                            if (this.scriptOwner.layer == 1) {
                                ((BattleUnit) this.scriptOwner).statusTimers[10] = 250;
                            } else {
                                ((Monster) this.scriptOwner).statusTimers[8] = 500;
                            }
                        }
                        break;
                }
                // Every default-layer case that does not return reaches the shared last-frame
                // check below.
                break;
            case 4:
                switch (this.priority) {
                    case 0:
                        // Passes -5 in place of power and requests a shake each tick.
                        GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, -5, this.attackStat, -1, this.canHit,
                            (this.layer << 8) | this.priority, true);
                        GameScreen.shakeRequested = true;
                        break;
                    case 1:
                        // The owner is cast without a check, so this case needs a BattleUnit
                        // owner. The sprite orbits only while that unit has unitType 1 and is
                        // enraged.
                        unit = (BattleUnit) this.scriptOwner;
                        if (unit.unitType == 1 && unit.enraged) {
                            // Circles the owner in 12 steps; the radius shrinks while the rage timer runs down
                            ++this.direction;
                            if (this.direction >= 12) {
                                this.direction = 0;
                            }

                            int x = this.scriptOwner.getPosX();
                            int y = this.scriptOwner.getPosY();
                            // Scale 16 means full size, used when rageTimer is 0.
                            int scale = 16;
                            if (unit.rageTimer != 0) {
                                if (unit.rageTimer < 4) {
                                    this.setSequence(null);
                                    this.target = null;
                                    return false;
                                }

                                // While rageTimer runs, scale is rageTimer - 4, so the ring
                                // shrinks as the timer falls. For example, rageTimer 20 gives 16
                                // (full size) and 12 gives 8, so case 0 becomes x + 16. Below 4
                                // the sprite ends before scale could reach 0 or below.
                                scale = 16 - (20 - unit.rageTimer);
                            }

                            // Each case is one of 12 points on an ellipse 32 wide and 24 tall in
                            // half-extents, stepping counterclockwise on screen, where y grows
                            // downward. Multiplying before dividing keeps precision. For example,
                            // with scale 8, case 1 gives x + 24 * 8 / 16 = x + 12 and y - 6 * 8 /
                            // 16 = y - 3.
                            switch (this.direction) {
                                case 0:
                                    x += 32 * scale / 16;
                                    break;
                                case 1:
                                    x += 24 * scale / 16;
                                    y -= 6 * scale / 16;
                                    break;
                                case 2:
                                    x += 8 * scale / 16;
                                    y -= 18 * scale / 16;
                                    break;
                                case 3:
                                    y -= 24 * scale / 16;
                                    break;
                                case 4:
                                    x -= 8 * scale / 16;
                                    y -= 18 * scale / 16;
                                    break;
                                case 5:
                                    x -= 24 * scale / 16;
                                    y -= 6 * scale / 16;
                                    break;
                                case 6:
                                    x -= 32 * scale / 16;
                                    break;
                                case 7:
                                    x -= 24 * scale / 16;
                                    y += 6 * scale / 16;
                                    break;
                                case 8:
                                    x -= 8 * scale / 16;
                                    y += 18 * scale / 16;
                                    break;
                                case 9:
                                    y += 24 * scale / 16;
                                    break;
                                case 10:
                                    x += 8 * scale / 16;
                                    y += 18 * scale / 16;
                                    break;
                                case 11:
                                    x += 24 * scale / 16;
                                    y += 6 * scale / 16;
                            }

                            // Returning true here skips the last-frame check, so an orbiting
                            // sprite ends only through the two exits that clear it.
                            this.setPosition(x, y);
                            return true;
                        }

                        // Reached once the owner is no longer enraged or has another unitType.
                        this.setSequence(null);
                        this.target = null;
                        return false;
                    case 2:
                        // A 20-tick lifetime: tick 21 ends the sprite whatever its frame.
                        if (this.tickCount > 20) {
                            this.setSequence(null);
                            this.target = null;
                            return false;
                        }

                        // Moves in a straight line of drift in x and speed in y per tick. It
                        // attacks only while power is positive, and it returns true so the
                        // animation never ends it early.
                        this.posX += this.drift;
                        this.posY += this.speed;
                        if (this.power > 0) {
                            GameScreen.attackAll(this.scriptOwner, frameData, this.direction, this.posX, this.posY, this.power, this.attackStat, -1, this.canHit,
                                (this.layer << 8) | this.priority, true);
                        }

                        return true;
                    case 3:
                        unit = (BattleUnit) this.scriptOwner;
                        // While the owner is an enraged BattleUnit of unitType 2, the sprite
                        // follows it 2 pixels below its position, as attachTo places it. Otherwise
                        // it ends.
                        if (unit.unitType == 2 && unit.enraged) {
                            this.setPosition(this.scriptOwner.getPosX(), this.scriptOwner.getPosY() + 2);
                            return true;
                        }

                        this.setSequence(null);
                        this.target = null;
                        return false;

                    case 4:
                        // Cases 4, 5 and 6 form a chain. When case 4's frame finishes, the sprite
                        // takes index 4 and moves on to case 5 on the next tick.
                        if (this.isLastFrame()) {
                            this.setIndexFull(4, true, false);
                            this.priority = 5;
                        }
                        break;
                    case 5:
                        // Case 5 waits as long as power stays positive. Once it does not, it
                        // switches to frame 5 and priority 6, which has no case here, and clears
                        // sealSpawned.
                        if (this.power > 0) {
                            return true;
                        }

                        this.selectFrame(5);
                        this.priority = 6;
                        GameScreen.sealSpawned = false;
                        break;
                    case 7:
                        // Frame 0 plays out, then frame 1 is chosen when the owner's priority is 9
                        // and frame 2 otherwise. Later frames attack with the owner's
                        // baseStats[7].
                        if (this.currentIndex == 0) {
                            if (this.isLastFrame()) {
                                if (this.scriptOwner.priority == 9) {
                                    this.selectFrame(1);
                                } else {
                                    this.selectFrame(2);
                                }
                            }
                        } else {
                            monster = (Monster) this.scriptOwner;
                            // Here the tag is the owner's packed layer and priority shifted 8 more
                            // bits. For example, an owner at layer 2 with priority 9 gives (512 |
                            // 9) << 8 = 133376. The return value of attackAll is ignored.
                            if (GameScreen.attackAll(monster, frameData, this.direction, this.posX, this.posY, -5, monster.baseStats[7], -1, this.canHit,
                                (monster.layer << 8 | monster.priority) << 8, true)) {
                                ;
                            }
                        }
                        break;
                    case 8:
                        // frameData is filled a second time after advanceStep has moved the
                        // sprite. The owner is cast to Monster, so this case needs a Monster
                        // owner.
                        this.advanceStep();
                        this.appendFrameData(frameData);
                        monster = (Monster) this.scriptOwner;
                        // The player and ally checks run only when the owner's statusTimers[4] hit on
                        // everything failed or statusTimers[4] is not positive, and, on stages 2 and 5,
                        // when the hit on escort did not return 0. Past tick 20 the sprite goes
                        // straight to the last-frame check.
                        if ((monster.statusTimers[4] <= 0
                            || !GameScreen.attackAll(monster, frameData, this.direction, this.posX, this.posY, -1, monster.baseStats[7], -1, true,
                                (monster.layer << 8 | monster.priority) << 8, true))
                            && ((GameScreen.state.typeId != 5 && GameScreen.state.typeId != 2)
                            || GameScreen.attackTarget(this.scriptOwner, GameScreen.escort, frameData, this.direction, this.posX, this.posY, -1, monster.baseStats[7],
                                -1, false, -1, true) != 0)) {
                            // Past tick 20, control breaks to the last-frame check, so the sprite
                            // may end there.
                            if (this.tickCount > 20) {
                                break;
                            } else if (BattleMenuScreen.linkedBattle) {
                                // linkMenu.startMode decides whether the player or the ally is tested
                                // first. The sprite lingers only when both calls return 2. Without
                                // BattleMenuScreen.linkedBattle, only the player is tested.
                                if (GameCanvas.linkMenu.startMode == 0) {
                                    if (GameScreen.attackTarget(this.scriptOwner, GameScreen.player, frameData, this.direction, this.posX, this.posY, -1,
                                            monster.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) == 2
                                        && GameScreen.attackTarget(this.scriptOwner, GameScreen.ally, frameData, this.direction, this.posX, this.posY, -1,
                                            monster.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) == 2) {
                                        return true;
                                    }
                                } else if (GameScreen.attackTarget(this.scriptOwner, GameScreen.ally, frameData, this.direction, this.posX, this.posY, -1,
                                        monster.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) == 2
                                    && GameScreen.attackTarget(this.scriptOwner, GameScreen.player, frameData, this.direction, this.posX, this.posY, -1,
                                        monster.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) == 2) {
                                    return true;
                                }
                            } else if (GameScreen.attackTarget(this.scriptOwner, GameScreen.player, frameData, this.direction, this.posX, this.posY, -1,
                                    monster.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) == 2
                                && this.tickCount <= 20) {
                                return true;
                            }
                        }
                        break;

                    case 9:
                        // Moves each tick. On the last frame it switches to priority 10 with frame
                        // 3 and returns true, so that tick does not end the sprite.
                        this.advanceStep();
                        if (this.isLastFrame()) {
                            this.priority = 10;
                            this.selectFrame(3);
                            return true;
                        }
                        break;
                    case 10:
                        // Case 10 has no early return, so every tick reaches the last-frame check.
                        // Nothing in this method clears hitMask.
                        this.appendFrameData(frameData);
                        Monster owner = (Monster) this.scriptOwner;
                        // hitMask bits record which targets case 10 has already reached: 2 for
                        // player, 4 for ally and 8 for escort. Each target is therefore hit at
                        // most once while the bit stays set.
                        if (owner.statusTimers[4] > 0) {
                            // While the owner's statusTimers[4] is positive, attackAll runs every
                            // tick, whatever the hitMask bits.
                            GameScreen.attackAll(owner, frameData, this.direction, this.posX, this.posY, -1, owner.baseStats[7], -1, true,
                                (owner.layer << 8 | owner.priority) << 8, true);
                        }

                        // The escort is tested only when GameScreen.state.typeId is 5 or 2.
                        if (GameScreen.state.typeId == 5 || GameScreen.state.typeId == 2) {
                            // For escort, a result of 0 counts as reached. For player and ally,
                            // any result other than 2 counts as reached.
                            if ((owner.hitMask & 8) == 0 && GameScreen.attackTarget(this.scriptOwner, GameScreen.escort, frameData, this.direction, this.posX,
                                    this.posY, -1, owner.baseStats[7], -1, false, -1, true) == 0) {
                                owner.hitMask |= 8;
                            }
                        }

                        // In a linked battle, linkMenu.startMode picks whether the player or the
                        // ally is tested first. Otherwise only the player is tested.
                        if (BattleMenuScreen.linkedBattle) {
                            if (GameCanvas.linkMenu.startMode == 0) {
                                if ((owner.hitMask & 2) == 0 && GameScreen.attackTarget(this.scriptOwner, GameScreen.player, frameData, this.direction, this.posX,
                                        this.posY, -1, owner.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) != 2) {
                                    owner.hitMask |= 2;
                                }

                                if ((owner.hitMask & 4) == 0 && GameScreen.attackTarget(this.scriptOwner, GameScreen.ally, frameData, this.direction, this.posX,
                                        this.posY, -1, owner.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) != 2) {
                                    owner.hitMask |= 4;
                                }
                            } else {
                                if ((owner.hitMask & 4) == 0 && GameScreen.attackTarget(this.scriptOwner, GameScreen.ally, frameData, this.direction, this.posX,
                                        this.posY, -1, owner.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) != 2) {
                                    owner.hitMask |= 4;
                                }

                                if ((owner.hitMask & 2) == 0 && GameScreen.attackTarget(this.scriptOwner, GameScreen.player, frameData, this.direction, this.posX,
                                        this.posY, -1, owner.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) != 2) {
                                    owner.hitMask |= 2;
                                }
                            }
                        } else if ((owner.hitMask & 2) == 0 && GameScreen.attackTarget(this.scriptOwner, GameScreen.player, frameData, this.direction, this.posX,
                                this.posY, -1, owner.baseStats[7], -1, true, (this.layer << 8) | this.priority, true) != 2) {
                            owner.hitMask |= 2;
                        }
                        break;
                }
                break;
        }

        // Shared ending for every branch that breaks instead of returning.
        if (this.isLastFrame()) {
            // Only layer-5 sprites with an owner reach this. On priority 5 they set shakeTimer
            // from the BattleUnit owner's slowTimer, or 150 for any other owner, and select
            // weather 1. On priority 2 they use poisonTimer and weather 3.
            if (this.scriptOwner != null && this.layer == 5) {
                if (this.priority == 5) {
                    if (this.scriptOwner.layer == 1) {
                        GameScreen.shakeTimer = ((BattleUnit) this.scriptOwner).slowTimer;
                    } else {
                        GameScreen.shakeTimer = 150;
                    }

                    GameScreen.setWeather(1);
                }

                if (this.priority == 2) {
                    if (this.scriptOwner.layer == 1) {
                        GameScreen.shakeTimer = ((BattleUnit) this.scriptOwner).poisonTimer;
                    } else {
                        GameScreen.shakeTimer = 150;
                    }

                    GameScreen.setWeather(3);
                }
            }

            // Clearing the sequence and target before returning false marks the sprite as
            // finished.
            this.setSequence(null);
            this.target = null;
            return false;
        }

        return true;
    }

    // Moves one step along the current direction; an axis without an offset moves by the drift value
    public void advanceStep() {
        // DIR_OFFSETS holds an x,y pair per direction, with x at direction * 2. For example, a
        // pair (1, 0) with speed 3 and drift 2 moves x by 3 and y by 2. direction must stay within
        // the table.
        if (DIR_OFFSETS[direction * 2] == 0) {
            this.posX += this.drift;
        } else {
            this.posX += DIR_OFFSETS[direction * 2] * this.speed;
        }

        if (DIR_OFFSETS[direction * 2 + 1] == 0) {
            this.posY += this.drift;
        } else {
            this.posY += DIR_OFFSETS[direction * 2 + 1] * this.speed;
        }

    }
}
