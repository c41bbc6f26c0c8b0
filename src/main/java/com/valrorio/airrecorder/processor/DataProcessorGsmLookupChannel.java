/*
 * Adds to every row a value looked up through a CLI query built from that row's selected column.
 * process copies each row and calls showGsmLookupChannel with the selected value. It then either
 * appends the result under a new header or overwrites the column of that header if it already
 * exists. showGsmLookupChannel runs the query through the processor of the variable's data source
 * and scans the output for a line naming the configured parameter. Any failure yields an empty
 * string for that row instead of an exception.
 */
package com.valrorio.airrecorder.processor;

import com.valrorio.airrecorder.DataSourceValues;
import com.valrorio.airrecorder.ProcessorManager;
import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessorGsmLookupChannel extends DataProcessorWithArguments {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorGsmLookupChannel.class);

	protected String gsml_channel;

	protected String gsml_key;

	protected String gsml_parameter;

	/**
	 * Header of the result column, replaced when a fourth argument is given.
	 */
	protected String gsml_header = "GSMLOOKUP";

	@Override
	public DataSourceValues process( DataSourceValues dataSourceValues ) {
		DataSourceValues newDataSourceValues = dataSourceValues.cloneWithoutData();
		int gsml_c = newDataSourceValues.getHeaders().indexOf( gsml_header );
		// If the header already exists, its column is reused, so running the processor twice
		// overwrites the column rather than adding a second one.
		if( gsml_c == -1 ) {
			newDataSourceValues.addHeader( gsml_header );
		}
		int c = dataSourceValues.getSelectedColumnId();
		logger.debug( "gsml_c [{}], c [{}]", gsml_c, c );
		for( int r = 0; r < dataSourceValues.getRowCount(); r++ ) {
			// The row is copied into a new list, so edits here leave the input value set untouched
			// and the extra value matches the header added above.
			List<String> newRowValues = new LinkedList<String>( dataSourceValues.getValuesAtRow( r ) );
			String value = newRowValues.get( c );
			String gsmlValue = showGsmLookupChannel( value );
			if( gsml_c == -1 ) {
				newRowValues.add( gsmlValue );
			}
			else {
				newRowValues.set( gsml_c, gsmlValue );
			}
			newDataSourceValues.addRow( newRowValues );
		}
		return newDataSourceValues;
	}

	@Override
	public void setArguments( List<String> arguments ) {
		super.setArguments( arguments );
		if( arguments.size() != 3 && arguments.size() != 4 ) {
			throw new RuntimeException( "Expecting three or four arguments" );
		}
		this.gsml_channel = arguments.get( 0 );
		this.gsml_key = arguments.get( 1 );
		this.gsml_parameter = arguments.get( 2 );
		if( gsml_channel.length() == 0 ) {
			throw new RuntimeException( "Expecting non-empty argument #1" );
		}
		if( gsml_key.length() == 0 ) {
			throw new RuntimeException( "Expecting non-empty argument #2" );
		}
		if( gsml_parameter.length() == 0 ) {
			throw new RuntimeException( "Expecting non-empty argument #3" );
		}
		if( arguments.size() == 4 ) {
			this.gsml_header = arguments.get( 3 );
			if( gsml_header.length() == 0 ) {
				throw new RuntimeException( "Expecting non-empty argument #4" );
			}
		}
	}

	@Override
	public String toString() {
		String str = ".gsmlookup(" + this.arguments.get( 0 ) + "," + this.arguments.get( 1 ) + ","
				+ this.arguments.get( 2 );
		if( this.arguments.size() == 4 ) {
			str += ( "," + this.arguments.get( 3 ) );
		}
		str += ")";
		return str;
	}

	private String showGsmLookupChannel( String value ) {
		String marker = " :: ";
		// Prepare lookup query, quoting values that contain spaces
		String queryString = "show gsm lookup channel " + gsml_channel + " key " + gsml_key + " ";
		// Values containing spaces are wrapped in double quotes so the query keeps them as one
		// word; for example, cell 12 is sent as "cell 12".
		if( value.contains( " " ) ) {
			queryString += "\"" + value + "\"";
		}
		else {
			queryString += value;
		}
		logger.debug( "gsm lookup channel [{}], query: [{}]", value, queryString );
		String lookupValue = "";
		try {
			// Get processor manager of the variable data source
			ProcessorManager processorManager = variable.getVariableDataSource().getProcessorManager();
			// Get processor from processor manager
			Processor processor = processorManager.getProcessor();
			// Create and execute query with resultset
			Query query = new Query( queryString );
			Result result = processor.process( query, true );

			// Parse output only for a non-negative status
			if( result.getStatus() >= 0 ) {
				BufferedReader br = new BufferedReader( new StringReader( result.getStdout() ) );
				String line = null;

				// Read each line of returned resultset
				while( ( line = br.readLine() ) != null ) {
					// Output lines look like name :: value, so for parameter level the line "
					// level :: 5 " yields 5 after both sides are trimmed. The scan stops at the
					// first such line, and lines without the marker or naming another parameter
					// are skipped.
					int m = line.indexOf( marker );
					if( m == -1 ) {
						logger.debug( "non marker line: [{}]", line );
						continue;
					}
					String parameter = line.substring( 0, m ).trim();
					if( parameter.equals( this.gsml_parameter ) ) {
						lookupValue = line.substring( m + marker.length() ).trim();
						logger.debug( "gsm lookup channel value: [{}], lookup: [{}]", value, lookupValue );
						break;
					}
					else {
						logger.debug( "non parameter line: [{}]", line );
						continue;
					}
				}
				// Close resultset reader
				try {
					br.close();
				}
				catch( Throwable t ) {
					// Nothing we can or should do here except continue
				}
			}
			else {
				logger.debug( "no gsm lookup channel result: [{}]", result.getStatus() );
			}
		}
		catch( Throwable t ) {
			// Any error, including a missing data source or a failed query, ends here, and that
			// row gets an empty lookup value.
			logger.error( "gsm lookup failed utterly: [{}]", t.getMessage() );
			return "";
		}
		return lookupValue;
	}

}
