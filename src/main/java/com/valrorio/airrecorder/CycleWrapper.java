/*
 * Starts one cycle of a scheduled command each time it runs. It first waits for the previous
 * cycle's fixed-rate task to end. It then tags the execution with the next cycle number and
 * schedules it again on the same executor at the command's interval, keeping the new future for
 * the next run. When a positive cycle count is reached it throws MaxExecutionsReachedException and
 * resets its counter.
 */
package com.valrorio.airrecorder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CycleWrapper implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(CycleWrapper.class);
	
	private ScheduledExecution scheduledExecution;
	private ScheduledExecutorService scheduledExecutorService;
	private ScheduledFuture<?> scheduledFuture;
	private int cycle = 1;
	private int cycleExecutions;

	public CycleWrapper(ScheduledExecutorService scheduledExecutorService, ScheduledExecution scheduledExecution) {
		this.scheduledExecutorService = scheduledExecutorService;
		this.scheduledExecution = scheduledExecution;
	}

	@Override
	public void run() {
		try {
			if (scheduledFuture != null) {
				try {
					// A fixed-rate future completes only by throwing or by cancellation. An
					// execution ending with MaxExecutionsReachedException is therefore the normal
					// end of a cycle and is not logged.
					scheduledFuture.get();
				}
				catch (InterruptedException e) {
				}
				catch (ExecutionException e) {
					Throwable cause = e.getCause();
					if (!(cause instanceof MaxExecutionsReachedException)) {
						logger.error("RunCommand terminated with: " + cause.getMessage());
					}
				}
			}
			logger.debug("Starting new cycle command [{}], cycle #{}", scheduledExecution.getScheduledCommand().getCommand(), cycle);
			// Post-increment: the first run tags "1", the second "2", and so on.
			scheduledExecution.addQueryTag("airrecorder.cycle", "" + cycle++);
			scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(scheduledExecution, 0, scheduledExecution.getScheduledCommand().getSchedule().getInterval(), TimeUnit.SECONDS);
			
		} catch (Throwable t) {
			logger.error("Executing cycle command [{}] failed utterly(unexpected). Cause: {}", scheduledExecution.getScheduledCommand().getCommand(), t.getMessage());
		} finally {
			// Sits in finally, so a cycle counts even when scheduling failed. Example: with
			// cycleCount 3, the third run schedules its task, then throws.
			int cycleCount = scheduledExecution.getScheduledCommand().getSchedule().getCycleCount();
			if (cycleCount > 0) {
				++cycleExecutions;
				if (cycleExecutions >= cycleCount) {
					logger.debug("Execution of cycle command [{}] stopped after max. cycles [{}] reached", scheduledExecution.getScheduledCommand().getCommand(), cycleCount);
					cycleExecutions = 0;
					throw new MaxExecutionsReachedException();
				}
			}
		}
	}

}
