/*
 * Serves as the base for the single-argument row filters: it requires exactly one non-empty
 * argument and keeps it in filter for the subclasses' process methods to compare against.
 */
package com.valrorio.airrecorder.processor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataProcessorFilter extends DataProcessorWithArguments {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(DataProcessorFilter.class);

	protected String filter;

	@Override
	public void setArguments( List<String> arguments ) {
		super.setArguments( arguments );
		if( arguments.size() != 1 ) {
			throw new RuntimeException( "Expecting one argument" );
		}
		if( arguments.get( 0 ).length() == 0 ) {
			throw new RuntimeException( "Expecting non-empty argument" );
		}
		this.filter = arguments.get( 0 );
	}

}
