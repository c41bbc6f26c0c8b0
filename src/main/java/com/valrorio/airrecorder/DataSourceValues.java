/*
 * In-memory table of string rows with a header list and an optional selected column. A column's
 * position in headers is its index into each row, and lookups by name go through headers.indexOf.
 * generationId is carried unchanged through both clone variants.
 */
package com.valrorio.airrecorder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DataSourceValues {

	public long generationId = 0;

	private List<String> headers;
	private List<List<String>> data;
	/**
	 * -1 means no column is selected.
	 */
	private int selectedColumnId = -1;
	
	public DataSourceValues() {
		headers = new LinkedList<String>();
		data = new LinkedList<List<String>>();
		selectedColumnId = -1;
	}
	
	/**
	 * The new instance shares this instance's header and row lists, so rows or columns added to
	 * either one appear in both.
	 */
	public DataSourceValues cloneWithData() {
		DataSourceValues o = new DataSourceValues();
		
		o.generationId = generationId;
		o.headers = headers;
		o.data = data;
		o.selectedColumnId = selectedColumnId;
		
		return o;
	}
	
	/**
	 * Copies the header list. The rows start empty, since the constructor creates a new list.
	 */
	public DataSourceValues cloneWithoutData() {
		DataSourceValues o = new DataSourceValues();
		
		o.generationId = generationId;
		o.headers = new LinkedList<String>(headers);
		o.selectedColumnId = selectedColumnId;
		
		return o;
	}
	
	public List<String> getHeaders() {
		return headers;
	}

	/**
	 * Replaces the headers with a single column and selects it; existing rows are left as they
	 * are.
	 */
	public void create(String header) {
		headers = new ArrayList<String>(1);
		headers.add(header);
		selectedColumnId = 0;
	}

	/**
	 * Keeps the caller's list itself and leaves the selected column unchanged.
	 */
	public void create(List<String> headers) {
		this.headers = headers;
	}

	public void addHeader(String header) {
		headers.add(header);
	}

	public void addRow(String columnValue) {
		List<String> r = new ArrayList<String>(1);
		r.add(columnValue);
		data.add(r);
	}

	public void addRow(List<String> row) {
		data.add(row);
	}

	public void addRow(DataSourceValues values, int r) {
		// Appends the other table's row object itself, so later changes to it show in both tables.
		data.add(values.data.get(r));
	}

	public int getRowCount() {
		return data.size();
	}

	public List<String> getValuesAtRow(int r) {
		return data.get(r);
	}

	public String getSelectedColumnValueAtRow(int r) {
		List<String> l = data.get(r);
		try {
			return l.get(selectedColumnId);
		} catch(IndexOutOfBoundsException e) {
			// With no column selected the index is -1, which reaches this branch.
			throw new RuntimeException(".select() needed!");
		}		
	}

	public List<String> getValuesAtColumn(String column) {
		int c = headers.indexOf(column);
		// An unknown column is tolerated only when there are no rows: the loop then does nothing
		// and an empty list is returned.
		if (data.size() > 0 && c == -1) {
			throw new RuntimeException("getValuesAtColumn: column: " + column + " not found!");
		}
		List<String> values = new ArrayList<String>(data.size());
		for (List<String> row : data) {
			values.add(row.get(c));
		}
		return values;
	}
	
	 public int getSelectedColumnId() {
		return selectedColumnId;
	}

	public void setSelectedColumn(int columnId) {
		if(columnId >= 0 && columnId < headers.size()) {
			selectedColumnId = columnId;
		 }
		 else {
			throw new RuntimeException("setSelectedColumn: column: " + columnId + " out of bound");
		}
	 }
	
	public void setSelectedColumn(String column) {
		int c = headers.indexOf(column);
		if (data.size() > 0 && c == -1) {
			throw new RuntimeException("select(): column: " + column + " not found!");
		}
		// With no rows, an unknown name stores -1, which clears the selection.
		selectedColumnId = c;
	}

	public List<String> getSelectedValues() {
		// With rows present and nothing selected the result is null, not an empty list.
		if(data.size() > 0 && selectedColumnId < 0) {
			return null;
		}
		else if(data.size() > 0 && selectedColumnId >= headers.size()) {
			throw new RuntimeException("select(): column: " + selectedColumnId + " out of bound");
		}
		List<String> values = new ArrayList<String>(data.size());
		for (List<String> row : data) {
			values.add(row.get(selectedColumnId));
		}
		return values;
	}
	
	public void dumpValues(PrintStream printStream) {
		printStream.println("Headers: " + headers);
		printStream.println("Data: [");
		for (int r=0; r<data.size(); ++r) {
			printStream.println(" " + data.get(r));
		}
		printStream.println("]");
	}

	@Override
	public String toString() {
		return "Columns: " + headers.size() + ", Rows: " + data.size() + ", sc: " + selectedColumnId + ", gen: " + generationId;
	}

    public void addColumn(String appendColumn) {
    	addHeader(appendColumn);
		// Pads every row with an empty string so rows stay aligned with the headers; tables that
		// share these rows through cloneWithData see the padding too.
		for (int r = 0; r<data.size(); ++r) {
			data.get(r).add("");
		}
	}
}
