/*
 * Tests the capi2 path through CentralApiStandIn. A Capi2Provider is set up on a state file in a
 * temporary directory, then used by a processor or directly by a Capi2HttpsClient. One test checks
 * that a paged GET is merged into one table; the other checks that device lists past a thousand
 * entries are read in full.
 */
package com.valrorio.aos.cli.capi2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.ProcessorFactory;
import com.valrorio.aos.cli.ProcessorOptions;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.Capi2Provider;
import com.valrorio.central.CentralApiStandIn;
import com.valrorio.central.CentralProviders;

class Capi2ConnectorTest {

	@Test
	void pagedGetIsMergedIntoOneTable(@TempDir Path dir) throws Exception {
		Capi2Provider provider = new Capi2Provider("api", dir.resolve("api.capi2state"), new CentralApiStandIn().info());
		// A null result from setup means success.
		assertNull(provider.setup());
		CentralProviders.addCapi2Provider(provider);
		Controller controller = new Controller("CAPI2-ALL", "capi2", 0, "", "", null, 15);
		controller.setFlags(Controller.FLAG_CAPI2_ALL);
		ProcessorOptions options = new ProcessorOptions();
		options.printStream = System.out;
		Processor processor = ProcessorFactory.getProcessor(controller, options);
		// With --page-size 2 the reply spans several pages. --table aps turns the merged list into
		// rows whose first entry is the header.
		Query query = new Query("GET /monitoring/v2/aps -P group=Campus --page-size 2 --table aps");
		Result result = processor.process(query, false);
		assertEquals(200, result.getStatus());
		JSONArray table = new JSONArray(result.getStdout());
		// The first entry is the header row, so 4 entries mean three data rows gathered across
		// pages.
		assertEquals(4, table.length());
		assertTrue(table.getJSONArray(0).toList().contains("serial"));
	}

	@Test
	void deviceListsAreReadPastTheFirstThousand(@TempDir Path dir) throws Exception {
		CentralApiStandIn api = new CentralApiStandIn();
		// The extra APs on site Mall push the list past a thousand entries.
		for (int i = 0; i < 1001; i++) {
			api.gateway.device("AP", String.format("CN0001%04d", i), "ap" + i, "Up", "10.2.0.1", "Campus", "Mall", "floor3");
		}
		Capi2Provider provider = new Capi2Provider("api", dir.resolve("api.capi2state"), api.info());
		assertNull(provider.setup());
		Map<String, JSONObject> devices = new HashMap<>();
		Capi2HttpsClient client = new Capi2HttpsClient("ALL", System.out, provider, 15);
		// Mall is the site argument that selects the APs added above. The map is keyed, so 1001
		// entries show that none were lost or merged.
		assertEquals(200, client.getDeviceList("AP", null, null, "Mall", null, devices));
		assertEquals(1001, devices.size());
		// Stops the gateway of this test's own API instance.
		api.gateway.stop();
	}
}
