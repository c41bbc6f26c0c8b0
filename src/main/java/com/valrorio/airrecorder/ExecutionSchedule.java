/*
 * Parses a semicolon-separated schedule of interval, execution count per cycle, cycle interval,
 * cycle count and execution duration, where only the leading fields need to be given. parse prints
 * a message and returns null for a field that is not a number or a combination that does not fit.
 * Otherwise it returns an immutable holder. toString omits any field that is zero or negative.
 */
package com.valrorio.airrecorder;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionSchedule {
	
	private static final Logger logger = LoggerFactory.getLogger(ExecutionSchedule.class);

	private int interval;
	private int executionCountPerCycle;
	private int cycleInterval;
	private int cycleCount;
	private int executionDuration;

	public ExecutionSchedule(int interval, int executionCountPerCycle, int cycleInterval, int cycleCount, int executionDuration) {
		this.interval = interval;
		this.executionCountPerCycle = executionCountPerCycle;
		this.cycleInterval = cycleInterval;
		this.cycleCount = cycleCount;
		this.executionDuration = executionDuration;
	}

	public int getInterval() {
		return interval;
	}
	
	public int getExecutionCountPerCycle() {
		return executionCountPerCycle;
	}
	
	public int getCycleInterval() {
		return cycleInterval;
	}
	
	public int getCycleCount() {
		return cycleCount;
	}
	
	public int getExecutionDuration() {
		return executionDuration;
	}
	
	@Override
	public String toString() {
		String text = "[interval: " + interval;
		if (executionCountPerCycle > 0) {
			text += ", execution count: " + executionCountPerCycle;
		}
		if (cycleInterval > 0) {
			text += ", cycle interval: " + cycleInterval;
		}
		if (cycleCount > 0) {
			text += ", cycle count: " + cycleCount;
		}
		if (executionDuration > 0) {
			text += ", execution duration: " + executionDuration;
		}
		return text + "]";
	}
	
	public static ExecutionSchedule parse(String schedule, PrintStream printStream) {
		
		int interval = 0;
		int executionCountPerCycle = 0;
		int cycleInterval = 0;
		int cycleCount = 0;
		int executionDuration = 0;
		boolean initial = false;

		logger.debug("Parsing schedule [{}]", schedule);

		// Zero fields or more than five reach the default branch and yield null.
		String[] scheduleSplit = schedule.split(";");
		// fields are parsed from the last one down to the first (fall-through)
		switch (scheduleSplit.length) {
		default: {
			logger.debug("parsing schedule failed (0/default)");
			return null;
		}
		// Example: "10;3;60" has three fields, so parsing starts at case 3 with the cycle
		// interval, then reads count 3, then interval 10.
		case 5: {
			try {
				executionDuration = Integer.parseInt(scheduleSplit[4]);
			} catch (NumberFormatException e) {
				printStream.println(scheduleSplit[4] + ": not a number");
				return null;
			}
		}
		case 4: {
			try {
				cycleCount = Integer.parseInt(scheduleSplit[3]);
			} catch (NumberFormatException e) {
				printStream.println(scheduleSplit[3] + ": not a number");
				return null;
			}
		}
		case 3: {
			try {
				cycleInterval = Main.toSeconds(scheduleSplit[2]);
			} catch (NumberFormatException e) {
				printStream.println(scheduleSplit[2] + ": not a number (append m for minutes and h for hours)");
				return null;
			}
		}
		case 2: {
			try {
				executionCountPerCycle = Integer.parseInt(scheduleSplit[1]);
			} catch (NumberFormatException e) {
				printStream.println(scheduleSplit[1] + ": not a number");
				return null;
			}
		}
		case 1: {
			// "i" leaves interval at 0 during validation; it only becomes -1 after all the checks
			// below.
			if (scheduleSplit[0].equalsIgnoreCase("i")) {
				initial = true;
			}
			else {
				try {
					interval = Main.toSeconds(scheduleSplit[0]);
				} catch (NumberFormatException e) {
					printStream.println(scheduleSplit[0] + ": not a number (append m for minutes and h for hours)");
					return null;
				}
			}
		}
		}
		
		// This switch also falls through, so each given field and every field before it is
		// checked. The count and cycle checks apply only when the interval is positive. The
		// duration check applies whenever five fields are given.
		switch (scheduleSplit.length) {
		case 5: {
			if (executionDuration <= 0) {
				printStream.println("execution duration must be > 0");
				return null;
			}
		}
		case 4: {
			if (interval > 0 && cycleCount <= 0) {
				printStream.println("cycle count must be > 0");
				return null;
			}
		}
		case 3: {
			if (interval > 0 && cycleInterval <= 0) {
				printStream.println("cycle interval must be > 0");
				return null;
			}
		}
		case 2: {
			if (interval > 0 && executionCountPerCycle <= 0) {
				printStream.println("execution count must be > 0");
				return null;
			}
		}
		case 1: {
			if (interval < 0) {
				printStream.println("interval must be >= 0");
				return null;
			}
		}
		}
		
		// The last of N executions starts at interval*(N-1). Example: interval 10, count 4 and
		// cycle interval 25 give 30 > 25, so the schedule is rejected. A cycle interval of 30
		// fits.
		if (cycleInterval > 0 && interval * (executionCountPerCycle - 1) > cycleInterval) {
			printStream.println("interval/execution count does not fit cycle interval");
			return null;
		}
		
		if (initial) {
			interval = -1;
		}
		
		return new ExecutionSchedule(interval, executionCountPerCycle, cycleInterval, cycleCount, executionDuration);
	}
	
}
