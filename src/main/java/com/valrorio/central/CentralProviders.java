/*
 * Static, process-wide registries of four kinds of provider, one list each. A provider's index is
 * the order in which it was added: the first one added is fetched with 0, the second with 1.
 * Nothing here synchronizes access.
 */
package com.valrorio.central;

import com.valrorio.aos.cli.ctb.CtbProvider;
import com.valrorio.aos.cli.ctb3.Ctb3Provider;

import java.util.LinkedList;
import java.util.List;

public class CentralProviders {
  /**
   * Lists grow only through the add methods, and nothing removes an entry, so an index stays valid
   * once it has been added.
   */
  private static List<CtbProvider> ctbProviders = new LinkedList<CtbProvider>();
  private static List<Capi2Provider> capi2Providers = new LinkedList<Capi2Provider>();
  private static List<Capi3Provider> capi3Providers = new LinkedList<Capi3Provider>();
  private static List<Ctb3Provider> ctb3Providers = new LinkedList<Ctb3Provider>();

  /**
   * The argument is a list index. A value that is negative or not less than the count added throws
   * IndexOutOfBoundsException.
   */
  public static CtbProvider getCtbProvider(int port) {
    return ctbProviders.get(port);
  }

  public static void addCtbProvider(CtbProvider ctbProvider) {
    ctbProviders.add(ctbProvider);
  }

  public static Capi2Provider getCapi2Provider(int port) {
    return capi2Providers.get(port);
  }

  public static void addCapi2Provider(Capi2Provider capi2Provider) {
    capi2Providers.add(capi2Provider);
  }

  public static Capi3Provider getCapi3Provider(int port) {
    return capi3Providers.get(port);
  }

  public static void addCapi3Provider(Capi3Provider capi3Provider) {
    capi3Providers.add(capi3Provider);
  }

  public static Ctb3Provider getCtb3Provider(int port) {
    return ctb3Providers.get(port);
  }

  public static void addCtb3Provider(Ctb3Provider ctb3Provider) {
    ctb3Providers.add(ctb3Provider);
  }
}
