package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.Variable;

/**
 * This interface operates on DataSourceValues using optional parameters 
 *
 */
public interface VariableDataProcessor
{
    /**
     * Returns the processed values. The implementations shown build a new instance and leave the
     * input unchanged.
     */
    public DataSourceValues process(DataSourceValues values);
    public void setVariable(Variable variable);
}
