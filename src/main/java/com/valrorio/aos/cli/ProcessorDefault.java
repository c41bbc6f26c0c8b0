/*
 * Each query becomes a Result that is sent, or skipped when an idle probe fails. A send failure
 * leaves an error status and throwable. The timing options apply next, then processResult.
 * lastCommandTime drives the idle probe, and an optional sleep follows each query.
 */
package com.valrorio.aos.cli;

import com.valrorio.aos.cli.parser.ShowClockParser;
import com.valrorio.aos.common.Controller;
import com.valrorio.aos.common.Writer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * Runs one command at a time through a synchronous connector (ssh, telnet, https, rcs,
 * seashell, null). Connects in the constructor; a failed connect is thrown unchecked.
 */
public class ProcessorDefault extends AbstractProcessor {

	private long lastCommandTime;

	public ProcessorDefault(Controller controller, ProcessorOptions options) {
		super(controller, options);
		connector = ConnectorFactory.getConnector(controller, options.printStream);
		try {
			connector.connect();
			lastConnectAttempt = System.currentTimeMillis();
		}
		catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized Result process(Query query, boolean useWriter, Writer writer) {
		Result result = new Result(query);

		// --probe-connection: an idle connection is probed before it is used again
		if (options.probeConnectionInterval > 0 && lastCommandTime > 0
				&& System.currentTimeMillis() - lastCommandTime > options.probeConnectionInterval * 1000L
				&& connector.isAvailable() != 0) {
			// The command is not sent. -13 is the connector's closed status. Example: with an
			// interval of 60 s, a last command 90 s ago and a failed probe, this branch runs.
			result.setStatus(-13);
			result.setThrowable(new IOException("Connection lost."));
		}
		else {
			try {
				if (options.remoteTiming) {
					StringBuilder rawTime = new StringBuilder();
					// Remote times come from extra "show clock" commands around the query, and
					// rawTime keeps the begin reading's raw text.
					result.setRemoteBeginTime(remoteTime(rawTime));
					result.setRemoteRawTime(rawTime.toString());
				}
				connector.send(result);
				if (options.remoteTiming) {
					result.setRemoteEndTime(remoteTime(null));
				}
			}
			catch (IOException | RuntimeException e) {
				// A negative status already on the result is kept; only a non-negative one becomes
				// -1.
				if (result.getStatus() >= 0) {
					result.setStatus(-1);
				}
				result.setThrowable(e);
			}
		}
		// Set after failed or skipped sends too, so the next probe waits a full interval again.
		lastCommandTime = System.currentTimeMillis();

		if (!localTiming) {
			result.setLocalBeginTime(0L);
			result.setLocalEndTime(0L);
		}
		processResult(result, useWriter, writer);

		if (options.postQuerySleepTime > 0) {
			try {
				// The sleep is in milliseconds. An interruption ends it early and restores the
				// interrupt flag for the caller.
				Thread.sleep(options.postQuerySleepTime);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return result;
	}

	/** The device's own time (--remote-timing), from "show clock". */
	private long remoteTime(StringBuilder rawTime) throws IOException {
		Result clock = new Result(new Query("show clock"));
		connector.send(clock);
		return ShowClockParser.parseShowClockOutput(clock.getStdout(), rawTime);
	}

	@Override
	public boolean supportsProcessAsync() {
		return false;
	}

	@Override
	public CompletableFuture<Result> processAsync(Query query, boolean useWriter, Writer writer) {
		// Runs on the calling thread; the returned future is already complete.
		return CompletableFuture.completedFuture(process(query, useWriter, writer));
	}

	@Override
	public void shutdown() {
		connector.disconnect();
	}

}
