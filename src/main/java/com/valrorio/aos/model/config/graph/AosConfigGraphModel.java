package com.valrorio.aos.model.config.graph;

import com.valrorio.aos.model.config.AosConfigEdge;
import com.valrorio.aos.model.config.AosConfigModel;
import com.valrorio.aos.model.config.AosConfigNode;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T> the type of the nodes of the graph (AosConfigNode or a subclass).
 */
public class AosConfigGraphModel<T extends AosConfigNode> extends AosConfigModel {

    /**
     * Master nodes are keyed by a space followed by the kind, because the builder builds kinds one
     * word at a time as " a", then " a b". Values are prototype nodes whose name is null.
     */
    private final static Logger logger = LoggerFactory.getLogger(AosConfigGraphModel.class);

    private static final String SPACE = " ";

    private Map<String,T> masterNodes = new HashMap<>();
    /**
     * Maps an edge key, without a leading space, to every master node that lists it. Several kinds
     * can share one key.
     */
    private Map<String,List<T>> edgeKeys = new HashMap<>();
    /**
     * Keyed by kind, a space, then name. A node with an empty name has a key ending in a space.
     */
    private Map<String,T> configuredNodes = new HashMap<>();
    private List<AosConfigEdge> configuredEdges = new LinkedList<>();

    /**
     * Build the model.
     * @param reader reader from which the input data is obtained
     * @throws FileNotFoundException declared for callers of the constructor
     */
    public AosConfigGraphModel(Reader reader) throws FileNotFoundException {
        // The whole model is parsed here. A subclass override of getNewNode therefore runs before
        // the subclass's own field initializers.
        buildModelFor(reader);
    }

    /**
     * @param currentKind
     * @return MasterNode for a Kind.
     */
    public T getMasterNodeForKind(String currentKind) {
        // currentKind must carry the leading space used as the key, so kind "a b" is found under "
        // a b".
        return masterNodes.get(currentKind);
    }

    /**
     * Add a node.
     */
    public T addNode(String kind, String name) {
        T node = getNewNode(kind, name);
        // A second node with the same kind and name replaces the first in the map.
        configuredNodes.put(node.getKind() + SPACE + node.getName(), node);
        return node;
    }

    /**
     * Remove a node.
     */
    public T removeNode(T node) {
        // This only drops the map entry. Edges to and from the node stay in place.
        return configuredNodes.remove(node.getKind() + SPACE + node.getName());
    }

    /**
     * @param edgeKey
     * @return MasterNode for an EdgeKey.
     */
    public List<T> getMasterNodeForEdgeKey(String edgeKey) {
        return edgeKeys.get(edgeKey);
    }

    /**
     * Get a Node of an AosConfigGraphModel.
     * @return a node of the given kind and name, if present.
     * Note that when a node has a name (i.e. the same kind can have multiple
     * nodes with variable names), such name is mandatory.
     * Section of config that do not allow the same kind with distinct names are
     * accessed using an empty name.
     */
    public T getNode(String kind, String name) {
        // get node specified
        String targetNodeName = kind + SPACE + name;
        return configuredNodes.get(targetNodeName);
    }

    /**
     * Get a Node of an AosConfigGraphModel, case insensitively.
     * @return a node of the given kind and name, if present.
     * Note that when a node has a name (i.e. the same kind can have multiple
     * nodes with variable names), such name is mandatory.
     * Section of config that do not allow the same kind with distinct names are
     * accessed using an empty name.
     */
    public T getNodeCaseInsensitive(String kind, String name) {
        // get node specified
        String targetNodeName = kind + SPACE + name;

        // HashMap order decides which node is returned when several keys differ only in case.
        Set<String> configuredNodeNames =  configuredNodes.keySet();
        for (String key : configuredNodeNames) {
            if (key.equalsIgnoreCase(targetNodeName)) {
                return configuredNodes.get(key);
            }
        }
        return null;
    }

    /**
     * Add an edge between two AosConfiggraphNodes.
     * The edge key is added so that both endpoints of the edge may reference the same information.
     * @param currentNode the source node of the edge
     * @param targetNode the target node of the edge
     * @param edgeKey the edge key, which usually is part of RLine where the link occurs
     */
    public void addEdge(T currentNode, T targetNode, String edgeKey) {
        // The label joins the key and the target name. Key " k v" and target "n" give " k v n",
        // since the builder's keys start with a space.
        String edgeLabel = edgeKey + SPACE + targetNode.getName();
        currentNode.addEdgeTo(targetNode, edgeLabel);
        targetNode.addEdgeFrom(currentNode, edgeLabel);
        AosConfigEdge edge = new AosConfigEdge(edgeLabel, currentNode, targetNode);
        // Only edges added through this method are recorded in configuredEdges.
        configuredEdges.add(edge);
    }

    /**
     * Add content to a node.
     * Content is added with a leading space.
     * @param currentNode the node to which the content is added
     * @param content the content to add
     */
    public void addContent(T currentNode, String content) {
        currentNode.addContent(SPACE + content);
    }

