/*
 * Tests the Central RCS connectors against a local HTTPS CentralStub. The static setup makes the
 * JVM trust the stub's certificate and starts the stub with one accepted session value. It then
 * registers a provider carrying that session cookie in the process-wide CentralRcsProviders
 * registry. Each test builds a Controller whose port slot holds that provider's registry index,
 * then connects through CentralRcs2Connector or CentralRcsMConnector and checks the command
 * output. The multiplexing switch on CentralRcsConnectorSelector is global state that one test
 * flips and stopCentral resets.
 */
package com.valrorio.aos.cli.rcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.cli.ConnectorLayerTest;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.CentralCookieStore;
import com.valrorio.central.CentralRcsProvider;
import com.valrorio.central.CentralRcsProviders;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.CentralStub;

class CentralRcsConnectorTest {
	private static CentralStub stub;
	/**
	 * Registry index of the provider whose cookie the stub accepts; device() puts it into every
	 * Controller it builds.
	 */
	private static int providerId;

	@BeforeAll
	static void startCentral() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/trust.p12")) {
			trust.load(in, "changeit".toCharArray());
		}
		// The trust managers come only from the loaded trust store, so clients using the default
		// context trust the stub's certificate and no built-in authority.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null random source leaves the
		// provider's default.
		ssl.init(null, tmf.getTrustManagers(), null);
		// This replaces the JVM-wide default, so it must run before any connector opens a
		// connection and affects every later test in the same JVM.
		SSLContext.setDefault(ssl);

		// Port 0 is passed, so every later use reads the real port back through getPort instead of
		// assuming one.
		stub = new CentralStub(0, "localhost", "stubs/stubs.p12");
		Properties centralFile = new Properties();
		centralFile.setProperty("session", "s1");
		// The session value accepted here must match the cookie given to the provider at the end
		// of this method; refusedSessionFailsTheConnect relies on any other value being refused.
		stub.accept(centralFile);
		stub.start();
		providerId = register(provider("localhost:" + stub.getPort(), "s1"));
	}

	@AfterAll
	static void stopCentral() throws Exception {
		stub.close();
		// The selector test leaves multiplexing on, and the switch is static, so it is turned off
		// again for other test classes in the JVM.
		CentralRcsConnectorSelector.useMultiplexing(false);
	}

	/**
	 * The cookie is always scoped to domain localhost and path /, even when fqdn names another
	 * host such as other.test.
	 */
	private static CentralRcsProvider provider(String fqdn, String session) {
		CentralCookieStore cookies = new CentralCookieStore();
		BasicClientCookie cookie = new BasicClientCookie("session", session);
		cookie.setDomain("localhost");
		cookie.setPath("/");
		cookies.addCookie(cookie);
		return new CentralRcsProvider() {
			public String getUrl() { return "https://" + fqdn; }
			public String getFQDN() { return fqdn; }
			public String getVersion() { return null; }
			public CentralCookieStore getCookieStore() { return cookies; }
		};
	}

	/** The registry is process-wide, so the id is found again by position. */
	private static int register(CentralRcsProvider provider) {
		CentralRcsProviders.add(provider);
		int id = 0;
		// Compares by identity, so a distinct but equal provider never matches; for example, with
		// two providers already present, the new one is found at index 2.
		while (CentralRcsProviders.get(id) != provider) {
			id++;
		}
		return id;
	}

	private static Controller device(String hostname) {
		// The provider index goes into the slot that setPort changes, which is how a Controller
		// chooses its provider here.
		return new Controller(hostname, "rcs", providerId, "admin", "admin", null, 10);
	}

	private static String run(Connector connector, String command) throws Exception {
		Result result = new Result(new Query(command));
		connector.send(result);
		// A negative status fails the test and the message shows its value; zero is accepted.
		assertTrue(result.getStatus() >= 0, "status " + result.getStatus());
		return result.getStdout();
	}

	@Test
	void providersAreFoundByTheirOrderOfAddition() {
		CentralRcsProvider second = provider("other.test", "x");
		int id = register(second);
		assertSame(second, CentralRcsProviders.get(id));
		// This holds only while nothing else adds a provider between the two calls, since the
		// registry is shared across the process.
		assertThrows(IndexOutOfBoundsException.class, () -> CentralRcsProviders.get(id + 1));
	}

	@Test
	void selectorFollowsTheMultiplexingSwitch() {
		CentralRcsConnectorSelector.useMultiplexing(false);
		assertInstanceOf(CentralRcs2Connector.class, CentralRcsConnectorSelector.getConnector(device("sw1"), null));
		// The switch is read on each getConnector call, so the same Controller yields a different
		// connector class after the flip.
		CentralRcsConnectorSelector.useMultiplexing(true);
		assertInstanceOf(CentralRcsMConnector.class, CentralRcsConnectorSelector.getConnector(device("sw1"), null));
	}

	@Test
	void commandRoundTripOverItsOwnSocket() throws Exception {
		// Counts established connections on the stub port before connecting, so the later check
		// can compare them after disconnect.
		long connections = ConnectorLayerTest.established(stub.getPort());
		Connector connector = new CentralRcs2Connector(device("sw1"), null);
		connector.connect();
		assertTrue(run(connector, "show switches").contains("sw1"));
		connector.disconnect();
		// the socket is released though the Central keeps it open
		assertEquals(connections, ConnectorLayerTest.established(stub.getPort()));
	}

	@Test
	void twoDevicesShareOneSocket() throws Exception {
		Connector first = new CentralRcsMConnector(device("sw1"), null);
		Connector second = new CentralRcsMConnector(device("sw2"), null);
		first.connect();
		// Both connectors are connected before either sends, and the second one is queried first,
		// so each reply must reach the connector that asked.
		second.connect();
		assertTrue(run(second, "show switches").contains("sw2"));
		assertTrue(run(first, "show switches").contains("sw1"));
		first.disconnect();
		second.disconnect();
	}

	@Test
	void refusedSessionFailsTheConnect() {
		// Same stub and port as the main provider, but with a cookie value the stub was not told
		// to accept.
		int id = register(provider("localhost:" + stub.getPort(), "expired"));
		Controller controller = device("sw1");
		// Points this Controller at the new provider's index instead of providerId.
		controller.setPort(id);
		assertThrows(RuntimeException.class, () -> new CentralRcs2Connector(controller, null).connect());
	}
}
