/*
 * Turns the config text from the reader into nodes and edges of the owning AosConfigGraphModel in
 * three passes, all sharing the mutable parsing fields below. In the first pass, the overridden
 * callbacks handle rule lines, content lines, end-of-lines and bangs. Words of a rule line are
 * joined until they name a master-node kind, the next word names the node, and later content is
 * appended to that node. Rule lines that never receive content are filed as one-liners under
 * per-category nodes linked from the _other_config_ node, and content with no known kind becomes a
 * node linked from _other_profiles_. The second pass reparses every node's content to add edges,
 * and the last regroups some _other_profiles_ children.
 */
package com.valrorio.aos.model.config.graph;

import com.valrorio.aos.config.parser.AosConfigParser;
import com.valrorio.aos.config.parser.AosConfigToken;
import com.valrorio.aos.model.config.AosConfigModelBuilder;
import com.valrorio.aos.model.config.AosConfigNode;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AosConfigGraphModelBuilder<T extends AosConfigNode> extends AosConfigModelBuilder {

    private static final Logger logger = LoggerFactory.getLogger(AosConfigGraphModelBuilder.class);

    private static final String KIND_OTHER_CONFIG = "_other_config_";
    private static final String KIND_OTHER_PROFILES = "_other_profiles_";

    private Reader reader;

    private AosConfigGraphModel<T> model;

    /**
     * Token most recently read by whichever parser is active; both the rule-line pass and the edge
     * pass overwrite it before calling processWord or processEdge.
     */
    private AosConfigToken currentToken;
    private T currentNode;
    private String currentKind;
    private T currentMasterNode;
    /**
     * Master nodes registered for the edge key gathered so far on the current content line; while
     * null, further words extend currentEdgeKey instead of naming targets.
     */
    private List<T> currentEdgeMasterNode;
    private String currentEdgeKey;
    /**
     * Last rule line not yet followed by a content line or bang; when the next rule line arrives,
     * a non-null value means that line was a one-liner.
     */
    private String previousRLine;

    private T otherConfig;
    /**
     * Per-category nodes for one-liners such as "ip" or "misc", created lazily by addOtherConfig
     * so each category gets exactly one node.
     */
    private Map<String,T> otherConfigs;
    private T otherProfiles;

    public AosConfigGraphModelBuilder(Reader reader, AosConfigGraphModel<T> model) {
        this.reader = reader;
        this.model = model;
    }

    @Override
    public void build() {

        // build other stuff
        otherConfig = model.addNode(KIND_OTHER_CONFIG, "");
        otherConfigs = new HashMap<>();
        otherProfiles = model.addNode(KIND_OTHER_PROFILES, "");

        // The last rule line has no successor to flush it, so it is classified here before edges
        // are built.
        processPhase1();
        if (previousRLine != null) {
            processOneLiner(null);
        }
        // Edges need every node to exist already, because a line may reference a node defined
        // later in the input.
        processEdges();
        processOtherProfiles();
    }

    @Override
    protected Reader getReader() {
        return reader;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
    
    @Override
    protected void initParser() {
        currentNode = null;
        // Starts empty so that the first word yields a key with a leading space, matching the "
        // kind" keys under which the model stores master nodes.
        currentKind = "";
        currentMasterNode = null;
    }

    @Override
    protected void processBang() {
        if (currentNode != null) {
            currentNode.addContent("!");
        } else {
            logger.debug("BANG(orphan)");
            processOrphan("!");
        }
        // A bang closes the block, and clearing previousRLine keeps the block's rule line from
        // also being filed as a one-liner.
        currentMasterNode = null;
        currentNode = null;
        previousRLine = null;
    }

    @Override
    protected void processEOL() {
        if (currentNode != null) {
            currentNode.addContent("\n");
        } else if (currentMasterNode != null) {
            // A master kind with no following name word means a section that has only one
            // instance, so it is stored under an empty name, as getNode expects.
            currentNode = model.addNode(currentMasterNode.getKind(), "");
            logger.debug("NODE: " + currentNode);
        }
        currentKind = "";
    }

    @Override
    protected void processRLine(String line) {
        logger.debug("RLINE: " + line);
        // Must run before tokenizing, because it resets currentNode and currentMasterNode left
        // over from a previous one-liner before this line's words are read.
        processOneLiner(line);
        AosConfigParser parser = new AosConfigParser(new StringReader(line));
        while (true) {
            currentToken = parser.nextToken();
            if (currentToken.getKind() == AosConfigToken.WORD) {
                processWord();
            } else if (currentToken.getKind() == AosConfigToken.EOF) {
                break;
            } else if (line.startsWith("banner ")) {
                logger.debug("RLINE: banner: " + line);
            } else {
                throw new RuntimeException("default: [" + line + "] " + currentToken.getKind() + " "
                        + currentToken.getValue());
            }
        }
        parser.close();
    }

    private void processWord() {
        if (currentNode == null) {
            // Example: for "a b x", the key grows to " a", then " a b"; if " a b" is a master
            // kind, the word x then creates node (a b, x).
            currentKind += " " + currentToken.getValue();
            if (currentMasterNode == null) {
                currentMasterNode = model.getMasterNodeForKind(currentKind);
            } else {
                currentNode = model.addNode(currentMasterNode.getKind(), currentToken.getValue());
                logger.debug("NODE: " + currentNode);
            }
        } else {
            // Words after the node name are not part of the kind and are only logged.
            logger.warn("WARNING: current node exists! kind=" + currentKind +
                    ", currentNode=" + currentNode.getKind() + " " + currentNode.getName());
        }
    }

    @Override
    protected void processCLine(String line) {
        if (currentNode != null) {
            logger.debug("CLINE: " + line);
            currentNode.addContent(line);
        } else {
            logger.debug("CLINE(orphan): " + line);
            processOrphan(line);
        }
        // The rule line now has content, so it is a block header rather than a one-liner.
        previousRLine = null;
    }

    private void processEdges() {
        for(T node : model.getNodes()) {
            currentEdgeKey = "";
            currentEdgeMasterNode = null;
            // Content lines are stored with a leading space by the model and separated by "\n", so
            // each line tokenizes into words ending at an EOL.
            AosConfigParser parser = new AosConfigParser(new StringReader(node.getContent()));
            while (true) {
                currentToken = parser.nextToken();
                if (currentToken.getKind() == AosConfigToken.WORD) {
                    processEdge(node);
                } else if (currentToken.getKind() == AosConfigToken.EOL) {
                    currentEdgeKey = "";
                    currentEdgeMasterNode = null;
                } else if (currentToken.getKind() == AosConfigToken.BANG) {
                    // new node
                } else if (currentToken.getKind() == AosConfigToken.EOF) {
                    break;
                } else {
                    throw new RuntimeException("default: [" + node.getKind() + " " + node.getName() + "] " +
                            currentToken.getKind() + " " + currentToken.getValue());
                }
            }
            parser.close();
            processSpecial(node);
        }
    }

    private void processEdge(T sourceNode) {
        if (currentEdgeMasterNode == null) {
            currentEdgeKey += " " + currentToken.getValue();
            // The leading space from the concatenation is dropped for the lookup but kept in the
            // key passed to addEdge, so the label is " key target".
            currentEdgeMasterNode = model.getMasterNodeForEdgeKey(currentEdgeKey.substring(1));
        } else {
            for (T edgeMaster : currentEdgeMasterNode) {
                // Every remaining word on the line is tried as a target name for every master kind
                // registered under this key; names that resolve to no node are skipped.
                T targetNode = getTargetNode(edgeMaster.getKind(), currentToken.getValue());
                if (targetNode != null) {
                    logger.debug("EDGE FROM: " + sourceNode + " TO: " + targetNode);
                    model.addEdge(sourceNode, targetNode, currentEdgeKey);
                }
            }
        }
    }

    private T getTargetNode(String kind, String name) {
        T targetNode = model.getNode(kind, name);
        if (targetNode == null) {
            logger.warn("WARNING: no configuration found for: \"" + kind + " " + name + "\"");
            // The fallback scans all node keys, so a reference whose case differs from the
            // definition still links, with a warning.
            targetNode = model.getNodeCaseInsensitive(kind, name);
            if (targetNode != null) {
                logger.warn("WARNING: using configuration of: \"" + targetNode.getKind() + " " +
                        targetNode.getName() + "\" instead");
            }
        }
        return targetNode;
    }

    private void processSpecial(T sourceNode) {
        LineNumberReader reader;
        try {
            reader = new LineNumberReader(new StringReader(sourceNode.getContent()));
            String line;
            while ((line = reader.readLine()) != null) {
                processSpecialSetRole(sourceNode, line);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void processSpecialSetRole(T sourceNode, String line_) {
        String line = line_;
        // The whole line must match, including leading whitespace, so only indented content lines
        // of the form "set role ... set-value ..." are considered.
        if (line.matches("\\s+set\\s+role\\s+.+set-value\\s+.+")) {
            int setValueIndex = line.indexOf("set-value");
            if (setValueIndex == -1) {
                throw new RuntimeException("set-value: [" + line + "]");
            }
            line = line.substring(setValueIndex + "set-value".length()).trim();
            // One surrounding double quote is removed from each end so that a quoted role name
            // matches the user-role node's name.
            if (line.startsWith("\"")) {
                line = line.substring(1);
            }
            if (line.endsWith("\"")) {
                line = line.substring(0, line.length() - 1);
            }
            T targetNode = getTargetNode("user-role", line);
            if (targetNode != null) {
                logger.debug("[S] EDGE FROM: " + sourceNode + " TO: " + targetNode);
                model.addEdge(sourceNode, targetNode, "set role set-value");
            }
        }
    }

    private void processOneLiner(String line) {
        if (previousRLine != null) {
            logger.debug("one liner: [" + previousRLine + "]");
            currentMasterNode = null;
            currentNode = null;
            currentKind = "";
            String rline = previousRLine;
            // "no " is stripped only for choosing the category; the stored line keeps it.
            if (rline.startsWith("no ")) {
                rline = rline.substring(3);
            }
            // Version and "end" lines are dropped entirely rather than filed under misc.
            if (!previousRLine.startsWith("version ")) {
                if (!previousRLine.equals("end")) {
                    if (rline.startsWith("crypto")) {
                        addOtherConfig("crypto", previousRLine);
                    } else if (rline.startsWith("firewall")) {
                        addOtherConfig("firewall", previousRLine);
                    } else if (rline.startsWith("ip ")) {
                        addOtherConfig("ip", previousRLine);
                    } else if (rline.startsWith("logging")) {
                        addOtherConfig("logging", previousRLine);
                    } else if (rline.startsWith("netservice")) {
                        addOtherConfig("netservice", previousRLine);
                    } else if (rline.startsWith("snmp")) {
                        addOtherConfig("snmp", previousRLine);
                    } else if (rline.startsWith("vlan")) {
                        addOtherConfig("vlan", previousRLine);
                    } else {
                        addOtherConfig("misc", previousRLine);
                    }
                }
            }
        }
        // Stores the new line, or null at the final flush, as the next one-liner candidate.
        previousRLine = line;
    }

    private void addOtherConfig(String key, String line) {
        T node = otherConfigs.get(key);
        if (node == null) {
            node = model.addNode(KIND_OTHER_CONFIG + key, "");
            otherConfig.addEdgeTo(node, key);
            node.addEdgeFrom(otherConfig, key);
            otherConfigs.put(key, node);
        }
        node.addContent(line);
        node.addContent("\n");
    }

    private void processOrphan(String line) {
        // Without a preceding rule line, there is no kind to name the node, so the content is
        // dropped.
        if (previousRLine != null) { // Required
            // The whole previous rule line becomes the kind, and setting currentNode makes
            // following content lines append to this node instead of creating more orphans.
            currentNode = model.addNode(previousRLine, "");
            otherProfiles.addEdgeTo(currentNode, previousRLine);
            currentNode.addEdgeFrom(otherProfiles, previousRLine);
            logger.debug("NODE(orphan): " + currentNode);
            currentNode.addContent(line);
        }
        // else
        // empty lines, skip, do nothing
        // most likely between RLINE(s)/CLINE(s) and an orphan
    }

    /**
     * Process all _other_profiles.
     */
    @SuppressWarnings("unchecked")
    private void processOtherProfiles() {

        StringBuilder airgroup = new StringBuilder();
        T airgroupServices = null;
        T netdestinations = null;
        T cryptos = null;
        T uccs = null;

        for(AosConfigNode node : otherProfiles.getEdgesTo()) {
            // move airgroupservice/airgroupprofile, netdestination, crypto and ucc nodes under their own group node
            // collect airgroup* lines and move them from _other_profiles_ to _other_config_
            String kind = node.getKind();
            // These kinds are whole rule lines, so the prefix tests below match on the start of
            // the original line text.
            if (kind.matches("^airgroup .+able.*")) {
                airgroup.append(kind);
                airgroup.append("\n");
                node.removeEdgeFrom(otherProfiles);
                otherProfiles.removeEdgeTo(node);
                // Matching airgroup lines are removed from the model and kept only as text for a
                // single _other_config_airgroup node.
                model.removeNode((T)node);
            }
            // Each matching child is moved from _other_profiles_ to a group node created on first
            // use; the edges must be removed and added in both directions to keep the two nodes'
            // edge lists consistent.
            if (kind.startsWith("airgroupservice") || kind.startsWith("airgroupprofile")) {
                if (airgroupServices == null) {
                    airgroupServices = model.addNode("_airgroupservices", "");
                }
                node.removeEdgeFrom(otherProfiles);
                otherProfiles.removeEdgeTo(node);
                node.addEdgeFrom(airgroupServices, "airgroupservice");
                airgroupServices.addEdgeTo(node, "airgroupservice");
            }
            if (kind.startsWith("netdestination")) {
                if (netdestinations == null) {
                    netdestinations = model.addNode("_netdestinations", "");
                }
                node.removeEdgeFrom(otherProfiles);
                otherProfiles.removeEdgeTo(node);
                node.addEdgeFrom(netdestinations, "netdestination");
                netdestinations.addEdgeTo(node, "netdestination");
            }
            if (kind.startsWith("crypto")) {
                if (cryptos == null) {
                    cryptos = model.addNode("_crypto", "");
                }
                node.removeEdgeFrom(otherProfiles);
                otherProfiles.removeEdgeTo(node);
                node.addEdgeFrom(cryptos, "crypto");
                cryptos.addEdgeTo(node, "crypto");
            }
            if (kind.startsWith("ucc")) {
                if (uccs == null) {
                    uccs = model.addNode("_ucc", "");
                }
                node.removeEdgeFrom(otherProfiles);
                otherProfiles.removeEdgeTo(node);
                node.addEdgeFrom(uccs, "ucc");
                uccs.addEdgeTo(node, "ucc");
            }
        }
        // The airgroup node is created only when at least one line was collected, and it is
        // registered in otherConfigs like the one-liner categories.
        if (airgroup.length() > 0) {
            String key = "airgroup";
            T node = model.addNode(KIND_OTHER_CONFIG + key, "");
            otherConfig.addEdgeTo(node, key);
            node.addEdgeFrom(otherConfig, key);
            otherConfigs.put(key, node);
            node.addContent(airgroup.toString());
        }
    }
}
