package com.valrorio.airrecorder.jexl;

/**
 * Declare JEXL options implementation
 *
 */
public class TableOptions extends com.valrorio.aos.cli.parser.TableOptions {
    /**
     * Construct JEXL options implementation
     *
     * @param parser parser
     */
    public TableOptions(String parser) {
        // The parser string is passed unchanged to the base options class.
        super(parser);
    }
}
