/*
 * Tests Capi2Provider and Capi3Provider against a CentralApiGateway on loopback, reached through
 * CentralApiStandIn. Capi2 refreshes with the API file's refresh token, which the gateway accepts
 * only once, so any later success must come from saved state. Capi3 obtains client-credential
 * tokens, renews them on a timer, and can start from saved state with the gateway stopped. One
 * test attaches a log4j WriterAppender to capture what the HTTPS client logs. Each test stops its
 * gateway at the end.
 */
package com.valrorio.central;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CentralApiProvidersTest {

	@Test
	void capi2StateIsWrittenAndReusedOnceTheFileTokenIsSpent(@TempDir Path dir) throws Exception {
		CentralApiStandIn api = new CentralApiStandIn();
		Path state = dir.resolve("api.capi2state");
		Capi2Provider first = new Capi2Provider("api", state, api.info());
		// A null return from setup means success; a failure returns a message string, as the later
		// asserts show.
		assertNull(first.setup());
		assertEquals(200, first.probe());
		// The gateway's customers list holds one entry, c0ffee01.
		assertEquals("c0ffee01", first.getCustomerId());
		assertEquals(0, first.saveState());
		// The gateway grants 7200 seconds, so the stored millisecond expiry lies about 7 200 000
		// ms ahead; the window down to 7 000 000 allows for time spent in the test.
		long expiresIn = (Long) first.centralInfo.get("expires_at") - System.currentTimeMillis();
		assertTrue(expiresIn > 7000 * 1000L && expiresIn <= 7200 * 1000L, "expires_at in ms: " + expiresIn);

		// The file's refresh token was spent by the first provider, so this setup can succeed only
		// through the saved state.
		assertNull(new Capi2Provider("api", state, api.info()).setup());
		// With no state file, setup falls back to the spent file token; the gateway answers 401
		// and setup reports "invalid API credentials".
		assertEquals("invalid API credentials", new Capi2Provider("api", dir.resolve("none"), api.info()).setup());
		api.gateway.stop();
	}

	@Test
	void tokenRefreshIsLoggedWithoutTheSecretOrTheRefreshToken(@TempDir Path dir) throws Exception {
		CentralApiStandIn api = new CentralApiStandIn();
		StringWriter log = new StringWriter();
		Logger logger = (Logger) LogManager.getLogger(Capi2DefaultHttpsClient.class);
		// Log4j core classes are used directly so an appender can be attached to the HTTPS
		// client's logger at DEBUG level.
		WriterAppender appender = WriterAppender.createAppender(null, null, log, "test", false, true);
		appender.start();
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		try {
			assertNull(new Capi2Provider("api", dir.resolve("a"), api.info()).setup());
			// the refresh token is spent, so the second refresh is refused
			assertEquals("invalid API credentials", new Capi2Provider("api", dir.resolve("b"), api.info()).setup());
		} finally {
			logger.removeAppender(appender);
			// The appender and level are undone in finally, so other tests do not keep the DEBUG
			// level or the captured output.
			logger.setLevel(null);
			api.gateway.stop();
		}
		assertTrue(log.toString().contains("/oauth2/token 401"), log.toString());
		// Neither the client secret nor the file's refresh token that CentralApiStandIn sets may
		// appear anywhere in the captured log.
		assertFalse(log.toString().contains("s3cret") || log.toString().contains("rt-initial"), log.toString());
	}

	@Test
	void capi3TokenIsRenewedAgainAfterAFailedRenewal(@TempDir Path dir) throws Exception {
		CentralApiStandIn api = new CentralApiStandIn();
		Capi3Provider provider = new Capi3Provider("api", dir.resolve("api.capi3state"), api.info()) {
			int renewals;

			@Override
			protected boolean renew(Properties info) {
				// Counts calls to renew and makes the second call throw, so the token changes only
				// if renewal is tried again after that failure.
				if (++renewals == 2) {
					throw new RuntimeException("connection reset");
				}
				return super.renew(info);
			}
		};
		assertNull(provider.setup());
		String first = provider.getAccessToken();
		// Expiry is set 100 ms ahead, so the timer started next is due at once.
		provider.centralInfo.put("expires_at", System.currentTimeMillis() + 100);
		provider.startTimer();
		// Polls every 100 ms for up to 150 rounds, about 15 seconds, until the token differs.
		for (int i = 0; i < 150 && first.equals(provider.getAccessToken()); i++) {
			Thread.sleep(100);
		}
		assertNotEquals(first, provider.getAccessToken());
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
		// With no state file and a wrong secret, the client-credentials request is refused with
		// 401.
		wrong.setProperty("client_secret", "wrong");
		assertEquals("invalid API credentials", new Capi3Provider("api", dir.resolve("none"), wrong).setup());

		// The gateway is stopped first, so an equal token can only come from the state file that
		// the first provider saved.
		api.gateway.stop();
		Capi3Provider second = new Capi3Provider("api", state, api.info());
		assertNull(second.setup());
		assertEquals(first.getAccessToken(), second.getAccessToken());
	}
}
