/*
 * Runs CAPI3 GET requests described by a shell-like command string and fills the supplied Result
 * with status, output and tags. sendAsync stamps the start time, sendCommandAsync parses the
 * command into a path, query parameters and options, and runs the HTTPS call on a background task
 * via curlGet, which either fetches one response or walks pages and merges them into one JSON
 * object. tagResult then attaches labels and identifiers, and send just waits on that future with
 * the controller's timeout. One Result object is mutated in place along the whole chain, and no
 * connection state is kept between calls.
 */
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

public class Capi3Connector implements Connector {
	
	private static final Logger logger = LoggerFactory.getLogger(Capi3Connector.class);
	
	private static final String COMMAND_OPTION_PARAMETER = "P";
	private static final String COMMAND_OPTION_PAGE_SIZE = "page-size";
	private static final String COMMAND_OPTION_INTERVAL_ALIGN = "interval-align";
	private static final String COMMAND_OPTION_INTERVAL_MIN = "interval-min";
	private static final String COMMAND_OPTION_TIMESTAMP = "timestamp";
	private static final String COMMAND_OPTION_TABLE = "table";
	private static final String CENTRAL_INFO_CUSTOMERID = "central.customerid";
	private static final String CENTRAL_INFO_DEVICEID = "central.deviceid";
	
	private Controller controller;
	private PrintStream printStream;
	private Capi3HttpsClient capi3HttpsClient;
	private Map<String, String> centralInfo;
	private Capi3Provider capi3Provider;

	private String defaultLabel = "CAPI3/default";
	
	private ShellSplitter shellSplitter;
	
	public Capi3Connector(Controller controller, PrintStream printStream) {
		// Resolves the CAPI3 provider from the controller's port before delegating to the main
		// constructor.
		this(controller, printStream, CentralProviders.getCapi3Provider(controller.getPort()));
	}
	
	public Capi3Connector(Controller controller, PrintStream printStream, Capi3Provider capi3Provider) {
		this.controller = controller;
		this.printStream = printStream;
		this.capi3Provider = capi3Provider;
		// The controller's flags select which HTTPS client the factory builds; isAvailable treats
		// a null client as unavailable.
		long capi3Flags = controller.getFlags();
		this.capi3HttpsClient = Capi3HttpsClientFactory.getClient(capi3Flags, printStream, capi3Provider);
        centralInfo = new HashMap<>();
        String customerId = capi3Provider.getCustomerId();
        // The customer id tag is added in tagResult only when the provider supplied one here.
        if (customerId != null) {
        	centralInfo.put(CENTRAL_INFO_CUSTOMERID, customerId);
        }
        shellSplitter = new ShellSplitter();
	}	
	

	@Override
	public void connect() throws IOException {
		// Nothing is opened here; each request makes its own HTTPS call, so connect only reports
		// progress.
		printStream.println("Probing");
	}
	
