/*
 * Keeps only the rows whose selected column value does not contain the filter text, compared as a
 * plain case-sensitive substring rather than as a pattern.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorExclude extends DataProcessorFilter {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorExclude.class);

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		DataSourceValues newDataSourceValues = dataSourceValues.cloneWithoutData();
		logger.debug( "exclude filtering: [{}]", this.filter );
		for( int r = 0; r < dataSourceValues.getRowCount(); r++ ) {
			String value = dataSourceValues.getSelectedColumnValueAtRow( r );
			// A value that holds the filter anywhere is dropped: with filter err, both error and
			// xerr are removed, but Err is kept.
			if( !value.contains( this.filter ) ) {
				newDataSourceValues.addRow( dataSourceValues, r );
			}
		}
		return newDataSourceValues;
	}

	@Override
	public String toString() {
		return ".exclude(" + this.arguments.get( 0 ) + ")";
	}

}
