/*
 * Builds a Ctb3HttpsClient from the controller's flags, using the controller timeout as the
 * client's response timeout in seconds.
 */
package com.valrorio.aos.cli.ctb3;

import com.valrorio.aos.common.Controller;

import java.io.PrintStream;

public class Ctb3HttpsClientFactory {
    public static Ctb3HttpsClient getClient(final Controller controller, final PrintStream printStream, Ctb3Provider ctb3Provider) {
        return new Ctb3HttpsClient(controller.getFlags(), printStream, ctb3Provider, controller.getTimeout());
    }
}
