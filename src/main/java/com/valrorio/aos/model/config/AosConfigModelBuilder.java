/*
 * Runs a line-by-line pass over configuration text and leaves the handling of each line to a
 * subclass. processPhase1 calls initParser once, then reads the subclass reader and routes each
 * line to processRLine for top-level lines, processCLine for indented or banner lines or
 * processBang for bang lines, following each line after the start with processEOL. Lines before
 * the version line are skipped, reading stops at a line equal to end, and banner text passes
 * through until a bang line closes it.
 */
package com.valrorio.aos.model.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

import org.slf4j.Logger;

public abstract class AosConfigModelBuilder {

  public static final String EOL = "\n";
  public static final String BANG = "!";
  public static final String SPACE = " ";

  public static final String CONFIG_BEGIN = "version ";
  public static final String CONFIG_END = "end";
  public static final String CONFIG_BANNER = "banner ";
  public static final String CONFIG_COMMENT = "#";

  public abstract void build();

  protected abstract void initParser();

  protected abstract void processRLine(String line);

  protected abstract void processCLine(String line);

  protected abstract void processBang();

  protected abstract void processEOL();

  protected abstract Reader getReader();

  protected abstract Logger getLogger();

  protected void processPhase1() {
    Logger logger = getLogger();

    // skipLine stays true until the version line is seen, banner is true from a banner line until
    // the next bang line, and bannerEndChar holds the banner delimiter while it is still expected.
    boolean banner = false;
    String bannerEndChar = null;
    boolean skipLine = true;
    String line;

    initParser();

    try (LineNumberReader lineNumberReader = new LineNumberReader(getReader())) {
      while ((line = lineNumberReader.readLine()) != null) {
        // skip read until CONFIG_BEGIN at start of line
        if (skipLine && line.startsWith(CONFIG_BEGIN)) {
          logger.debug("PROCESSING: (begin): " + lineNumberReader.getLineNumber() + " " + line);
          processRLine(line);
          processEOL();
          skipLine = false;
          continue;
        }
        // stop processing at CONFIG_END at start of line
        if (!skipLine && !banner && line.equals(CONFIG_END)) {
          logger.debug("PROCESSING: (end): " + lineNumberReader.getLineNumber() + " " + line);
          skipLine = true;
          break;
        }

        if (!skipLine && !banner && line.startsWith(CONFIG_BANNER)) {
          logger.debug("PROCESSING: (banner): " + lineNumberReader.getLineNumber() + " " + line);
          // Strips the leading keywords to get the delimiter, e.g. "banner motd #" gives "#"; a
          // banner line of another form keeps its full text.
          bannerEndChar = line.replaceAll("banner +motd +", "");
          processRLine(line);
          processEOL();
          banner = true;
          continue;
        }

        // ignore any lines before the configuration begins
        if (skipLine) {
          logger.debug("SKIPPING: " + lineNumberReader.getLineNumber() + " " + line);
          continue;
        }

        if (banner) {
          logger.debug("BANNER: " + lineNumberReader.getLineNumber() + " " + line);
          // After the delimiter line bannerEndChar is cleared but banner stays true, so later
          // lines remain content until one starts with a bang.
          if (bannerEndChar != null && line.equals(bannerEndChar)) {
            processCLine(line);
            bannerEndChar = null;
          } else if (line.startsWith(BANG)) {
            processBang();
            banner = false;
          } else {
            processCLine(line);
          }
          processEOL();
          continue;
        }

        logger.debug("PROCESSING: " + lineNumberReader.getLineNumber() + " " + line);
        // Blank lines and lines starting with # lead only to processEOL.
        if (line.trim().length() != 0 && !line.startsWith(CONFIG_COMMENT)) {
          if (line.startsWith(BANG)) {
            processBang();
          } else if (line.matches("^\\s+.+")) {
            // indented line
            processCLine(line);
          } else {
            processRLine(line);
          }
        }

        processEOL();
      }
    } catch (FileNotFoundException fnne) {
      throw new RuntimeException(fnne);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

}
