package com.valrorio.aos.cli.ctb;

import com.valrorio.aos.common.Controller;

import java.io.PrintStream;

public class CtbHttpsClientFactory
{
  /**
   * Must test the flag bits in the same order as the CtbConnector constructor. The controller
   * timeout, in seconds, becomes the HTTP response timeout.
   */
  public static CtbHttpsClient getClient(Controller controller, PrintStream printStream, CtbProvider ctbProvider)
  {
    if((controller.getFlags() & 0x40000L) != 0) {
      return(new CtbHttpsClientAP(printStream, ctbProvider, controller.getTimeout()));
    } else if((controller.getFlags() & 0x80000L) != 0) {
      return(new CtbHttpsClientGW(printStream, ctbProvider, controller.getTimeout()));
    } else if((controller.getFlags() & 0x200000L) != 0) {
      return(new CtbHttpsClientACX(printStream, ctbProvider, controller.getTimeout()));
    } else if((controller.getFlags() & 0x100000L) != 0) {
      return(new CtbHttpsClientASW(printStream, ctbProvider, controller.getTimeout()));
    } else {
      throw new RuntimeException("unknown device class: " + controller.getFlags());
    }
  }
}
