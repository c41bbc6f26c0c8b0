/*
 * Runs one troubleshooting command on a remote device through Ctb3HttpsClient and completes itself
 * with a Ctb3JobResult. start() fixes the deadline and queues the object on the schedule executor.
 * run() then calls ctb3JobStart while no location is known, and ctb3JobCollect once a start reply
 * has supplied one. Each step resubmits the same object (to esSchedule while starting, to
 * esCollect while collecting) until it succeeds, gets an error code, is rejected or passes the
 * deadline. deviceOutput and the remote start and end times fill in along the way, and _complete
 * copies them into the result; subclasses can override process and processOutput to reshape the
 * returned text.
 */
package com.valrorio.aos.cli.ctb3;

import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The same instance is both the task handed to the executors and the future callers wait on, so
 * its fields carry state from one polling step to the next, across runs on the two executors.
 */
public class Ctb3JobFuture extends CompletableFuture<Ctb3JobResult> implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(Ctb3JobFuture.class);

    /**
     * Marker checked at the very start of a response when post-processing is on; it is 9
     * characters long.
     */
    private static final String TS_CMD = "\nCOMMAND=";

    protected PrintStream printStream;
    protected ExecutorService esSchedule;
    protected ExecutorService esCollect;

    protected Ctb3HttpsClient ctb3HttpsClient;
    protected String ctb3Serial;
    protected String ctb3Command;
    /**
     * Overall limit in seconds; start() turns it into the absolute deadline _ts_expire.
     */
    protected int ctb3Timeout;
    protected boolean ctb3ClearOutput;
    protected boolean ctb3PostProcessOutput;

    protected Ctb3JobResult result;

    protected String deviceOutput = null;
    /**
     * Remote times in epoch milliseconds, parsed from the start and completion replies; they stay
     * null if absent or unparsable.
     */
    protected Long remoteStartTime = null;
    protected Long remoteEndTime = null;

    /**
     * Null until a start reply returns a location; run() uses it to choose between the start and
     * collect steps.
     */
    private String ctb3Location = null;
    /**
     * Epoch-millisecond bookkeeping: submit time, time of the last progress line, deadline (0
     * means none) and completion time (-1 until done).
     */
    private long _ts_submit = 0L;
    private long _ts_print = 0L;
    private long _ts_expire = 0L;
    private long _ts_completed = 0L;

    public Ctb3JobFuture(PrintStream printStream,
                         ExecutorService esSchedule, ExecutorService esCollect,
                         Ctb3HttpsClient ctbHttpsClient, String serial, String command, int timeout,
                         boolean clearOutput, boolean postProcessOutput) {
        this.printStream = printStream;
        this.esSchedule = esSchedule;
        this.esCollect = esCollect;
        this.ctb3HttpsClient = ctbHttpsClient;
        this.ctb3Serial = serial;
        this.ctb3Command = command;
        this.ctb3Timeout = timeout;
        this.ctb3ClearOutput = clearOutput;
        this.ctb3PostProcessOutput = postProcessOutput;
    }

    public void start() {
        this._ts_submit = System.currentTimeMillis();
        // Deadline in milliseconds: a timeout of 30 gives submit time + 30000.
        this._ts_expire = this._ts_submit + (this.ctb3Timeout * 1000);
        // Starting the print clock at submit time means no "still trying" line can appear before
        // 60 s have passed.
        this._ts_print = this._ts_submit;
        this._ts_completed = -1;

        // Comes after the timestamps, because the first run may already compare against
        // _ts_expire.
        this.schedule();
    }

    /**
     * This method can be overridden in a subclass to post-process the command
     * response.
     * @param now
     * @param statusInfo
     */
    public void process(final long now, JSONObject statusInfo) {
        // org.json's optString returns an empty string for a missing response, so deviceOutput is
        // a non-null string in this branch.
        JSONObject outputObject = statusInfo.optJSONObject("output");
        if (outputObject != null) {
            this.deviceOutput = outputObject.optString("response");
            if (ctb3PostProcessOutput && this.deviceOutput.length() > TS_CMD.length()) {
                // The header is exactly as long as the marker, so indexOf can only return 0 or -1;
                // this tests whether the response begins with the marker.
                String commandHeader = this.deviceOutput.substring(0, TS_CMD.length());
                int commandBegin = commandHeader.indexOf(TS_CMD);
                if (commandBegin >= 0) {
                    // Cuts everything before the newline that ends the command line, keeping that
                    // newline: "\nCOMMAND=show x\nabc" becomes "\nabc"; if no such newline exists
                    // the text is left whole.
                    int commandEnd = this.deviceOutput.indexOf("\n", commandBegin + TS_CMD.length());
                    if (commandEnd >= 0) {
                        this.deviceOutput = this.deviceOutput.substring(commandEnd);
                    }
                }
            }
        } else {
            // A reply without an output object yields empty text rather than null.
            this.deviceOutput = "";
        }
    }

    @Override
    public void run() {
        logger.debug("run thread {}", Thread.currentThread().getName());
        try {
            // ctb3Location is set only after a successful start, so each run performs exactly one
            // step of the start-then-collect sequence.
            if (this.ctb3Location == null) {
                this.ctb3JobStart();
            } else {
                this.ctb3JobCollect();
            }
        } catch (Throwable t) {
            logger.error("device troubleshooting session failed {} {}", this.ctb3Serial, t.getMessage());
        }
    }

    /**
     * This method can be overridden in a subclass to post-process the command output.
     * @param output the command output
     * @param command the actual command executed on the device
     * @param outputTime the local time when the command output was collected or when the command was executed
     * @return the post-processed command output
     */
    protected String processOutput(String output, String command, Date outputTime) {
        // Default leaves the text unchanged; dumpArOutput calls it before building the AOS-format
        // result.
        return output;
    }

    /**
     * Dumps raw output to the specified file (from a subclass).
     * @param filename
     * @param output
     * @throws IOException
     */
    protected void dumpRawOutput(String filename, String output) throws IOException {
        // Opening a FileWriter this way replaces any existing content of the file.
        FileWriter fileWriter = new FileWriter(filename);
        fileWriter.write(output);
        fileWriter.close();
    }

    /**
     * Dumps CLI output in AOS format to the specified file (from a subclass).
     * @param filename
     * @param command
     * @param output
     * @throws IOException
     */
    protected void dumpArOutput(String filename, String command, String output) throws IOException {
        Date outputTime = new Date();
        // One timestamp serves as the processing time and as both the begin and end time of the
        // result.
        output = processOutput(output, command, outputTime);

        Result result = new Result(new Query(command));
        result.setLocalBeginTime(outputTime.getTime());
        result.setLocalEndTime(outputTime.getTime());
        // The status field receives the character count of the processed output.
        result.setStatus(output.length());
        result.setStdout(output);

        FileWriter fileWriter = new FileWriter(filename);
        fileWriter.write(result.toString());
        fileWriter.close();
    }

    protected void _complete(int status, Exception e) {
        // CompletableFuture.complete takes effect only the first time, so any later call leaves
        // the first result in place.
        complete(new Ctb3JobResult(status, this.remoteStartTime, this.remoteEndTime, this.deviceOutput));
        this.deviceOutput = null;
    }

    protected void schedule() {
        logger.debug("schedule thread {}", Thread.currentThread().getName());
        try {
            // Queues this object on the schedule executor; its run() takes the start branch while
            // ctb3Location is null.
            Future<?> future = this.esSchedule.submit(this);
            logger.debug("schedule future {}", future);
        } catch (RejectedExecutionException e) {
            this.deviceOutput = e.getMessage();
            _complete(-1, e);
        }
    }

    protected void collect() {
        logger.debug("collect thread {}", Thread.currentThread().getName());
        try {
            // Same as schedule() but on the collect executor, which is used once a location is
            // known.
            Future<?> future = this.esCollect.submit(this);
            logger.debug("collect future {}", future);
        } catch (RejectedExecutionException e) {
            this.deviceOutput = e.getMessage();
            _complete(-1, e);
        }
    }

    protected void ctb3JobStart() {
        logger.debug("ctbJobStart thread {}", Thread.currentThread().getName());

        String location = null;
        try {
            JSONObject statusInfo = this.ctb3HttpsClient.startDeviceTroubleshootingCommand(this.ctb3Serial, this.ctb3Command);
            // Codes 400, 401, 404 and 409 end the job with the negated code, e.g. 404 gives status
            // -404; any other code, including the -1 default for a missing _rcode, goes on to the
            // status check.
            int _rcode = statusInfo.optInt("_rcode", -1);
            if (_rcode == 400 || _rcode == 401 || _rcode == 404 || _rcode == 409) {
                // A failReason, when present, becomes the result's output.
                String failReason = statusInfo.optString("failReason", null);
                if (failReason != null) {
                    this.deviceOutput = failReason;
                }
                this._complete(-_rcode, null);
                return;
            }

            String status = "";
            try {
                String _location = statusInfo.optString("location");
                status = statusInfo.optString("status");
                // Only an INITIATED reply counts as started; any other status leaves location null
                // and leads to a retry below.
                if (_location != null && status.equals("INITIATED")) {
                    if (this.printStream != null) {
                        this.printStream.println(this.ctb3Serial + ": " + this.ctb3Command + ": " + status);
                    }
                    location = _location;

                    // remoteStartTime stays null when startTime is missing or not in the expected
                    // format.
                    this.remoteStartTime = parseIsoDate(statusInfo.optString("startTime"));
                }
            } catch (JSONException e) {
                logger.error("start device troubleshooting session JSON exception {} {}", this.ctb3Serial, e.getMessage());
            }
        } catch (Throwable t)  {
            logger.error("start device troubleshooting session failed {} {}", this.ctb3Serial, t.getMessage());
        }

        long now = System.currentTimeMillis();
        if (location != null) {
            this._ts_print = now;
            // Storing the location switches every later run of this object to the collect branch.
            this.ctb3Location = location;
            this.collect();
        } else {
            // _ts_expire is 0 only if start() was never called, and then this check never times
            // out.
            if (this._ts_expire > 0 && now > this._ts_expire) {
                if (this.printStream != null) {
                    this.printStream.println(this.ctb3Serial + ": " + this.ctb3Command + ": giving up start troubleshooting session");
                }
                this.deviceOutput = "timeout: giving up start troubleshooting session";
                this._complete(-1, new TimeoutException());
            } else {
                // Progress lines print at most once a minute and only after the first minute: with
                // submit at 0 s, a retry at 61 s prints and sets _ts_print to 61 s, so the next
                // line needs a retry after 121 s.
                if (now - this._ts_submit > 60000 && now - this._ts_print > 60000) {
                    this._ts_print = now;
                    if (this.printStream != null) {
                        this.printStream.println(this.ctb3Serial + ": " + this.ctb3Command + ": still trying to start troubleshooting session");
                    }
                }
                // The retry is queued immediately; this class adds no delay between attempts.
                this.schedule();
            }
        }
    }

    protected void ctb3JobCollect() {
        logger.debug("ctbJobCollect thread {}", Thread.currentThread().getName());

        JSONObject output = null;
        try {
            JSONObject statusInfo = this.ctb3HttpsClient.getDeviceTroubleshootingCommandOutput(this.ctb3Location);
            int _rcode = statusInfo.optInt("_rcode", -1);
            // Unlike the start step, 409 is not among the codes that end the job here.
            if (_rcode == 400 || _rcode == 401 || _rcode == 404) {
                String failReason = statusInfo.optString("failReason", null);
                if (failReason != null) {
                    this.deviceOutput = failReason;
                }
                this._complete(-_rcode, null);
                return;
            }

            String status = statusInfo.optString("status");
            // Any status other than COMPLETED leaves output null, so the job polls again until the
            // deadline.
            if (status.equals("COMPLETED")) {
                if (this.printStream != null) {
                    this.printStream.println(this.ctb3Serial + ": " + this.ctb3Command + ": " + status);
                }

                this.remoteEndTime = parseIsoDate(statusInfo.optString("endTime"));
                try {
                    // If process() throws, the error is printed but the job still completes with
                    // status 0 and whatever deviceOutput holds at that point.
                    this.process(System.currentTimeMillis(), statusInfo);
                } catch (Throwable t) {
                    if (this.printStream != null)
                        this.printStream.println(this.ctb3Serial + ": " + this.ctb3Command + ": Output could not be processed: " + t.getMessage());
                } finally {
                    // Blanks the output in statusInfo once it has been read; after this statusInfo
                    // only serves as the success marker.
                    statusInfo.put("output", "");
                }

                try {
                    if (this.ctb3ClearOutput) {
                        // Clearing remote output only happens when enabled, and any error from it
                        // is swallowed, so it cannot change the job's outcome.
                        int rcode = this.ctb3HttpsClient.clearDeviceTroubleshootingCommandOutput(this.ctb3Serial, -1);
                        logger.debug("clearDeviceTroubleshootingCommandOutput rcode {}", rcode);
                    }
                } catch (Throwable t) {
                }
                // A non-null output marks success for the completion step below.
                output = statusInfo;
            }
        } catch (Throwable t) {
            logger.error("collect device troubleshooting session failed {} {}", this.ctb3Serial, t.getMessage());
        }

        long now = System.currentTimeMillis();
        if (output != null) {
            this._ts_completed = now;
            this._ts_print = now;
            this._complete(0, null);
        } else {
            // Same deadline and once-a-minute progress rules as ctb3JobStart, except that retries
            // go back to the collect executor.
            if (this._ts_expire > 0 && now > this._ts_expire) {
                if (this.printStream != null) {
                    this.printStream.println(this.ctb3Serial + ": " + this.ctb3Command + ": giving up get troubleshooting session");
                }
                this.deviceOutput = "timeout: giving up get troubleshooting session";
                this._complete(-1, new TimeoutException());
            } else {
                if (now - this._ts_submit > 60000 && now - this._ts_print > 60000) {
                    this._ts_print = now;
                    if (this.printStream != null) {
                        this.printStream.println(this.ctb3Serial + ": " + this.ctb3Command + ": still trying to get troubleshooting session output");
                    }
                }
                this.collect();
            }
        }
    }

    private Long parseIsoDate(String isoDate) {
        // Requires at least 23 characters, the length of yyyy-MM-ddTHH:mm:ss.SSS, plus a trailing
        // Z; a missing value arrives as an empty string and returns null here.
        if (isoDate.length() < 23 || !isoDate.endsWith("Z"))
            return null;

        // Keeps the first 23 characters and re-adds Z, dropping extra fraction digits: a seconds
        // part like 05.123456Z becomes 05.123Z.
        isoDate = isoDate.substring(0, 23) + "Z";
        // A new formatter is built on each call; the X pattern reads the trailing Z as UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        try {
            Date parsedDate = dateFormat.parse(isoDate);
            return parsedDate.getTime();
        } catch (ParseException pe) {
            // do nothing
        } catch (Throwable t) {
            // do nothing
        }
        // Unparsable input yields null instead of an exception.
        return null;
    }

}
