/*
 * Runs CLI commands on a cloud-managed device through the troubleshooting HTTPS client and fills a
 * Result with the output. The constructor sets the device class and default label from the
 * controller flags, and builds the HTTPS client and an inner Capi3Connector. connect creates the
 * two thread pools that every command job uses, and disconnect shuts them down. sendAsync either
 * hands a data-source query to the inner connector or starts a job; deviceOutputToResult copies
 * the job's output into the Result and tagResult then tags it. send wraps sendAsync in a blocking
 * wait bounded by the controller timeout.
 */
package com.valrorio.aos.cli.ctb3;

import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.capi3.Capi3Connector;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.CentralProviders;

import java.io.IOException;
import java.io.OutputStream;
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

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client CTB3 connector.
 */
public class Ctb3Connector implements Connector
{
    private static final Logger logger = LoggerFactory.getLogger(Ctb3Connector.class);

    private static final String CENTRAL_INFO_CUSTOMERID = "central.customerid";
    private static final String CENTRAL_INFO_DEVICEID = "central.deviceid";

    private Controller controller;
    private PrintStream printStream;
    private Ctb3HttpsClient ctb3HttpsClient;
    /**
     * Holds the customer id under CENTRAL_INFO_CUSTOMERID when the provider has one; tagResult
     * copies it, and any "source" entry, into each command result.
     */
    private Map<String, String> centralInfo;
    private Ctb3Provider ctb3Provider;
    private ExecutorService esSchedule;
    private ExecutorService esCollect;
    private String deviceClass;
    private String defaultLabel;
    private boolean clearOutput = false;
    /**
     * Serves data-source queries; it is given a print stream that discards everything, so its
     * output never reaches printStream.
     */
    private Capi3Connector capi3Connector;

    public Ctb3Connector(final Controller controller, final PrintStream printStream)
    {
        this.controller = controller;
        this.printStream = printStream;

        this.ctb3Provider = CentralProviders.getCtb3Provider(controller.getPort());

        // The flags are tested in the order AP, GW, ACX, ASW, so when several bits are set the
        // first match wins: GW and ASW both set gives class GW. No match throws before any client
        // is built.
        long ctb3_flags = controller.getFlags();
        if ((ctb3_flags & Controller.FLAG_CTB3_AP) != 0) {
            this.deviceClass = "AP";
            this.defaultLabel = "IAP/default";
        } else if ((ctb3_flags & Controller.FLAG_CTB3_GW) != 0) {
            this.deviceClass = "GW";
            this.defaultLabel = "AOS/default"; 
        } else if ((ctb3_flags & Controller.FLAG_CTB3_ACX) != 0) {
            this.deviceClass = "ACX";
            this.defaultLabel = "ACX/default";
        } else if ((ctb3_flags & Controller.FLAG_CTB3_ASW) != 0) {
            this.deviceClass = "ASW";
            this.defaultLabel = "ASW/default";
        } else {
            throw new RuntimeException("unknown device class: " + ctb3_flags);
        }

        this.ctb3HttpsClient = Ctb3HttpsClientFactory.getClient(controller, printStream, ctb3Provider);

        this.centralInfo = new HashMap<String, String>();
        String customerId = ctb3Provider.getCustomerId();
        if (customerId != null) {
            this.centralInfo.put(CENTRAL_INFO_CUSTOMERID, customerId);
        }

        this.clearOutput = ctb3Provider.isClearOutput();

        // Every write, flush and close does nothing, so the PrintStream built on it swallows all
        // text.
        OutputStream nullOutputStream = new OutputStream() {
            public void write(byte[] b) throws IOException {
            }
            public void write(byte[] b, int off, int len) throws IOException {
            }
            public void flush() throws IOException {
            }
            public void close() throws IOException {
            }
            public void write(int b) throws IOException {
            }
        };
        PrintStream nullPrintStream = new PrintStream(nullOutputStream);

        capi3Connector = new Capi3Connector(controller, nullPrintStream, ctb3Provider);
    }

