import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two phones in one JVM on BlueCove's emulated stack. Link is all static, so each phone loads its own
 * Link and its own BlueCove stack through a child-first class loader; only the device manager
 * (packages com.intel.bluetooth.emu and .rmi, started in process) is shared, as EmuServer would be.
 */
public class LinkTest {
	static final String UUID = "B6A6CAA2C8FDB9FACAF1C6AA4B534800";

	@Test(timeout = 60000)
	public void hostAndClientConnectExchangeAndCancel() throws Exception {
		// Starts the in-process device manager once; both phones below share it through the parent
		// loader.
		startRadio();
		// Two separate loaders, so each phone gets its own static Link state; the assertNotSame
		// below checks this.
		ClassLoader hostPhone = phone(), clientPhone = phone();
		Class<?> host = hostPhone.loadClass("Link"), client = clientPhone.loadClass("Link");
		assertNotSame(host, client);
		try {
			assertEquals(0, call(host, "sendCommand", UUID, 0, true));
			assertEquals(0, call(client, "sendCommand", UUID, 1, true));
			// awaitStatus fails on 0, 5, 6, 7 or 8 when it is not the wanted one, so the waits
			// must follow the client's order: 7, then 5, then 8.
			awaitStatus(client, 7);
			String[] items = (String[]) call(client, "getItems");
			assertEquals(1, items.length);
			assertTrue(items[0], items[0].startsWith("EmuDevice"));
			assertEquals(0, call(client, "selectItem", 0));
			awaitStatus(client, 5);
			awaitStatus(client, 8);
			awaitStatus(host, 6);
			assertTrue(call(client, "getLastDevice") != null);

			// receive always fills 28 bytes, so a 2-byte message arrives zero-padded (see expect).
			byte[] small = { 7, 2 }, big = new byte[28];
			for (int i = 0; i < 28; i++) {
				big[i] = (byte) (100 + i);
			}
			// Both sides send twice before anything is read; expect then checks that each side
			// gets the other's messages in send order.
			assertEquals(true, call(host, "send", small));
			assertEquals(true, call(host, "send", big));
			assertEquals(true, call(client, "send", big));
			assertEquals(true, call(client, "send", small));
			expect(client, small);
			expect(client, big);
			expect(host, big);
			expect(host, small);

			// A second cancel must do nothing. The host's receive has a 30 s timeout but must
			// return false within 5 s, because the link is gone.
			long t0 = System.currentTimeMillis();
			call(client, "cancel");
			call(client, "cancel");
			assertEquals(false, call(host, "receive", new byte[28], 30000));
			assertTrue(System.currentTimeMillis() - t0 < 5000);
			assertEquals(0, call(host, "getStatus"));
			assertEquals(false, call(host, "send", small));
			assertEquals(false, call(client, "receive", new byte[28], 100));
		} finally {
			// Runs even after a failed assertion, so the next test does not find a live device
			// manager or stack.
			call(host, "cancel");
			call(client, "cancel");
			call(hostPhone.loadClass("com.intel.bluetooth.BlueCoveImpl"), "shutdown");
			call(clientPhone.loadClass("com.intel.bluetooth.BlueCoveImpl"), "shutdown");
			EmulatorTestsHelper.stopInProcessServer();
		}
	}

	/** BlueCove's emulated stack with a 1 s inquiry, its device manager running in this JVM. */
	static void startRadio() throws Exception {
		File props = File.createTempFile("bluecove.emulator", ".properties");
		props.deleteOnExit();
		FileWriter w = new FileWriter(props);
		// A 1 s inquiry with no random delay keeps each search short.
		w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
		w.close();
		System.setProperty("bluecove.emulator.properties", props.getPath());
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", "0");
		EmulatorTestsHelper.startInProcessServer();
	}

	/** The radio, then a phone in its link menu, its tutorials 12 and 21 already read. */
	static Phone linkMenu() throws Exception {
		startRadio();
		Phone phone = Phone.start();
		((byte[]) phone.get("GameCanvas.saveFlags"))[0] = 1;
		((boolean[]) phone.get("canvas.eventFlags"))[11] = true;
		// DOWN then FIRE picks the title menu's second entry, and state 13 is checked right after.
		phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);
		assertEquals(13, phone.getInt("canvas.state"));
		return phone;
	}

	/**
	 * Own copies of Link, javax.bluetooth and BlueCove's phone side, and of MicroEmulator and Phone for a whole
	 * second phone; the device manager comes from the parent.
	 */
	static ClassLoader phone() {
		// The code locations of these classes become the child loader's own classpath.
		URL[] urls = { where(Link.class), where(javax.bluetooth.LocalDevice.class), where(EmulatorTestsHelper.class),
				where(org.microemu.app.Headless.class), where(Phone.class) };
		return new URLClassLoader(urls, LinkTest.class.getClassLoader()) {
			protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Checked first because a loader may define a class only once; a second
				// defineClass for the same name throws LinkageError.
				Class<?> c = findLoadedClass(name);
				// Child-first for everything except the device manager's packages, which must come
				// from the parent so both phones reach the one in-process server.
				if (c == null && !name.startsWith("com.intel.bluetooth.emu.") && !name.startsWith("com.intel.bluetooth.rmi.")) {
					try {
						c = findClass(name);
					} catch (ClassNotFoundException e) {
						// not ours: ask the parent
					}
				}
				// Names findClass cannot resolve, such as java.*, fall back to the parent.
				return c != null ? c : super.loadClass(name, resolve);
			}
		};
	}

	static URL where(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	/**
	 * Static methods only. The first public method with this name and argument count wins, so two
	 * same-arity overloads cannot be told apart.
	 */
	static Object call(Class<?> c, String name, Object... args) throws Exception {
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Polls as the menu does (every 20 ms) until the status is want; 0 on the way fails. */
	static void awaitStatus(Class<?> link, int want) throws Exception {
		// 1000 polls 20 ms apart, about 20 s at most.
		for (int i = 0; i < 1000; i++) {
			int s = (Integer) call(link, "getStatus");
			if (s == want) {
				return;
			}
			// Failing here, rather than polling to the timeout, shows which status came instead.
			if (s == 0 || s == 5 || s == 6 || s == 7 || s == 8) {
				fail("status " + s + " while waiting for " + want);
			}
			Thread.sleep(20);
		}
		fail("no status " + want);
	}

	static void expect(Class<?> link, byte[] msg) throws Exception {
		byte[] buf = new byte[28], want = new byte[28];
		System.arraycopy(msg, 0, want, 0, msg.length);
		assertEquals(true, call(link, "receive", buf, 30000));
		assertArrayEquals(want, buf);
	}
}
