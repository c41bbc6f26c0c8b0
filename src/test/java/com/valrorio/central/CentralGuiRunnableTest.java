package com.valrorio.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CentralStub;

class CentralGuiRunnableTest {

	@BeforeAll
	static void trustStandIns() {
		System.setProperty("javax.net.ssl.trustStore", "stubs/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Test
	void glcpaLoginGivesTheSessionAndTheWebsocketHost(@TempDir Path dir) throws Exception {
		CentralStub stub = new CentralStub(0, "localhost", "stubs/stubs.p12");
		Properties centralFile = new Properties();
		centralFile.setProperty("login", "glcpa:https://localhost:" + stub.getPort() + "/login");
		centralFile.setProperty("username", "user1");
		centralFile.setProperty("password", "secret");
		centralFile.setProperty("workspace", "ws1");
		stub.accept(centralFile);
		stub.start();
		try {
			Path state = dir.resolve("central-a.state");
			CentralGuiRunnable central = new CentralGuiRunnable("central-a", centralFile, 0, state);
			assertNull(central.setup());
			assertEquals(0, central.probe());
			// no version page here: asked for more often than the pool has connections per host
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				for (int i = 0; i < 6; i++) {
					assertNull(central.getVersion());
				}
			});
			// no "central" property: the websocket host comes from the login's URL
			assertEquals("localhost", central.getFQDN());
			assertEquals(2, central.saveState());

			// a saved session is reused only on port 443, the Central's port, which a test does not take
			state.toFile().delete();
			centralFile.setProperty("password", "wrong");
			assertEquals("GLCPA login failed", new CentralGuiRunnable("central-a", centralFile, 0, state).setup());
		} finally {
			stub.close();
		}
	}
}
