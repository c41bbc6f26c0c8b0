/*
 * A configuration node of some kind and name that accumulates text content and links to other
 * nodes through labelled edges, kept in two maps keyed by the neighbour node. The class does not
 * override equals or hashCode, so keys compare by identity unless a subclass does.
 */
package com.valrorio.aos.model.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AosConfigNode {

  protected String kind;
  protected String name;
  protected String content = "";
  protected Map<AosConfigNode, String> edgesTo = new HashMap<AosConfigNode, String>();
  protected Map<AosConfigNode, String> edgesFrom = new HashMap<AosConfigNode, String>();

  public AosConfigNode(String kind, String name) {
    super();
    this.kind = kind;
    this.name = name;
  }

  public String getKind() {
    return kind;
  }

  public String getName() {
    return name;
  }

  public String getContent() {
    return content;
  }

  /**
   * A lone newline is dropped while content is still empty, so adding "\n" then "ip x" leaves "ip
   * x".
   */
  public void addContent(String content) {
    if (this.content.equals("") && content.equals("\n")) {
    } else {
      this.content += content;
    }
  }

  @Override
  public String toString() {
    String returnedName = "";
    if (kind != null) {
      returnedName += kind;
    }
    if (name != null) {
      returnedName += " " + name;
    }
    return returnedName;
  }

  /**
   * E.g. kind "interface", name "eth0", content "ip x" gives "interface eth0\nip x\n"; with empty
   * content only the header and one newline are returned.
   */
  public String asText() {
    String returnedText = toString();
    returnedText += "\n";
    if (!content.equals("")) {
      returnedText += content;
      returnedText += "\n";
    }
    return returnedText;
  }

  public List<? extends AosConfigNode> getEdgesTo() {
    return new ArrayList<AosConfigNode>(edgesTo.keySet());
  }

  /**
   * Updates only this node's outgoing map; a repeated target replaces its label, and the target's
   * incoming map is not touched.
   */
  public void addEdgeTo(AosConfigNode to, String edgeLabel) {
    edgesTo.put(to, edgeLabel);
  }

  public void removeEdgeTo(AosConfigNode to) {
    edgesTo.remove(to);
  }

  public List<? extends AosConfigNode> getEdgesFrom() {
    return new ArrayList<AosConfigNode>(edgesFrom.keySet());
  }

  public void addEdgeFrom(AosConfigNode from, String edgeLabel) {
    edgesFrom.put(from, edgeLabel);
  }

  public void removeEdgeFrom(AosConfigNode from) {
    edgesFrom.remove(from);
  }

  /**
   * Looks only at outgoing edges and returns null when there is no edge to that node.
   */
  public String getEdgeLabel(AosConfigNode to) {
    return edgesTo.get(to);
  }

}
