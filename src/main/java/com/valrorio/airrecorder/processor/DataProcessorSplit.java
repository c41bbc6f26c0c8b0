/*
 * Adds one new column per named group of a regex and fills it, row by row, from the selected
 * column's value. setArguments compiles the pattern and reads its group names through reflection,
 * refusing patterns without named groups. process then appends, to a copy of each row, each
 * group's text, or "" when the whole value does not match or the group took no part.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorSplit extends DataProcessorWithArguments
{
    private static final Logger logger = LoggerFactory.getLogger(DataProcessorSplit.class);

    protected Pattern pattern;
    /**
     * Group names as read from the pattern's map; process uses this one list for both headers and
     * row values, which keeps the two aligned.
     */
    protected List<String> namedGroups;

    @Override
    public DataSourceValues process(DataSourceValues values)
    {
        DataSourceValues newValues = values.cloneWithoutData();
        for (String namedGroup : namedGroups)
            newValues.addHeader(namedGroup);
        int c = values.getSelectedColumnId();
        for (int r = 0; r < values.getRowCount(); r++) {
            // Copied so the new cells go after the row's existing columns.
            List<String> newRowValues = new LinkedList<String>(values.getValuesAtRow(r));
            String value = newRowValues.get(c);
            logger.debug("split value: [{}]", value);
            logger.debug("split pattern: [{}]", pattern);
            Matcher matcher = pattern.matcher(value);
            // matches() needs the whole value to match, not a part of it: pattern
            // "(?<h>\d+):(?<m>\d+)" turns "12:30" into new cells "12" and "30", but "at 12:30"
            // gives "" and "".
            boolean matched = matcher.matches();
            for (String namedGroup : namedGroups) {
                if (matched) {
                    String groupValue = matcher.group(namedGroup);
                    logger.debug("split match: [{}] = [{}]", namedGroup, groupValue);
                    // A group in an unused alternative or optional part gives null; it becomes an
                    // empty cell, so every row gets the same number of new columns.
                    if (groupValue == null)
                        groupValue = "";
                    newRowValues.add(groupValue);
                }
                else {
                    logger.debug("split match: no");
                    newRowValues.add("");
                }
            }
            newValues.addRow(newRowValues);
        }
        return newValues;
    }

    @Override
    public void setArguments(List<String> arguments)
    {
        super.setArguments(arguments);
        // Only the first argument is read; any further arguments are ignored.
        if (arguments.get(0).length() == 0)
            throw new RuntimeException("Expecting non-empty argument #1");
        pattern = Pattern.compile(arguments.get(0));

        // XXX Hack: using Reflection to access Pattern object's non-public Map<String,Integer> namedGroups() method
        try {
            @SuppressWarnings("unchecked")
            Method namedGroupsMethod = Pattern.class.getDeclaredMethod("namedGroups");
            namedGroupsMethod.setAccessible(true);
            Map<String,Integer> _namedGroups = (Map<String,Integer>) namedGroupsMethod.invoke(pattern);
            if (_namedGroups == null)
                throw new RuntimeException(".split() not supported!");
            if (_namedGroups.size() == 0)
                throw new RuntimeException(".split() requires at least one named group!");
            // Names come in the map's keySet order, which is not sorted here, so the new columns
            // need not follow the groups' order in the pattern.
            namedGroups = new ArrayList<String>(_namedGroups.size());
            for (String namedGroup : _namedGroups.keySet())
                namedGroups.add(namedGroup);
            logger.debug("split namedGroups: [{}]", namedGroups);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(".split() not supported!, " + e.getMessage());
        }
        catch (SecurityException e) {
            throw new RuntimeException(".split() not supported!, " + e.getMessage());
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(".split() not supported!, " + e.getMessage());
        }
        catch (IllegalArgumentException e) {
            throw new RuntimeException(".split() not supported!, " + e.getMessage());
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(".split() not supported!, " + e.getMessage());
        }
    }

    public String toString()
    {
        return ".split(" + arguments.get(0) + ")";
    }
}
