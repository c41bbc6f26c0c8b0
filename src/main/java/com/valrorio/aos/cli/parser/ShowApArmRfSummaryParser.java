package com.valrorio.aos.cli.parser;

import com.valrorio.aos.cli.parser.exception.NoTableMarkerException;

public class ShowApArmRfSummaryParser extends RowColumnTableParserAosStd {

	private static final String CHANNEL_SUMMARY = "Channel Summary";
	private static final String HT_CHANNEL_SUMMARY = "HT Channel Summary";
	private static final String HT_VHT_CHANNEL_SUMMARY = "HT/VHT Channel Summary";
	private static final String INTERFACE_NAME = "Interface Name";
	private static final String ARM_SUMMARY_FAKE_HEADER = "ARM Summary\n-----------\n";

	public ShowApArmRfSummaryParser(String showApArmRfSummaryOutput) {

		// Empty source and marker run setup only; allTables is then cleared so it holds the tables
		// added below, in order: channel summary, HT table, wifi0, wifi1.
		super("", "");
		super.preProcess();
		allTables.clear();

		// Channel summary:
		String channelSummary = extractChannelSummary(showApArmRfSummaryOutput);
		RowColumnTableParser csParser = new RowColumnTableParser(channelSummary, null);

		try {
			csParser.process();
		} catch (NoTableMarkerException e) {
			// No marker: keep the (possibly empty) table as is.
		}
		allTables.add(csParser.getTable());

		// HT Channel summary: Expect empty string in case HT or VHT channels do
		// not exist.
		String htVhtChannelSummary = extractHtVhtChannelSummary(showApArmRfSummaryOutput);
		Table table;
		// HT/VHT is checked first because the "HT Channel Summary" text also occurs inside the
		// "HT/VHT Channel Summary" title.
		if (htVhtChannelSummary.equals("")) {
			String htChannelSummary = extractHtChannelSummary(showApArmRfSummaryOutput);
			if (htChannelSummary.equals("")) {
				// A missing HT section still adds a table named "HT Channel Summary", keeping the
				// table count fixed.
				table = new Table();
				table.setName(HT_CHANNEL_SUMMARY);
			} else {
				RowColumnTableParser htcsParser = new RowColumnTableParser(htChannelSummary, null);
				// Unlike the channel summary, a missing marker here throws out of the constructor.
				htcsParser.process();
				table = htcsParser.getTable();
			}
		} else {
			RowColumnTableParser htcsParser = new RowColumnTableParser(htVhtChannelSummary, null);
			htcsParser.process();
			table = htcsParser.getTable();
		}
		allTables.add(table);

		// ARM channel-assignment: colon (":") separated name/value lines
		String[] armAssignments = extractArmAssignment(showApArmRfSummaryOutput);

		for (int i = 0; i < armAssignments.length; i++) {
			String source = armAssignments[i];
			if (source.equals("")) {
				// Empty table.
				table = new Table();
			} else {
				// The assignment has no table header, so build a fake one whose
				// "Name" column ends at the first colon and parse it as a two-column table.
				int colon = source.indexOf(':');
				// The first colon must sit at index 10 or later, otherwise the assignment is
				// rejected.
				if (colon == -1 || colon < 10) {
					throw new RuntimeException("Expecting ':' in ARM assignment");
				}
				StringBuilder headerLine = new StringBuilder("Name");
				StringBuilder dividerLine = new StringBuilder("----");
				// Pads "Name" and its dashes to the colon index; for a colon at 14 that is "Name"
				// plus 10 spaces over 14 dashes, each followed by the Value column.
				while (headerLine.length() < colon) {
					headerLine.append(' ');
					dividerLine.append('-');
				}
				headerLine.append(" Value\n");
				dividerLine.append(" -----\n");
				// The fake header starts with a title over a dash line of the same length, so
				// marker auto-detection finds it.
				source = ARM_SUMMARY_FAKE_HEADER + headerLine + dividerLine + source;

				RowColumnTableParser parser = new RowColumnTableParser(source, null);
				parser.process();
				table = parser.getTable();
			}
			
			// Rename table to wifi0/wifi1 since both assignment tables
			// would otherwise have the same name.
			table.setName("wifi" + i);
			allTables.add(table);

		}

	}

	@Override
	public void process() {
		// Don't process twice.
	}

