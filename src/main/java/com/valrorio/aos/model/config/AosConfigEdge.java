/*
 * An edge holding a label and its from and to nodes; all three are final, set only by the
 * constructor, and none is checked for null.
 */
package com.valrorio.aos.model.config;

/**
 * A labelled edge between two configuration nodes.
 */
public class AosConfigEdge {

  private final String label;
  private final AosConfigNode from;
  private final AosConfigNode to;

  public AosConfigEdge(String label, AosConfigNode from, AosConfigNode to) {
    this.label = label;
    this.from = from;
    this.to = to;
  }

  public String getLabel() {
    return label;
  }

  public AosConfigNode getFrom() {
    return from;
  }

  public AosConfigNode getTo() {
    return to;
  }
}
