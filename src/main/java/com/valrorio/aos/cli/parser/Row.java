package com.valrorio.aos.cli.parser;

import java.util.LinkedList;
import java.util.List;

public class Row {

	/**
	 * One row belongs to one page.
	 */
	private Page page;
	
	/**
	 * The columns, for data rows. Possibly empty for header rows
	 * when computed outside of this class.
	 */
	private List<Column> columns;
	
	/**
	 * Sub rows.
	 */
	private List<Row> subRows;
	
	/**
	 * A new row starts with no columns and no sub rows.
	 */
	public Row(Page page) {
		this.page = page;
		columns = new LinkedList<Column>();
		subRows = new LinkedList<Row>();
	}

	public Page getPage() {
		return page;
	}

	public List<Column> getColumns() {
		return columns;
	}
	
	public int getNumColumns() {
		return columns.size();
	}
	
	public List<Row> getSubRows() {
		return subRows;
	}
	
	/**
	 * Takes a 0-based index. Each call walks the linked list from the start.
	 */
	public String getColumnContent(int column) {
		return columns.get(column).getContent();
	}
}
