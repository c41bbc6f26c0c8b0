package com.valrorio.aos.cli.capi3;

import com.valrorio.airrecorder.ShellSplitter;
import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.helper.JsonHelper;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.Capi3Provider;
import com.valrorio.central.CentralProviders;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports CAPI3 HTTP GET request, output formatting, pagination and tagging.
 */
@SuppressWarnings("unchecked")
public class Capi3Connector implements Connector {
	private static final Logger logger = LoggerFactory.getLogger(Capi3Connector.class);
	
	private static final String CENTRAL_INFO_CUSTOMERID = "central.customerid";
	private static final String CENTRAL_INFO_DEVICEID = "central.deviceid";
	
	// commands have form: GET <path> [options]
	private static final String COMMAND_OPTION_INTERVAL_ALIGN = "interval-align";
	private static final String COMMAND_OPTION_INTERVAL_MIN = "interval-min";
	private static final String COMMAND_OPTION_PAGE_SIZE = "page-size";
	private static final String COMMAND_OPTION_PARAMETER = "P";
	private static final String COMMAND_OPTION_TABLE = "table";
	private static final String COMMAND_OPTION_TIMESTAMP = "timestamp";

	private Controller controller;
	private PrintStream printStream;
	private Capi3HttpsClient capi3HttpsClient;
	private Map<String, String> centralInfo;
	private Capi3Provider capi3Provider;
	private String defaultLabel = "CAPI3/default";
	private ShellSplitter shellSplitter;

	/**
	 * The customer id tag is recorded only when the provider returns one. The HTTPS client built
	 * here is reused for every command.
	 */
	public Capi3Connector(Controller controller, PrintStream printStream) {
		this.controller = controller;
		this.printStream = printStream;
		this.capi3Provider = CentralProviders.getCapi3Provider(controller.getPort());
		long capi3Flags = controller.getFlags();
		this.capi3HttpsClient = Capi3HttpsClientFactory.getClient(capi3Flags, printStream, capi3Provider);
		this.centralInfo = new HashMap<String,String>();
		String customerId = capi3Provider.getCustomerId();
		if (customerId != null) {
			centralInfo.put(CENTRAL_INFO_CUSTOMERID, customerId);
		}
		shellSplitter = new ShellSplitter();
	}

	@Override
	public void connect() throws IOException {
		printStream.println("Probing");
	}

	/**
	 * Blocks for at most the controller timeout, in seconds. Each failure stamps the local end
	 * time and sets a status: -11 on timeout, -12 if the async stage threw, -13 if interrupted.
	 */
	@Override
	public void send(Result result) throws IOException {
        logger.debug("send thread {}", Thread.currentThread().getName());
		// default send implementation...
        CompletableFuture<Result> future = sendAsync(result);
        try {
            logger.debug("send wait: {}", future);
            future.get(controller.getTimeout(), TimeUnit.SECONDS);
            logger.debug("send done: {}", future);
		} catch (InterruptedException e) {
	        logger.debug("send interrupted: {}", e);
	        result.setLocalEndTime(System.currentTimeMillis());
			result.setStatus(-13);
        } catch (ExecutionException e) {
	        logger.debug("send exception: {}", e);
	        result.setLocalEndTime(System.currentTimeMillis());
			result.setStatus(-12);
        } catch (TimeoutException e) {
	        logger.debug("send timeout: {}", e);
	        result.setLocalEndTime(System.currentTimeMillis());
			result.setStatus(-11);
        }
	}

	@Override
	public boolean supportsSendAsync() {
		return true;
	}

	/**
	 * Begin time is stamped before dispatch. Tagging runs after the fetch and any table
	 * formatting, so early-failed results are labelled too.
	 */
	@Override
	public CompletableFuture<Result> sendAsync(Result result) {
        logger.debug("sendAsync thread {}", Thread.currentThread().getName());
		result.setLocalBeginTime(System.currentTimeMillis());
        CompletableFuture<Result> future = sendCommandAsync(result, false);
        future = future.thenApply(tagResult);
        logger.debug("sendAsync out: {}", future);
		return future;
	}

