package com.valrorio.aos.cli.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed CLI table: its name (the title line) and its pages in the order they were read.
 */
public class Table {

	private String name = "";

	private List<Page> pages = new ArrayList<Page>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Page> getPages() {
		return pages;
	}

}
