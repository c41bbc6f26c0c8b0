/*
 * Creates Capi3HttpsClient instances for callers, passing the given print stream and provider
 * through.
 */
package com.valrorio.aos.cli.capi3;

import com.valrorio.central.Capi3Provider;

import java.io.PrintStream;

public class Capi3HttpsClientFactory {

	public static Capi3HttpsClient getClient(long flags, PrintStream printStream, Capi3Provider capi3Provider) {
		// Each call builds a new client, always with the fixed string "ALL".
		return new Capi3HttpsClient("ALL", printStream, capi3Provider);
	}
}
