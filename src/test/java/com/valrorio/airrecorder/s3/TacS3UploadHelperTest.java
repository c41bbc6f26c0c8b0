/*
 * Starts a local TacUploadService that accepts only the token T and stores uploads under their
 * case folder. It then uploads through the helper three times: with the right token, with a wrong
 * token, and with no service URL. Each time it checks the returned status and what was stored.
 */
package com.valrorio.airrecorder.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TacUploadService;

class TacS3UploadHelperTest {

    @TempDir
    Path dir;

    @Test
    void uploadsToTheCaseAndReportsARefusedToken() throws Exception {
        TacUploadService service = new TacUploadService(0, "T", dir.resolve("store"));
        try {
            Path file = Files.write(dir.resolve("AR-1.zip"), new byte[] {1, 2, 3});

            Map<String, Object> result = TacS3UploadHelper.tacS3UploadFile("T", service.url(), "C1", file.toString(), "AR-1.zip");
            assertEquals(Integer.valueOf(200), result.get("status"));
            // The returned URL is the service URL with /upload replaced by /objects/<case>/<name>.
            assertEquals(service.url().replace("/upload", "/objects/C1/AR-1.zip"), result.get("url"));
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dir.resolve("store/C1/AR-1.zip")));

            result = TacS3UploadHelper.tacS3UploadFile("wrong", service.url(), "C1", file.toString(), "AR-2.zip");
            assertEquals(Integer.valueOf(401), result.get("status"));
            // A refused upload stores nothing.
            assertFalse(Files.exists(dir.resolve("store/C1/AR-2.zip")));
            // A null service URL yields status -1, which is not an HTTP status.
            assertEquals(Integer.valueOf(-1), TacS3UploadHelper.tacS3UploadFile("T", null, "C1", file.toString(), "AR-3.zip").get("status"));
        } finally {
            service.stop();
        }
    }
}
