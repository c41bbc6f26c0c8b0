package stubs;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a KairosDB server's telnet interface on 127.0.0.1: accepts
 * "put <metric> <timestamp> <value> <tag>=<value> [...]" lines over TCP and stores them in memory
 * and, when given, appended to a file. It sends no replies; a line that is not such a put is
 * reported on stderr and not stored.
 * Usage: KairosDbServer <port> [file]
 */
public class KairosDbServer implements AutoCloseable {

	private final ServerSocket server;
	private final PrintWriter file;
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	public KairosDbServer(int port, String filename) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		file = (filename == null) ? null : new PrintWriter(new FileWriter(filename, true), true);
		new Thread(this::accept, "kairosdb-stub").start();
	}

	public static void main(String[] args) throws IOException {
		new KairosDbServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("KairosDB stand-in on 127.0.0.1:" + args[0]);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public List<String> getLines() {
		synchronized (lines) {
			return new ArrayList<String>(lines);
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> read(socket)).start();
			}
			catch (IOException e) {
				// closed
			}
		}
	}

	private void read(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.matches("put \\S+ \\d+ -?[0-9.]+( [^ =]+=[^ =]+)+")) {
					System.err.println("KairosDB stand-in: not a put line: " + line);
					continue;
				}
				lines.add(line);
				if (file != null) {
					file.println(line);
				}
			}
		}
		catch (IOException e) {
			// connection closed
		}
	}
}
