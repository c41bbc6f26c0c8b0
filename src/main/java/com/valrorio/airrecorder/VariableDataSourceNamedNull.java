/*
 * Named source that always reads as one shared empty table. Each getValues call bumps the
 * generation, so every read looks like new data. addValues and processResult throw
 * RuntimeException, so nothing can be pushed into or fetched for it.
 */
package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Result;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableDataSourceNamedNull extends VariableDataSource {
	
	private static final Logger logger = LoggerFactory.getLogger(VariableDataSourceNamedNull.class);
	
	private DataSourceValues values;
	
	private volatile long dataGenerationId = 0;;
	
	public VariableDataSourceNamedNull(VariableManager variableManager, String name, int ttl) {
		super(variableManager, VariableManager.NAMED_VARIABLE_PREFIX + name, "", "", ttl, VariableOptions.AOS_STD);
	}

	@Override
	public synchronized DataSourceValues getValues() {
		// Incremented before the null check, so even the first call advances the generation.
		++ dataGenerationId;
		if (values == null) {
			values = new DataSourceValues();
		}
		values.generationId = dataGenerationId;
		return values;
	}

	@Override
	protected DataSourceValues processResult(Result fetchResult) {
		throw new RuntimeException("processResult");
	}
	
	public synchronized void addValues (DataSourceValues appendValues, int wttl, PrintStream printStream)
	{
		throw new RuntimeException("addValues");
	}

}
