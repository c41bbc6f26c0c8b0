package com.valrorio.airrecorder.dropbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DropboxContent;

/**
 * The Dropbox host is a constant: the surefire execution "dropbox" in pom.xml maps it to the
 * stand-in on 127.0.0.1:443 through stubs/hosts and trusts its certificate.
 */
class DropboxUploadHelperTest {

    @TempDir
    Path dir;

    @Test
    void uploadsAFileInChunksAndReportsARefusedToken() throws Exception {
        DropboxContent dropbox = new DropboxContent(443, "T", dir.resolve("store"), "stubs/stubs.p12");
        try {
            byte[] data = new byte[2_500_000];
            new Random(7).nextBytes(data);
            Path file = Files.write(dir.resolve("big.bin"), data);

            Map<String, Object> result = DropboxUploadHelper.dropboxUploadFileChunked(file.toString(), "T", "/F/big.bin", 1024 * 1024, 65536);

            assertEquals(Integer.valueOf(200), result.get("status"));
            assertEquals(Long.valueOf(data.length), result.get("size"));
            assertArrayEquals(data, Files.readAllBytes(dir.resolve("store/F/big.bin")));
            // a refused token is reported as such, not as a reset, while the file is still being sent
            assertEquals(Integer.valueOf(401), DropboxUploadHelper.dropboxUploadFile(file.toString(), "wrong", "/F/big.bin", 65536).get("status"));
        } finally {
            dropbox.stop();
        }
    }
}
