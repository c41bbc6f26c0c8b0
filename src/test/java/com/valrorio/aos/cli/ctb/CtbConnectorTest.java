/*
 * Tests the ctb path, which runs CLI commands on devices as troubleshooting jobs against
 * CentralApiStandIn. provider sets up, probes and registers one CtbProvider for the whole class,
 * and processor builds a ctb processor for the given flags. The tests cover how command output is
 * cut from the session text and the status left when a job outlasts the timeout. They also cover
 * device lists past a thousand, a recorder run that fills a capi2 variable, and how CtbJobFuture
 * reads the output time.
 */
package com.valrorio.aos.cli.ctb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valrorio.airrecorder.AirRecorderContext;
import com.valrorio.airrecorder.AirRecorderOptions;
import com.valrorio.airrecorder.AirRecorderRunnable;
import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.ProcessorFactory;
import com.valrorio.aos.cli.ProcessorOptions;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.CentralApiStandIn;
import com.valrorio.central.CentralProviders;

class CtbConnectorTest {

	/**
	 * Each call builds a new processor, which the caller shuts down after use.
	 */
	static Processor processor(long flags) {
		Controller controller = new Controller("CTB", "ctb", 0, "", "", null, 30);
		controller.setFlags(flags);
		ProcessorOptions options = new ProcessorOptions();
		options.printStream = System.out;
		return ProcessorFactory.getProcessor(controller, options);
	}

	/**
	 * Shared by all tests, so devices added in one test remain for the tests after it.
	 */
	static CentralApiStandIn api;
	static CtbProvider ctbProvider;

	@BeforeAll
	static void provider(@TempDir Path dir) throws Exception {
		api = new CentralApiStandIn();
		ctbProvider = new CtbProvider("api", dir.resolve("api.capi2state"), api.info());
		assertNull(ctbProvider.setup());
		ctbProvider.probe();
		CentralProviders.addCtbProvider(ctbProvider);
	}

	@Test
	void commandOutputIsCutFromTheSession() throws Exception {
		for (String serial : new String[] { "CN0000AP01", "SG0000CX01" }) {
			// Serials containing CX need FLAG_CTB_ACX, and AP serials need FLAG_CTB_AP.
			Processor processor = processor(serial.contains("CX") ? Controller.FLAG_CTB_ACX : Controller.FLAG_CTB_AP);
			Query query = new Query("show version");
			// The device serial is passed as the query's path data.
			query.setData("path", serial);
			Result result = processor.process(query, false);
			processor.shutdown();
			assertTrue(result.getStdout().startsWith("Model ") && result.getStdout().contains(serial), result.getStdout());
			// A successful job reports the output length as its status.
			assertEquals(result.getStdout().length(), result.getStatus());
			assertEquals("c0ffee01", result.getResultTags().get("central.customerid"));
		}
	}

	@Test
	void aJobSlowerThanTheTimeoutLeavesTheTimeoutStatus() throws Exception {
		// The last argument is 0 here instead of 30, so the job outlasts it.
		Controller controller = new Controller("CTB", "ctb", 0, "", "", null, 0);
		controller.setFlags(Controller.FLAG_CTB_AP);
		CtbConnector connector = new CtbConnector(controller, System.out);
		connector.connect();
		Query query = new Query("show version");
		query.setData("path", "CN0000AP01");
		Result result = new Result(query);
		connector.send(result);
		// waits for the job to end
		connector.disconnect();
		// Status -11 remains and stdout stays empty, even though the job ended during disconnect.
		assertEquals(-11, result.getStatus());
		assertEquals("", result.getStdout());
	}

	@Test
	void deviceListsAreReadPastTheFirstThousand() {
		// These APs stay in the shared api for the tests that run later in this class.
		for (int i = 0; i < 1001; i++) {
			api.gateway.device("AP", String.format("CN0001%04d", i), "ap" + i, "Up", "10.2.0.1", "Campus", "Mall", "floor3");
		}
		Controller controller = new Controller("CTB-AP", "ctb", 0, "", "", null, 30);
		controller.setFlags(Controller.FLAG_CTB_AP);
		Map<String, JSONObject> devices = new HashMap<>();
		// 200 is the HTTP status of the list call, and 1001 entries show that the paging went past
		// a thousand.
		assertEquals(200, CtbHttpsClientFactory.getClient(controller, System.out, ctbProvider).getDeviceList(null, null, "Mall", null, devices));
		assertEquals(1001, devices.size());
	}

	@Test
	void recorderFillsACapi2VariableWithTheSerialsThatAreUp(@TempDir Path dir) throws Exception {
		// The capi2 variable names site HQ and column serial. The log below shows it resolved to
		// CN0000AP01 alone, and that show clock ran with central.deviceid set to that serial.
		Path commands = Files.writeString(dir.resolve("commands"), "0 --path #{capi2:/serial/site,HQ,serial,capi2-json-std} show clock\n");
		AirRecorderOptions options = new AirRecorderOptions();
		options.commandsFilename = commands.toString();
		options.logDir = dir.toString();
		options.logStore = 1;
		options.localTiming = true;
		options.printStream = System.out;
		options.arContext = new AirRecorderContext();
		options.arContext.setAvailable(1);
		options.controller = new Controller("CTB-AP", "ctb", 0, "", "", null, 30);
		options.controller.setFlags(Controller.FLAG_CTB_AP);
		AirRecorderRunnable recorder = new AirRecorderRunnable(options);
		recorder.run();
		assertEquals(0, recorder.getExitCode());
		// The log file is named after the controller CTB-AP, with the suffix -00.
		String log = Files.readString(dir.resolve("air-recorder-CTB-AP-00.log"));
		assertTrue(log.contains("[[\"serial\"],[\"CN0000AP01\"]]") && log.contains("central.deviceid=CN0000AP01"), log);
	}

	@Test
	void outputTimeIsReadOnTheTwentyFourHourClock() {
		CtbJobFuture job = new CtbJobFuture(null, null, null, null, "SN", "show clock", 1, 1, false);
		Date time = new Date(0);
		// processOutput keeps only the lines between COMMAND=... and the completed marker, and
		// writes the Output Time into the Date it is given. Hour 12 must stay 12 on the 24-hour
		// clock; a 12-hour reading would put it twelve hours off.
		String output = job.processOutput("=== Troubleshooting session started. ===\nOutput Time: 2026-01-02 12:30:00 UTC\nCOMMAND=show clock\nnoon\n"
				+ "=== Troubleshooting session completed ===", "show clock", time);
		assertEquals("noon\n", output);
		// Epoch milliseconds of the Output Time line, read as UTC.
		assertEquals(1767357000000L, time.getTime());
	}
}
