/*
 * Answers the four upload calls with simplified behaviour, and any Dropbox-API-Arg options other
 * than path, cursor and commit.path, such as mode, autorename or close, are ignored.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONObject;

/**
 * Stand-in for the Dropbox content API over HTTPS on loopback, with the key store stubs/stubs.p12:
 * POST /2/files/upload, /2/files/upload_session/start, append_v2 and finish, each with
 * "Authorization: Bearer <token>" (else 401) and its arguments in the Dropbox-API-Arg header.
 * Files are kept under <store>/<path>, open sessions in <store>/.sessions/<session_id>; a cursor
 * offset other than the bytes received so far gets 409. Uploads answer {"id","name","path_display","size"}.
 * Usage: DropboxContent <port, 443 for the program> <token> <store dir> [key store]
 */
public class DropboxContent {
    private final HttpsServer server;
    private final String token;
    private final Path store;

    public DropboxContent(int port, String token, Path store, String keyStore) throws Exception {
        this.token = token;
        this.store = store.toAbsolutePath().normalize();
        Files.createDirectories(this.store.resolve(".sessions"));
        SSLContext ssl = StubTls.serverContext(keyStore);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/2/files/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex, ex.getRequestBody());
        } catch (RuntimeException e) {
            reply(ex, 400, "Error in call: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private void serve(HttpExchange ex, InputStream in) throws IOException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            in.transferTo(OutputStream.nullOutputStream()); // a client still sending would see a reset
            reply(ex, 401, "{\"error_summary\":\"invalid_access_token/\"}");
            return;
        }
        String call = ex.getRequestURI().getPath().substring("/2/files/".length());
        JSONObject arg = new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        if (call.equals("upload")) {
            Path file = file(arg.getString("path"));
            Files.createDirectories(file.getParent());
            // The stub always overwrites an existing file, whereas Dropbox by default (mode add)
            // does not overwrite: it reports a conflict, or picks a new name when autorename is
            // set.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            reply(ex, 200, metadata(arg.getString("path"), file));
        } else if (call.equals("upload_session/start")) {
            String sessionId = UUID.randomUUID().toString();
            Files.copy(in, session(sessionId));
            reply(ex, 200, new JSONObject().put("session_id", sessionId).toString());
        } else if (call.equals("upload_session/append_v2") || call.equals("upload_session/finish")) {
            JSONObject cursor = arg.getJSONObject("cursor");
            Path session = session(cursor.getString("session_id"));
            if (!Files.isRegularFile(session)) {
                reply(ex, 409, "{\"error_summary\":\"lookup_failed/not_found/\"}");
                return;
            }
            if (cursor.getLong("offset") != Files.size(session)) {
                reply(ex, 409, "{\"error_summary\":\"lookup_failed/incorrect_offset/\",\"error\":{\"correct_offset\":" + Files.size(session) + "}}");
                return;
            }
            try (OutputStream out = Files.newOutputStream(session, StandardOpenOption.APPEND)) {
                in.transferTo(out);
            }
            if (call.equals("upload_session/append_v2")) {
                reply(ex, 200, "null");
                return;
            }
            String path = arg.getJSONObject("commit").getString("path");
            Path file = file(path);
            Files.createDirectories(file.getParent());
            Files.move(session, file, StandardCopyOption.REPLACE_EXISTING);
            reply(ex, 200, metadata(path, file));
        } else {
            reply(ex, 404, "Unknown API function: " + call);
        }
    }

    /** The stored file of a Dropbox path; a path leaving the store is refused. */
    private Path file(String path) {
        Path file = store.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(store) || file.startsWith(store.resolve(".sessions")) || file.equals(store))
            throw new IllegalArgumentException("malformed path: " + path);
        return file;
    }

    private Path session(String sessionId) {
        if (!sessionId.matches("[0-9a-f-]+"))
            throw new IllegalArgumentException("malformed session_id");
        return store.resolve(".sessions").resolve(sessionId);
    }

    private static String metadata(String path, Path file) throws IOException {
        System.out.println("stored " + Files.size(file) + " bytes in " + file);
        // Gives only four metadata fields, with a new random id on every upload, while Dropbox
        // file metadata also carries path_lower, rev, client_modified, server_modified and
        // content_hash.
        return new JSONObject().put("id", "id:" + UUID.randomUUID()).put("name", file.getFileName().toString())
                .put("path_display", path).put("size", Files.size(file)).toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.equals("null") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        new DropboxContent(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), args.length > 3 ? args[3] : "stubs/stubs.p12");
        System.out.println("Dropbox content API on https://127.0.0.1:" + args[0] + "/2/files/, files in " + args[2]);
    }
}
