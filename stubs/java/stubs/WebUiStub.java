package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for a controller's WebUI (HTTPS, loopback only), in front of a device CLI:
 * <ul>
 * <li>POST /screens/wms/wms.login, form uid and passwd: 200 with a SESSION cookie, or 401.</li>
 * <li>POST /screens/cmnutil/execCommandReturnResult.xml, body
 * &lt;command, URL-encoded&gt;@@&lt;seconds&gt;&amp;UIDARUBA=&lt;session&gt;: the CLI output as XML (text/xml):
 * each CLI table as &lt;t tn="title"&gt;&lt;th&gt;&lt;h&gt;..&lt;/th&gt;&lt;r&gt;&lt;c&gt;..&lt;/r&gt;&lt;/t&gt;,
 * other lines as &lt;data name="command"&gt;. "tar crash", "tar logs" and "tar logs tech-support"
 * archive the flash folders crash and logs into crash.tar and logs.tar.</li>
 * <li>GET /flash/&lt;file&gt; with the session cookie: the file of the flash folder, or 404.</li>
 * </ul>
 * Every command is logged to logs/cli.log in the flash folder. Started by DeviceStub --https-port.
 */
public class WebUiStub {

	private final String username;
	private final String password;
	private final File flash;
	private final Function<String, String> cli;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private HttpsServer server;

	public WebUiStub(String username, String password, File flash, Function<String, String> cli) {
		this.username = username;
		this.password = password;
		this.flash = flash;
		this.cli = cli;
	}

	/**
	 * Starts listening on 127.0.0.1:port (0: any free port) and returns the port.
	 */
	public int start(int port) throws Exception {
		SSLContext sslContext = StubTls.serverContext(System.getProperty("stubs.keystore", "stubs/stubs.p12"));

		new File(flash, "logs").mkdirs();
		new File(flash, "crash").mkdirs();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/screens/wms/wms.login", this::login);
		server.createContext("/screens/cmnutil/execCommandReturnResult.xml", this::command);
		server.createContext("/flash/", this::download);
		server.start();
		return server.getAddress().getPort();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		if (!username.equals(form.get("uid")) || !password.equals(form.get("passwd"))) {
			reply(exchange, 401, "text/html", "<html>Authentication failed</html>".getBytes());
			return;
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/; Secure");
		reply(exchange, 200, "text/html", "<html>OK</html>".getBytes());
	}

	private void command(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int uid = body.lastIndexOf("&UIDARUBA=");
		int at = body.lastIndexOf("@@", uid);
		if (uid < 0 || at < 0 || !sessions.contains(body.substring(uid + 10)) || !sessions.contains(cookie(exchange))) {
			reply(exchange, 401, "text/html", "<html>Not logged in</html>".getBytes());
			return;
		}
		String command = URLDecoder.decode(body.substring(0, at), StandardCharsets.UTF_8).trim();
		Files.writeString(new File(flash, "logs/cli.log").toPath(), new Date() + " " + command + "\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		String output = "";
		if (command.equals("tar crash")) {
			output = tar("crash.tar", "crash");
		}
		else if (command.equals("tar logs") || command.equals("tar logs tech-support")) {
			if (command.endsWith("tech-support")) {
				Files.writeString(new File(flash, "logs/tech-support.log").toPath(), cli.apply("show version") + cli.apply("show switches"));
			}
			output = tar("logs.tar", "logs");
		}
		if (output.isEmpty()) {
			output = cli.apply(command);
		}
		reply(exchange, 200, "text/xml", toXml(command, output).getBytes(StandardCharsets.UTF_8));
	}

	private String tar(String archive, String folder) throws IOException {
		try {
			Process process = new ProcessBuilder("tar", "cf", archive, folder).directory(flash).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			return process.waitFor() == 0 ? "" : output;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		File file = new File(flash, exchange.getRequestURI().getPath().substring("/flash/".length()));
		if (!sessions.contains(cookie(exchange))) {
			reply(exchange, 401, "text/html", "<html>Not logged in</html>".getBytes());
		}
		else if (!file.isFile() || !file.getCanonicalPath().startsWith(flash.getCanonicalPath())) {
			reply(exchange, 404, "text/html", "<html>Not found</html>".getBytes());
		}
		else {
			reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	private static String cookie(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				if (cookie.trim().startsWith("SESSION=")) {
					return cookie.trim().substring(8);
				}
			}
		}
		return "";
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * CLI output as XML: a table is a title line, a line of as many dashes, a header line and a
	 * divider of dash groups, then rows up to a blank line; the divider gives the column spans.
	 */
	static String toXml(String command, String output) {
		String[] lines = output.replace("\r", "").split("\n");
		StringBuilder xml = new StringBuilder("<re>");
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < lines.length) {
			if (i + 3 < lines.length && !lines[i].isBlank() && lines[i + 1].equals("-".repeat(lines[i].length()))
					&& lines[i + 3].startsWith("-") && lines[i + 3].replace("-", "").isBlank()) {
				appendData(xml, command, text);
				int[] starts = lines[i + 3].chars().toArray();
				List<Integer> begins = new ArrayList<>();
				for (int k = 0; k < starts.length; k++) {
					if (starts[k] == '-' && (k == 0 || starts[k - 1] != '-')) {
						begins.add(k);
					}
				}
				xml.append("<t tn=\"").append(escape(lines[i])).append("\"><th>");
				appendCells(xml, lines[i + 2], begins, "h");
				xml.append("</th>");
				for (i += 4; i < lines.length && !lines[i].isBlank(); i++) {
					xml.append("<r>");
					appendCells(xml, lines[i], begins, "c");
					xml.append("</r>");
				}
				xml.append("</t>");
			}
			else {
				text.append(lines[i++]).append("\n");
			}
		}
		appendData(xml, command, text);
		return xml.append("</re>").toString();
	}

	private static void appendCells(StringBuilder xml, String line, List<Integer> begins, String tag) {
		for (int k = 0; k < begins.size(); k++) {
			int begin = Math.min(begins.get(k), line.length());
			int end = k + 1 < begins.size() ? Math.min(begins.get(k + 1), line.length()) : line.length();
			xml.append('<').append(tag).append('>').append(escape(line.substring(begin, end).trim())).append("</").append(tag).append('>');
		}
	}

	private static void appendData(StringBuilder xml, String command, StringBuilder text) {
		if (!text.toString().isBlank()) {
			xml.append("<data name=\"").append(escape(command)).append("\">").append(escape(text.toString().trim())).append("</data>");
		}
		text.setLength(0);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
