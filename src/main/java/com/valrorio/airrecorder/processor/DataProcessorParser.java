/*
 * Turns a chain of processor calls such as .select("name").upper() into processors added to a
 * Variable in the order they appear, and returns the text it could not consume. parse keeps trying
 * every known keyword against the start of the remaining text. A no-argument keyword adds a
 * processor and drops the keyword. A keyword ending in '(' hands the rest to parseArguments, which
 * reads quoted arguments up to ')' with a StreamTokenizer, creates the processor class
 * reflectively and returns the text after ')'.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.Variable;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorParser
{
    private static final Logger logger = LoggerFactory.getLogger(DataProcessorParser.class);
    /** A backslash that is not the tokenizer's escape \\ or \": doubled before, undone after. */
    private static final Pattern LONE_BACKSLASH = Pattern.compile("\\\\(?![\\\\\"])");

    /**
     * Each pass tries the keywords in the fixed order below, each only at the start of the text,
     * so several can match in one pass. For .upper().lower() the first pass consumes both, and the
     * second pass, finding nothing, ends the loop. Returns "" when the whole chain was consumed,
     * otherwise the text no pass could consume.
     */
    public static String parse(String text, Variable variable)
    {
        while (true) {
            int len = text.length();
            logger.debug("input text: [{}]", text);
            text = processKeywordWithNoArguments(text, ".upper()", variable, new DataProcessorUpper());
            text = processKeywordWithNoArguments(text, ".lower()", variable, new DataProcessorLower());
            text = processKeywordWithNoArguments(text, ".droplast()", variable, new DataProcessorDropLast());
            text = processKeywordWithArguments(text, ".include(", variable, DataProcessorInclude.class);
            text = processKeywordWithArguments(text, ".exclude(", variable, DataProcessorExclude.class);
            text = processKeywordWithArguments(text, ".match(", variable, DataProcessorMatch.class);
            text = processKeywordWithArguments(text, ".differ(", variable, DataProcessorDiffer.class);
            text = processKeywordWithArguments(text, ".replace(", variable, DataProcessorReplace.class);
            text = processKeywordWithArguments(text, ".select(", variable, DataProcessorSelect.class);
            text = processKeywordWithNoArguments(text, ".uniq()", variable, new DataProcessorUniq());
            text = processKeywordWithArguments(text, ".split(", variable, DataProcessorSplit.class);
            text = processKeywordWithArguments(text, ".appendv(", variable, DataProcessorAppendv.class);
            text = processKeywordWithArguments(text, ".importf(", variable, DataProcessorImportf.class);
            text = processKeywordWithArguments(text, ".includev(", variable, DataProcessorIncludev.class);
            text = processKeywordWithArguments(text, ".excludev(", variable, DataProcessorExcludev.class);
            text = processKeywordWithArguments(text, ".gsmlookup(", variable, DataProcessorGsmLookupChannel.class);
            logger.debug("output text: [{}]", text);

            // Every match removes at least its keyword, so an unchanged length means nothing
            // matched in this pass and further passes would change nothing.
            if (text.length() == len)
                break;
        }
        return text;
    }

    /**
     * Adds the processor only when the text starts with the keyword; the caller passes a new
     * instance each time, and an unmatched one is dropped.
     */
    private static String processKeywordWithNoArguments(String text, String keyword, Variable variable, VariableDataProcessor dataProcessor)
    {
        logger.debug("noargs: keyword: [{}]", keyword);
        if (text.startsWith(keyword)) {
            dataProcessor.setVariable(variable);
            variable.addDataProcessor(dataProcessor);
            text = text.substring(keyword.length());
            logger.debug("added dataProcessor: [{}]", dataProcessor.toString());
        }
        return text;
    }

    private static String processKeywordWithArguments(String text, String keyword, Variable variable, Class<? extends DataProcessorWithArguments> clazz)
    {
        logger.debug("withargs: keyword: [{}]", keyword);
        // The extra character is required, so a bare ".select(" at the very end is left in the
        // text unparsed.
        if (text.startsWith(keyword) && text.length() >= keyword.length()+1) {
            text = parseArguments(text.substring(keyword.length()), variable, clazz);
            logger.debug("text after: [{}]", text);
        }
        return text;
    }

    /**
     * The text here starts just after the keyword's '('. If any token other than a double-quoted
     * string, a comma or ')' comes first, including end of input, no processor is added and this
     * text is returned as given.
     */
    private static String parseArguments(String text, Variable variable, Class<? extends DataProcessorWithArguments> clazz)
    {
        logger.debug("parse arguments: [{}]", text);

        // By default the tokenizer returns quoted strings as '"' tokens with their text in sval.
        // Commas are skipped, so `"a""b"` also gives two arguments, and "()" gives none. It reads
        // backslash escapes in quoted strings; \\ and \" stay escapes, and any other backslash,
        // as in the regex \d, is doubled so that it reaches sval unchanged.
        String escaped = LONE_BACKSLASH.matcher(text).replaceAll("\\\\\\\\");
        StringReader sr = new StringReader(escaped);
        StreamTokenizer st = new StreamTokenizer(sr);
        List<String> arguments = new LinkedList<String>();
        try {
            while (true) {
                int nextToken = st.nextToken();
                if (nextToken == '"') {
                    arguments.add(st.sval);
                    logger.debug("adding argument: [{}]", st.sval);
                }
                else if (nextToken == ',') {
                }
                else if (nextToken == ')') {
                    logger.debug("end of arguments");
                    // The tokenizer has read nothing past ')', so the reader holds exactly the
                    // tail. For `"a")rest` the length is 8 and 4 chars are skipped, so
                    // substring(4) is "rest"; the tail's doubled backslashes are undone.
                    int skipped = (int) sr.skip(escaped.length());
                    text = LONE_BACKSLASH.matcher(escaped.substring(escaped.length()-skipped)).replaceAll("");
                    break;
                }
                else {
                    // Unquoted words, numbers, single-quoted strings and TT_EOF (no closing ')')
                    // all end up here.
                    logger.debug("unknown token: [{}]", nextToken);
                    sr.close();
                    return text;
                }
            }
        }
        catch (IOException e) {
            sr.close();
            return text;
        }
        sr.close();

        try {
            // newInstance needs a no-argument constructor on clazz. setArguments runs before the
            // processor is attached, so a subclass that rejects its arguments by throwing sends
            // the RuntimeException out of parse, and nothing is added to the variable.
            DataProcessorWithArguments dataProcessor = clazz.newInstance();
            dataProcessor.setArguments(arguments);
            dataProcessor.setVariable(variable);
            variable.addDataProcessor(dataProcessor);
            logger.debug("added dataProcessor: [{}]", dataProcessor.toString());
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        return text;
    }
}
