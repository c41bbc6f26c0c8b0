package com.valrorio.aos.cli.parser;

import java.util.LinkedList;
import java.util.List;

public class Page {

	/**
	 * Each page belongs to one table.
	 */
	private Table table;
	
	private Row header;
	
	private List<Row> rows;

	public Page(Table table) {
		this.table = table;
		rows = new LinkedList<Row>();
		// Every page starts with an empty header row that belongs to it.
		header = new Row(this);
	}
	
	public Table getTable() {
		return table;
	}

	public void setHeader(Row header) {
		this.header = header;
	}

	public Row getHeader() {
		return header;
	}

	public List<Row> getRows() {
		return rows;
	}
	
	public int getNumRows() {
		return rows.size();
	}
	
	/**
	 * Compares trimmed header text, so a padded positional header like "Name  " matches "Name".
	 * Returns the 0-based index of the first match, or -1.
	 */
	public int getColumnIdFor(String columnName) {
		int i = 0;
		for (Column column: header.getColumns()) {
			if (column.getContent().trim().equals(columnName))
				return i;
			i++;
		}
		return -1;
	}
	
	/**
	 * Helper method: counts and returns the total number of rows on a
	 * list of pages.
	 * <P>
	 * @param pages List of pages
	 * @return The total number of rows on all pages.
	 */
	public static int getNumRows(List<Page> pages) {
		int numRows = 0;
		for (Page page : pages) {
			numRows += page.getNumRows();
		}
		return numRows;
	}
}
