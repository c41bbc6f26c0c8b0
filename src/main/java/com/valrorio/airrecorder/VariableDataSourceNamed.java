/*
 * Holds values that are pushed in through addValues instead of fetched by a query. getValues only
 * creates an empty set on first use. addValues merges incoming columns into the stored table and
 * appends rows aligned to the stored headers. It then bumps the generation and calls every
 * registered listener with the stored values. values, lastUpdate and dataGenerationId are separate
 * from the base class's private fields of the same names, so the base cache and fetch state are
 * unused.
 */
package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Result;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableDataSourceNamed extends VariableDataSource {
	
	private static final Logger logger = LoggerFactory.getLogger(VariableDataSourceNamed.class);
	
	private DataSourceValues values;
	private long lastUpdate;
	
	private volatile long dataGenerationId = 0;;
	
	public VariableDataSourceNamed(VariableManager variableManager, String name, int ttl) {
		// The query becomes the prefix plus the name, with blank marker and column and the AOS_STD
		// options, matching the key VariableManager uses for named sources.
		super(variableManager, VariableManager.NAMED_VARIABLE_PREFIX + name, "", "", ttl, VariableOptions.AOS_STD);
	}

	/**
	 * The generation advances here only when the first empty set is created. Afterwards it moves
	 * only in addValues.
	 */
	@Override
	public synchronized DataSourceValues getValues() {
		if (values == null) {
			++ dataGenerationId;
			values = new DataSourceValues();
			values.generationId = dataGenerationId;
		}
		return values;
	}

	@Override
	protected DataSourceValues processResult(Result fetchResult) {
		// getValues is overridden, so the base fetch path that would call this is not taken.
		throw new RuntimeException("processResult");
	}
	
	/**
	 * wttl decides whether old rows survive. 0 always replaces them, a negative value always
	 * appends, and a positive value replaces only if the previous add was at least wttl seconds
	 * ago.
	 */
	public synchronized void addValues (DataSourceValues appendValues, int wttl, PrintStream printStream)
	{
		long now = System.currentTimeMillis();
		
		logger.debug("addValues: add with ttl: [{}]", wttl);
		
		if (wttl == 0 || (wttl > 0 && ((now - lastUpdate) >= 1000 * wttl))) {
			values = null;
			logger.debug("addValues: clear data");
		}
		
		if (values == null) {
			values = new DataSourceValues();
		}
		
		++ dataGenerationId;
		values.generationId = dataGenerationId;
		
		logger.debug("addValues: gen: [{}]", dataGenerationId);

		List<String> valuesHeaders = values.getHeaders();
		
		// add columns
		for (String appendColumn : appendValues.getHeaders()) {
			// Columns the stored table lacks are appended to its headers. Existing columns keep
			// their positions.
			if (!valuesHeaders.contains(appendColumn)) {
				values.addColumn(appendColumn);
				logger.debug("addValues: add column: [{}]", appendColumn);
			}
		}
		
		// Read again because addColumn has just extended the stored headers.
		valuesHeaders = values.getHeaders();
		List<String> appendValuesHeaders = appendValues.getHeaders();
		
		logger.debug("addValues: V: [{}], A: [{}]", valuesHeaders.size(), appendValuesHeaders.size());

		// For each stored column this holds its index in the incoming headers, or -1 if absent.
		// Stored [a,b,c] and incoming [c,a] give [1,-1,0].
		List<Integer> columnIndices = new LinkedList<>();
		for (String valuesColumn : valuesHeaders) {
			if (appendValuesHeaders.contains(valuesColumn)) {
				int i = appendValuesHeaders.indexOf(valuesColumn);
				if (i == -1) {
					throw new RuntimeException("columnIndex == -1");
				}
				columnIndices.add(i);
			}
			else {
				columnIndices.add(-1);
			}
		}
		logger.debug("addValues: columnIndices: [{}]", columnIndices);
		
		// now add each row directly 
		for (int r = 0; r < appendValues.getRowCount(); ++ r) {
			List<String> newRowValues = new LinkedList<>();
			List<String> appendValuesAtRow = appendValues.getValuesAtRow(r);
			for (int c : columnIndices) {
				if (c < 0) {
					// A stored column the incoming data lacks is filled with an empty string, so
					// every appended row has one entry per stored header.
					newRowValues.add("");
				}
				else {
					newRowValues.add(appendValuesAtRow.get(c));
				}
			}
			logger.debug("addValues: newRow: [{}]", newRowValues);
			values.addRow(newRowValues);
		}
		
		// Set on every add, so a positive wttl is measured from the most recent add, not the
		// first.
		lastUpdate = now;
		
		if (printStream != null) {
			printStream.println("Data Source(add): " + toString() + ": " + values.toString());
		}
		
		if (updateListenerNotifications != null) {
			logger.debug("notifying [{}] listeners", updateListenerNotifications.size());
			for (VariableDataSourceNotification listenerNotification : updateListenerNotifications) {
				// Each listener's Throwable is caught and logged, so one failing listener does not
				// stop the others or the add. Listeners receive the live stored object.
				try {
					listenerNotification.listenerNotification(values);
				}
				catch (Throwable t) {
					logger.error("listener exception [{}]", t.getMessage());
				}
			}
		}
	}

}
