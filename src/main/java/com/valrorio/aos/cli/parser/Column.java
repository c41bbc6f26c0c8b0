package com.valrorio.aos.cli.parser;

/**
 * One cell: a header cell has no header, a data cell holds its page's header cell. Begin
 * (inclusive) and end (exclusive) are the cell's offsets in the line, -1 when unknown.
 */
public class Column {

	private Column header;

	private String content = "";

	private int begin = -1;

	private int end = -1;

	public Column(Column header) {
		this.header = header;
	}

	public Column getHeader() {
		return header;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

}
