package com.valrorio.airrecorder;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Recorder trigger that is based on a named variable value update.
 */
public class NamedVariableTrigger implements VariableDataSourceNotification {
	private static final Logger logger = LoggerFactory.getLogger(NamedVariableTrigger.class);

	private String namedVariable;
	private List<ScheduledExecution> scheduledExecutions = new LinkedList<>();
	private ScheduledExecutorService scheduledExecutorService;
	private ScheduledFuture<?> triggerScheduledFuture;
	private PrintStream printStream;

	private VariableDataSource namedVariableDataSource;
	
	/**
	 * Registering here makes the trigger live at once, even before any executions are registered;
	 * a notification then fires with an empty list.
	 */
	public NamedVariableTrigger (String namedVariable, VariableDataSource namedVariableDataSource, ScheduledExecutorService scheduledExecutorService, PrintStream printStream) {
		this.namedVariable = namedVariable;
		this.scheduledExecutorService = scheduledExecutorService;
		this.printStream = printStream;
		this.namedVariableDataSource = namedVariableDataSource;

		namedVariableDataSource.addUpdateListenerNotification(this);
	}

	/**
	 * get the name of the named variable that is setup as a trigger.
	 *
	 * @return (String) named variable
	 */
	public String getName () {
		return namedVariable;
	}

	/**
	 * register a scheduled execution to be part of the trigger.
	 *
	 * @param scheduledExecution (ScheduledExecution) to add to list
	 */
	public void registerScheduledExecution (ScheduledExecution scheduledExecution) {
		scheduledExecutions.add(scheduledExecution);
	}

	/**
	 * listener notification when named variable value changes.
	 *
	 * @param values (DataSourceValues) of the named variable container new data
	 */
	@Override
	public void listenerNotification(DataSourceValues values) {
		logger.debug("named variable notification [{}]", namedVariable);
		// The new values are not used; any update just fires the trigger.
		fireTrigger();
	}

	//
	// internals
	//

	/**
	 * fire the trigger.
	 */
	private void fireTrigger() {
		// Check if already firing
		if ((triggerScheduledFuture != null) && ((triggerScheduledFuture.isDone() == false))) {
			// Warn that this notification is dropped
			printStream.println("WARN: named variable trigger: [" + namedVariable + "] ignored since current trigger executions not complete.");
		} else {
			// At most one trigger execution is in flight: a notification that arrives while the
			// previous future is pending or running is dropped, not queued.
			logger.debug("Firing named variable trigger [{}]", namedVariable);
			TriggerExecution triggerExecution = new TriggerExecution(scheduledExecutions, null, null, scheduledExecutorService, printStream);
			// A zero delay runs it as soon as an executor thread is free; the future is kept so
			// the next notification can check isDone.
			triggerScheduledFuture = scheduledExecutorService.schedule(triggerExecution, 0, TimeUnit.SECONDS);
		}
	}
}
