package com.valrorio.aos.cli.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.helper.JsonHelper;

import org.junit.jupiter.api.Test;

class TableParsersTest {

	@Test
	void showSwitchesTableIsParsedWithItsTitleAndSpans() {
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
		JsonHelper.outputToTable.apply(result, "aps");

		GenericJsonCsvTableParser parser = new GenericJsonCsvTableParser(result.getStdout(), new TableOptions(TableOptions.TABLE_PARSER_GENERIC_JSON_CSV));
		parser.process();
		Page page = parser.getTable().getPages().get(0);
		assertEquals(2, page.getNumRows());
		assertEquals("5", page.getRows().get(0).getColumnContent(page.getColumnIdFor("clients")));
		assertEquals("", page.getRows().get(1).getColumnContent(page.getColumnIdFor("clients")));
		assertEquals("Down", page.getRows().get(1).getColumnContent(page.getColumnIdFor("status")));
	}

}
