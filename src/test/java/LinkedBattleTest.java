import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two phones play a linked battle (link mode 1) through their menus: this JVM's phone hosts, the other
 * one is a second MicroEmulator with its own game, Link and BlueCove stack in a class loader of its own
 * (LinkTest.phone()). Both press keys; at several ticks the host is paused, the other phone then waits
 * in the next tick, and the two fields must be the same. Then the other phone's link closes.
 */
public class LinkedBattleTest {
    Phone host;
    /**
     * Kept as Object because its Phone class belongs to another loader; only reflection (call)
     * reaches it.
     */
    Object client;

    @Test(timeout = 120000)
    public void bothPhonesComputeOneFieldThenALostLink() throws Exception {
        host = LinkTest.linkMenu();
        // The host's save holds experience 70, as a gate would have saved it
        ItemsTest.set(host.get("canvas.dialog").getClass(), "experience", 70);
        // Saved now so the loadGame at the end can show the battle left experience at 70.
        ItemsTest.call(host.get("canvas"), "saveGame");
        host.tap(Phone.DOWN);
        host.tap(Phone.FIRE);       // Battle
        host.tap(Phone.FIRE);       // Host
        host.tap(Phone.FIRE);       // the settings as they are
        waitFor(host, "GameCanvas.linkMenu.state", 2);

        final ClassLoader other = LinkTest.phone();
        // The second phone starts on its own thread, whose context loader is the other loader, so
        // lookups through the thread's context loader find that phone's copies. join waits until
        // start has returned.
        Thread start = new Thread() {
            public void run() {
                try {
                    client = other.loadClass("Phone").getMethod("start", String[].class).invoke(null, (Object) new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        start.setContextClassLoader(other);
        start.start();
        start.join();
        ((byte[]) call(client, "get", "GameCanvas.saveFlags"))[0] = 1;
        ((boolean[]) call(client, "get", "canvas.eventFlags"))[11] = true;
        for (int key : new int[] {Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE}) {
            call(client, "tap", key);   // Link, Battle, Search
        }
        waitFor(client, "GameCanvas.linkMenu.state", 5);
        waitFor(client, "canvas.subState", 4);
        call(client, "tap", Phone.FIRE);    // the host's device
        waitFor(client, "GameCanvas.linkMenu.state", 8);
        waitFor(client, "canvas.subState", 4);
        // The other phone's hero is type 1, of a higher rank (its saved game's)
        call(client, "tap", Phone.RIGHT);
        Object hero = call(client, "get", "GameScreen.player");
        Field rank = hero.getClass().getDeclaredField("rank");
        rank.setAccessible(true);
        rank.setByte(hero, (byte) 5);
        // At most 40 rounds of 100 ms. Each phone taps FIRE only while entry 0 is not highlighted,
        // so a phone already marked ready is left alone.
        for (int i = 0; i < 40 && (host.getInt("canvas.state") != 21 || (Integer) call(client, "getInt", "canvas.state") != 21); i++) {
            if (!((boolean[]) host.get("GameCanvas.linkMenu.highlighted"))[0]) {
                host.tap(Phone.FIRE);   // ready
            }
            if (!((boolean[]) call(client, "get", "GameCanvas.linkMenu.highlighted"))[0]) {
                call(client, "tap", Phone.FIRE);
            }
            Phone.sleep(100);
        }
        waitFor(host, "canvas.state", 21);
        waitFor(client, "canvas.state", 21);
        sameField();

        // Each phone walks, attacks, casts and presses its item slots' keys
        int[][] keys = {{Phone.LEFT, Phone.UP}, {Phone.FIRE, Phone.FIRE}, {'1', '3'}, {Phone.DOWN, Phone.RIGHT}, {Phone.FIRE, '4'}, {'6', '9'}};
        // Both phones hold their keys at the same time, and the fields are compared while the keys
        // are still down.
        for (int[] k : keys) {
            host.press(k[0]);
            call(client, "press", k[1]);
            Phone.sleep(400);
            sameField();
            host.release(k[0]);
            call(client, "release", k[1]);
        }
        host.save("target/linked-battle.png");
        // Closing the host now leaves its save as it was; a full rage bar starts no tutorial in the battle
        ItemsTest.call(host.midlet, "destroyApp", true);
        ItemsTest.call(host.get("GameScreen.player"), "addRage", 100);
        assertEquals(-1, host.getInt("GameScreen.scriptId"));

        // The other phone's radio goes (its game's own Link, as MicroEmulator loaded it)
        call(Class.forName("Link", true, call(client, "get", "canvas").getClass().getClassLoader()), "cancel");
        // Losing the other phone sends the host back to state 13, with link menu state 9.
        waitFor(host, "canvas.state", 13);
        assertEquals(9, host.getInt("GameCanvas.linkMenu.state"));
        assertEquals(true, host.get("GameCanvas.active"));
        ItemsTest.call(host.get("canvas"), "loadGame");
        assertEquals(70, host.getInt("GameScreen.experience"));
        EmulatorTestsHelper.stopInProcessServer();
    }

    /**
     * Pauses the host between two ticks; the other phone then waits for its keys in the next tick. Both
     * must show the same heroes (the host's first: position, hit points, mana) and monsters.
     */
    void sameField() throws Exception {
        // At most 100 waits of 50 ms.
        for (int i = 0; i < 100 && host.getInt("GameScreen.counter") == 0; i++) {
            Phone.sleep(50);        // past the first tick, which swaps the heroes
        }
        Object canvas = host.get("canvas");
        Field paused = canvas.getClass().getDeclaredField("paused");
        paused.setAccessible(true);
        paused.setBoolean(canvas, true);
        // Gives the host's current tick time to finish before its counter is read.
        Phone.sleep(200);
        // The other phone stops one tick past the host's counter, because it waits there for the
        // host's keys.
        waitFor(client, "GameScreen.counter", host.getInt("GameScreen.counter") + 1);
        Phone.sleep(100);
        // Each phone is its own player, so the host's player is the other phone's ally; the names
        // are swapped to compare the same heroes.
        assertEquals(field(host, "player", "ally"), field(client, "ally", "player"));
        paused.setBoolean(canvas, false);
    }

    static String field(Object phone, String first, String second) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String h : new String[] {first, second}) {
            String p = "GameScreen." + h + ".";
            int t = (Integer) call(phone, "getInt", p + "unitType");
            // Hit points and mana are read at the index of the hero's unit type.
            for (String f : new String[] {"unitType", "posX", "posY", "hp." + t, "mp." + t}) {
                s.append(f).append('=').append(call(phone, "getInt", p + f)).append(' ');
            }
        }
        for (int i = 0; i < 12; i++) {
            String p = "GameScreen.monsters." + i + ".";
            s.append("\nmonster ").append(i).append(": ").append(call(phone, "getInt", p + "posX")).append(',')
                    .append(call(phone, "getInt", p + "posY")).append(' ').append(call(phone, "getInt", p + "hp"));
        }
        return s.toString();
    }

    // The menu and the battle wait on the other phone each frame: give them time
    static void waitFor(Object phone, String field, int value) throws Exception {
        // 600 polls of 50 ms, about 30 s.
        for (int i = 0; i < 600 && (Integer) call(phone, "getInt", field) != value; i++) {
            Phone.sleep(50);
        }
        assertEquals(field, value, call(phone, "getInt", field));
    }

    // A Phone method of either phone (the other one's Phone class is its class loader's own), or a static one
    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call, so null is passed as the receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
