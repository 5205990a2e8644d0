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
        for (int i = 0; i < 80 && phone.getInt(path) != value; i++) {
            Phone.sleep(100);
        }
        phone.release(key);
        Phone.sleep(200);
    }

    @Test
    public void heroWalksThroughAnOpenGateAndIsHeldByAClosedOne() throws Exception {
        phone.tap(Phone.FIRE);
        Phone.sleep(1500);
        phone.tap(Phone.SOFT_RIGHT);
        Phone.sleep(1500);
        assertEquals(27, phone.getInt("canvas.state"));
        assertEquals(0, phone.getInt("TileMap.flagIndex"));
        int x = phone.getInt("GameScreen.player.posX");
        int cameraX = phone.getInt("GameScreen.cameraX");
        // Area 0 holds no monster above the tier limit, so its right gate leads to area 1.
        holdUntil(Phone.RIGHT, "TileMap.flagIndex", 1);
        assertEquals(1, phone.getInt("TileMap.flagIndex"));
        assertTrue(phone.getInt("GameScreen.player.posX") < x);
        assertTrue(cameraX > 0);
        phone.save("target/field-area1.png");
        // Area 1 has an elite: its gate refuses the exit with text 126.
        phone.press(Phone.LEFT);
        Phone.sleep(1000);
        assertEquals(1, phone.getInt("TileMap.flagIndex"));
        assertTrue(phone.getInt("GameScreen.messageTimer") > 0);
        byte[] shown = (byte[]) phone.get("GameScreen.message");
        byte[] refused = ((byte[][]) phone.get("GameCanvas.sprites.pages"))[126];
        assertArrayEquals(refused, shown);
        phone.release(Phone.LEFT);
    }
}
