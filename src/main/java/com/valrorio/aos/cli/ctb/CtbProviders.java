/*
 * Static registry of providers kept in order of adding; get uses port as a list index, so an
 * unregistered position throws.
 */
package com.valrorio.aos.cli.ctb;

import java.util.LinkedList;
import java.util.List;

public class CtbProviders {

    private static List<CtbProvider> ctbProviders = new LinkedList<>();

    public static CtbProvider get(int port) {
        return ctbProviders.get(port);
    }

    public static void add(CtbProvider ctbProvider) {
        ctbProviders.add(ctbProvider);
    }

}
