/*
 * Keeps only the rows whose selected column value matches the filter as a whole regular
 * expression.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorMatch extends DataProcessorFilter {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorMatch.class);

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		DataSourceValues newDataSourceValues = dataSourceValues.cloneWithoutData();
		logger.debug( "match filtering: [{}]", this.filter );
		for( int r = 0; r < dataSourceValues.getRowCount(); r++ ) {
			String value = dataSourceValues.getSelectedColumnValueAtRow( r );
			// The pattern must cover the entire value: filter [0-9]+ keeps 123 but drops 123a. An
			// invalid pattern makes String.matches throw PatternSyntaxException on the first row.
			if( value.matches( this.filter ) ) {
				newDataSourceValues.addRow( dataSourceValues, r );
			}
		}
		return newDataSourceValues;
	}

	@Override
	public String toString() {
		return ".match(" + this.arguments.get( 0 ) + ")";
	}

}
