/*
 * Returns a copy of the values in which only the selected column of each row is lower-cased, with
 * all other columns and the structure from cloneWithoutData left as they were. The attached
 * variable is not used.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.Variable;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorLower implements VariableDataProcessor {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorLower.class);

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		DataSourceValues newDataSourceValues = dataSourceValues.cloneWithoutData();
		int c = dataSourceValues.getSelectedColumnId();
		for( int r = 0; r < dataSourceValues.getRowCount(); r++ ) {
			List<String> newRowValues = new LinkedList<String>( dataSourceValues.getValuesAtRow( r ) );
			// toLowerCase() without arguments uses the default locale, so the result for some
			// letters depends on the system settings.
			newRowValues.set( c, newRowValues.get( c ).toLowerCase() );
			newDataSourceValues.addRow( newRowValues );
		}
		return newDataSourceValues;
	}

	@Override
	public String toString() {
		return ".lower()";
	}

	/* (non-Javadoc)
	 * @see com.valrorio.airrecorder.processor.VariableDataProcessor#setVariable(com.valrorio.airrecorder.Variable)
	 */
	@Override
	public void setVariable( Variable variable ) {
	}

}
