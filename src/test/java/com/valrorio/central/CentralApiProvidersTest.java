package com.valrorio.central;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CentralApiProvidersTest {

	@Test
	void capi2StateIsWrittenAndReusedOnceTheFileTokenIsSpent(@TempDir Path dir) throws Exception {
		CentralApiStandIn api = new CentralApiStandIn();
		Path state = dir.resolve("api.capi2state");
		Capi2Provider first = new Capi2Provider("api", state, api.info());
		assertNull(first.setup());
		assertEquals(200, first.probe());
		assertEquals("c0ffee01", first.getCustomerId());
		assertEquals(0, first.saveState());
		long expiresIn = (Long) first.centralInfo.get("expires_at") - System.currentTimeMillis();
		assertTrue(expiresIn > 7000 * 1000L && expiresIn <= 7200 * 1000L, "expires_at in ms: " + expiresIn);

		assertNull(new Capi2Provider("api", state, api.info()).setup());
		assertEquals("invalid API credentials", new Capi2Provider("api", dir.resolve("none"), api.info()).setup());
		api.gateway.stop();
	}

	@Test
	void capi3TokenIsReusedFromStateWithoutTheTokenService(@TempDir Path dir) throws Exception {
		CentralApiStandIn api = new CentralApiStandIn();
		Path state = dir.resolve("api.capi3state");
		Capi3Provider first = new Capi3Provider("api", state, api.info());
		assertNull(first.setup());
		assertEquals(0, first.saveState());
		Properties wrong = api.info();
		wrong.setProperty("client_secret", "wrong");
		assertEquals("invalid API credentials", new Capi3Provider("api", dir.resolve("none"), wrong).setup());

		api.gateway.stop();
		Capi3Provider second = new Capi3Provider("api", state, api.info());
		assertNull(second.setup());
		assertEquals(first.getAccessToken(), second.getAccessToken());
	}
}
