import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Combat in the field: the hero's blows and skills against area 1's monsters, which fight back. */
public class CombatTest {
    Phone phone = Phone.start();
    int attack;         // a new hero's, before enterArea1 raises it

    // From the title menu past the intro into chapter 1, then through the right gate into area 1
    void enterArea1() {
        phone.startChapter();
        phone.press(Phone.RIGHT);
        // The hero walks for up to 80 × 100 ms, 8 s, until the area changes.
        for (int i = 0; i < 80 && phone.getInt("TileMap.currentArea") == 0; i++) {
            Phone.sleep(100);
        }
        phone.release(Phone.RIGHT);
        assertEquals(1, phone.getInt("TileMap.currentArea"));
        // A hero that outlasts the fights below, casts at will and ends each fight in a few blows
        ((int[]) phone.get("GameScreen.player.hp"))[0] = 9999;
        ((int[]) phone.get("GameScreen.player.mp"))[0] = 9999;
        attack = phone.getInt("GameScreen.player.baseStats.7");
        ((int[]) phone.get("GameScreen.player.baseStats"))[7] = 300;
    }

    // Walks onto monster i and strikes until it has fallen (60 s at most)
    void fight(int i) {
        String m = "GameScreen.monsters." + i + ".";
        // The loop ends when the monster's waitTimer turns non-zero, which is its respawn wait
        // after it falls. 400 rounds of 150 ms make 60 s.
        for (int n = 0; n < 400 && phone.getInt(m + "waitTimer") == 0; n++) {
            int dx = phone.getInt(m + "posX") - phone.getInt("GameScreen.player.posX");
            int dy = phone.getInt(m + "posY") - phone.getInt("GameScreen.player.posY");
            // The hero closes the horizontal gap to within 6 pixels first, then the vertical gap,
            // then strikes.
            int key = Math.abs(dx) > 6 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : Math.abs(dy) > 6 ? (dy > 0 ? Phone.DOWN : Phone.UP) : Phone.FIRE;
            phone.press(key);
            Phone.sleep(100);
            phone.release(key);
            Phone.sleep(50);
        }
    }

    @Test
    public void killsGiveExperienceAndTheEliteOpensTheArea() throws Exception {
        enterArea1();
        int hp = phone.getInt("GameScreen.player.hp.0");
        fight(0);
        assertTrue(phone.getInt("GameScreen.experience") > 0);
        assertTrue(phone.getInt("GameScreen.player.hp.0") < hp);
        // The worn sword wears as the hero takes blows
        assertTrue(phone.getInt("GameScreen.player.unitStats.0.2") < 500);
        // Monster 1 is the elite. Its fall sets activeSlots2[1] and shows text page 127.
        assertEquals(false, ((boolean[]) phone.get("GameScreen.activeSlots2"))[1]);
        fight(1);
        phone.save("target/combat-cleared.png");
        assertEquals(true, ((boolean[]) phone.get("GameScreen.activeSlots2"))[1]);
        assertArrayEquals(((byte[][]) phone.get("GameCanvas.sprites.pages"))[127], (byte[]) phone.get("GameScreen.message"));
        assertEquals(0, phone.getInt("GameScreen.objects.178.currentIndex"));
        // The gate that refused the way out now leads back to area 0
        through(Phone.LEFT);
        assertEquals(0, phone.getInt("TileMap.currentArea"));
    }

    // Walks along the middle row through the gate on the key's side of area 1 (20 s at most)
    void through(int key) {
        phone.press(key);
        // 200 rounds × 100 ms make 20 s.
        for (int i = 0; i < 200 && phone.getInt("TileMap.currentArea") == 1; i++) {
            if (phone.getInt("GameScreen.scriptId") > 0) {
                phone.tap(Phone.FIRE);      // a tutorial holds the field until it is read
            }
            // The hero is held on row 240: the walking key is released for a one-step tap back
            // toward the row, then pressed again.
            if (phone.getInt("GameScreen.player.posY") != 240) {
                phone.release(key);
                phone.tap(phone.getInt("GameScreen.player.posY") > 240 ? Phone.UP : Phone.DOWN);
                phone.press(key);
            }
            Phone.sleep(100);
        }
        phone.release(key);
    }

