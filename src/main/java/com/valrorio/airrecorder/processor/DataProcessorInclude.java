/*
 * Keeps only the rows whose selected column value contains the filter text as a plain
 * case-sensitive substring, the opposite of the exclude processor.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorInclude extends DataProcessorFilter {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorInclude.class);

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		DataSourceValues newDataSourceValues = dataSourceValues.cloneWithoutData();
		logger.debug( "include filtering: [{}]", this.filter );
		for( int r = 0; r < dataSourceValues.getRowCount(); r++ ) {
			String value = dataSourceValues.getSelectedColumnValueAtRow( r );
			// With filter err, the values error and xerr are kept, while Err is dropped because
			// case counts.
			if( value.contains( this.filter ) ) {
				newDataSourceValues.addRow( dataSourceValues, r );
			}
		}
		return newDataSourceValues;
	}

	@Override
	public String toString() {
		return ".include(" + this.arguments.get( 0 ) + ")";
	}

}
