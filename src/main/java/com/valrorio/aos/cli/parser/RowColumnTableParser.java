package com.valrorio.aos.cli.parser;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper to encapsulate standard row/col AOS table parser {@link RowColumnTableParserAosStd},
 * datapath table parser {@link RowColumnTableParserAosDpStd} or non-standard table parsers
 * like {@link GenericRegexTableParser} and {@link GenericJsonCsvTableParser}.
 * <P>
 * The legacy constructor always uses the standard table parser; the options
 * constructor selects the parser named in the table options.
 */
public class RowColumnTableParser extends AbstractParser {
	
	private static final Logger logger = LoggerFactory
            .getLogger(RowColumnTableParser.class);
	
	/**
	 * The table options.
	 */
	protected TableOptions tableOptions;
	
	/**
	 * The parser instance to delegate to. 
	 */
	protected AbstractParser parser;
	
	/**
	 * Legacy constructor.
	 * <p>
	 * @param source Table content to be processed.
	 */
	public RowColumnTableParser(String source, String marker) {
		// tableOptions stays null here, and the AOS standard parser is always used.
		parser = new RowColumnTableParserAosStd(source, marker);
		logger.debug("legacy row/column parser called");
	}
	
	/**
	 * New constructor.
	 * <p>
	 * @param source Table content to be processed.
	 * @param tableOptions Table options.
	 */
	public RowColumnTableParser(String source, String marker, TableOptions tableOptions) {
		this.tableOptions = tableOptions;
		logger.debug("options row/column parser called");
		
		//
		// filter whole content by table begin tag
		//
		
		Map<String, Object> tableProperties = tableOptions.getProperties();
		
		// begin and end are regexes, and only their first match counts.
		String tableBegin = (String) tableProperties.get(TableOptions.TABLE_PROPERTY_BEGIN);
		
		if (tableBegin != null) {
			Pattern pattern = Pattern.compile(tableBegin);
			Matcher matcher = pattern.matcher(source);
			if (matcher.find()) {
				// replace source with sub-string starting at begining of tag
				source = source.substring(matcher.start());
				logger.debug("table.begin regex: [{}] matched at: [{}]", tableBegin, matcher.start());
			}
			else {
				logger.debug("table.begin regex: [{}] did NOT match", tableBegin);
			}
		}
		
		//
		// filter whole content by table end tag
		//
		
		String tableEnd = (String) tableProperties.get(TableOptions.TABLE_PROPERTY_END);
		
		if (tableEnd != null) {
			Pattern pattern = Pattern.compile(tableEnd);
			Matcher matcher = pattern.matcher(source);
			if (matcher.find()) {
				// replace source with sub-string up to the start of the matching tag
				source = source.substring(0, matcher.start());
				logger.debug("table.end regex: [{}] matched at: [{}]", tableEnd, matcher.start());
			}
			else {
				logger.debug("table.end regex: [{}] did NOT match", tableEnd);
			}
		}
	
		// log head and tail of the source
		if (logger.isDebugEnabled()) {
			// The min keeps short sources in range. E.g. a 4-character source is logged whole as
			// both head and tail.
			int headLength = Math.min(10, source.length());
			int tailLength = Math.min(10, source.length());
			logger.debug("source.begin: [{}]", source.substring(0, headLength));
			logger.debug("source.end: [{}]", source.substring(source.length() - tailLength));
		}
		
		//
		// now select based on options parser specification
		//
		
		String parserName = tableOptions.getParser();
		
		// Parser names are matched case-insensitively. An unknown name fails here at construction,
		// not in process().
		if (parserName.equalsIgnoreCase(TableOptions.TABLE_PARSER_AOS_STD)) {
			parser = new RowColumnTableParserAosStd(source, marker);
		}
		else if (parserName.equalsIgnoreCase(TableOptions.TABLE_PARSER_AOS_DP_STD)) {
			parser = new RowColumnTableParserAosDpStd(source, marker);
		}
		else if (parserName.equalsIgnoreCase(TableOptions.TABLE_PARSER_GENERIC_REGEX)) {
			parser = new GenericRegexTableParser(source, tableOptions);
		}
		else if (parserName.equalsIgnoreCase(TableOptions.TABLE_PARSER_GENERIC_JSON_CSV)) {
		    parser = new GenericJsonCsvTableParser(source, tableOptions);
		}
		else {
			throw new RuntimeException("unknown table parser: " +  parserName);
		}
				
	}
	
	/**
	 * All work and results live in the delegate; this instance's own table list is never filled,
	 * which is why every getter forwards.
	 */
	@Override
	public void process() {
		parser.process();
	}

	@Override
	public Table getTable() {
		return parser.getTable();
	}

	@Override
	public List<Table> getTables() {
		return parser.getTables();
	}

	@Override
	public int getNumTables() {
		return parser.getNumTables();
	}

}
