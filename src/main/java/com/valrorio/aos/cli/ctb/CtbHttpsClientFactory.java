/*
 * Chooses the client subclass from the controller flag bits, testing AP, GW, ACX and ASW in that
 * order so the first set bit wins. This matches CtbConnector's order, so the client always agrees
 * with its device class. Each client takes the controller timeout as its response timeout, and
 * when no bit matches a RuntimeException is thrown.
 */
package com.valrorio.aos.cli.ctb;

import com.valrorio.aos.common.Controller;

import java.io.PrintStream;

public class CtbHttpsClientFactory
{
  public static CtbHttpsClient getClient(Controller controller, PrintStream printStream, CtbProvider ctbProvider)
  {
    if((controller.getFlags() & Controller.FLAG_CTB_AP) != 0) {
      return(new CtbHttpsClientAP(printStream, ctbProvider, controller.getTimeout()));
    } else if((controller.getFlags() & Controller.FLAG_CTB_GW) != 0) {
      return(new CtbHttpsClientGW(printStream, ctbProvider, controller.getTimeout()));
    } else if((controller.getFlags() & Controller.FLAG_CTB_ACX) != 0) {
      return(new CtbHttpsClientACX(printStream, ctbProvider, controller.getTimeout()));
    } else if((controller.getFlags() & Controller.FLAG_CTB_ASW) != 0) {
      return(new CtbHttpsClientASW(printStream, ctbProvider, controller.getTimeout()));
    } else {
      throw new RuntimeException("unknown device class: " + controller.getFlags());
    }
  }
}
