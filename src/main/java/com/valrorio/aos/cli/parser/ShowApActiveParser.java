/*
 * Parses the given output as a standard row/column table under the fixed marker "Active AP Table",
 * processing once at construction.
 */
package com.valrorio.aos.cli.parser;

public class ShowApActiveParser extends RowColumnTableParserAosStd {

	public ShowApActiveParser(String showApActiveOutput) {
		super(showApActiveOutput, "Active AP Table");
		// Calls the inherited processing directly, because this class's own process() override
		// does nothing.
		super.process();
	}

	@Override
	public void process() {
		// Don't process twice.
	}
}
