/*
 * Runs a party-controlled battle character. Each tick, takeTurn first calls tickEffects, which
 * runs the timers, periodic heals and damage, and cooldowns. It then handles reaction poses,
 * skill-slot keys, automatic potions, the rage action, walking, dashing and the attack combo. The
 * type 1 constructor keeps equipment, HP and MP for three characters in arrays indexed by
 * unitType, while baseStats describes whichever type rebuildStats last handled. spawn with
 * loadSprites set creates cooldowns and resets statusTimers and the combat state, and takeTurn and
 * tickEffects index cooldowns, so spawn has to come first. rebuildStats turns each type's
 * equipment block into techFlags and baseStats through collectBonuses, getDamage and applyBonuses;
 * chaseTarget, onTouch, onNear and paint cover movement toward a target, map edges, pickups and
 * overlay drawing.
 */
import javax.microedition.lcdui.Graphics;

public class BattleUnit extends Character {
    /**
     * Row used in animFrames, spawnData, unitStats, hp and mp for the character on the field (0, 1
     * or 2); spawn sets it.
     */
    short unitType;
    int lastAction;
    /**
     * Second sheet that spawn loads from mag7.bin for type 0 or ef<type>.bin otherwise; the
     * constructor creates it only in the type 1 branch.
     */
    SpriteSheet effects;
    /**
     * Kept in step with body poses 0-2 at the end of takeTurn and drawn by paint; both skip it
     * while it has no sequence.
     */
    Sprite overlay;
    /**
     * Ticks in which pressing lastDir again counts as a dash; refilled to 5 while any direction
     * bit is held and counted down in tickEffects.
     */
    byte dashWindow;
    /**
     * Direction held on an earlier tick, or -1 after confusion or a rage start so that no dash can
     * match.
     */
    byte lastDir;
    boolean dashing;
    /**
     * Rises by one per dashing tick up to 8; tickEffects lowers it by one on other ticks and drops
     * it to 0 once under 5, so after a full dash it stays usable at 7, 6 and 5 for three ticks.
     */
    byte chargeLevel;
    /**
     * Set while an attack, charge or rage action owns the unit; skill keys, rage start and free
     * walking wait for it to clear.
     */
    boolean busy;
    /**
     * Set when type 0 starts its charged attack in pose 7; the end of that animation hands over to
     * recoverTime.
     */
    boolean charging;
    /**
     * Recovery ticks after a charged attack; while above zero tickEffects holds the frame, and
     * reaching zero clears busy.
     */
    byte recoverTime;
    boolean leavingArea;
    /**
     * Byte meter filled by addRage and capped at 100, where enraged is set.
     */
    byte rage;
    /**
     * A full meter lets key 0x80 start the rage action, and type 0 combo finishers spend 10 rage
     * per shot.
     */
    boolean enraged;
    /**
     * Ticks left in the rage action; reaching zero clears rage, enraged and raging in takeTurn.
     */
    short rageTimer;
    boolean raging;
    /**
     * Counted down in tickEffects; set at rage start and to 10 when a reaction pose ends outside
     * state typeId -1.
     */
    short shieldTimer;
    /**
     * Attack steps taken, masked to 0-15 in takeTurn.
     */
    byte comboCount;
    /**
     * Wind-up ticks of pose 4 before startSkill runs: 8, or 30 for skills 2, 5, 8 and 11 in an
     * ordinary battle.
     */
    byte waitTimer;
    /**
     * Remaining cast ticks; a new skill can start only at zero, and skillMax keeps the full length
     * until then.
     */
    int skillTimer;
    int skillMax;
    /**
     * Set once a skill has been accepted and paid; while set, no cost is looked up and no other
     * skill starts.
     */
    boolean ready;
    byte iconIndex;
    /**
     * Skill chosen on a key press and read by startSkill, or -1 when none.
     */
    short pendingSkill;
    /**
     * Lingering effects started by skills 5, 2 and 8 in startSkill; tickEffects counts them down
     * and heals or strikes at fixed intervals.
     */
    short slowTimer;
    short poisonTimer;
    short echoTimer;
    /**
     * Scratch stats that loadStats fills from spawnData before applyBonuses writes baseStats.
     */
    short[] rawStats = new short[5];
    int nextLevelXp;
    /**
     * Equipment slot 0-2 that last lost wear after a reaction pose; the next search starts after
     * it.
     */
    int laneIndex;
    byte tier;

    // per character type: last pose per direction, two special frames, first frame of the rage animation
    static byte[][] animFrames = { { 8, 29, 30, 27 }, { 6, 22, 23, 21 }, { 7, 25, 26, 24 } };

    // per character type data handed to loadStats
    static byte[][] spawnData;

    /**
     * Level shared by all three types; it feeds loadStats and nextLevelXp.
     */
    byte rank;
    int selectedIndex;
    /**
     * One 65-short block per type: five slots of 13 shorts. Short 0 above zero marks a filled
     * slot, shorts 1 and 2 feed getDamage and getDelay, and shorts 3-12 hold five tag/value pairs.
     */
    short[][] unitStats;
    /**
     * Levels of the 17 skills, shared by the three types; updateSkillCosts derives cooldownMax and
     * cost from them.
     */
    byte[] skillLevels;
    /**
     * Remaining cooldown per type and skill; tickEffects counts down all three rows every tick.
     */
    short[][] cooldowns;
    short[] cooldownMax;
    short[] cost;
    /**
     * Current HP and MP per type; the non-party constructor makes only hp[0].
     */
    int[] hp;
    int[] mp;
    /**
     * Six hot-key slots for key bits 0x100-0x2000: a skill id below 17, an item id above 17, or a
     * negative value for empty.
     */
    short[] skillSlots;
    /**
     * Bonus totals per tag from collectBonuses; entry 35 is instead a bitmask of slots that carry
     * tag 2344.
     */
    short[] techFlags;
    /**
     * Chooses a flat bonus in applyBonuses; value 24 also gives the faster walk in takeTurn.
     */
    byte skinId;
    /**
     * Unlock flags: 36 and 39-51 add stat bonuses in applyBonuses, and 37 raises the level passed
     * to loadStats by 5.
     */
    boolean[] techUnlocked;
    /**
     * Edge index (0 bottom, 1 top, 2 left, 3 right) of the edge sprite last touched in onTouch.
     */
    byte facing;
    boolean enabled;

