/*
 * Runs CLI-style "GET <path> [options]" commands as HTTPS requests through a Capi2HttpsClient and
 * records the outcome in the caller's Result. sendAsync stamps the begin time, then either answers
 * a "capi2:" datasource query directly or hands the command to sendCommandAsync. sendCommandAsync
 * parses options with commons-cli, builds query parameters, runs curlGet on a background thread,
 * optionally reshapes the output into a table, and finally applies tagResult to add label and id
 * tags. send wraps sendAsync and blocks for the controller's timeout. Statuses follow one scheme:
 * 200 for success, negated HTTP codes for HTTP errors, and small negative codes for local
 * failures.
 */
package com.valrorio.aos.cli.capi2;

import com.valrorio.airrecorder.ShellSplitter;
import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.helper.JsonHelper;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.Capi2Provider;
import com.valrorio.central.CentralProviders;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
 * Keeps no open connection: connect only prints a message and disconnect does nothing, while every
 * command builds its own request through the one client held in capi2HttpsClient.
 */
public class Capi2Connector implements Connector {
    
    private static final Logger logger = LoggerFactory.getLogger(Capi2Connector.class);
    private static final String CENTRAL_INFO_CUSTOMERID = "central.customerid";
    private static final String CENTRAL_INFO_DEVICEID = "central.deviceid";
    /**
     * Minimum window for auto-epoch timestamps, compared directly against the difference of the
     * two second values.
     */
    private static final String COMMAND_OPTION_INTERVAL_MIN = "interval-min";
    /**
     * When positive, switches curlGet to offset/limit paging with this many items per request.
     */
    private static final String COMMAND_OPTION_PAGE_SIZE = "page-size";
    /**
     * Registered as the long option --P; each "key=value" argument becomes one request query
     * parameter.
     */
    private static final String COMMAND_OPTION_PARAMETER = "P";
    /**
     * Names a key that JsonHelper.outputToTable receives after the request finishes.
     */
    private static final String COMMAND_OPTION_TABLE = "table";
    /**
     * Only the value "auto-epoch" has an effect; it fills from_timestamp and to_timestamp from the
     * query's run times.
     */
    private static final String COMMAND_OPTION_TIMESTAMP = "timestamp";
    
    private Controller controller;
    private PrintStream printStream;
    private Capi2HttpsClient capi2HttpsClient;
    /**
     * Holds the customer id when the provider supplies one; tagResult reads it and an optional
     * "source" entry from here.
     */
    private Map<String,String> centralInfo;
    private Capi2Provider capi2Provider;
    /**
     * Label used by tagResult when the query carries none.
     */
    private String defaultLabel = "CAPI2/default";
    private ShellSplitter shellSplitter;
    
    /**
     * The provider is looked up by the controller's port and passed to the client factory, so the
     * client is built from the same provider that supplies the customer id.
     */
    public Capi2Connector(final Controller controller, final PrintStream printStream) {
        this.controller = controller;
        this.printStream = printStream;
        this.capi2Provider = CentralProviders.getCapi2Provider(controller.getPort());
        this.capi2HttpsClient = Capi2HttpsClientFactory.getClient(controller, printStream, capi2Provider);
        this.centralInfo = new HashMap<>();
        final String customerId = capi2Provider.getCustomerId();
        if (customerId != null) {
            this.centralInfo.put(CENTRAL_INFO_CUSTOMERID, customerId);
        }
        this.shellSplitter = new ShellSplitter();
    }
    
    @Override
    public void connect() throws IOException {
        // No network probe happens here; reachability is checked by isAvailable.
        printStream.println("Probing");
    }
    
