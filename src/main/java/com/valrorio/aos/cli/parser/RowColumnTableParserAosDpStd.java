package com.valrorio.aos.cli.parser;

import com.valrorio.aos.cli.parser.exception.NoTableMarkerException;

// Parser for AOS-DP style tables with a marker line; the marker is auto-detected when none is given.
// Empty lines inside a table are skipped and do not end the current page.
public class RowColumnTableParserAosDpStd extends AbstractParser {
	protected String source;
	protected String marker;

	public RowColumnTableParserAosDpStd(String source, String marker) {
		this.source = source;
		this.marker = marker;
	}

	@Override
	protected void readContent() {
		readContent(source);
	}

	@Override
	protected Page createPage(Table table, String divider, String emptyLine) {
		Page page = new Page(table);
		// dont know the header names yet, but we can determine the columns by their dividers.
		int begin = 0;
		// Columns span from one dash run to the start of the next, trailing spaces included; "----
		// --" gives [0,5) and [5,7).
		for (int i = 0; i < divider.length();) {
			// find end of dividers
			for (; i < divider.length() && divider.charAt(i) == '-'; i++)
				;
			// find next divider
			for (; i < divider.length() && divider.charAt(i) == ' ';) {
				i++;
			}

			Column column = new Column(null);
			column.setBegin(begin);
			column.setEnd(i);
			// read the header using previous and current begin and end.
			column.setContent(emptyLine.substring(Math.min(begin, emptyLine.length()), Math.min(i, emptyLine.length())));
			page.getHeader().getColumns().add(column);

			begin = i;
		}
		return page;
	}

	@Override
	protected void parse() {
		// pass-1: search for the marker in first 10 lines
		if (marker == null) {
			// find the marker, which is a standalone line followed by a standalone line containing
			// only dashes ("-").
			int maxLines = 10;
			if (contentLines.size() < maxLines) {
				maxLines = contentLines.size();
			}
			// The loop does not break, so the last qualifying line in the first 10 wins; its dash
			// line must have exactly the same length.
			for (int currentLineNo = 0; currentLineNo < maxLines; ++currentLineNo) {
				String currentLine= contentLines.get(currentLineNo);
				if (currentLine.length() > 0 && currentLineNo + 1 < contentLines.size()) {
					String nextLine = contentLines.get(currentLineNo + 1);
					if (nextLine.matches("\\-+") && currentLine.length() == nextLine.length()) {
						// found the marker
						marker = currentLine;  // aka: table name
					}
				}
			}
			if (marker == null) {
				throw new NoTableMarkerException(source);
			}
		}

		// pass-2: split the content into pages and rows
		getTable().setName(marker);
		// markerLine stays -1 until the marker is seen, so nothing before it becomes a page or
		// row; blank lines never close a page here.
		int markerLine = -1;
		Page currentPage = null;
		for (int currentLineNo = 0; currentLineNo < contentLines.size(); ++currentLineNo) {
			String currentLine = contentLines.get(currentLineNo);
			// Any line starting with the marker text, even a data row, begins a new section and
			// drops the current page.
			if (currentLine.startsWith(marker)) {
				markerLine = currentLineNo;
				currentPage = null;
			} else if (currentLine.equals("") || currentLine.trim().isEmpty()) {
				// empty line, just ignore
			} else if (currentPage == null && markerLine >= 0 && currentLineNo > markerLine + 2 &&
					currentLine.startsWith("-")) {
				// marker exists, and not first or second line after marker, and we detect a divider "-----",
				// create a new page
				currentPage = createPage(getTable(), contentLines.get(currentLineNo), contentLines.get(currentLineNo - 1));
				getTable().getPages().add(currentPage);
			} else if (currentPage != null && currentLineNo > markerLine + 3) {
				// Add to existing page (after 4th line after marker)
				Row row = createRow(currentLine, currentPage);
				currentPage.getRows().add(row);
			}
		}
	}
}
