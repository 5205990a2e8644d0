import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The link menu's tutorials, 12 on first play and then 21, each shown once. */
public class TutorialTest {
    Phone phone = Phone.start();

    // From the title menu into the link menu
    void openLinkMenu() {
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals(13, phone.getInt("canvas.state"));
    }

    // Presses OK until the dialog is read
    void read(int script) throws Exception {
        assertEquals(script, phone.getInt("GameScreen.scriptId"));
        phone.save("target/tutorial" + script + ".png");
        for (int i = 0; i < 10 && phone.getInt("GameScreen.scriptId") == script; i++) {
            int line = phone.getInt("GameScreen.scriptLine");
            phone.tap(Phone.FIRE);
            // one press a line: wait until it is taken, so that no press is left for the next screen
            for (int k = 0; k < 50 && phone.getInt("GameScreen.scriptId") == script && phone.getInt("GameScreen.scriptLine") == line; k++) {
                Phone.sleep(20);
            }
        }
    }

    @Test
    public void eachLinkMenuTutorialShowsOnce() throws Exception {
        openLinkMenu();
        phone.tap(Phone.FIRE);
        read(12);
        assertEquals(11, phone.getInt("canvas.state"));
        assertTrue(((boolean[]) phone.get("canvas.eventFlags"))[2]);
        openLinkMenu();
        read(21);
        assertTrue(((boolean[]) phone.get("canvas.eventFlags"))[11]);
        phone.tap(Phone.SOFT_RIGHT);
        openLinkMenu();
        assertEquals(false, phone.get("canvas.dialogOpen"));
        phone.tap(Phone.FIRE);
        assertEquals(13, phone.getInt("canvas.state"));
        assertEquals(1, phone.getInt("canvas.config.state"));
    }
}
