package com.valrorio.aos.cli.rcs;

import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.common.Controller;

import java.io.PrintStream;

/**
 * Chooses the RCS connector for a device: one websocket per device, or one channel of a
 * websocket shared by up to ten devices of the same Central.
 */
public class CentralRcsConnectorSelector {

	/**
	 * Global switch set from --rcs-mux-on/--rcs-mux-off while the options are parsed; read on
	 * every call, so it affects only connectors created afterwards.
	 */
	private static boolean multiplexing = false;

	public static void useMultiplexing(boolean enabled) {
		multiplexing = enabled;
	}

	public static Connector getConnector(Controller controller, PrintStream printStream) {
		if (multiplexing) {
			return new CentralRcsMConnector(controller, printStream);
		}
		return new CentralRcs2Connector(controller, printStream);
	}
}
