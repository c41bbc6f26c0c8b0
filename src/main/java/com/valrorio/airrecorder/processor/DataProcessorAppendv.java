/*
 * Appends each batch of incoming rows to a named shared variable and passes the batch on
 * unchanged. setArguments reads the variable name and an optional time-to-live. setVariable then
 * registers or fetches the named data source for that name through the variable manager. process
 * adds the rows to that source with the ttl, so setArguments must run before setVariable or the
 * name is still null when the source is looked up.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.Variable;
import com.valrorio.airrecorder.VariableDataSource;
import com.valrorio.airrecorder.VariableDataSourceNamed;
import com.valrorio.airrecorder.VariableManager;

import java.io.PrintStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorAppendv extends DataProcessorWithArguments {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorAppendv.class);

	protected String name;

	protected int ttl;

	private VariableDataSource namedVariableDataSource;

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		// Stays null unless value printing is switched on globally, in which case the added values
		// are also written to the manager's stream.
		PrintStream printStream = null;
		// setup printer if requested on command line
		if( VariableManager.isPrintVariableValues() ) {
			printStream = variable.getVariableManager().getPrintStream();
		}
		// append data source values with optional printing to print stream
		( (VariableDataSourceNamed) namedVariableDataSource ).addValues( dataSourceValues, ttl, printStream );
		// The input is returned as is, so later processors in the chain see the same rows that
		// were stored.
		return dataSourceValues;
	}

	/* (non-Javadoc)
	 * @see com.valrorio.airrecorder.processor.DataProcessorWithArguments#setArguments(java.util.List)
	 */
	@Override
	public void setArguments( List<String> arguments ) {
		super.setArguments( arguments );
		if( arguments.get( 0 ).length() == 0 ) {
			throw new RuntimeException( "Expecting non-empty argument #1" );
		}
		// For example, .appendv(x) gives name x and ttl -1, and .appendv(x,60) gives ttl 60, while
		// a non-numeric second argument or three arguments throw.
		if( arguments.size() == 1 ) {
			this.name = arguments.get( 0 );
			this.ttl = -1;
		}
		else {
			if( arguments.size() == 2 ) {
				this.name = arguments.get( 0 );
				try {
					this.ttl = Integer.parseInt( arguments.get( 1 ) );
				}
				catch( NumberFormatException ex ) {
					throw new RuntimeException( "Expecting numerical ttl: " + arguments.get( 1 ) );
				}
			}
			else {
				throw new RuntimeException( "Expecting one or two arguments" );
			}
		}
	}

	@Override
	public String toString() {
		String str = ".appendv(" + this.arguments.get( 0 );
		if( this.arguments.size() == 2 ) {
			str += ( "," + this.arguments.get( 1 ) );
		}
		str += ")";
		return str;
	}

	/* (non-Javadoc)
	 * @see com.valrorio.airrecorder.processor.DataProcessorWithArguments#setVariable(com.valrorio.airrecorder.Variable)
	 */
	@Override
	public void setVariable( Variable variable ) {
		super.setVariable( variable );
		// Get variable manager
		VariableManager variableManager = variable.getVariableManager();
		// Registration holds the manager's monitor, the same lock taken by the other
		// named-variable processors. The returned source is kept and used by every later process
		// call.
		synchronized( variableManager ) {
			// Create variable data source in shared variable list
			namedVariableDataSource = variableManager.addVariableDataSourceNamed( name,
					variable.getVariableDataSource().getProcessorManager() );
		}
	}

}
