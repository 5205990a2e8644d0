// Stand-in launcher for the emulated Bluetooth radio's device manager (BlueCove's EmuServer), bound to loopback only.
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Usage: EmuServerLauncher PORT. Serves the RMI registry and the device manager on 127.0.0.1:PORT
 * (and an RMI object port, also on loopback); phones reach it with -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=PORT.
 * bluecove.emulator.properties on the classpath sets the inquiry time.
 */
public class EmuServerLauncher {
	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : "8090";
		System.setProperty("java.rmi.server.hostname", "localhost");
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public Socket createSocket(String host, int p) throws IOException {
				return new Socket(host, p);
			}

			// Loopback only, unlike RMI's default factory, which binds all interfaces.
			public ServerSocket createServerSocket(int p) throws IOException {
				return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
			}
		});
		com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", port });
		System.out.println("EmuServer listening on localhost:" + port);
	}
}
