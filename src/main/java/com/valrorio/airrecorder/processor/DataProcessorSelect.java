/*
 * Switches the selected column to the one named by its single argument and keeps all rows
 * unchanged.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorSelect extends DataProcessorWithArguments
{
    private static final Logger logger = LoggerFactory.getLogger(DataProcessorSelect.class);

    protected String column;

    @Override
    public void setArguments(List<String> arguments)
    {
        super.setArguments(arguments);
        if (arguments.size() != 1)
            throw new RuntimeException("Expecting one argument");
        if (arguments.get(0).length() == 0)
            throw new RuntimeException("Expecting non-empty argument");
        // Checked when the parser calls setArguments, so a bad .select() fails before any data is
        // processed.
        this.column = arguments.get(0);
    }

    @Override
    public DataSourceValues process(DataSourceValues values)
    {
        // The rows are kept, not rebuilt as in cloneWithoutData; only the selection is set on the
        // copy.
        DataSourceValues newValues = values.cloneWithData();
        logger.debug("select: [{}]", column);
        newValues.setSelectedColumn(column);
        return newValues;
    }

    public String toString()
    {
        return ".select(" + arguments.get(0) + ")";
    }
}
