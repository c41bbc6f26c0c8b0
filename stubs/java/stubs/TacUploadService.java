package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

/**
 * Stand-in for the TAC upload service and its object store, on loopback (plain HTTP).
 * POST /upload with "Authorization: Bearer <token>" and {"caseId","fileName","size"} answers
 * {"uploadUrl","url"}; PUT uploadUrl (one use) keeps the bytes in <store>/<caseId>/<fileName>;
 * GET url gives them back. A wrong token gets 401.
 * Usage: TacUploadService <port> <token> <store dir>
 */
public class TacUploadService {
    private final HttpServer server;
    private final String token;
    private final Path store;
    // pending upload signature -> object key
    private final Map<String, String> signatures = new ConcurrentHashMap<>();

    public TacUploadService(int port, String token, Path store) throws IOException {
        this.token = token;
        this.store = store.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex, ex.getRequestBody());
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            ex.close();
        }
    }

    private void serve(HttpExchange ex, InputStream in) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.equals("/upload") && method.equals("POST")) {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"message\":\"invalid token\"}");
                return;
            }
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String key = request.getString("caseId") + "/" + request.getString("fileName");
            if (object(key) == null) {
                reply(ex, 400, "{\"message\":\"bad case or file name\"}");
                return;
            }
            String signature = UUID.randomUUID().toString();
            signatures.put(signature, key);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/objects/" + key;
            reply(ex, 200, new JSONObject().put("uploadUrl", url + "?signature=" + signature).put("url", url).toString());
            return;
        }
        String key = path.startsWith("/objects/") ? path.substring("/objects/".length()) : "";
        Path object = object(key);
        String query = ex.getRequestURI().getQuery();
        if (object != null && method.equals("PUT")) {
            if (query == null || !key.equals(signatures.remove(query.replace("signature=", "")))) {
                reply(ex, 403, "SignatureDoesNotMatch");
                return;
            }
            Files.createDirectories(object.getParent());
            Files.copy(in, object, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("stored " + Files.size(object) + " bytes in " + object);
            reply(ex, 200, "");
        } else if (object != null && method.equals("GET") && Files.isRegularFile(object)) {
            ex.sendResponseHeaders(200, Files.size(object));
            Files.copy(object, ex.getResponseBody());
        } else {
            reply(ex, 404, "NoSuchKey");
        }
    }

    /** The file of an object key "caseId/fileName", or null for any other shape. */
    private Path object(String key) {
        String[] parts = key.split("/");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty() || parts[0].startsWith(".") || parts[1].startsWith("."))
            return null;
        return store.resolve(parts[0]).resolve(parts[1]);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        TacUploadService service = new TacUploadService(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("TAC upload service: " + service.url() + ", objects in " + service.store);
    }
}
