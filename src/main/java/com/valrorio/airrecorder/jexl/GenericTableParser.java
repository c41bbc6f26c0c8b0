package com.valrorio.airrecorder.jexl;

/**
 * Declare JEXL parser implementation for generic table
 *
 */
public class GenericTableParser extends com.valrorio.aos.cli.parser.GenericTableParser {
    /**
     * Construct JEXL generic table parser
     *
     * @param source source result data
     * @param splitRegex split regex
     * @param headerOffset header line offset
     * @param dataOffset data line offset
     */
    public GenericTableParser(String source, String splitRegex, int headerOffset, int dataOffset) {
        // Adds no behavior. All parsing comes from the base class, which receives the same four
        // arguments unchanged.
        super(source, splitRegex, headerOffset, dataOffset);
    }
}
