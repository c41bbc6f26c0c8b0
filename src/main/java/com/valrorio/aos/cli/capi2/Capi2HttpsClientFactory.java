/*
 * Builds a Capi2HttpsClient for device class "ALL", taking its response timeout in seconds from
 * the controller's timeout.
 */
package com.valrorio.aos.cli.capi2;

import com.valrorio.aos.common.Controller;
import com.valrorio.central.Capi2Provider;

import java.io.PrintStream;

public class Capi2HttpsClientFactory {
	public static Capi2HttpsClient getClient(Controller controller, PrintStream printStream, Capi2Provider capi2Provider) {
		return new Capi2HttpsClient("ALL", printStream, capi2Provider, controller.getTimeout());
	}
}
