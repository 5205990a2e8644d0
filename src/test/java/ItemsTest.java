import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Items in the chapter field: a new game's inventory and worn sword, pick-ups (and a full equipment
 * list or stack), and the automatic potions.
 */
public class ItemsTest {
	Phone phone = Phone.start();

	@Test
	public void pickUpsAutoPotionsAndTheSavedGame() throws Exception {
		// A new game: 3 herbs (2048), 2 teas (2050), a sword (2816) worn, 100 gold
		assertArrayEquals(new short[] { 2048, 2050 }, java.util.Arrays.copyOf((short[]) phone.get("GameCanvas.itemIds2"), 2));
		assertEquals(3, phone.getInt("canvas.itemLevels.0"));
		assertEquals(2, phone.getInt("canvas.itemLevels.1"));
		assertEquals(0, phone.getInt("canvas.partyCount"));
		assertEquals(2816, phone.getInt("GameScreen.player.unitStats.0.0"));
		assertEquals(100, phone.getInt("GameCanvas.gold"));
		phone.startChapter();
		assertEquals(27, phone.getInt("canvas.state"));

		// Area 0's potion pick-up; with 31 cards, a sword fills the equipment list, so a spear stays on the map
		// (few reflective calls: past 15, the JDK's generated accessor fails in MicroEmulator's class loader)
		Class<?> world = phone.get("canvas.dialog").getClass();
		Object hero = phone.get("GameScreen.player");
		Object potion = null;
		for (Object s : (Object[]) phone.get("GameScreen.objects")) {
			// The loop keeps the last object whose priority matches. The cast to short makes
			// 0x8000 | 2048 compare against the field's negative short value.
			potion = (Short) get(s, "priority") == (short) (0x8000 | 2048) ? s : potion;
		}
		set(phone.get("canvas"), "partyCount", 31);
		assertEquals(true, call(world, "addItem", 2816, hero, 1));
		set(potion, "priority", (short) (0x8000 | 2817));
		call(hero, "onNear", potion);
		assertEquals(32, phone.getInt("canvas.partyCount"));
		// Masking with 0xffff reads the short unsigned, so it equals the int 0x8000 | 2817.
		assertEquals(0x8000 | 2817, (Short) get(potion, "priority") & 0xffff);
		assertArrayEquals((byte[]) phone.get("GameCanvas.sprites.pages.124"), (byte[]) phone.get("GameScreen.message"));
		// A herb onto a full stack of 99 stays on the map too
		set(potion, "priority", (short) (0x8000 | 2048));
		((byte[]) phone.get("canvas.itemLevels"))[0] = 99;
		call(hero, "onNear", potion);
		assertEquals(0x8000 | 2048, (Short) get(potion, "priority") & 0xffff);
		assertEquals(99, phone.getInt("canvas.itemLevels.0"));
		((byte[]) phone.get("canvas.itemLevels"))[0] = 3;
		call(hero, "onNear", potion);
		assertEquals(4, phone.getInt("canvas.itemLevels.0"));
		// Once picked up, the object's priority becomes 74.
		assertEquals(74, (short) (Short) get(potion, "priority"));

		// Below 30 % of hit points and of mana: one herb (+100) and one tea (+50)
		int[] hp = (int[]) get(hero, "hp"), mp = (int[]) get(hero, "mp"), max = (int[]) get(hero, "baseStats");
		int t = phone.getInt("GameScreen.player.unitType");
		// One below the 30 % threshold: with a maximum of 500, hit points are set to 149.
		hp[t] = max[0] * 30 / 100 - 1;
		mp[t] = max[1] * 30 / 100 - 1;
		Phone.sleep(500);
		// A herb adds 100, so 149 becomes 249, which is 150 + 99, capped at the maximum. A tea
		// adds 50 the same way.
		assertEquals(Math.min(max[0] * 30 / 100 + 99, max[0]), hp[t]);
		assertEquals(Math.min(max[1] * 30 / 100 + 49, max[1]), mp[t]);
		assertEquals(3, phone.getInt("canvas.itemLevels.0"));
		assertEquals(1, phone.getInt("canvas.itemLevels.1"));
	}

	// Calls a method by name on an object, or a static one on a class
	static Object call(Object o, String name, Object... args) throws Exception {
		// Superclasses are searched as well. The first method with a matching name and argument
		// count is used, whatever the parameter types.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class ? null : o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Field field(Object o, String name) throws Exception {
		// The search has no end condition. A name found in no class runs past Object, and
		// getDeclaredField on null throws a NullPointerException.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// the superclass then
			}
		}
	}

	static Object get(Object o, String name) throws Exception {
		// A null receiver reads a static field when o is a Class.
		return field(o, name).get(o instanceof Class ? null : o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o instanceof Class ? null : o, value);
	}
}
