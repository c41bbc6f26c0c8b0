package com.valrorio.aos.cli.https;

import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.parser.Column;
import com.valrorio.aos.cli.parser.Page;
import com.valrorio.aos.cli.parser.Row;
import com.valrorio.aos.cli.parser.Table;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the XML reply of the WebUI command screen. The root element holds, in the order of the
 * CLI output, text elements such as &lt;data name="..."&gt;text&lt;/data&gt; and tables such as
 * &lt;t tn="AP Database"&gt;&lt;th&gt;&lt;h&gt;Name&lt;/h&gt;...&lt;/th&gt;&lt;r&gt;&lt;c&gt;ap1&lt;/c&gt;...&lt;/r&gt;&lt;/t&gt;.
 */
public class AosXmlHelper {

	private static final Logger logger = LoggerFactory.getLogger(AosXmlHelper.class);

	public static AosXmlHelper instance = new AosXmlHelper();

	/**
	 * The parsed reply: its tables, named after the table titles, and the reply as CLI text.
	 */
	public static class AosXmlResult {
		public List<Table> tables = new ArrayList<>();
		public String text;
	}

	/**
	 * @return the parsed reply, or null when it isn't XML
	 */
	public AosXmlResult parseXml(String xml) {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			root = builder.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
		} catch (Exception e) {
			logger.debug("XML parsing failed: {}", e.getMessage());
			return null;
		}

		AosXmlResult aosXmlResult = new AosXmlResult();
		StringBuilder text = new StringBuilder();
		for (Element element : children(root)) {
			if (element.getTagName().equals("t")) {
				Table table = parseTable(element);
				aosXmlResult.tables.add(table);
				appendText(table, text);
			}
			else {
				text.append(element.getTextContent().trim()).append("\r\n");
			}
		}
		aosXmlResult.text = text.toString();
		return aosXmlResult;
	}

	/**
	 * Applies the XML conversion to an XML reply: attaches the parsed reply as data "aosXmlResult"
	 * and, for json (1) or text (2), replaces stdout and the content type. Other results stay as
	 * they are.
	 */
	public void convert(Result result, int xmlConversion) {
		String contentType = result.getContentType();
		if (contentType == null || !contentType.startsWith("text/xml") || result.getStdout() == null) {
			return;
		}
		AosXmlResult aosXmlResult = parseXml(result.getStdout());
		if (aosXmlResult == null) {
			return;
		}
		result.setData("aosXmlResult", aosXmlResult);
		if (xmlConversion == 1) {
			result.setStdout(XML.toJSONObject(result.getStdout()).toString(2) + "\r\n");
			result.setContentType("application/json");
		}
		else if (xmlConversion == 2) {
			result.setStdout(aosXmlResult.text);
			result.setContentType("text/plain");
		}
	}

	private Table parseTable(Element element) {
		Table table = new Table();
		table.setName(element.getAttribute("tn"));
		Page page = new Page(table);
		table.getPages().add(page);
		for (Element r : children(element)) {
			boolean header = r.getTagName().equals("th");
			Row row = header ? page.getHeader() : new Row(page);
			int i = 0;
			for (Element c : children(r)) {
				List<Column> headers = page.getHeader().getColumns();
				Column column = new Column(header ? null : (i < headers.size() ? headers.get(i) : null));
				column.setContent(c.getTextContent());
				row.getColumns().add(column);
				i++;
			}
			if (!header) {
				page.getRows().add(row);
			}
		}
		return table;
	}

	/**
	 * Writes a table the way the CLI shows it: title, dashes, header, divider and the rows.
	 */
	private void appendText(Table table, StringBuilder text) {
		Page page = table.getPages().get(0);
		List<Integer> widths = new ArrayList<>();
		List<Row> rows = new ArrayList<>();
		rows.add(page.getHeader());
		rows.addAll(page.getRows());
		for (Row row : rows) {
			for (int i = 0; i < row.getNumColumns(); i++) {
				int width = row.getColumnContent(i).length();
				if (i == widths.size()) {
					widths.add(width);
				}
				else if (width > widths.get(i)) {
					widths.set(i, width);
				}
			}
		}
		text.append("\r\n").append(table.getName()).append("\r\n").append("-".repeat(table.getName().length())).append("\r\n");
		List<String> dashes = new ArrayList<>();
		for (int width : widths) {
			dashes.add("-".repeat(width));
		}
		appendLine(page.getHeader(), widths, text);
		appendLine(dashes, widths, text);
		for (Row row : page.getRows()) {
			appendLine(row, widths, text);
		}
		text.append("\r\n");
	}

	private void appendLine(Row row, List<Integer> widths, StringBuilder text) {
		List<String> cells = new ArrayList<>();
		for (Column column : row.getColumns()) {
			cells.add(column.getContent());
		}
		appendLine(cells, widths, text);
	}

	private void appendLine(List<String> cells, List<Integer> widths, StringBuilder text) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < cells.size(); i++) {
			line.append(String.format("%-" + (widths.get(i) + 2) + "s", cells.get(i)));
		}
		text.append(line.toString().stripTrailing()).append("\r\n");
	}

	private static List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}
}
