/*
 * Registry shared by the variable machinery. It holds data sources under their keyFor key, the
 * variables in a list whose position is their id, and named variable options loaded from
 * system-voptions.json at construction. addVariable decides whether the ttl belongs to the data
 * source or to the Variable. addVariableDataSource reuses a cached source or creates one whose
 * class is chosen by the query text.
 */
package com.valrorio.airrecorder;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableManager {
	
	public static final String NAMED_VARIABLE_PREFIX = "@";
	
	private static final Logger logger = LoggerFactory.getLogger(VariableManager.class);
	
	private PrintStream printStream;
	private Map<String, VariableDataSource> dataSources = new HashMap<String, VariableDataSource>();
	private List<Variable> variables = new LinkedList<Variable>();
	/**
	 * Static, so the setting is shared by every manager instance.
	 */
	private static boolean printVariableValues = false;
	private Map<String, VariableOptions> variableOptions = new HashMap<>();

	public VariableManager(PrintStream printStream) {
		this.printStream = printStream;
		
		// Loading throws IllegalArgumentException if the resource defines a name twice, which
		// aborts construction.
		InputStream is = AirRecorder.class.getResourceAsStream("/system-voptions.json");
		VariableOptions.loadVariableOptions(this, is);				
	}
	
	public PrintStream getPrintStream ()
	{
		return printStream;
	}
	
	public Variable addVariable(String query, String marker, String column, int ttl, String voname, ProcessorManager processorManager) 
	{
		// Named queries starting with "@" give the source ttl -1 and keep the requested ttl on the
		// Variable. Other queries do the reverse. "@foo" with ttl 60 gives a source keyed with -1
		// and a Variable with rttl 60.
		int rttl = ttl;
		if (query.startsWith(NAMED_VARIABLE_PREFIX)) {
			ttl = -1;
		}
		else {
			rttl = -1;
		}
		
		VariableDataSource dataSource = addVariableDataSource(query, marker, column, ttl, voname, processorManager);
		Variable variable = new Variable(this, dataSource, null, rttl);
		// The id is the position in this list. getVariableId finds it with indexOf, which compares
		// by equals.
		variables.add(variable);
		logger.debug("Adding new variable: [{}]", getVariableId(variable));
		
		return variable;
	}
	
	public VariableDataSource addVariableDataSource(String query, String marker, String column, int ttl, String voname, ProcessorManager processorManager) 
	{
		// The key uses the requested ttl. A "show clock" source is built with ttl 0 but stored
		// under that key, so it refetches on every read.
		String key = VariableDataSource.keyFor(query, marker, column, ttl, voname);
		VariableDataSource dataSource = dataSources.get(key);
		if (dataSource == null) {
			if (query.equals("show clock")) {
				// clock output is reformatted into the time format given by the marker
				dataSource = new VariableDataSourceControllerTime(this, query, marker, column, 0, voname);
			}
			else if (query.equals("@NULL")) {
				// Checked before the general prefix test, so "@NULL" gets the empty placeholder
				// source named "NULL" rather than a pushable one.
				dataSource = new VariableDataSourceNamedNull(this, query.substring(NAMED_VARIABLE_PREFIX.length()), ttl);
			}
			else if (query.startsWith(NAMED_VARIABLE_PREFIX)) {
				dataSource = new VariableDataSourceNamed(this, query.substring(NAMED_VARIABLE_PREFIX.length()), ttl);
			}
			else {
				dataSource = new VariableDataSourceRowColumnTable(this, query, marker, column, ttl, voname);
			}
			// Set only when the source is created, so a reused source keeps the first
			// ProcessorManager it was given.
			dataSource.setProcessorManager(processorManager);
			dataSources.put(key, dataSource);
			logger.debug("Adding new data source: [{}]", key);
		}
		else {
			logger.debug("Found data source: [{}]", key);
		}
		return dataSource;
	}
	
	public VariableDataSource addVariableDataSourceNamed(String namedVariable, ProcessorManager processorManager) 
	{
		// Matches the key addVariable stores for "@name" only when that call used an empty marker
		// and column and voname AOS_STD.
		String namedVariableKey = VariableDataSource.keyFor(NAMED_VARIABLE_PREFIX + namedVariable, "", "", -1, VariableOptions.AOS_STD);
		VariableDataSource namedVariableDataSource = getVariableDataSourceByKey(namedVariableKey);
		if (namedVariableDataSource == null) {
			namedVariableDataSource = addVariableDataSource(NAMED_VARIABLE_PREFIX + namedVariable, "", "", -1, VariableOptions.AOS_STD, processorManager);
			logger.debug("Adding new named data source: [{}], key: [{}]", namedVariable, namedVariableKey);
		}
		return namedVariableDataSource;
	}
	
	public int getVariableId (Variable variable)
	{
		return variables.indexOf(variable);
	}
	
	/**
	 * null for an unknown id, so that a command with an unknown !{N} drops only that expansion.
	 */
	public Variable getVariableById (int variableIndex)
	{
		// Bounds are checked first so that a negative or too-large id returns null instead of
		// throwing.
		if (variableIndex < 0 || variableIndex >= variables.size()) {
			return null;
		}
		return variables.get(variableIndex);
	}

	public static void setPrintVariableValues(boolean printVariableValues) {
		VariableManager.printVariableValues = printVariableValues;
	}

	public static boolean isPrintVariableValues() {
		return printVariableValues;
	}
	
	public VariableDataSource getVariableDataSourceByKey (String key)
	{
		return dataSources.get(key);
	}
	
	public void addVariableOptions (String voname, VariableOptions voptions)
	{
		variableOptions.put(voname, voptions);
	}
	
	public VariableOptions getVariableOptions (String voname)
	{
		// Returns null for a name that was never registered.
		return variableOptions.get(voname);
	}
}
