import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import org.junit.Test;

/**
 * The first play, on a record store kept in a file: Link answers with tutorial 12, the field's first
 * level-up shows 30, a gate and the end of chapter 1 save the game, and after a restart the progress is
 * back and the link menu opens with 21; none of them shows twice.
 */
public class FirstPlayTest {
    Phone phone;

    // From the title menu into the link menu
    void openLinkMenu() {
        // This chooses the second title-menu entry.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals(13, phone.getInt("canvas.state"));
    }

    // Presses OK until the dialog is read
    void read(int script) throws Exception {
        // The dialog may open up to 1 s late.
        for (int i = 0; i < 50 && phone.getInt("GameScreen.scriptId") != script; i++) {
            Phone.sleep(20);
        }
        assertEquals(script, phone.getInt("GameScreen.scriptId"));
        phone.save("target/tutorial" + script + ".png");
        // A dialog is read for at most 10 lines.
        for (int i = 0; i < 10 && phone.getInt("GameScreen.scriptId") == script; i++) {
            int line = phone.getInt("GameScreen.scriptLine");
            phone.tap(Phone.FIRE);
            // one press a line: wait until it is taken, so that no press is left for the next screen
            for (int k = 0; k < 50 && phone.getInt("GameScreen.scriptId") == script && phone.getInt("GameScreen.scriptLine") == line; k++) {
                Phone.sleep(20);
            }
        }
    }

    // A blow that fells monster 0 of the area, with the experience one short of the next rank before it
    void levelUp() throws Exception {
        Class<?> world = phone.get("canvas.dialog").getClass();
        Object hero = phone.get("GameScreen.player"), monster = phone.get("GameScreen.monsters.0");
        ItemsTest.set(world, "experience", phone.getInt("GameScreen.player.nextLevelXp") - 1);
        ItemsTest.set(monster, "hp", 1);
        int rank = phone.getInt("GameScreen.player.rank");
        // At 1 hit point, 9999 damage fells the monster. The kill's experience reaches the next
        // rank.
        assertEquals(0, ItemsTest.call(world, "attackTarget", hero, monster, null, 0, 0, 0, 9999, 0, -1, false, -1, false));
        assertEquals(rank + 1, phone.getInt("GameScreen.player.rank"));
    }

    @Test(timeout = 120000)
    public void progressIsKeptAndTheTutorialsShowOnce() throws Exception {
        // Removing the emulator's stored record stores makes every tutorial count as unseen.
        deleteRecordStores(new File(System.getProperty("user.home"), ".microemulator"));
        // Record stores kept in files outlast the restart below.
        phone = Phone.start("--rms", "file");
        openLinkMenu();
        phone.tap(Phone.FIRE);
        read(12);
        assertEquals(11, phone.getInt("canvas.state"));

        // Into the field; the herb in slot 4 (key 6) is used, the right gate leads to area 1 and saves
        phone.startChapter();
        assertEquals(27, phone.getInt("canvas.state"));
        ((int[]) phone.get("GameScreen.player.hp"))[0] = 9999;
        phone.tap('6');
        // Using a herb leaves 2 of the 3.
        assertEquals(2, phone.getInt("canvas.itemLevels.0"));
        assertEquals(-1, phone.getInt("GameScreen.player.skillSlots.4"));
        // Gold is set before the gate save, so the restart shows whether 150 was saved.
        ItemsTest.set(phone.get("canvas").getClass(), "gold", 150);
        phone.press(Phone.RIGHT);
        for (int i = 0; i < 80 && phone.getInt("TileMap.currentArea") == 0; i++) {
            Phone.sleep(100);
        }
        phone.release(Phone.RIGHT);
        assertEquals(1, phone.getInt("TileMap.currentArea"));
        Phone.sleep(1500);          // the monsters' appear animation

        // The first level-up shows 30, the next one does not
        levelUp();
        read(30);
        levelUp();
        Phone.sleep(300);
        assertEquals(-1, phone.getInt("GameScreen.scriptId"));
        int rank = phone.getInt("GameScreen.player.rank"), xp = phone.getInt("GameScreen.experience");

        // Every area open: chapter 1 is cleared, the first play is over
        java.util.Arrays.fill((boolean[]) phone.get("GameScreen.activeSlots2"), true);
        Phone.sleep(300);
        assertEquals(1, phone.getInt("GameCanvas.saveFlags.0"));
        // The midlet is ended before the restart.
        ItemsTest.call(phone.midlet, "destroyApp", true);

        Object before = phone.midlet;
        phone = Phone.start("--rms", "file");
        // A new midlet class means no static state carried over; only the record stores remain.
        assertNotSame(before.getClass(), phone.midlet.getClass());
        assertEquals(150, phone.getInt("GameCanvas.gold"));
        assertEquals(2, phone.getInt("canvas.itemLevels.0"));
        assertEquals(2816, phone.getInt("GameScreen.player.unitStats.0.0"));
        assertEquals(rank, phone.getInt("GameScreen.player.rank"));
        assertEquals(xp, phone.getInt("GameScreen.experience"));
        assertArrayEquals(new short[] {0, 1, 3, 4, -1, 2050}, (short[]) phone.get("GameScreen.player.skillSlots"));

        // The link menu opens, with 21 the first time only
        openLinkMenu();
        read(21);
        // The right soft key leaves the link menu for state 11.
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(11, phone.getInt("canvas.state"));
        openLinkMenu();
        // The second opening shows no tutorial.
        assertEquals(false, phone.get("canvas.dialogOpen"));
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.getInt("canvas.linkMenu.state"));
    }

    /**
     * Contents are deleted before their directory. listFiles gives null for a plain file or a
     * missing path, so those are simply deleted.
     */
    static void deleteRecordStores(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteRecordStores(files[i]);
        }
        dir.delete();
    }
}
