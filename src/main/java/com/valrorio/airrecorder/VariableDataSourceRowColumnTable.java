/*
 * Turns a query's output into DataSourceValues, either one named column or, when column is blank,
 * the whole table with its headers. The content type selects the path. No content type means CLI
 * text, parsed by RowColumnTableParser with the table options named by voname. "text/xml" means
 * stdout is parsed as XML. Any other type uses an already parsed XML result stored in the Result
 * under "aosXmlResult", or throws. In the CLI path the marker is handed to the parser. In the XML
 * path it is matched against table names, and a blank marker picks the first table.
 */
package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.https.AosXmlHelper;
import com.valrorio.aos.cli.https.AosXmlHelper.AosXmlResult;
import com.valrorio.aos.cli.parser.Column;
import com.valrorio.aos.cli.parser.Page;
import com.valrorio.aos.cli.parser.Row;
import com.valrorio.aos.cli.parser.RowColumnTableParser;
import com.valrorio.aos.cli.parser.Table;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableDataSourceRowColumnTable extends VariableDataSource {

	private static final Logger logger = LoggerFactory.getLogger(VariableDataSourceRowColumnTable.class);

	public VariableDataSourceRowColumnTable(VariableManager variableManager, String query, String marker, String column, int ttl, String voname) {
		super(variableManager, query, marker, column, ttl, voname);
	}

	@Override
	protected DataSourceValues processResult(Result fetchResult)
	{
		String contentType = fetchResult.getContentType();
		if (contentType != null) {
			if (contentType.equals("text/xml")) {
				return processResultXml(fetchResult);
			}
			else {
				// result may already carry a parsed XML result
				AosXmlResult aosXmlResult = (AosXmlResult) fetchResult.getData("aosXmlResult");
				if (aosXmlResult != null) {
					return processResultXml(aosXmlResult);
				}
				// The exception reaches fetchValues in the base class, which reports the update as
				// failed.
				throw new RuntimeException("unsupported content-type: " + contentType);
			}
		}
		else {
			// plain CLI text output
			return processResultCli(fetchResult);
		}
	}

	private DataSourceValues processResultCli(Result fetchResult) {
		
		// A blank or whitespace-only marker is passed to the parser as null.
		String _marker = marker.trim().isEmpty() ? null : marker;
		// An unknown voname yields null here, and the next line then throws, which fetchValues
		// reports as a failed update.
		VariableOptions vo = variableManager.getVariableOptions(voname);
		RowColumnTableParser parser = new RowColumnTableParser(fetchResult.getStdout(), _marker, vo.getTableOptions());
		parser.process();
		
		String _column = column.trim().isEmpty() ? null : column;
		DataSourceValues dataSourceValues = new DataSourceValues();
		if (_column == null) {
			getAllValuesFromTable(parser.getTable(), dataSourceValues);
		}
		else {
			getValuesFromTable(parser.getTable(), dataSourceValues);
		}

		return dataSourceValues;
	}

	private DataSourceValues processResultXml(Result fetchResult) 
	{
		AosXmlResult aosXmlResult = AosXmlHelper.instance.parseXml(fetchResult.getStdout());
		// A parse failure returns empty values instead of throwing, so the fetch still counts as
		// successful and restarts the ttl window.
		if (aosXmlResult == null) {
			logger.error("XML parsing failed");
			return new DataSourceValues();
		}
		
		return processResultXml(aosXmlResult);
	}
	
	private DataSourceValues processResultXml(AosXmlResult aosXmlResult) 
	{
		DataSourceValues dataSourceValues = new DataSourceValues();

		if (aosXmlResult.tables == null || aosXmlResult.tables.size() == 0) {
			logger.error("No table in result");
			return dataSourceValues;
		}

		String _marker = marker.trim().isEmpty() ? null : marker;
		Table selectedTable = null;
		// If no table name equals the marker, selectedTable stays null and the result is empty,
		// without even a header.
		if (_marker != null) {
			for (Table table : aosXmlResult.tables) {
				if (table.getName().equals(_marker)) {
					selectedTable = table;
					break;
				}
			}
		}
		else {
			selectedTable = aosXmlResult.tables.get(0);
		}

		if (selectedTable != null) {
			String _column = column.trim().isEmpty() ? null : column;
			if (_column == null) {
				getAllValuesFromTable(selectedTable, dataSourceValues);
			}
			else {
				getValuesFromTable(selectedTable, dataSourceValues);
			}
		}

		return dataSourceValues;
	}

	/**
	 * Reads the single column named by column from every page, looking up its position per page. A
	 * page without that column is skipped with an error. Each cell is trimmed before it is added.
	 */
	private void getValuesFromTable(Table table, DataSourceValues newValues) 
	{
		newValues.create(column);
		
		for (Page page : table.getPages()) {
			int columnId = page.getColumnIdFor(column);
			if (columnId == -1) {
				logger.error("Column: [{}] not found", column);
				continue;
			}
			for (Row row : page.getRows()) {
				String columnContent = row.getColumnContent(columnId);
				columnContent = columnContent.trim();
				newValues.addRow(columnContent);
			}
		}
	}
	
	/**
	 * Headers come from the first page only, and rows of later pages are appended by position
	 * under them. A table with no pages never calls create, so the result has no headers.
	 */
	private void getAllValuesFromTable(Table table, DataSourceValues newValues) 
	{
		List<String> headers = null;
		
		for (Page page : table.getPages()) {
			if (headers == null) {
				headers = new ArrayList<>(page.getHeader().getNumColumns());
				for (Column h : page.getHeader().getColumns()) {
					headers.add(h.getContent().trim());
				}
				newValues.create(headers);
			}
			for (Row row : page.getRows()) {
				List<String> r = new ArrayList<>(row.getNumColumns());
				for (Column c : row.getColumns()) {
					r.add(c.getContent().trim());
				}
				newValues.addRow(r);
			}
		}
	}
}
