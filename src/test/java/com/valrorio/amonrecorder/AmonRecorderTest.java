/*
 * Starts an AMON recorder on a UDP port chosen by the system and sends it packets described in
 * JSON. It then waits until the expected output appears and checks the CSV, JSONL, user log,
 * KairosDB and ZeroMQ results. options builds a base configuration that each test changes, record
 * runs one start, send, poll and close cycle, and read returns a file from the temp directory. The
 * tests cover per-source mappers, scripts, dropped message ids, sequence gaps, a short packet, a
 * changed column set and a failed start.
 */
package com.valrorio.amonrecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import com.valrorio.aos.amon.AmonMapper;
import com.valrorio.aos.amon.AmonMapperStrategy;

import stubs.AmonSender;
import stubs.KairosDbServer;

class AmonRecorderTest {

	@TempDir
	Path dir;
	/**
	 * Collects everything the recorder prints, so tests can search it for its messages.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * The options as Main builds them with --amon-recorder --amon-sockets udp:0 and
	 * --log-file <dir>/air-recorder-amon.
	 */
	AmonRecorderOptions options(int store) {
		AmonRecorderOptions options = new AmonRecorderOptions();
		options.maxLogSize = 100;
		options.logFile = dir.resolve("air-recorder-amon").toString();
		options.packetQueueSize = 1024;
		// Port 0 lets the system pick a free port; record reads the bound port from the recorder's
		// first datagram socket.
		options.sockets = new AmonSocket[] { new AmonSocket("udp", 0) };
		options.processingThreads = 1;
		options.receiveBufferSize = 1048576;
		options.scriptsFilename = "amon-scripts";
		options.store = store;
		options.kairosdbHostname = "localhost";
		options.kairosdbPort = 4224;
		// Copied into a HashMap, because the map from Map.of cannot be changed.
		options.tsdbGroups = new HashMap<String, Boolean>(Map.of("ap", true, "radio", true, "station", true, "user", true, "wired", true, "other", false));
		options.zmqHwm = 1024 * 1024;
		options.zmqPort = 5555;
		options.printStream = new PrintStream(out, true);
		options.mapperStrategy = new AmonMapperStrategy();
		options.zmqPattern = 1;
		options.zmqHostname = "*";
		return options;
	}

