package com.valrorio.aos.cli.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn clock command output into epoch or offset milliseconds. Callers check
 * results against TIME_UNDEF.
 */
public class ShowClockParser {
	private static final Logger logger = LoggerFactory.getLogger(ShowClockParser.class);
	private static final String CLOCK_TIMEZONE = "clock timezone ";
	public static final long TIME_UNDEF = Long.MIN_VALUE;
	
	/**
	 * Parses the output of a "show clock" command
	 * 
	 * @param showClockOutput output of "show clock" command
	 * 
	 * @return time in milliseconds since epoch or TIME_UNDEF if not able to parse time
	 */
	public static long parseShowClockOutput(String showClockOutput) {
		return parseShowClockOutput(showClockOutput, null);
	}
	
	/**
	 * Parses the output of a "show clock" command
	 * 
	 * @param showClockOutput output of "show clock" command
	 * @param rawDateTime out parameter to get raw datetime string
	 * 
	 * @return time in milliseconds since epoch or TIME_UNDEF if not able to parse time
	 */
	public static long parseShowClockOutput(String showClockOutput, StringBuilder rawDateTime) {
		
		logger.debug("parsing show clock output: {}", showClockOutput);
		
		if (showClockOutput == null)
			return TIME_UNDEF;
		
		// When the output is wrapped in markup, only the text between the first "\">" and the
		// first "</" is used. If "</" comes first, substring throws and the method returns
		// TIME_UNDEF.
		int data1_end = showClockOutput.indexOf("\">");
		if (data1_end != -1) {
			int data2_begin = showClockOutput.indexOf("</");
			if (data2_begin == -1)
				return TIME_UNDEF;
			try {
				showClockOutput = showClockOutput.substring(data1_end + 2, data2_begin);
			} catch (IndexOutOfBoundsException e) {
				return TIME_UNDEF;
			}
		}
		
		showClockOutput = showClockOutput.trim();
		if (showClockOutput.length() == 0)
			return TIME_UNDEF;
		
		logger.debug("extracted output: {}", showClockOutput);
		
		SimpleDateFormat sdf;
		if (showClockOutput.startsWith("Current Time")) {
			int colon = showClockOutput.indexOf(':');
			if (colon == -1)
				return TIME_UNDEF;
			final String datetime = "yyyy-MM-dd HH:mm:ss";
			try {
				showClockOutput = showClockOutput.substring(colon + 1);
				// Keeps exactly as many characters as the pattern string is long (19), counted
				// from just after the first colon. Shorter text gives TIME_UNDEF. The result is
				// read in the JVM's default time zone.
				showClockOutput = showClockOutput.substring(0, datetime.length());
			} catch (IndexOutOfBoundsException e) {
				logger.debug("date parsing failed: {}", e.getMessage());
				return TIME_UNDEF;
			}
			// rawDateTime is filled before parsing, so it can hold text even when TIME_UNDEF is
			// returned.
			if (rawDateTime != null)
				rawDateTime.append(showClockOutput);
			sdf = new SimpleDateFormat(datetime);
		} else {
			if (rawDateTime != null)
				rawDateTime.append(showClockOutput);
			// The zone comes from the text itself. Day and month names are read in the default
			// locale.
			sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
		}
		
		try {
			return sdf.parse(showClockOutput).getTime();
		} catch (ParseException e) {
			logger.debug("date parsing failed: {}", e.getMessage());
			return TIME_UNDEF;
		}
	}
	
	/**
	 * Parses the output of "show clock timezone" command
	 * 
	 * @param showClockTimezoneOutput output of "show clock timezone" command
	 * 
	 * @return timezone offset in milliseconds or Long.MIN_VALUE if not able to parse offset
	 */
	public static long parseShowClockTimezoneOutput(String showClockTimezoneOutput) {
		
		logger.debug("parsing show clock timezone output: {}", showClockTimezoneOutput);
		
		if (showClockTimezoneOutput == null)
			return TIME_UNDEF;
		
		int data1_end = showClockTimezoneOutput.indexOf("\">");
		if (data1_end != -1) {
			int data2_begin = showClockTimezoneOutput.indexOf("</");
			if (data2_begin == -1)
				return TIME_UNDEF;
			try {
				showClockTimezoneOutput = showClockTimezoneOutput.substring(data1_end + 2, data2_begin);
			} catch (IndexOutOfBoundsException e) {
				return TIME_UNDEF;
			}
		}
		
		showClockTimezoneOutput = showClockTimezoneOutput.trim();
		if (showClockTimezoneOutput.length() == 0)
			return TIME_UNDEF;

		logger.debug("extracted output: {}", showClockTimezoneOutput);

		if (!showClockTimezoneOutput.startsWith(CLOCK_TIMEZONE)) {
			logger.debug("no clock timezone");
			return TIME_UNDEF;
		}
		
		// expected remainder: "<zone> [+-]<hours>"
		
		showClockTimezoneOutput = showClockTimezoneOutput.substring(CLOCK_TIMEZONE.length());
		
		int indexHours = showClockTimezoneOutput.indexOf(' ');
		if (indexHours == -1) {
			logger.debug("expecting ZZZ [+-]hh");
			return TIME_UNDEF;
		}
		try {
			// Only whole hours are accepted. For example, "clock timezone PST -8" gives -8 *
			// 3600000 = -28800000. "5:30" or extra tokens fail parseInt and give TIME_UNDEF.
			String tzHours = showClockTimezoneOutput.substring(indexHours).trim();
			int hours = Integer.parseInt(tzHours);
			return hours * 60 * 60 * 1000;
		} catch (NumberFormatException e) {
			return TIME_UNDEF;
		}
	}
}
