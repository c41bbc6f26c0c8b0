/*
 * Maps a controller's protocol string, matched case-insensitively, to a new Connector, passing the
 * optional PrintStream on to the connectors whose constructors take one. The rcs protocol is
 * resolved by a separate selector rather than built here, and ssh picks between two
 * implementations by the static sshLegacy flag. Any protocol without a branch ends in a
 * RuntimeException instead of a null return.
 */
package com.valrorio.aos.cli;

import com.valrorio.aos.cli.capi2.Capi2Connector;
import com.valrorio.aos.cli.capi3.Capi3Connector;
import com.valrorio.aos.cli.ctb.CtbConnector;
import com.valrorio.aos.cli.ctb3.Ctb3Connector;
import com.valrorio.aos.cli.https.HttpsConnector;
import com.valrorio.aos.cli.rcs.CentralRcsConnectorSelector;
import com.valrorio.aos.cli.seashell.SeaShellConnector;
import com.valrorio.aos.cli.ssh.MinaSshConnector;
import com.valrorio.aos.cli.ssh.SshConnector;
import com.valrorio.aos.cli.telnet.TelnetConnector;
import com.valrorio.aos.common.Controller;

import java.io.PrintStream;

public class ConnectorFactory {
	
	/**
	 * Global switch read on every ssh lookup: true yields SshConnector, false (the default)
	 * MinaSshConnector; changing it affects only connectors created afterwards.
	 */
	public static boolean sshLegacy = false;
	
	public static Connector getConnector(Controller controller) {
		// Passes a null PrintStream, so connectors that take one receive null.
		return getConnector(controller, null);
	}
	public static Connector getConnector(Controller controller, PrintStream printStream) {
		String protocol = controller.getProtocol();
        Connector connector = null;
		if (protocol.equalsIgnoreCase("telnet")) {
			connector = new TelnetConnector(controller);
		} else if (protocol.equalsIgnoreCase("ssh")) {
			if (sshLegacy) {
				connector = new SshConnector(controller);
			} else {
				connector = new MinaSshConnector(controller);
			}
		} else if (protocol.equalsIgnoreCase("https")) {
			connector = new HttpsConnector(controller);
		} else if (protocol.equalsIgnoreCase("null")) {
			connector = new NullConnector(controller);
		} else if (protocol.equalsIgnoreCase("rcs")) {
			connector = CentralRcsConnectorSelector.getConnector(controller, printStream);
		} else if (protocol.equalsIgnoreCase("seashell")) {
			connector = new SeaShellConnector(controller, printStream);
		} else if (protocol.equalsIgnoreCase("ctb")) {
			connector = new CtbConnector(controller, printStream);
		} else if (protocol.equalsIgnoreCase("ctb3")) {
			connector = new Ctb3Connector(controller, printStream);
		} else if (protocol.equalsIgnoreCase("capi2")) {
			connector = new Capi2Connector(controller, printStream);
		} else if (protocol.equalsIgnoreCase("capi3")) {
			connector = new Capi3Connector(controller, printStream);
		} else {
			// Protocol strings that match no branch end here as an unchecked exception rather than
			// a null return.
			throw new RuntimeException("no connector for protocol: " + protocol);
		}
		return connector;
	}	
}
