/*
 * Holds configuration nodes read from a Reader in a map keyed by kind, a space and name. The map
 * is filled during construction by an AosConfigNormaliseModelBuilder that calls back into addNode.
 * Lookups are exact or case-insensitive, and getNodes hands out a copy that callers may reorder.
 */
package com.valrorio.aos.model.config.normalise;

import com.valrorio.aos.model.config.AosConfigModel;
import com.valrorio.aos.model.config.AosConfigNode;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AosConfigNormaliseModel extends AosConfigModel {

    private static final Logger logger = LoggerFactory.getLogger(AosConfigNormaliseModel.class);

    public static final String SPACE = " ";

    private Map<String, AosConfigNode> configuredNodes = new HashMap<String, AosConfigNode>();

    public AosConfigNormaliseModel(Reader reader) {
        buildModelFor(reader);
    }

    /**
     * Putting under an existing key replaces the earlier node, so of two nodes with the same kind
     * and name only the last one added is kept.
     */
    public AosConfigNode addNode(String kind, String name) {
        AosConfigNode node = new AosConfigNode(kind, name);
        configuredNodes.put(node.getKind()+" "+node.getName(), node);
        return node;
    }

    public AosConfigNode getNode(String kind, String name) {
        String targetNodeName = kind + " " + name;
        return configuredNodes.get(targetNodeName);
    }

    /**
     * Scans every key, so the cost grows with the node count; when several keys differ only in
     * case, HashMap iteration order decides which one is returned.
     */
    public AosConfigNode getNodeCaseInsensitive(String kind, String name) {
    	String targetNodeName = kind + " " + name;
    	Set<String> configuredNodeNames = configuredNodes.keySet();
    	for (String key : configuredNodeNames) {
    		if (key.equalsIgnoreCase(targetNodeName))
    			return configuredNodes.get(key);
    	}
    	return null;
    }

    public void addContent(AosConfigNode currentNode, String content) {
        // The leading space separates this content from what the node already holds.
        currentNode.addContent(" "+content);
    }

    private void buildModelFor(Reader reader) {
        buildModel(reader);
    }

    private void buildModel(Reader reader) {
        AosConfigNormaliseModelBuilder modelBuilder = new AosConfigNormaliseModelBuilder(reader, this);
        modelBuilder.build();
	}

    /**
     * The list is new and in HashMap order, so sorting it, as AosConfigNormaliser does, leaves the
     * map untouched.
     */
    public List<AosConfigNode> getNodes() {
        return new LinkedList<AosConfigNode>(configuredNodes.values());
    }

}
