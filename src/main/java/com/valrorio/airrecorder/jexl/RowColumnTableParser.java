package com.valrorio.airrecorder.jexl;

/**
 * Declare JEXL parser implementation for row column table
 *
 */
public class RowColumnTableParser extends com.valrorio.aos.cli.parser.RowColumnTableParser {
    /**
     * Construct JEXL row column table parser
     *
     * @param source source result data
     * @param marker marker
     */
    public RowColumnTableParser(String source, String marker) {
        // Adds no behavior. Both constructors pass their arguments straight to the base parser.
        super(source, marker);
    }

    /**
     * Construct JEXL row column table parser
     *
     * @param source source result data
     * @param marker marker
     * @param tableOptions options
     */
    public RowColumnTableParser(String source, String marker, TableOptions tableOptions) {
        // The jexl TableOptions subclass is accepted wherever the base constructor expects its own
        // options type.
        super(source, marker, tableOptions);
    }
}
