/*
 * Keeps only the rows whose selected column value appears in one column of another named
 * variable's stored values. setArguments takes the variable name and column name. setVariable
 * registers or fetches the named data source under the manager's lock. process rereads that column
 * on every call, so the accepted values follow whatever other processors have stored there.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.Variable;
import com.valrorio.airrecorder.VariableDataSource;
import com.valrorio.airrecorder.VariableDataSourceNamed;
import com.valrorio.airrecorder.VariableManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorIncludev extends DataProcessorWithArguments {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorIncludev.class);

	protected String name;

	protected String column;

	private VariableDataSource namedVariableDataSource;

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		DataSourceValues newDataSourceValues = dataSourceValues.cloneWithoutData();
		logger.debug( "includev: variable: [{}] column: [{}]", this.name, this.column );
		// The filter list is fetched fresh for each batch, and an empty list means no row passes.
		List<String> filterValues = ( (VariableDataSourceNamed) namedVariableDataSource ).getValues()
				.getValuesAtColumn( this.column );
		for( int r = 0; r < dataSourceValues.getRowCount(); r++ ) {
			String value = dataSourceValues.getSelectedColumnValueAtRow( r );
			// Matching is exact, case-sensitive string equality through List.contains, one linear
			// scan per row.
			if( filterValues.contains( value ) ) {
				newDataSourceValues.addRow( dataSourceValues, r );
			}
		}
		logger.debug( "includev: # filter values: [{}]", filterValues.size() );
		return newDataSourceValues;
	}

	@Override
	public void setArguments( List<String> arguments ) {
		super.setArguments( arguments );
		if( arguments.size() != 2 ) {
			throw new RuntimeException( "Expecting two arguments!" );
		}
		this.name = arguments.get( 0 );
		this.column = arguments.get( 1 );
	}

	@Override
	public String toString() {
		return ".includev(" + this.arguments.get( 0 ) + "," + this.arguments.get( 1 ) + ")";
	}

	/* (non-Javadoc)
	 * @see com.valrorio.airrecorder.processor.DataProcessorWithArguments#setVariable(com.valrorio.airrecorder.Variable)
	 */
	@Override
	public void setVariable( Variable variable ) {
		super.setVariable( variable );
		// Get variable manager
		VariableManager variableManager = variable.getVariableManager();
		// name must already be set by setArguments here, since it keys the named data source.
		synchronized( variableManager ) {
			// Create variable data source in shared variable list
			namedVariableDataSource = variableManager.addVariableDataSourceNamed( name,
					variable.getVariableDataSource().getProcessorManager() );
		}
	}

}