	@Override
	public void send(Result result) throws IOException {
		logger.debug("send thread {}", Thread.currentThread().getName());
		// The future's task fills this same Result in place, so the value returned by get is not
		// needed.
		CompletableFuture<Result> future = sendAsync(result);
		try {
			logger.debug("send wait: {}", future);
			// Waits up to the controller timeout in seconds; each failure path stamps the end time
			// and sets its own code: interrupted -13, task failure -12, timeout -11.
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
	
	@Override
	public CompletableFuture<Result> sendAsync(Result result) {
		logger.debug("sendAsync thread {}", Thread.currentThread().getName());
		// Stamped before parsing, so the measured duration includes parsing and every page
		// fetched.
		result.setLocalBeginTime(System.currentTimeMillis());
		CompletableFuture<Result> getDeviceOutput = sendCommandAsync(result, false);
		// Every failure path in sendCommandAsync completes its future normally, so tagging also
		// runs on error results.
		CompletableFuture<Result> future = getDeviceOutput.thenApply(tagResult);
		logger.debug("sendAsync out: {}", future);
		return future;
	}	
	
	/**
	 * Held as a field so sendAsync can hand it to thenApply; it reads defaultLabel and centralInfo
	 * when it runs, not when created.
	 */
	private Function<Result, Result> tagResult = (result) -> {
		logger.debug("tagResult in");
		// label
		if (result.getQuery().getData("label") != null) {
			// A label in the query data takes precedence over defaultLabel.
			result.setData("label", result.getQuery().getData("label")); 
		} else {
			result.setData("label", defaultLabel); 
		}
		String autoLabel = (String)result.getData("label");
		if (autoLabel != null) {
			result.addResultTag("airrecorder.label", autoLabel);
		}
		// source
		if (centralInfo.get("source") != null) {
			result.setData("source", centralInfo.get("source"));
		}
		// customerid
		String cid = centralInfo.get(CENTRAL_INFO_CUSTOMERID);
		if (cid != null) {
			result.addResultTag(CENTRAL_INFO_CUSTOMERID, cid);
		}
		// deviceid
		String path = (String)result.getQuery().getData("path");
		// The query's path data, when non-empty, becomes the device id tag.
		if (path != null && path.length() > 0) {
			result.addResultTag(CENTRAL_INFO_DEVICEID, path);
		}
		// result tags from the query
		@SuppressWarnings("unchecked")
		Map<String, String> resultTags = (Map<String, String>)result.getQuery().getData("result-tags");
		// Extra tags supplied by the query are copied after the built-in ones.
		if (resultTags != null) {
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
	public void disconnect() {
		// there is no persistent connection.
	}

	@Override
	public int isAvailable() {
		// Returns 0 for available and -1 otherwise: a missing client or any probe code other than
		// HTTP 200 counts as unavailable.
		if (capi3HttpsClient == null) {
			return -1;
		}
		int rcode = capi3HttpsClient.probe();
		return rcode == 200 ? 0 : -1;
	}

	@Override
	public void telnetShell(boolean enabled) throws IOException {
		throw new RuntimeException("not implemented");
	}

	private Supplier<Result> curlGet(Result result, String path, Map<String, String> parameters, int pageSize) {
		// Returned as a Supplier so the HTTPS work runs on the thread supplyAsync picks rather
		// than the caller's.
		return () -> {
			logger.debug("curlGet thread {}", Thread.currentThread().getName());
			// Status starts at -1 so a Result left unfinished reads as failed.
			result.setStatus(-1);
			try {
				// A positive page size selects paged fetching; the default -1, or 0, gives a
				// single request.
				if (pageSize > 0) {
					curlGetPage(result, path, parameters, pageSize);
				} else {
					curlGetSingle(result, path, parameters);
				}
			} catch (Throwable t) {
				logger.error("curlGet failed {}", t.getMessage());
				result.setLocalEndTime(System.currentTimeMillis());
				result.setStatus(-1);
				result.setStdout(stackTraceAsString(t));
			}
			return result;
		};
	}
	
	private void curlGetSingle(Result result, String path, Map<String, String> parameters) {
		StringBuilder output = new StringBuilder();
		// The paging id argument is null because a single request has no paging session.
		int rcode = capi3HttpsClient.curlGet(path, parameters, output, null);
		
		result.setLocalEndTime(System.currentTimeMillis());
		setStatus(result, rcode);
		result.setStdout(output.toString());
		// The tag records the caller's parameters as a JSON object.
		JSONObject queryParameters = new JSONObject(parameters);
		result.addResultTag("airrecorder.uri.query", queryParameters.toString());
	}
	
	private void curlGetPage(Result result, String path, Map<String, String> parameters, int pageSize) {
		// paging id from request hash and start time
		String pagingIdSource = path + parameters.toString() + pageSize;
		String pagingId = String.format("%08x.%016x", pagingIdSource.hashCode(), System.nanoTime());
		logger.debug("paging start: {} id: {}", pagingIdSource, pagingId);
		
		// Paging starts with next=1 and keeps limit fixed at the page size; later values of next
		// come from each response.
		int next = 1;
		int limit = pageSize;
		// Stays -1 if the first page fails, giving status -1; once a page succeeds it holds 200,
		// so a later failing page still ends with status 200 and the pages merged so far.
		int lastRcode = -1;
		int computedTotalCount = 0;
		JSONObject fullOutput = new JSONObject();
		// A copy, so adding next and limit leaves the caller's map, and the query tag built from
		// it, without those keys.
		Map<String, String> pageParameters = new HashMap<>(parameters);
		JSONObject queryParameters = new JSONObject(parameters);

		while (true) {
			
			pageParameters.put("next", "" + next);
			pageParameters.put("limit", "" + limit);
			logger.debug("paging id: {} next/limit: {}", pagingId, next + "/" + limit);
			
			StringBuilder output = new StringBuilder();
			int rcode = capi3HttpsClient.curlGet(path, pageParameters, output, pagingId);
			
			// Any non-200 page ends the loop without merging its body.
			if (rcode != 200) break;
			
			lastRcode = rcode;
			
			try {
				// Merging happens before the count checks, so a page that then triggers a stop is
				// still part of the output.
				JSONObject pageOutput = new JSONObject(output.toString());
				
				// merge the output from this page into the full output
				mergeJsonOutput(pageOutput, fullOutput);
				
				String _pageCount = pageOutput.optString("count", "-1");
				// A missing count defaults to -1 and stops paging; a non-numeric one throws
				// NumberFormatException, which is rethrown below.
				int pageCount = Integer.valueOf(_pageCount);
				if (pageCount < 0) {
					logger.debug("paging id: {} pageCount: {}", pagingId, pageCount);
					printStream.println("rcode=" + rcode +",path=" + path + ",query=" + parameters.toString() + " no count");
					break;
				}
				computedTotalCount += pageCount;
				logger.debug("paging id: {} current computed total count: {}", pagingId, computedTotalCount);

				String _pageTotal = pageOutput.optString("total", "-1");
				int pageTotal = Integer.valueOf(_pageTotal);
				if (pageTotal < 0) {
					logger.debug("paging id: {} pageTotal: {}", pagingId, pageTotal);
					printStream.println("rcode=" + rcode +",path=" + path + ",query=" + parameters.toString() + " no total");
					break;
				}			
				logger.debug("paging id: {} current reported total count: {}", pagingId, pageTotal);
				
				// Guards against endless paging: e.g. with page size 100 and total 250, counts
				// 100, 100 and 50 reach exactly 250, while any rows counted past the reported
				// total stop the loop.
				if (computedTotalCount > pageTotal) {
					logger.debug("paging id: {} totalCount/pageTotal: {}", pagingId, computedTotalCount + "/" + pageTotal);
					printStream.println("rcode=" + rcode +",path=" + path + ",query=" + parameters.toString() + " emergency break");
					// break due to overflow
					break;
				}
				
				// A response with no next field stops paging as incomplete; a next field holding
				// JSON null is the normal last page.
				if (!pageOutput.has("next")) {
					logger.debug("paging id: {} pageCount: {}", pagingId, pageCount);
					printStream.println("rcode=" + rcode +",path=" + path + ",query=" + parameters.toString() + " no next");
					// break due to missing next field in response
					break;
				}
				
				if (pageOutput.isNull("next")) {
					// LAST PAGE: next is null
					logger.debug("paging id: {} complete: {}", pagingId, pageCount + "/" + limit);
					break;
				}
				 
				// more pages; next may come as a JSON string or a number
				next = Integer.valueOf(String.valueOf(pageOutput.get("next")));
				
			} catch (JSONException e) {
				// A non-JSON body keeps what was merged so far; lastRcode is already 200 at this
				// point.
				logger.debug("paging id: {} json exception: {}", pagingId, e.getMessage());
				printStream.println("rcode=" + rcode +",path=" + path + ",query=" + parameters.toString() + " not JSON");
				// not JSON: stop with the pages merged so far
				break;
			} catch (NumberFormatException e) {
				logger.debug("paging id: {} nfe: {}", pagingId, e.getMessage());
				// Rethrown unchecked so curlGet records status -1 and the stack trace instead of
				// partial output.
				throw new RuntimeException("NFE: " + e.getMessage());
			}
		}
		
		logger.debug("paging end: {}", pagingId);
		result.setLocalEndTime(System.currentTimeMillis());
		setStatus(result, lastRcode);

		// count and next describe only the last page, so they are dropped; other scalar fields
		// such as total keep the last page's value.
		fullOutput.remove("count");
		fullOutput.remove("next");
		result.setStdout(fullOutput.toString());		
		result.addResultTag("airrecorder.uri.query", queryParameters.toString());
	}
	
	private void mergeJsonOutput(JSONObject pageOutput, JSONObject fullOutput) {
		// getNames returns null for an object with no keys, so an empty page merges nothing.
		String[] names = JSONObject.getNames(pageOutput);
		if (names != null) {
			for (int n = 0; n < names.length; n++) {
				String key = names[n];
				Object fullOutputValue = fullOutput.opt(key);
				// Arrays accumulate across pages by appending each element, while any other
				// existing value is replaced by the newer page's; e.g. items [a,b] then [c] gives
				// [a,b,c].
				if (fullOutputValue == null) {
					// new field
					fullOutput.put(key, pageOutput.get(key));
				} else if (fullOutputValue instanceof JSONArray) {
					JSONArray pageOutputArray = (JSONArray)pageOutput.get(key);
					for (int i = 0; i < pageOutputArray.length(); i++) {
						((JSONArray)fullOutputValue).put(pageOutputArray.get(i));
					}
				} else {
					fullOutput.put(key, pageOutput.get(key));
				}
			}
		}
	}	
	
	protected CompletableFuture<Result> sendCommandAsync(Result result, boolean hideCommand) {
		logger.debug("sendCommandAsync in");

		Query query = result.getQuery();
		logger.debug("sending command: {}", query.getCommand());

		// The tokens are parsed with commons-cli: options become parameters and settings, and
		// exactly two plain arguments must remain, e.g. GET /a/b --page-size 100.
		List<String> tokens = shellSplitter.shellSplit(query.getCommand());
		String[] args = tokens.toArray(new String[0]);
		
		try {
			
			// POSSIBLE OPTIONS: -P <key>=<value>, --page-size <n>, --interval-align <n>, --interval-min <n>, --timestamp <value>, --table <key>
		
			CommandLine parsedCommandLine = parseCommandLine(args);
			
			// -P key=value: parameter
			Map<String, String> parameters = null;
			// Each P value is a key=value pair, split on '=' into one query parameter.
			Properties _parameters = parsedCommandLine.getOptionProperties(COMMAND_OPTION_PARAMETER);
			if (_parameters != null) {
				parameters = new HashMap<>();
				for (Map.Entry<Object, Object> entry : _parameters.entrySet()) {
					parameters.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
			
			// --page-size: paging
			int pageSize = -1;
			if (parsedCommandLine.hasOption(COMMAND_OPTION_PAGE_SIZE)) {
				String _pageSize = parsedCommandLine.getOptionValue(COMMAND_OPTION_PAGE_SIZE);
				// A non-numeric page-size, interval-align or interval-min throws
				// NumberFormatException, caught below as a parse failure with status -1.
				pageSize = Integer.valueOf(_pageSize);
			}
			
			// --interval-align
			int intervalAlign = -1;
			if (parsedCommandLine.hasOption(COMMAND_OPTION_INTERVAL_ALIGN)) {
				String _intervalAlign = parsedCommandLine.getOptionValue(COMMAND_OPTION_INTERVAL_ALIGN);
				intervalAlign = Integer.valueOf(_intervalAlign);
			}			
			
			// --interval-min
			int intervalMin = -1;
			if (parsedCommandLine.hasOption(COMMAND_OPTION_INTERVAL_MIN)) {
				String _intervalMin = parsedCommandLine.getOptionValue(COMMAND_OPTION_INTERVAL_MIN);
				intervalMin = Integer.valueOf(_intervalMin);
			}	
			
			// --timestamp
			if (parsedCommandLine.hasOption(COMMAND_OPTION_TIMESTAMP)) {
				// The time window comes from the query data; a missing or non-Long value throws,
				// and the Throwable handler below turns that into status -1.
				long lastRunTimestamp = (Long)query.getData("airrecorder.timestamp.from");
				long nowRunTimestamp = (Long)query.getData("airrecorder.timestamp.to");
				String timestampSpec = parsedCommandLine.getOptionValue(COMMAND_OPTION_TIMESTAMP);
				// interval-align is given in seconds and converted to ms here; when absent, -1
				// becomes -1000 and alignment is skipped.
				populateTimeParameters(lastRunTimestamp, nowRunTimestamp, intervalMin, intervalAlign * 1000, timestampSpec, parameters);
			}
			
			// --table <key>
			String tableKey = null;
			if (parsedCommandLine.hasOption(COMMAND_OPTION_TABLE)) {
				tableKey = parsedCommandLine.getOptionValue(COMMAND_OPTION_TABLE);
			}
			
			// method path
			String[] arguments = parsedCommandLine.getArgs();
			// Both shape checks return an already completed future with status -1 and the message
			// as stdout, so no request is made.
			if (arguments.length != 2) {
				logger.error("command must be of the form: GET <path> [options]");
				result.setLocalEndTime(System.currentTimeMillis());
				result.setStatus(-1);				
				result.setStdout("command must be of the form: GET <path> [options]");
				return CompletableFuture.completedFuture(result);
			}
			if (!arguments[0].equalsIgnoreCase("GET")) {
				result.setLocalEndTime(System.currentTimeMillis());
				result.setStatus(-1);
				result.setStdout("command must begin with GET, not: " + arguments[0]);
				return CompletableFuture.completedFuture(result);
			}
			
			// call into GET with paging
			CompletableFuture<Result> future = CompletableFuture.supplyAsync(curlGet(result, arguments[1], parameters, pageSize));

			// optional table processing
			if (tableKey != null) {
				CompletableFuture<String> tableKeyFuture = CompletableFuture.completedFuture(tableKey);
				// The table conversion runs once the GET completes, receiving the filled Result
				// and the table key.
				future = future.thenCombine(tableKeyFuture, JsonHelper.outputToTable);
			}
						
			logger.debug("sendCommandAsync out: {}", future);
			return future;
				
		} catch (ParseException | NumberFormatException e) {
			// Parse failures store the stack trace as stdout with status -1 and return a completed
			// future, so callers see a failed Result rather than an exception.
			logger.error("parse exception: {}", query.getCommand());
			result.setLocalEndTime(System.currentTimeMillis());
			result.setStatus(-1);
			result.setStdout(stackTraceAsString(e));
			return CompletableFuture.completedFuture(result);		
			
        } catch (Throwable t) {
        	// Anything else, such as an unsupported timestamp spec, ends the same way.
        	logger.error("fatal exception: {}", t.getMessage());
        	result.setLocalEndTime(System.currentTimeMillis());
			result.setStatus(-1);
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
    
    private CommandLine parseCommandLine(String[] args) throws ParseException {
		// All six options are registered as long options that each take a value; P takes several
		// values split on '='.
		DefaultParser longOptionsParser = new DefaultParser();
		Options longOptions = new Options();
		
		// --x <x>
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_INTERVAL_ALIGN).hasArg().type(String.class).build());	
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_INTERVAL_MIN).hasArg().type(String.class).build());			
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_PAGE_SIZE).hasArg().type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_PARAMETER).hasArgs().valueSeparator('=').type(String.class).build());
		longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_TABLE).hasArg().type(String.class).build());
	    longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_TIMESTAMP).hasArg().type(String.class).build());
		
		return longOptionsParser.parse(longOptions, args);    	
    }

	private void setStatus(Result result, int rcode) {
		// rcode->status; negative rcodes pass through, other errors are negated
		if (rcode != 200) {
			if (rcode < 0) {
				result.setStatus(rcode);
			} else {
				result.setStatus(-rcode);
			}
		} else {
			result.setStatus(rcode);
		}
	}

	private void populateTimeParameters(long fromEpoch, long toEpoch, int intervalMinSec, long intervalAlignMs, String timestampSpec, Map<String, String> parameters) {
		// Both ends are floored to the alignment step; e.g. with 300 s alignment, 1000123456 ms
		// becomes 999900000 ms.
		if (intervalAlignMs > 0) {
			fromEpoch = (fromEpoch / intervalAlignMs) * intervalAlignMs;
			toEpoch = (toEpoch / intervalAlignMs) * intervalAlignMs;
		}
		if (timestampSpec.equalsIgnoreCase("auto-start-end-iso")) {
			// Instant in ISO 8601 format, with timezone, e.g. 2019-06-26T04:37:20.889Z for &start-time= and &end-time
			long from = fromEpoch;
			long to = toEpoch;
			// E.g. with interval-min 600 and a 300000 ms window, from moves back to to minus
			// 600000 ms, while to is left unchanged.
			if (intervalMinSec > 0 && to - from < intervalMinSec * 1000) {
				// expand to the minimum query interval
				from = to - intervalMinSec * 1000;
			}
			// Instant.toString gives ISO-8601 text in UTC.
			parameters.put("start-time", Instant.ofEpochMilli(from).toString());
			parameters.put("end-time", Instant.ofEpochMilli(to).toString());
		}		
		else if (timestampSpec.equalsIgnoreCase("auto-filter-iso")) {
			// for &filter=timestamp gt <from> and timestamp lt <to>
			long from = fromEpoch;
			long to = toEpoch;
			if (intervalMinSec > 0 && to - from < intervalMinSec * 1000) {
				// expand to the minimum query interval
				from = to - intervalMinSec * 1000;
			}
			// Only the filter parameter is set in this mode; start-time and end-time are not sent.
			String filter = "timestamp gt " + Instant.ofEpochMilli(from).toString() + " and timestamp lt " + Instant.ofEpochMilli(to).toString();
			parameters.put("filter", filter);
		}
		else if (timestampSpec.equalsIgnoreCase("auto-start-end-query-epoch-ms")) {
			// epoch in ms
			long from = fromEpoch;
			long to = toEpoch;
			if (intervalMinSec > 0 && to - from < intervalMinSec * 1000) {
				// expand to the minimum query interval
				from = to - intervalMinSec * 1000;
			}
			// The window ends are sent as plain epoch millisecond numbers.
			parameters.put("start-time", "" + from);
			parameters.put("end-time", "" + to);
		}
		else if (timestampSpec.equalsIgnoreCase("auto-query-epoch-ms")) {
			// Only the aligned end of the window is sent; from and interval-min are ignored.
			parameters.put("query-time", "" + toEpoch);
		} else {
			// Unknown specs throw here, and sendCommandAsync turns that into status -1.
			throw new RuntimeException("unsupported timestamp specification: " + timestampSpec);
		}
	}
}