	/**
	 * The section ends at the first of HT, HT/VHT or "Interface Name" found, checked in that
	 * order; "" when no "Channel Summary" text occurs.
	 */
	private static String extractChannelSummary(String showApArmRfSummaryOutput) {
		String channelSummary = null;
		int channelSummaryStart = showApArmRfSummaryOutput.indexOf(CHANNEL_SUMMARY);
		if (channelSummaryStart != -1) {
			// Channel summary exists
			// Find end of channel summary by looking for HT Channel Summary.
			int htChannelSummaryStart = showApArmRfSummaryOutput.indexOf(HT_CHANNEL_SUMMARY);
			if (htChannelSummaryStart != -1) {
				// Channel summary followed by HT channel summary
				channelSummary = showApArmRfSummaryOutput.substring(channelSummaryStart, htChannelSummaryStart);
			} else {
				// Channel summary followed by HT/VHT channel summary
				int htVhtChannelSummaryStart = showApArmRfSummaryOutput.indexOf(HT_VHT_CHANNEL_SUMMARY);
				if (htVhtChannelSummaryStart != -1) {
					channelSummary = showApArmRfSummaryOutput.substring(channelSummaryStart, htVhtChannelSummaryStart);
				} else {
					// Find end of channel summary by looking for arm
					// assignments.
					// If found, trim at assignments, otherwise go to end.
					int armAssignmentStart = showApArmRfSummaryOutput.indexOf(INTERFACE_NAME);
					if (armAssignmentStart != -1) {
						channelSummary = showApArmRfSummaryOutput.substring(channelSummaryStart, armAssignmentStart);
					} else {
						channelSummary = showApArmRfSummaryOutput.substring(channelSummaryStart);
					}
				}
			}
		} else {
			return "";
		}
		return channelSummary;
	}

	private static String extractHtChannelSummary(String showApArmRfSummaryOutput) {
		String htChannelSummary = null;
		// Find beginning of channel summary
		int htChannelSummaryStart = showApArmRfSummaryOutput.indexOf(HT_CHANNEL_SUMMARY);
		if (htChannelSummaryStart != -1) {
			// HT Channel summary exists
			// Find "Interface Name" and cut there (if any)
			int armAssignmentStart = showApArmRfSummaryOutput.indexOf(INTERFACE_NAME);
			if (armAssignmentStart != -1) {
				// Cut there
				htChannelSummary = showApArmRfSummaryOutput.substring(htChannelSummaryStart, armAssignmentStart);
			} else {
				// No arm assignments, treat as missing
				return "";
			}
		} else {
			// Nothing to cut
			return "";
		}
		return htChannelSummary;
	}

	private static String extractHtVhtChannelSummary(String showApArmRfSummaryOutput) {
		String htVhtChannelSummary = null;
		// Find beginning of channel summary
		int htVhtChannelSummaryStart = showApArmRfSummaryOutput.indexOf(HT_VHT_CHANNEL_SUMMARY);
		if (htVhtChannelSummaryStart != -1) {
			// HT/VHT Channel summary exists
			// Find "Interface Name" and cut there (if any)
			int armAssignmentStart = showApArmRfSummaryOutput.indexOf(INTERFACE_NAME);
			if (armAssignmentStart != -1) {
				// Cut there
				htVhtChannelSummary = showApArmRfSummaryOutput.substring(htVhtChannelSummaryStart, armAssignmentStart);
			} else {
				// No arm assignments, treat as missing
				return "";
			}
		} else {
			// Nothing to cut
			return "";
		}
		return htVhtChannelSummary;
	}

	private static String[] extractArmAssignment(String showApArmRfSummaryOutput) {
		String armAssignment[] = new String[2];
		// Default both arm-assignments to Empty string.
		armAssignment[1] = "";
		armAssignment[0] = "";
		// Find beginning of first arm-assignment
		int firstArmAssignment = showApArmRfSummaryOutput.indexOf(INTERFACE_NAME);
		// Both entries stay "" unless "Interface Name" occurs at least twice; one occurrence alone
		// returns nothing.
		if (firstArmAssignment == -1) {
			return armAssignment;
		}
		// Find beginning of second arm-assignment, searching after the first one.
		if (showApArmRfSummaryOutput.length() <= firstArmAssignment + 1) {
			return armAssignment;
		}
		// Searching from one past the first match skips it; the result is relative and made
		// absolute below, e.g. first at 100, relative 50 gives 151.
		int secondArmAssignment = showApArmRfSummaryOutput.substring(firstArmAssignment + 1).indexOf(INTERFACE_NAME);
		if (secondArmAssignment == -1) {
			return armAssignment;
		}

		secondArmAssignment += firstArmAssignment + 1;
		armAssignment[0] = showApArmRfSummaryOutput.substring(firstArmAssignment, secondArmAssignment);
		armAssignment[1] = showApArmRfSummaryOutput.substring(secondArmAssignment);
		return armAssignment;
	}

}