    /**
     * Type 1 builds the three-character party with empty equipment; any other type gets only
     * hp[0], so the per-type arrays that takeTurn, spawn and rebuildStats use stay null for it.
     */
    public BattleUnit(TileMap map, byte type) {
        super(map, type);
        if (type == 1) {
            rank = 1;
            selectedIndex = 0;
            tier = 1;
            unitStats = new short[3][65];
            skillLevels = new byte[17];
            cooldownMax = new short[17];
            cost = new short[17];
            hp = new int[3];
            mp = new int[3];
            skillSlots = new short[6];
            // Short 0 of every slot starts at -1, so collectBonuses, getDamage and the lane search
            // in takeTurn treat each slot as empty.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    unitStats[i][j * 13] = -1; // sentinel marker
                }
            }
            techUnlocked = new boolean[64];
            effects = new SpriteSheet();
            overlay = new Sprite();
            commandCode = -1;
        } else {
            hp = new int[1];
        }
    }

    /**
     * Key bits 1, 2, 4 and 8 give directions 1, 0, 2 and 3, 0x10 attacks, 0x80 starts rage, and
     * 0x100-0x2000 pick skill slots 0-5; heldKeys has the same layout. The method returns early
     * while disabled, in a reaction pose or in the pose 4 wind-up.
     */
    public void takeTurn(int keys, int heldKeys, Sprite[] obstacles) {
        // Records the start position so that lastX and lastY refer to this tick's starting point
        // for the dash trail.
        savePosition();
        if (tickEffects()) {
            return;
        }
        if (statusTimers[4] != 0) {
            // confusion: reverse the directions and swap the two skill key groups
            int dirBits = 0;
            if ((keys & 1) != 0) {
                dirBits |= 2;
            } else if ((keys & 2) != 0) {
                dirBits |= 1;
            }
            if ((keys & 4) != 0) {
                dirBits |= 8;
            } else if ((keys & 8) != 0) {
                dirBits |= 4;
            }
            // Only direction and slot bits survive, so attack and rage keys do nothing while
            // confused. Example: keys 0x101 gives dirBits 2 and combined 0x102, and the swap moves
            // 0x100 to 0x800, so slot 3 fires and the unit turns to direction 0.
            int combined = dirBits | keys & 0x3f00;
            keys = combined & ~0x3f00 | (combined & 0x700) << 3 | (combined & 0x3800) >> 3;
            lastDir = -1;
        }
        // acted falls to 0 when no direction is pressed, an attack was handled or rage ended; the
        // tick then goes to the busy/idle branch instead of walking.
        int acted = 1;
        int pose = getPose();
        // Poses 3, 11 and 12 are reaction poses: they cancel recovery and rage and skip all key
        // handling for the tick.
        if (pose == 3 || pose == 11 || pose == 12) {
            recoverTime = 0;
            rageTimer = 0;
            busy = false;
            // On the last frame, pose 12 holds and the others consult commandCode as packed
            // fields: bits 16-19 a group, 8-15 a sub-code, 0-3 a variant, 20-23 a direction, and
            // bit 24 a flag.
            if (isLastFrame()) {
                if (pose == 12) {
                    return;
                }
                if (GameScreen.state.typeId != -1) {
                    shieldTimer = 10;
                }
                switch (commandCode >> 16 & 0xf) {
                    case 1: {
                        switch (commandCode >> 8 & 0xff) {
                            case 0:
                                if (pose == 3 && (commandCode & 0x1000000) != 0) {
                                    setIndexFull(animFrames[unitType][1], false, false);
                                    return;
                                }
                                break;
                        }
                        break;
                    }
                    case 4: {
                        switch (commandCode >> 8 & 0xff) {
                            case 2:
                                setIndexFull(animFrames[unitType][1], false, false);
                                return;
                        }
                        break;
                    }
                    default: {
                        // Finds the next slot among 0-2 after laneIndex whose shorts 0 and 2 are
                        // both positive, and takes 12 from short 2 unless techFlags[35] marks it.
                        // Stats are rebuilt only when getDelay changes band, e.g. 380 to 368 moves
                        // from delay 1 to 2 and halves that slot's getDamage.
                        for (int step = 0; step < 3; step++) {
                            if (unitStats[unitType][(step + laneIndex + 1) % 3 * 13] > 0
                                    && unitStats[unitType][(step + laneIndex + 1) % 3 * 13 + 2] > 0) {
                                laneIndex = (step + laneIndex + 1) % 3;
                                if ((techFlags[35] & 1 << laneIndex) == 0) {
                                    int before = getDelay(unitStats[unitType], laneIndex);
                                    unitStats[unitType][laneIndex * 13 + 2] -= 12;
                                    if (getDelay(unitStats[unitType], laneIndex) != before) {
                                        rebuildStats(unitType);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {
                // Mid-animation, pose 3 slides along commandCode's direction or backward by 4, 8
                // or 12, and pose 11 slides back by 4; direction ^ 1 is the opposite of the
                // facing.
                if (pose == 3) {
                    switch (commandCode >> 16 & 0xf) {
                        case 1: {
                            switch (commandCode >> 8 & 0xff) {
                                case 0: {
                                    switch (commandCode & 0xf) {
                                        case 5:
                                        case 6:
                                            break;
                                        case 7:
                                            walk(commandCode >> 20 & 0xf, 4, obstacles, true);
                                            return;
                                        case 8:
                                            setIndexFull(animFrames[unitType][1], false, false);
                                            break;
                                        default:
                                            return;
                                    }
                                    walk(commandCode >> 20 & 0xf, 3, obstacles, true);
                                    break;
                                }
                                case 1: {
                                    switch (commandCode & 0xf) {
                                        case 5:
                                        case 6:
                                            walk(commandCode >> 20 & 0xf, 3, obstacles, true);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 5:
                            switch (commandCode >> 8 & 0xff) {
                                case 1:
                                    walk(direction ^ 1, 4, obstacles, true);
                                    break;
                                case 9:
                                    walk(direction ^ 1, 8, obstacles, true);
                                    GameCanvas.busy = true;
                                    break;
                                case 10:
                                    walk(direction ^ 1, 12, obstacles, true);
                                    GameCanvas.busy = true;
                            }
                            break;
                        case 7:
                            switch (commandCode >> 8 & 0xff) {
                                case 3:
                                case 4:
                                    setIndexFull(animFrames[unitType][1], false, false);
                            }
                            break;
                    }
                } else if (pose == 11) {
                    walk(direction ^ 1, 4, obstacles, true);
                }
                // Returning here keeps reaction poses from taking any input until their last
                // frame.
                return;
            }
        } else if (pose == 4) {
            if (waitTimer > 0) {
                waitTimer--;
            }
            if (waitTimer == 0 && isLastFrame()) {
                setIndex(0, true);
                startSkill(0);
            }
            return;
        }
        if (keys >= 256 && !busy) {
            busy = false;
            int slot = -1;
            if ((keys & 0x100) != 0) {
                slot = 0;
            } else if ((keys & 0x200) != 0) {
                slot = 1;
            } else if ((keys & 0x400) != 0) {
                slot = 2;
            } else if ((keys & 0x800) != 0) {
                slot = 3;
            } else if ((keys & 0x1000) != 0) {
                slot = 4;
            } else if ((keys & 0x2000) != 0) {
                slot = 5;
            }
            if (skillSlots[slot] >= 0) {
                short skill = skillSlots[slot];
                // This local shadows the cost field and stays 0 for items or while ready is set.
                short cost = 0;
                // Skill ids below 17 are skills with a cost and cooldown; ids above 17 are treated
                // as items put in a slot and are used up via GameScreen.applyItem.
                if (skill < 17 && !ready) {
                    pendingSkill = -1;
                    iconIndex = skillLevels[skill];
                    cost = this.cost[skill];
                }
                // A skill starts only when off cooldown, no other cast is running, nothing is
                // waiting to fire (ready) and no seal has spawned.
                if (skill < 17 && cooldowns[unitType][skill] == 0 && skillTimer == 0 && !ready && !GameScreen.sealSpawned) {
                    if (mp[unitType] >= cost) {
                        // Skills 0, 4, 6, 7 and 9 need an enemy within 150 from findTarget;
                        // without one the press does nothing, except for skill 9, which still goes
                        // ahead.
                        switch (skill) {
                            case 0:
                            case 4:
                            case 6:
                            case 7:
                            case 9:
                                target = GameScreen.findTarget(this, 150, true);
                                if (target == null && skill != 9) {
                                    break;
                                }
                                pendingSkill = skill;
                                break;
                            default:
                                pendingSkill = skill;
                                break;
                        }
                        // Skills 0-2 are refused while GameScreen.lastState is 1.
                        if (pendingSkill <= 2 && GameScreen.lastState == 1) {
                            pendingSkill = -1;
                        }
                        // A positive techFlags[32] locks skills 12, 13, 14 and 16 and shows a
                        // message; skill 15 stays usable.
                        if (techFlags[32] > 0 && pendingSkill >= 12 && pendingSkill != 15) {
                            pendingSkill = -1;
                            GameScreen.addMessage(GameCanvas.sprites.pages[131]);
                        }
                        // MP and cooldown are charged only after every check passes; the unit then
                        // enters pose 4 with ready set.
                        if (pendingSkill != -1) {
                            mp[unitType] -= cost;
                            cooldowns[unitType][skill] = cooldownMax[skill];
                            if (pendingSkill != 2 && pendingSkill != 5 && pendingSkill != 8 && pendingSkill != 11) {
                                waitTimer = 8;
                            } else if (BattleMenuScreen.linkedBattle || GameScreen.state.typeId == -1) {
                                waitTimer = 8;
                            } else {
                                waitTimer = 30;
                            }
                            setIndex(4, true);
                            ready = true;
                            return;
                        }
                    } else if (this == GameScreen.player) {
                        GameScreen.addMessage(GameCanvas.sprites.pages[130]);
                    }
                } else if (skill > 17 && GameScreen.applyItem(skill, this, -1)) {
                    skillSlots[slot] = -1;
                }
            }
        }
        // Auto-use of potions is off after the story, without a camera, or when the threshold
        // autoPotionPercent is zero or below.
        if (BattleMenuScreen.linkedBattle || GameScreen.state.typeId == -1 || GameCanvas.autoPotionPercent <= 0) {
            // no auto-item usage
        } else {
            // autoPotionPercent is used here as a percent threshold: at 30 with a max HP of 500, a
            // heal item is used once HP falls below 150.
            if (hp[unitType] < baseStats[0] * GameCanvas.autoPotionPercent / 100) {
                // The inventory is scanned in order and the first listed HP item is used, one per
                // tick; 8197 and 8203 count here too.
                int found = 0;
                for (int idx = 0; idx < GameCanvas.itemCount && found == 0; idx++) {
                    switch (GameCanvas.itemIds2[idx]) {
                        case 2048:
                        case 2049:
                        case 8192:
                        case 8193:
                        case 8194:
                        case 8195:
                        case 8197:
                        case 8196:
                        case 8203:
                            GameScreen.applyItem(GameCanvas.itemIds2[idx], this, idx);
                            found = 1;
                            break;
                    }
                }
            }
            // The index of the latest 8197 seen is kept and used only when the scan finds no
            // listed MP item; 8203 counts as an MP item as well.
            if (mp[unitType] < baseStats[1] * GameCanvas.autoPotionPercent / 100) {
                int found = 0;
                int fallback = -1;
                for (int idx2 = 0; idx2 < GameCanvas.itemCount && found == 0; idx2++) {
                    switch (GameCanvas.itemIds2[idx2]) {
                        case 2050:
                        case 2051:
                        case 8198:
                        case 8199:
                        case 8200:
                        case 8201:
                        case 8202:
                        case 8203:
                            GameScreen.applyItem(GameCanvas.itemIds2[idx2], this, idx2);
                            found = 1;
                            break;
                        case 8197:
                            fallback = idx2;
                            break;
                    }
                }
                if (found == 0 && fallback >= 0) {
                    GameScreen.applyItem(GameCanvas.itemIds2[fallback], this, fallback);
                }
            }
        }
        // rageTimer counts the rage action; at zero the unit leaves rage and, for type 2, heals
        // itself and a nearby partner by half their max HP.
        if (rageTimer > 0) {
            rageTimer--;
            busy = true;
            if (rageTimer == 0) {
                busy = false;
                // acted 0 makes the tick on which rage ends an idle one, so the unit does not walk
                // on it.
                acted = 0;
                raging = false;
                rage = 0;
                enraged = false;
                if (unitType == 2) {
                    if (GameScreen.state.typeId != -1) {
                        BattleUnit partner;
                        if (this == GameScreen.ally) {
                            partner = GameScreen.player;
                        } else {
                            partner = GameScreen.ally;
                        }
                        // Partner and escort are reached only within a Manhattan distance of 160;
                        // each healed unit also gets statusTimers 5 and 6 set to 250.
                        if (Math.abs(partner.getPosX() - getPosX())
                                + Math.abs(partner.getPosY() - getPosY()) < 160) {
                            partner.hp[partner.unitType] += partner.baseStats[0] / 2;
                            GameScreen.addEffect(4, partner.baseStats[0] / 2, 0, partner.getPosX(), partner.getPosY() - 32);
                            if (partner.hp[partner.unitType] > partner.baseStats[0]) {
                                partner.hp[partner.unitType] = partner.baseStats[0];
                            }
                            partner.statusTimers[5] = 250;
                            partner.statusTimers[6] = 250;
                        }
                    }
                    hp[unitType] += baseStats[0] / 2;
                    GameScreen.addEffect(4, baseStats[0] / 2, 0, getPosX(), getPosY() - 32);
                    if (hp[unitType] > baseStats[0]) {
                        hp[unitType] = baseStats[0];
                    }
                    statusTimers[5] = 250;
                    statusTimers[6] = 250;
                    // In state typeId 2 an escort within 160 also gains a tenth of
                    // state.shortValues[0] in hp[0].
                    if (GameScreen.state.typeId == 2) {
                        BattleUnit escort = GameScreen.escort;
                        if (Math.abs(escort.getPosX() - getPosX())
                                + Math.abs(escort.getPosY() - getPosY()) < 160) {
                            escort.hp[0] += GameScreen.state.shortValues[0] / 10;
                            GameScreen.addEffect(4, GameScreen.state.shortValues[0] / 10, 0, escort.getPosX(), escort.getPosY() - 32);
                        }
                    }
                }
            } else if (unitType == 0) {
                // Type 0 drains rage down to rageTimer, so the meter empties along with the
                // action; the rage animation starts once at 11 ticks left and then loops the frame
                // after it.
                if (rage > rageTimer) {
                    rage--;
                }
                if (rageTimer == 11) {
                    setIndexFull(animFrames[unitType][3], false, true);
                } else if (isLastFrame()) {
                    setIndexFull(animFrames[unitType][3] + 1, true, false);
                }
            } else if (unitType == 1 && rageTimer == 1) {
                // burst in eight directions around the unit
                GameScreen.spawnEnemy(this, 2, true, posX, posY,
                        0, (baseStats[2] + baseStats[4]) / 2, 0, 16, 0, 0);
                // All eight calls carry (baseStats[2] + baseStats[4]) / 2 and differ only in the
                // index 0-7 and the offset pair, which goes round the unit.
                GameScreen.spawnEnemy(this, 2, true, posX, posY,
                        1, (baseStats[2] + baseStats[4]) / 2, 0, 12, -12, 0);
                GameScreen.spawnEnemy(this, 2, true, posX, posY,
                        2, (baseStats[2] + baseStats[4]) / 2, 0, 0, -16, 0);
                GameScreen.spawnEnemy(this, 2, true, posX, posY,
                        3, (baseStats[2] + baseStats[4]) / 2, 0, -12, -12, 0);
                GameScreen.spawnEnemy(this, 2, true, posX, posY,
                        4, (baseStats[2] + baseStats[4]) / 2, 0, -16, 0, 0);
                GameScreen.spawnEnemy(this, 2, true, posX, posY,
                        5, (baseStats[2] + baseStats[4]) / 2, 0, -12, 12, 0);
                GameScreen.spawnEnemy(this, 2, true, posX, posY,
                        6, (baseStats[2] + baseStats[4]) / 2, 0, 0, 16, 0);
                GameScreen.spawnEnemy(this, 2, true, posX, posY,
                        7, (baseStats[2] + baseStats[4]) / 2, 0, 12, 12, 0);
            }
        }
        // Rage starts only when enraged and not busy. Type 0 gets 100 ticks with an equal
        // shieldTimer, type 1 gets 20 ticks with a shieldTimer of 60, and type 2 gets 50 with 50.
        if ((keys & 0x80) != 0 && enraged && !busy && !raging) {
            dashing = false;
            busy = true;
            selectFrame(animFrames[unitType][3]);
            raging = true;
            if (unitType == 0) {
                rageTimer = 100;
                shieldTimer = rageTimer;
            } else if (unitType == 1) {
                rageTimer = 20;
                shieldTimer = 60;
            } else {
                rageTimer = 50;
                shieldTimer = rageTimer;
            }
            lastDir = -1;
        } else if ((keys & 0x10) == 0 && (heldKeys & 0x10) == 0 || raging) {
            if (!busy && recoverTime == 0 || raging) {
                // When several directions are pressed, the earlier test wins.
                if ((keys & 4) != 0) {
                    direction = 2;
                } else if ((keys & 8) != 0) {
                    direction = 3;
                } else if ((keys & 1) != 0) {
                    direction = 1;
                } else if ((keys & 2) != 0) {
                    direction = 0;
                } else {
                    acted = 0;
                    dashing = false;
                }
                if (acted != 0) {
                    // Direction 2 is drawn mirrored, matching setIndex.
                    if (direction == 2) {
                        setTransform(1);
                    } else {
                        setTransform(0);
                    }
                    // Pressing the same direction again within dashWindow ticks (5 after a
                    // release) starts a dash.
                    if (dashWindow > 0 && lastDir == direction) {
                        dashing = true;
                    }
                }
                // lastDir and dashWindow are refreshed from heldKeys after the dash test, so the
                // test compares against a direction held on earlier ticks; rage leaves both
                // untouched.
                if (!raging) {
                    if ((heldKeys & 4) != 0) {
                        lastDir = 2;
                    } else if ((heldKeys & 8) != 0) {
                        lastDir = 3;
                    } else if ((heldKeys & 1) != 0) {
                        lastDir = 1;
                    } else if ((heldKeys & 2) != 0) {
                        lastDir = 0;
                    }
                    if ((heldKeys & 0xf) != 0) {
                        dashWindow = 5;
                        dashing = false;
                    }
                }
            }
        } else {
            // Attack branch. A charge of 5 or more is spent here: type 0 switches to charged pose
            // 7, and other types simply lose the charge.
            if (chargeLevel >= 5) {
                chargeLevel = 0;
                if (unitType == 0) {
                    setIndex(7, false);
                    charging = true;
                    comboCount++;
                }
                dashing = false;
            } else if (recoverTime == 0) {
                // Poses 5 up to one below animFrames[type][0] form the combo chain, and each
                // finished step moves to the next frame. The last pose, animFrames[type][0], may
                // restart from pose 5 only once it has ended, and no step starts during a charged
                // attack.
                if (pose >= 5 && pose <= animFrames[unitType][0] - 1 && !charging) {
                    if (isLastFrame()) {
                        selectFrame(currentIndex + 1);
                        comboCount++;
                    }
                } else if (!charging
                        && (pose != animFrames[unitType][0]
                        || pose == animFrames[unitType][0]
                        && isLastFrame())) {
                    setIndex(5, false);
                    comboCount++;
                }
            }
            // busy makes the branch below run this attack to its end on later ticks.
            busy = true;
            acted = 0;
            comboCount &= 0xf;
        }
        // Handles ticks without walking: finishing a busy action or returning to idle. A raging
        // type 0 skips it because its rage animation runs from the rageTimer block.
        if ((acted == 0 || busy) && !(raging && unitType == 0)) {
            if (busy && !raging) {
                if (recoverTime == 0) {
                    if (unitType == 0) {
                        int animPose = getPose();
                        // Type 0 moves during attack frames: 4 per tick in pose 6 while charging
                        // or in pose 8 frames 3-6, and in pose 7 a shrinking 7 - frameIndex (6 at
                        // frame 1, 1 at frame 6).
                        if (animPose == 6 && charging
                                || animPose == 8 && frameIndex > 2 && frameIndex < 7) {
                            walk(direction, 4, obstacles, true);
                        } else if (animPose == 7 && frameIndex > 0) {
                            walk(direction, 7 - frameIndex, obstacles, true);
                        }
                        // An enraged type 0 fires at frame 7 of its last combo pose and pays 10
                        // rage per shot; enraged ends once rage reaches 0 or below.
                        if (enraged && animPose == animFrames[unitType][0] && frameIndex == 7) {
                            rage -= 10;
                            GameScreen.spawnEnemy(this, 0, false, posX, posY, direction, baseStats[2], 0, 0, 0, 0);
                            if (rage <= 0) {
                                enraged = false;
                            }
                        }
                    }
                    // A charged attack ends in 6 ticks of recoverTime, which keep busy set until
                    // tickEffects clears it; a normal attack frees the unit at once.
                    if (isLastFrame()) {
                        if (charging) {
                            charging = false;
                            recoverTime = 6;
                        } else {
                            busy = false;
                        }
                    }
                }
            } else if (!raging) {
                setIndex(0, true);
            }
        } else {
            // Step length: base 4, or 8 when dashing, scaled by 15/10 with techFlags[34] or skin
            // 24 and halved while statusTimers[2] runs. A dash with the bonus gives 8 * 15 / 10 =
            // 12, and a slowed plain walk gives 4 * 10 / 20 = 2.
            int range = (dashing ? 8 : 4) * (10 + (techFlags[34] == 0 && skinId != 24 ? 0 : 5)) / (statusTimers[2] != 0 ? 20 : 10);
            if (raging) {
                range = 1;
            }
            walk(direction, range, obstacles, true);
            if (dashing) {
                setIndex(2, true);
                // Every other tick of GameScreen.counter a trail is spawned behind the starting
                // point, 8 back along x and 4 along y.
                if (GameScreen.counter % 2 == 0) {
                    GameScreen.spawnBullet(0, false, lastX + DIR_OFFSETS[direction * 2] * -8, lastY + DIR_OFFSETS[direction * 2 + 1] * -4, direction);
                }
                if (chargeLevel < 8) {
                    chargeLevel++;
                }
            } else if (!raging) {
                setIndex(1, true);
            }
        }
        if (overlay != null && overlay.getSequence() != null) {
            overlay.advance();
            int spritePose = getPose();
            // Body poses 0-2 map to overlay frames 3 * direction + pose, with direction 3 sharing
            // direction 2's frames and only direction 2 mirrored; other poses show frame 9 without
            // looping.
            if (spritePose <= 2) {
                if (direction == 3) {
                    overlay.setIndexFull(6 + spritePose, true, false);
                } else {
                    overlay.setIndexFull(3 * direction + spritePose, true, false);
                }
                if (direction == 2) {
                    overlay.setTransform(1);
                } else {
                    overlay.setTransform(0);
                }
                overlay.setPosition(posX, posY);
            } else {
                overlay.setIndexFull(9, false, false);
            }
        }
    }

    // steps toward the given unit, trying another direction when blocked
    public void chaseTarget(BattleUnit target, Sprite[] obstacles) {
        // The distances are taken before stepping, so a step that raises the Manhattan distance
        // can be undone.
        int distX = Math.abs(posX - target.getPosX());
        int distY = Math.abs(posY - target.getPosY());
        advance();
        // Frames above 5 are non-walking animations; the unit waits for them to end, then goes to
        // frame 9 if hp[0] is 0 or below. Frame 9 itself holds.
        if (currentIndex > 5) {
            if (isLastFrame() && currentIndex != 9) {
                if (hp[0] <= 0) {
                    setIndexFull(9, false, true);
                    return;
                }
            } else {
                return;
            }
        }
        // Within 24 it stops and faces the target with frames 0-2; direction 3 reuses frame 2 and
        // is mirrored at the end.
        if (distX + distY < 24) {
            if (direction == 3) {
                setIndexFull(2, true, false);
            } else {
                setIndexFull(direction, true, false);
            }
        } else {
            savePosition();
            // A true result from walk counts as a completed step. The current heading is tried
            // first; if that ends farther away, the unit goes back and tries directionTo's
            // direction, restoring the first step when that is blocked.
            int step = 2;
            byte dir = directionTo(target);
            if (walk(direction, step, obstacles, true)) {
                if (Math.abs(posX - target.getPosX()) + Math.abs(posY - target.getPosY()) > distX + distY) {
                    posX = lastX;
                    posY = lastY;
                    if (walk(dir, step, obstacles, true)) {
                        direction = dir;
                    } else {
                        posX = lastX + DIR_OFFSETS[direction * 2] * step;
                        posY = lastY + DIR_OFFSETS[direction * 2 + 1] * step;
                    }
                }
            } else if (dir == direction) {
                if ((direction & 2) != 0) {
                    if (posY > target.getPosY()) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                } else if (posX > target.getPosX()) {
                    direction = 2;
                } else {
                    direction = 3;
                }
                savePosition();
                if (!walk(direction, step, obstacles, true)) {
                    direction ^= 1;
                }
                posX = lastX;
                posY = lastY;
            } else {
                posX = lastX;
                posY = lastY;
                if (walk(dir, step, obstacles, true)) {
                    direction = dir;
                } else {
                    if ((dir & 2) != 0) {
                        if (posY > target.getPosY()) {
                            direction = 1;
                        } else {
                            direction = 0;
                        }
                    } else if (posX > target.getPosX()) {
                        direction = 2;
                    } else {
                        direction = 3;
                    }
                    if (dir == direction) {
                        direction ^= 1;
                    } else {
                        direction = dir;
                    }
                }
            }
            // Walking frames are 3-5; directions 2 and 3 both use frame 5, and here direction 3 is
            // the mirrored one.
            if (direction == 3) {
                setIndexFull(5, true, false);
            } else {
                setIndexFull(3 + direction, true, false);
            }
        }
        if (direction == 3) {
            setTransform(1);
        } else {
            setTransform(0);
        }
    }

    public void clearTargets() {
        // Resets only the edge flag that onTouch sets.
        leavingArea = false;
    }

    // leaving the map through one of its edges
    public void onTouch(Sprite sprite) {
        // Leaving is refused while activeSlots2 is false for the current area, and only the player
        // is told why.
        if (!GameScreen.activeSlots2[TileMap.currentArea]) {
            if (this == GameScreen.player) {
                GameScreen.addMessage(GameCanvas.sprites.pages[126]);
            }
            return;
        }
        // The touched sprite's position picks the edge: y 40 is the top, map height minus
        // gateOffsets[3] the bottom, -gateOffsets[0] the left and map width minus gateOffsets[1]
        // the right. The next area comes from adjacency at that edge's index, which facing also
        // records; a sprite matching none changes nothing.
        if (sprite.getPosY() == 40) {
            leavingArea = true;
            TileMap.nextArea = GameScreen.adjacency[GameScreen.nodeGroup[TileMap.currentArea]][1];
            facing = 1;
        } else if (sprite.getPosY() == map.pixelHeight - GameScreen.gateOffsets[3]) {
            leavingArea = true;
            TileMap.nextArea = GameScreen.adjacency[GameScreen.nodeGroup[TileMap.currentArea]][0];
            facing = 0;
        } else if (sprite.getPosX() == -GameScreen.gateOffsets[0]) {
            leavingArea = true;
            TileMap.nextArea = GameScreen.adjacency[GameScreen.nodeGroup[TileMap.currentArea]][2];
            facing = 2;
        } else if (sprite.getPosX() == map.pixelWidth - GameScreen.gateOffsets[1]) {
            leavingArea = true;
            TileMap.nextArea = GameScreen.adjacency[GameScreen.nodeGroup[TileMap.currentArea]][3];
            facing = 3;
        }
    }

    // things we can pick up on the map

    public void onNear(Sprite sprite) {
        // Only the player collects. A frame 7 sprite holds gold whose amount is the low 15 bits of
        // priority; other sprites hold an item id there.
        if (this != GameScreen.player) {
            return;
        }
        if (sprite.currentIndex == 7) {
            GameCanvas.gold += sprite.priority & 0x7fff;
            GameScreen.addMessage(TextPageRenderer.concat(
                    GameCanvas.sprites.pages[158],
                    TextPageRenderer.prefixWithCode(
                            TextPageRenderer.prependNumber(sprite.priority & 0x7fff, GameCanvas.sprites.pages[255]),
                            5)));
            // Frame 8 with priority 74 marks a collected pickup; the item branch ends the same
            // way.
            sprite.selectFrame(8);
            sprite.priority = 74;
        } else {
            short itemId = (short) (sprite.priority & 0x7fff);
            if (GameScreen.addItem(itemId, this, 1)) {
                GameScreen.addMessage(TextPageRenderer.concat(GameCanvas.sprites.pages[158],
                        TextPageRenderer.prefixWithCode(GameCanvas.itemNames.pages[GameCanvas.readShortAt(GameCanvas.dataBytes, GameCanvas.lookupItemIndex(itemId) + 2)], GameCanvas.itemNameColor)));
                sprite.selectFrame(8);
                sprite.priority = 74;
            } else {
                GameScreen.addMessage(GameCanvas.sprites.pages[124]);
            }
        }
    }

    /**
     * Each direction owns a row of animFrames[type][0] + 1 frames; direction 3 reuses row 2, and
     * direction 2 is mirrored. Example: type 0 (rows of 9) facing 1 with pose 5 gives frame 14.
     */
    public void setIndex(int idx, boolean looping) {
        if (direction == 3) {
            setIndexFull((animFrames[unitType][0] + 1) * 2 + idx, looping, false);
        } else {
            setIndexFull((animFrames[unitType][0] + 1) * direction + idx, looping, false);
        }
        if (direction == 2) {
            setTransform(1);
        } else {
            setTransform(0);
        }
    }

    /**
     * Reverses setIndex. The special frames animFrames[type][2] and [1] lie above the rage start
     * [3], so they are tested first and give 12 and 11; frames from [3] up give 10, and others
     * reduce to their place in the row (type 0 frame 14 gives 14 % 9 = 5).
     */
    public int getPose() {
        if (currentIndex == animFrames[unitType][2]) {
            return 12;
        }
        if (currentIndex == animFrames[unitType][1]) {
            return 11;
        }
        if (currentIndex >= animFrames[unitType][3]) {
            return 10;
        }
        return currentIndex % (animFrames[unitType][0] + 1);
    }

    /**
     * cost and cooldownMax change only when this runs; spawn calls it when loading sprites. Skills
     * 2, 5, 8, 11 and 16 share 420 - 20 * level ticks and 50 + 50 * level MP. Skill 1 at level 3
     * costs 12 + 8 + 12 = 32, and skill 3 at level 4 costs 5 doubled three times, 40.
     */
    public void updateSkillCosts() {
        cooldownMax[0] = (short) (33 - skillLevels[0] * 3);
        cost[0] = (short) (5 * skillLevels[0]);
        cooldownMax[1] = (short) (84 - skillLevels[1] * 4);
        cost[1] = 12;
        for (int i = 1; i < skillLevels[1]; i++) {
            cost[1] += 4 + 4 * i;
        }
        cooldownMax[2] = (short) (420 - skillLevels[2] * 20);
        cost[2] = (short) (50 + skillLevels[2] * 50);
        cooldownMax[3] = (short) (55 - skillLevels[3] * 5);
        cost[3] = 5;
        for (int i = 1; i < skillLevels[3]; i++) {
            cost[3] *= 2;
        }
        cooldownMax[4] = (short) (68 - skillLevels[4] * 4);
        cost[4] = (short) (5 + skillLevels[4] * 5);
        cooldownMax[5] = (short) (420 - skillLevels[5] * 20);
        cost[5] = (short) (50 + skillLevels[5] * 50);
        cooldownMax[6] = (short) (21 - skillLevels[6] * 3);
        cost[6] = (short) (8 * skillLevels[6]);
        cooldownMax[7] = (short) (46 - skillLevels[7] * 6);
        cost[7] = (short) (10 * skillLevels[7]);
        cooldownMax[8] = (short) (420 - skillLevels[8] * 20);
        cost[8] = (short) (50 + skillLevels[8] * 50);
        cooldownMax[9] = (short) (68 - skillLevels[9] * 4);
        cost[9] = (short) (9 * skillLevels[9]);
        cooldownMax[10] = (short) (170 - skillLevels[10] * 10);
        cost[10] = (short) (12 * skillLevels[10]);
        cooldownMax[11] = (short) (420 - skillLevels[11] * 20);
        cost[11] = (short) (50 + skillLevels[11] * 50);
        cooldownMax[12] = 400;
        cost[12] = (short) (skillLevels[12] * 10);
        cooldownMax[13] = 400;
        cost[13] = (short) (skillLevels[13] * 10);
        cooldownMax[14] = 400;
        cost[14] = (short) (30 + skillLevels[14] * 30);
        cooldownMax[15] = (short) (52 - skillLevels[15] * 4);
        cost[15] = (short) (35 - skillLevels[15] * 5);
        cooldownMax[16] = (short) (420 - skillLevels[16] * 20);
        cost[16] = (short) (50 + skillLevels[16] * 50);
    }

    // ticks status timers, periodic heals and damage, and cooldowns.
    // returns true while a disabling status is active.
    public boolean tickEffects() {
        boolean changed = false;
        // Each status effect tests its timer before the shared countdown below, so a timer of 250
        // fires at 250, 225, down to 25. Status 0 takes 1/40 of max HP every 10 ticks but never
        // below 1 HP.
        if (statusTimers[0] != 0 && hp[unitType] > 0 && statusTimers[0] % 10 == 0) {
            hp[unitType] -= baseStats[0] / 40;
            GameScreen.addEffect(0, baseStats[0] / 40, 0, getPosX(), getPosY() - 24);
            if (hp[unitType] <= 0) {
                hp[unitType] = 1;
            }
        }
        if (statusTimers[8] != 0 && statusTimers[8] % 25 == 0) {
            hp[unitType] += baseStats[0] / 20;
            GameScreen.addEffect(4, baseStats[0] / 20, 0, getPosX(), getPosY() - 32);
            if (hp[unitType] > baseStats[0]) {
                hp[unitType] = baseStats[0];
            }
        }
        // Example: baseStats[4] of 30 and skill 16 at level 2 heal (135 + 80) * 23 / 500 = 9.
        if (statusTimers[10] != 0 && statusTimers[10] % 25 == 0) {
            int heal = (135 + (baseStats[4] - 10) * 4) * (skillLevels[16] * 3 + 17) / 500;
            hp[unitType] += heal;
            GameScreen.addEffect(4, heal, 0, getPosX(), getPosY() - 32);
            if (hp[unitType] > baseStats[0]) {
                hp[unitType] = baseStats[0];
            }
        }
        // These skill timers count down before testing, so they also fire on reaching 0. Example:
        // baseStats[4] of 30 with skill 3 at level 2 heals 215 * 5 / 240 = 4.
        if (slowTimer != 0) {
            slowTimer--;
            if (GameScreen.lastState == 1 && slowTimer % 20 == 0) {
                int heal = (135 + (baseStats[4] - 10) * 4) * (skillLevels[3] + 3) / 240;
                hp[unitType] += heal;
                GameScreen.addEffect(4, heal, 0, getPosX(), getPosY() - 32);
                if (hp[unitType] > baseStats[0]) {
                    hp[unitType] = baseStats[0];
                }
            }
        }
        if (poisonTimer != 0) {
            poisonTimer--;
            // Example: baseStats[4] of 20 with skill 2 at level 1 gives 32 * 8 * 5 / 256 = 5,
            // passed to attackAll every 25 ticks.
            if (GameScreen.lastState == 3 && poisonTimer % 25 == 0) {
                GameScreen.attackAll(this, null, 0, 0, 0,
                        (baseStats[4] + 12) * (skillLevels[2] + 7) * 5 / 256, 0, 0, true, 1282, true);
            }
        }
        if (echoTimer != 0) {
            echoTimer--;
            // Skill 8 at level 2 sets echoTimer to 140, which fires at 120, 100, down to 0, so
            // seven times against a target within 100.
            if (GameScreen.lastState == 1 && echoTimer % 20 == 0) {
                Character hitTarget = GameScreen.findTarget(this, 100, false);
                if (hitTarget != null) {
                    spawnEffects(GameScreen.actors2, 6, skillLevels[6], baseStats[4], hitTarget, this, 1, 1);
                }
            }
        }
        for (int idx = 0; idx < 11; idx++) {
            if (statusTimers[idx] != 0) {
                statusTimers[idx]--;
            }
        }
        // Statuses 1 and 3 disable a living unit; 1 also forces pose 3, while 3 freezes the
        // current frame because advance is skipped below.
        if (statusTimers[1] != 0 || statusTimers[3] != 0) {
            if (hp[unitType] > 0) {
                if (statusTimers[1] != 0) {
                    setIndex(3, true);
                }
                changed = true;
            }
        }
        if (dashWindow > 0) {
            dashWindow--;
        }
        if (shieldTimer > 0) {
            shieldTimer--;
        }
        if (chargeLevel > 0 && !dashing) {
            chargeLevel--;
            if (chargeLevel < 5) {
                chargeLevel = 0;
            }
        }
        // Cooldowns of all three types run down, including characters not on the field.
        for (int idx = 0; idx < 3; idx++) {
            for (int idx2 = 0; idx2 < 17; idx2++) {
                if (cooldowns[idx][idx2] > 0) {
                    cooldowns[idx][idx2]--;
                }
            }
        }
        if (skillTimer > 0) {
            skillTimer--;
            if (skillTimer == 0) {
                skillMax = 0;
            }
        }
        // While recoverTime runs, the frame is held; at zero busy clears and the idle pose returns
        // unless the unit is disabled.
        if (recoverTime > 0) {
            recoverTime--;
            if (recoverTime == 0) {
                busy = false;
                if (!changed) {
                    setIndex(0, true);
                }
            }
        } else if (!changed || statusTimers[1] != 0) {
            advance();
        }
        updateAnimation(statusTimers);
        return changed;
    }

    // starts the casting of a pending skill/spell.
    // sets skillTimer to the cast duration
    public void startSkill(int extraTicks) {
        // Case 5 falls through into case 1 and shares its 35-tick cast after setting slowTimer. A
        // pendingSkill outside 0-16 leaves skillTimer as it was before extraTicks is added.
        switch (pendingSkill) {
            case 0:
                skillTimer = 16;
                break;
            case 5:
                slowTimer = (short) (100 + skillLevels[5] * 20);
            case 1:
                skillTimer = 35;
                break;
            case 2:
                skillTimer = 60;
                poisonTimer = (short) (75 + skillLevels[2] * 25);
                break;
            case 3:
            case 4:
                skillTimer = 10;
                break;
            case 6:
            case 7:
                skillTimer = 5;
                break;
            case 8:
                skillTimer = 35;
                // In lastState 1, skill 8 becomes a long cast with echoTimer 10 ticks shorter. In
                // a linked battle the bullet's last argument tells the player (0) from the other
                // unit (1).
                if (GameScreen.lastState == 1) {
                    skillTimer = 110 + skillLevels[8] * 20;
                    echoTimer = (short) (skillTimer - 10);
                    if (BattleMenuScreen.linkedBattle) {
                        if (this == GameScreen.player) {
                            GameScreen.spawnBullet(6, true, posX, posY + 1, 0);
                        } else {
                            GameScreen.spawnBullet(6, true, posX, posY + 1, 1);
                        }
                    } else {
                        GameScreen.spawnBullet(6, true, posX, posY + 1, 0);
                    }
                }
                break;
            case 9:
                skillTimer = 30;
                break;
            case 10:
                skillTimer = 40;
                break;
            case 11:
                skillTimer = 100;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                skillTimer = 40;
                break;
            case 16:
                skillTimer = 50;
                break;
        }
        // extraTicks extends the cast; skillMax keeps the full length.
        skillTimer += extraTicks;
        skillMax = skillTimer;
    }

    // aggregate stat bonus table.
    // scans up to 5 equipment slots, each 13 shorts wide starting
    // at offset i*13, and sums their bonuses per tag.

    public short[] collectBonuses(short[] unitData) {
        // totals has 55 entries, so tags run from 2309 to 2363; tag 2344 would land on entry 35,
        // which is used instead as a bitmask of the slots holding it. Only slot 4 reads short 1 as
        // a tag with short 2 as its value; slots 0-3 keep those for getDamage and getDelay.
        // Example: tag 2312 with value 7 in two slots gives totals[3] = 14.
        short[] totals = new short[55];
        for (int i = 0; i < 5; i++) {
            if (unitData[i * 13] > 0) {
                if (i == 4 && unitData[i * 13 + 1] > 0) {
                    totals[unitData[i * 13 + 1] - 2309] += unitData[i * 13 + 2];
                }
                if (unitData[i * 13 + 3] > 0) {
                    if (unitData[i * 13 + 3] == 2344) {
                        totals[35] |= 1 << i;
                    } else {
                        totals[unitData[i * 13 + 3] - 2309] += unitData[i * 13 + 4];
                    }
                }
                if (unitData[i * 13 + 5] > 0) {
                    if (unitData[i * 13 + 5] == 2344) {
                        totals[35] |= 1 << i;
                    } else {
                        totals[unitData[i * 13 + 5] - 2309] += unitData[i * 13 + 6];
                    }
                }
                if (unitData[i * 13 + 7] > 0) {
                    if (unitData[i * 13 + 7] == 2344) {
                        totals[35] |= 1 << i;
                    } else {
                        totals[unitData[i * 13 + 7] - 2309] += unitData[i * 13 + 8];
                    }
                }
                if (unitData[i * 13 + 9] > 0) {
                    if (unitData[i * 13 + 9] == 2344) {
                        totals[35] |= 1 << i;
                    } else {
                        totals[unitData[i * 13 + 9] - 2309] += unitData[i * 13 + 10];
                    }
                }
                if (unitData[i * 13 + 11] > 0) {
                    if (unitData[i * 13 + 11] == 2344) {
                        totals[35] |= 1 << i;
                    } else {
                        totals[unitData[i * 13 + 11] - 2309] += unitData[i * 13 + 12];
                    }
                }
            }
        }
        return totals;
    }

    // sets up the given character type, optionally loading its graphics and resetting its state.

    public void spawn(int type, int hpValue, int mpValue, boolean loadSprites) {
        // Loading sprites also resets the combat state and creates cooldowns and statusTimers;
        // without it only unitType, stats, the level threshold and HP/MP change. -1 for hpValue or
        // mpValue fills to the new maximum.
        unitType = (short) type;
        if (loadSprites) {
            SpriteSheet sheet = new SpriteSheet();
            byte[] bs;
            if (type == 2) {
                // Type 2 reads its sheet through the int-prefixed reader, and the other types
                // through the short-prefixed one.
                bs = GameScreen.game.readIntPrefixedResource("/p_a2.bin");
            } else {
                bs = GameScreen.game.readShortPrefixedResource(new StringBuffer().append("/p_a").append(type).append(".bin").toString());
            }
            sheet.load(bs, 0);
            setSequence(sheet);
            if (type == 0) {
                effects.load(GameScreen.game.readShortPrefixedResource("/mag7.bin"), 0);
            } else {
                effects.load(GameScreen.game.readShortPrefixedResource(new StringBuffer().append("/ef").append(type).append(".bin").toString()), 0);
            }
            GameScreen.game.stateImages[4] = GameCanvas.loadImage(new StringBuffer().append("/state").append(type + 4).append(".png").toString());
            lastAction = -1;
            rage = 0;
            enraged = false;
            ready = false;
            waitTimer = 0;
            skillTimer = 0;
            skillMax = 0;
            pendingSkill = -1;
            slowTimer = 0;
            poisonTimer = 0;
            echoTimer = 0;
            cooldowns = new short[3][17];
            statusTimers = new short[11];
            updateSkillCosts();
            setIndex(0, true);
            setTransform(0);
            busy = false;
            raging = false;
            rageTimer = 0;
            shieldTimer = rageTimer;
            lastDir = -1;
        }
        // Integer math: rank 1 gives 61 / 6 + 60 = 70, and rank 5 gives 1625 / 6 + 300 = 570.
        nextLevelXp = (60 + rank) * rank * rank / 6 + 60 * rank;
        rebuildStats(type);
        if (hpValue == -1) {
            hp[type] = baseStats[0];
        } else {
            hp[type] = hpValue;
        }
        if (mpValue == -1) {
            mp[type] = baseStats[1];
        } else {
            mp[type] = mpValue;
        }
    }

    /**
     * techFlags is recomputed before applyBonuses, which reads it; baseStats is a single array, so
     * afterward it describes the type passed in. tags is cleared after every rebuild.
     */
    public void rebuildStats(int type) {
        techFlags = collectBonuses(unitStats[type]);
        int rankLevel = rank;
        if (techUnlocked[37]) {
            rankLevel += 5;
        }
        loadStats(rawStats, rankLevel, spawnData[type]);
        applyBonuses(rawStats, baseStats, rankLevel, techFlags, unitStats[type], type);
        tags = null;
    }

    /**
     * Script 30 is loaded when GameCanvas.active is set, saveFlags[0] is 0 and event flag 20 is
     * not set. All three types are then recomputed at the new rank, which refills each one's HP
     * and MP; the fielded type goes last so that the shared baseStats and techFlags match it
     * afterward.
     */
    public void levelUp() {
        rank++;
        if (GameCanvas.active && GameCanvas.saveFlags[0] == 0 && !GameScreen.game.eventFlags[20]) {
            GameScreen.loadScript(30);
            GameScreen.game.lastChoice = 22;
        }
        int currentType = unitType;
        for (int i = 0; i < 3; i++) {
            if (i != currentType) {
                spawn(i, -1, -1, false);
            }
        }
        spawn(currentType, -1, -1, false);
    }

    public void applyBonuses(short[] raw, int[] out, int base, short[] bonusBuf, short[] unitData, int group) {
        // computeStats receives the slot 3 damage and the sum of slots 0-2 from getDamage. The
        // switch then adds flat skinId bonuses, e.g. skin 13 adds 400 to out[0] and 80 to out[2].
        super.computeStats(raw, out, base, bonusBuf, 0,
                getDamage(unitData, 3), getDamage(unitData, 0) + getDamage(unitData, 1) + getDamage(unitData, 2), 0, 200, 0, 0);
        switch (skinId) {
            case 5:
                out[2] += 40;
                break;
            case 6:
                out[0] += 200;
                break;
            case 7:
                out[4] += 20;
                break;
            case 9:
                out[2] += 60;
                break;
            case 10:
                out[0] += 300;
                break;
            case 11:
                out[4] += 30;
                break;
            case 13:
                out[2] += 80;
                out[0] += 400;
                break;
            case 14:
                out[0] += 400;
                out[4] += 40;
                break;
            case 15:
                out[2] += 70;
                out[4] += 35;
                break;
            case 16:
                out[2] += 100;
                out[0] += 500;
                break;
            case 17:
                out[4] += 50;
                out[0] += 500;
                break;
            case 18:
                out[0] += 500;
                out[2] += 100;
                out[4] += 50;
                break;
            case 26:
                out[3] += 100;
                break;
            case 55:
                out[2] += 40;
                break;
            case 56:
                out[2] += 60;
                break;
            case 57:
                out[2] += 80;
                break;
            case 58:
                out[2] += 100;
                break;
            case 59:
                out[4] += 20;
                out[3] += 60;
                break;
            case 60:
                out[4] += 40;
                out[3] += 80;
                break;
            case 61:
                out[4] += 60;
                out[3] += 100;
                break;
            case 62:
                out[4] += 80;
                out[3] += 120;
                break;
            case 63:
                out[2] += 200;
                out[3] += 250;
                out[4] += 150;
                break;
        }
        if (techUnlocked[36]) {
            out[0] += 1000;
        }
        // group is the type being rebuilt. Each tier check is an else-if chain, so only the
        // highest unlocked tier counts: flags 40 and 41 together add 80, not 140.
        if (group == 0) {
            if (techUnlocked[41]) {
                out[2] += 80;
            } else if (techUnlocked[40]) {
                out[2] += 60;
            } else if (techUnlocked[39]) {
                out[2] += 40;
            }
        } else if (group == 1) {
            if (techUnlocked[44]) {
                out[4] += 60;
            } else if (techUnlocked[43]) {
                out[4] += 40;
            } else if (techUnlocked[42]) {
                out[4] += 20;
            }
        } else if (group == 2) {
            if (techUnlocked[47]) {
                out[2] += 40;
                out[4] += 30;
            } else if (techUnlocked[46]) {
                out[2] += 30;
                out[4] += 20;
            } else if (techUnlocked[45]) {
                out[2] += 20;
                out[4] += 10;
            }
        }
        if (techUnlocked[51]) {
            out[3] += 200;
        } else if (techUnlocked[50]) {
            out[3] += 150;
        } else if (techUnlocked[49]) {
            out[3] += 100;
        } else if (techUnlocked[48]) {
            out[3] += 50;
        }
    }

    /**
     * Turns short 2 of a slot into a divisor: 1500 at 0 or below, 4 under 150, 2 under 375, and 1
     * from 375 up.
     */
    public int getDelay(short[] unitData, int slot) {
        if (unitData[slot * 13 + 2] <= 0) {
            return 1500;
        }
        if (unitData[slot * 13 + 2] < 150) {
            return 4;
        }
        if (unitData[slot * 13 + 2] < 375) {
            return 2;
        }
        return 1;
    }

    /**
     * Example: short 1 of 90 and short 2 of 200 give 90 / 2 = 45; an empty slot, including the -1
     * sentinel, gives 0.
     */
    public int getDamage(short[] unitData, int slot) {
        if (unitData[slot * 13] > 0) {
            return unitData[slot * 13 + 1] / getDelay(unitData, slot);
        }
        return 0;
    }

    /**
     * Ignored while enraged, and nothing is added during the rage action. rage is a byte, so the
     * compound addition wraps: 95 + 40 stores -121, which the negative check also treats as full.
     */
    public void addRage(int amount) {
        if (enraged) {
            return;
        }
        if (rageTimer == 0) {
            rage += amount;
        }
        if (rage >= 100 || rage < 0) {
            rage = 100;
            // Script 48 is loaded when GameCanvas.active is set and event flag 38 is not set.
            if (rage == 100 && GameCanvas.active && !GameScreen.game.eventFlags[38]) {
                GameScreen.loadScript(48);
            }
            enraged = true;
            // On filling, type 1 spawns three objects around itself that carry baseStats[4], and
            // type 2 spawns one just below itself; type 0 spawns nothing here.
            if (unitType == 1) {
                GameScreen.spawnEnemy(this, 1, true, posX + 32, posY, 0, baseStats[4], 0, 0, 0, 0);
                GameScreen.spawnEnemy(this, 1, true, posX - 8, posY - 18, 4, baseStats[4], 0, 0, 0, 0);
                GameScreen.spawnEnemy(this, 1, true, posX - 8, posY + 18, 8, baseStats[4], 0, 0, 0, 0);
            } else if (unitType == 2) {
                GameScreen.spawnEnemy(this, 3, true, posX, posY + 2, 1, 0, 0, 0, 0, 0);
            }
        }
    }

    @Override
    void paint(Graphics graphics) {
        // With an overlay loaded, types 0 and 1 draw it first so the body covers it, and type 2
        // draws it last, on top; it shows only in poses 0-2.
        if (overlay == null || overlay.getSequence() == null) {
            super.paint(graphics);
        } else {
            int pose = getPose();
            if (unitType == 2) {
                super.paint(graphics);
                if (pose <= 2) {
                    overlay.paint(graphics);
                }
            } else {
                if (pose <= 2) {
                    overlay.paint(graphics);
                }
                super.paint(graphics);
            }
        }
    }
}
