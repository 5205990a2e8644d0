import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link between two phones (JSR-82, btspp). All static: one link per phone.
 *
 * Status: 0 error or closed, 1 busy, 5 service found, 6 connected as host, 7 device search done,
 * 8 connected as client. The client connects only after getStatus() has reported 5 once.
 * A message travels as one length byte and its bytes; a writer thread sends the queued messages,
 * a reader thread queues the received ones. cancel() starts a new session: the background work
 * of an older session stops without touching the new one.
 */
public class Link {
	private static final int HOST = 0, FIND = 1, SEARCH = 2, CONNECT = 3, READ = 4, WRITE = 5;

	private static final Object lock = new Object();
	private static int status, session;
	private static String uuid, url;
	private static String[] items;
	private static RemoteDevice lastDevice;
	private static final Vector<RemoteDevice> devices = new Vector<RemoteDevice>();
	private static final Vector<byte[]> inbox = new Vector<byte[]>(), outbox = new Vector<byte[]>();
	/** What close() must undo: connections, streams, and the listener of a running inquiry. */
	private static final Vector<Object> open = new Vector<Object>();

	/**
	 * role 0: host, status 6 once a client is connected. role 1: device inquiry, status 7 when done.
	 * role 2: no inquiry, status 7 at once with getLastDevice() as the only item (the menu treats both
	 * client roles alike and then calls selectItem). flag is unused. 0 = started.
	 */
	public static int sendCommand(String serviceUuid, int role, boolean flag) {
		// Ends the previous session first, so none of its threads can change the state set up
		// below.
		cancel();
		synchronized (lock) {
			if (role == 2 && lastDevice == null) {
				return -1;
			}
			uuid = serviceUuid;
			items = null;
			devices.removeAllElements();
			inbox.removeAllElements();
			status = 1;
			if (role == 2) {
				devices.addElement(lastDevice);
			}
			start(role == 0 ? HOST : FIND, session, role == 2 ? lastDevice : null);
		}
		return 0;
	}

	public static int getStatus() {
		synchronized (lock) {
			int s = status;
			// Status 5 is reported only once: the poll that sees it starts the connection and the
			// status drops back to 1.
			if (s == 5) {
				status = 1;
				start(CONNECT, session, url);
			}
			return s;
		}
	}

	public static String[] getItems() {
		synchronized (lock) {
			return items;
		}
	}

	/** Searches found device i for the service: status 5, then 8 once connected. 0 = started. */
	public static int selectItem(int i) {
		synchronized (lock) {
			if (status != 7 || i < 0 || i >= devices.size()) {
				return -1;
			}
			status = 1;
			url = null;
			start(SEARCH, session, devices.elementAt(i));
		}
		return 0;
	}

	public static Object getLastDevice() {
		return lastDevice;
	}

	/** Queues one message for the writer thread; false if the link is not open. */
	public static boolean send(byte[] msg) {
		byte[] m = new byte[msg.length + 1];
		// The length must fit in one unsigned byte, 0 to 255, because the reader reads it back
		// with read().
		m[0] = (byte) msg.length;
		System.arraycopy(msg, 0, m, 1, msg.length);
		synchronized (lock) {
			if (status != 6 && status != 8) {
				return false;
			}
			outbox.addElement(m);
			lock.notifyAll();
		}
		return true;
	}

	/** Waits for the next whole message; false on timeout, or once the link is closed and nothing is left. */
	public static boolean receive(byte[] buf, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lock) {
			while (inbox.isEmpty()) {
				long left = end - System.currentTimeMillis();
				// Queued messages are still delivered after the link closes; only an empty inbox
				// reports the closed state.
				if ((status != 6 && status != 8) || left <= 0) {
					return false;
				}
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
			byte[] m = inbox.elementAt(0);
			inbox.removeElementAt(0);
			// A longer message is cut to buf.length; with a shorter one, buf keeps its old bytes
			// past m.length, e.g. a 3-byte message in an 8-byte buf leaves bytes 3 to 7 untouched.
			System.arraycopy(m, 0, buf, 0, Math.min(m.length, buf.length));
			return true;
		}
	}

