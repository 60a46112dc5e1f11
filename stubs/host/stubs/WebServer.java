// Starts the stand-in web server (stubs/web/WebStandIn.java) in its own JVM once, and stops it when this JVM exits.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WebServer {

	private static Process server;

	/**
	 * Brings the server up unless one already answers on 127.0.0.1:443 (it may belong to another
	 * test JVM, so callers check before each use). Paths are relative to the project directory;
	 * the key store and the org.json jar are the ones the build makes (target/web/standin.p12, json.jar).
	 */
	public static synchronized void start() {
		if (listening()) {
			return;
		}
		File base = new File(System.getProperty("user.dir"));
		String keystore = "target/web/standin.p12";
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", "target/web/json.jar", "stubs/web/WebStandIn.java", "stubs/web/data", keystore, "standin", "--watch-stdin");
		pb.directory(base);
		pb.redirectErrorStream(true);
		try {
			server = pb.start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			StringBuilder said = new StringBuilder();
			String line;
			while ((line = out.readLine()) != null && !line.equals("ready")) {
				said.append(line).append('\n');
			}
			if (line == null) {
				throw new IllegalStateException("stand-in web server did not start:\n" + said);
			}
			Thread drain = new Thread(() -> {
				try {
					for (String l; (l = out.readLine()) != null; ) {
						System.out.println("[web] " + l);
					}
				} catch (IOException e) { }
			});
			drain.setDaemon(true);
			drain.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the server recorded as posted so far (likes, comments, statuses, edit-tags), as JSON. */
	public static String recorded() {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost/_recorded").openConnection();
			try (java.io.InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
