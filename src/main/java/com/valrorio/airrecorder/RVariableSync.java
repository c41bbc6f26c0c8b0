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
 * Replicates a global named variable to a local variable on the target network server.
 *
 */
public class RVariableSync implements VariableDataSourceNotification {
	private static final Logger logger = LoggerFactory.getLogger(RVariableSync.class);

	private VariableManager globalVariableManager;
	private String globalName;
	private VariableDataSource globalVariableDataSource;
	private String localName;
	private List<RVariableCopy> rvariableCopyJobs = new LinkedList<>();
	private PrintStream printStream;

	public RVariableSync (VariableManager globalVariableManager, String localName, String globalName, PrintStream printStream) {
		logger.debug("new replicated variable local: [{}] global: [{}]", localName, globalName);
		this.globalVariableManager = globalVariableManager;
		this.localName = localName;
		this.globalName = globalName;
		this.printStream = printStream;
	}

	/**
	 * setup the global variable for replication.
	 *
	 * @param processorManager (ProcessorManager) that is responsible for the
	 * 		result of the global variable.
	 */
	public void registerGlobal (ProcessorManager processorManager) {
		logger.debug("global named variable registration [{}] [{}]", globalName, globalVariableManager);
		// The listener is attached only after the global data source exists, so no update can
		// arrive before registerGlobal runs.
		globalVariableDataSource = globalVariableManager.addVariableDataSourceNamed(globalName, processorManager);
		globalVariableDataSource.addUpdateListenerNotification(this);
	}

	/**
	 * setup a target local variable to receive updates from the global variable.
	 *
	 * @param scheduledExecutorService (ScheduledExecutorService) thread model for
	 * 		the local variable to replicate the global variable.
	 * @param localVariableManager (VariableManager) for the local variable.
	 * @param processorManager (ProcessorManager) the local variable is associated
	 * 		with.
	 */
	public void registerLocal (ScheduledExecutorService scheduledExecutorService, VariableManager localVariableManager, ProcessorManager processorManager) {
		logger.debug("local named variable registration [{}] [{}]", localName, localVariableManager);
		VariableDataSource localVariableDataSource = localVariableManager.addVariableDataSourceNamed(localName, processorManager);

		// Each local target gets its own copy job and future, so a slow target only drops its own
		// updates.
		RVariableCopy rvariableCopy = new RVariableCopy(localVariableDataSource, scheduledExecutorService);
		rvariableCopyJobs.add(rvariableCopy);
	}

	/**
	 * global variable value has updated -- replicate it to the local variables.
	 *
	 * @param values (DataSourceValues) new values for the local to replicate
	 */
	@Override
	public void listenerNotification(DataSourceValues values) {
		logger.debug("global named variable notification [{}] [{}]", globalName, rvariableCopyJobs.size());
		for (RVariableCopy rvariableCopy : rvariableCopyJobs) {
			ScheduledFuture <?> scheduledFuture = rvariableCopy.getScheduledFuture();

			// While a copy to this target is pending or running, this update is skipped for it
			// rather than queued; the next update after completion carries newer values.
			if ((scheduledFuture != null) && (scheduledFuture.isDone() == false)) {
				printStream.println("WARN: [" + rvariableCopy.getVariableDataSource().getVariableManager() + "] replicated variable: [" + globalName + "] ignored since current replication to: [" + localName + "] not complete.");
			}
			else {
				logger.debug("starting variable copy [{}] [{}]", globalName + "->" + localName, rvariableCopy.getVariableDataSource().getVariableManager());
				// The same values object is passed to every target.
				rvariableCopy.startCopy(values);
			}
		}
	}

	//
	// A runnable to perform local variable copy
	//

	private class RVariableCopy implements Runnable {
		private VariableDataSource localVariableDataSource;
		private ScheduledExecutorService scheduledExecutorService;
		private DataSourceValues dataSourceValues = null;
		private ScheduledFuture<?> scheduledFuture = null;

		public RVariableCopy (VariableDataSource localVariableDataSource, ScheduledExecutorService scheduledExecutorService) {
			this.localVariableDataSource = localVariableDataSource;
			this.scheduledExecutorService = scheduledExecutorService;
		}

		/**
		 * start a copy of the global variable to a local variable.
		 *
		 * @param dataSourceValues (DataSourceValues) new values for the local variable
		 */
		public void startCopy (DataSourceValues dataSourceValues) {
			// Stored for run to read. startCopy is only called once the previous future is done,
			// so this never overwrites values a pending copy still needs.
			this.dataSourceValues = dataSourceValues;
			scheduledFuture = scheduledExecutorService.schedule(this, 0, TimeUnit.SECONDS);
		}

		/**
		 * get the scheduler future with a pointer to the started job.
		 *
		 * @return (ScheduledFuture) with next run scheduled
		 */
		public ScheduledFuture<?> getScheduledFuture () {
			return scheduledFuture;
		}

		/**
		 * get the local variable data source being serviced.
		 *
		 * @return (VariableDataSource) for the local variable
		 */
		public VariableDataSource getVariableDataSource () {
			return localVariableDataSource;
		}

		//
		// Scheduled thread run method to update local variable from global
		//

		@Override
		public void run() {
			logger.debug("updating local [{}] [{}]", localVariableDataSource, dataSourceValues);
			if (localVariableDataSource instanceof VariableDataSourceNamed) {
				VariableDataSourceNamed variableDataSourceNamed = (VariableDataSourceNamed) localVariableDataSource;
				variableDataSourceNamed.addValues(dataSourceValues, 0, localVariableDataSource.getVariableManager().getPrintStream());
			}
			else {
				// A local source that is not a named variable is only logged; its values are
				// discarded.
				logger.error("Trying to updating non named variable [{}] [{}]", localVariableDataSource, localVariableDataSource.getClass().toString());
			}

			// Cleared so the values are not held until the next update.
			dataSourceValues = null;
		}
	}

}
