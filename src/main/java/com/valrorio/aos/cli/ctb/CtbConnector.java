/*
 * Runs CLI queries as remote troubleshooting jobs through an HTTPS API for one device class, which
 * is chosen from the controller's flag bits. The constructor picks the class, its default label
 * and a matching client. connect() must run before any send: it loads the table that maps command
 * text to command ids and creates the two thread pools. Each send looks up the command, runs a
 * CtbJobFuture on those pools, copies the job's output into the caller's Result through
 * deviceOutputToResult, and then tags the result through tagResult. A query carrying a data-source
 * JSON skips the job and gets back a list of serials for devices that are up.
 */
package com.valrorio.aos.cli.ctb;

import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.CentralProviders;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CtbConnector implements Connector
{
  private static final Logger logger = LoggerFactory.getLogger(CtbConnector.class);
  
  /**
   * These keys serve both as keys in centralInfo and as the names of the result tags added in
   * tagResult.
   */
  private static final String CENTRAL_INFO_CUSTOMERID = "central.customerid";
  private static final String CENTRAL_INFO_DEVICEID = "central.deviceid";
  
  private Controller controller;
  private PrintStream printStream;
  private CtbHttpsClient ctbHttpsClient;
  /**
   * The constructor stores the provider's customer id here when it has one; tagResult copies
   * entries from this map onto every result.
   */
  private Map<String, String> centralInfo;
  private CtbProvider ctbProvider;
  // command to command-id mapping
  private Map<String, Integer> deviceCommandIds = new HashMap<>();
  /**
   * These pools are null until connect() creates them, so connect() must come before sendAsync or
   * disconnect.
   */
  private ExecutorService esSchedule, esCollect;
  /**
   * deviceClass appears in user messages and decides whether unknown commands may pass through
   * (only "ACX"); defaultLabel is used when a query has no label.
   */
  private String deviceClass, defaultLabel;
  /**
   * The constructor overwrites this default with the provider's setting, and the value is handed
   * to every CtbJobFuture.
   */
  private boolean clearOutput = true;
  
  
  /**
   * Flags are tested in the order AP, GW, ACX, ASW, so the first set bit wins when several are
   * set; no matching bit throws before any client is made.
   */
  public CtbConnector(Controller controller, PrintStream printStream)
  {
    this.controller = controller;
    this.printStream = printStream;
    ctbProvider = CentralProviders.getCtbProvider(controller.getPort());
    long ctbFlags = controller.getFlags();
    if((ctbFlags & Controller.FLAG_CTB_AP) != 0) {
      deviceClass = "AP";
      defaultLabel = "IAP/default";
    } else if((ctbFlags & Controller.FLAG_CTB_GW) != 0) {
      deviceClass = "GW";
      defaultLabel = "AOS/default";
    } else if((ctbFlags & Controller.FLAG_CTB_ACX) != 0) {
      deviceClass = "ACX";
      defaultLabel = "ACX/default";
    } else if((ctbFlags & Controller.FLAG_CTB_ASW) != 0) {
      deviceClass = "ASW";
      defaultLabel = "ASW/default";
    } else {
      throw new RuntimeException("unknown device class: " + ctbFlags);
    }
    // The factory tests the flags in the same order, so the client type always matches
    // deviceClass.
    ctbHttpsClient = CtbHttpsClientFactory.getClient(controller, printStream, ctbProvider);
    centralInfo = new HashMap<>();
    String customerId = ctbProvider.getCustomerId();
    if(customerId != null) {
      centralInfo.put(CENTRAL_INFO_CUSTOMERID, customerId);
    }
    clearOutput = ctbProvider.isClearOutput();
  }

  @Override
  public void connect() throws IOException
  {
    printStream.println("Fetching "+deviceClass+" command list");
    Map<String, JSONObject> deviceTroubleshootingCommands = new HashMap<>();
    int rcode = ctbHttpsClient.getDeviceTroubleshootingCommands(deviceTroubleshootingCommands);
    // Any status other than 200 aborts; the message is printed for the user and also thrown to the
    // caller.
    if(rcode != 200) {
      printStream.println("Unable to fetch "+deviceClass+" command list. Aborting.");
      throw new IOException("Unable to fetch "+deviceClass+" command list. Aborting.");
    }
    for(String deviceTroubleshootingCommand: deviceTroubleshootingCommands.keySet()) {
      JSONObject deviceCommandInfo = deviceTroubleshootingCommands.get(deviceTroubleshootingCommand);
      if(deviceCommandInfo != null) {
        // getInt throws a JSONException if an entry lacks a numeric "command_id", which aborts
        // connect.
        int deviceCommandId = deviceCommandInfo.getInt("command_id");
        deviceCommandIds.put(deviceTroubleshootingCommand, deviceCommandId);
      }
    }
    // Core size is min(4, CPUs) and the maximum is the CPU count, for example 4 and 8 on eight
    // CPUs; because the queue is unbounded, extra tasks wait in it rather than adding threads past
    // the core size.
    esSchedule = new ThreadPoolExecutor(Math.min(4, Runtime.getRuntime().availableProcessors()), Runtime.getRuntime().availableProcessors(), 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    esCollect = new ThreadPoolExecutor(Math.min(4, Runtime.getRuntime().availableProcessors()), Runtime.getRuntime().availableProcessors(), 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  }

  @Override
  public void send(Result result) throws IOException
  {
    logger.debug("send thread {}", Thread.currentThread().getName());
    // The returned future carries this same Result object, so on normal completion the result
    // already holds the status set by deviceOutputToResult.
    CompletableFuture<Result> future = sendAsync(result);
    try {
      logger.debug("send wait: {}", future);
      // The wait is bounded by the controller timeout in seconds; each failure below stamps the
      // end time and sets its own status, -13 interrupted, -12 failed, -11 timed out.
      future.get(controller.getTimeout(), TimeUnit.SECONDS);
      logger.debug("send done: {}", future);
    } catch(InterruptedException e) {
      logger.debug("send interrupted: {}", e);
      result.setLocalEndTime(System.currentTimeMillis());
      result.setStatus(-13);
    } catch(ExecutionException e) {
      logger.debug("send exception: {}", e);
      result.setLocalEndTime(System.currentTimeMillis());
      result.setStatus(-12);
    } catch(TimeoutException e) {
      logger.debug("send timeout: {}", e);
      // cancelled, so the job's late completion no longer writes into this result
      future.cancel(true);
      result.setLocalEndTime(System.currentTimeMillis());
      result.setStatus(-11);
    }
  }
  
  @Override
  public boolean supportsSendAsync()
  {
    return(true);
  }

  @Override
  public CompletableFuture<Result> sendAsync(Result result)
  {
    logger.debug("sendAsync thread {}", Thread.currentThread().getName());
    result.setLocalBeginTime(System.currentTimeMillis());
    // This branch runs synchronously on the caller's thread, so its RuntimeExceptions reach the
    // caller directly rather than through the future.
    String dataSourceJson = (String)result.getQuery().getData("airrecorder.data.source.json");
    if(dataSourceJson != null) {
      handleDataSourceJson(dataSourceJson, result);
      return(CompletableFuture.completedFuture(result));
    }
    CompletableFuture<Result> getDeviceOutput = sendCommandAsync(result, false);
    CompletableFuture<Result> future = getDeviceOutput.thenApply(tagResult);
    // Cancelling the returned future also cancels the step that copies the job's output into the
    // result.
    future.whenComplete((r, t) -> getDeviceOutput.cancel(true));
    logger.debug("sendAsync out: {}", future);
    return(future);
  }
  
  private Function<Result, Result> tagResult = (Result result) ->
  {
    logger.debug("tagResult in");
    // A label from the query overrides the device class default, so every result gets a label and
    // an "airrecorder.label" tag.
    if(result.getQuery().getData("label") != null) {
      result.setData("label", result.getQuery().getData("label"));
    } else {
      result.setData("label", defaultLabel);
    }
    String autoLabel = (String)result.getData("label");
    if(autoLabel != null) {
      result.addResultTag("airrecorder.label", autoLabel);
    }
    if(centralInfo.get("source") != null) {
      result.setData("source", centralInfo.get("source"));
    }
    String cid = centralInfo.get(CENTRAL_INFO_CUSTOMERID);
    if(cid != null) {
      result.addResultTag(CENTRAL_INFO_CUSTOMERID, cid);
    }
    String path = (String)result.getQuery().getData("path");
    // An empty path adds no device-id tag.
    if(path != null && path.length() > 0) {
      result.addResultTag(CENTRAL_INFO_DEVICEID, path);
    }
    @SuppressWarnings("unchecked")
    Map<String, String> resultTags = (Map<String, String>)result.getQuery().getData("result-tags");
    if(resultTags != null) {
      // Query-supplied tags are added after the built-in ones.
      for(String k: resultTags.keySet()) {
        result.addResultTag(k, resultTags.get(k));
      }
    }
    logger.debug("tagResult out");
    return(result);
  };

  @Override
  public void sendHelp(Result result) throws IOException
  {
    throw new RuntimeException("not implemented");
  }

  @Override
  public void disconnect()
  {
    // Both pools stop accepting work first, then each gets up to 60 seconds to finish, so this can
    // block for up to 120 seconds.
    esSchedule.shutdown();
    esCollect.shutdown();
    try { esSchedule.awaitTermination(60L, TimeUnit.SECONDS); } catch(InterruptedException e) {}
    try { esCollect.awaitTermination(60L, TimeUnit.SECONDS); } catch(InterruptedException e) {}
  }

  @Override
  public void telnetShell(boolean enabled) throws IOException
  {
    throw new RuntimeException("not implemented");
  }
  
  @Override
  public int isAvailable()
  {
    if(ctbHttpsClient == null) {
      return(-1);
    }
    int rcode = ctbHttpsClient.probe();
    // Only HTTP 200 counts as available (0); any other probe status, or having no client, gives
    // -1.
    return(rcode == 200 ? 0 : -1);
  }

  protected CompletableFuture<Result> sendCommandAsync(Result result, boolean hideCommand)
  {
    logger.debug("sendCommandAsync in");
    Query query = result.getQuery();
    // hideCommand changes only the log line; the command is still sent.
    if(hideCommand) {
      logger.debug("sending command: (hidden)");
    } else {
      logger.debug("sending command: {}", query.getCommand());
    }
    String path = null;
    if(query.getData("path") != null) {
      path = (String)query.getData("path");
    }
    // A query without a path never reaches the API; it completes at once with status -1.
    if(path == null) {
      logger.debug("PATH is NULL");
      result.setLocalEndTime(System.currentTimeMillis());
      result.setStatus(-1);
      return(CompletableFuture.completedFuture(result));
    }
    // The command is trimmed before the lookup, so " show version " matches a table entry "show
    // version".
    String trimmedCommandText = query.getCommand().trim();
    logger.debug("trimmed command: {} path: {}", trimmedCommandText, path);
    int deviceCommandId;
    if(deviceCommandIds.get(trimmedCommandText) == null) {
      // For ACX only, an unknown command is still sent, with command id -1; every other class
      // fails it with status -1.
      if(!deviceClass.equals("ACX")) {
        logger.error("COMMAND NOT FOUND: {}", trimmedCommandText);
        result.setLocalEndTime(System.currentTimeMillis());
        result.setStatus(-1);
        return(CompletableFuture.completedFuture(result));
      } else {
        logger.warn("PASS-THROUGH COMMAND: {}", trimmedCommandText);
        deviceCommandId = -1;
      }
    } else {
      deviceCommandId = deviceCommandIds.get(trimmedCommandText);
    }
    CompletableFuture<Result> inboundResult;
    // inboundResult is already complete, and the chain is built before start(), so
    // deviceOutputToResult runs as soon as the job future completes.
    inboundResult = CompletableFuture.completedFuture(result);
    CtbJobFuture ctbJobFuture = new CtbJobFuture(printStream, esSchedule, esCollect, ctbHttpsClient, path, trimmedCommandText, deviceCommandId, controller.getTimeout(), clearOutput);
    CompletableFuture<Result> future = ctbJobFuture.thenCombine(inboundResult, deviceOutputToResult);
    logger.debug("sendCommandAsync about to submit job: {}", ctbJobFuture);
    ctbJobFuture.start();
    logger.debug("sendCommandAsync out: {}", future);
    return(future);
  }
  
  private BiFunction<CtbJobResult, Result, Result> deviceOutputToResult = (CtbJobResult ctbJobResult, Result result) ->
  {
    logger.debug("deviceOutputToResult in: {}", ctbJobResult);
    result.setLocalEndTime(System.currentTimeMillis());
    // On success the status becomes the output length, for example 4 for "abc\n", or 0 when there
    // is no output; a negative job status is kept and any partial output is still copied.
    if(ctbJobResult.status >= 0) {
      result.setStderr("");
      if(ctbJobResult.deviceOutput != null) {
        result.setStdout(ctbJobResult.deviceOutput);
        result.setStatus(ctbJobResult.deviceOutput.length());
        // clear() is called only after the output has been copied into the result.
        ctbJobResult.clear();
      } else {
        result.setStdout("");
        result.setStatus(0);
      }
    } else {
      result.setStatus(ctbJobResult.status);
      if(ctbJobResult.deviceOutput != null) {
        result.setStdout(ctbJobResult.deviceOutput);
        ctbJobResult.clear();
      }
    }
    logger.debug("deviceOutputToResult out: {}", result.getStatus());
    return(result);
  };

  /**
   * Answers a data-source query with a JSON table of device serials in place of running a command.
   */
  private void handleDataSourceJson(String dataSourceJson, Result result)
  {
    logger.debug("fetching datasource: {}", dataSourceJson);
    JSONObject dataSource = new JSONObject(dataSourceJson);
    String vMarker = dataSource.optString("marker", ""); // <group> / <label> / <site>
    String vColumn = dataSource.optString("column", "");
    String vCommand = dataSource.optString("command", "");
    result.setLocalEndTime(System.currentTimeMillis());
    // Status starts at -1, so if any step below throws, the result is left marked as failed.
    result.setStatus(-1);
    
    if(!vCommand.startsWith("capi2:")) {
      throw new RuntimeException("unsupported command: "+vCommand);
    }
    // The limit of 2 keeps any later colons inside the path, for example "capi2:/serial/group"
    // gives "/serial/group".
    String[] splits = vCommand.split(":", 2);
    if(splits.length != 2) {
      throw new RuntimeException("malformed command: "+vCommand);
    }
    String path = splits[1];
    String group = null, label = null, site = null;
    // The path picks which single filter (group, label or site) receives the marker; the match
    // ignores case and the other two filters stay null.
    if(path.equalsIgnoreCase("/serial/group")) {
      printStream.println("Fetching "+deviceClass+" list by group: "+vMarker);
      group = vMarker;
    } else if(path.equalsIgnoreCase("/serial/label")) {
      printStream.println("Fetching "+deviceClass+" list by label: "+vMarker);
      label = vMarker;
    } else if(path.equalsIgnoreCase("/serial/site")) {
      printStream.println("Fetching "+deviceClass+" list by site: "+vMarker);
      site = vMarker;
    } else {
      throw new RuntimeException("unsupported path: "+path);
    }
    Map<String, JSONObject> serials = new HashMap<>();
    int rcode = ctbHttpsClient.getDeviceList(group, label, site, null/*serial*/, serials);
    if(rcode != 200) {
      throw new RuntimeException(deviceClass + " list failed: " + rcode);
    }
    JSONArray serialList = new JSONArray();
    // The first row holds the column name, then one row per device that is up, for example column
    // "serial" with two up devices gives [["serial"],["A"],["B"]]; row order follows HashMap
    // iteration.
    serialList.put(new JSONArray().put(vColumn));
    for(String serial: serials.keySet()) {
      // optString returns "" when "status" is missing, so such devices are skipped as not up.
      String status = serials.get(serial).optString("status");
      if(!status.equalsIgnoreCase("up")) {
        // skip devices that are not UP
        continue;
      }
      serialList.put(new JSONArray().put(serial));
    }
    String output = serialList.toString();
    result.setStdout(output);
    result.setStderr("");
    result.setLocalEndTime(System.currentTimeMillis());
    result.setStatus(output.length());
  }
}
