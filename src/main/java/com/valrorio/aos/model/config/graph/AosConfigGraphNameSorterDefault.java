package com.valrorio.aos.model.config.graph;

import java.util.Comparator;

/**
 * A default comparator for the sorting of node names 
 */
public class AosConfigGraphNameSorterDefault implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        // Case-insensitive, so names differing only in case compare as equal.
        return o1.compareToIgnoreCase(o2);
    }
}
