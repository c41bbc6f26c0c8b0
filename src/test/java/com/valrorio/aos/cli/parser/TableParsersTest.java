/*
 * Exercises the CLI table parsers on small hand-written outputs. RowColumnTableParser reads a
 * titled table with dashes, and GenericJsonCsvTableParser reads JSON that JsonHelper.outputToTable
 * has turned into a table. GenericTableParser reads separated text, the AOS data-plane and
 * standard parsers read a header shorter than its divider, and GenericRegexTableParser is run with
 * offsets and header regexes. Each test calls process before getTable and reads the first page.
 */
package com.valrorio.aos.cli.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.helper.JsonHelper;

import org.junit.jupiter.api.Test;

class TableParsersTest {

	@Test
	void showSwitchesTableIsParsedWithItsTitleAndSpans() {
		// The divider line sets the column spans. conductor runs past the Type divider yet still
		// lands in column 2. Two rows show that the blank line and the Total line are not read as
		// rows.
		String output = "All Switches\n"
				+ "------------\n"
				+ "IP Address  Name  Type     Status\n"
				+ "----------  ----  ----     ------\n"
				+ "10.0.0.1    mm1   conductor up\n"
				+ "10.0.0.2    md1   MD       up\n"
				+ "\n"
				+ "Total: 2\n";
		RowColumnTableParser parser = new RowColumnTableParser(output, null);
		parser.process();
		Table table = parser.getTable();
		assertEquals("All Switches", table.getName());
		Page page = table.getPages().get(0);
		assertEquals(2, page.getNumRows());
		assertEquals(2, page.getColumnIdFor("Type"));
		assertEquals("md1", page.getRows().get(1).getColumnContent(1).trim());
		assertEquals("up", page.getRows().get(0).getColumnContent(3).trim());
	}

	@Test
	void jsonReplyBecomesATableThroughOutputToTable() {
		Result result = new Result(new Query("GET /monitoring/v2/aps"));
		result.setStdout("{\"count\":2,\"aps\":[{\"name\":\"ap1\",\"clients\":5},{\"name\":\"ap2\",\"status\":\"Down\"}]}");
		// outputToTable rewrites stdout from the aps array into a table that
		// GenericJsonCsvTableParser reads. A key missing from an object, such as clients for ap2,
		// comes out as an empty cell.
		JsonHelper.outputToTable.apply(result, "aps");

		GenericJsonCsvTableParser parser = new GenericJsonCsvTableParser(result.getStdout(), new TableOptions(TableOptions.TABLE_PARSER_GENERIC_JSON_CSV));
		parser.process();
		Page page = parser.getTable().getPages().get(0);
		assertEquals(2, page.getNumRows());
		assertEquals("5", page.getRows().get(0).getColumnContent(page.getColumnIdFor("clients")));
		assertEquals("", page.getRows().get(1).getColumnContent(page.getColumnIdFor("clients")));
		assertEquals("Down", page.getRows().get(1).getColumnContent(page.getColumnIdFor("status")));
	}

	@Test
	void genericTableRowWithAnEmptyLastCellKeepsItsColumns() {
		// The trailing comma leaves an empty third cell, which must still count as a column.
		GenericTableParser parser = new GenericTableParser("name,ip,mode\nap1,10.0.0.1,\n", ",", 0, 1);
		parser.process();
		Row row = parser.getTable().getPages().get(0).getRows().get(0);
		assertEquals(3, row.getColumns().size());
		assertEquals("", row.getColumnContent(2));
	}

	@Test
	void dpTableWithAHeaderShorterThanItsDividerIsParsed() {
		// The divider has a third dash group with no header word above it.
		String output = "AP Table\n--------\n\nName  Mode\n----  ----  ------\nap1   up    ok\n";
		RowColumnTableParserAosDpStd parser = new RowColumnTableParserAosDpStd(output, null);
		parser.process();
		Page page = parser.getTable().getPages().get(0);
		// The DP parser gives the extra column an empty header and still fills its cell, and the
		// standard parser reads the same cell.
		assertEquals("", page.getHeader().getColumnContent(2));
		assertEquals("ok", page.getRows().get(0).getColumnContent(2));
		RowColumnTableParserAosStd std = new RowColumnTableParserAosStd(output, null);
		std.process();
		assertEquals("ok", std.getTable().getPages().get(0).getRows().get(0).getColumnContent(2).trim());
	}

	@Test
	void regexTableWithAHeaderOffsetPastTheOutputIsEmpty() {
		TableOptions options = new TableOptions(TableOptions.TABLE_PARSER_GENERIC_REGEX);
		// Both offsets point past the single output line, so the result must be an empty page
		// rather than a failure.
		options.setProperty("header.offset", 2);
		options.setProperty("data.offset", 4);
		GenericRegexTableParser parser = new GenericRegexTableParser("Device stand-in, Version 1.0.0\n", options);
		parser.process();
		assertEquals(0, parser.getTable().getPages().get(0).getNumRows());
	}

	@Test
	void regexTableHeaderNameThatAlsoOccursEarlierKeepsItsPlace() {
		// The header In also occurs at the start of Interface. A column found by searching for its
		// name would land at 0 instead of its own place.
		String output = "Interface  In  Out\neth0       10  20\n";
		// split header, then header.regex
		for (String headerRegex : new String[] { null, "(?<ifname>\\S+) +(?<in>\\S+) +(?<out>\\S+)" }) {
			TableOptions options = new TableOptions(TableOptions.TABLE_PARSER_GENERIC_REGEX);
			options.setProperty("header.offset", 0);
			options.setProperty("data.offset", 1);
			// null leaves header.regex unset, so the first run splits the header; the second run
			// names the columns with groups.
			options.setProperty("header.regex", headerRegex);
			GenericRegexTableParser parser = new GenericRegexTableParser(output, options);
			parser.process();
			Row row = parser.getTable().getPages().get(0).getRows().get(0);
			assertEquals("eth0", row.getColumnContent(0).trim());
			assertEquals("10", row.getColumnContent(1).trim());
			assertEquals("20", row.getColumnContent(2).trim());
		}
	}

}
