import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The phone hosts a trade in its link menu (BattleMenuScreen); the test is the other phone, a Link of
 * its own on BlueCove's emulated stack (as in LinkTest) that answers each frame's message.
 */
public class TradeTest {
	Phone phone;
	Class<?> peer;
	/**
	 * Filled by the answer thread. find reads it only after the phone has reached the state waited
	 * for.
	 */
	final List<byte[]> got = new ArrayList<byte[]>();
	/**
	 * volatile: set by the test thread, read in the answer thread's loop.
	 */
	volatile boolean cancel;

	@Test(timeout = 120000)
	public void tradesAnItemAndAnEquipmentPieceThenALostLinkReturnsTheOffer() throws Exception {
		phone = LinkTest.linkMenu();
		// A spare sword in the equipment list (a new game wears its own)
		ItemsTest.call(phone.get("canvas.dialog").getClass(), "addItem", 2816, null, 1);
		phone.tap(Phone.FIRE);		// Trade
		phone.tap(Phone.FIRE);		// Host
		assertEquals(2, phone.getInt("GameCanvas.linkMenu.state"));

		peer = LinkTest.phone().loadClass("Link");
		LinkTest.call(peer, "sendCommand", LinkTest.UUID, 1, true);
		LinkTest.awaitStatus(peer, 7);
		LinkTest.call(peer, "selectItem", 0);
		LinkTest.awaitStatus(peer, 5);
		LinkTest.awaitStatus(peer, 8);
		Thread answers = new Thread() {
			public void run() {
				answer();
			}
		};
		answers.start();
		waitFor("GameCanvas.linkMenu.state", 8);
		waitFor("canvas.subState", 4);

		// Offer 2 of the 3 herbs (2048), then the sword (2816, the first equipment card)
		phone.tap(Phone.FIRE);
		Phone.sleep(400);
		phone.tap(Phone.RIGHT);
		phone.save("target/trade-amount.png");
		phone.tap(Phone.FIRE);
		Phone.sleep(400);
		phone.tap('1');
		phone.tap(Phone.FIRE);
		Phone.sleep(400);
		phone.tap(Phone.FIRE);
		Phone.sleep(400);
		phone.save("target/trade-offer.png");
		phone.tap(Phone.SOFT_LEFT);	// trade?
		Phone.sleep(400);
		phone.tap(Phone.FIRE);		// yes
		waitFor("GameCanvas.linkMenu.subState", 9);
		phone.save("target/trade-done.png");

		// The herb card is id 2048 with amount 2, the rest filled with -1. The sword is id 2816,
		// power 120, durability 500, as written to items.bin, the rest 0.
		short[] herb = card(-1, 2048, 2), sword = card(0, 2816, 120, 500);
		assertArrayEquals(message(0, herb), find(3, 0));
		assertArrayEquals(message(1, sword), find(3, 1));
		assertEquals(1, phone.getInt("canvas.itemLevels.0"));
		assertEquals(1, phone.getInt("canvas.partyCount"));
		short[] party = (short[]) phone.get("canvas.partyIds");
		// The party's first 13 shorts must equal the spear card that answer() sent.
		assertArrayEquals(card(0, 2817, 160, 400, 2310, 7), Arrays.copyOf(party, 13));

		// A new offer (a tea), then the other phone goes: the error panel, and the tea comes back
		phone.tap(Phone.FIRE);		// any key: back to the lists
		Phone.sleep(400);
		phone.tap('1');			// back to the items: the herb, then the tea
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.FIRE);
		Phone.sleep(400);
		phone.tap(Phone.FIRE);
		Phone.sleep(400);
		assertEquals(1, phone.getInt("canvas.itemLevels.1"));
		// Closing the phone now keeps the save of the finished trade, the tea in it
		ItemsTest.call(phone.midlet, "destroyApp", true);
		cancel = true;
		waitFor("GameCanvas.linkMenu.state", 9);
		waitFor("canvas.subState", 4);
		Phone.sleep(200);
		phone.save("target/trade-lost.png");
		assertEquals(2, phone.getInt("canvas.itemLevels.1"));
		assertEquals(2, phone.getInt("GameCanvas.itemCount"));
		ItemsTest.call(phone.get("canvas"), "loadGame");
		assertEquals(2, phone.getInt("canvas.itemLevels.1"));
		phone.tap(Phone.FIRE);
		assertEquals(0, phone.getInt("GameCanvas.linkMenu.state"));
		EmulatorTestsHelper.stopInProcessServer();
	}

	// The other phone: offers a spear with a bonus in slot 0, then is ready, and accepts once the phone does
	void answer() {
		try {
			byte[] out = message(0, card(0, 2817, 160, 400, 2310, 7));
			byte[] in = new byte[28];
			// Sends first, then waits up to 30 s for the reply. Stops when cancel is set or when
			// send or receive returns false.
			while (!cancel && (Boolean) LinkTest.call(peer, "send", out) && (Boolean) LinkTest.call(peer, "receive", in, 30000)) {
				got.add(in.clone());
				// From here on, only two bytes: 1 when the phone's last message began with 1, else
				// 5. The receiving Link pads them to 28.
				out = new byte[] { (byte) (in[0] == 1 ? 1 : 5), 0 };
			}
			// Dropping the link is what the phone sees as the lost partner.
			LinkTest.call(peer, "cancel");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// A card: the values, then fill
	static short[] card(int fill, int... v) {
		// Always 13 shorts. For example, card(-1, 2048, 2) gives {2048, 2, -1, ..., -1}.
		short[] c = new short[13];
		Arrays.fill(c, (short) fill);
		for (int i = 0; i < v.length; i++) {
			c[i] = (short) v[i];
		}
		return c;
	}

	/**
	 * 28 bytes: code 3, the slot, then the 13 shorts big-endian. For example, 2816 becomes 0x0B,
	 * 0x00.
	 */
	static byte[] message(int slot, short[] card) {
		byte[] m = new byte[28];
		m[0] = 3;
		m[1] = (byte) slot;
		for (int i = 0; i < 13; i++) {
			m[2 + i * 2] = (byte) (card[i] >> 8);
			m[3 + i * 2] = (byte) card[i];
		}
		return m;
	}

	byte[] find(int code, int slot) {
		for (byte[] m : got) {
			if (m[0] == code && m[1] == slot) {
				return m;
			}
		}
		return null;
	}

	void waitFor(String field, int value) {
		// Up to 200 polls of 50 ms, 10 s.
		for (int i = 0; i < 200 && phone.getInt(field) != value; i++) {
			Phone.sleep(50);
		}
		assertEquals(field, value, phone.getInt(field));
	}
}
