package com.valrorio.aos.cli.parser;

import com.valrorio.aos.cli.parser.exception.NoTableMarkerException;

public class RowColumnTableParserAosStd extends AbstractParser {
	protected String source;
	protected String marker;

	public RowColumnTableParserAosStd(String source, String marker) {
		this.source = source;
		this.marker = marker;
	}

	@Override
	protected void readContent() {
		readContent(source);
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
			for (int currentLineNo = 0; currentLineNo < maxLines; ++currentLineNo) {
				String currentLine= contentLines.get(currentLineNo);
				// The loop does not break, so the last match in the first 10 lines wins; marker
				// and dash line must be of equal length.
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
		// -1 means no marker seen yet; the divider test below needs markerLine >= 0.
		int markerLine = -1;
		Page currentPage = null;
		for (int currentLineNo = 0; currentLineNo < contentLines.size(); ++currentLineNo) {
			String currentLine = contentLines.get(currentLineNo);
			// Any line starting with the marker text begins a new section, so pages are only
			// collected below a marker.
			if (currentLine.startsWith(marker)) {
				markerLine = currentLineNo;
				currentPage = null;
			} else if (currentLine.equals("") || currentLine.trim().isEmpty()) {
				// empty line, just ignore
				if (currentPage == null) {
					// empty lines before first column header
					continue;
				} else {
					// an empty line ends the current page; rows after it are ignored
					// until the next marker
					markerLine = -1;
					// With markerLine at -1 the divider check fails, so no new page opens until
					// another marker line appears.
					currentPage = null;
				}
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
