package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the SeaShell service: plain HTTP on loopback (raw sockets, so that the SeaShell-*
 * response headers keep their exact case). Its tree has the root "/" and one folder "/<name>" per
 * device given at the start. It serves:
 * - POST /login {"key":"..."}: 200 and a session cookie for the right API key, else 401;
 * - POST /command {"path","command","options":{"json","timerange"}} with that cookie:
 *   "central info" (Key : Value lines), "pwd -v" (path, cwd, current_device name/serial/type,
 *   number of files, total file size), "debug central inventory serial=<serial>" (a JSON object
 *   with _cls and arch) and, in a device's folder, any other command, run on that device's CLI:
 *   JSON {"stdout","stderr"} when options.json is true, else a troubleshooting session transcript.
 *   Headers SeaShell-Path and SeaShell-Device (serial or None) tell where it ran;
 * - POST /logout.
 * Usage: SeaShellStub <port, 5611 for the program> <API key> [<name>:<serial>:<Switch|IAP|Gateway>[:<arch>] ...]
 */
public class SeaShellStub {
	private final ServerSocket server;
	private final String key;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** device by name: serial, class, arch */
	private final Map<String, String[]> devices = new LinkedHashMap<>();

	public SeaShellStub(int port, String key, String... devices) throws IOException {
		this.key = key;
		for (String device : devices) {
			String[] d = (device + "::").split(":", -1);
			this.devices.put(d[0], new String[] { d[1], d[2], d[3] });
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket), "seashell-stub-connection").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "seashell-stub");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (socket) {
			RawHttp request = RawHttp.read(socket.getInputStream());
			if (request == null) {
				return;
			}
			String session = request.cookie("seashell");
			if (request.path.equals("/login")) {
				if (!key.equals(new JSONObject(request.body).optString("key"))) {
					RawHttp.respond(socket.getOutputStream(), 401, "text/plain", "invalid key\n");
					return;
				}
				session = UUID.randomUUID().toString();
				sessions.add(session);
				RawHttp.respond(socket.getOutputStream(), 200, "text/plain", "logged in\n", "Set-Cookie", "seashell=" + session + "; Path=/");
			} else if (session == null || !sessions.contains(session)) {
				RawHttp.respond(socket.getOutputStream(), 401, "text/plain", "not logged in\n");
			} else if (request.path.equals("/logout")) {
				sessions.remove(session);
				RawHttp.respond(socket.getOutputStream(), 200, "text/plain", "logged out\n");
			} else if (request.path.equals("/command")) {
				command(new JSONObject(request.body), socket);
			} else {
				RawHttp.respond(socket.getOutputStream(), 404, "text/plain", "not found\n");
			}
		} catch (Exception e) {
			// the connection ends
		}
	}

	private void command(JSONObject body, Socket socket) throws IOException {
		String path = body.optString("path", "/");
		String command = body.getString("command").trim();
		String name = path.replaceAll("^/+|/+$", "");
		String[] device = devices.get(name);
		if (!name.isEmpty() && device == null) {
			RawHttp.respond(socket.getOutputStream(), 404, "text/plain", "no such path: " + path + "\n");
			return;
		}
		String serial = device == null ? "None" : device[0];
		String[] headers = { "SeaShell-Path", path, "SeaShell-Device", serial };
		String text;
		if (command.equals("central info")) {
			text = "App URL : https://central.test\nVersion : stand-in\nAccount : seashell\nCustomer ID : 0\n";
		} else if (command.equals("pwd -v")) {
			text = "path : " + path + "\ncwd : " + path + "\ncurrent_device name : " + (device == null ? "None" : name)
					+ "\ncurrent_device serial : " + serial + "\ncurrent_device type : " + (device == null ? "None" : device[1])
					+ "\nnumber of files : " + (device == null ? devices.size() : 0) + "\ntotal file size : 0\n";
		} else if (command.startsWith("debug central inventory serial=")) {
			String wanted = command.substring(command.indexOf('=') + 1);
			text = "{}";
			for (Map.Entry<String, String[]> d : devices.entrySet()) {
				if (d.getValue()[0].equals(wanted)) {
					text = new JSONObject().put("serial", wanted).put("name", d.getKey()).put("_cls", d.getValue()[1]).put("arch", d.getValue()[2]).toString(1);
				}
			}
		} else if (device == null) {
			RawHttp.respond(socket.getOutputStream(), 400, "text/plain", "no device at " + path + "\n", headers);
			return;
		} else {
			String output = new DeviceCli(name, null, null).handle(command);
			if (body.getJSONObject("options").optBoolean("json")) {
				RawHttp.respond(socket.getOutputStream(), 200, "application/json", new JSONObject().put("stdout", output).put("stderr", "").toString(), headers);
				return;
			}
			text = "=== Troubleshooting session started ===\nDevice: " + serial + "\nCOMMAND=" + command + "\n" + output + "\n=== Troubleshooting session completed ===\n";
		}
		RawHttp.respond(socket.getOutputStream(), 200, "text/plain", text, headers);
	}

	public static void main(String[] args) throws Exception {
		String[] devices = new String[args.length - 2];
		System.arraycopy(args, 2, devices, 0, devices.length);
		SeaShellStub stub = new SeaShellStub(Integer.parseInt(args[0]), args[1], devices);
		System.out.println("SeaShell stand-in on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
