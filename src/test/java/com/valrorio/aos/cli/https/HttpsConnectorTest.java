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
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.WebUiStub;

class HttpsConnectorTest {

	static WebUiStub webUi;
	static int port;

	@BeforeAll
	static void start(@TempDir Path flash) throws Exception {
		webUi = new WebUiStub("admin", "secret", flash.toFile(), command -> command.equals("show ap database")
				? "\nAP Database\n-----------\nName  Group\n----  -----\nap1   default\nap2   lab\n\nTotal APs:2\n"
				: "Mon Jan 01 12:00:00 UTC 2024\n");
		port = webUi.start(0);
	}

	@AfterAll
	static void stop() {
		webUi.stop();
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
			assertTrue(clock.getStdout().contains("Mon Jan 01"), clock.getStdout());

			VariableManager variableManager = new VariableManager(System.out);
			DataSourceValues values = variableManager.addVariableDataSource("show ap database", "AP Database", "Name", 0, "aos-std", processorManager).getValues();
			processorManager.shutdown();
			assertEquals(List.of("ap1", "ap2"), values.getValuesAtColumn("Name"), "xml-conversion " + xmlConversion);
		}
	}

	@Test
	void wrongPasswordFailsTheLogin() {
		HttpsConnector connector = new HttpsConnector(new Controller("127.0.0.1", "https", port, "admin", "wrong", null, 10));
		IOException e = assertThrows(IOException.class, connector::connect);
		assertTrue(e.getMessage().startsWith("Login failed"), e.getMessage());
	}
}
