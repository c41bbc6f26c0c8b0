package com.valrorio.central;

import java.util.LinkedList;
import java.util.List;

/**
 * Static, process-wide registry of the Central GUI sessions that RCS connectors reach devices
 * through.
 */
public class CentralRcsProviders {
  private static List<CentralRcsProvider> rcsProviders = new LinkedList<CentralRcsProvider>();

  /**
   * id is the position in add order, starting at 0, which Main puts in the device controller's
   * port; an id never added throws IndexOutOfBoundsException.
   */
  public static CentralRcsProvider get(int id) {
    return rcsProviders.get(id);
  }

  /**
   * Appends, so the new provider's id is the list size before the call.
   */
  public static void add(CentralRcsProvider rcsProvider) {
    rcsProviders.add(rcsProvider);
  }
}