    @Test
    public void theBossCastsAgainOnceItsCastDelayHasRunOut() throws Exception {
        enterArea1();
        ((boolean[]) phone.get("GameScreen.activeSlots2"))[1] = true;     // as if the elite had fallen
        ((int[]) phone.get("GameScreen.player.baseStats"))[7] = 1;         // blows that push, hardly hurt
        through(Phone.RIGHT);
        assertEquals(2, phone.getInt("TileMap.currentArea"));
        // A new hero's blow, struck as the field strikes, takes more than 1 off the boss for all its defence
        int hp = phone.getInt("GameScreen.monsters.0.hp");
        // The saved new-hero attack is passed explicitly because baseStats[7] was just set to 1. A
        // return of 0 means the blow hit.
        assertEquals(0, ItemsTest.call(phone.get("canvas.dialog").getClass(), "attackTarget", phone.get("GameScreen.player"),
                phone.get("GameScreen.monsters.0"), null, 0, 0, 0, -1, attack, -1, true, 1 << 16 | 5, false));
        assertTrue(hp - phone.getInt("GameScreen.monsters.0.hp") > 1);
        // The boss casts (pose 14) when Monster.moveDelay is 0 and the hero is more than 40 pixels away:
        // the hero's blows push it back (40 s at most)
        int casts = 0;
        for (int i = 0, pose = -1; i < 400 && casts < 3; i++) {
            if (phone.getInt("GameScreen.scriptId") > 0) {
                phone.tap(Phone.FIRE);
            }
            int last = pose;
            pose = phone.getInt("GameScreen.monsters.0.currentIndex");
            // A cast is counted only on entering pose 14, so a pose held across several polls
            // counts once.
            casts += pose == 14 && last != 14 ? 1 : 0;
            // The hero strikes only within 40 pixels, so the blows push the boss out to the range
            // where it can cast.
            if (Math.abs(phone.getInt("GameScreen.monsters.0.posX") - phone.getInt("GameScreen.player.posX")) < 40) {
                phone.press(Phone.FIRE);
                Phone.sleep(50);
                phone.release(Phone.FIRE);
            }
            Phone.sleep(50);
        }
        assertEquals(3, casts);
    }

    @Test
    public void blowsHitBlockOrMissAManaLessSkillIsRefusedAndTheFallenComeBack() throws Exception {
        enterArea1();
        Object hero = phone.get("GameScreen.player"), monster = phone.get("GameScreen.monsters.0");
        Class<?> world = phone.get("canvas.dialog").getClass();
        int x = phone.getInt("GameScreen.player.posX"), y = phone.getInt("GameScreen.player.posY");
        int hp = phone.getInt("GameScreen.player.hp.0");
        // onHero spans 16 pixels around the hero's x and the 16 pixels above its feet. elsewhere
        // is a 1 × 1 box at the origin that the hero is not in.
        int[] onHero = {x - 8, y - 16, x + 8, y}, elsewhere = {0, 0, 1, 1};
        // attackTarget returns 0 for a hit, 1 for a blow that only touches, and 2 for a miss
        // outside the box.
        assertEquals(0, ItemsTest.call(world, "attackTarget", monster, hero, onHero, 0, x, y, -1, 50, -1, false, 0x20000, false));
        int reeling = phone.getInt("GameScreen.player.hp.0");
        assertTrue(reeling < hp);
        // The hero still reels from the blow: the next one only touches
        assertEquals(1, ItemsTest.call(world, "attackTarget", monster, hero, onHero, 0, x, y, -1, 50, -1, false, 0x20000, false));
        assertEquals(reeling, phone.getInt("GameScreen.player.hp.0"));
        assertEquals(2, ItemsTest.call(world, "attackTarget", monster, hero, elsewhere, 0, x, y, -1, 50, -1, false, 0x20000, false));
        // While shieldTimer runs, a blow on the hero only touches.
        ItemsTest.set(hero, "shieldTimer", (short) 100);
        assertEquals(1, ItemsTest.call(world, "attackTarget", monster, hero, onHero, 0, x, y, -1, 50, -1, false, 0x20000, false));

        // A new game's skill 1 in slot 1 (key 4) costs 12 mana (the automatic tea off)
        ItemsTest.set(world.getClassLoader().loadClass("GameCanvas"), "autoPotionPercent", 0);
        ((int[]) phone.get("GameScreen.player.mp"))[0] = 0;
        Phone.sleep(1000);          // the blow's hurt pose takes no skill keys
        phone.tap('4');
        assertArrayEquals(((byte[][]) phone.get("GameCanvas.sprites.pages"))[130], (byte[]) phone.get("GameScreen.message"));

        // A fallen monster waits the chapter's respawn delay, then comes back
        assertEquals(0, ItemsTest.call(world, "attackTarget", hero, monster, null, 0, x, y, 9999, 50, -1, false, -1, false));
        for (int i = 0; i < 100 && phone.getInt("GameScreen.monsters.0.waitTimer") == 0; i++) {
            Phone.sleep(50);
        }
        // A tolerance of 20 allows for the timer counting down between the fall and this poll.
        assertEquals(phone.getInt("GameScreen.state.respawnDelay"), phone.getInt("GameScreen.monsters.0.waitTimer"), 20);
        // A wait of 2 lets the respawn come within the 600 ms sleep.
        ItemsTest.set(monster, "waitTimer", (short) 2);
        Phone.sleep(600);
        assertEquals(0, phone.getInt("GameScreen.monsters.0.waitTimer"));
        assertTrue(phone.getInt("GameScreen.monsters.0.hp") > 0);
    }