	/**
	 * Polls done up to 100 times at 100 ms, about 10 seconds. A timeout is not an error here,
	 * because the assertions afterwards report what is missing. close is in finally, so the
	 * recorder is closed even if sending fails.
	 */
	void record(AmonRecorderOptions options, JSONArray packets, BooleanSupplier done) throws Exception {
		AmonRecorder recorder = new AmonRecorder(options);
		recorder.start();
		try {
			AmonSender.send(recorder.datagramSockets.get(0).getLocalPort(), packets);
			for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
				Thread.sleep(100);
			}
		}
		finally {
			recorder.close();
		}
	}

	/**
	 * A missing file reads as an empty string, so polling conditions can call this before the file
	 * exists.
	 */
	String read(String name) {
		try {
			return Files.readString(dir.resolve(name));
		}
		catch (IOException e) {
			return "";
		}
	}

	@Test
	void storesWhatTheSenderSends() throws Exception {
		// 10.0.0.1 gets an exported mapper with message 5 renamed, and 127.0.0.1 the built-in one
		String mapper = dir.resolve("client.mapper").toString();
		AmonMapper.exportMapperConfig(mapper, "default");
		// The rename is a plain text replacement of the "message,5,user" line in the exported
		// file.
		Files.writeString(Paths.get(mapper), Files.readString(Paths.get(mapper)).replace("message,5,user", "message,5,client"));
		Files.writeString(dir.resolve("amon-mappers"), "10.0.0.1," + mapper + "\n");
		// The script logs each table's name and row count, and "*" in the scripts file applies it
		// to every message type.
		Files.writeString(dir.resolve("tables.jexl"), "amonrecorder.userlog.println(amonrecorder.data.name + ' ' + amonrecorder.data.rowCount)");
		Files.writeString(dir.resolve("amon-scripts"), "*," + dir.resolve("tables.jexl") + "\n");
		String tsdbConfig = dir.resolve("tsdb").toString();
		AbstractTsdbWriter.exportTsdbConfig(tsdbConfig);

		try (KairosDbServer kairosDb = new KairosDbServer(0, null); ZContext context = new ZContext()) {
			// --amon-store csv,jsonl,kairosdb,zmq --zmq-pattern push --amon-resolve-enums --origin lab
			AmonRecorderOptions options = options(15);
			options.mapperStrategy = new AmonMapperStrategy(dir.resolve("amon-mappers").toString(), options.printStream);
			options.scriptsFilename = dir.resolve("amon-scripts").toString();
			options.userLogFilename = dir.resolve("user.log").toString();
			options.tsdbConfigFilename = tsdbConfig;
			options.kairosdbPort = kairosDb.getPort();
			ZMQ.Socket pull = context.createSocket(SocketType.PULL);
			// The pull socket binds a random local port first, and the recorder is pointed at it
			// through zmqHostname and zmqPort.
			options.zmqPort = pull.bindToRandomPort("tcp://127.0.0.1");
			options.zmqPattern = 8;
			options.zmqHostname = "localhost";
			options.resolveEnums = true;
			options.origin = "lab";
			// Stops waiting once KairosDB has at least six put lines and the user log shows the
			// client table.
			record(options, new JSONArray(Files.readString(Paths.get("stubs/amon-example.json"))),
					() -> kairosDb.getLines().size() >= 6 && read("user.log").contains("client"));

			assertEquals("timestamp,source,sequence,mac,radio,channel,noise_floor,tx_bytes,state\n"
					+ "1700000000,127.0.0.1,1,00:1a:2b:3c:4d:5e,0,36,-92,123456,up\n"
					+ "1700000000,127.0.0.1,1,00:1a:2b:3c:4d:5e,1,6,-95,654321,down\n", read("air-recorder-amon-radio-00.csv"));
			// 4294967295, the largest unsigned 32-bit value, must come through unchanged in both
			// CSV and JSONL.
			assertEquals("timestamp,source,sequence,mac,ip,client_ip,name,tx_bytes,rx_bytes\n"
					+ "1700000001,10.0.0.1,7,a4:b1:c2:d3:e4:f5,10.1.1.20,2001:db8:0:0:0:0:0:20,alice,4294967295,2048\n", read("air-recorder-amon-client-00.csv"));
			String[] jsonl = read("air-recorder-amon-00.jsonl").split("\n");
			// One line per message: radio first, then client.
			assertEquals(2, jsonl.length);
			JSONObject client = new JSONObject(jsonl[1]);
			assertEquals("lab", client.getString("origin"));
			assertEquals(4294967295L, client.getJSONArray("rows").getJSONObject(0).getLong("tx_bytes"));
			assertEquals("radio 2\nclient 1\n", read("user.log"));
			List<String> puts = kairosDb.getLines();
			assertTrue(puts.contains("put amon.radio.channel 1700000000 36 source=127.0.0.1 origin=lab mac=00:1a:2b:3c:4d:5e radio=0"), puts.toString());
			// "client" is in no group of the TSDB config, so it belongs to "other", which is off
			assertFalse(puts.toString().contains("client"));
			pull.setReceiveTimeOut(5000);
			String zmq = pull.recvStr();
			assertTrue(zmq.startsWith("AMON.radio\r\n{"), zmq);
			// substring(12) skips the 12 characters of "AMON.radio\r\n" to reach the JSON body.
			assertEquals(2, new JSONObject(zmq.substring(12)).getJSONArray("rows").length());
		}
	}

	@Test
	void dropsListedMessagesAndReportsSequenceGaps() throws Exception {
		// --amon-drop-messages 2 --amon-enable-sequence-check
		AmonRecorderOptions options = options(1);
		// A flag table indexed by message id; the non-zero entry at 2 drops type 2 messages, so no
		// radio CSV is written.
		options.dropMessageById = new byte[256];
		options.dropMessageById[2] = 1;
		options.checkSequenceNumber = true;
		JSONArray packets = new JSONArray();
		// Each pair is a type and a sequence. Type 2 is dropped and type 300 goes to a type_300
		// file. Type 5 arrives as 1, 2, 5, so 3 and 4 are missing.
		for (int[] message : new int[][] { { 2, 1 }, { 300, 1 }, { 5, 1 }, { 5, 2 }, { 5, 5 } }) {
			packets.put(new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("type", message[0]).put("sequence", message[1])
					.put("columns", new JSONArray("[{'id': 14, 'size': 2, 'type': 'uint'}]")).put("rows", new JSONArray("[[1]]")))));
		}
		// A header plus three type 5 rows makes four lines.
		record(options, packets, () -> read("air-recorder-amon-user-00.csv").split("\n").length == 4);

		assertEquals(4, read("air-recorder-amon-user-00.csv").split("\n").length);
		assertEquals(2, read("air-recorder-amon-type_300-00.csv").split("\n").length);
		assertFalse(Files.exists(dir.resolve("air-recorder-amon-radio-00.csv")));
		// After sequence 2 the next expected is 3; receiving 5 gives 5 - 3 = 2 lost.
		assertTrue(out.toString().contains("AMON sequence gap: source: 127.0.0.1 type: 5 expected: 3 got: 5 lost: 2"), out.toString());
	}

	@Test
	void keepsMessagesBeforeACorruptOneAndRunsTypeScriptsOnEachColumnSet() throws Exception {
		Files.writeString(dir.resolve("radio.jexl"), "amonrecorder.userlog.println('radio ' + amonrecorder.data.rowCount)");
		// "#2," ties the script to message type 2 only, unlike "*" in the first test.
		Files.writeString(dir.resolve("amon-scripts"), "# radio by its type\n#2," + dir.resolve("radio.jexl") + "\n");
		AmonRecorderOptions options = options(1);
		options.scriptsFilename = dir.resolve("amon-scripts").toString();
		options.userLogFilename = dir.resolve("user.log").toString();
		// the first packet announces two messages and holds one; the second adds noise_floor
		record(options, new JSONArray("[{'count': 2, 'messages': [{'type': 2, 'timestamp': 1, 'sequence': 1, 'rows': [['00:00:00:00:00:01', 36]],"
				+ " 'columns': [{'id': 1, 'size': 6, 'type': 'mac'}, {'id': 8, 'size': 2, 'type': 'uint'}]}]},"
				+ " {'messages': [{'type': 2, 'timestamp': 2, 'sequence': 2, 'rows': [['00:00:00:00:00:02', -77, 6]],"
				+ " 'columns': [{'id': 1, 'size': 6, 'type': 'mac'}, {'id': 9, 'size': 1, 'type': 'int'}, {'id': 8, 'size': 2, 'type': 'uint'}]}]}]"),
				() -> read("user.log").split("\n").length == 2);
		// The first packet announces two messages but holds only one, and that one is still
		// written.
		assertEquals("timestamp,source,sequence,mac,channel\n1,127.0.0.1,1,00:00:00:00:00:01,36\n", read("air-recorder-amon-radio-00.csv"));
		// The second packet adds noise_floor, which gives a new column set. Its rows go to a
		// separate radio-2 file with its own header, in the packet's column order.
		assertEquals("timestamp,source,sequence,mac,noise_floor,channel\n2,127.0.0.1,2,00:00:00:00:00:02,-77,6\n", read("air-recorder-amon-radio-2-00.csv"));
		// The type 2 script ran once for each column set, each time with one row.
		assertEquals("radio 1\nradio 1\n", read("user.log"));
	}

	@Test
	void aScriptThatCannotBeReadFailsTheStart() throws Exception {
		Files.writeString(dir.resolve("amon-scripts"), "*," + dir.resolve("missing.jexl") + "\n");
		AmonRecorderOptions options = options(1);
		options.scriptsFilename = dir.resolve("amon-scripts").toString();
		// The unreadable script makes start throw UncheckedIOException after it prints the failure
		// line.
		assertThrows(UncheckedIOException.class, new AmonRecorder(options)::start);
		assertTrue(out.toString().startsWith("AMON recorder failed to start: "), out.toString());
	}
}
