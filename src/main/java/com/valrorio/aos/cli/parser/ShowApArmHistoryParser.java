package com.valrorio.aos.cli.parser;

import com.valrorio.aos.cli.parser.exception.NoTableMarkerException;

public class ShowApArmHistoryParser extends RowColumnTableParserAosStd {

	private static final String INTERFACE_WIFI = "Interface :wifi";
	private static final String HISTORY_END_MARKER = "\nI: ";

	public ShowApArmHistoryParser(String showApArmHistoryOutput) {

		super("", "");
		// Empty source and marker run setup only; allTables is then cleared so it holds just the
		// per-interface tables.
		super.preProcess();
		allTables.clear();

		String[] wifis = extractWifis(showApArmHistoryOutput);

		for (int i = 0; i < wifis.length; i++) {
			// A null marker makes the nested parser auto-detect the table name.
			RowColumnTableParser parser = new RowColumnTableParser(wifis[i], null);
			
				try {
					parser.process();
				} catch (NoTableMarkerException e) {
					// No marker: keep the (possibly empty) table as is.
				}
			Table table = parser.getTable();
			// Append the wifi index since both interfaces produce the same table name.
			table.setName(table.getName() + " wifi"+i);
			allTables.add(table);
		}
	}

	@Override
	public void process() {
		// Don't process twice.
	}

	private static String[] extractWifis(String showApArmHistoryOutput) {
		// Always two entries; an interface that is not found stays "" and still yields a table.
		String wifi[] = new String[2];
		wifi[0]="";
		// Find wifi0
		int wifi0Start = showApArmHistoryOutput.indexOf(INTERFACE_WIFI+"0");
		wifi[1]="";
		// Find wifi1
		int wifi1Start = showApArmHistoryOutput.indexOf(INTERFACE_WIFI+"1");
		if (wifi0Start != -1) {
			if (wifi1Start != -1) {
				// wifi0 is first out of the two.
				wifi[0] = showApArmHistoryOutput.substring(wifi0Start, wifi1Start);
			} else {
				// wifi0 extends to end. No wifi1.
				wifi[0] = showApArmHistoryOutput.substring(wifi0Start);
			}
			// Trim history end marker
			wifi[0] = trimEnd(wifi[0]);
		}
		if (wifi1Start != -1) {
			// wifi1 extends to end.
			wifi[1] = showApArmHistoryOutput.substring(wifi1Start);
			// Trim history end marker 
			wifi[1] = trimEnd(wifi[1]);
		}

		return wifi;
	}

	private static String trimEnd(String wifi) {
		// Everything from the first line starting with "I: " onwards is dropped.
		int end = wifi.indexOf(HISTORY_END_MARKER);
		if (end != -1) {
			// End marker detected
			wifi = wifi.substring(0, end);
		}
		return wifi;
	}

}
