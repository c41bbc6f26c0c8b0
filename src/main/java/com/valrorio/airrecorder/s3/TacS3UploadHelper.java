package com.valrorio.airrecorder.s3;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Uploads a file to a TAC case in two steps. The TAC service at the given URL answers where the
 * file goes (a pre-signed object store URL), and the bytes are then PUT there.
 */
public class TacS3UploadHelper {

    /**
     * Uploads a file to a TAC case. Nothing is thrown: the status is 200 with "url" on success,
     * the HTTP status with "message" when a step is refused, or -1 with "message" on an error.
     * @param authz the token sent as "Authorization: Bearer", left out when null
     * @param tacUrl the TAC upload service
     * @param destinationPath the file name within the case
     * @return a Map with the status, message and url of the upload.
     */
    public static Map<String, Object> tacS3UploadFile(String authz, String tacUrl, String caseId,
                                                      String sourcePath, String destinationPath) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", -1);
        if (tacUrl == null) {
            result.put("message", "no TAC URL given");
            return result;
        }
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            File sourceFile = new File(sourcePath);

            // 1. ask the TAC service for the upload target of this case and file
            HttpPost httpPost = new HttpPost(tacUrl);
            if (authz != null)
                httpPost.setHeader("Authorization", "Bearer " + authz);
            JSONObject request = new JSONObject();
            request.put("caseId", caseId);
            request.put("fileName", destinationPath);
            request.put("size", sourceFile.length());
            httpPost.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
            JSONObject target;
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                String body = EntityUtils.toString(response.getEntity());
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    result.put("status", response.getStatusLine().getStatusCode());
                    result.put("message", response.getStatusLine().toString());
                    return result;
                }
                target = new JSONObject(body);
            }

            // 2. send the bytes to the object store
            HttpPut httpPut = new HttpPut(target.getString("uploadUrl"));
            httpPut.setEntity(new FileEntity(sourceFile, ContentType.APPLICATION_OCTET_STREAM));
            try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
                EntityUtils.consume(response.getEntity());
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK)
                    result.put("url", target.getString("url"));
                else
                    result.put("message", response.getStatusLine().toString());
                result.put("status", statusCode);
            }
        } catch (Throwable t) {
            result.put("message", t.getMessage());
        }
        return result;
    }

}
