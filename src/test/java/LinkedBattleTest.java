import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The phone hosts a linked battle (link mode 1); the test is the other phone, a Link of its own on
 * BlueCove's emulated stack: it takes the settings, picks hero type 1, is ready, then sends its keys
 * each tick, holding right, and leaves.
 */
public class LinkedBattleTest {
    Phone phone;
    Class<?> peer;
    volatile byte[] settings;
    volatile int hostKeys;
    volatile boolean leave;

    @Test(timeout = 120000)
    public void settingsThenLockstepTicksThenALostLink() throws Exception {
        phone = LinkTest.linkMenu();
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);      // Battle
        phone.tap(Phone.FIRE);      // Host
        assertEquals(10, phone.getInt("GameCanvas.config.state"));
        phone.tap(Phone.FIRE);      // the settings as they are: group 1, tier 1, level 5
        Phone.sleep(600);
        assertEquals(2, phone.getInt("GameCanvas.config.state"));

        peer = LinkTest.phone().loadClass("Link");
        LinkTest.call(peer, "sendCommand", LinkTest.UUID.substring(0, 31) + "1", 1, true);
        LinkTest.awaitStatus(peer, 7);
        LinkTest.call(peer, "selectItem", 0);
        LinkTest.awaitStatus(peer, 5);
        LinkTest.awaitStatus(peer, 8);
        new Thread() {
            public void run() {
                play();
            }
        }.start();
        waitFor("canvas.subState", 4);
        // hero chosen, ready
        for (int i = 0; i < 10 && !((boolean[]) phone.get("GameCanvas.config.highlighted"))[0]; i++) {
            phone.tap(Phone.FIRE);
        }
        waitFor("canvas.state", 21);
        assertArrayEquals(new byte[] {6, 0, 0, 5}, settings);
        assertEquals(-1, phone.getInt("GameScreen.state.typeId"));
        assertEquals(1, phone.getInt("GameScreen.ally.unitType"));

        // Both heroes move in the same ticks: the peer's holds right, the phone's walks left
        int allyX = phone.getInt("GameScreen.ally.posX");
        int playerX = phone.getInt("GameScreen.player.posX");
        phone.press(Phone.LEFT);
        for (int i = 0; i < 300 && phone.getInt("GameScreen.player.posX") >= playerX; i++) {
            Phone.sleep(50);
        }
        phone.release(Phone.LEFT);
        Phone.sleep(1000);
        phone.save("target/linked-battle.png");
        assertTrue(phone.getInt("GameScreen.player.posX") < playerX);
        assertTrue(phone.getInt("GameScreen.ally.posX") > allyX);
        assertEquals(4, hostKeys & 4);

        leave = true;
        waitFor("canvas.state", 13);
        assertEquals(9, phone.getInt("GameCanvas.config.state"));
        assertEquals(false, phone.get("BattleMenuScreen.finished"));
        EmulatorTestsHelper.stopInProcessServer();
    }

    // The menu and the battle wait on the other phone each frame: give them time
    void waitFor(String field, int value) {
        for (int i = 0; i < 600 && phone.getInt(field) != value; i++) {
            Phone.sleep(50);
        }
        assertEquals(field, value, phone.getInt(field));
    }

    // The other phone, one message a frame: accepts the settings, picks hero 1, is ready once the phone
    // is; after both were ready, its keys (right held) each tick, keeping the phone's
    void play() {
        try {
            byte[] out = {7, 1}, in = new byte[28];
            boolean battle = false;
            while (!leave && (Boolean) LinkTest.call(peer, "send", out) && (Boolean) LinkTest.call(peer, "receive", in, 30000)) {
                if (battle) {
                    hostKeys |= (in[0] & 0xff) << 8 | in[1] & 0xff;
                    out = new byte[] {0, 8, 0, 0};
                } else if (in[0] == 6) {
                    settings = new byte[] {in[0], in[1], in[2], in[3]};
                    out = new byte[] {1, 0};
                } else {
                    // both ready in this frame: the next one is the battle's first tick
                    battle = in[0] == 5 && out[0] == 5;
                    out = battle ? new byte[] {0, 8, 0, 0} : in[0] == 5 ? new byte[] {5, 0} : new byte[] {7, 1};
                }
            }
            LinkTest.call(peer, "cancel");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
