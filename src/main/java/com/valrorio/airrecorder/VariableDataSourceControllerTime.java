package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.https.AosXmlHelper.AosXmlResult;
import com.valrorio.aos.cli.parser.ShowClockParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns clock output into one "Time" column with one row, formatted with the marker as the date
 * pattern, in UTC.
 */
public class VariableDataSourceControllerTime extends VariableDataSource {
	
	private static final Logger logger = LoggerFactory.getLogger(VariableDataSourceControllerTime.class);
	
	private SimpleDateFormat sdf;
	
	public VariableDataSourceControllerTime(VariableManager variableManager, String query, String marker, String column, int ttl, String voname) {
		super(variableManager, query, marker, column, ttl, voname);
		
		sdf = new SimpleDateFormat(marker);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	protected DataSourceValues processResult(Result fetchResult)
	{
		DataSourceValues dataSourceValues = new DataSourceValues();
		dataSourceValues.create("Time");
		
		// an XML reply (--protocol https) is read from its parsed text, whatever --xml-conversion made of stdout
		AosXmlResult aosXmlResult = (AosXmlResult) fetchResult.getData("aosXmlResult");
		String showClockOutput = (aosXmlResult != null) ? aosXmlResult.text : fetchResult.getStdout();
		// The "EEE MMM dd HH:mm:ss zzz yyyy" form: replaces the second-last space-separated token
		// with "UTC" and keeps the last token. With fewer than two spaces, substring throws. The
		// "Current Time" form has no zone and is parsed as it is.
		if (!showClockOutput.trim().startsWith("Current Time")) {
			int lastSpace = showClockOutput.lastIndexOf(' ');
			int beforeLastSpace = showClockOutput.substring(0, lastSpace).lastIndexOf(' ');
			showClockOutput = showClockOutput.subSequence(0, beforeLastSpace) + " UTC" + showClockOutput.substring(lastSpace);
		}
		logger.debug("processed: [{}]", showClockOutput);
		
		long time = ShowClockParser.parseShowClockOutput(showClockOutput);
		// Long.MIN_VALUE means the parse failed, which leaves the column with no rows.
		if (time != Long.MIN_VALUE) {
			String text = sdf.format(new Date(time));
			dataSourceValues.addRow(text);
			logger.debug("output: [{}]", text);
		}
		
		return dataSourceValues;
	}

}
