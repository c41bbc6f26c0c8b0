/*
 * Orders configuration nodes by kind ignoring case, with signum reducing the result to -1, 0 or 1.
 */
package com.valrorio.aos.model.config.normalise;

import com.valrorio.aos.model.config.AosConfigNode;

import java.util.Comparator;

public class SortByKind implements Comparator<AosConfigNode> {

    @Override
    public int compare(AosConfigNode left, AosConfigNode right) {
        int comparison = left.getKind().compareToIgnoreCase(right.getKind());
        return Integer.signum(comparison);
    }

}
