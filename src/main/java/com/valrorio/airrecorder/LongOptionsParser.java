package com.valrorio.airrecorder;

import com.valrorio.aos.common.JSONHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls the known long options out of a command string into a map and rewrites the command so that
 * only the remaining positional arguments are left.
 */
public class LongOptionsParser {
	private static final Logger logger = LoggerFactory.getLogger(LongOptionsParser.class);

	// Known long option keys
	public final static String COMMAND_OPTION_CENTRAL_LABEL = "central-label";
	public final static String COMMAND_OPTION_CENTRAL_SITE  = "central-site";
	public final static String COMMAND_OPTION_LABEL         = "label";
	public final static String COMMAND_OPTION_OUTPUT_JSON   = "json";
	public final static String COMMAND_OPTION_PATH          = "path";
	public final static String COMMAND_OPTION_RESULT_TAGS   = "result-tags";
	public final static String COMMAND_OPTION_STOP_AFTER    = "stop-after";
	public final static String COMMAND_OPTION_STOP_WITH     = "stop-with";
	public final static String COMMAND_OPTION_TIMERANGE     = "timerange";

	// Reusable parser
	private DefaultParser longOptionsParser = new DefaultParser();

	// Known options (built in the static initializer)
	private static Options longOptions;

	static {
		// Built once when the class loads and shared by every instance; each instance keeps its
		// own DefaultParser.
		createLongOptions();
	}

	public LongOptionsParser() {
	}