	/** Closes the link once what is queued has been written (so that the peer still reads it), waiting a second at most. */
	public static void cancel() {
		int s;
		synchronized (lock) {
			long end = System.currentTimeMillis() + 1000;
			while (!outbox.isEmpty() && (status == 6 || status == 8) && System.currentTimeMillis() < end) {
				try {
					lock.wait(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			inbox.removeAllElements();
			s = session;
		}
		close(s);
	}

	/** Ends session s (if still current): status 0, its threads stop, everything it opened is closed. */
	private static void close(int s) {
		Object[] all;
		synchronized (lock) {
			if (s != session) {
				return;
			}
			// Every thread and listener of the old session compares against session and stops when
			// it no longer matches.
			session++;
			status = 0;
			outbox.removeAllElements();
			all = new Object[open.size()];
			open.copyInto(all);
			open.removeAllElements();
			lock.notifyAll();
		}
		// Shut outside the lock, since closing can block and callbacks need the lock to finish.
		shut(all);
	}

	private static void shut(Object[] all) {
		for (int i = 0; i < all.length; i++) {
			try {
				if (all[i] instanceof Connection) {
					((Connection) all[i]).close();
				} else if (all[i] instanceof InputStream) {
					((InputStream) all[i]).close();
				} else if (all[i] instanceof OutputStream) {
					((OutputStream) all[i]).close();
				} else {
					LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry((DiscoveryListener) all[i]);
				}
			} catch (Exception e) {
				// already closed
			}
		}
	}

	/** Records x for close() while session s is current; otherwise closes x at once and returns false. */
	private static boolean own(int s, Object x) {
		synchronized (lock) {
			if (s == session) {
				open.addElement(x);
				return true;
			}
		}
		// A resource opened after its session ended is closed here, because close() has already
		// run.
		shut(new Object[] { x });
		return false;
	}

	private static void set(int s, int newStatus) {
		synchronized (lock) {
			if (s == session) {
				status = newStatus;
				lock.notifyAll();
			}
		}
	}

	private static void start(final int job, final int s, final Object arg) {
		new Thread() {
			public void run() {
				try {
					work(job, s, arg);
				} catch (Throwable e) {
					// Any failure ends the session; close() ignores it if the session has already
					// moved on.
					close(s);
				}
			}
		}.start();
	}

	private static void work(int job, final int s, Object arg) throws Exception {
		switch (job) {
		case HOST:
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=SanGuo");
			// Recorded before the blocking acceptAndOpen(), so close() can shut the notifier and
			// end the wait.
			if (own(s, server)) {
				connected(s, server.acceptAndOpen(), 6);
			}
			break;
		case FIND:
			// arg is set only for role 2, which skips the inquiry.
			if (arg != null) {
				listDevices(s);
			} else {
				DiscoveryListener finder = listener(s);
				// Recorded before the inquiry starts, so close() can cancel it.
				if (own(s, finder)) {
					LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, finder);
				}
			}
			break;
		case SEARCH:
			LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, new UUID[] { new UUID(uuid, false) }, (RemoteDevice) arg, listener(s));
			break;
		case CONNECT:
			StreamConnection c = (StreamConnection) Connector.open((String) arg);
			if (connected(s, c, 8)) {
				// Kept for role 2, which reconnects to this device without an inquiry.
				lastDevice = RemoteDevice.getRemoteDevice(c);
			}
			break;
		case READ:
			DataInputStream in = (DataInputStream) arg;
			while (true) {
				// Gives 0 to 255, or -1 at end of stream. A length of 0 queues an empty message.
				int n = in.read();
				if (n < 0) {
					close(s); // the peer closed the link
					return;
				}
				byte[] m = new byte[n];
				// A stream that ends early throws here, and start() then closes the session.
				in.readFully(m);
				synchronized (lock) {
					if (s != session) {
						return;
					}
					inbox.addElement(m);
					lock.notifyAll();
				}
			}
		case WRITE:
			OutputStream out = (OutputStream) arg;
			while (true) {
				byte[] m;
				synchronized (lock) {
					while (s == session && outbox.isEmpty()) {
						lock.wait();
					}
					if (s != session) {
						return;
					}
					// The message stays at the head while it is written, so cancel() still sees it
					// as pending.
					m = outbox.elementAt(0);
				}
				out.write(m);
				out.flush();
				// taken off the queue once written, for cancel()
				synchronized (lock) {
					// Removed by identity, since close() may have emptied the queue in the
					// meantime.
					outbox.removeElement(m);
					lock.notifyAll();
				}
			}
		}
	}

	/** Opens c's streams, starts the reader and the writer, then reports newStatus. */
	private static boolean connected(int s, StreamConnection c, int newStatus) throws Exception {
		if (!own(s, c)) {
			return false;
		}
		DataInputStream in = c.openDataInputStream();
		OutputStream out = c.openOutputStream();
		if (!own(s, in) || !own(s, out)) {
			return false;
		}
		// Both threads run before the status is reported, so a send() made after 6 or 8 always has
		// a writer.
		start(READ, s, in);
		start(WRITE, s, out);
		set(s, newStatus);
		return true;
	}

	/** Inquiry done: names the devices found (their address if nameless), then status 7. */
	private static void listDevices(int s) {
		RemoteDevice[] found;
		synchronized (lock) {
			found = new RemoteDevice[devices.size()];
			devices.copyInto(found);
		}
		String[] names = new String[found.length];
		for (int i = 0; i < found.length; i++) {
			try {
				// false: the device is not asked again if its name is already known.
				names[i] = found[i].getFriendlyName(false);
			} catch (Exception e) {
				// keep the address
			}
			if (names[i] == null || names[i].length() == 0) {
				names[i] = found[i].getBluetoothAddress();
			}
		}
		synchronized (lock) {
			if (s == session) {
				items = names;
				status = 7;
			}
		}
	}

	private static DiscoveryListener listener(final int s) {
		return new DiscoveryListener() {
			public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
				synchronized (lock) {
					if (s == session && !devices.contains(d)) {
						devices.addElement(d);
					}
				}
			}

			public void inquiryCompleted(int type) {
				// A cancelled or failed inquiry ends the session. The cancel from close() reports
				// for a stale session and is ignored.
				if (type == INQUIRY_COMPLETED) {
					listDevices(s);
				} else {
					close(s);
				}
			}

			public void servicesDiscovered(int id, ServiceRecord[] records) {
				synchronized (lock) {
					// Only the first record of the first answer is used.
					if (s == session && url == null && records.length > 0) {
						url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					}
				}
			}

			public void serviceSearchCompleted(int id, int code) {
				if (url != null) {
					set(s, 5);
				} else {
					close(s);
				}
			}
		};
	}
}