    @Override
    public void connect() throws IOException
    {
        // connect must run before any command is sent or disconnect is called, because both pools
        // are created only here. Core size is the smaller of 4 and the processor count, and the
        // maximum is the processor count: 8 processors give 4 and 8, 2 processors give 2 and 2.
        this.esSchedule = new ThreadPoolExecutor(Math.min(4, Runtime.getRuntime().availableProcessors()), Runtime.getRuntime().availableProcessors(),
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        this.esCollect = new ThreadPoolExecutor(Math.min(4, Runtime.getRuntime().availableProcessors()), Runtime.getRuntime().availableProcessors(),
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void send(final Result result) throws IOException
    {
        logger.debug("send thread {}", Thread.currentThread().getName());

        CompletableFuture<Result> future = sendAsync(result);

        try {
            // The Future.get timeout value is in seconds.
            logger.debug("send wait: {}", future);
            // On success the future's stages have already filled the result, so nothing more is
            // set here. Each failure stamps the end time and its own status: -13 when interrupted,
            // -12 when the job threw, -11 on timeout.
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
            // cancelled, so the job's late completion no longer writes into this result
            future.cancel(true);
            result.setLocalEndTime(System.currentTimeMillis());
            result.setStatus(-11);
        }
    }

    @Override
    public boolean supportsSendAsync() {
        return true;
    }

    @Override
    public CompletableFuture<Result> sendAsync(final Result result)
    {
        logger.debug("sendAsync thread {}", Thread.currentThread().getName());

        result.setLocalBeginTime(System.currentTimeMillis());

        String dataSourceJson = (String) result.getQuery().getData("airrecorder.data.source.json");
        // A data-source query is served in the calling thread and returned as an already completed
        // future, without the tags that tagResult adds on the command path.
        if (dataSourceJson != null) {
            handleDataSourceJson(dataSourceJson, result);
            return CompletableFuture.completedFuture(result);
        } else {
            CompletableFuture<Result> getDeviceOutput = sendCommandAsync(result, false);
            // thenApply waits for the output-copying stage, so tagging always sees the filled
            // result.
            CompletableFuture<Result> future = getDeviceOutput.thenApply(tagResult);
            // Cancelling the returned future also cancels the step that copies the job's output
            // into the result.
            future.whenComplete((r, t) -> getDeviceOutput.cancel(true));
            logger.debug("sendAsync out: {}", future);
            return future;
        }
    }

    @Override
    public void sendHelp(Result result) throws IOException {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void disconnect()
    {
        // Both pools stop taking work first, then each gets up to 60 seconds to finish, so this
        // can block for up to two minutes; an interrupt ends a wait without notice.
        esSchedule.shutdown();
        esCollect.shutdown();

        try {
            esSchedule.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) { }

        try {
            esCollect.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) { }
    }

    @Override
    public void telnetShell(boolean silent) throws IOException {
        throw new RuntimeException("not implemented");
    }

    @Override
    public int isAvailable()
    {
        // Returns 0 only when the client probe answers HTTP 200; any other code, or no client,
        // gives -1.
        if (ctb3HttpsClient == null) {
            return -1;
        }

        int rcode = ctb3HttpsClient.probe();

        return (rcode == 200) ? 0 : -1;
    }

    /**
     * Starts one device job for the query's "path" value and returns a future that completes with
     * the same Result once the job is done; hideCommand only changes what is logged.
     */
    protected CompletableFuture<Result> sendCommandAsync(final Result result, boolean hideCommand)
    {
        logger.debug("sendCommandAsync in");

        Query query = result.getQuery();

        if (hideCommand) {
            logger.debug ("sending command: (hidden)");
        } else {
            logger.debug ("sending command: {}", query.getCommand());
        }

        String path = null;
        if (query.getData("path") != null) {
            path =(String) query.getData("path");
        }

        // Without a path no job is started: the result gets status -1 and is returned already
        // completed.
        if (path == null) {
            logger.debug("PATH is NULL");

            result.setLocalEndTime(System.currentTimeMillis());
            result.setStatus(-1);

            return CompletableFuture.completedFuture(result);
        } else {
            String trimmedCommandText = query.getCommand().trim();

            logger.debug("trimmed command: {} path: {}", trimmedCommandText, path);

            CompletableFuture<Result> inboundResult = CompletableFuture.completedFuture(result);
            // The last argument tells the job whether the device class is AP; the timeout is the
            // same controller value that send waits on.
            Ctb3JobFuture ctbJobFuture = new Ctb3JobFuture(printStream, esSchedule, esCollect, ctb3HttpsClient, path, trimmedCommandText, controller.getTimeout(), clearOutput, deviceClass.equals("AP"));

            // Combining with an already completed future makes deviceOutputToResult run once the
            // job completes, pairing the job's output with this Result.
            CompletableFuture<Result> future = ctbJobFuture.thenCombine(inboundResult, deviceOutputToResult);

            logger.debug("sendCommandAsync about to submit job: {}", ctbJobFuture);

            ctbJobFuture.start();

            logger.debug("sendCommandAsync out: {}", future);

            return future;
        }
    }

    /**
     * A non-negative job status counts as success: stdout gets the output and the status becomes
     * its length, so 120 characters of output give status 120, and no output gives 0. Remote times
     * are copied only when both are present. A negative status is copied as it is, stdout takes
     * any output, and stderr is left untouched.
     */
    private BiFunction<Ctb3JobResult, Result, Result> deviceOutputToResult = (ctbJobResult, result) -> {
        logger.debug("deviceOutputToResult in: {}", ctbJobResult);

        result.setLocalEndTime(System.currentTimeMillis());

        if (ctbJobResult.status >= 0) {
            if (ctbJobResult.remoteStartTime != null && ctbJobResult.remoteEndTime != null) {
            	result.setRemoteBeginTime(ctbJobResult.remoteStartTime);
            	result.setRemoteEndTime(ctbJobResult.remoteEndTime);
            }

            result.setStderr(""); 
            if (ctbJobResult.deviceOutput != null) {
                result.setStdout(ctbJobResult.deviceOutput);
                result.setStatus(ctbJobResult.deviceOutput.length());
                ctbJobResult.clear(); // eat output
            } else {
                result.setStdout("");
                result.setStatus(0);
            }
        } else {
            result.setStatus(ctbJobResult.status);
            if (ctbJobResult.deviceOutput != null) {
                result.setStdout(ctbJobResult.deviceOutput);
                ctbJobResult.clear(); // eat output
            }
        }

        logger.debug("deviceOutputToResult out: {}", result.getStatus());

        return result;
    };

    /**
     * The label is the query's "label" if set, otherwise the device-class default, such as
     * "IAP/default" for AP, and it is also added as the airrecorder.label tag. A non-empty path
     * becomes the central.deviceid tag, and the query's "result-tags" map is added after the fixed
     * tags.
     */
    private Function<Result, Result> tagResult = (result) -> {
        logger.debug("tagResult in");

        if (result.getQuery().getData("label") != null) {
            result.setData("label", result.getQuery().getData("label"));
        } else {
            result.setData("label", this.defaultLabel);
        }

        String autoLabel = (String)result.getData("label");
        if (autoLabel != null) {
            result.addResultTag("airrecorder.label", autoLabel);		
        }

        if (centralInfo.get("source") != null) {
            result.setData("source", centralInfo.get("source"));
        }

        String cid = centralInfo.get(Ctb3Connector.CENTRAL_INFO_CUSTOMERID);
        if (cid != null) {
            result.addResultTag(Ctb3Connector.CENTRAL_INFO_CUSTOMERID, cid);
        }

        String path = (String) result.getQuery().getData("path");
        if (path != null && path.length() > 0) {
            result.addResultTag(Ctb3Connector.CENTRAL_INFO_DEVICEID, path);
        }

        {
            @SuppressWarnings("unchecked")
            Map<String, String> resultTags = (Map<String, String>) result.getQuery().getData("result-tags");
            if (resultTags != null) {
                for (String k : resultTags.keySet()) {
                    result.addResultTag(k, resultTags.get(k));
                }
            }
        }

        logger.debug("tagResult out");

        return result;
    };

    private void handleDataSourceJson(String dataSourceJson, Result result)
    {
        logger.debug("fetching datasource: {}", dataSourceJson);

        // Malformed JSON throws JSONException out of sendAsync. Status -1 is set first, so it
        // stays when voname is missing or is not capi3-json-std, or when the inner connector
        // throws IOException; otherwise the inner send fills the result.
        JSONObject dataSource = new JSONObject(dataSourceJson);
        String vVoName = dataSource.optString("voname", "");

        result.setLocalEndTime(System.currentTimeMillis());
        result.setStatus(-1);

        if (!vVoName.equals("capi3-json-std")) {
            logger.debug("voname not capi3-json-std");
            return;
        }

        try {
            capi3Connector.send(result);
        } catch (IOException e) {
            logger.debug("capi3Connector failed {}", e);
        }
    }
}
