/*
 * These end-to-end tests run the recorder against an SSH device stub, either by driving
 * AirRecorderRunnable directly or by starting Main in a child JVM. They check the log file, the
 * console output and the ZeroMQ and Kafka messages. The stub and a temporary known_hosts verifier
 * are set up once for the class and restored after it. Each test gets a fresh temporary directory
 * that serves as log dir, home and place for the commands, placeholders and variable-options
 * files.
 */
package com.valrorio.airrecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrorio.airrecorder.processor.DataProcessorParser;
import com.valrorio.amonrecorder.KafkaProcessor;
import com.valrorio.amonrecorder.ZmqProcessor;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.ssh.MinaSshConnector;
import com.valrorio.aos.common.Controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import stubs.DeviceStub;

class AirRecorderTest {

	private static DeviceStub device;
	/**
	 * Keeps the process-wide verifier so stopDevice can put it back after the class has replaced
	 * it.
	 */
	private static KnownHostsServerKeyVerifier userKnownHosts = MinaSshConnector.knownHosts;

	@TempDir
	Path dir;
	/**
	 * JUnit creates a new instance for each test by default, so each test starts with an empty
	 * console.
	 */
	private ByteArrayOutputStream console = new ByteArrayOutputStream();

	@BeforeAll
	static void startDevice(@TempDir Path home) throws IOException {
		// Accepts any host key and records it in a known_hosts file under the temporary home.
		MinaSshConnector.knownHosts = new KnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, home.resolve("known_hosts"));
		// Port 0 lets the stub pick a free port, which is read back through sshPort().
		device = DeviceStub.start("--ssh-port", "0");
	}

	@AfterAll
	static void stopDevice() throws IOException {
		device.close();
		MinaSshConnector.knownHosts = userKnownHosts;
	}

	/** The options Main builds for one ssh target with its default option values. */
	private AirRecorderOptions options(String commands) throws IOException {
		AirRecorderOptions options = new AirRecorderOptions();
		// Writes the commands file and keeps its path.
		options.commandsFilename = Files.writeString(dir.resolve("commands"), commands).toString();
		// Only the path is set; tests that use placeholders write the file themselves.
		options.placeholdersFilename = dir.resolve("placeholders").toString();
		options.maxLogSize = 100;
		options.localTiming = true;
		options.reportingInterval = 10;
		options.triggerResult = true;
		options.logDir = dir.toString();
		options.zmqPort = 5556;
		options.logStore = 1;
		options.zmqPattern = 8;
		options.zmqHostname = "localhost";
		options.printStream = new PrintStream(console, true);
		options.label = "AOS/default";
		options.variableOptionsFilename = dir.resolve("voptions.json").toString();
		options.arContext = new AirRecorderContext();
		options.controller = new Controller("127.0.0.1", "ssh", device.sshPort(), "admin", "secret", null, 10);
		return options;
	}

	/** As Main's runArSingle. */
	private int run(AirRecorderOptions options) {
		options.arContext.setAvailable(1);
		AirRecorderRunnable runnable = new AirRecorderRunnable(options);
		runnable.run();
		return runnable.getExitCode();
	}

	private String log(String name) throws IOException {
		return Files.readString(dir.resolve("air-recorder-" + name + "-00.log"));
	}

	/** Runs Main as the jar does, in the test directory, which is also its home, and gives its output. */
	private String main(String... args) throws IOException {
		// Uses the same java binary and class path as the test, with user.home pointed at the test
		// directory.
		List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(List.of(args));
		// readAllBytes blocks until the child closes its output, so this returns after Main exits;
		// stderr is merged into the same stream.
		return new String(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start().getInputStream().readAllBytes());
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty strings, so a match at the end still counts, and
		// Pattern.quote makes the part literal. For "a,b," and "," the split gives ["a","b",""],
		// so the count is 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void schedulesRecordIntoTheLogUntilAllCommandsComplete() throws Exception {
		assertEquals(0, run(options("# initial first, then counts and cycles\n"
				+ "1;3 show clock\n"
				+ "i show version\n"
				+ "1;2;2;2 show clock timezone\n"
				+ "1;1 --label X show version\n")));
		String log = log("127.0.0.1");
		// The "i" line must be logged before the first scheduled show clock.
		assertTrue(log.indexOf("Command: show version") < log.indexOf("Command: show clock"));
		// The trailing "\r\n" keeps show clock timezone lines out of this count.
		assertEquals(3, count(log, "Command: show clock\r\n"));
		assertEquals(2, count(log, "Command: show version"));
		assertEquals(4, count(log, "Command: show clock timezone"));
		assertEquals(2, count(log, "airrecorder.cycle=2"));
		assertTrue(log.contains("QueryTag: airrecorder.options.long={\"label\": \"X\"}"));
		assertTrue(console.toString().contains("All commands completed"));
	}

	@Test
	void badLinesAreReportedWithTheirNumberAndFailTheRun() throws Exception {
		// The first four lines are each bad in a different way, and the fifth is valid.
		AirRecorderOptions options = options("10;0 show clock\n"
				+ "60 ?nosuch show clock\n"
				+ "60 show ${NOPE}\n"
				+ "60 show #{show switches,All Switches,Name,nosuch}\n"
				+ "60 show clock\n");
		options.arContext.setAvailable(1);
		// record is called directly rather than through the runnable, so the exception and its
		// exit code can be asserted.
		AirRecorderException e = assertThrows(AirRecorderException.class, () -> new AirRecorder(options).record());
		assertEquals(1, e.getExitCode());
		assertEquals("commands: 4 bad line(s)", e.getCause().getMessage());
		String text = console.toString();
		assertTrue(text.contains("commands:1: bad schedule: 10;0"), text);
		assertTrue(text.contains("commands:2: unknown trigger: nosuch"));
		assertTrue(text.contains("commands:3: unknown placeholder: NOPE"));
		assertTrue(text.contains("commands:4: unknown variable options: nosuch"));
	}

	@Test
	void aRefusedLoginEndsTheRun() throws Exception {
		AirRecorderOptions options = options("10;2 show clock\n");
		// The stub refuses this password, so the run ends with exit code 1.
		options.controller.setPassword("wrong");
		assertEquals(1, run(options));
		assertTrue(console.toString().contains("Failed to connect"), console.toString());
	}

	@Test
	void variablesExpandCommandsAndFeedNamedVariables() throws Exception {
		// Semicolon-separated with a header row, matching the ";" argument of .importf.
		Path csv = Files.writeString(dir.resolve("vip.csv"), "ip;name\n10.0.0.1;a\n10.0.0.2;b\n");
		Files.writeString(dir.resolve("placeholders"), "TABLE=All Switches\nVIP=" + csv + "\n");
		Files.writeString(dir.resolve("voptions.json"), "{\"sw\": {\"table\": {\"parser\": \"aos-std\"}}}");
		assertEquals(0, run(options("0/Q show switch detail #{show switches,${TABLE},Name,sw}.upper()\n"
				+ "i show user-table #{@NULL}.importf(\"vip\",\"${VIP}\",\"0\",\";\")\n"
				+ "0 @vip show user ip #{@vip}.select(\"ip\").match(\"[\\d.]+1\")\n"
				+ "i show bogus !{99}\n")));
		String log = log("127.0.0.1");
		// The assertions expect the switch names in upper case after .upper().
		assertTrue(log.contains("Command: show switch detail DEVICE1") && log.contains("Command: show switch detail MD1"));
		assertTrue(log.contains("Command: show user ip 10.0.0.1") && !log.contains("Command: show user ip 10.0.0.2"));
		// A command with !{99} is never logged.
		assertEquals(0, count(log, "show bogus"));

		// .importf with four arguments keeps its ttl: 0 replaces the rows on every evaluation
		VariableManager variableManager = new VariableManager(new PrintStream(console));
		Variable variable = variableManager.addVariable("@NULL", "", "", 0, VariableOptions.AOS_STD, null);
		DataProcessorParser.parse(".importf(\"vip\",\"" + csv + "\",\"0\",\";\")", variable);
		// Evaluating twice still leaves 2 rows, showing that the rows were replaced and not
		// appended.
		variable.getValues();
		variable.getValues();
		assertEquals(2, variableManager.addVariableDataSourceNamed("vip", null).getValues().getRowCount());

		// the clock of an IAP has no zone to replace
		VariableDataSourceControllerTime clock = new VariableDataSourceControllerTime(variableManager, "show clock", "yyyy-MM-dd", "", 0, VariableOptions.AOS_STD);
		Result result = new Result(null);
		result.setStdout("Current Time     :2015-03-04 10:20:30\r\n");
		// The first clock format gives one row; the second, which carries a zone, gives just the
		// date.
		assertEquals(1, clock.processResult(result).getRowCount());
		result.setStdout("Wed Mar 04 10:20:30 PST 2015\r\n");
		assertEquals(List.of("2015-03-04"), clock.processResult(result).getSelectedValues());
	}

	@Test
	void triggerScriptFiresCommandsWithTheListItReturns() throws Exception {
		// The script returns false while there is no result, logs the trigger name, and fires with
		// two items when stdout contains md1.
		Path script = Files.writeString(dir.resolve("sw.jexl"), "if (call(null, function() { airrecorder.result == null })) return false;\n"
				+ "airrecorder.log.write('seen ' + airrecorder.cookie['airrecorder.jexl.trigger.name']);\n"
				+ "return airrecorder.result.stdout.contains('md1') ? ['md1', 'md2'] : false;\n");
		AirRecorderOptions options = options("trigger sw " + script + "\n"
				+ "0 ?sw show switches\n"
				+ "0 !sw show switch detail !{jexl:return}\n");
		// With triggerResult off, the test expects the triggering command to be missing from the
		// log.
		options.triggerResult = false;
		assertEquals(0, run(options));
		String log = log("127.0.0.1");
		assertEquals(0, count(log, "Command: show switches"));
		assertTrue(log.contains("seen sw"));
		assertTrue(log.contains("Command: show switch detail md1") && log.contains("Command: show switch detail md2"));
	}

	@Test
	void quitAfterEndsARecordingThatReportsAndBeatsMeanwhile() throws Exception {
		AirRecorderOptions options = options("1 show clock\n");
		// With one-second reporting and heartbeat intervals, quitting after 3 s should end the run
		// within 10 s.
		options.quitAfter = 3;
		options.reportingInterval = 1;
		options.heartbeatInterval = 1;
		long start = System.currentTimeMillis();
		assertEquals(0, run(options));
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertTrue(console.toString().contains("Status: 127.0.0.1: errors: 0, log: "));
		assertTrue(console.toString().contains("Quitting after 3 s"));
		assertTrue(log("127.0.0.1").contains("ResultTag: airrecorder.heartbeat=1"));
	}

	@Test
	void replicatedVariablesReachEveryTarget() throws Exception {
		AirRecorderOptions options = options("rvariable rsw gsw\n"
				+ "i show version #{show switches,All Switches,Name}.appendv(\"gsw\")\n"
				+ "0 @rsw show switch detail #{@rsw}.select(\"Name\")\n");
		options.quitAfter = 4;
		// as Main's runArMultiple with two cluster members
		options.arContext.setAvailable(2);
		List<AirRecorderRunnable> runnables = new CopyOnWriteArrayList<>();
		for (String member : List.of("a", "b")) {
			// Each member gets its own options and controller clone, and its altHostname names its
			// log file.
			AirRecorderOptions memberOptions = options.clone();
			memberOptions.altHostname = member;
			memberOptions.controller = options.controller.clone();
			AirRecorderRunnable runnable = new AirRecorderRunnable(memberOptions);
			runnable.setThread(new Thread(runnable));
			runnables.add(runnable);
		}
		for (AirRecorderRunnable runnable : runnables) {
			// All threads start before any join, so both members run at the same time on the
			// shared context.
			runnable.getThread().start();
		}
		for (AirRecorderRunnable runnable : runnables) {
			runnable.getThread().join();
			assertEquals(0, runnable.getExitCode());
		}
		for (String member : List.of("a", "b")) {
			assertTrue(log(member).contains("Command: show switch detail md1"), member);
		}
	}

	@Test
	void aGivenLabelOutranksThePlatformDefault() throws Exception {
		// Written into the child JVM's working directory, which is dir.
		Files.writeString(dir.resolve("commands"), "0 show version\n");
		try (ZContext context = new ZContext()) {
			ZMQ.Socket pull = context.createSocket(SocketType.PULL);
			String port = "" + pull.bindToRandomPort("tcp://127.0.0.1");
			// With a receive timeout, recvStr returns null instead of blocking forever when
			// nothing arrives.
			pull.setReceiveTimeOut(5000);
			// The explicit --label L is expected in the ZeroMQ message instead of any platform
			// default.
			main("--msr", "--label", "L", "--log-store", "zmq", "--zmq-port", port, "--port", "" + device.sshPort(), "-u", "admin", "-p", "secret", "127.0.0.1");
			assertTrue(pull.recvStr().contains("\"label\": \"L\""));
		}
	}

	@Test
	void resultsGoToZeroMqAndKafkaAsJson() throws Exception {
		List<String> kafka = new CopyOnWriteArrayList<>();
		Properties properties = new Properties();
		// Nothing is sent to this address: process is overridden to record each message in the
		// list.
		properties.put("bootstrap.servers", "127.0.0.1:9");
		KafkaProcessor kafkaProcessor = new KafkaProcessor(properties) {
			@Override
			public int getPartitionCount(String topic) {
				// Three partitions, so the assertion below accepts a partition from 0 to 2.
				return 3;
			}

			@Override
			public void process(String topic, String key, int partition, String value) {
				kafka.add(topic + " " + key + " " + partition + " " + value);
			}
		};
		try (ZContext context = new ZContext()) {
			ZMQ.Socket pull = context.createSocket(SocketType.PULL);
			int port = pull.bindToRandomPort("tcp://127.0.0.1");
			AirRecorderOptions options = options("i --label L1 --result-tags site=lab show version\n");
			// Combines two store bits for ZeroMQ and Kafka; the final assertion expects no log
			// file.
			options.logStore = 2 | 4;
			options.zmqPort = port;
			// The ZeroMQ processor runs on its own thread and is interrupted once the message has
			// been received.
			options.zmqProcessor = new ZmqProcessor(128, options.zmqHostname, port, 1000, options.zmqPattern);
			Thread zmqThread = new Thread(options.zmqProcessor);
			zmqThread.start();
			options.kafkaProcessor = kafkaProcessor;
			assertEquals(0, run(options));

			pull.setReceiveTimeOut(5000);
			String message = pull.recvStr();
			zmqThread.interrupt();
			assertTrue(message.startsWith("AR.RESULT\r\n{\"source\": \"127.0.0.1\", \"label\": \"L1\", \"command\": \"show version\""), message);
			assertTrue(message.contains("\"resultTags\": {\"site\": \"lab\"}"), message);
			assertEquals(1, kafka.size());
			assertTrue(kafka.get(0).matches("AR_CLI_JSON AR\\.RESULT [0-2] \\{\"source\": \"127\\.0\\.0\\.1\".*Version 1\\.0\\.0.*"), kafka.get(0));
			assertTrue(Files.notExists(dir.resolve("air-recorder-127.0.0.1-00.log")));
		}
	}

}
