/*
 * Turns parsed CLI output into a key-to-value map. The constructor runs the parser, then takes
 * column 0 of every row on every page as the key and column 1 as the value, both trimmed.
 */
package com.valrorio.airrecorder.jexl;

import com.valrorio.aos.cli.parser.AbstractParser;
import com.valrorio.aos.cli.parser.Page;
import com.valrorio.aos.cli.parser.Row;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declare CLI result data for parameter value format
 *
 */
public class ParameterValueData {
    private static final Logger logger = LoggerFactory.getLogger(ParameterValueData.class);
    private Map<String, String> parameterValueList;

    public ParameterValueData(AbstractParser parser) {
        parser.process();
        parameterValueList = new HashMap<String, String>();
        for (Page page : parser.getTable().getPages()) {
            for (Row row : page.getRows()) {
                // A repeated key keeps the value from its last row, because put replaces the
                // earlier value. For example, rows with key mtu and values 1500 then 9000 leave
                // mtu=9000.
                parameterValueList.put(row.getColumnContent(0).trim(),
                        row.getColumnContent(1).trim());
            }
        }
        logger.debug("data rows: [{}]", parameterValueList.size());
        // The guard skips the per-entry loop unless debug logging is on.
        if (logger.isDebugEnabled()) {
            for (String key : parameterValueList.keySet()) {
                logger.debug("\t: [{}]=[{}]", key, parameterValueList.get(key));
            }
            logger.debug("---");
        }
    }

    public Map<String, String> getData() {
        return parameterValueList;
    }
}
