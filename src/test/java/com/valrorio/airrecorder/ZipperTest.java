/*
 * Writes three files into a log directory, zips that directory through Zipper and reads the
 * archive back. Only the two files whose names begin with the recorder prefix are expected, both
 * in the returned list and in the archive, with their contents unchanged. A SHA256.txt entry must
 * hold one checksum line for each of them.
 */
package com.valrorio.airrecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipperTest {

    @TempDir
    Path dir;

    @Test
    void zipsTheRecorderFilesOfTheLogDirWithTheirChecksums() throws Exception {
        Path logs = Files.createDirectory(dir.resolve("logs"));
        Files.writeString(logs.resolve("air-recorder-a.log"), "alpha");
        Files.writeString(logs.resolve("air-recorder-b.jsonl"), "beta");
        // This name contains the prefix but does not begin with it, so it must stay out of the
        // list and out of the archive.
        Files.writeString(logs.resolve("x-air-recorder-c.log"), "other");
        Path zip = dir.resolve("z.zip");

        List<String> zipped = new Zipper(zip.toString(), null, logs.toString()).zip();

        // The names are sorted before comparing, so the check does not depend on the order Zipper
        // lists the files in.
        assertEquals(List.of("air-recorder-a.log", "air-recorder-b.jsonl"), zipped.stream().sorted().toList());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The two log files plus SHA256.txt.
        assertEquals(3, entries.size());
        assertEquals("alpha", entries.get("air-recorder-a.log"));
        assertEquals("beta", entries.get("air-recorder-b.jsonl"));
        // Lines take the form "SHA256(name)= digest" and are compared as a set, so their order in
        // the file does not matter.
        assertEquals(Set.of("SHA256(air-recorder-a.log)= " + sha256("alpha"), "SHA256(air-recorder-b.jsonl)= " + sha256("beta")),
                Set.copyOf(entries.get("SHA256.txt").lines().toList()));
    }

    /**
     * Returns the digest as lowercase hex, which is what HexFormat.of() produces.
     */
    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

}
