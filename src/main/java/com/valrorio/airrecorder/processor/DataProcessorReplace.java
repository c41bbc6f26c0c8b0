/*
 * Applies a regex replace-all to the selected column of every row, leaving other columns as they
 * are, with the pattern and replacement taken from its two arguments.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProcessorReplace extends DataProcessorWithArguments
{
    protected Pattern pattern;
    protected String replacement;

    @Override
    public DataSourceValues process(DataSourceValues values)
    {
        DataSourceValues newValues = values.cloneWithoutData();
        int c = values.getSelectedColumnId();
        for (int r = 0; r < values.getRowCount(); r++) {
            List<String> newRowValues = new LinkedList<String>(values.getValuesAtRow(r));
            String value = newRowValues.get(c);
            Matcher matcher = pattern.matcher(value);
            // The replacement uses Matcher syntax, so "$1" inserts group 1: pattern "(\d+)s" with
            // replacement "$1" turns "30s" into "30", and a literal $ or backslash must be
            // escaped.
            newRowValues.set(c, matcher.replaceAll(replacement));
            newValues.addRow(newRowValues);
        }
        return newValues;
    }

    @Override
    public void setArguments(List<String> arguments)
    {
        super.setArguments(arguments);
        if (arguments.size() != 2)
            throw new RuntimeException("Expecting two arguments");
        // An empty pattern is refused; an empty replacement is allowed and deletes each match.
        if (arguments.get(0).length() == 0)
            throw new RuntimeException("Expecting non-empty argument #1");
        pattern = Pattern.compile(arguments.get(0));
        replacement = arguments.get(1);
    }

    public String toString()
    {
        return ".replace(" + arguments.get(0) + "," + arguments.get(1) + ")";
    }
}
