/*
 * Checks AosXmlHelper on one small XML reply. parseXml turns the t, th, r and c elements into
 * named tables and the data element into leading CLI text. convert replaces or keeps the result's
 * stdout depending on conversion mode and content type. The text form is read back with
 * RowColumnTableParser to show that it follows the CLI table layout.
 */
package com.valrorio.aos.cli.https;

import static org.junit.jupiter.api.Assertions.*;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.https.AosXmlHelper.AosXmlResult;
import com.valrorio.aos.cli.parser.Page;
import com.valrorio.aos.cli.parser.RowColumnTableParser;

import org.junit.jupiter.api.Test;

class AosXmlHelperTest {

	/**
	 * A data element with free text, then one table named by tn, with h header cells and two rows
	 * of c cells.
	 */
	static final String REPLY = "<re><data name=\"show ap database\">Flags: a = Reboot</data>"
			+ "<t tn=\"AP Database\"><th><h>Name</h><h>IP Address</h></th>"
			+ "<r><c>ap1</c><c>10.0.0.1</c></r><r><c>ap2</c><c>10.0.0.2</c></r></t></re>";

	@Test
	void replyBecomesNamedTablesAndCliText() {
		AosXmlResult parsed = AosXmlHelper.instance.parseXml(REPLY);
		assertEquals(1, parsed.tables.size());
		assertEquals("AP Database", parsed.tables.get(0).getName());
		Page page = parsed.tables.get(0).getPages().get(0);
		assertEquals(1, page.getColumnIdFor("IP Address"));
		assertEquals("10.0.0.2", page.getRows().get(1).getColumnContent(1));
		// Row cells point to the header's own column objects, not copies.
		assertSame(page.getHeader().getColumns().get(1), page.getRows().get(1).getColumns().get(1).getHeader());

		// the text form is CLI output that the table parser reads back
		RowColumnTableParser parser = new RowColumnTableParser(parsed.text, null);
		parser.process();
		assertEquals("AP Database", parser.getTable().getName());
		assertEquals("ap2", parser.getTable().getPages().get(0).getRows().get(1).getColumnContent(0).trim());
		assertTrue(parsed.text.startsWith("Flags: a = Reboot"));

		// Input that is not an XML reply yields null rather than an empty result.
		assertNull(AosXmlHelper.instance.parseXml("% Invalid input"));
	}

	@Test
	void conversionReplacesOutputAndAttachesTheParsedReply() {
		// Mode 0 keeps the XML as stdout but still attaches the parsed reply. Mode 1 gives JSON,
		// and mode 2 gives CLI text with CRLF line ends.
		Result none = convert(0, "text/xml; charset=UTF-8");
		assertEquals(REPLY, none.getStdout());
		assertNotNull(none.getData("aosXmlResult"));

		Result json = convert(1, "text/xml");
		assertEquals("application/json", json.getContentType());
		assertTrue(json.getStdout().contains("\"tn\": \"AP Database\""));
		assertNotNull(json.getData("aosXmlResult"));

		Result text = convert(2, "text/xml");
		assertEquals("text/plain", text.getContentType());
		assertTrue(text.getStdout().contains("\r\nAP Database\r\n-----------\r\n"));

		// A text/html reply is left untouched and gets no parsed reply, even in mode 2.
		Result html = convert(2, "text/html");
		assertEquals(REPLY, html.getStdout());
		assertNull(html.getData("aosXmlResult"));
	}

	private static Result convert(int xmlConversion, String contentType) {
		Result result = new Result(new Query("show ap database"));
		result.setStdout(REPLY);
		result.setContentType(contentType);
		AosXmlHelper.instance.convert(result, xmlConversion);
		return result;
	}
}
