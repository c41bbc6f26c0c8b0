package com.valrorio.aos.cli.parser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template for table parsers: process() runs preProcess, readContent, parse and postProcess, and
 * subclasses override the steps they need.
 */
public class AbstractParser {

	private static final Logger logger = LoggerFactory
			.getLogger(AbstractParser.class);

	/**
	 * All tables in the 'text' (often it is only one table, in fact).
	 */
	protected List<Table> allTables;

	/**
	 * All lines of the content.
	 */
	protected List<String> contentLines;

	/**
	 * The master method - does all the work if implemented by derived classes.
	 */
	public void process() {
		// preProcess must come first, because it creates the lists that readContent fills and the
		// main table that getTable() returns.
		preProcess();
		readContent();
		parse();
		postProcess();
	}

	/**
	 * Convenience method: delivers the first table.
	 * 
	 * @return The first table.
	 */
	public Table getTable() {
		// Valid only after process(). From then on the list holds at least the main table.
		return allTables.get(0);
	}

	/**
	 * @return All tables.
	 */
	public List<Table> getTables() {
		return allTables;
	}

	/**
	 * @return The number of tables.
	 */
	public int getNumTables() {
		return allTables.size();
	}

	/**
	 * Some default stuff so derived classes can concentrate on the parsing
	 * algorithm.
	 */
	protected void preProcess() {
		allTables = new LinkedList<Table>();
		contentLines = new LinkedList<String>();
		Table mainTable = new Table();
		allTables.add(mainTable);
	}

	/**
	 * Empty method, may be overwritten by sub classes.
	 */
	protected void postProcess() {
	}

	/**
	 * Empty method, may be overwritten by sub classes.
	 */
	protected void readContent() {
	}

	/**
	 * Reads in all content data and 'tokenize' into lines. Reads from the
	 * given reader and closes it afterwards.
	 * 
	 * @param reader
	 *            The reader.
	 * @throws IOException
	 *             In case something goes wrong during read.
	 */
	protected void readContent(LineNumberReader reader) throws IOException {
		try {

			String line;

			while ((line = reader.readLine()) != null) {
				contentLines.add(line);
			}

		} finally {
			// Closed in finally so the reader is released even when a read fails.
			reader.close();
		}
	}

	/**
	 * Reads in all content data and 'tokenize' into lines. Only read from the
	 * given String.
	 * 
	 * @param content
	 *            The String with content data.
	 */
	protected void readContent(String content) {
		try {
			readContent(new LineNumberReader(new StringReader(content)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empty method, may be overwritten by sub classes.
	 */
	protected void parse() {
	}

	/**
	 * Generic algorithm for creating a page with columns.
	 * 
	 * @param currentTable
	 *            The current table.
	 * @param line
	 *            Line to create this page for.
	 * @param header
	 *            Header full line which occurred to be the line read from the
	 *            standard multi-page table ASCII text.
	 * @return The page.
	 */
	protected Page createPage(Table currentTable, String line, String header) {

		// line is expected to hold only dashes and spaces, and header must be at least as long as
		// the span they cover. Each column ends where the next run of dashes starts: line "----
		// ---" with header "Name  Val" gives [0,6) "Name  " and [6,9) "Val".
		if (logger.isDebugEnabled())
			logger.debug("createPage: [{}] [{}]", line, header);

		Page page = new Page(currentTable);

		int begin = 0;

		int i = 0;
		while (i < line.length()) {
			// skip the dashes of the column delimiter
			while (i < line.length() && line.charAt(i) == '-') {
				i++;
			}
			// skip the spaces up to the next column delimiter
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
			// now this is the current column end
			Column column = new Column(null); // no header-column wanted here
			column.setBegin(begin);
			column.setEnd(i);
			// a header line shorter than its divider gives its columns past the end as ""
			column.setContent(header.substring(Math.min(begin, header.length()), Math.min(i, header.length())));

			page.getHeader().getColumns().add(column);

			// start next column
			begin = i;
		}

		return page;
	}

	/**
	 * Cuts one line by the header offsets. A line shorter than a column's begin gives "", and a
	 * line ending inside a column is cut at its end. The last column takes the rest of the line:
	 * [0,6),[6,9) on "ap1   up-extra" give "ap1   " and "up-extra".
	 */
	protected Row createRow(String current, Page currentPage) {

		Row row = new Row(currentPage);

		int columnNo = 1;
		int columnCount = currentPage.getHeader().getNumColumns();

		// go through all columns of current page-header
		for (Column headerColumn : currentPage.getHeader().getColumns()) {
			Column dataColumn = new Column(headerColumn);

			try {
				int beginIndex = headerColumn.getBegin();
				int endIndex = headerColumn.getEnd();
				int len = current.length();

				if (len <= beginIndex)
					beginIndex = endIndex = 0;
				else if (len <= endIndex)
					endIndex = len;
				else if (columnNo == columnCount)
					endIndex = len;

				dataColumn.setContent(current.substring(beginIndex, endIndex));
			} catch (IndexOutOfBoundsException e) {
				throw new RuntimeException(e);
			}

			// add column to full row
			row.getColumns().add(dataColumn);

			columnNo++;
		}

		return row;
	}
}
