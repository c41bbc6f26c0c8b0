/*
 * Keeps only the first row for each distinct value of the selected column, in input order.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.Variable;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Return set of unique lines in selected column 
 *
 */
public class DataProcessorUniq implements VariableDataProcessor
{
    private static final Logger logger = LoggerFactory.getLogger(DataProcessorUniq.class);

    public DataProcessorUniq()
    {
    }

    @Override
    public DataSourceValues process(DataSourceValues values)
    {
        DataSourceValues newValues = values.cloneWithoutData();
        // Values already seen go in this set: for selected values a, b, a, c, rows 0, 1 and 3 are
        // kept and row 2 is dropped along with its other columns.
        Set<String> uniq = new HashSet<String>();
        for (int r = 0; r < values.getRowCount(); r++) {
            String value = values.getSelectedColumnValueAtRow(r);
            if (!uniq.contains(value)) {
                uniq.add(value);
                newValues.addRow(values, r);
            }
        }
        return newValues;
    }

    public String toString()
    {
        return ".uniq()";
    }

    /**
     * Uses no variable, so the parser's call does nothing.
     */
    @Override
    public void setVariable(Variable variable)
    {
    }
}
