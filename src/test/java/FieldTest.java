import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chapter field (state 27): the hero walks, the camera follows, and gates lead between areas. */
public class FieldTest {
    Phone phone = Phone.start();

    // Holds a key until the condition's field reaches the value (8 s at most)
    void holdUntil(int key, String path, int value) {
        phone.press(key);
        // 800 polls × 10 ms make 8 s.
        for (int i = 0; i < 800 && phone.getInt(path) != value; i++) {
            Phone.sleep(10);
        }
        phone.release(key);
        // This lets the last step settle before the next reading.
        Phone.sleep(200);
    }

    @Test
    public void heroIsStoppedByAPropWalksThroughAnOpenGateAndIsHeldByAClosedOne() throws Exception {
        phone.startChapter();
        assertEquals(27, phone.getInt("canvas.state"));
        assertEquals(0, phone.getInt("TileMap.currentArea"));
        assertEquals(120, phone.getInt("GameScreen.cameraX"));
        // Area 0's prop (priority 5) stands at (120, 200), its box x 112..128, y 184..200: the hero walking
        // left into it stops at its edge (x 136), and slides off it rather than through it
        phone.press(Phone.UP);
        // The hero walks up to row 200, the prop's bottom edge.
        for (int i = 0; i < 100 && phone.getInt("GameScreen.player.posY") > 200; i++) {
            Phone.sleep(10);
        }
        phone.release(Phone.UP);
        phone.press(Phone.LEFT);
        boolean stopped = false;
        for (int i = 0; i < 150 && phone.getInt("GameScreen.player.posX") > 100; i++) {
            int px = phone.getInt("GameScreen.player.posX"), py = phone.getInt("GameScreen.player.posY");
            // x 136 is the prop's right edge, 128, plus 8, half the hero's width.
            stopped |= px == 136;
            // Left of x 136, the hero may be only on rows clear of the prop, meaning it slid past
            // rather than through.
            assertTrue(px >= 136 || py <= 184 || py >= 208);
            Phone.sleep(20);
        }
        phone.release(Phone.LEFT);
        assertTrue(stopped);
        holdUntil(Phone.DOWN, "GameScreen.player.posY", 240);
        int x = phone.getInt("GameScreen.player.posX");
        // Near the area's left edge the camera rests at 0.
        assertEquals(0, phone.getInt("GameScreen.cameraX"));
        // Area 0 holds no monster above the tier limit, so its right gate leads to area 1.
        holdUntil(Phone.RIGHT, "TileMap.currentArea", 1);
        assertEquals(1, phone.getInt("TileMap.currentArea"));
        // The hero arrives at area 1's left side, left of where it left area 0.
        assertTrue(phone.getInt("GameScreen.player.posX") < x);
        phone.save("target/field-area1.png");
        // Area 1 has an elite: its gate refuses the exit with text 126.
        phone.press(Phone.LEFT);
        // The hero keeps pushing into the closed gate for a second.
        Phone.sleep(1000);
        assertEquals(1, phone.getInt("TileMap.currentArea"));
        assertTrue(phone.getInt("GameScreen.messageTimer") > 0);
        byte[] shown = (byte[]) phone.get("GameScreen.message");
        byte[] refused = ((byte[][]) phone.get("GameCanvas.sprites.pages"))[126];
        assertArrayEquals(refused, shown);
        phone.release(Phone.LEFT);
    }
}