	/**
	 * parse command string and return a map with discovered long options.
	 *
	 * @param commandToRun (StringBuilder) command to process
	 * @return Map with parsed long option values.
	 */
	public Map<String, Object> parse (StringBuilder commandToRun) {
		// Only options present on the command get a key here, so callers must test for a missing
		// key rather than a null value.
		Map<String, Object> longOptionsValue = new HashMap<>();

		try {
			//
			// Replace command with remain command args from Apache CLI
			//

			ShellSplitter shellSplitter = new ShellSplitter();
			List<String> tokens = shellSplitter.shellSplit(commandToRun);
			String[] args = tokens.toArray(new String[0]);

			// An unknown option, or a value-taking option given without its value, throws
			// ParseException and is handled at the bottom.
			CommandLine parsedCommandLine = longOptionsParser.parse(longOptions, args);

			//
			// Remove long options that we want to process (generally -- --xxx)
			//
			if (parsedCommandLine.hasOption(COMMAND_OPTION_CENTRAL_LABEL)) {
				// If a single-value option is repeated, getOptionValue keeps only the first value.
				longOptionsValue.put(COMMAND_OPTION_CENTRAL_LABEL, parsedCommandLine.getOptionValue(COMMAND_OPTION_CENTRAL_LABEL));
			}

			if (parsedCommandLine.hasOption(COMMAND_OPTION_CENTRAL_SITE)) {
				longOptionsValue.put(COMMAND_OPTION_CENTRAL_SITE, parsedCommandLine.getOptionValue(COMMAND_OPTION_CENTRAL_SITE));
			}

			if (parsedCommandLine.hasOption(COMMAND_OPTION_LABEL)) {
				longOptionsValue.put(COMMAND_OPTION_LABEL, parsedCommandLine.getOptionValue(COMMAND_OPTION_LABEL));
			}

			if (parsedCommandLine.hasOption(COMMAND_OPTION_OUTPUT_JSON)) {
				// This option takes no argument, so it is stored as Boolean true rather than as a
				// string.
				longOptionsValue.put(COMMAND_OPTION_OUTPUT_JSON, true);
			}

			if (parsedCommandLine.hasOption(COMMAND_OPTION_PATH)) {
				longOptionsValue.put(COMMAND_OPTION_PATH, parsedCommandLine.getOptionValue(COMMAND_OPTION_PATH));
			}

			// Put long option result-tags (key/value list) into a hash map.
			if (parsedCommandLine.hasOption(COMMAND_OPTION_RESULT_TAGS)) {
				Map<String, String> resultTags = new HashMap<>();

				// Long options can be: --result-tags tagA=valA,tagB=valB or using -- --result-tags tagA=valA -- --result-tags tagB=valB.
				// So we need to properly pull out multiple options values.
				String[] resultTagsValues = parsedCommandLine.getOptionValues(COMMAND_OPTION_RESULT_TAGS);
				for (String resultTagsValue : resultTagsValues) {
					// Example: values "a=1,b=x=y" and "c" give {a=1, b=x=y}; the split limit of 2
					// keeps later '=' in the value, and a part with no '=' is dropped.
					String[] resultTagsCommaSplits = resultTagsValue.split(",");

					for (String resultTagsCommaSplit : resultTagsCommaSplits) {
						String [] resultTagKV = resultTagsCommaSplit.split("=", 2);
						if (resultTagKV.length == 2) {
							String k = resultTagKV[0].trim();
							String v = resultTagKV[1].trim();
							// A pair whose key or value is blank after trimming is skipped; a
							// repeated key keeps its last value.
							if (k.length() > 0 && v.length() > 0) {
								resultTags.put(k, v);
							}
						}
					}
				}

				// The key is left out entirely when no valid pair was found, rather than mapped to
				// an empty map.
				if (resultTags.size() > 0) {
					longOptionsValue.put(COMMAND_OPTION_RESULT_TAGS, resultTags);
				}
			}

			if (parsedCommandLine.hasOption(COMMAND_OPTION_STOP_AFTER)) {
				longOptionsValue.put(COMMAND_OPTION_STOP_AFTER, parsedCommandLine.getOptionValue(COMMAND_OPTION_STOP_AFTER));
			}

			if (parsedCommandLine.hasOption(COMMAND_OPTION_STOP_WITH)) {
				longOptionsValue.put(COMMAND_OPTION_STOP_WITH, parsedCommandLine.getOptionValue(COMMAND_OPTION_STOP_WITH));
			}

			if (parsedCommandLine.hasOption(COMMAND_OPTION_TIMERANGE)) {
				longOptionsValue.put(COMMAND_OPTION_TIMERANGE, parsedCommandLine.getOptionValue(COMMAND_OPTION_TIMERANGE));
			}

			//
			// Replace the command to process with the remaining arguments
			//
			String[] arguments = parsedCommandLine.getArgs();
			if (arguments.length > 0) {
				// The caller's builder is changed in place; the tokens are rejoined with single
				// spaces, so the original spacing is not kept.
				commandToRun.replace(0, commandToRun.length(), String.join(" ", arguments));
			}
			else {
				// With no positional arguments the command becomes empty.
				commandToRun.replace(0, commandToRun.length(), "");
			}

			return longOptionsValue;
		} catch (ParseException e) {
			// The replace steps come after parsing, so the command logged here is still the
			// unmodified input. ParseException is wrapped unchecked so callers need not declare
			// it.
			logger.error("option parsing failed for command [{}] [{}]", commandToRun, e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Convert discovered long options in the form of a Map to a JSON object
	 * string. Each value is written as a quoted string.
	 *
	 * The output will be in the form:
	 *
	 * prefix{"key": "value", ...}
	 *
	 * @param longOptionsValue (Map) of long option keys and values
	 * @param prefix (String) to prefix to output (mode of indentations)
	 * @return (String) the JSON output
	 */
	@SuppressWarnings("unchecked")
	public String toJSON (Map<String, Object> longOptionsValue, String prefix) {
		StringBuilder jsonOutput = new StringBuilder(prefix.length() + 256);
		jsonOutput.append(prefix);
		jsonOutput.append("{");

		int i = 1;
		int mapSize = longOptionsValue.size();
		for (String key : longOptionsValue.keySet()) {
			// Every value is written as its toString, so json becomes "true" and result tags
			// become the map text, such as "{a=1, b=2}". Key order follows the map's iteration
			// order.
			String value = longOptionsValue.get(key).toString();
			// The last argument is false only for the final key.
			JSONHelper.addKVP (jsonOutput, key, JSONHelper.jsonQuote(value), i != mapSize);
			i++;
		}

		jsonOutput.append("}");
		return jsonOutput.toString();
	}

	/**
	 * Create Apache CLI long option support for the defined long options.
	 *
	 */
	private static void createLongOptions() {
		// Every option is long-only with no short name, so only the "--name" form is recognized.
		longOptions = new Options();
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_CENTRAL_LABEL).hasArg().argName("central label").type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_CENTRAL_SITE).hasArg().argName("central site").type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_LABEL).hasArg().argName("label").type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_OUTPUT_JSON).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_PATH).hasArg().argName("path").type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_RESULT_TAGS).hasArg().argName("result tags").type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_STOP_AFTER).hasArg().argName("duration").type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_STOP_WITH).hasArg().argName("sequence").type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_TIMERANGE).hasArg().argName("timerange").type(String.class).build());
	}
}
