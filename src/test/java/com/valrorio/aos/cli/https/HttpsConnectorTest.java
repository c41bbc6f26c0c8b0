/*
 * Runs the https connector against a DeviceStub HTTPS server started once for the class. For each
 * xml-conversion mode from 0 to 2, it checks that show clock output, a table variable and a clock
 * variable built by VariableManager come out the same through a ProcessorManager. A separate test
 * checks the error from a refused login.
 */
package com.valrorio.aos.cli.https;

import static org.junit.jupiter.api.Assertions.*;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.ProcessorManager;
import com.valrorio.airrecorder.VariableManager;
import com.valrorio.aos.cli.ProcessorOptions;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;

import java.io.IOException;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DeviceStub;

class HttpsConnectorTest {

	static DeviceStub device;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		device = DeviceStub.start("--https-port", "0");
		// The port actually bound is read back once, because port 0 lets the system choose.
		port = device.httpsPort();
	}

	@AfterAll
	static void stop() throws Exception {
		device.close();
	}

	@Test
	void tableVariableWorksOverHttpsForEveryXmlConversion() {
		for (int xmlConversion = 0; xmlConversion <= 2; xmlConversion++) {
			ProcessorOptions options = new ProcessorOptions();
			options.xmlConversion = xmlConversion;
			options.printStream = System.out;
			ProcessorManager processorManager = new ProcessorManager(new Controller("127.0.0.1", "https", port, "admin", "secret", null, 10), options);
			processorManager.start();
			Result clock = processorManager.getProcessor().process(new Query("show clock"), false);
			// The reply must show UTC followed by a year starting with 20.
			assertTrue(clock.getStdout().contains(" UTC 20"), clock.getStdout());

			VariableManager variableManager = new VariableManager(System.out);
			// The table variable reads column Name of All Switches, and the second variable, using
			// yyyy on show clock, must give the current UTC year.
			DataSourceValues values = variableManager.addVariableDataSource("show switches", "All Switches", "Name", 0, "aos-std", processorManager).getValues();
			DataSourceValues year = variableManager.addVariableDataSource("show clock", "yyyy", "", 0, "aos-std", processorManager).getValues();
			processorManager.shutdown();
			// The message names the mode, since all three runs share these assertions.
			assertEquals(List.of("device1", "md1"), values.getValuesAtColumn("Name"), "xml-conversion " + xmlConversion);
			assertEquals(List.of(String.valueOf(Year.now(ZoneOffset.UTC))), year.getSelectedValues(), "xml-conversion " + xmlConversion);
		}
	}

	@Test
	void wrongPasswordFailsTheLogin() {
		HttpsConnector connector = new HttpsConnector(new Controller("127.0.0.1", "https", port, "admin", "wrong", null, 10));
		// connect is called directly, without a ProcessorManager, so the failure surfaces as the
		// thrown exception.
		IOException e = assertThrows(IOException.class, connector::connect);
		assertTrue(e.getMessage().startsWith("Login failed"), e.getMessage());
	}
}
