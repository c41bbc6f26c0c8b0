package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Central API gateway and its token service, over HTTPS on loopback, with a small
 * built-in device inventory. It serves:
 * - POST /oauth2/token?client_id&client_secret&grant_type=refresh_token&refresh_token: rotates the
 *   refresh token (the API file's one is valid until used) and issues an access token;
 * - POST /as/token.oauth2 (form client_id, client_secret, grant_type=client_credentials);
 * - with a valid Bearer token: GET /msp_api/v1/customers, /msp_api/v2/get_country_code,
 *   /monitoring/v2/aps, /monitoring/v1/gateways, /monitoring/v1/switches (offset/limit and
 *   group/label/site/serial filters), /central/v2/sites, /central/v1/labels,
 *   /network-monitoring/v1alpha1/{aps,gateways,switches} (next/limit paging),
 *   GET /troubleshooting/v1/commands?device_type, POST /troubleshooting/v1/devices/{serial} and
 *   /troubleshooting/v1/cxdevices/{serial} (start), GET and DELETE
 *   /troubleshooting/v1/devices/{serial}?session_id (poll, clear).
 * A troubleshooting session completes half a second after its start; its output holds the
 * command's text between the session markers.
 * Usage: CentralApiGateway <port> <api file with client_id, client_secret, refresh_token>
 * (key store stubs/stubs.p12, or -Dstubs.keystore=...).
 */
public class CentralApiGateway {

	private static final String[] COMMANDS = { "show version", "show clock", "show ip interface brief", "show tech-support" };
	private static final String[] DEVICE_TYPES = { "IAP", "CONTROLLER", "SWITCH" };

	private final HttpsServer server;
	private final String clientId, clientSecret;
	private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
	private final Map<Integer, JSONObject> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger nextSessionId = new AtomicInteger(1000);
	private final AtomicLong remainingPerDay = new AtomicLong(5000);
	private final List<JSONObject> devices = new ArrayList<>();

	public CentralApiGateway(int port, Properties apiInfo, String keyStore) throws Exception {
		clientId = apiInfo.getProperty("client_id");
		clientSecret = apiInfo.getProperty("client_secret");
		refreshTokens.put(apiInfo.getProperty("refresh_token"), true);
		// The stub's inventory is these six fixed devices plus any added through device(), unlike
		// the Central API, whose monitoring endpoints list the account's own devices.
		device("AP", "CN0000AP01", "ap-lobby", "Up", "10.1.0.11", "Campus", "HQ", "floor1");
		device("AP", "CN0000AP02", "ap-lab", "Up", "10.1.0.12", "Campus", "Lab", "floor2");
		device("AP", "CN0000AP03", "ap-store", "Down", "10.1.0.13", "Campus", "HQ", "floor1");
		device("GW", "CN0000GW01", "gw-core", "Up", "10.1.0.1", "Gateways", "HQ", "core");
		device("AOS-S", "SG0000SW01", "sw-access", "Up", "10.1.0.21", "Switches", "HQ", "floor1");
		device("AOS-CX", "SG0000CX01", "cx-core", "Up", "10.1.0.31", "Switches", "HQ", "core");

		SSLContext ssl = StubTls.serverContext(keyStore);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		Properties apiInfo = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			apiInfo.load(in);
		}
		CentralApiGateway gateway = new CentralApiGateway(Integer.parseInt(args[0]), apiInfo,
				System.getProperty("stubs.keystore", "stubs/stubs.p12"));
		System.out.println("Central API gateway on https://127.0.0.1:" + gateway.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a device to the inventory, e.g. from a test that needs more than one page of devices. */
	public void device(String type, String serial, String name, String status, String ip, String group, String site, String label) {
		devices.add(new JSONObject().put("type", type).put("serial", serial).put("name", name).put("status", status)
				.put("ip_address", ip).put("group_name", group).put("site", site).put("labels", new JSONArray().put(label))
				.put("model", type + "-100").put("firmware_version", "10.4.0.0"));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			serve(ex);
		} catch (RuntimeException e) {
			reply(ex, 400, new JSONObject().put("description", String.valueOf(e.getMessage())));
		} finally {
			ex.close();
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		if (path.equals("/oauth2/token") && method.equals("POST")) {
			boolean ok = clientId.equals(q.get("client_id")) && clientSecret.equals(q.get("client_secret"))
					&& "refresh_token".equals(q.get("grant_type")) && refreshTokens.remove(String.valueOf(q.get("refresh_token"))) != null;
			if (!ok) {
				reply(ex, 401, new JSONObject().put("error", "invalid_grant"));
				return;
			}
			String refreshToken = UUID.randomUUID().toString();
			refreshTokens.put(refreshToken, true);
			reply(ex, 200, token().put("refresh_token", refreshToken));
			return;
		}
		if (path.equals("/as/token.oauth2") && method.equals("POST")) {
			Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))
					|| !"client_credentials".equals(form.get("grant_type"))) {
				reply(ex, 401, new JSONObject().put("error", "invalid_client"));
				return;
			}
			reply(ex, 200, token());
			return;
		}
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		Long expiresAt = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
		if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
			reply(ex, 401, new JSONObject().put("error", "invalid_token"));
			return;
		}
		// The remaining daily count here starts at 5000 and drops by one per authorized request
		// for the life of the object, with no daily reset, unlike the Central API, where it tracks
		// the account's daily quota.
		ex.getResponseHeaders().set("x-ratelimit-remaining-day", "" + remainingPerDay.decrementAndGet());
		if (path.equals("/msp_api/v1/customers")) {
			reply(ex, 200, new JSONObject().put("customers", new JSONArray().put(new JSONObject().put("customer_id", "c0ffee01"))).put("total", 1));
		} else if (path.equals("/msp_api/v2/get_country_code")) {
			reply(ex, 200, new JSONObject().put("country_code", "US").put("extra", "c0ffee01"));
		} else if (path.equals("/monitoring/v2/aps")) {
			reply(ex, 200, page("aps", select(q, "AP"), q));
		} else if (path.equals("/monitoring/v1/gateways")) {
			reply(ex, 200, page("gateways", select(q, "GW"), q));
		} else if (path.equals("/monitoring/v1/switches")) {
			reply(ex, 200, page("switches", select(q, "AOS-S", "AOS-CX"), q));
		} else if (path.equals("/central/v2/sites") || path.equals("/central/v1/labels")) {
			boolean sites = path.endsWith("sites");
			List<JSONObject> names = new ArrayList<>();
			for (JSONObject d : devices) {
				String name = sites ? d.getString("site") : d.getJSONArray("labels").getString(0);
				if (names.stream().noneMatch(n -> n.get("name").equals(name))) {
					names.add(new JSONObject().put(sites ? "site_name" : "label_name", name).put("name", name));
				}
			}
			reply(ex, 200, page(sites ? "sites" : "labels", names, q));
		} else if (path.startsWith("/network-monitoring/v1alpha1/")) {
			String kind = path.substring(path.lastIndexOf('/') + 1);
			List<JSONObject> list = kind.equals("aps") ? select(q, "AP") : kind.equals("gateways") ? select(q, "GW") : select(q, "AOS-S", "AOS-CX");
			int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
			int pageNo = Integer.parseInt(q.getOrDefault("next", "1"));
			int from = Math.min(list.size(), (pageNo - 1) * limit), to = Math.min(list.size(), from + limit);
			reply(ex, 200, new JSONObject().put("items", new JSONArray(list.subList(from, to))).put("count", to - from)
					.put("total", list.size()).put("next", to < list.size() ? pageNo + 1 : JSONObject.NULL));
		} else if (path.equals("/troubleshooting/v1/commands")) {
			if (!List.of(DEVICE_TYPES).contains(q.get("device_type"))) {
				throw new IllegalArgumentException("unknown device_type");
			}
			JSONArray commands = new JSONArray();
			for (int i = 0; i < COMMANDS.length; i++) {
				commands.put(new JSONObject().put("command_id", 100 + i).put("command", COMMANDS[i]));
			}
			reply(ex, 200, new JSONObject().put("commands", commands));
		} else if (path.startsWith("/troubleshooting/v1/devices/") || path.startsWith("/troubleshooting/v1/cxdevices/")) {
			troubleshooting(ex, method, path.substring(path.lastIndexOf('/') + 1), path.contains("/cxdevices/"), q);
		} else {
			reply(ex, 404, new JSONObject().put("description", "no such path"));
		}
	}

	private JSONObject token() {
		String accessToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, System.currentTimeMillis() + 7200 * 1000L);
		return new JSONObject().put("access_token", accessToken).put("token_type", "bearer").put("expires_in", 7200);
	}

	private void troubleshooting(HttpExchange ex, String method, String serial, boolean cx, Map<String, String> q) throws IOException {
		JSONObject device = devices.stream().filter(d -> d.getString("serial").equals(serial)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("unknown device " + serial));
		if (method.equals("POST")) {
			JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String command;
			if (cx) {
				command = body.getJSONArray("commands").getString(0);
			} else {
				int id = body.getJSONArray("commands").getJSONObject(0).getInt("command_id");
				if (id < 100 || id >= 100 + COMMANDS.length) {
					throw new IllegalArgumentException("unknown command_id " + id);
				}
				command = COMMANDS[id - 100];
			}
			if (!device.getString("status").equals("Up")) {
				throw new IllegalArgumentException("device " + serial + " is not connected");
			}
			int sessionId = nextSessionId.incrementAndGet();
			sessions.put(sessionId, new JSONObject().put("serial", serial).put("command", command).put("at", System.currentTimeMillis()));
			reply(ex, 200, new JSONObject().put("session_id", sessionId).put("status", "QUEUED").put("message", "Sending command to device."));
			return;
		}
		JSONObject session = sessions.get(Integer.valueOf(q.getOrDefault("session_id", "-1")));
		if (session == null || !session.getString("serial").equals(serial)) {
			throw new IllegalArgumentException("unknown session");
		}
		if (method.equals("DELETE")) {
			sessions.values().remove(session);
			reply(ex, 200, new JSONObject().put("message", "Session output cleared."));
		} else if (System.currentTimeMillis() - session.getLong("at") < 500) {
			reply(ex, 200, new JSONObject().put("status", "RUNNING").put("message", "Command is running."));
		} else {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			String command = session.getString("command");
			String output = "=== Troubleshooting session started. ===\nOutput Time: " + fmt.format(new Date(session.getLong("at")))
					+ "\nCOMMAND=" + command + "\n" + run(device, command) + "=== Troubleshooting session completed ===\n";
			reply(ex, 200, new JSONObject().put("status", "COMPLETED").put("message", "Command completed.").put("output", output));
		}
	}

	/**
	 * Output is built from the inventory entry's fields and the local clock rather than fetched
	 * from a device; a command outside the four in COMMANDS gets only an "Invalid input" line.
	 */
	private String run(JSONObject device, String command) {
		String version = "Model " + device.getString("model") + ", version " + device.getString("firmware_version")
				+ ", serial " + device.getString("serial") + "\n";
		String clock = new Date() + "\n";
		String ip = "vlan1 " + device.getString("ip_address") + " up\n";
		switch (command) {
		case "show version": return version;
		case "show clock": return clock;
		case "show ip interface brief": return ip;
		case "show tech-support":
			return "## show version\n" + version + "## show clock\n" + clock + "## show ip interface brief\n" + ip;
		default: return "Invalid input: " + command + "\n";
		}
	}

	private List<JSONObject> select(Map<String, String> q, String... types) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject d : devices) {
			if (List.of(types).contains(d.getString("type"))
					&& (q.get("group") == null || q.get("group").equals(d.getString("group_name")))
					&& (q.get("site") == null || q.get("site").equals(d.getString("site")))
					&& (q.get("label") == null || d.getJSONArray("labels").toList().contains(q.get("label")))
					&& (q.get("serial") == null || q.get("serial").equals(d.getString("serial")))) {
				JSONObject copy = new JSONObject(d.toMap());
				if (d.getString("type").startsWith("AOS-")) {
					copy.put("switch_type", d.getString("type"));
				}
				list.add(copy);
			}
		}
		return list;
	}

	private JSONObject page(String key, List<JSONObject> list, Map<String, String> q) {
		int offset = Math.min(list.size(), Integer.parseInt(q.getOrDefault("offset", "0")));
		int to = Math.min(list.size(), offset + Integer.parseInt(q.getOrDefault("limit", "20")));
		return new JSONObject().put(key, new JSONArray(list.subList(offset, to))).put("count", to - offset).put("total", list.size());
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
