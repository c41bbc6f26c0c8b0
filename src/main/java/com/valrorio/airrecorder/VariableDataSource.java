/*
 * Caches the result of running a CLI query through a ScheduledExecution and hands it out as
 * DataSourceValues, fetching again when the cache is empty or older than ttl seconds. getValues
 * holds the object lock, decides whether the cache is fresh and calls fetchValues, which runs the
 * query and passes a successful Result to the subclass's processResult. Each fetch attempt bumps a
 * generation counter, and that counter is stamped on whatever getValues returns. Failures are
 * printed on the VariableManager's print stream and leave the cache null, so callers get an empty
 * DataSourceValues. Listener registrations are stored here for subclasses to fire.
 */
package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Result;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VariableDataSource {
	
	private static final Logger logger = LoggerFactory.getLogger(VariableDataSource.class);
	
	protected VariableManager variableManager;
	protected String query;
	protected String marker;
	protected String column;
	/**
	 * A value of 0 refetches on every getValues call and a negative value never expires once a
	 * fetch succeeds. A positive value is compared in milliseconds: ttl 30 expires once 30000 ms
	 * have passed since lastUpdate.
	 */
	protected int ttl; //in seconds
	protected String voname;
	private DataSourceValues values;
	private long lastUpdate;
	private ProcessorManager processorManager;
	
	/**
	 * Incremented once per fetch attempt, including failed ones, so a reader can compare
	 * generationId values to tell whether a refetch happened.
	 */
	private volatile long dataGenerationId = 0;;
	
	protected List<VariableDataSourceNotification> updateListenerNotifications;
	
	public VariableDataSource(VariableManager variableManager, String query, String marker, String column, int ttl, String voname) {
		this.variableManager = variableManager;
		this.query = query;
		this.marker = marker;
		this.column = column;
		this.ttl = ttl;
		this.voname = voname;
	}
	
	/**
	 * Newline-joined key under which VariableManager caches sources. Equal query, marker, column,
	 * voname and ttl share one source. The field order here differs from the constructor's, with
	 * ttl last.
	 */
	public static String keyFor(String query, String marker, String column, int ttl, String voname)
	{
		return query + "\n" + marker + "\n" + column + "\n" + voname + "\n" + ttl;
	}
	
	public void setProcessorManager(ProcessorManager processorManager) {
		this.processorManager = processorManager;
	}
	
	public ProcessorManager getProcessorManager()
	{
		return processorManager;
	}
	
	public synchronized DataSourceValues getValues ()
	{
		long now = System.currentTimeMillis();

		// Refetch when nothing is cached, when ttl is 0, or when ttl is positive and has elapsed.
		// A negative ttl keeps a cached value forever.
		if (values == null || ttl == 0 || (ttl > 0 && ((now - lastUpdate) >= 1000 * ttl))) {
			// Cleared first so that a failed fetch yields an empty result rather than the stale
			// one.
			values = null;
			fetchValues();
			++ dataGenerationId;
		}
		// After a failed fetch a fresh empty object is returned, still carrying the new
		// generation.
		if (values == null) {
			DataSourceValues tmp = new DataSourceValues();
			tmp.generationId = dataGenerationId;
			return tmp;
		}
		else {
			// The cached object itself is stamped and returned, so every caller shares and sees
			// the same instance.
			values.generationId = dataGenerationId;
			return values;
		}
	}
	
	public String toString ()
	{
		return "#{" + query + "," + marker + "," + column + "," + voname + "," + ttl + "}";
	}
	
    public synchronized void addUpdateListenerNotification (VariableDataSourceNotification listenerNotification)
    {
    	if (updateListenerNotifications == null) {
    		updateListenerNotifications = new LinkedList<>();
    	}
    	updateListenerNotifications.add(listenerNotification);
    }

    public VariableManager getVariableManager()
    {
    	return variableManager;
    }
	
	// called with lock held
	protected abstract DataSourceValues processResult(Result fetchResult);
	
	/**
	 * Runs the query synchronously by building a one-off ScheduledCommand with an all-zero
	 * schedule and calling run directly, then reads the Result.
	 */
	private void fetchValues() 
	{		
		logger.debug("Fetching values for: [{}] [{}]", query, marker);
		logger.debug("  [{}] [{}]", column, ttl);
		
		ExecutionSchedule executionSchedule = new ExecutionSchedule(0, 0, 0, 0, 0);
		ScheduledCommand scheduledCommand = new ScheduledCommand(executionSchedule, query, null, null, null, null, null);
		ScheduledExecution fetchExecution = new ScheduledExecution(scheduledCommand, processorManager, variableManager);
		// The tag and the JSON copy below describe this source to whatever consumes the
		// execution's tags and data.
		fetchExecution.addQueryTag("airrecorder.data.source", toString());
		JSONObject encodedQuery = new JSONObject();
		encodedQuery.put("command", query);
		encodedQuery.put("marker", marker);
		encodedQuery.put("column", column);
		encodedQuery.put("voname", voname);
		encodedQuery.put("ttl", ttl);
		fetchExecution.setData("airrecorder.data.source.json", encodedQuery.toString());
		fetchExecution.run();
		
		PrintStream printStream = variableManager.getPrintStream();

		Result fetchResult = fetchExecution.getResult();
		// Failure means no Result, a thrown error, or a negative status. Neither values nor
		// lastUpdate changes, so the next getValues fetches again.
		if (fetchResult == null || fetchResult.getThrowable() != null || fetchResult.getStatus() < 0) {
			printStream.print("Data Source: " + toString() + ": update failed");
			if (fetchResult != null) {
				printStream.print(": status: " + fetchResult.getStatus());
				if (fetchResult.getThrowable() != null) {
					printStream.print(": error: " + fetchResult.getThrowable().getMessage());
				}
			}
			printStream.println();
		}
		else {
			logger.debug("Parsing result: [{}]", fetchResult.getStdout().length());
			try {
				values = processResult(fetchResult);
				// lastUpdate is set only after processResult succeeds, so the ttl window starts
				// from the last good parse.
				lastUpdate = System.currentTimeMillis();
				printStream.println("Data Source: " + toString() + ": " + values.toString());
				if (VariableManager.isPrintVariableValues()) {
					values.dumpValues(printStream);
				}
			} 
			catch (Throwable t) {
				// Any Throwable from processResult is caught. values keeps the null set before the
				// fetch and the failure is printed rather than propagated.
				logger.error("Parsing failed: " + t);
				printStream.println("Data Source: " + toString() + ": update failed: " + t.getMessage());
			}
		}
	}

}
