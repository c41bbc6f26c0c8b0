/*
 * Runs a parser and copies its table into a list of per-row maps keyed by trimmed column header,
 * one map per row across all pages, in order. The getters then read that list by row index or
 * header, returning single cells, a whole column, several columns joined, or a whole row.
 */
package com.valrorio.airrecorder.jexl;

import com.valrorio.aos.cli.parser.AbstractParser;
import com.valrorio.aos.cli.parser.Column;
import com.valrorio.aos.cli.parser.Page;
import com.valrorio.aos.cli.parser.Row;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declare CLI result data for row/column format
 *
 */
public class RowColumnData {
    private static final Logger logger = LoggerFactory.getLogger(RowColumnData.class);
    private List<Map<String, String>> mapList;

    public RowColumnData(AbstractParser parser) {
        logger.debug("parser: [{}]", parser.getClass().getName());
        parser.process();
        mapList = new LinkedList<Map<String, String>>();
        for (Page page : parser.getTable().getPages()) {
            for (Row row : page.getRows()) {
                // Two columns with the same trimmed header collapse into one key, with the later
                // column winning, so a row's map can hold fewer entries than the row has columns.
                Map<String, String> rowMap = new HashMap<String, String>();
                for (Column column : row.getColumns()) {
                    String header = column.getHeader().getContent().trim();
                    rowMap.put(header, column.getContent().trim());
                }
                mapList.add(rowMap);
            }
        }
        logger.debug("data rows: [{}]", mapList.size());
        if (logger.isDebugEnabled()) {
            int row = 1;
            for (Map<String, String> map : mapList) {
                logger.debug("row: [{}]", row++);
                for (String key : map.keySet()) {
                    logger.debug("\t: [{}]=[{}]", key, map.get(key));
                }
            }
            logger.debug("---");
        }
    }

    public int getRowCount() {
        return mapList.size();
    }

    /**
     * Get column count
     *
     * @return column count of the first row or 0 if there are no rows
     */
    public int getColumnCount() {
        // Only the first row is counted; later rows may have other header sets.
        if (mapList.size() > 0) {
            return mapList.get(0).size();
        }
        return 0;
    }

    /**
     * row is zero-based. An index outside 0..size-1 throws IndexOutOfBoundsException, and an
     * unknown header returns null.
     */
    public String getDataAtRowColumn(int row, String columnKey) {
        String data = mapList.get(row).get(columnKey);
        logger.debug("data at row: [{}] column: [{}]", row, columnKey);
        return data;
    }

    public List<String> getDataAtColumn(String columnKey) {
        List<String> columnData = new LinkedList<String>();
        for (Map<String, String> row : mapList) {
            // A row lacking the header adds null, so the result always has one entry per row.
            columnData.add(row.get(columnKey));
        }
        logger.debug("[{}] data at column: [{}]", columnData.size(), columnKey);
        return columnData;
    }

    /**
     * Concatenates whole columns, not rows: for keys {A,B} over rows (a1,b1),(a2,b2), the result
     * is a1,a2,b1,b2.
     */
    public List<String> getDataAtColumns(String[] columnKeys) {
        List<String> columnData = new LinkedList<String>();
        String columnsKeyHeader = "";
        for (String columnKey : columnKeys) {
            columnsKeyHeader += columnKey + " ";
            columnData.addAll(getDataAtColumn(columnKey));
        }
        logger.debug("[{}] data at columns [{}]", columnData.size(), columnsKeyHeader);
        return columnData;
    }

    /**
     * Returns the stored map itself, so changes made to it alter later lookups.
     */
    public Map<String, String> getDataAtRow(int row) {
        return mapList.get(row);
    }
}
