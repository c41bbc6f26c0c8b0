/*
 * Copies every row except the last into a new value set built by cloneWithoutData, and does not
 * use the variable it is attached to.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.Variable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorDropLast implements VariableDataProcessor {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorDropLast.class);

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		// Because the loop stops at getRowCount()-1, an input of one row and an input of zero rows
		// both give an empty result.
		DataSourceValues newDataSourceValues = dataSourceValues.cloneWithoutData();
		// add all rows except last row
		for( int r = 0; r < dataSourceValues.getRowCount() - 1; r++ ) {
			newDataSourceValues.addRow( dataSourceValues, r );
		}
		return newDataSourceValues;
	}

	@Override
	public String toString() {
		return ".droplast()";
	}

	/* (non-Javadoc)
	 * @see com.valrorio.airrecorder.processor.VariableDataProcessor#setVariable(com.valrorio.airrecorder.Variable)
	 */
	@Override
	public void setVariable( Variable variable ) {
	}

}
