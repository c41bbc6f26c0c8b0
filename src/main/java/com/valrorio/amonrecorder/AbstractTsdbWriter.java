package com.valrorio.amonrecorder;

import com.valrorio.aos.amon.AmonColumn;
import com.valrorio.aos.amon.AmonTable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the rows of a table into data points for a time series database. The TSDB config (the
 * built-in resource /amon/tsdb.config or --amon-tsdb-config-file) has one line per message:
 * "message,group,tag columns,metric columns", the lists separated by ";". A message is sent only
 * when its group is enabled; messages not listed belong to the group "other". Every data point is
 * tagged with source (and origin when set) and is named "amon.message.column".
 */
public abstract class AbstractTsdbWriter {

	private static final String TSDB_CONFIG_RESOURCE = "/amon/tsdb.config";
	private static final String OTHER_GROUP = "other";

	protected final AmonRecorderOptions options;
	private final Map<String, String[]> configByMessage = new HashMap<String, String[]>();

	protected AbstractTsdbWriter(AmonRecorderOptions options) throws IOException {
		this.options = options;
		InputStream in = (options.tsdbConfigFilename == null)
				? AbstractTsdbWriter.class.getResourceAsStream(TSDB_CONFIG_RESOURCE)
				: new FileInputStream(AmonRecorder.checkFile(options.tsdbConfigFilename));
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = Arrays.copyOf(line.split("\\s*,\\s*"), 4);
				if (fields[1] == null) {
					throw new IOException("TSDB config: message,group,tags,metrics expected: " + line);
				}
				configByMessage.put(fields[0], fields);
			}
		}
	}

	public static void exportTsdbConfig(String filename) throws IOException {
		try (InputStream in = AbstractTsdbWriter.class.getResourceAsStream(TSDB_CONFIG_RESOURCE)) {
			Files.copy(in, Paths.get(filename));
		}
	}

	public void write(AmonTable table) {
		String[] config = configByMessage.get(table.getName());
		String group = (config == null) ? OTHER_GROUP : config[1];
		if (!Boolean.TRUE.equals(options.tsdbGroups.get(group))) {
			return;
		}
		List<String> tagTitles = Arrays.asList(list(config, 2));
		List<String> metricTitles = Arrays.asList(list(config, 3));
		long timestamp = Integer.toUnsignedLong(table.getTimestamp());
		for (int row = 0; row < table.getRowCount(); row++) {
			StringBuilder tags = new StringBuilder("source=" + clean(table.getSource()));
			if (options.origin != null) {
				tags.append(" origin=").append(clean(options.origin));
			}
			for (String title : tagTitles) {
				AmonColumn column = table.getColumnByTitle(title);
				if (column != null) {
					tags.append(' ').append(clean(title)).append('=').append(clean(String.valueOf(AmonRecorder.getCell(table, row, column, false))));
				}
			}
			for (AmonColumn column : table.getColumns()) {
				Object value = AmonRecorder.getCell(table, row, column, false);
				boolean metric = metricTitles.isEmpty() ? !tagTitles.contains(column.getTitle()) : metricTitles.contains(column.getTitle());
				if (metric && value instanceof Number) {
					writeDataPoint(clean("amon." + table.getName() + "." + column.getTitle()), timestamp, value.toString(), tags.toString());
				}
			}
		}
	}

	/**
	 * Sends one data point; tags are "name=value" pairs separated by spaces. Must not block.
	 */
	protected abstract void writeDataPoint(String metric, long timestamp, String value, String tags);

	private static String[] list(String[] config, int index) {
		return (config == null || config[index] == null || config[index].isEmpty()) ? new String[0] : config[index].split("\\s*;\\s*");
	}

	// names and tag values may hold neither spaces nor "="
	private static String clean(String text) {
		return text.replaceAll("[\\s=]", "_");
	}
}
