/*
 * Holds one lexical token from the parser: a kind code, an optional text value and a flag marking
 * quoted strings.
 */
package com.valrorio.aos.config.parser;

import java.io.StreamTokenizer;

public class AosConfigToken {

  public static final int EOF = StreamTokenizer.TT_EOF;
  public static final int EOL = StreamTokenizer.TT_EOL;
  public static final int WORD = StreamTokenizer.TT_WORD;
  public static final int BANG = '!';
  /**
   * Integer.MIN_VALUE cannot match any character code or the negative StreamTokenizer constants,
   * so SKIP never collides with another kind.
   */
  public static final int SKIP = Integer.MIN_VALUE;

  private int kind;
  private String value;
  private boolean isStringLiteral = false;

  public int getKind() {
    return kind;
  }

  public void setKind(int kind) {
    this.kind = kind;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public boolean isStringLiteral() {
    return isStringLiteral;
  }

  public void setStringLiteral() {
    isStringLiteral = true;
  }

  @Override
  public String toString() {
    return "TOKEN: " + kind + ", " + value + ", " + isStringLiteral;
  }
}
