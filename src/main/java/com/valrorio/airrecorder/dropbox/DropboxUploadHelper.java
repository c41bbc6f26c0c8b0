/*
 * Uploads a local file to Dropbox and reports the outcome as a map instead of throwing. Both
 * methods build their own HTTP client with the given socket buffer size, close it before
 * returning, and copy status, status_line (as "message"), id and size from the JSON result. The
 * map starts with status -1, and any Throwable is caught and stored as the message, so callers
 * must check "status". The chunked path reads the file by absolute offset, appends each chunk to a
 * session, retries failed chunks against one shared failure budget, and prints a progress line on
 * stdout that is erased and redrawn with backspaces.
 */
package com.valrorio.airrecorder.dropbox;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

public class DropboxUploadHelper {

    /**
     * Uploads a file to Drop Box. Returns a Map with the status, message, id and size of the upload.
     * @return a Map with the status, message, id and size of the upload.
     */
    public static Map<String, Object> dropboxUploadFile(String sourcePath, String authzCode,
                                                        String destinationPath, int socketBufferSize) {
        Map<String, Object> result = new HashMap<String, Object>();
        // -1 stands for failure until a response supplies a real status, and it stays when an
        // exception is caught.
        result.put("status", -1);
        ConnectionConfig connConfig = ConnectionConfig.custom().setBufferSize(socketBufferSize).build();
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultConnectionConfig(connConfig).build()) {
            DropboxUpload dup = new DropboxUpload();
            // FileEntity sends the whole file as the body of a single request.
            HttpEntity ientity = new FileEntity(new File(sourcePath));

            JSONObject obody = dup.uploadEntity(ientity, httpClient, authzCode, destinationPath);
            if (obody.has("status")) {
                result.put("status", obody.get("status"));
            }
            if (obody.has("status_line")) {
                result.put("message", obody.get("status_line"));
            }
            if (obody.has("id")) {
                result.put("id", obody.getString("id"));
            }
            if (obody.has("size")) {
                result.put("size", obody.getLong("size"));
            }

        } catch (Throwable t) {
            result.put("message", t.getMessage());
        }

        return result;
    }

    /*
     * Uploads a file through an upload session, reading and sending it in chunks of chunkSize bytes.
     * A failed chunk is retried; more than terrors_max failures abort the upload.
     *
     * @return a Map with the status, message, id and size of the upload.
     */
    public static Map<String, Object> dropboxUploadFileChunked(String sourcePath, String authzCode, String destinationPath,
                                                               int chunkSize, int socketBufferSize) {
        CloseableHttpClient httpClient = null;
        RandomAccessFile raf = null;
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", -1);
        try {
            DropboxUpload dup = new DropboxUpload();
            ConnectionConfig connConfig = ConnectionConfig.custom().setBufferSize(socketBufferSize).build();
            httpClient = HttpClients.custom().setDefaultConnectionConfig(connConfig).build();

            File sourceFile = new File(sourcePath);

            String sessionId = dup.uploadEntityChunkedStart(httpClient, authzCode);
            if (sessionId == null) {
                result.put("message", "could not start chunked upload");
                return result;
            }

            // Opened only after the session has started, so a failed start never opens the file.
            raf = new RandomAccessFile(sourceFile, "r");

            long offset = 0L;
            long total = sourceFile.length();
            // tsize counts the bytes still to send; an empty file skips the loop and finish
            // commits with offset 0.
            long tsize = total;
            long terrors = 0L;
            // terrors counts failures over the whole upload, not per chunk, so the eleventh failed
            // append aborts.
            long terrors_max = 10L;
            int read;
            ByteBuffer bb = ByteBuffer.allocate(chunkSize);
            long tstart = System.currentTimeMillis();
            long elapsedMillis;
            int bksp = 0;
            while (tsize > 0) {
                printBksp(bksp);
                bb.clear();
                // A positional read does not move the channel, so a failed chunk is read again
                // from the same offset; -1 at end of file ends the loop.
                read = raf.getChannel().read(bb, offset);
                if (read < 0)
                    break;

                elapsedMillis = System.currentTimeMillis() - tstart;
                // Forced to at least 1 ms so the rate in printStats never divides by zero.
                if (elapsedMillis == 0)
                    elapsedMillis++;
                bksp = printStats(elapsedMillis, offset, total, terrors, terrors_max);
                if (read == 0)
                    continue;

                bb.flip();
                // The entity covers exactly the read bytes of the backing array; with chunkSize
                // 4194304 and a 10485760-byte file, full reads send chunks at offsets 0, 4194304
                // and 8388608, the last 2097152 bytes long.
                HttpEntity ientity = new ByteArrayEntity(bb.array(), 0, read);
                boolean appended = false;
                try {
                    appended = dup.uploadEntityChunkedAppend(ientity, httpClient, authzCode, sessionId, offset, false);
                } catch (RuntimeException e) {
                    appended = false;
                }
                if (appended) {
                    // Offset advances only after a success, so a retry resends the same bytes at
                    // the same cursor.
                    offset += read;
                    tsize -= read;
                } else {
                    terrors++;
                    if (terrors > terrors_max) {
                        result.put("message", "too many failed upload attempts at offset: " + offset);
                        return result;
                    }
                }
            }
            printBksp(bksp);
            elapsedMillis = System.currentTimeMillis() - tstart;
            printStats(elapsedMillis, offset, total, terrors, terrors_max);
            // offset now equals the bytes appended, which the finish call needs as the session
            // length.
            JSONObject obody = dup.uploadEntityChunkedFinish(httpClient, authzCode, sessionId, offset, destinationPath);
            if (obody.has("status")) {
                result.put("status", obody.get("status"));
            }
            if (obody.has("status_line")) {
                result.put("message", obody.get("status_line"));
            }
            if (obody.has("id")) {
                result.put("id", obody.getString("id"));
            }
            if (obody.has("size")) {
                result.put("size", obody.getLong("size"));
            }
            return result;
        } catch (Throwable t) {
            result.put("message", t.getMessage());
            return result;
        } finally {
            // Each resource is closed in its own try so that a failure closing the file still lets
            // the client close.
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (Throwable e) {
            }
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Prints one backspace per character of the last stats line so the next line overwrites it on
     * a terminal.
     */
    private static void printBksp(int bksp) {
        for (int c = 0; c < bksp; c++) {
            System.out.print('\b');
        }
        System.out.flush();
    }

    /**
     * For 5242880 of 10485760 bytes after 2000 ms it prints 50.0%, 2.0s and 20.0 (5242880*8/2
     * bytes per second / 1048576); the returned length tells printBksp how much to erase.
     */
    private static int printStats(long elapsedMillis, long offset, long total, long terrors, long terrors_max) {
        StringBuilder text = new StringBuilder(String.format("%.1f%% %.1fs %.1fMbps (%d/%d) ",
                ((float) offset / (float) total) * 100.0,
                elapsedMillis / 1000.0,
                (((double) offset * 8.0) / ((double) elapsedMillis / 1000.0)) / 1024.0 / 1024.0,
                terrors,
                terrors_max));
        System.out.print(text);
        System.out.flush();
        return text.length();
    }

}
