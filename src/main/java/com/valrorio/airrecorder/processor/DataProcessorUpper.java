/*
 * Upper-cases the selected column of every row and leaves the other columns as they are.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.Variable;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * to UPPERCASE
 *
 */
public class DataProcessorUpper implements VariableDataProcessor
{
    private static final Logger logger = LoggerFactory.getLogger(DataProcessorUpper.class);

    public DataProcessorUpper()
    {
    }

    @Override
    public DataSourceValues process(DataSourceValues values)
    {
        DataSourceValues newValues = values.cloneWithoutData();
        int c = values.getSelectedColumnId();
        for (int r = 0; r < values.getRowCount(); r++) {
            List<String> newRowValues = new LinkedList<String>(values.getValuesAtRow(r));
            // toUpperCase() without a Locale follows the JVM default locale, so the same text can
            // convert differently on machines set to different languages.
            newRowValues.set(c, newRowValues.get(c).toUpperCase());
            newValues.addRow(newRowValues);
        }
        return newValues;
    }

    public String toString()
    {
        return ".upper()";
    }

    /**
     * Uses no variable; the parser still calls this, so it does nothing.
     */
    @Override
    public void setVariable(Variable variable)
    {
    }
}
