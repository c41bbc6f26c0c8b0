/*
 * Runs ProcessorFactory processors over SSH, telnet and the null protocol against DeviceStub
 * servers started once for the class. It checks logins, paging and confirmations, and that failed
 * logins leave no connection or selector behind. startDevices points MinaSshConnector.knownHosts
 * at a file in the temporary directory and writes an RSA identity and authorized_keys; stopDevices
 * puts the saved verifier back and clears ConnectorFactory.sshLegacy. Because knownHosts and
 * sshLegacy are static and shared, tests that set sshLegacy reset it right after the call it is
 * meant for. established and selectors read /proc, so the leak checks depend on Linux.
 */
package com.valrorio.aos.cli;

import static org.junit.jupiter.api.Assertions.*;

import com.valrorio.airrecorder.ProcessorManager;
import com.valrorio.aos.cli.parser.ShowClockParser;
import com.valrorio.aos.cli.ssh.MinaSshConnector;
import com.valrorio.aos.common.Controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.DeviceStub;

/**
 * The processor and connector layer against the device stand-in, with controllers built as Main
 * builds them, and a known hosts file of their own.
 */
public class ConnectorLayerTest {

	@TempDir
	static Path dir;
	static DeviceStub device;
	static DeviceStub enableDevice;
	static Path identity;
	/**
	 * Kept so that stopDevices can restore the verifier that was in place before the tests swapped
	 * in their own.
	 */
	static KnownHostsServerKeyVerifier userKnownHosts = MinaSshConnector.knownHosts;