    /**
     * A label in the query data overrides defaultLabel. The query's path data is tagged as the
     * device id.
     */
    private Function<Result, Result> tagResult = (Result result) -> {
        logger.debug("tagResult in");
		if (result.getQuery().getData("label")!=null) {
			// use query label if present
			result.setData("label",result.getQuery().getData("label"));
		} else {
			result.setData("label", defaultLabel);
		}		
		String autoLabel = (String)result.getData("label");
		if (autoLabel!=null) {
			result.addResultTag("airrecorder.label", autoLabel);
		}
		if (centralInfo.get("source")!=null) {
			result.setData("source", centralInfo.get("source"));
		}
	// customer id
		String cid = centralInfo.get(CENTRAL_INFO_CUSTOMERID);
		if (cid!=null) {
			result.addResultTag(CENTRAL_INFO_CUSTOMERID, cid);
		}
		
	// device id
		String path = (String)result.getQuery().getData("path");
		if (path!=null && path.length()>0) {
			result.addResultTag(CENTRAL_INFO_DEVICEID, path);
		}
		
		// extra tags
		Map<String,String> resultTags = (Map<String,String>)result.getQuery().getData("result-tags");
		if (resultTags!=null) {
			for (String k : resultTags.keySet()) {
				result.addResultTag(k, resultTags.get(k));
			}
		}
        logger.debug("tagResult out");
		return result;
	};

	@Override
	public void sendHelp(Result result) throws IOException {
		throw new RuntimeException("not implemented");
	}

	@Override
	public void disconnect(){
	}
	
