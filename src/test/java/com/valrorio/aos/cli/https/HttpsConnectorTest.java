package com.valrorio.aos.cli.https;

import static org.junit.jupiter.api.Assertions.*;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;

import java.io.IOException;
import java.nio.file.Path;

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
				? "\nAP Database\n-----------\nName  Group\n----  -----\nap1   default\n\nTotal APs:1\n"
				: "% Invalid input detected at '^' marker.\n");
		port = webUi.start(0);
	}

	@AfterAll
	static void stop() {
		webUi.stop();
	}

	@Test
	void commandRoundTripGivesXmlWithNamedTables() throws IOException {
		HttpsConnector connector = new HttpsConnector(new Controller("127.0.0.1", "https", port, "admin", "secret", null, 10));
		connector.connect();
		Result result = new Result(new Query("show ap database"));
		connector.send(result);
		connector.disconnect();

		assertEquals("text/xml", result.getContentType());
		assertEquals(result.getStdout().length(), result.getStatus());
		AosXmlHelper.AosXmlResult parsed = AosXmlHelper.instance.parseXml(result.getStdout());
		assertEquals("AP Database", parsed.tables.get(0).getName());
		assertEquals("default", parsed.tables.get(0).getPages().get(0).getRows().get(0).getColumnContent(1));
		assertTrue(parsed.text.contains("Total APs:1"));
	}

	@Test
	void wrongPasswordFailsTheLogin() {
		HttpsConnector connector = new HttpsConnector(new Controller("127.0.0.1", "https", port, "admin", "wrong", null, 10));
		IOException e = assertThrows(IOException.class, connector::connect);
		assertTrue(e.getMessage().startsWith("Login failed"), e.getMessage());
	}
}
