package com.valrorio.aos.cli.parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic custom regex table parser.
 * <p>
 * <b>Description</b>
 * <p>
 * Parses according to user defined regex: header with offsets, detail with
 * named groups. Table data is split based on the found pattern.<br>
 * <code>parser=generic-regex</code><br>
 */
public class GenericRegexTableParser extends AbstractParser {
	
	/**
	 * The table content, that is, the text to be processed.
	 */
	protected String source;
	
	/**
	 * See {@link com.valrorio.aos.cli.parser.TableOptions#getProperty(String, Object)}
	 */
	protected int headerOffset;
	
	/**
	 * See {@link com.valrorio.aos.cli.parser.TableOptions#getProperty(String, Object)}
	 */
	protected String headerRegex;
	
	/**
	 * See {@link com.valrorio.aos.cli.parser.TableOptions#getProperty(String, Object)}
	 */
	protected int dataOffset;
	
	/**
	 * See {@link com.valrorio.aos.cli.parser.TableOptions#getProperty(String, Object)}
	 */
	protected String dataRegex;
	
	/**
	 * See {@link com.valrorio.aos.cli.parser.TableOptions#getProperty(String, Object)}
	 */
	protected Boolean stopOnEmptyLine;
	
	/**
	 * See {@link com.valrorio.aos.cli.parser.TableOptions#getProperty(String, Object)}
	 */
	protected Boolean skipPartialMatch;
	
	/**
	 * The constructor.
	 * <P>
	 * @param source The table contents.
	 * @param tableOptions See {@link com.valrorio.aos.cli.parser.TableOptions#getProperty(String, Object)}.
	 */
	public GenericRegexTableParser(String source, TableOptions tableOptions) {
		this.source = source;
		// Option values must have the cast types. An offset of -1 turns that region off, and a
		// missing header.regex means the header is split on spaces.
		headerOffset = (Integer) tableOptions.getProperty("header.offset", -1);
		headerRegex = (String) tableOptions.getProperty("header.regex", null);
		dataOffset = (Integer) tableOptions.getProperty("data.offset", -1);
		dataRegex = (String) tableOptions.getProperty("data.regex", null);
		stopOnEmptyLine = (Boolean) tableOptions.getProperty("stop.on.empty.line", true);
		skipPartialMatch = (Boolean) tableOptions.getProperty("skip.partial.match", false);
	}
	
	@Override
	protected void readContent() {
		// make sure line ending is just newline and not carriage return,
		// newline for any generic regex tables
		source = source.replaceAll("\r+\n", "\n");
		// now standard read content
		readContent(source);
	}

	@Override
	protected void parse() {
	    int currentLineNo = 0;
	    
		// skip empty lines from beginning
		while (currentLineNo < contentLines.size() && contentLines.get(currentLineNo).trim().isEmpty()) {
			currentLineNo++;
		}

		Page currentPage = new Page(getTable());
		getTable().getPages().add(currentPage);
		
		Column[] columns = null;
		Pattern pattern = null;
		
		// header region - header.offset >= 0 and the header line exists
		if (headerOffset >= 0 && currentLineNo+headerOffset < contentLines.size()) {
			
			String headerLine = contentLines.get(currentLineNo+headerOffset);
		
			if (headerRegex != null) {
				// apply regex pattern to detect header and create positional columns
				columns = createPositionalColumnsFromPattern(currentPage, headerRegex, headerLine);
			}
			else {
				// simple split header (split by space) and create positional columns 
				columns = createPositionalColumnsFromSplit(currentPage, " +", headerLine);
			}
		
			// ok, done with header
		}
		else if (headerOffset < 0) {
			// no header region - create pure named groups columns
			pattern = Pattern.compile(dataRegex);
			columns = createColumnsFromPattern(currentPage, pattern);	
		}
		
		// hard coded default - name the table
		getTable().setName("generic regex table");
		
		// now dump data
		if (dataOffset < 0)
			return;
		
		// skip header (if any)
		currentLineNo = currentLineNo + dataOffset;
		
		while (currentLineNo < contentLines.size()) {
			
			String currentLine = contentLines.get(currentLineNo);
			
			// A blank line ends the table by default. With stop.on.empty.line false it is skipped
			// instead.
			if (currentLine.trim().isEmpty()) {
				if (stopOnEmptyLine)
					break;
				currentLineNo++;
				continue;
			}
			
			// positional columns when a header offset is given
			if (headerOffset >= 0) {
			
				// positional - cut values by column begin/end
				Row dataRow = new Row(currentPage);
				
				for (Column col : columns) {
	
					String value = "";
					
					int begin = col.getBegin();
						
					// Negative offsets mean open ends. E.g. begin 10 with end -1 gives
					// substring(10, 25) on a 25-character line, and "" on an 8-character line.
					if (begin < 0) {
						begin = 0;
					}
					
					int end = col.getEnd();
					
					if (end < 0) {
						end = Integer.MAX_VALUE;
					}
					
					if (begin < currentLine.length()) {
						value = currentLine.substring(begin, Math.min(end, currentLine.length()));
					}
					Column dataColumn = new Column(col);
					dataColumn.setContent(value);
					dataRow.getColumns().add(dataColumn);
				}
				// add row to page
				currentPage.getRows().add(dataRow);
			}
			else {
				// non-positional - match the data pattern
				Matcher matcher = pattern.matcher(currentLine);
				boolean matched = matcher.matches();
				// With skip.partial.match false, a non-matching line still adds a row. Every value
				// is "", because group() throws IllegalStateException without a match and that is
				// caught below.
				if (!matched && skipPartialMatch) {
				    currentLineNo++;
				    continue;
				}
					
				Row dataRow = new Row(currentPage);
				
				for (Column col : columns) {
					String value = "";
					
					try {
						value = matcher.group(col.getContent());
						if (value == null)
							value = "";
					} catch (IllegalStateException e) {
					} catch (IllegalArgumentException e) {
					}
					
					Column dataColumn = new Column(col);
					dataColumn.setContent(value);
					dataRow.getColumns().add(dataColumn);
				}
				// add row to page
				currentPage.getRows().add(dataRow);
			}
			
			currentLineNo++;
		}
	}
	