	@Override
	public void telnetShell(boolean enabled) throws IOException {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Returns 0 only when a client exists and its probe answers HTTP 200. Any other code, or no
	 * client, gives -1.
	 */
	@Override
	public int isAvailable(){
		// check that Central API probe is OK
		if (capi3HttpsClient==null) {
			return -1;
		}
		int rcode = capi3HttpsClient.probe();
		return (rcode==200) ? 0 : -1;
	}

	private Supplier<Result> curlGet(Result result,
			String path,
			Map<String,String> parameters,
			int pageSize) {
		// Status starts at -1, so a fetch that throws never looks successful. Any Throwable is
		// stored as a stack trace in stdout, and the result is still returned normally.
		return () -> {
	        logger.debug("curlGet thread {}", Thread.currentThread().getName());
	        result.setStatus(-1);
	        try {
				// A positive page size selects paging. The default -1 means a single request.
				if (pageSize>0) {
					curlGetPage(result,
							path, 
							parameters,
							pageSize);					
				} else {
					curlGetSingle(result,
							path, 
							parameters);					
				}
			} catch (Throwable t) {
		        logger.error("curlGet failed {}", t.getMessage());
		        result.setLocalEndTime(System.currentTimeMillis());
				result.setStatus(-1);
				// store exception details in result
				result.setStdout(stackTraceAsString(t));
			}
			return result;
		};		
	}
	
	private void curlGetSingle(Result result,
			String path,
			Map<String,String> parameters) {

		StringBuilder output = new StringBuilder();
		// A null label means single requests carry no paging id in the client's log lines.
		int rcode = capi3HttpsClient.curlGet(path, parameters, output, null);
		result.setLocalEndTime(System.currentTimeMillis());
		setStatus(result, rcode);
		result.setStdout(output.toString());
		// The query tag records only the caller's parameters, as a JSON object.
		JSONObject queryParameters = new JSONObject(parameters);
		result.addResultTag("airrecorder.uri.query", queryParameters.toString());
	}	

	private void curlGetPage(Result result,
			String path,
			Map<String,String> parameters,
			int pageSize) {

		// The id is 8 hex digits of the query hash, a dot, then 16 hex digits of nanoTime, so
		// identical queries still get distinct ids in the logs.
		String pagingIdSource = path+parameters.toString()+pageSize;
		String pagingId = String.format("%08x.%016x", pagingIdSource.hashCode(), System.nanoTime());
		logger.debug("paging start: {} id: {}", pagingIdSource, pagingId);
		// Paging starts at next=1 with limit fixed to the page size. After that, next is taken
		// from each page's response.
		int next = 1;
		int limit = pageSize;
		// Holds the code of the last successful page. If the first page fails, the result status
		// stays -1.
		int lastRcode = -1;
		int computedTotalCount = 0;
		JSONObject fullOutput = new JSONObject();
		// modifiable parameters for paging
		Map<String,String> pageParameters = new HashMap<String,String>(parameters);
		// copy query parameters before adding paging
		JSONObject queryParameters = new JSONObject(parameters);
		while (true) {
			// update parameters with pagination details
			pageParameters.put("next", ""+next);
			pageParameters.put("limit", ""+limit);
			logger.debug("paging id: {} next/limit: {}", pagingId, next+"/"+limit);
			StringBuilder output = new StringBuilder();
			int rcode = capi3HttpsClient.curlGet(path, pageParameters, output, pagingId);
			// A non-200 page ends paging, and pages already merged are kept.
			if (rcode!=200) {
				break;
			}
			lastRcode = rcode;
			try {
				JSONObject pageOutput = new JSONObject(output.toString());
				// incremental merge of JSON
				mergeJsonOutput(pageOutput, fullOutput);
				// is a count field present and valid?
				String pageCountText = pageOutput.optString("count", "-1");
				// A missing count defaults to -1 and stops paging after this page was already
				// merged. Non-numeric text throws and fails the whole fetch.
				int pageCount = Integer.valueOf(pageCountText);
				if (pageCount<0) {
					logger.debug("paging id: {} pageCount: {}", pagingId, pageCount);
					printStream.println("rcode="+rcode+",path="+path+",query="+parameters.toString() + " no count");
					break;
				}
				computedTotalCount += pageCount;
				logger.debug("paging id: {} current computed total count: {}", pagingId, computedTotalCount);
				// is a total field present and valid?
				String pageTotalText = pageOutput.optString("total", "-1");
				int pageTotal = Integer.valueOf(pageTotalText);
				if (pageTotal<0) {
					logger.debug("paging id: {} pageTotal: {}", pagingId, pageTotal);
					printStream.println("rcode="+rcode+",path="+path+",query="+parameters.toString() + " no total");
					break;
				}
				logger.debug("paging id: {} current reported total count: {}", pagingId, pageTotal);
				// Stops a server that keeps returning pages: once summed counts exceed the
				// reported total, paging ends. For example, counts 100+100+100 against a total of
				// 250 stop after the third page.
				if (computedTotalCount>pageTotal) {
					logger.debug("paging id: {} totalCount/pageTotal: {}", pagingId, computedTotalCount+"/"+pageTotal);
					printStream.println("rcode="+rcode+",path="+path+",query="+parameters.toString() + " emergency break");
					break;
				}
				// update next or complete
				if (pageOutput.has("next")) {
					// A JSON null next marks the last page. A missing next field is reported and
					// also stops paging.
					if (!pageOutput.isNull("next")) {
						next = Integer.valueOf(pageOutput.getString("next"));
					} else {
						logger.debug("paging id: {} complete: {}", pagingId, pageCount+"/"+limit);
						break;
					}
				} else {
					logger.debug("paging id: {} pageCount: {}", pagingId, pageCount);
					printStream.println("rcode="+rcode+",path="+path+",query="+parameters.toString() + " no next");
					break;
				}
			} catch (JSONException e) {
				logger.debug("paging id: {} json exception: {}", pagingId, e.getMessage());
				printStream.println("rcode="+rcode+",path="+path+",query="+parameters.toString() + " not JSON");
			} catch (NumberFormatException e) {
				logger.debug("paging id: {} nfe: {}", pagingId, e.getMessage());
				// Rethrown unchecked so curlGet records status -1 with the stack trace.
				throw new RuntimeException("NFE: "+e.getMessage());
			}
		}
		logger.debug("paging end: {}", pagingId);
		result.setLocalEndTime(System.currentTimeMillis());
		setStatus(result, lastRcode);
		// remove count and next from full output
		fullOutput.remove("count");
		fullOutput.remove("next");
		result.setStdout(fullOutput.toString());

		// store query in result
		result.addResultTag("airrecorder.uri.query", queryParameters.toString());
	}	

	/**
	 * New keys are copied and arrays are appended in page order. Other values are replaced by the
	 * latest page. A key that holds an array must also hold an array in later pages, or the cast
	 * fails.
	 */
	private void mergeJsonOutput(JSONObject pageOutput, JSONObject fullOutput) {
		String[] names = JSONObject.getNames(pageOutput);
		// getNames returns null for an object with no keys.
		if (names==null) {
			// no properties
			return;
		}
		for (int n=0 ; n<names.length; n++) {
			String key = names[n];
			Object object = fullOutput.opt(key);
			if (object==null) {
				fullOutput.put(key, pageOutput.get(key));
			} else if (object instanceof JSONArray) {
				JSONArray pageOutputArray = (JSONArray) pageOutput.get(key);
				for (int i=0 ; i<pageOutputArray.length(); i++) {
					((JSONArray)object).put(pageOutputArray.get(i));
				}
			} else {
				// other types, take value from latest page
				fullOutput.put(key, pageOutput.get(key));
			}
		}
	}
	
	/**
	 * Never throws. Parse errors and any other failure come back as an already-completed future
	 * with status -1 and the stack trace in stdout.
	 */
	protected CompletableFuture<Result> sendCommandAsync(Result result, boolean hideCommand) {
		logger.debug("sendCommandAsync in");
		
		// e.g. GET /centralNac/abc -P key=value --page-size 100 --table <key>
		Query query = result.getQuery();
		logger.debug("sending command: {}", query.getCommand());
		List<String> tokens = shellSplitter.shellSplit(query.getCommand());
		String[] args = tokens.toArray(new String[0]);
		try {
			CommandLine parsedCommandLine = parseCommandLine(args);
			
			Map<String,String> parameters = null;
			// The parser splits each -P key=value on '='. A repeated key keeps its last value.
			Properties optionProperties = parsedCommandLine.getOptionProperties(COMMAND_OPTION_PARAMETER);
			if (optionProperties!=null) {
				parameters = new HashMap<String,String>();
				for ( Map.Entry<Object, Object> entry : optionProperties.entrySet()) {
					// all keys and values are strings
					parameters.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}

			// add pageSize
			int pageSize = -1;
			if (parsedCommandLine.hasOption(COMMAND_OPTION_PAGE_SIZE)) {
				String pageSizeText = parsedCommandLine.getOptionValue(COMMAND_OPTION_PAGE_SIZE);
				// Non-numeric values throw NumberFormatException, which is caught below like a
				// parse error.
				pageSize = Integer.valueOf(pageSizeText);
			}
			
			// add time intervals (replaces start/end or query parameters)
			int intervalAlign = -1;
			if (parsedCommandLine.hasOption(COMMAND_OPTION_INTERVAL_ALIGN)) {
				String intervalAlignText = parsedCommandLine.getOptionValue(COMMAND_OPTION_INTERVAL_ALIGN);
				// Given in seconds and passed on multiplied by 1000, so the default -1 disables
				// alignment.
				intervalAlign = Integer.valueOf(intervalAlignText);
			}
			int intervalMin = -1;
			if (parsedCommandLine.hasOption(COMMAND_OPTION_INTERVAL_MIN)) {
				String intervalMinText = parsedCommandLine.getOptionValue(COMMAND_OPTION_INTERVAL_MIN);
				intervalMin = Integer.valueOf(intervalMinText);
			}
			if (parsedCommandLine.hasOption(COMMAND_OPTION_TIMESTAMP)) {
				// Both bounds must be present in the query data as epoch milliseconds. A missing
				// value fails the cast and lands in the catch-all below.
				long lastRunTimestamp = (long)query.getData("airrecorder.timestamp.from");
				long nowRunTimestamp = (long)query.getData("airrecorder.timestamp.to");
				String timestampSpec = parsedCommandLine.getOptionValue(COMMAND_OPTION_TIMESTAMP);
				populateTimeParameters(lastRunTimestamp, nowRunTimestamp, intervalMin, intervalAlign*1000, timestampSpec, parameters);
			}

			// add format
			String tableKey = null;
			if (parsedCommandLine.hasOption(COMMAND_OPTION_TABLE)) {
				tableKey = parsedCommandLine.getOptionValue(COMMAND_OPTION_TABLE);
			}

			// add command, must be GET and one argument
			String[] arguments = parsedCommandLine.getArgs();
			// After options are removed, exactly the method and the path must remain.
			if (arguments.length != 2) {
		        logger.error("command must be of the form: GET <path> [options]");
		        result.setLocalEndTime(System.currentTimeMillis());
		        result.setStatus(-1);
		        result.setStdout("command must be of the form: GET <path> [options]");
				return CompletableFuture.completedFuture(result);
			}
			// argument 0 is GET
			if (!arguments[0].equalsIgnoreCase("GET")) {
		        result.setLocalEndTime(System.currentTimeMillis());
		        result.setStatus(-1);
		        result.setStdout("command must begin with GET, not: "+arguments[0]);
				return CompletableFuture.completedFuture(result);
			}
			// argument 1 is path
			CompletableFuture<Result> future = CompletableFuture.<Result>supplyAsync(curlGet(result, arguments[1], parameters, pageSize));
			// combine the future from the previous stage
			if (tableKey!=null) {
				// Combining with an already-completed key simply applies the table formatter to
				// the fetched result once it is done.
				CompletableFuture<String> tableOutputFuture = CompletableFuture.completedFuture(tableKey);
				future = future.thenCombine(tableOutputFuture, JsonHelper.outputToTable);
			}
			logger.debug("sendCommandAsync out: {}", future);
			return future;
	
		} catch (ParseException | NumberFormatException e) {
			logger.error("parse exception: {}", query.getCommand());
	        result.setLocalEndTime(System.currentTimeMillis());
			result.setStatus(-1);
			// store exception details in result
			result.setStdout(stackTraceAsString(e));
			return CompletableFuture.completedFuture(result);
			
		} catch (Throwable t) {
			logger.error("fatal exception: {}", t.getMessage());
	        result.setLocalEndTime(System.currentTimeMillis());
			result.setStatus(-1);
			// store exception details in result
			result.setStdout(stackTraceAsString(t));
			return CompletableFuture.completedFuture(result);
		}
	}

	private String stackTraceAsString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}
	
	/*
	 * Supports key-value parameters (with repetition, not list).
	 */
	private CommandLine parseCommandLine(String[] args) throws ParseException {
		// Options are rebuilt for each command. All values are read as strings and converted by
		// the caller.
		DefaultParser longOptionsParser = new DefaultParser(); 
		Options longOptions = new Options();
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_INTERVAL_ALIGN).hasArg().type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_INTERVAL_MIN).hasArg().type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_PAGE_SIZE).hasArg().type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_PARAMETER).hasArgs().valueSeparator('=').type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_TABLE).hasArg().type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_TIMESTAMP).hasArg().type(String.class).build());
		return longOptionsParser.parse( longOptions, args);
	}
	
	/**
	 * HTTP 200 stays positive. Other HTTP codes are negated, e.g. 404 becomes -404, and negative
	 * client codes pass through unchanged.
	 */
	private void setStatus(Result result, int rcode) {
		// convert HTTP status code into Result rcode		
		if (rcode!=200) {
			if (rcode<0) {
				result.setStatus(rcode);
			} else {
				result.setStatus(-rcode);
			}
		} else {
			result.setStatus(rcode);
		}
	}
	
	/*
	 * Replaces start, end or query timestamps
	 */
	private void populateTimeParameters(
			long fromEpoch,
			long toEpoch,
			int intervalMinSec,
			long intervalAlignMs,
			String timestampSpec,
			Map<String,String> parameters) {
		// A value of 0 or less disables alignment. Example: 300000 ms aligns 1,000,123,456 down to
		// 999,900,000.
		if (intervalAlignMs>0) {
			// align to previous interval at or before start and end time
			fromEpoch = (fromEpoch/intervalAlignMs) * intervalAlignMs;
			toEpoch = (toEpoch/intervalAlignMs) * intervalAlignMs;
		}

		if (timestampSpec.equalsIgnoreCase("auto-start-end-iso")) {
			long from = fromEpoch;
			long to = toEpoch;
			// Widens a short window backwards to the minimum. With 60 s between from and to and a
			// 300 s minimum, from moves to 300 s before to. The same rule applies in the next
			// branch and in the epoch-ms start/end branch.
			if (intervalMinSec>0) {
				if (to-from < intervalMinSec*1000) {
					from = to-intervalMinSec*1000;
				}
			}
			// Instant.toString gives ISO-8601 in UTC with a Z suffix.
			parameters.put("start-time", Instant.ofEpochMilli(from).toString());
			parameters.put("end-time", Instant.ofEpochMilli(to).toString());
		} else if (timestampSpec.equalsIgnoreCase("auto-filter-iso")) {
			long from = fromEpoch;
			long to = toEpoch;
			if (intervalMinSec>0) {
				if (to-from < intervalMinSec*1000) {
					from = to-intervalMinSec*1000;
				}
			}
			String filter = "timestamp gt "+Instant.ofEpochMilli(from).toString()
				+" and timestamp lt "+Instant.ofEpochMilli(to).toString();
			// Both bounds are exclusive.
			parameters.put("filter", filter);
		} else if (timestampSpec.equalsIgnoreCase("auto-start-end-query-epoch-ms")) {
			long from = fromEpoch;
			long to = toEpoch;
			if (intervalMinSec>0) {
				if (to-from < intervalMinSec*1000) {
					from = to-intervalMinSec*1000;
				}
			}
			parameters.put("start-time", from+"");
			parameters.put("end-time", to+"");
		} else if (timestampSpec.equalsIgnoreCase("auto-query-epoch-ms")) {
			// Uses only the end of the window.
			parameters.put("query-time", toEpoch+"");
		} else {
			// Caught in sendCommandAsync and reported as status -1.
			throw new RuntimeException("unsupported timestamp specification: "+timestampSpec);
		}
	}

}
