/*
 * Splits configuration text from a reader into AosConfigToken objects, one per nextToken call. The
 * constructor sets up a StreamTokenizer so that most printable ASCII symbols belong to words,
 * space, tab and comma separate words, double quotes delimit strings and line ends are reported.
 * nextToken then maps each raw tokenizer result to a token kind.
 */
package com.valrorio.aos.config.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AosConfigParser {

  private static final Logger logger = LoggerFactory.getLogger(AosConfigParser.class);

  private Reader reader;
  private StreamTokenizer streamTokenizer;

  public AosConfigParser(Reader reader) {
    this.reader = reader;
    initStreamTokenizer(reader);
  }

  /**
   * Always returns a new token, so callers loop until the kind is EOF; I/O failures are rethrown
   * unchecked.
   */
  public AosConfigToken nextToken() {
    AosConfigToken token = new AosConfigToken();
    int streamToken;
    try {
      streamToken = streamTokenizer.nextToken();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    if (streamToken == StreamTokenizer.TT_EOF) {
      token.setKind(AosConfigToken.EOF);
    } else if (streamToken == StreamTokenizer.TT_EOL) {
      token.setKind(AosConfigToken.EOL);
    } else if (streamToken == StreamTokenizer.TT_NUMBER) {
      // never happen because numbers are parsed as words
      throw new RuntimeException("Not expecting TT_NUMBER");
    } else if (streamToken == StreamTokenizer.TT_WORD) {
      // Only a standalone bang is BANG; since '!' is a word character, "!x" becomes one WORD with
      // value "!x".
      if (streamTokenizer.sval.equals("!")) {
        token.setKind(AosConfigToken.BANG);
      } else {
        token.setKind(AosConfigToken.WORD);
        token.setValue(streamTokenizer.sval);
      }
    } else if (streamToken == '\r') { // Windows \r
      token.setKind(AosConfigToken.SKIP);
    } else if (streamToken == '"') {
      token.setKind(AosConfigToken.WORD);
      token.setValue(streamTokenizer.sval);
      token.setStringLiteral();
    } else {
      logger.error("Not expecting TT_OTHER: " + streamToken);
    }
    logger.debug("TOKEN: " + token.toString());
    return token;
  }

  /**
   * Releases the reader that the tokenizer reads from; a failure to close is ignored.
   */
  public void close() {
    try {
      reader.close();
    } catch (IOException ignore) {
    }
  }

  private void initStreamTokenizer(Reader reader) {
    streamTokenizer = new StreamTokenizer(reader);
    streamTokenizer.resetSyntax(); // remove default word chars and comment chars
    streamTokenizer.eolIsSignificant(true); // nextToken returns EOL
    streamTokenizer.slashSlashComments(false); // disable // comment support
    streamTokenizer.slashStarComments(false); // disable /* comment support
    streamTokenizer.whitespaceChars(32, 32); // SPACE as white space
    streamTokenizer.whitespaceChars(9, 9); // TAB as white space
    // So "a,b" yields the two words a and b.
    streamTokenizer.whitespaceChars(',', ','); // , as white space
    streamTokenizer.wordChars('A', 'Z');
    streamTokenizer.wordChars('a', 'z');
    streamTokenizer.wordChars('0', '9');
    streamTokenizer.wordChars(160, 255);
    streamTokenizer.wordChars('#', '#');
    streamTokenizer.wordChars('$', '$');
    streamTokenizer.wordChars('%', '%');
    streamTokenizer.wordChars('&', '&');
    streamTokenizer.wordChars('\'', '\'');
    streamTokenizer.wordChars('(', '(');
    streamTokenizer.wordChars(')', ')');
    streamTokenizer.wordChars('*', '*');
    streamTokenizer.wordChars('+', '+');
    streamTokenizer.wordChars('-', '-');
    streamTokenizer.wordChars('.', '.');
    streamTokenizer.wordChars('/', '/');
    streamTokenizer.wordChars(':', ':');
    streamTokenizer.wordChars(';', ';');
    streamTokenizer.wordChars('<', '<');
    streamTokenizer.wordChars('=', '=');
    streamTokenizer.wordChars('>', '>');
    streamTokenizer.wordChars('?', '?');
    streamTokenizer.wordChars('@', '@');
    streamTokenizer.wordChars('[', '[');
    streamTokenizer.wordChars('\\', '\\');
    streamTokenizer.wordChars(']', ']');
    streamTokenizer.wordChars('^', '^');
    streamTokenizer.wordChars('_', '_');
    streamTokenizer.wordChars('`', '`');
    streamTokenizer.wordChars('{', '{');
    streamTokenizer.wordChars('\u007C', '\u007C'); // | should be in the word
    streamTokenizer.wordChars('}', '}');
    streamTokenizer.wordChars('~', '~');
    // comments are prefixed by line starting by !  only
    streamTokenizer.quoteChar('"');
    streamTokenizer.wordChars('!', '!'); // treat comment as word
  }
}
