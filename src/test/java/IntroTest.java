import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "Start" on the title menu plays the intro cutscene (Stage) to its end, or skips it. */
public class IntroTest {
    Phone phone = Phone.start();

    // Starts the cutscene and waits until its loading steps are done and playback has begun
    void startIntro() {
        phone.tap(Phone.FIRE);
        assertEquals(12, phone.getInt("canvas.state"));
        // Loading holds stage state 0 for up to 100 × 50 ms.
        for (int i = 0; i < 100 && phone.getInt("canvas.stage.state") == 0; i++) {
            Phone.sleep(50);
        }
        assertEquals(1, phone.getInt("canvas.stage.state"));
    }

    boolean enemyWaits() {
        byte[] script = (byte[]) phone.get("canvas.stage.enemies.0.tags");
        int p = phone.getInt("canvas.stage.enemies.0.flagsB");
        // A value of 3 at the enemy's script position counts as a wait.
        return script != null && p < script.length && script[p] == 3;
    }

    @Test
    public void playsThroughToChapterOne() throws Exception {
        startIntro();
        boolean faded = false, panned = false, spoke = false, waited = false, vanished = false;
        // 600 polls of at least 100 ms each.
        for (int i = 0; i < 600 && phone.getInt("canvas.state") == 12; i++) {
            faded |= phone.getInt("canvas.effectFrame") > 8;
            panned |= phone.getInt("GameScreen.cameraX") < 480;
            // The enemy (en4's colour) stays drawn while its own script waits out a delay
            if (enemyWaits()) {
                boolean drawn = java.util.Arrays.stream(phone.screenshot()).anyMatch(p -> p == 0xFFB01818);
                // The wait is checked again after the screenshot, so a frame taken once the wait
                // has ended cannot count as vanished.
                boolean still = enemyWaits();
                waited |= still;
                vanished |= still && !drawn;
            }
            if (phone.getInt("GameScreen.scriptId") > 0) {
                spoke = true;
                phone.save("target/intro-speech.png");
                phone.tap(Phone.FIRE);
            }
            Phone.sleep(100);
        }
        assertTrue("faded " + faded + ", panned " + panned + ", spoke " + spoke, faded && panned && spoke);
        assertTrue("waited " + waited + ", vanished " + vanished, waited && !vanished);
        assertEquals(1, phone.getInt("canvas.chapter"));
        assertEquals(27, phone.getInt("canvas.state"));
    }

    @Test
    public void rightSoftKeySkipsIt() throws Exception {
        startIntro();
        phone.tap(Phone.SOFT_RIGHT);
        // The skip gets 2.5 s to reach the field.
        Phone.sleep(2500);
        assertEquals(1, phone.getInt("canvas.chapter"));
        assertEquals(27, phone.getInt("canvas.state"));
    }
}