	@BeforeAll
	static void startDevices() throws Exception {
		// Hosts missing from the file go to AcceptAllServerKeyVerifier, so first connections
		// succeed and are recorded. A host whose recorded key differs is refused, as
		// sshRefusesAChangedHostKey checks.
		MinaSshConnector.knownHosts = new KnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, dir.resolve("known_hosts"));
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		identity = dir.resolve("id_rsa");
		try (var out = Files.newOutputStream(identity)) {
			// Written in OpenSSH format with the comment "test" and null options, so the key file
			// can be loaded through setIdentityFilepath without a passphrase.
			new OpenSSHKeyPairResourceWriter().writePrivateKey(keyPair, "test", null, out);
		}
		Path authorizedKeys = Files.writeString(dir.resolve("authorized_keys"), PublicKeyEntry.toString(keyPair.getPublic()) + "\n");
		// Port 0 lets the system pick free ports, which are read back through sshPort and
		// telnetPort. The telnet ports are indexed in the order given: index 1 is the :ap port and
		// index 2 the :none port, used by manager with an empty password.
		device = DeviceStub.start("--ssh-port", "0", "--telnet-port", "0:user", "--telnet-port", "0:ap", "--telnet-port", "0:none",
				"--authorized-keys", authorizedKeys.toString(), "--none-user", "manager");
		// A second device that asks for the enable password "en".
		enableDevice = DeviceStub.start("--ssh-port", "0", "--enable-password", "en");
	}

	@AfterAll
	static void stopDevices() throws Exception {
		device.close();
		enableDevice.close();
		ConnectorFactory.sshLegacy = false;
		MinaSshConnector.knownHosts = userKnownHosts;
	}

	/** Connections of this machine to the port that are still established (Linux). */
	public static long established(int port) throws IOException {
		// In /proc/net/tcp the remote address ends in the port as four uppercase hex digits,
		// followed by the state, where 01 is ESTABLISHED. For port 22 the pattern is ":0016 01 ",
		// so only client connections to that port are counted.
		String remotePortEstablished = String.format(":%04X 01 ", port);
		List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("/proc/net/tcp")));
		lines.addAll(Files.readAllLines(Path.of("/proc/net/tcp6")));
		return lines.stream().filter(line -> line.contains(remotePortEstablished)).count();
	}

	/** Open selectors (epoll descriptors) of this process (Linux). */
	static long selectors() {
		long count = 0;
		// Each entry is a symlink, and epoll descriptors read as anon_inode:[eventpoll], so
		// counting them counts open selectors.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				count += Files.readSymbolicLink(fd.toPath()).toString().contains("eventpoll") ? 1 : 0;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return count;
	}

	static Controller controller(String protocol, int port, String user, String password, String enablePassword, long flags) {
		Controller controller = new Controller("127.0.0.1", protocol, port, user, password, enablePassword, 10);
		controller.setFlags(flags);
		return controller;
	}

	/**
	 * Shuts the processor down at the end, so callers must not use it afterwards.
	 */
	static void assertShowClockAndTable(Processor processor) {
		Result clock = processor.process(new Query("show clock"), false);
		// Any positive status is accepted, and the parsed clock must be within one minute of this
		// machine's time.
		assertTrue(clock.getStatus() > 0, "status " + clock.getStatus());
		long time = ShowClockParser.parseShowClockOutput(clock.getStdout());
		assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000, "clock: " + clock.getStdout());

		Result switches = processor.process(new Query("show switches"), false);
		com.valrorio.aos.cli.parser.RowColumnTableParser parser = new com.valrorio.aos.cli.parser.RowColumnTableParser(switches.getStdout(), null);
		parser.process();
		assertEquals("All Switches", parser.getTable().getName());
		// The device's show switches table must yield two rows on its first page.
		assertEquals(2, parser.getTable().getPages().get(0).getNumRows());
		processor.shutdown();
	}

	@Test
	void sshWithEnablePasswordPagingAndConfirmation() {
		Processor processor = ProcessorFactory.getProcessor(controller("ssh", enableDevice.sshPort(), "admin", "secret", "en", 0), new ProcessorOptions());
		Query query = new Query("clear counters");
		// When the output shows the prompt "(y/n): ", the sub-query answers y.
		query.addSubQuery(new SubQuery("(y/n): ", "y", 5));
		Result confirmed = processor.process(query, false);
		assertTrue(confirmed.getStdout().contains("Counters cleared."), confirmed.getStdout());
		assertShowClockAndTable(processor);
	}

	@Test
	void legacySshAndIdentityFile() {
		// Set only around the first call, so the identity-file login below runs with sshLegacy
		// off.
		ConnectorFactory.sshLegacy = true;
		assertShowClockAndTable(ProcessorFactory.getProcessor(controller("ssh", device.sshPort(), "admin", "secret", null, 0), new ProcessorOptions()));
		ConnectorFactory.sshLegacy = false;
		Controller controller = controller("ssh", device.sshPort(), "admin", "", null, 0);
		// With an empty password, the login relies on the key written in startDevices.
		controller.setIdentityFilepath(identity.toString());
		assertShowClockAndTable(ProcessorFactory.getProcessor(controller, new ProcessorOptions()));
	}

	@ParameterizedTest
	@CsvSource({
		"0, admin, secret, 0",          // plain
		"0, admin, secret, 20",         // --instant (FLAG_INSTANT | FLAG_COMMAND_ADD_CR)
		"0, admin, secret, 1024",       // --asw with a password
		"0, admin, secret, 8",          // --disable-fast-login
		"1, admin, secret, 64",         // --ap
		"2, manager, '', 1024",         // --asw without a password
	})
	void telnetLogins(int portIndex, String user, String password, long flags) {
		// Counted before and after, so a telnet session that leaves a selector open fails the
		// test.
		long selectors = selectors();
		assertShowClockAndTable(ProcessorFactory.getProcessor(controller("telnet", device.telnetPort(portIndex), user, password, null, flags), new ProcessorOptions()));
		assertEquals(selectors, selectors());
	}

	@Test
	void sshNoneAuthenticationAndNullProtocol() {
		// Empty password with FLAG_ARUBA_SWITCH; the login relies on the device's --none-user
		// manager.
		Processor asw = ProcessorFactory.getProcessor(controller("ssh", device.sshPort(), "manager", "", null, Controller.FLAG_ARUBA_SWITCH), new ProcessorOptions());
		assertTrue(asw.process(new Query("show version"), false).getStdout().contains("Version"));
		asw.shutdown();

		// The null protocol returns status 0 and empty output, with port 0 and no device behind
		// it.
		Result result = ProcessorFactory.getProcessor(controller("null", 0, "u", "p", null, 0), new ProcessorOptions()).process(new Query("show clock"), false);
		assertEquals(0, result.getStatus());
		assertEquals("", result.getStdout());
	}

	@Test
	void wrongPasswordEndsInFailedToConnect() throws IOException {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		ProcessorOptions options = new ProcessorOptions();
		// ProcessorManager reports a failed start on this stream instead of throwing, so the
		// message is read from it.
		options.printStream = new PrintStream(console, true);
		ProcessorManager manager = new ProcessorManager(controller("ssh", device.sshPort(), "admin", "wrong", null, 0), options);
		manager.start();
		assertNull(manager.getProcessor());
		assertTrue(console.toString().contains("Failed to connect"), console.toString());

		// A wrong enable password fails after the SSH login has succeeded. Comparing the
		// connection counts shows that this session is closed too.
		long enableConnections = established(enableDevice.sshPort());
		assertThrows(RuntimeException.class, () -> ProcessorFactory.getProcessor(controller("ssh", enableDevice.sshPort(), "admin", "secret", "bad", 0), new ProcessorOptions()));
		assertEquals(enableConnections, established(enableDevice.sshPort()));

		// a refused login leaves no connection and no selector open
		long connections = established(device.sshPort());
		ConnectorFactory.sshLegacy = true;
		assertThrows(RuntimeException.class, () -> ProcessorFactory.getProcessor(controller("ssh", device.sshPort(), "admin", "wrong", null, 0), new ProcessorOptions()));
		ConnectorFactory.sshLegacy = false;
		assertEquals(connections, established(device.sshPort()));
		long selectors = selectors();
		// Flags 8 is the --disable-fast-login case from telnetLogins.
		assertThrows(RuntimeException.class, () -> ProcessorFactory.getProcessor(controller("telnet", device.telnetPort(0), "admin", "wrong", null, 8), new ProcessorOptions()));
		assertEquals(selectors, selectors());
	}

	@Test
	void sshRefusesAChangedHostKey() throws Exception {
		// the known hosts file holds another key for this device
		DeviceStub changed = DeviceStub.start("--ssh-port", "0");
		String otherKey = PublicKeyEntry.toString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
		// Appended in known_hosts form, [host]:port followed by the key, so the verifier finds a
		// recorded key that differs from the one this device presents.
		Files.writeString(dir.resolve("known_hosts"), "\n[127.0.0.1]:" + changed.sshPort() + " " + otherKey + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		// Both the default SSH path and the legacy one must refuse the changed key.
		assertThrows(RuntimeException.class, () -> ProcessorFactory.getProcessor(controller("ssh", changed.sshPort(), "admin", "secret", null, 0), new ProcessorOptions()));
		ConnectorFactory.sshLegacy = true;
		assertThrows(RuntimeException.class, () -> ProcessorFactory.getProcessor(controller("ssh", changed.sshPort(), "admin", "secret", null, 0), new ProcessorOptions()));
		ConnectorFactory.sshLegacy = false;
		changed.close();
	}

}
