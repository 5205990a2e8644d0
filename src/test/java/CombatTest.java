import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Combat in the field: the hero's blows and skills against area 1's monsters, which fight back. */
public class CombatTest {
    Phone phone = Phone.start();

    // From the title menu past the intro into chapter 1, then through the right gate into area 1
    void enterArea1() {
        phone.tap(Phone.FIRE);
        Phone.sleep(1500);
        phone.tap(Phone.SOFT_RIGHT);
        Phone.sleep(1500);
        phone.press(Phone.RIGHT);
        for (int i = 0; i < 80 && phone.getInt("TileMap.flagIndex") == 0; i++) {
            Phone.sleep(100);
        }
        phone.release(Phone.RIGHT);
        assertEquals(1, phone.getInt("TileMap.flagIndex"));
    }

    // Walks onto monster i and strikes until it has fallen (60 s at most)
    void fight(int i) {
        String m = "GameScreen.monsters." + i + ".";
        for (int n = 0; n < 400 && phone.getInt(m + "waitTimer") == 0; n++) {
            int dx = phone.getInt(m + "posX") - phone.getInt("GameScreen.player.posX");
            int dy = phone.getInt(m + "posY") - phone.getInt("GameScreen.player.posY");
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
        assertEquals(false, ((boolean[]) phone.get("GameScreen.activeSlots2"))[1]);
        fight(1);
        phone.save("target/combat-cleared.png");
        assertEquals(true, ((boolean[]) phone.get("GameScreen.activeSlots2"))[1]);
        assertArrayEquals(((byte[][]) phone.get("GameCanvas.sprites.pages"))[127], (byte[]) phone.get("GameScreen.message"));
        assertEquals(0, phone.getInt("GameScreen.actors3.178.currentIndex"));
    }

    @Test
    public void aSkillStrikesTheNearestMonster() throws Exception {
        enterArea1();
        int hp = phone.getInt("GameScreen.monsters.1.hp") + phone.getInt("GameScreen.monsters.0.hp");
        // Skill 0 in slot 0 (key 1) needs a monster within 150 pixels
        phone.press(Phone.RIGHT);
        for (int i = 0; i < 80 && phone.getInt("GameScreen.player.posX") < 240; i++) {
            Phone.sleep(50);
        }
        phone.release(Phone.RIGHT);
        phone.tap('1');
        Phone.sleep(2000);
        assertTrue(phone.getInt("GameScreen.monsters.1.hp") + phone.getInt("GameScreen.monsters.0.hp") < hp);
    }
}
