package com.valrorio.aos.model.config.graph;

import com.valrorio.aos.model.config.AosConfigNode;

/**
 * A filter used to reduce the nodes in an AosConfigGraphModel.
 */
public interface AosConfigGraphNodeFilter<T extends AosConfigNode> {

    /**
     * Return true to keep the node among the listed graph names.
     */
    boolean select(T node);
}
