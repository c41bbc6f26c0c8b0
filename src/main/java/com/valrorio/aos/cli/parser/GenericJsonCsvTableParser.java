package com.valrorio.aos.cli.parser;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table with json csv data parser.
 * <p>
 * <b>Description</b>
 * <p>
 * The table is a two-dimensional array of objects:<br>
 * <code>Array[Array[Object]]</code>. The first Array is the
 * representation of the table data, the inner Array is the
 * representation of the table row data. The table header is
 * in the first row of the table.
 * <p>
 * Table options:<br>
 * <code>parser=generic-json-csv</code><br>
 */
public class GenericJsonCsvTableParser extends AbstractParser {
    
    private static final Logger logger = LoggerFactory
            .getLogger(GenericJsonCsvTableParser.class);
	
	/**
	 * The table content, that is, the text to be processed.
	 */
	protected String source;
	
	/**
	 * Parser constructor.
	 * <P>
	 * @param source The table contents.
	 * @param tableOptions The table options (not used).
	 */
	public GenericJsonCsvTableParser(String source, TableOptions tableOptions) {
		this.source = source;
	}
	
	/**
	 * Reads the source into content lines.
	 */
	@Override
	protected void readContent() {
	    readContent(source);
	}

	@Override
	protected void parse() {

	    // Parses source directly, not contentLines. Source must be a JSON array of arrays; the
	    // first inner array is the header.
	    JSONArray json = new JSONArray(source);
	    
	    int tsize = json.length();
	    
	    logger.debug("json table size: [{}]", tsize);
	    
	    // A header plus at least one data row is needed. With fewer rows, or an empty header, no
	    // page is added and the table keeps no name.
	    if (tsize <= 1)
	        return;
	    
	    JSONArray theader = json.getJSONArray(0);
	    
	    int hsize = theader.length();
	    
	    logger.debug("json table header size: [{}]", hsize);
	    
	    if (hsize <= 0)
	        return;
	    
	    // add page
        Page page = new Page(getTable());
        getTable().getPages().add(page);
        
	    // populate page header row
        Row hrow = page.getHeader();
        
	    for (int i=0;i<hsize;i++) {
	        Column hc = new Column(null);
	        hc.setContent(theader.getString(i));
	        hrow.getColumns().add(hc);
	        logger.debug("json table header column: [{}]", hc.getContent());
	    }
        
        // Data rows shorter than the header get fewer columns. They are not padded, so column
        // counts can differ between rows.
        for (int i=1;i<tsize;i++) {
        
            JSONArray trow = json.getJSONArray(i);
            int rsize = trow.length();
            logger.debug("json table data row: [{}]", i);
        
            // populate page data row
            Row drow = new Row(page);
            
            // data values beyond the header width are dropped
            for (int j=0; j<rsize && j<hsize; j++) {
                Column dc = new Column(hrow.getColumns().get(j));
                dc.setContent(trow.optString(j));
                drow.getColumns().add(dc);
                logger.debug("json table data row column: [{}] value: [{}]", dc.getHeader().getContent(), dc.getContent());
            }
            
            page.getRows().add(drow);
        }
        
        getTable().setName("generic json csv table");
	}
}
