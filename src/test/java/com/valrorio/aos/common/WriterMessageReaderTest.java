/*
 * Writes results through Writer into a temporary directory and reads the file back with
 * MessageReader. The test checks that a fully filled result keeps every section across two writes,
 * and that a later empty result does not inherit the earlier throwable. A second test checks
 * Result.toJSON with a prefix and a data-supplied source.
 */
package com.valrorio.aos.common;

import static org.junit.jupiter.api.Assertions.*;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriterMessageReaderTest {

	@TempDir
	Path dir;

	@Test
	void resultWrittenTwiceReadsBackWithEverySection() throws Exception {
		Query query = new Query("show clock");
		query.addTag("airrecorder.group", "g1");
		Result result = new Result(query);
		result.setStatus(12);
		result.setLocalBeginTime(1000);
		result.setLocalEndTime(2000);
		result.setRemoteRawTime("Mon Jan 01 10:00:00 UTC 2024");
		result.addResultTag("central.url", "https://c?a=b");
		result.setStdout("line 1\nline 2\n");
		result.setStderr("oops");
		result.setThrowable(new RuntimeException("boom"));

		// Output goes to the temporary directory; the file name checked below follows from the
		// second and third arguments plus a -00 index.
		Writer writer = new Writer("", "air-recorder-test", ".log", 0, System.out, dir.toString());
		writer.write(result);
		// The same result is written twice so the reader has to find two complete copies, not one.
		writer.write(result);
		// An empty result after the full ones catches sections that leak across record boundaries.
		writer.write(new Result(new Query("show version")));
		writer.close();

		Path file = dir.resolve("air-recorder-test-00.log");
		assertTrue(MessageReader.isContainer(new FileReader(file.toFile())));
		MessageReader<Result> reader = new MessageReader<Result>(new FileReader(file.toFile()));
		int results = 0;
		while (reader.hasNext()) {
			Result read = reader.next();
			// A record without a command is the file's container header; it counts as neither kind
			// of result.
			if (read.getQuery().getCommand() == null) {
				continue; // the container header of the file
			}
			if (read.getQuery().getCommand().equals("show version")) {
				assertNull(read.getThrowable(), "a section must not spill into the next result");
				continue;
			}
			results++;
			assertEquals("show clock", read.getQuery().getCommand());
			assertEquals("g1", read.getQuery().getTags().get("airrecorder.group"));
			assertEquals(12, read.getStatus());
			assertEquals(2000, read.getLocalEndTime());
			assertEquals("Mon Jan 01 10:00:00 UTC 2024", read.getRemoteRawTime());
			assertEquals("https://c?a=b", read.getResultTags().get("central.url"));
			assertEquals("line 1\nline 2\n", read.getStdout());
			// Stderr and the throwable message come back with a newline appended, e.g. "oops"
			// reads as "oops\n"; stdout already ends in one and comes back unchanged.
			assertEquals("oops\n", read.getStderr());
			assertEquals("boom\n", read.getThrowable().getMessage());
		}
		// Two, because the show clock result was written twice; the header and the show version
		// record are skipped.
		assertEquals(2, results);
		// Records in the file are separated by a line of five dots with CRLF line ends.
		assertTrue(Files.readString(file).contains("\r\n.....\r\n"));
	}

	@Test
	void toJsonStartsWithThePrefixAndPrefersTheDataSource() {
		Result result = new Result(new Query("show \"x\""));
		result.setData("source", "from-data");
		// The second argument is placed before the JSON text, so the prefix has to be removed
		// before parsing.
		String json = result.toJSON("argument", "AR.RESULT\r\n");
		assertTrue(json.startsWith("AR.RESULT\r\n{"));
		org.json.JSONObject object = new org.json.JSONObject(json.substring("AR.RESULT\r\n".length()));
		assertEquals("from-data", object.getString("source"));
		assertEquals("show \"x\"", object.getString("command"));
	}

}
