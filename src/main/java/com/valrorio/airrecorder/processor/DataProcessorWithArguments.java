/*
 * Holds the parsed argument list and the variable the parser passes in, for processors that take
 * arguments.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.Variable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataProcessorWithArguments implements VariableDataProcessor
{
    private static final Logger logger = LoggerFactory.getLogger(DataProcessorWithArguments.class);

    protected List<String> arguments;
    protected Variable variable;

    /**
     * Stores the list itself; subclasses call this before validating, so the list is set even when
     * they then throw.
     */
    public void setArguments(List<String> arguments)
    {
        this.arguments = arguments;
    }

    @Override
    public void setVariable(Variable variable)
    {
        this.variable = variable;
    }
}
