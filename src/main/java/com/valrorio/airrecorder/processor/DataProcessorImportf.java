/*
 * Loads a delimited text file into a named shared variable each time a batch passes, leaving the
 * batch itself unchanged. setArguments takes the variable name, file name, an optional ttl and an
 * optional delimiter. setVariable registers or fetches the named data source for that variable
 * name, so it must run after setArguments. process rereads the whole file on every call, turns its
 * first line into headers and each later line into a row, and adds the result to the named
 * variable with the ttl.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.Variable;
import com.valrorio.airrecorder.VariableDataSource;
import com.valrorio.airrecorder.VariableDataSourceNamed;
import com.valrorio.airrecorder.VariableManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorImportf extends DataProcessorWithArguments {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorImportf.class);

	protected String variableName;

	protected String fileName;

	protected int ttl;

	protected String delimiter;

	private VariableDataSource namedVariableDataSource;

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		PrintStream printStream = null;
		// setup printer if requested on command line
		if( VariableManager.isPrintVariableValues() ) {
			printStream = variable.getVariableManager().getPrintStream();
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader( new FileReader( this.fileName ) );
			String line = br.readLine();
			if( line == null ) {
				// An empty file is an error, since without a header line no columns are known.
				throw new RuntimeException( "Expecting header line in CSV file with delimiter: " + this.delimiter );
			}
			// String.split treats the delimiter as a regular expression, so characters such as |
			// or . do not match as their literal text.
			String[] headerColumns = line.split( this.delimiter );
			DataSourceValues newDataSourceValues = new DataSourceValues();
			for( String headerColumn : headerColumns ) {
				newDataSourceValues.addHeader( headerColumn );
			}
			logger.debug( "extracted [{}] columns in CSV file", headerColumns.length );
			while( ( line = br.readLine() ) != null ) {
				String[] dataColumns = line.split( this.delimiter, headerColumns.length );
				List<String> row = new ArrayList<String>( headerColumns.length );
				for( String dataColumn : dataColumns ) {
					row.add( dataColumn );
				}
				// pad missing values
				for( int i = row.size(); i < headerColumns.length; i++ ) {
					row.add( "" );
				}
				newDataSourceValues.addRow( row );
			}
			logger.debug( "read [{}] rows from CSV file: [{}]", newDataSourceValues.getRowCount(), this.fileName );
			// append data source values with optional printing to print stream
			( (VariableDataSourceNamed) namedVariableDataSource ).addValues( newDataSourceValues, ttl, printStream );
		}
		catch( IOException ex ) {
			// Read errors surface as unchecked exceptions, and the finally block still closes the
			// file.
			throw new RuntimeException( ex );
		}
		// close file reader
		finally {
			if( br != null ) {
				try {
					br.close();
				}
				catch( Throwable t ) {
					// Nothing we can or should do here
				}
			}
		}
		// The incoming batch is returned as is; the file data only reaches the named variable.
		return dataSourceValues;
	}

	/* (non-Javadoc)
	 * @see com.valrorio.airrecorder.processor.DataProcessorWithArguments#setArguments(java.util.List)
	 */
	@Override
	public void setArguments( List<String> arguments ) {
		super.setArguments( arguments );
		// Accepts two to four arguments: the third is the ttl, the fourth the delimiter.
		if( arguments.size() <= 1 || arguments.size() > 4 ) {
			throw new RuntimeException( "Expecting at least two arguments, but not more than four" );
		}
		if( arguments.size() >= 2 ) {
			this.variableName = arguments.get( 0 );
			this.fileName = arguments.get( 1 );
			// These are the defaults when only name and file are given: no ttl (-1) and a comma
			// delimiter.
			this.ttl = -1;
			this.delimiter = ",";
		}
		if( arguments.size() >= 3 ) {
			try {
				this.ttl = Integer.parseInt( arguments.get( 2 ) );
			}
			catch( NumberFormatException ex ) {
				throw new RuntimeException( "Expecting numerical ttl: " + arguments.get( 2 ) );
			}
		}
		if( arguments.size() == 4 ) {
			this.delimiter = arguments.get( 3 );
		}
	}

	@Override
	public String toString() {
		String str = ".importf(" + this.arguments.get( 0 ) + "," + this.arguments.get( 1 );
		if( this.arguments.size() >= 3 ) {
			str += ( "," + this.arguments.get( 2 ) );
		}
		if( this.arguments.size() == 4 ) {
			str += ( "," + this.arguments.get( 3 ) );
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
		synchronized( variableManager ) {
			// Create variable data source in shared variable list
			namedVariableDataSource = variableManager.addVariableDataSourceNamed( variableName,
					variable.getVariableDataSource().getProcessorManager() );
		}
	}

}
