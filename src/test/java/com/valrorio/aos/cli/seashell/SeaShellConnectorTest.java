/*
 * Runs SeaShellConnector against a SeaShellStub on the loopback address. One test sends a command
 * with a path and checks the output, the data and the result tags. The other expects connect to
 * throw IOException when the key differs from the stub's. Each stub is closed in a finally block,
 * so a failed assertion still releases its port.
 */
package com.valrorio.aos.cli.seashell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import stubs.SeaShellStub;

class SeaShellConnectorTest {

	@Test
	void recordsADeviceCommandTaggedWithItsOwnHeaders() throws Exception {
		SeaShellStub stub = new SeaShellStub(0, "key1", "sw1:SG0001:Switch:PVOS");
		try {
			// The Controller's fifth argument carries the key the stub was started with, and its
			// port is the stub's.
			SeaShellConnector connector = new SeaShellConnector(new Controller("127.0.0.1", "seashell", stub.getPort(), "", "key1", null, 10), null);
			connector.connect();
			assertEquals(0, connector.isAvailable());
			Query query = new Query("show version");
			// /sw1 names the first field of the device line given to the stub; the second field,
			// SG0001, is expected back as central.deviceid.
			query.setData("path", "/sw1");
			Result result = new Result(query);
			connector.send(result);
			connector.disconnect();

			// Unlike the RCS helper, which accepts zero, a positive status is required here.
			assertTrue(result.getStatus() > 0);
			assertTrue(result.getStdout().startsWith("Device stand-in, Version"), result.getStdout());
			assertEquals("ASW/default", result.getData("label"));
			assertEquals("SG0001", result.getResultTags().get("central.deviceid"));
			assertEquals("central.test", result.getData("source"));
			// the headers of the user's command, not of the inventory look-up that ran after it
			assertEquals("/sw1", result.getResultTags().get("seashell.path"));
		} finally {
			stub.close();
		}
	}

	@Test
	void refusesAWrongKey() throws Exception {
		SeaShellStub stub = new SeaShellStub(0, "key1");
		try {
			// The key differs from the stub's, so the failure is expected during connect itself,
			// before any command.
			SeaShellConnector connector = new SeaShellConnector(new Controller("127.0.0.1", "seashell", stub.getPort(), "", "other", null, 10), null);
			assertThrows(IOException.class, connector::connect);
		} finally {
			stub.close();
		}
	}
}