    @Override
    public void send(final Result result) throws IOException {
        // Blocks the calling thread on sendAsync for at most controller.getTimeout() seconds; the
        // outcome lives in the mutated Result, and the future's value is ignored.
        logger.debug("send thread {}", Thread.currentThread().getName());
        final CompletableFuture<Result> future = sendAsync(result);
        try {
            logger.debug("send wait: {}", future);
            future.get(controller.getTimeout(), TimeUnit.SECONDS);
            logger.debug("send done: {}", future);
        } catch (InterruptedException e) {
            // Each failure kind gets its own status (-13 interrupted, -12 failed, -11 timed out)
            // and stamps the end time, since the request stage may not have reached that step.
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
    public CompletableFuture<Result> sendAsync(final Result result) {
        logger.debug("sendAsync thread {}", Thread.currentThread().getName());
        // The begin time is stamped before the datasource check so both paths measure from the
        // same point.
        result.setLocalBeginTime(System.currentTimeMillis());
        final String dataSourceJson = (String) result.getQuery().getData("airrecorder.data.source.json");
        // A datasource whose command is outside the "capi2:" namespace makes the handler return
        // false and falls through to the command path; the datasource path skips tagResult, so it
        // gets no label or id tags.
        if (dataSourceJson != null && handleDataSourceJsonCapi2(dataSourceJson, result)) {
            // special case for datasource
            return CompletableFuture.completedFuture(result);
        } else {
            // Tagging runs only after the request and any table step have completed.
            final CompletableFuture<Result> getDeviceOutput = sendCommandAsync(result, false);
            final CompletableFuture<Result> future = getDeviceOutput.thenApply(tagResult);
            logger.debug("sendAsync out: {}", future);
            return future;
        }
    }
    
    /**
     * Applied with thenApply as the last stage of the command future; adds tags in a fixed order:
     * label, customer id, device id from the query's "path", then any caller-supplied
     * "result-tags" entries.
     */
    private Function<Result, Result> tagResult = result -> {
        logger.debug("tagResult in");
        if (result.getQuery().getData("label") != null) {
            result.setData("label", result.getQuery().getData("label"));
        } else {
            result.setData("label", defaultLabel);
        }
        // The label is read back from the Result so the tag matches what was stored, whether it
        // came from the query or from defaultLabel.
        final String autoLabel = (String) result.getData("label");
        if (autoLabel != null) {
            result.addResultTag("airrecorder.label", autoLabel);
        }
        if (centralInfo.get("source") != null) {
            result.setData("source", centralInfo.get("source"));
        }
        final String cid = centralInfo.get(CENTRAL_INFO_CUSTOMERID);
        if (cid != null) {
            result.addResultTag(CENTRAL_INFO_CUSTOMERID, cid);
        }
        final String path = (String) result.getQuery().getData("path");
        // An empty path is treated like a missing one and adds no device id tag.
        if (path != null && path.length() > 0) {
            result.addResultTag(CENTRAL_INFO_DEVICEID, path);
        }
        // The query is expected to hold a String-to-String map under "result-tags"; each entry is
        // copied after the fixed tags.
        @SuppressWarnings("unchecked")
        final Map<String,String> resultTags = (Map<String,String>) result.getQuery().getData("result-tags");
        if (resultTags != null) {
            for (final String k : resultTags.keySet()) {
                result.addResultTag(k, resultTags.get(k));
            }
        }
        logger.debug("tagResult out");
        return result;
    };
    
    
    @Override
    public void sendHelp(final Result result) throws IOException {
        throw new RuntimeException("not implemented");
    }
    
    @Override
    public void disconnect() {
        // no connection
    }
    
    @Override
    public void telnetShell(final boolean enabled) throws IOException {
        throw new RuntimeException("not implemented");
    }
    
    @Override
    public int isAvailable() {
        // A missing client counts as unavailable; otherwise the result is 0 only when the probe
        // returns HTTP 200, and -1 for any other code.
        if (capi2HttpsClient == null) {
            return -1;
        }
        final int rcode = capi2HttpsClient.probe();
        return rcode == 200 ? 0 : -1;
    }
    
    /****************************************************
     * CAPI 2
     ****************************************************/
    
    private Supplier<Result> curlGet(final Result result, final String path, final Map<String,String> parameters, final int pageSize) {
        return () -> {
            logger.debug("curlGet thread {}", Thread.currentThread().getName());
            // Status starts at -1 so the Result shows failure until curlGetSingle or curlGetPage
            // stores the real code.
            result.setStatus(-1);
            try {
                // Only a positive page size enables paging; the default -1 and 0 both send a
                // single request.
                if (pageSize > 0) {
                    curlGetPage(result, path, parameters, pageSize);
                } else {
                    curlGetSingle(result, path, parameters);
                }
            } catch (final Throwable t) {
                logger.error("curlGet failed {}", t.getMessage());
                result.setLocalEndTime(System.currentTimeMillis());
                result.setStatus(-1);
                result.setStdout(stackTraceAsString(t));
            }
            return result;
        };
    }
    
    private void curlGetSingle(final Result result, final String path, final Map<String,String> parameters) {
        final StringBuilder output = new StringBuilder();
        // The client writes the response body into output, and its return code is mapped by
        // setStatus; null takes the place of the paging id that curlGetPage passes.
        final int rcode = capi2HttpsClient.curlGet(path, parameters, output, null);
        result.setLocalEndTime(System.currentTimeMillis());
        setStatus(result, rcode);
        result.setStdout(output.toString());
        // The tag records the caller's parameters as a JSON object, for example {"site":"HQ"}.
        final JSONObject queryParameters = new JSONObject(parameters);
        result.addResultTag("airrecorder.uri.query", queryParameters.toString());
    }
    
    private void curlGetPage(final Result result, final String path, final Map<String,String> parameters, final int pageSize) {
        // The paging id joins the hash of path, parameters and page size (8 hex digits) with
        // System.nanoTime (16 hex digits), giving one id shared by every request of this run that
        // tells runs apart in logs and at the client.
        final String pagingIdSource = path + parameters.toString() + pageSize;
        final String pagingId = String.format("%08x.%016x", pagingIdSource.hashCode(), System.nanoTime());
        logger.debug("paging start: {} id: {}", pagingIdSource, pagingId);
        int offset = 0;
        int limit = pageSize;
        int lastRcode = -1;
        int totalCount = 0;
        final JSONObject fullOutput = new JSONObject();
        // Offset and limit go into a copy, leaving the caller's map untouched, and the query tag
        // is built from the original so it lists no offset or limit.
        final Map<String,String> pageParameters = new HashMap<>(parameters);
        final JSONObject queryParameters = new JSONObject(parameters);
        // Worked example with page size 100: the first reply counts 100, so offset becomes 100;
        // the second counts 37, below the limit, so the loop stops with totalCount 137.
        while (true) {
            pageParameters.put("offset", "" + offset);
            pageParameters.put("limit", "" + limit);
            logger.debug("paging id: {} offset/limit: {}", pagingId, "" + offset + "/" + limit);
            final StringBuilder output = new StringBuilder();
            final int rcode = capi2HttpsClient.curlGet(path, pageParameters, output, pagingId);
            if (rcode == 200) {
                lastRcode = rcode;
                try {
                    final JSONObject pageOutput = new JSONObject(output.toString());
                    mergeJsonOutput(pageOutput, fullOutput);
                    // A missing "count" defaults to -1 and stops after this page, which is already
                    // merged; a non-numeric count throws NumberFormatException.
                    final String _pageCount = pageOutput.optString("count", "-1");
                    final int pageCount = Integer.valueOf(_pageCount);
                    if (pageCount < 0) {
                        logger.debug("paging id: {} pageCount: {}", pagingId, pageCount);
                        printStream.println("rcode=" + rcode + ",path=" + path + ",query=" + parameters.toString() + " no count");
                        break;
                    } else {
                        totalCount += pageCount;
                        logger.debug("paging id: {} current total count: {}", pagingId, totalCount);
                        if (pageCount < limit) {
                            logger.debug("paging id: {} complete: {}", pagingId, "" + pageCount + "/" + limit);
                            break;
                        } else {
                            offset += limit;
                            // continue
                        }
                    }
                } catch (final JSONException e) {
                    // A reply that is not JSON stops paging; pages merged before it are kept and
                    // the status stays 200.
                    logger.debug("paging id: {} json exception: {}", pagingId, e.getMessage());
                    printStream.println("rcode=" + rcode + ",path=" + path + ",query=" + parameters.toString() + " not JSON");
                    break;
                } catch (final NumberFormatException e) {
                    logger.debug("paging id: {} nfe: {}", pagingId, e.getMessage());
                    // Rethrown as RuntimeException, which curlGet catches and turns into status -1
                    // with the stack trace as stdout.
                    throw new RuntimeException("NFE: " + e.getMessage());
                }
            } else {
                // lastRcode already set
                break;
            }
        }
        // A non-200 reply ends the loop without touching lastRcode, so the status reports the last
        // good page's 200, or -1 when the first page failed.
        logger.debug("paging end: {}", pagingId);
        result.setLocalEndTime(System.currentTimeMillis());
        setStatus(result, lastRcode);
        // Overwrites the last page's "count", which mergeJsonOutput copied, with the sum over all
        // pages.
        fullOutput.put("count", totalCount);
        result.setStdout(fullOutput.toString());
        result.addResultTag("airrecorder.uri.query", queryParameters.toString());
    }
    
    /**
     * Example: full {"items":[a,b],"count":2} merged with page {"items":[c],"count":1} gives
     * {"items":[a,b,c],"count":1}; arrays grow in place through the reference held by fullOutput,
     * while other values are replaced.
     */
    private void mergeJsonOutput(final JSONObject pageOutput, final JSONObject fullOutput) {
        // if fullOuput doesn't have key
        //   add pageOutput key
        // otherwise
        //   JSONArray: append pageOutput key data to fullOutput key data
        //   anything else: fullOutput.put(key, new value)
        final String[] names = JSONObject.getNames(pageOutput);
        // getNames returns null for an object with no keys, so an empty page adds nothing.
        if (names == null) {
            return;
        }
        for (int n = 0; n < names.length; n++) {
            final String key = names[n];
            final Object fullOutputValue = fullOutput.opt(key);
            if (fullOutputValue == null) {
                fullOutput.put(key, pageOutput.get(key));
            } else {
                if (fullOutputValue instanceof JSONArray) {
                    // fullOutputValue (data in fullOutput) is JSONArray, page data assumed to be one too
                    final JSONArray pageOutputArray = (JSONArray) pageOutput.get(key);
                    for (int i=0; i<pageOutputArray.length(); i++) {
                        ((JSONArray)fullOutputValue).put(pageOutputArray.get(i));
                    }
                } else {
                    // fullOutputValue is simple. just overwrite
                    fullOutput.put(key, pageOutput.get(key));
                }
            }
        }
    }
    
    protected CompletableFuture<Result> sendCommandAsync(final Result result, final boolean hideCommand) {
        logger.debug("sendCommandAsync in");
        final Query query = result.getQuery();
        logger.debug("sending command: {}", query.getCommand());
        // The command string is split with ShellSplitter and parsed like program arguments, for
        // example "GET /some/path --P site=HQ --page-size 100".
        final List<String> tokens = shellSplitter.shellSplit(query.getCommand());
        final String args[] = tokens.toArray(new String[0]);
        try {
            // parameters
            final CommandLine parsedCommandLine = parseCommandLine(args);
            Map<String,String> parameters = null;
            // Properties holds Objects, so keys and values are converted to Strings for the
            // request map.
            final Properties _parameters = parsedCommandLine.getOptionProperties(COMMAND_OPTION_PARAMETER);
            if (_parameters != null) {
                parameters = new HashMap<>();
                for (final Map.Entry<Object,Object> entry : _parameters.entrySet()) {
                    parameters.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            
            // page size
            int pageSize = -1;
            if (parsedCommandLine.hasOption(COMMAND_OPTION_PAGE_SIZE)) {
                final String _pageSize = parsedCommandLine.getOptionValue(COMMAND_OPTION_PAGE_SIZE);
                // A non-numeric value throws NumberFormatException, caught below as a parse
                // failure with status -1.
                pageSize = Integer.valueOf(_pageSize);
            }

            // interval minutes
            int intervalMin = -1;
            if (parsedCommandLine.hasOption(COMMAND_OPTION_INTERVAL_MIN)) {
                final String _intervalMin = parsedCommandLine.getOptionValue(COMMAND_OPTION_INTERVAL_MIN);
                intervalMin = Integer.valueOf(_intervalMin);
            }
            
            // timestamps
            if (parsedCommandLine.hasOption(COMMAND_OPTION_TIMESTAMP)) {
                final String _timestamp = parsedCommandLine.getOptionValue(COMMAND_OPTION_TIMESTAMP);
                // Any other timestamp value is accepted but adds no parameters.
                if (_timestamp.equalsIgnoreCase("auto-epoch")) {
                    final long lastRunTimestamp = (Long) query.getData("airrecorder.timestamp.from");
                    final long nowRunTimestamp = (Long) query.getData("airrecorder.timestamp.to");
                    // Query times are in milliseconds and are divided down to seconds. Example:
                    // 5,000,000 and 5,030,000 give 5000 and 5030; with interval-min 60 the gap of
                    // 30 is too short, so from becomes 4970.
                    long from = lastRunTimestamp / 1000;
                    long to = nowRunTimestamp / 1000;
                    // last run might be too recent
                    if (intervalMin > 0 && (to - from) < intervalMin) {
                        // adjust start to 'long enough' before now
                        from = to - intervalMin;
                    }
                    // Both values go into the request parameters, replacing any from_timestamp or
                    // to_timestamp given with --P.
                    parameters.put("from_timestamp", "" + from);
                    parameters.put("to_timestamp", "" + to);
                }
            }
            
            // optional table
            String tableKey = null;
            if (parsedCommandLine.hasOption(COMMAND_OPTION_TABLE)) {
                tableKey = parsedCommandLine.getOptionValue(COMMAND_OPTION_TABLE);
            }
            
            // path
            final String[] arguments = parsedCommandLine.getArgs();
            // Exactly two plain arguments must remain after the options, the verb and the path;
            // "GET /a /b" leaves three and is rejected.
            if (arguments.length != 2) {
                logger.error("command must be of the form: GET <path> [options]");
                result.setLocalEndTime(System.currentTimeMillis());
                result.setStatus(-1);
                result.setStdout("command must be of the form: GET <path> [options]");
                return CompletableFuture.completedFuture(result);
            }
            // The verb is matched case-insensitively, so "get" also passes.
            if (! arguments[0].equalsIgnoreCase("GET")) {
                result.setLocalEndTime(System.currentTimeMillis());
                result.setStatus(-1);
                result.setStdout("command must begin with GET, not: " + arguments[0]);
                return CompletableFuture.completedFuture(result);
            }
            
            // supplyAsync without an executor runs curlGet on the common ForkJoinPool, so this
            // method returns before the request is sent.
            CompletableFuture<Result> future = CompletableFuture.supplyAsync(curlGet(result, arguments[1], parameters, pageSize));
            
            // table
            if (tableKey != null) {
                // The table key is wrapped in an already-completed future so thenCombine can hand
                // it to JsonHelper.outputToTable together with the finished Result.
                final CompletableFuture<String> tableKeyFuture = CompletableFuture.completedFuture(tableKey);
                future = future.thenCombine(tableKeyFuture, JsonHelper.outputToTable);
            }
            logger.debug("sendCommandAsync out: {}", future);
            return future;
            
        } catch (final ParseException | NumberFormatException e) {
            // Unknown options and bad numeric values end here with status -1 and the stack trace
            // as stdout; the caller gets a completed future rather than an exception.
            logger.error("parse exception: {}", query.getCommand());
            result.setLocalEndTime(System.currentTimeMillis());
            result.setStatus(-1);
            result.setStdout(stackTraceAsString(e));
            return CompletableFuture.completedFuture(result);
        } catch (final Throwable t) {
            // Any other error during parsing or setup is reported the same way, so
            // sendCommandAsync itself does not throw.
            logger.error("fatal exception: {}", t.getMessage());
            result.setLocalEndTime(System.currentTimeMillis());
            result.setStatus(-1);
            result.setStdout(stackTraceAsString(t));
            return CompletableFuture.completedFuture(result);
        }
    }
    
    private boolean handleDataSourceJsonCapi2(final String dataSourceJson, final Result result) {
        logger.debug("handle datasource: {}", dataSourceJson);
        // The datasource JSON supplies marker, column and command, each defaulting to an empty
        // string; a malformed string makes the JSONObject constructor throw JSONException, which
        // this method does not catch.
        final JSONObject dataSource = new JSONObject(dataSourceJson);
        final String vMarker = dataSource.optString("marker", "");
        final String vColumn = dataSource.optString("column", "");
        final String vCommand = dataSource.optString("command", "");
        if (! vCommand.startsWith("capi2:")) {
            logger.debug("handle datasource not capi2 namespace");
            return false;
        }
        // End time and status -1 are set before the fetch so that a fetch which throws leaves a
        // failed Result; both are set again once output exists.
        result.setLocalEndTime(System.currentTimeMillis());
        result.setStatus(-1);
        final JSONArray outputList = capi2HttpsClient.fetchDatasourceCapi2(vCommand, vMarker, vColumn);
        final String output = outputList.toString();
        result.setStdout(output);
        result.setStderr("");
        result.setLocalEndTime(System.currentTimeMillis());
        // The status is the length of the returned JSON array text, for example 2 for an empty
        // list "[]", rather than an HTTP code.
        result.setStatus(output.length());
        return true;
    }
    
    private String stackTraceAsString(final Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the full trace, including causes, into the StringWriter through
        // the PrintWriter.
        t.printStackTrace(pw);
        return sw.toString();
    }
    
    /**
     * A fresh Options set is built per call; every option is long-only, so each is written with
     * two dashes, and an unrecognized one raises a ParseException that sendCommandAsync catches.
     */
    private CommandLine parseCommandLine(final String args[]) throws ParseException {
        final DefaultParser longOptionsParser = new DefaultParser();
        final Options longOptions = new Options();
        longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_INTERVAL_MIN).hasArg().type(String.class).build());
        longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_PAGE_SIZE).hasArg().type(String.class).build());
        // hasArgs with "=" as value separator splits each "--P key=value" into a pair that
        // getOptionProperties collects.
        longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_PARAMETER).hasArgs().valueSeparator('=').type(String.class).build());
        longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_TABLE).hasArg().type(String.class).build());
        longOptions.addOption(Option.builder().longOpt(COMMAND_OPTION_TIMESTAMP).hasArg().type(String.class).build());
        return longOptionsParser.parse(longOptions, args);
    }
    
    /**
     * Examples: 200 stays 200, 404 becomes -404 and a local code such as -5 stays -5; every
     * positive code other than 200, even 204, becomes negative.
     */
    private void setStatus(final Result result, final int rcode) {
        if (rcode != 200) {
            // negative codes pass through, HTTP codes are negated
            if (rcode < 0) {
                result.setStatus(rcode);
            } else {
                result.setStatus(-rcode);
            }
        } else {
            result.setStatus(rcode);
        }
    }
    
}
