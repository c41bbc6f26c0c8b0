/*
 * Checks that a capi3 GET with --page-size 2 follows the numeric next value from page to page
 * until the last one. It must return one object holding all items and no next. The provider is set
 * up on a temporary state file and registered before the processor is built.
 */
package com.valrorio.aos.cli.capi3;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.ProcessorFactory;
import com.valrorio.aos.cli.ProcessorOptions;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.Capi3Provider;
import com.valrorio.central.CentralApiStandIn;
import com.valrorio.central.CentralProviders;

class Capi3ConnectorTest {

	@Test
	void pagesWithANumericNextAreFollowedToTheEnd(@TempDir Path dir) throws Exception {
		Capi3Provider provider = new Capi3Provider("api", dir.resolve("api.capi3state"), new CentralApiStandIn().info());
		assertNull(provider.setup());
		CentralProviders.addCapi3Provider(provider);
		Controller controller = new Controller("CAPI3-ALL", "capi3", 0, "", "", null, 15);
		controller.setFlags(Controller.FLAG_CAPI3_ALL);
		ProcessorOptions options = new ProcessorOptions();
		options.printStream = System.out;
		Processor processor = ProcessorFactory.getProcessor(controller, options);
		Query query = new Query("GET /network-monitoring/v1alpha1/aps --page-size 2");
		// The preemptive 20-second limit makes a paging loop that never ends fail the test instead
		// of hanging it.
		Result result = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> processor.process(query, false));
		assertEquals(200, result.getStatus());
		JSONObject output = new JSONObject(result.getStdout());
		// Three items in all, gathered from pages of two, with next left out of the merged output.
		assertEquals(3, output.getJSONArray("items").length());
		assertFalse(output.has("next"));
	}
}
