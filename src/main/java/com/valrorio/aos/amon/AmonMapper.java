package com.valrorio.aos.amon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names message types and columns, and gives each column id its data type. A mapper is built in
 * (a classpath resource /amon/<name>.mapper), read from a mapper config file of the same format,
 * or "drop", which discards every packet. Config lines, "#" starting a comment line:
 * <pre>
 * compatible,&lt;version&gt;[,&lt;version&gt;...]
 * except,&lt;version&gt;[,&lt;version&gt;...]
 * message,&lt;type&gt;,&lt;name&gt;
 * column,&lt;id&gt;,&lt;title&gt;,&lt;data type&gt;
 * enum,&lt;column id&gt;,&lt;value&gt;,&lt;label&gt;
 * </pre>
 * Column ids form one dictionary per mapper, shared by all messages.
 */
public class AmonMapper {

	private final static Logger logger = LoggerFactory.getLogger(AmonMapper.class);

	public static final String MAPPER_SUFFIX = ".mapper";

	/**
	 * The data type names of the config, indexed by the code AmonTable decodes by.
	 */
	public static final String[] DATA_TYPES = { "mac", "ipv4", "ipv6", "timestamp", "uint", "int", "string", "enum", "afip", "bytes" };

	private static final String[] MAPPER_NAMES = { "default" };
	private static final String DROP = "drop";

	private String fullName;
	private boolean drop;
	private String[] compatibleWith = new String[0];
	private String[] compatibleExcept = new String[0];
	private Map<Integer, String> messageNames = new HashMap<Integer, String>();
	private Map<Integer, String> columnTitles = new HashMap<Integer, String>();
	private Map<Integer, Integer> columnTypes = new HashMap<Integer, Integer>();
	private Map<Integer, Map<Integer, String>> enumLabels = new HashMap<Integer, Map<Integer, String>>();

	public AmonMapper() {
		this(MAPPER_NAMES[0]);
	}

	/**
	 * A built-in mapper, or the drop mapper. An unknown name throws.
	 */
	public AmonMapper(String name) {
		fullName = "#" + name;
		if (name.equals(DROP)) {
			drop = true;
			return;
		}
		if (!Arrays.asList(MAPPER_NAMES).contains(name)) {
			throw new IllegalArgumentException("unknown mapper: " + name);
		}
		try {
			load(getResource(name));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A mapper read from a mapper config file; the name is the file's path.
	 */
	public AmonMapper(String name, InputStream in) throws IOException {
		fullName = name;
		load(in);
	}

	public static String[] getMapperNames() {
		return MAPPER_NAMES.clone();
	}

	public static void exportMapperConfig(String filename, String mapperName) throws IOException {
		try (InputStream in = getResource(mapperName)) {
			Files.copy(in, Paths.get(filename));
		}
	}

	/**
	 * The name in the form a mappers file reads back: "#builtin" or the config file's path.
	 */
	public String getFullName() {
		return fullName;
	}

	public boolean isDrop() {
		return drop;
	}

	public String[] getCompatibleWith() {
		return compatibleWith;
	}

	public String[] getCompatibleExcept() {
		return compatibleExcept;
	}

	public String getMessageNameForType(int type) {
		String name = messageNames.get(type);
		return (name == null) ? "type_" + type : name;
	}

	public String getColumnTitle(int columnId) {
		String title = columnTitles.get(columnId);
		return (title == null) ? "col_" + columnId : title;
	}

	/**
	 * An id the mapper does not know gets a type by its size, so that the row stays aligned:
	 * 1, 2, 4 or 8 bytes an unsigned int, 6 a MAC address, else a byte array.
	 */
	public int getColumnType(int columnId, int columnLength, String source) {
		Integer type = columnTypes.get(columnId);
		if (type != null) {
			return type;
		}
		logger.debug("unknown column id: {} from: {}", columnId, source);
		switch (columnLength) {
			case 1: case 2: case 4: case 8:
				return 4;
			case 6:
				return 0;
			default:
				return 9;
		}
	}

	/**
	 * The label of an enum value, or null when the mapper has none.
	 */
	public String getEnumLabel(int columnId, int value) {
		Map<Integer, String> labels = enumLabels.get(columnId);
		return (labels == null) ? null : labels.get(value);
	}

	private static InputStream getResource(String mapperName) throws IOException {
		InputStream in = AmonMapper.class.getResourceAsStream("/amon/" + mapperName + MAPPER_SUFFIX);
		if (in == null) {
			throw new IOException("no built-in mapper: " + mapperName);
		}
		return in;
	}

	private void load(InputStream in) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\s*,\\s*");
				try {
					switch (fields[0]) {
						case "compatible":
							compatibleWith = Arrays.copyOfRange(fields, 1, fields.length);
							break;
						case "except":
							compatibleExcept = Arrays.copyOfRange(fields, 1, fields.length);
							break;
						case "message":
							messageNames.put(Integer.parseInt(fields[1]), fields[2]);
							break;
						case "column": {
							int type = Arrays.asList(DATA_TYPES).indexOf(fields[3]);
							if (type < 0) {
								throw new IOException("unknown data type: " + line);
							}
							columnTitles.put(Integer.parseInt(fields[1]), fields[2]);
							columnTypes.put(Integer.parseInt(fields[1]), type);
							}
							break;
						case "enum":
							enumLabels.computeIfAbsent(Integer.parseInt(fields[1]), k -> new HashMap<Integer, String>())
								.put(Integer.parseInt(fields[2]), fields[3]);
							break;
						default:
							throw new IOException("unknown mapper line: " + line);
					}
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					throw new IOException("bad mapper line: " + line);
				}
			}
		}
	}
}