	/**
	 * Builds one header column per named group, ordered by group number.
	 */
	private Column[] createColumnsFromPattern(Page page, Pattern pattern) {
		
		// named groups are read via reflection from the non-public Pattern.namedGroups()
		
		try {
			// Reads group names through reflection on the non-public Pattern.namedGroups(). The
			// map is keyed by name, with 1-based group numbers as values.
			Method namedGroupsMethod = Pattern.class.getDeclaredMethod("namedGroups");
			namedGroupsMethod.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, Integer> namedGroups = (Map<String, Integer>) namedGroupsMethod.invoke(pattern);
			
			if (namedGroups == null)
				throw new RuntimeException("namedGroups not supported!");
			
			if (namedGroups.size() == 0)
				throw new RuntimeException("regex requires at least one named group!");
			
			// Every capturing group must be named. E.g. "(\d+) (?<n>\w+)" puts n at group 2 in an
			// array of size 1, which fails.
			Column[] columns = new Column[namedGroups.size()];

			for (String namedGroup : namedGroups.keySet()) {
				Column column = new Column(null);
				column.setContent(namedGroup);
				// named groups are indexed starting by 1
				columns[namedGroups.get(namedGroup)-1] = column;
			}
			
			// add columns to header
			for (Column column : columns) {
				page.getHeader().getColumns().add(column);
			}
			
			return columns;
			
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("namedGroups() not supported!"+", "+e.getMessage());
		} catch (SecurityException e) {
			throw new RuntimeException("namedGroups() not supported!"+", "+e.getMessage());
		} catch (IllegalAccessException e) {
			throw new RuntimeException("namedGroups() not supported!"+", "+e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("namedGroups() not supported!"+", "+e.getMessage());
		} catch (InvocationTargetException e) {
			throw new RuntimeException("namedGroups() not supported!"+", "+e.getMessage());
		}
		
	}

	private Column[] createPositionalColumnsFromPattern(Page page, String regex, String line) {
		Pattern pattern = Pattern.compile(regex);
		
		Column[] columns = createColumnsFromPattern(page, pattern);
		
		Matcher matcher = pattern.matcher(line);
		
		boolean matched = matcher.matches();
		
		if (matched) {
			for (int c=0;c<columns.length;c++) {
				Column column = columns[c];
				String groupValue = matcher.group(column.getContent());
				if (groupValue == null) {
					throw new RuntimeException("group value is null!");
				}
				else {
					// begin and end are where the group matched. The last column gets no end here,
					// so it is not bounded.
					int begin = matcher.start(column.getContent());
					int end = matcher.end(column.getContent());
					column.setBegin(begin);
					// update end if another column exists
					if (c + 1 < columns.length)
						column.setEnd(end);
				}
			}
		}
		else {
			throw new RuntimeException("[" + line + "]: does not match regex: [" + regex + "]");
		}
		
		return columns;
	}

	private Column[] createPositionalColumnsFromSplit(Page page, String splitRegex, String line) {
		
		// Splits on runs of spaces. Each column runs up to the start of the next one: "Name
		// Status  Up" gives [0,6), [6,14) and the last starts at 14 with no end.
		String[] splits = line.split(" +");
		
		Column[] columns = new Column[splits.length];
		int begin = 0;
		
		for (int i=0;i<splits.length;i++) {
			String split = splits[i];
			
			Column column = new Column(null);
			column.setContent(split);
			// search after the previous column, so a name that also occurs earlier in the line is found in its place
			begin = line.indexOf(split, begin);
			column.setBegin(begin);
			
			if (i + 1 < splits.length) {
				column.setEnd(line.indexOf(splits[i+1], begin + split.length()));
			}
			begin += split.length();
			
			columns[i] = column;
			
			page.getHeader().getColumns().add(column);
			
		}
		
		return columns;
	}
}
