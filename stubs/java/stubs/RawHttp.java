package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in helper: one HTTP/1.1 request read from and one response written to a raw socket, for
 * the stand-ins that must keep header names in their exact case (the JDK server rewrites them) or
 * take over the connection (websocket upgrade). Every response closes the connection.
 */
public class RawHttp {
	public String method, path, body = "";
	/** request headers, names compared case-insensitively */
	public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** Returns null when the peer closed the connection before a request line. */
	public static RawHttp read(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		RawHttp request = new RawHttp();
		String[] parts = line.split(" ");
		request.method = parts[0];
		request.path = parts[1];
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			request.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		int length = Integer.parseInt(request.headers.getOrDefault("Content-Length", "0"));
		request.body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
		return request;
	}

	/** The value of a cookie of the request, with RFC 2965 quotes and attributes ($Path...) left aside. */
	public String cookie(String name) {
		for (String pair : headers.getOrDefault("Cookie", "").split("[;,]")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) {
				return kv[1].replace("\"", "");
			}
		}
		return null;
	}

	public static void respond(OutputStream out, int code, String contentType, String body, String... headerNamesAndValues) throws IOException {
		Map<String, String> headers = new LinkedHashMap<>();
		for (int i = 0; i + 1 < headerNamesAndValues.length; i += 2) {
			headers.put(headerNamesAndValues[i], headerNamesAndValues[i + 1]);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
		head.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ").append(bytes.length).append("\r\nConnection: close\r\n");
		headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
	}
}
