/*
 * Sets up a CLI provider against a Central API stub and collects show tech-support for the label
 * floor1 and for two serials, one of which is unknown. It expects one log file in the working
 * directory for each device that answered. A device that is down must get a console note and no
 * file, and the unknown serial must be reported as not found.
 */
package com.valrorio.airrecorder.support.ctb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valrorio.aos.cli.ctb.CtbProvider;
import com.valrorio.central.CentralApiStandIn;

class SupportActionsCtbRunnableTest {

	@Test
	void showTechIsWrittenPerDeviceFoundBySerialOrLabel(@TempDir Path dir) throws Exception {
		CtbProvider provider = new CtbProvider("api", dir.resolve("api.capi2state"), new CentralApiStandIn().info());
		// The test goes on only if setup returns null.
		assertNull(provider.setup());
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		new SupportActionsCtbRunnable(new PrintStream(console, true), provider, null, new String[] { "floor1" }, null,
				new String[] { "SG0000CX01", "NOPE" }, 300).run();
		try {
			for (String serial : new String[] { "CN0000AP01", "SG0000SW01", "SG0000CX01" }) {
				String log = Files.readString(file(serial));
				assertTrue(log.contains("Command: show tech-support") && log.contains("serial " + serial), log);
			}
			// This AP is found but is not up, so it gets a console line and no log file.
			assertFalse(Files.exists(file("CN0000AP03")));
			assertTrue(console.toString().contains("CN0000AP03: AP is not up"), console.toString());
			assertTrue(console.toString().contains("NOPE: not found"), console.toString());
		} finally {
			// The logs are written to the working directory, so they are removed even when a check
			// fails.
			for (String serial : new String[] { "CN0000AP01", "SG0000SW01", "SG0000CX01" }) {
				Files.deleteIfExists(file(serial));
			}
		}
	}

	private static Path file(String serial) {
		// Builds the per-serial log name the runnable writes to.
		return Paths.get("air-recorder-" + serial + "-show-tech-support.log");
	}
}
