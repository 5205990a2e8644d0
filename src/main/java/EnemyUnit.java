/**
 * Runs one enemy whose behaviour and numbers come from its unitStats row, chosen by priority:
 * setUp fills its stats from that row and the level, and decideAction picks and plays its
 * behaviour. decideAction branches on a state that chooseAction derives from the current animation
 * index. The idle state rolls for an attack, skill or summon, and stores actionCode, moveDelay,
 * range, target and targetFacing before starting index 14. States 14 to 17 play the following
 * frames and read those fields back when spawning effects. hitMask records which targets a swing
 * has already hit, setIndex and chooseAction keep facing-offset indices and states in step, and
 * ticks that no state claims fall through to tryMove.
 */
public class EnemyUnit extends Monster {
    /**
     * One row per priority value, indexed by unitStats[priority]; column 5 is read as the move
     * distance and column 6, masked with 0xFF, as the reach used for distance checks. Bytes above
     * 127 are stored negative, so -128 in column 6 means 128 and -96 means 160.
     */
    static byte[][] unitStats={
        {100,63,45,25,30,5,120,32,16,28,20},
        {100,63,45,25,30,5,120,32,16,28,20},
        {100,63,45,25,30,5,120,32,16,28,20},
        {-86, 75, 60, 10, 30, 3, 120, 40, 24, 36, 28},
        {-106, 80, 60, 10, 30, 4, -128, 40, 24, 36, 28},
        {-116, 75, 65, 20, 35, 5, -96, 40, 24, 36, 28},
        {-116, 65, 65, 33, 32, 4, -96, 40, 24, 36, 28},
        {-116, 68, 65, 30, 38, 4, -96, 40, 24, 36, 28},
        {-96, 75, 65, 25, 35, 5, -96, 40, 24, 36, 28},
        {-96, 70, 65, 30, 35, 4, -96, 40, 24, 36, 28},
    };
    public EnemyUnit(TileMap map,byte layer) {
        super(map,layer);
    }
    /**
     * Order matters: tier and priority must be set before loadStats and computeStats, which read
     * unitStats[priority] and the level.
     */
    public void setUp(short priority,byte level,byte facing){
        tier=level;
        this.priority=priority;
        this.direction=facing;
        // Speed grows linearly with the level; for example level 4 gives 4*25=100.
        speed=(short)(tier*25);
        loadStats(statTable,level,unitStats[priority]);
        // The game-state level is masked with 0xFF so a stored byte above 127 is read as its
        // unsigned value, as column 6 of unitStats is.
        computeStats(statTable,baseStats,level,null,GameScreen.state.level&0xFF,0,0,100,200,0,250);
        hp=baseStats[0];
        // Halves starting hp while flag 0 is clear; baseStats[0] keeps the full value, so the "hp
        // below a third" checks still use the full maximum.
        if (GameScreen.state.flagBytes[0]==0) hp/=2;
        commandCode=-1;
        // Eleven slots; decideAction reads slots 0..6 as active buffs and cooldown timers.
        statusTimers=new short[11];
        tags=null;
    }
    @Override
    public boolean decideAction(BattleUnit player,Sprite[] enemies,boolean firstPass) {
        // tickState runs first and can claim the whole tick; when it returns true nothing else
        // here runs, movement included.
        if (tickState(player,enemies,firstPass)) return true;
        // The move distance is the table's column 5, halved while statusTimers[2] is running; it
        // also sets the charge step in state 16 (moveDistance*2).
        int moveDistance=unitStats[priority][5];
        if (statusTimers[2]>0) moveDistance/=2;
        // dx and dy are absolute axis gaps, and every reach test below compares their sum, a
        // Manhattan distance, with a fraction of column 6.
        int dx=Math.abs(posX-player.getPosX());
        int dy=Math.abs(posY-player.getPosY());
        // Bit position in hitMask for this target, so one swing hits each of player, ally and
        // escort at most once. Any other target uses bit 0, which it shares with the attackAll
        // hit.
        int index=0;
        if (player==GameScreen.player) index=1;
        else if (player==GameScreen.ally) index=2;
        else if (player==GameScreen.escort) index=3;
        // chooseAction turns the animation index into a state: 0 picks an action, 2 runs a script,
        // 3 plays an attack, and 13 to 17 handle the later frames. Any other state, and any branch
        // that breaks out, ends in tryMove.
        switch(chooseAction()){
            case 0:
                // The cooldown left by an attack or a charge is spent here first, one per tick,
                // before any new action is considered.
                if (cooldown!=0){
                    cooldown--;
                    return true;
                }
                // Each branch that commits stores its choice in actionCode, range, target and
                // targetFacing and starts index 14; a nonzero moveDelay blocks the branches that
                // test it.
                switch (priority) {
                    case 0:
                    case 1:
                    case 2:
                        // Rows 0 to 2 all read 120 from column 6, so this band is a Manhattan
                        // distance above 40 and below 360.
                        if (moveDelay==0) {
                            if ((dx+dy<((unitStats[priority][6]&0xFF)*3))&&(dx+dy>(unitStats[priority][6]&0xFF)/3)){
                                boolean buffed=false;
                                // A nonzero timer in any of slots 0 to 4 counts as a buff, and the
                                // unit then casts action 15 on itself instead of attacking.
                                for (int i=0;i<5;i++) if (statusTimers[i]!=0){
                                    buffed=true;
                                    break;
                                }
                                if (buffed){
                                    selectFrame(14);
                                    actionCode=15;
                                    moveDelay=40;
                                    range=1;
                                    target=this;
                                    targetFacing=1;
                                    return true;
                                }
                                else if (GameScreen.isInReach(this, player, 120,false)){
                                    if (priority==0) {
                                        selectFrame(14);
                                        actionCode=6;
                                        moveDelay=30;
                                        range=(byte)(3+GameScreen.state.kind/2);
                                        target=player;
                                        targetFacing=direction;
                                        return true;
                                    }
                                    if (priority==1) {
                                        selectFrame(14);
                                        actionCode=9;
                                        moveDelay=50;
                                        range=(byte)(1+GameScreen.state.kind/2);
                                        target=player;
                                        targetFacing=direction;
                                        return true;
                                    }
                                    selectFrame(14);
                                    actionCode=0;
                                    moveDelay=40;
                                    range=(byte)(2+GameScreen.state.kind/2);
                                    target=player;
                                    targetFacing=direction;
                                    return true;
                                }else{
                                    // Out of reach, the unit casts 13 on itself when slot 6 is
                                    // idle, else 12 when slot 5 is idle; when both run nothing is
                                    // chosen and control falls through to tryMove.
                                    if (statusTimers[6]==0){
                                        selectFrame(14);
                                        actionCode=13;
                                        moveDelay=50;
                                        range=1;
                                        target=this;
                                        targetFacing=1;
                                        return true;
                                    }
                                    else if (statusTimers[5]==0){
                                        selectFrame(14);
                                        actionCode=12;
                                        moveDelay=50;
                                        range=1;
                                        target=this;
                                        targetFacing=1;
                                        return true;
                                    }
                                }
                            }else if (hp<(baseStats[0]/3)){
                                selectFrame(14);
                                actionCode=3;
                                moveDelay=50;
                                range=(byte)(3+GameScreen.state.kind/2);
                                target=this;
                                targetFacing=1;
                                return true;
                            }
                        }
                        break;
                    case 3:
                        // Priority 3 only starts its wind-up here, on a coin flip within reach
                        // 120; the rest of its sequence runs through states 14, 15, 16 and 17 in
                        // turn.
                        if ((dx+dy<((unitStats[priority][6]&0xFF)))&&(GameScreen.nextRandom(100)<50)){
                            selectFrame(14);
                            return true;
                        }
                        break;
                    case 4:
                    case 5:
                        // Trigger chance grows with kind: 23% at 0 and 50% at 9.
                        if ((dx+dy<((unitStats[priority][6]&0xFF)*3/4))&&(GameScreen.nextRandom(100)<(23+GameScreen.state.kind*3))) {
                            // Row 4 gives reach 128 and row 5 reach 160, so this close band ends
                            // at 96 or 120; hitMask is cleared so the new swing can hit every
                            // target again.
                            hitMask=0;
                            selectFrame(14);
                            if ((GameScreen.state.kind==9)) {
                                if (priority==4) {
                                    if (moveDelay==0){
                                        actionCode=11;
                                        moveDelay=125;
                                        // Only when kind is exactly 9: priority 4 casts skill
                                        // 11 at double baseStats[4] and blocks it for 125 ticks; while
                                        // that delay runs it may try a seal spawn instead.
                                        spawnEffects(GameScreen.actors2,11,5,baseStats[4]*2,this,this,1,25);
                                    }else if (GameScreen.nextRandom(100)<50){
                                        GameScreen.trySpawnSeal(getPosX(),getPosY(),0);
                                    }
                                }else if(GameScreen.nextRandom(100)<50){
                                    GameScreen.trySpawnSeal(getPosX(),getPosY(),0);
                                }
                            }
                            return true;
                        }else if (dx+dy<((unitStats[priority][6]&0xFF))){
                            hitMask=0;
                            direction=directionTo(player);
                            setIndex(16,false);
                            if ((priority==5)&&(moveDelay==0)) {
                                actionCode=7;
                                moveDelay=21;
                            }
                            return true;
                        }
                        break;
                    case 6:
                        // Skill casts need moveDelay at zero, and each cast sets it again. Here
                        // the chance is 35% at kind 0 and rises by 5% per level.
                        if ((moveDelay==0)&&(dx+dy<((unitStats[priority][6]&0xFF)*3/4))&&(GameScreen.nextRandom(100)<(35+GameScreen.state.kind*5))){
                            // The roll splits as follows: judge under 50 casts action 5 on itself;
                            // otherwise low health picks action 3; otherwise the target is
                            // attacked with 7 (judge 50 to 74) or 4 (75 and up) on a shorter delay
                            // of 45.
                            target=this;
                            targetFacing=1;
                            int judge=GameScreen.nextRandom(100);
                            moveDelay=75;
                            if (judge<50) {
                                actionCode=5;
                                range=(byte)(1+GameScreen.state.kind/2);
                            }else if (hp<(baseStats[0]/3)){
                                actionCode=3;
                                range=(byte)(6+GameScreen.state.kind/2);
                            }else{
                                moveDelay=45;
                                range=(byte)(2+GameScreen.state.kind/2);
                                target=player;
                                if (judge<75) {
                                    actionCode=7;
                                }else{
                                    actionCode=4;
                                }


                            }
                            selectFrame(14);
                            // For this priority, only kind 6 adds the seal roll.
                            if ((GameScreen.state.kind==6)&&(GameScreen.nextRandom(100)<50)) GameScreen.trySpawnSeal(getPosX(),getPosY(),0);
                            return true;
                        }
                        break;
                    case 7:
                        // The gates are the same as for priority 6, but the chance starts at 15%,
                        // so it is 40% at kind 5.
                        if ((moveDelay==0)&&(dx+dy<(unitStats[priority][6]&0xFF)*3/4)&&(GameScreen.nextRandom(100)<(15+GameScreen.state.kind*5))){
                            target=this;
                            targetFacing=1;
                            int judge=GameScreen.nextRandom(100);
                            moveDelay=75;
                            // Judge under 45 (45%), 45 to 79 (35%) and 80 and up (20%) pick three
                            // tiers, and lastState 1 swaps each for another action code. Only the
                            // last tier targets the player; the middle one stays on itself but
                            // faces the player.
                            if (judge<45) {
                                if (GameScreen.lastState==1) {
                                    actionCode=11;
                                    moveDelay=125;
                                }else{
                                    actionCode=2;
                                    moveDelay=100;
                                }
                                range=(byte)(1+GameScreen.state.kind/2);
                            }else if (judge<80) {
                                moveDelay=85;
                                targetFacing=directionTo(player);
                                if (GameScreen.lastState==1) actionCode=10;
                                else actionCode=1;
                                range=(byte)(2+GameScreen.state.kind/2);
                            }else{
                                target=player;
                                if (GameScreen.lastState==1) actionCode=9;
                                else actionCode=0;
                                range=(byte)(3+GameScreen.state.kind/2);
                            }
                            selectFrame(14);
                            if ((GameScreen.state.kind>6)&&(GameScreen.nextRandom(100)<30)) GameScreen.trySpawnSeal(getPosX(),getPosY(),0);
                            return true;
                        }
                        break;
                    case 8:
                    case 9:
                        // Rows 8 and 9 reach 160, so these casts need a distance below 96 (three
                        // fifths), and the summons below need one below 160.
                        if ((moveDelay==0)&&(dx+dy<(unitStats[priority][6]&0xFF)*3/5)&&(GameScreen.nextRandom(100)<(15+GameScreen.state.kind*5))){
                            target=this;
                            targetFacing=1;
                            int judge=GameScreen.nextRandom(100);
                            moveDelay=75;
                            // && binds tighter than ||, so action 10 is chosen either when the
                            // target is closer than 40 and judge is under 75, or on any judge
                            // under 20; in state 15, priorities 8 and 9 fire action 10 in all four
                            // directions.
                            if ((dx+dy<(unitStats[priority][6]&0xFF)/4)&&(judge<75) || (judge<20)) {
                                actionCode=10;
                                range=(byte)(3+GameScreen.state.kind/2);
                            }else if (judge<50) {
                                if (priority==8){
                                    actionCode=11;
                                    moveDelay=125;
                                }else
                                    actionCode=8;
                                range=(byte)(1+GameScreen.state.kind/2);
                            }
                            else if (judge<75) {
                                if (GameScreen.lastState==1){
                                    if (priority==8) actionCode=5;
                                    else {
                                        moveDelay=45;
                                        actionCode=7;
                                        target=player;
                                    }
                                    range=(byte)(2+GameScreen.state.kind/2);
                                }
                                else {
                                    moveDelay=90;
                                    actionCode=2;
                                    range=(byte)(1+GameScreen.state.kind/2);
                                }
                            }else if (hp<(baseStats[0]/3)){
                                actionCode=3;
                                range=(byte)(5+GameScreen.state.kind/2);
                            }else if (statusTimers[6]==0){
                                    actionCode=13;
                                    range=1;
                            }else if (statusTimers[5]==0) {
                                    actionCode=12;
                                    range=1;
                            }else if (GameScreen.lastState==1){
                                moveDelay=40;
                                if (priority==8) actionCode=4;
                                else actionCode=6;
                                range=(byte)(3+GameScreen.state.kind/2);
                                target=player;
                            }else {
                                actionCode=1;
                                range=(byte)(2+GameScreen.state.kind/2);
                            }
                            selectFrame(14);
                            return true;
                        }else if (dx+dy<((unitStats[priority][6]&0xFF))&&(GameScreen.nextRandom(100)<(24+GameScreen.state.kind*4))){
                            int judge=GameScreen.nextRandom(10);
                            int cutoff=6;
                            if (priority==8) cutoff=2;
                            if (judge<cutoff){
                                // diagonal lines of spawns
                                for (int index2=0;index2<4;index2++) {
                                    // (index2&2)-1 is -1 for 0 and 1 and +1 for 2 and 3, while
                                    // (index2&1)*2-1 alternates -1 and +1, so the four passes
                                    // cover all four diagonals. The three spawns sit 20, 40 and 60
                                    // pixels out on both axes, with last arguments 30, 35 and 40.
                                    GameScreen.spawnEnemy(this,7,false,posX+((index2&2)-1)*20,posY+(((index2&1)*2)-1)*20,1,baseStats[2],baseStats[7],0,0,30);
                                    GameScreen.spawnEnemy(this,7,false,posX+((index2&2)-1)*40,posY+(((index2&1)*2)-1)*40,1,baseStats[2],baseStats[7],0,0,35);
                                    GameScreen.spawnEnemy(this,7,false,posX+((index2&2)-1)*60,posY+(((index2&1)*2)-1)*60,1,baseStats[2],baseStats[7],0,0,40);
                                }
                            }else if (judge<8){
                                // straight lines along the four directions
                                for (int index2=0;index2<4;index2++) {
                                    // DIR_OFFSETS is read as an x,y pair per direction index,
                                    // giving spawns 30, 60 and 90 pixels out along each of the
                                    // four directions.
                                    GameScreen.spawnEnemy(this,7,false,posX+DIR_OFFSETS[index2*2]*30,posY+DIR_OFFSETS[index2*2+1]*30,1,baseStats[2],baseStats[7],0,0,30);
                                    GameScreen.spawnEnemy(this,7,false,posX+DIR_OFFSETS[index2*2]*60,posY+DIR_OFFSETS[index2*2+1]*60,1,baseStats[2],baseStats[7],0,0,35);
                                    GameScreen.spawnEnemy(this,7,false,posX+DIR_OFFSETS[index2*2]*90,posY+DIR_OFFSETS[index2*2+1]*90,1,baseStats[2],baseStats[7],0,0,40);
                                }
                                
                            }else {
                                // 5x5 grid with a random row pattern left out
                                int skip6=GameScreen.nextRandom(6);
                                int skip7=GameScreen.nextRandom(7);
                                for (int i=0;i<25;i++) {
                                    // Cells are numbered row by row, so i%6 and i%7 each pick
                                    // cells that run diagonally across the rows. For example,
                                    // skip6=0 and skip7=3 drop cells 0, 3, 6, 10, 12, 17, 18 and
                                    // 24, which leaves 17 spawns.
                                    if ((i % 6==skip6)||(i % 7==skip7)) continue;
                                    // Both columns and rows sit at offsets -75, -45, -15, 15 and
                                    // 45 from the unit.
                                    GameScreen.spawnEnemy(this,7,false,posX-75+(i % 5)*30,posY-75+(i / 5)*30,1,baseStats[2],baseStats[7],0,0,30);
                                }
                            }
                            if ((GameScreen.state.kind>6)&&(GameScreen.nextRandom(100)<50)) GameScreen.trySpawnSeal(getPosX(),getPosY(),0);
                            // In state 16, priorities 8 and 9 only wait for the last frame and
                            // then fall through to movement.
                            selectFrame(16);
                            return true;
                            
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Only a target on layer 1 runs the script. The cooldown shrinks to a third on
                // each call, for example 16, 5, 1, 0, and this state always ends the tick.
                if (player.layer==1) runScript(player,enemies);
                if (cooldown!=0) cooldown/=3;
                return true;
            case 3:
                // rect is refreshed by appendFrameData before every hit test that uses it.
                if (!isLastFrame()){
                    appendFrameData(rect);
                    switch (priority){
                        case 0:
                        case 1:
                        case 2:
                            // A result of 2 leaves the bit clear, so a later frame of the same
                            // swing tries again. On a 0 result against a layer 1 target, effect 25
                            // is tried first, and effect 20 with value 1+priority only if
                            // addEffect returns false.
                            if ((hitMask&(1<<index))==0){
                                int res=GameScreen.attackTarget(this, player, rect,direction,posX,posY,-1,baseStats[7],-1,false,458752,false);
                                if ((player.layer==1)&&(res==0)&&(!GameScreen.addEffect(25, player.unitType, player.statusTimers,player.baseStats[8],0))) GameScreen.addEffect(20, player.unitType, player.statusTimers,player.baseStats[8],1+priority);
                                if (res!=2) hitMask|=(1<<index);
                            }
                            break;
                        case 3:
                            // Frame 0 neither requests a shake nor spawns.
                            if (frameIndex>0) {
                                GameScreen.shakeRequested=true;
                                // On kind 9, hits 1..5 leave a trail of spawns ahead along the
                                // facing, 30 pixels apart, each with a longer delay.
                                if ((GameScreen.state.kind==9)&&(frameIndex<6)) GameScreen.spawnEnemy(this,7,false,posX+DIR_OFFSETS[direction*2]*30*frameIndex,posY+DIR_OFFSETS[direction*2+1]*30*frameIndex,1,baseStats[2],baseStats[7],0,0,(frameIndex-1)*2);
                            }
                            if ((hitMask&(1<<index))==0) {
                                int res=GameScreen.attackTarget(this, player, rect,direction,posX,posY,-1,baseStats[7],-1,false,(layer<<16)|(priority<<8),true);
                                if (res!=2) hitMask|=(1<<index);
                                if (res==0) if (!GameScreen.addEffect(25, player.unitType, player.statusTimers,player.baseStats[8],2)) GameScreen.addEffect(15, player.unitType, player.statusTimers,player.baseStats[8],4);
                                // The seal roll sits inside the hitMask test, so it repeats on
                                // each frame until the target is marked.
                                if ((GameScreen.state.kind==9)&&(GameScreen.nextRandom(100)<60)) GameScreen.trySpawnSeal(getPosX(),getPosY(),0);
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // Here only a result of 1 marks the target, so attackTarget is called
                            // again on later frames after a 0 or 2. A 0 also lets priorities 6 and
                            // 7 add effect 20 with values 2 and 0.
                            if ((hitMask&(1<<index))==0) {
                                int res=GameScreen.attackTarget(this, player, rect,direction,posX,posY,-2,baseStats[7],-1,false,458752,true);
                                if (res==1) hitMask|=(1<<index);
                                if (res==0) {
                                    if (priority==6) GameScreen.addEffect(20, player.unitType, player.statusTimers,player.baseStats[8],2);
                                    if (priority==7) GameScreen.addEffect(20, player.unitType, player.statusTimers,player.baseStats[8],0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // While statusTimers[4] runs, each swing also hits all units once, tracked by bit
                    // 0.
                    if ((statusTimers[4]>0)&&((hitMask&1)==0)) if (GameScreen.attackAll(this, rect, direction,posX,posY,-1,baseStats[7],-1,false,((layer<<8)|priority)<<8,true)) hitMask|=1;
                }else {
                    // Index 0 maps back to the idle state through chooseAction in every facing (0,
                    // 4 or 8 modulo 4), where the cooldown set below is spent first.
                    setIndex(0,true);
                    // The idle wait shrinks as kind grows: (42-(e+3)*3)/2 gives 16 at kind 0
                    // and 3 at kind 9.
                    cooldown=(byte)(((42-(GameScreen.state.kind+3)*3)/2));
                }
                return false;
            case 13:
                // The message and the reset of enemies 176 to 179 happen once per area, guarded by
                // activeSlots2; clearing both parts and hp runs on every call that sees the last
                // frame.
                if (isLastFrame()){
                    if (!GameScreen.activeSlots2[TileMap.currentArea]){
                        GameScreen.activeSlots2[TileMap.currentArea]=true;
                        GameScreen.addMessage(GameCanvas.sprites.pages[127]);
                        for (int i=0;i<4;i++) if (enemies[176+i].getSequence()!=null) enemies[176+i].setIndexFull(0,true,false);
                    }

                    parts[0].setSequence(null);
                    parts[1].setSequence(null);
                    hp=0;
                }
                return true;
            case 14:
                // On the last wind-up frame, priority 3 moves to index 15 with 120 ticks of
                // cooldown, priorities 4 to 9 go to frame 15, and priorities 0 to 2 spawn their
                // chosen effect at once and return to index 1.
                if (isLastFrame()){
                    if (priority==3){
                        setIndexFull(15,true,false);
                        cooldown=120;
                    }
                    else if ((priority==4)||(priority==5)||(priority==6)||(priority==7)||(priority==9)||(priority==8)) {
                        selectFrame(15);
                    }
                    else {
                        spawnEffects(GameScreen.actors2,actionCode,range,baseStats[4],target,this,targetFacing,0);
                        setIndex(1,true);
                    }
                }else if (priority==3){
                    appendFrameData(rect);
                    GameScreen.attackTarget(this, player, rect, -1, posX, posY, -3, 0, -1, false, layer<<16, true);
                    return false;
                }
                return true;
            case 15:
                // While the cooldown runs, priority 3 walks the target by 3 along the dominant
                // axis, or by 2 on both axes when neither gap exceeds twice the other. For
                // example, dx=50, dy=20 is horizontal, dx=30, dy=20 diagonal, and dx=10, dy=30
                // vertical.
                if (priority==3){
                    if (cooldown==0){
                        selectFrame(16);
                        return true;
                    }
                    int px=player.getPosX(),py=player.getPosY(); 
                    if (px>posX) {
                        if (dx>dy*2){
                            player.walk(2,3,enemies,true);
                        }else {
                            if (dy<=dx*2){
                                player.walk(2,2,enemies,true);
                                if (py>posY) player.walk(1,2,enemies,true);
                                else player.walk(0,2,enemies,true);
                            }else{
                                if (py>posY) player.walk(1,3,enemies,true);
                                else player.walk(0,3,enemies,true);
                            }
                        }
                    }else{
                        if (dx>dy*2){
                            player.walk(3,3,enemies,true);
                        }else {
                            if (dy<=dx*2){
                                player.walk(3,2,enemies,true);
                                if (py>posY) player.walk(1,2,enemies,true);
                                else player.walk(0,2,enemies,true);
                            }else{
                                if (py>posY) player.walk(1,3,enemies,true);
                                else player.walk(0,3,enemies,true);
                            }
                        }
                    }
                    // hit every fourth tick
                    if ((cooldown%4)==0){
                        appendFrameData(rect);
                        GameScreen.attackTarget(this, player, rect, -1, posX, posY, -3, 0, -1, false, layer<<16, true);
                    }
                    // The cooldown starts at 120, so this phase lasts 120 calls and makes 30 hit
                    // tests (at 120, 116, ..., 4) before index 16.
                    cooldown--;
                    return false;
                }
                // Priorities 4 and 5 spawn nothing on release; 6 to 9 spawn the effect chosen in
                // state 0, and 8 or 9 with action 10 spawn it once for each direction 0 to 3.
                if (isLastFrame()){
                    if ((priority==9)||(priority==8)||(priority==6)||(priority==7)) {
                        if ((actionCode==10)&&((priority==9)||(priority==8))) {
                            for (int i=0;i<4;i++){
                                spawnEffects(GameScreen.actors2,10,range,baseStats[4],target,this,i,0);
                            }
                        }else spawnEffects(GameScreen.actors2,actionCode,range,baseStats[4],target,this,targetFacing,0);
                    }
                    setIndex(1,true);
                    break;
                }else{
                    // Frames whose box has equal opposite coordinates make no attack and no shake.
                    if ((hitMask&(1<<index))==0){
                        appendFrameData(rect);
                        if ((rect[0]!=rect[2])&&(rect[1]!=rect[3])){
                            GameScreen.attackTarget(this, player, rect, direction,posX,posY,-4,1000,-1,false,(layer<<16)|(priority<<8),true);
                            GameScreen.shakeRequested=true;
                        }
                    }
                }
                return false;
                
            case 16:
                // On the last charge frame, priority 3 moves on to 17, while priorities other than
                // 8 and 9 spend the cooldown here one per call before falling through to movement.
                if (isLastFrame()){
                    if (priority==3) {
                        selectFrame(17);
                        return true;
                    }
                    if ((priority!=9)&&(priority!=8)&&(cooldown>0)){
                        cooldown--;
                        // Priority 4 chains into index 17 when the target is within reach 128 and
                        // ahead of it. Facing 0 or 1 needs the target on that side within 32
                        // pixels across; facing 2 needs it to the right; facing 3 needs it to the
                        // left within 32 pixels across.
                        if ((priority==4)&&(dx+dy<(unitStats[priority][6]&0xFF))&&((((direction==1)&&(player.getPosY()>getPosY()))||((direction==0)&&(player.getPosY()<posY)))&&((Math.abs(player.getPosX()-posX))<=32)||(direction==2)&&(player.getPosX()>getPosX())||(direction==3)&&(player.getPosX()<posX)&&((Math.abs(player.getPosY()-posY))<=32))) {
                            hitMask=0;
                            setIndex(17,false);
                            if ((GameScreen.state.kind==9)&&(moveDelay==0)) {
                                // direction^1 swaps 0 with 1 and 2 with 3, giving the opposite
                                // facing.
                                spawnEffects(GameScreen.actors2,10,10,baseStats[4]*2,player,this,direction^1,0);
                                moveDelay=85;
                            }
                        }
                        return true;
                    }
                    break;
                }
                if (priority==3){
                    appendFrameData(rect);
                    GameScreen.attackTarget(this, player, rect, -1, posX, posY, -3, 0, -1, false, layer<<16, true);
                }else {
                    if ((priority==4)||(priority==5)){
                        // The priority 5 shot fires on calls where moveDelay is a multiple of five
                        // while action 7 is armed.
                        if ((priority==5)&&(moveDelay%5==0)&&(actionCode==7)) spawnEffects(GameScreen.actors2,7,3+GameScreen.state.kind/2,baseStats[4]*2,this,this,direction,0);
                        if ((hitMask&(1<<index))==0){
                            appendFrameData(rect);
                            if (GameScreen.attackTarget(this, player, rect, direction,posX,posY,-1,baseStats[7],-1,false,(layer<<16)|(priority<<8),false)!=2) hitMask|=(1<<index);
                        }
                        // The charge step is twice the move distance, so it is halved while statusTimers[2]
                        // is active.
                        walk(direction,moveDistance*2,enemies,false);
                        if (direction==3) setTransform(1);else setTransform(0);
                        // Each charge frame resets the cooldown, so the wait on the last frame
                        // starts from the full value for the current kind.
                        cooldown=(byte)((42-(GameScreen.state.kind+3)*3)/2);
                    }
                }
                return false;
            case 17:
                if (isLastFrame()){
                    setIndex(1,true);
                    break;
                }else if ((priority==4)&&((hitMask&(1<<index))==0)){
                    appendFrameData(rect);
                    if (GameScreen.attackTarget(this, player, rect, direction,posX,posY,-4,1000,-1,false,(layer<<16)|(priority<<8),true)!=2) hitMask|=(1<<index);
                }
                return false;
            default:
                break;
        }

        //move
        if (tryMove(player,enemies,firstPass,dx,dy,unitStats[priority],moveDistance)){
            // Facing 3 is drawn mirrored with transform 1; every other facing uses transform 0.
            if (direction==3) setTransform(1);else setTransform(0);
            return true;
        }
        return false;
    }

    public void setIndex(int index,boolean cycle){
        // Index 12 is remapped to 2 before any facing offset is added.
        if (index==12) index=2;
        // Indices 16 and 17 have facing variants only for priorities 4 and 5: +2 for facing 1 and
        // +4 for facings 2 and 3, which chooseAction folds back by parity.
        if ((index==16)||(index==17)){
            if ((direction==0)||((priority!=4)&&(priority!=5))) {
                setIndexFull(index,cycle,false);
            }else {
                if (direction==1) setIndexFull(index+2,cycle,false);
                else setIndexFull(index+4,cycle,false);
            }
            return;
        }
        // Other indices get +4 for facing 1 and +8 for facings 2 and 3, except 13, which has no
        // facing variants.
        if ((direction!=0)&&(index!=13)){
            if (direction==1) setIndexFull(index+4,cycle,false);
            else setIndexFull(index+8,cycle,false);
        }else {
            setIndexFull(index,cycle,false);
        }
    }
    // maps the current animation state to the branch handled in decideAction
    public int chooseAction(){
        // 14, 13 and 12 are tested before the modulo fold, which would otherwise turn 12 into 0
        // and 13 into 1.
        if (currentIndex==14) return 14;
        // Above 15, priorities 4 and 5 fold their facing variants by parity; for example 19,
        // facing 1 of 17, gives 16+1=17. Other priorities keep the index as it is.
        if (currentIndex>14) return (currentIndex==15?15:(((priority!=4)&&(priority!=5))?currentIndex:(16+((currentIndex-16)%2))));
        if (currentIndex==13) return 13;
        if (currentIndex==12) return 12;
        // Indices 0 to 11 are base states 0 to 3 offset by 4 or 8 for facing, so 9 maps to state
        // 1.
        return currentIndex%4;
    }

}
