/*
 * Runs one troubleshooting command for one device serial as a task that resubmits itself and
 * completes itself as a future. start() sets the deadline and submits the task to the schedule
 * executor. run() calls ctbJobStart until a queued session id is obtained, then ctbJobCollect on
 * the collect executor until the session reports COMPLETED or the deadline passes. The raw output
 * is cut down to the requested command's section, and the future completes with a status and that
 * text; deviceOutput carries the text between these steps.
 */
package com.valrorio.aos.cli.ctb;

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
 * Runs a device troubleshooting command: starts the session, polls for
 * its output and completes this future with the result.
 */
public class CtbJobFuture  extends CompletableFuture<CtbJobResult> implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(CtbJobFuture.class);

    /**
     * These markers frame a session and each command inside the device's raw output, and the two
     * parsing methods split the output on them.
     */
    private static final String TS_BEGIN  = "=== Troubleshooting session started. ===";
    private static final String TS_END    = "=== Troubleshooting session completed ===";
    private static final String TS_CMD    = "\nCOMMAND=";
	private static final String TS_OUTPUT_TIME = "\nOutput Time: ";
	
    protected PrintStream printStream;
    protected ExecutorService esSchedule;
    protected ExecutorService esCollect;

    protected CtbHttpsClient ctbHttpsClient;
    protected String ctbSerial;
	protected String ctbCommand;
	protected int ctbCommandId;
	protected int ctbTimeout;
	protected boolean ctbClearOutput;

	protected CtbJobResult result;
	
	protected String deviceOutput = null;

	/**
	 * The value -1 means no session has started yet, and run() relies on it to choose between
	 * starting and collecting.
	 */
	private int ctbSessionId = -1;

	/**
	 * Wall-clock milliseconds for submission, the last progress message, the deadline and
	 * completion; start() sets completion to -1.
	 */
	private long _ts_submit = 0;
	private long _ts_print = 0;
	private long _ts_expire = 0;
	private long _ts_completed = 0;

	public CtbJobFuture(final PrintStream printStream, final ExecutorService esSchedule, final ExecutorService esCollect,
	                    final CtbHttpsClient ctbHttpsClient, final String serial, final String command, final int commandId, final int timeout, final boolean clearOutput)
	{
        this.printStream     = printStream;
        this.esSchedule      = esSchedule;
        this.esCollect       = esCollect;
        this.ctbHttpsClient  = ctbHttpsClient;
        this.ctbSerial       = serial;
		this.ctbCommand      = command;
		this.ctbCommandId    = commandId;
		this.ctbTimeout      = timeout;
		this.ctbClearOutput  = clearOutput;
	}

	public void start()
	{
		_ts_submit = System.currentTimeMillis();
		// The deadline is the submit time plus the timeout in seconds, so a timeout of 300 gives
		// _ts_submit + 300000.
		_ts_expire = _ts_submit + ctbTimeout*1000;
		_ts_print  = _ts_submit;
		_ts_completed = -1;

		schedule();
	}

	public void process(final long ts, final JSONObject ctbJob)
	{
		// optString yields "" when the job has no output field, so processOutput always receives a
		// string.
		deviceOutput = processOutput(ctbJob.optString("output"), ctbCommand, new Date(ts));
	}

	@Override
	public void run()
	{
		logger.debug("run thread {}", Thread.currentThread().getName());
		// start the session first, then collect its output
		try
		{
			// The same object is resubmitted for every retry, so this field alone decides which
			// phase runs.
			if (ctbSessionId == -1)
			{
				ctbJobStart();
			}
			else
			{
				ctbJobCollect();
			}
		}
		catch (Throwable t)
		{
            // This only logs; the future is not completed here.
            logger.error("device troubleshooting session failed {} {}", ctbSerial, t.getMessage());
		}
	}

	protected String processOutput(final String output, final String command, final Date timeStamp)
	{
		// Falls back to the unprocessed output when no session section yields the command.
		String ctbOutput = processTroubleshootingSessionOutput(output, command, timeStamp);
		if (ctbOutput == null)
		{
			ctbOutput = output;
		}
		return ctbOutput;
	}
	protected String processTroubleshootingSessionOutput(final String output,
	                                                     final String command,
	                                                     final Date timeStamp)
	{
		int begin_marker_length = TS_BEGIN.length();

		// Sessions are searched from the end: each pass takes the last begin marker in output[0,
		// index), and a miss moves index back to that marker. For example, with sessions beginning
		// at 0 and 500, the first pass uses 500, and a miss sets index to 500 so the second pass
		// uses 0.
		int index = output.length();
		do
		{
			String ctbOutput = output.substring(0, index);
			int begin_index = ctbOutput.lastIndexOf(TS_BEGIN);
			if (begin_index == -1)
			{
				// no ${TS_BEGIN} yet
				break;
			}
			int end_index = ctbOutput.indexOf(TS_END, begin_index+begin_marker_length);
			if (end_index == -1)
			{
				// no ${TS_END} yet
                logger.error("missing troubleshooting end marker, assuming end of output");
				// Without an end marker, the session runs to the current search limit.
				end_index = index;
			}
			ctbOutput = ctbOutput.substring(begin_index+begin_marker_length, end_index);
			String ctbJobOutput = extractTroubleshootingCommandOutput(command, ctbOutput, timeStamp);
			if (ctbJobOutput != null)
			{
				return ctbJobOutput;
			}
			// This amounts to index = begin_index, so a begin marker at position 0 ends the loop.
			index -= (index - begin_index);
		} while (index > 0);

		return null;
    }

	/**
	 * Scans every COMMAND line in the session, and each match overwrites cmdOutput, so the last
	 * matching command wins. For "\nCOMMAND=show x\nA\nCOMMAND=show y\nB" with command "show x",
	 * the result is "A". The caller's Date is changed in place by any parsed Output Time.
	 */
	protected String extractTroubleshootingCommandOutput(final String command, final String output, final Date timeStamp)
	{
		int cmd_marker_length = TS_CMD.length();
	
		int index = 0;
		String cmdOutput = null;

		while (true)
		{
			// Get the device time the CTB command was run
			// and prefer that to the current local time.
			int ts_index = output.indexOf(TS_OUTPUT_TIME, index);
			// Each pass searches from the current position, so a later parseable Output Time
			// overwrites an earlier one.
			if (ts_index >= 0)
			{
				int ts_marker_length = TS_OUTPUT_TIME.length();
				int ts_end = output.indexOf("\n", ts_index+ts_marker_length);
				if (ts_end >= 0)
				{
					String s_ts = output.substring(ts_index+ts_marker_length, ts_end);
					// The pattern ends in a zone name, and text that does not fit leaves timeStamp
					// unchanged.
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
					try
					{
						Date parsedDate = fmt.parse(s_ts);
						timeStamp.setTime(parsedDate.getTime());
					}
					catch (ParseException e)
					{
						// keep the previous time stamp
					}
				}
			}
			
			index = output.indexOf(TS_CMD, index);
			if (index == -1)
			{
				// no more ${TS_CMD}
				return cmdOutput;
			}
			int end_index = output.indexOf("\n", index+cmd_marker_length);
			if (end_index == -1)
			{
				// no ${TS_CMD} end tag
				break;
			}
			String ctbCommand = output.substring(index+cmd_marker_length, end_index);
			// Both sides are trimmed before comparing, so surrounding whitespace does not prevent
			// a match.
			if (command.trim().equals(ctbCommand.trim()))
			{
				int cmd_index2 = output.indexOf(TS_CMD, end_index);
				if (cmd_index2 == -1)
				{
					// no other ${TS_CMD} yet
					cmdOutput = output.substring(end_index+1, output.length());
					// can't break here since we haven't processed all ${TS_CMD}s yet
				}
				else
				{
					// output for this command runs up to the next ${TS_CMD}
					cmdOutput = output.substring(end_index+1, cmd_index2);
				}
			}
			// index now points at this line's newline, and since TS_CMD begins with a newline, a
			// COMMAND line directly following still matches.
			index = end_index;
		}
		
        // Reached only when a COMMAND line lacks a terminating newline; any earlier match is still
        // returned.
        logger.error("missing COMMAND end marker, skipping");
		return cmdOutput;
	}

	/**
	 * Writes the text unchanged, replacing any existing file content.
	 */
	protected void dumpRawOutput(final String filename, final String output) throws IOException
    {
        try (FileWriter writer = new FileWriter(filename)) {
            writer.write(output);
        }
    }

	/**
	 * Begin and end time are both the device Output Time when one was parsed, otherwise the
	 * current time. The status holds the processed output's length.
	 */
	protected void dumpArOutput(final String filename, final String command, final String ctbOutput) throws IOException
    {
	    Date timeStamp = new Date();
        String output = processOutput(ctbOutput, command, timeStamp);

        Result result = new Result(new Query(command));
        result.setLocalBeginTime(timeStamp.getTime());
        result.setLocalEndTime(timeStamp.getTime());
        result.setStatus(output.length());
        result.setStdout(output);

        try (FileWriter writer = new FileWriter(filename)) {
            writer.write(result.toString());
        }
    }

	/**
	 * complete() takes effect only on its first call, so later calls leave the first result in
	 * place; deviceOutput is cleared once it has been handed over.
	 */
	protected void _complete(final int status, final Exception e)
	{
		complete(new CtbJobResult(status, deviceOutput));
		deviceOutput = null;
	}

	protected void schedule()
	{
		logger.debug("schedule thread {}", Thread.currentThread().getName());
		try
		{
			// Submitting this task again is how every start retry happens.
			Future<?> future = esSchedule.submit(this);
			logger.debug("schedule future {}", future);
		}
		catch (RejectedExecutionException e)
		{
			// A rejected submission, such as one to a shut-down executor, completes the future
			// with -1 and the rejection message.
			deviceOutput = e.getMessage();
			_complete(-1, e);
		}
	}

	protected void collect()
	{
		logger.debug("collect thread {}", Thread.currentThread().getName());
		try
		{
			Future<?> future = esCollect.submit(this);
			logger.debug("collect future {}", future);
		}
		catch (RejectedExecutionException e)
		{
			deviceOutput = e.getMessage();
			_complete(-1, e);
		}
	}

	/**
	 * Keep trying to submit troubleshooting command
	 * until successful.
	 * 
	 * Success and Failure are indicated by completing
	 * this CtbJobFuture object (_complete()),
	 * and not by throwing an Exception.
	 */
    protected void ctbJobStart()
    {
		logger.debug("ctbJobStart thread {}", Thread.currentThread().getName());
	    Integer session_id = null;
		try
		{
			JSONObject jobInfo = ctbHttpsClient.startDeviceTroubleshootingCommand(ctbSerial, ctbCommand, ctbCommandId);
			int _rcode = jobInfo.optInt("_rcode", -1);
			// A 400 reply ends the job with status -400, and a description, when present, replaces
			// the message as the output.
			if (_rcode == 400)
			{
				String message = jobInfo.optString("message", null);
				if (message != null)
				{
					deviceOutput = message;
				}
				String description = jobInfo.optString("description", null);
				if (description != null)
				{
					deviceOutput = description;
				}
				_complete(-_rcode, null);
				return;
			}
			int session_id_i = -1;
			String status = "";
			try
			{
				session_id_i = jobInfo.optInt("session_id", -1);
				status = jobInfo.optString("status");
				// Only a positive id together with QUEUED counts as started; any other reply falls
				// through to a retry.
				if (session_id_i > 0 && status.equals("QUEUED"))
				{
                    if (printStream != null)
                    {
                        printStream.println(ctbSerial + ": " + ctbCommand + ": " + jobInfo.optString("message"));
				    }
				    session_id = new Integer(session_id_i);
				}
			}
			catch (JSONException e)
			{
                logger.error("start device troubleshooting session JSON exception {} {}", ctbSerial, e.getMessage());
			}
		}
		catch (Throwable t)
		{
            logger.error("start device troubleshooting session failed {} {}", ctbSerial, t.getMessage());
		}

		long ts = System.currentTimeMillis();
	
        if (session_id != null)
        {
            _ts_print = ts;
    
            ctbSessionId = session_id.intValue();

            collect();
        }
        else if ( _ts_expire > 0 && ts > _ts_expire ) 
        {
            if (printStream != null)
            {
                printStream.println(ctbSerial + ": " + ctbCommand + ": giving up start troubleshooting session");
            }
            deviceOutput = "timeout: giving up start troubleshooting session";
            _complete(-1, new TimeoutException());
        }
        else
        {
            // Progress is printed at most once a minute, and only after the first minute.
            // Submitted at 0 s, a retry at 61 s prints and sets _ts_print, so the next print comes
            // after 121 s.
            if (((ts-_ts_submit) > 60000) && ((ts-_ts_print) > 60000))
            {
                _ts_print = ts;
                if (printStream != null)
                {
                    printStream.println(ctbSerial + ": "+ ctbCommand + ": still trying to start troubleshooting session");
		        }
		    }
    
            // Resubmits itself to the schedule executor for another start attempt.
            schedule();
        }
	}

	/**
	 * Keep trying to collect troubleshooting command results
	 * until successful.
	 * 
	 * Success and Failure are indicated by completing
	 * this CtbJobFuture object (_complete()),
	 * and not by throwing an Exception.
	 */
	protected void ctbJobCollect()
	{
		logger.debug("ctbJobCollect thread {}", Thread.currentThread().getName());
		JSONObject ctbOutput = null;
	    try
		{
		    JSONObject jobInfo = ctbHttpsClient.getDeviceTroubleshootingCommandOutput(ctbSerial, ctbSessionId);
			int _rcode = jobInfo.optInt("_rcode", -1);
			// 400 is handled as in ctbJobStart; any status other than COMPLETED, or any exception,
			// leads to another collect attempt until the deadline.
			if (_rcode == 400)
			{
				String message = jobInfo.optString("message", null);
				if (message != null)
				{
					deviceOutput = message;
				}
				String description = jobInfo.optString("description", null);
				if (description != null)
				{
					deviceOutput = description;
				}
				_complete(-_rcode, null);
				return;
			}
			String status = jobInfo.optString("status");
		    if (status.equals("COMPLETED"))
		    {
                if (printStream != null)
                {
                    printStream.println(ctbSerial + ": " + ctbCommand + ": " + jobInfo.optString("message"));
				}

				// process raw output into clean output
				try
                {
                    long ts = System.currentTimeMillis();
                    // If processing throws, the failure is printed but the job still completes
                    // with status 0 and whatever deviceOutput held.
                    process(ts, jobInfo);
				}
				catch (Throwable t)
                {
                    if (printStream != null)
                    {
                        printStream.println(ctbSerial + ": " + ctbCommand + ": Output could not be processed: "+ t.getMessage());
					}
				}
				finally
				{
					// raw output no longer needed, free up resources
					jobInfo.put("output", "");
				}
	
			    // clear output on the device if configured, ignoring failures
                try
                {
                    if (ctbClearOutput)
                    {
				        // Runs only after a COMPLETED reply, and its failures are swallowed so
				        // they cannot block completion.
				        int rcode = ctbHttpsClient.clearDeviceTroubleshootingCommandOutput(ctbSerial, ctbSessionId);
                        logger.debug("clearDeviceTroubleshootingCommandOutput rcode {}", rcode);
					}
				}
				catch (Throwable t)
				{
				}
	
				// A non-null ctbOutput marks success for the completion check below.
				ctbOutput = jobInfo;
			}
		}
		catch (Throwable t)
		{
            logger.error("collect device troubleshooting session failed {} {}", ctbSerial, t.getMessage());
		}
	
		long ts = System.currentTimeMillis();
	
	    if (ctbOutput != null)
		{
			// record completion status
			_ts_completed = ts;
			_ts_print = ts;

			// done, exit
			_complete(0, null);
	    }
		else if ( _ts_expire > 0 && ts > _ts_expire ) 
		{
			if (printStream != null)
			{
				printStream.println(ctbSerial+": "+ ctbCommand + ": giving up get troubleshooting session");
			}
			deviceOutput = "timeout: giving up get troubleshooting session";
			_complete(-1, new TimeoutException());
		}
		else
		{
			if (((ts-_ts_submit) > 60000) && ((ts-_ts_print) > 60000))
			{
				_ts_print = ts;
				if (printStream != null)
				{
					printStream.println(ctbSerial+": "+ ctbCommand + ": still trying to get troubleshooting session output");
				}
			}
	
			// The session id stays set, so run() keeps collecting on the collect executor.
			collect();
		}
	}
	
}