    @Test
    public void skillsAimedAtMonstersReachOneInTheLastSlot() throws Exception {
        enterArea1();
        Object[] monsters = (Object[]) phone.get("GameScreen.monsters"), effects = (Object[]) phone.get("GameScreen.actors2");
        Object hero = phone.get("GameScreen.player"), monster = monsters[0];
        for (int i = 0; i < 100 && (Integer) ItemsTest.call(monster, "chooseAction") == 13; i++) {
            Phone.sleep(50);    // it appears
        }
        // A chapter with a lightning target aims skills 2 and 8 at monsters; the only one in range stands in the last slot
        ItemsTest.set(phone.get("canvas"), "paused", true);
        Phone.sleep(200);
        ItemsTest.set(phone.get("GameScreen.state"), "loopStart", (byte) 0);
        // Monster 0 is swapped into slot 11, the last slot.
        monsters[0] = monsters[11];
        monsters[11] = monster;
        // Monsters 1 and 2 are made to wait, so the moved monster is the only target in range.
        ItemsTest.set(monsters[1], "waitTimer", (short) 100);
        ItemsTest.set(monsters[2], "waitTimer", (short) 100);
        int x = phone.getInt("GameScreen.player.posX") + 20, y = phone.getInt("GameScreen.player.posY");
        ItemsTest.set(monster, "posX", x);
        ItemsTest.set(monster, "posY", y);
        // Skill 2's effect lands 175 pixels above the monster; skill 8's lands 2 below it.
        int[] skills = {2, 8}, landing = {y - 175, y + 2};
        for (int k = 0; k < 2; k++) {
            int free = 0;
            // spawnEffects fills the first slot that has no sequence, so that slot is the one
            // checked.
            while (ItemsTest.call(effects[free], "getSequence") != null) {
                free++;
            }
            ItemsTest.call(hero, "spawnEffects", effects, skills[k], 1, 10, hero, hero, 3, 0);
            assertEquals(x, ItemsTest.get(effects[free], "posX"));
            assertEquals(landing[k], ItemsTest.get(effects[free], "posY"));
        }
    }

    @Test
    public void theSlotKeysCastANewGamesSkillsAndOneStrikesTheNearestMonster() throws Exception {
        enterArea1();
        // Skill 0 in slot 0 (key 1) needs a monster within 150 pixels, and a hero not reeling from a blow
        phone.press(Phone.RIGHT);
        // The hero walks right to x 240 for at most 80 × 50 ms.
        for (int i = 0; i < 80 && phone.getInt("GameScreen.player.posX") < 240; i++) {
            Phone.sleep(50);
        }
        phone.release(Phone.RIGHT);
        int[] before = new int[3];
        for (int m = 0; m < 3; m++) {
            before[m] = phone.getInt("GameScreen.monsters." + m + ".hp");
        }
        int most = 0;
        for (int i = 0; i < 10 && most == 0; i++) {
            phone.press('1');
            // Each press of key 1 is held about 700 ms (140 × 5 ms) while the three monsters' hit
            // points are polled for the first damage.
            for (int k = 0; k < 140 && most == 0; k++) {
                Phone.sleep(5);
                for (int m = 0; m < 3; m++) {
                    most = Math.max(most, before[m] - phone.getInt("GameScreen.monsters." + m + ".hp"));
                }
            }
            phone.release('1');
            Phone.sleep(300);
        }
        // Its first tick takes more than 1 off an ordinary monster
        assertTrue(most > 1);
        // Keys 4, 7 and 3 cast skills 1, 3 and 4: each takes its mana and starts its cooldown
        char[] keys = {'4', '7', '3'};
        int[] skills = {1, 3, 4};
        for (int k = 0; k < 3; k++) {
            String cooldown = "GameScreen.player.cooldowns.0." + skills[k];
            int mp = 0;
            // mp is read just before each tap, so the check covers the tap that finally started
            // the cooldown. Earlier taps can be refused.
            for (int i = 0; i < 10 && phone.getInt(cooldown) == 0; i++) {
                mp = phone.getInt("GameScreen.player.mp.0");
                phone.tap(keys[k]);
                Phone.sleep(700);
            }
            assertTrue(phone.getInt(cooldown) > 0);
            assertTrue(phone.getInt("GameScreen.player.cost." + skills[k]) > 0);
            assertEquals(mp - phone.getInt("GameScreen.player.cost." + skills[k]), phone.getInt("GameScreen.player.mp.0"));
        }
    }
}
