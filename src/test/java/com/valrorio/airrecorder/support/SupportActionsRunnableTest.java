/*
 * Starts a device stub on a free HTTPS port whose flash directory holds startup-config, then runs
 * the support actions against it. The downloads land in the working directory, named after the
 * device address. The test expects both tar archives and the named file to arrive, and the missing
 * file to be reported on the console without ending the run.
 */
package com.valrorio.airrecorder.support;

import static org.junit.jupiter.api.Assertions.*;

import com.valrorio.aos.common.Controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DeviceStub;

class SupportActionsRunnableTest {

	@Test
	void tarArchivesAndNamedFilesAreDownloaded(@TempDir Path flash) throws Exception {
		Files.writeString(flash.resolve("startup-config"), "hostname stub\n");
		DeviceStub device = DeviceStub.start("--https-port", "0", "--flash-dir", flash.toString());
		int port = device.httpsPort();
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		String[] files = { "127.0.0.1-crash.tar", "127.0.0.1-logs.tar", "127.0.0.1-startup-config" };
		try {
			new SupportActionsRunnable(new PrintStream(console, true), new Controller("127.0.0.1", "https", port, "admin", "secret", null, 10),
					true, true, false, new String[] { "startup-config", "missing.log" }).run();
			for (String file : files) {
				assertTrue(new File(file).length() > 0, file);
			}
			assertEquals("hostname stub\n", Files.readString(Path.of(files[2])));
			assertTrue(console.toString().contains("missing.log: failed: Download failed"), console.toString());
			assertTrue(console.toString().contains("127.0.0.1: done"));
		} finally {
			// The downloads are in the working directory, not the temp directory, so they are
			// deleted here even when an assertion fails.
			device.close();
			for (String file : files) {
				new File(file).delete();
			}
		}
	}
}
