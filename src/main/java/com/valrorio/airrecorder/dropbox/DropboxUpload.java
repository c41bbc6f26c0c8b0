/*
 * Sends files to the Dropbox content API, either in one POST or through an upload session of
 * start, append and finish calls. Every method builds a POST with a bearer token and a JSON
 * argument in the Dropbox-API-Arg header, runs it on the caller's client, and closes the response
 * in a finally block; protocol and I/O errors are rethrown as RuntimeException. A session has to
 * be driven in order: start returns the session id, each append sends bytes at a cursor offset,
 * and finish commits the file using the offset reached after the last append. The class keeps no
 * state, so the client and token are passed on every call.
 */
package com.valrorio.airrecorder.dropbox;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DropboxUpload {

    /**
     * Endpoints for the three steps of a session upload; the plain upload endpoint follows.
     */
    public static final String API_CHUNKED_UPLOAD_START_URL = "https://content.dropboxapi.com/2/files/upload_session/start";
    public static final String API_CHUNKED_UPLOAD_FINISH_URL = "https://content.dropboxapi.com/2/files/upload_session/finish";
    public static final String API_CHUNKED_UPLOAD_APPEND_URL = "https://content.dropboxapi.com/2/files/upload_session/append_v2";
    public static final String API_UPLOAD_URL = "https://content.dropboxapi.com/2/files/upload";

    /**
     * Uploads an entity to Drop Box.
     *
     * @return a JSONObject with the result of the upload.
     */
    public JSONObject uploadEntity(HttpEntity ientity, CloseableHttpClient httpClient, String authorizationCode, String destinationPath) {
        HttpPost httpPost = new HttpPost(API_UPLOAD_URL);
        httpPost.setHeader("Authorization", "Bearer " + authorizationCode);
        // JSONObject.quote escapes the path so that quotes or backslashes in it still leave valid
        // JSON in the header; the commit options are fixed literals.
        httpPost.setHeader("Dropbox-API-Arg", "{\"path\":" + JSONObject.quote(destinationPath) + ",\"mode\":\"overwrite\",\"autorename\":true,\"mute\":false}");
        httpPost.setHeader("Content-Type", "application/octet-stream");
        httpPost.setEntity(ientity);

        // Declared outside the try so the finally block can close the response even when reading
        // the body throws.
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            HttpEntity oentity = response.getEntity();
            // The body is read in full before the status is checked, which consumes the entity
            // whether or not the upload succeeded.
            String obody = EntityUtils.toString(oentity);
            int statusCode = response.getStatusLine().getStatusCode();
            JSONObject jsonBody;
            // On 200 the result is the server's JSON for the stored file plus a "status" key.
            // Otherwise it is a new object holding only status and status_line, so a 409 yields
            // {"status":409,"status_line":...} and the error body is dropped.
            if (statusCode == HttpStatus.SC_OK) {
                jsonBody = new JSONObject(obody);
                jsonBody.put("status", HttpStatus.SC_OK);
            } else {
                jsonBody = new JSONObject("{}");
                jsonBody.put("status", statusCode);
                jsonBody.put("status_line", response.getStatusLine());
            }
            return jsonBody;
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Errors while closing are ignored so that they never replace the value being returned
            // or the exception already thrown.
            try {
                if (response != null)
                    response.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens a session to do a chunked upload to Drop Box.
     *
     * @return session_id
     */
    public String uploadEntityChunkedStart(CloseableHttpClient httpClient, String authorizationCode) {
        HttpPost httpPost = new HttpPost(API_CHUNKED_UPLOAD_START_URL);
        httpPost.setHeader("Authorization", "Bearer " + authorizationCode);
        // close:false keeps the session open for appends; no entity is set, so this request sends
        // no file data.
        httpPost.setHeader("Dropbox-API-Arg", "{\"close\":false}");
        httpPost.setHeader("Content-Type", "application/octet-stream");

        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            HttpEntity oentity = response.getEntity();
            String obody = EntityUtils.toString(oentity);
            // getString throws org.json's unchecked JSONException when the body lacks session_id,
            // and that exception is not caught here.
            JSONObject jsonSessionId = new JSONObject(obody);
            return jsonSessionId.getString("session_id");
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (response != null)
                    response.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Uploads a chunk of data to Drop Box. Use with #uploadEntityChunkedFinish()
     *
     * @param closeFlag true if session needs to be closed.
     */
    public boolean uploadEntityChunkedAppend(HttpEntity ientity, CloseableHttpClient httpClient, String authorizationCode, String sessionId, long offset, Boolean closeFlag) {
        HttpPost httpPost = new HttpPost(API_CHUNKED_UPLOAD_APPEND_URL);
        httpPost.setHeader("Authorization", "Bearer " + authorizationCode);
        // The cursor tells the server where this chunk starts, so the offset must be the number of
        // bytes already appended; closeFlag is written as true or false, and a null Boolean throws
        // NullPointerException.
        httpPost.setHeader("Dropbox-API-Arg", "{\"cursor\":{\"session_id\":\"" + sessionId + "\",\"offset\":" + offset + "},\"close\":" + closeFlag.toString().toLowerCase() + "}");
        httpPost.setHeader("Content-Type", "application/octet-stream");
        httpPost.setEntity(ientity);

        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            HttpEntity oentity = response.getEntity();
            // Only the status matters here, so the body is drained and discarded; success means
            // exactly 200.
            EntityUtils.consume(oentity);
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (response != null)
                    response.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Finishes the upload of a file to Drop Box. Returns a JSONObject with the result of the upload.
     *
     * @return a JSONObject with the result of the upload.
     */
    public JSONObject uploadEntityChunkedFinish(CloseableHttpClient httpClient, String authorizationCode, String sessionId, long offset, String destinationPath) {
        HttpPost httpPost = new HttpPost(API_CHUNKED_UPLOAD_FINISH_URL);
        httpPost.setHeader("Authorization", "Bearer " + authorizationCode);
        // The cursor offset is the session's total length, and the commit block carries the same
        // path escaping and options as the single-request upload.
        httpPost.setHeader("Dropbox-API-Arg", "{\"cursor\":{\"session_id\":\"" + sessionId + "\",\"offset\":" + offset + "},\"commit\":{\"path\":" + JSONObject.quote(destinationPath) + ",\"mode\":\"overwrite\",\"autorename\":true,\"mute\":false}}");
        httpPost.setHeader("Content-Type", "application/octet-stream");

        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            HttpEntity oentity = response.getEntity();
            String obody = EntityUtils.toString(oentity);
            int statusCode = response.getStatusLine().getStatusCode();
            JSONObject jsonBody;
            // Builds the same result shape as uploadEntity, so callers read both the same way.
            if (statusCode == HttpStatus.SC_OK) {
                jsonBody = new JSONObject(obody);
                jsonBody.put("status", HttpStatus.SC_OK);
            } else {
                jsonBody = new JSONObject("{}");
                jsonBody.put("status", statusCode);
                jsonBody.put("status_line", response.getStatusLine());
            }
            return jsonBody;
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (response != null)
                    response.close();
            } catch (IOException e) {
            }
        }
    }

}
