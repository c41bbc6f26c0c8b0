package com.valrorio.aos.cli.parser;

/**
 * AOS(Aruba Operating System) Generic Command table parser.
 * <p>
 * <b>Description</b>
 * <P>
 * This {@link AbstractParser} derived class is used to parse a table based
 * on a user defined regex which splits the lines into columns.
 * The offsets define the header line and the first data line.
 */
public class GenericTableParser extends AbstractParser {
	
	/**
	 * The table content, that is, the text to be processed.
	 */
	protected String source;
	
	/**
	 * See {@link #GenericTableParser(String, String, int, int)}.
	 */
	protected int headerOffset;
	
	/**
	 * See {@link #GenericTableParser(String, String, int, int)}.
	 */
	protected int dataOffset;
	
	/**
	 * See {@link #GenericTableParser(String, String, int, int)}.
	 */
	protected String splitRegex;
	
	/**
	 * The constructor.
	 * <P>
	 * @param source The table contents.
	 * @param splitRegex The regex which splits all lines into columns.
	 * @param headerOffset The line offset of the header line, typically <code>0</code> - first line of table is the header.
	 * @param dataOffset The line offset of the first data row, typically <code>1</code> - second line of table is the first data row.
	 */
	public GenericTableParser(String source, String splitRegex, int headerOffset, int dataOffset) {
		this.source = source;
		this.splitRegex = splitRegex;
		this.headerOffset = headerOffset;
		this.dataOffset = dataOffset;
	}
	
	@Override
	protected void readContent() {
		readContent(source);
	}

	@Override
	protected void parse() {

		int currentLineNo = 0;

		// skip empty lines from beginning
		while (currentLineNo < contentLines.size() && contentLines.get(currentLineNo).isEmpty()) {
			currentLineNo++;
		}

		Page currentPage = new Page(getTable());
		getTable().getPages().add(currentPage);

		// With a negative or out-of-range header offset no header is read. The first data row then
		// creates a numeric one.
		if (headerOffset >= 0 && currentLineNo + headerOffset < contentLines.size()) {
			String headerLine = contentLines.get(currentLineNo+headerOffset);
			createHeaderRow(currentPage, headerLine.split(splitRegex));
		}

		getTable().setName("generic table");

		if (dataOffset < 0)
			return;

		// skip header (if any)
		currentLineNo = currentLineNo + dataOffset;

		while (currentLineNo < contentLines.size()) {

			String currentLine = contentLines.get(currentLineNo);

			// stop at the first empty line
			if (currentLine.isEmpty())
				break;

			String[] splits = currentLine.split(splitRegex);

			// no header? create a numeric one
			int headerColumnCount = currentPage.getHeader().getNumColumns();

			// E.g. a first row splitting into 3 values gives header "1", "2", "3". Every later row
			// must then split into exactly 3.
			if (headerColumnCount == 0) {
				// create numeric header based on number of splits
				String[] headerColumns = new String[splits.length];
				for (int i=0; i<headerColumns.length; i++) {
					headerColumns[i] = ""+(i + 1);
				}
				createHeaderRow(currentPage, headerColumns);		
			}
			else {
				// split drops trailing empty cells, so a row with empty last cells is split again keeping them
				if (splits.length < headerColumnCount)
					splits = currentLine.split(splitRegex, -1);
				// sanity: headers and columns must match
				if (splits.length != headerColumnCount)
					throw new RuntimeException("Generic table has inconsitent header/data");
			}

			Row dataRow = new Row(currentPage);
			for (int i=0;i<splits.length;i++) {
				Column dataColumn = new Column(currentPage.getHeader().getColumns().get(i));
				dataColumn.setContent(splits[i]);
				dataRow.getColumns().add(dataColumn);
			}
			// add row to current page
			currentPage.getRows().add(dataRow);

			currentLineNo++;
		}
	}

	private void createHeaderRow(Page page, String[] headerColumns) {
		for (int i=0;i<headerColumns.length;i++) {
			Column column = new Column(null);
			column.setContent(headerColumns[i]);
			page.getHeader().getColumns().add(column);
		}
	}
}
