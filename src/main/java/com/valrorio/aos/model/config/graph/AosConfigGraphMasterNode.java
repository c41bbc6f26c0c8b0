/*
 * Describes a kind of configuration graph node by its kind text, optional flag bits and the edge
 * key words tied to it.
 */
package com.valrorio.aos.model.config.graph;

public class AosConfigGraphMasterNode {

  private int flags = 0;
  public static int NO_IDENTIFIER_FOLLOWS = 1;

  private String kind;
  private String[] edgeKeys = new String[0];

  public AosConfigGraphMasterNode(String kind) {
    this.kind = kind;
    // Uses the last space-separated word of the kind as the only edge key, e.g. "router bgp" gives
    // "bgp".
    String[] words = kind.split(" ");
    edgeKeys = new String[1];
    edgeKeys[0] = words[words.length - 1];
  }

  public AosConfigGraphMasterNode(String kind, String... edgeKeys) {
    this.kind = kind;
    // A null array keeps the empty default; the given array is stored as is, not copied.
    if (edgeKeys != null) {
      this.edgeKeys = edgeKeys;
    }
  }

  public AosConfigGraphMasterNode(int flags, String kind, String... edgeKeys) {
    this.flags = flags;
    this.kind = kind;
    if (edgeKeys != null) {
      this.edgeKeys = edgeKeys;
    }
  }

  public int getFlags() {
    return flags;
  }

  public String getKind() {
    return kind;
  }

  public String[] getEdgeKeys() {
    return edgeKeys;
  }

}