    /**
     * Build an AosConfigGraphModel.
     * @param reader reader where the config files are read
     */
    private void buildModelFor(Reader reader) {
        // Master nodes must exist before parsing, because the builder looks kinds up in them while
        // reading.
        buildMasterNodes();
        buildModel(reader);
    }

    /**
     * Build the MasterNodes of an AosConfigGraphModel.
     */
    private void buildMasterNodes() {
        for (int i = 0; i < AosConfigGraphMasterNodes.masterNodes.length; i++) {
            AosConfigGraphMasterNode masterNode = AosConfigGraphMasterNodes.masterNodes[i];
            String nodeName = SPACE + masterNode.getKind();
            T node = masterNodes.get(nodeName);
            // A kind listed twice in the table ends the process.
            if (node != null) {
                logger.error("FATAL ERROR: " + nodeName + " ALREADY EXISTS!");
                System.exit(1);
            }
            node = getNewNode(masterNode.getKind(), null);
            if (masterNodes.get(nodeName) != null) {
                throw new RuntimeException("Duplicate masterNode: " + nodeName);
            }
            masterNodes.put(nodeName, node);
            // The edgeKeys lists keep table order, so edge targets are tried in that order.
            for(String edgeKey : masterNode.getEdgeKeys()) {
                List<T> targetNodes = edgeKeys.get(edgeKey);
                if (targetNodes == null) {
                    targetNodes = new LinkedList<T>();
                    edgeKeys.put(edgeKey, targetNodes);
                }
                targetNodes.add(node);
            }
        }
    }

    /**
     * Build Nodes and Edges of an AosConfigGraphModel using an AosConfigGraphModelBuilder.
     * @param reader reader where the config files are read
     */
    private void buildModel(Reader reader) {
        AosConfigGraphModelBuilder<T> modelBuilder = new AosConfigGraphModelBuilder<>(reader, this);
        modelBuilder.build();
    }

    /**
     * @return an available selection of graphs to be visualized. 
     */
    public List<String> getGraphNames(AosConfigGraphNodeFilter<T> filter, Comparator<String> sorter) {
        // Names use the same "kind name" form that getGraph takes as a key.
        List<String> names = new LinkedList<>();
        for(T node: configuredNodes.values()) {
            // A null filter selects every node.
            if ((filter != null) && !filter.select(node)) {
                continue;
            }
            String name = node.getKind() + SPACE + node.getName();
            names.add(name);
        }
        if (sorter == null) {
            sorter = new AosConfigGraphNameSorterDefault();
        }
        // With the default sorter, names that differ only in case compare equal, and the stable
        // sort keeps them in map order.
        Collections.sort(names, sorter);

        logger.debug("getGraphNames: ");
        for(String name:names) {
            logger.debug(name);
        }
        logger.debug("-");

        return names;
    }

    /**
     * Get nodes visiting the model starting from a node using a recursive visit.
     * @param graphName name of the starting node
     */
    public List<T> getGraph(String graphName) {
        logger.debug("Building graph: " + graphName);
        // An unknown name yields an empty list rather than null.
        T root = configuredNodes.get(graphName);
        List<T> graph = new LinkedList<>();
        if (root != null) {
            addAllEdgesTo(graph, root);
        }
        logger.debug("---");
        return graph;
    }

    /**
     * add all edges from a node.
     * Avoid cycles.
     * @param graph the list of nodes visited so far, and giving the result of the traversal when the recursion terminates 
     * @param currentNode the node that must be added to the result
     */
    private void addAllEdgesTo(List<T> graph, T currentNode) {
        // The visited check also stops shared nodes from being listed twice. contains on a
        // LinkedList is linear, so the walk is quadratic in the number of visited nodes.
        if (graph.contains(currentNode)) {
            logger.debug("breaking cycle because of: " + currentNode);
            return;
        }
        logger.debug("adding node: " + currentNode);
        // The node is added before recursing, so the result is a depth-first pre-order starting at
        // the root.
        graph.add(currentNode);
        @SuppressWarnings({ "unchecked", "rawtypes" })
        List<T> nodes = (List<T>) (List) currentNode.getEdgesTo();
        for (T node : nodes) {
            addAllEdgesTo(graph, node);
        }
    }

    /**
     * @return the nodes of an AosConfigGraphModel as a list of nodes.
     */
    public List<T> getNodes() {
        return new LinkedList<T>(configuredNodes.values());
    }

    /**
     * The cast is unchecked, so a T narrower than AosConfigNode needs an override here. Otherwise
     * a ClassCastException appears where the node is used as T.
     */
    protected T getNewNode(String kind, String name) {
        // could be overridden in subclasses to create subclasses of AosConfigNode
        @SuppressWarnings("unchecked")
        T t = (T)new AosConfigNode(kind, name);
        return t;
    }
}
