/*
 * A Runnable that starts every given scheduled command on a shared executor and then waits for all
 * of them. Before scheduling, each execution can receive variable values under a key. A schedule
 * interval of zero or less runs the command once. A positive cycle interval repeats a CycleWrapper
 * at that rate, and otherwise the command repeats at its interval. All timing is in seconds and
 * starts immediately. The run ends only after every future has finished.
 */
package com.valrorio.airrecorder;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerExecution implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(TriggerExecution.class);
  private String key;
  private List<String> values;
  private List<ScheduledExecution> scheduledExecutions;
  private PrintStream printStream;
  private ScheduledExecutorService scheduledExecutorService;
  
  /**
   * key may be null, which leaves each execution's variables untouched; values is passed as given
   * to setVariableByKey for every execution.
   */
  public TriggerExecution(List<ScheduledExecution> scheduledExecutions, String key, List<String> values, ScheduledExecutorService scheduledExecutorService, PrintStream printStream) {
    this.scheduledExecutions = scheduledExecutions;
    this.key = key;
    this.values = values;
    this.scheduledExecutorService = scheduledExecutorService;
    this.printStream = printStream;
  }

  @Override
  public void run() {
    List<ScheduledFuture<?>> scheduledFutures = new LinkedList<>();
    ScheduledFuture<?> scheduledFuture;
    
    for (ScheduledExecution scheduledExecution : scheduledExecutions) {
      ExecutionSchedule schedule = scheduledExecution.getScheduledCommand().getSchedule();
      if (key != null) {
        // if a key is provided it means the command is based on a variable, update the key
        // used for the variable substitution
        scheduledExecution.setVariableByKey(key, values);
      }
      // This is checked before the cycle interval, so an interval of 0 with a cycle interval of 30
      // still runs once.
      if (schedule.getInterval() <= 0) {
        // the command should only be run once
        printStream.println("Triggering command: [" + scheduledExecution.getScheduledCommand().getCommand() +"] once");
        scheduledFuture = scheduledExecutorService.schedule(scheduledExecution, 0, TimeUnit.SECONDS);
      } else {
        printStream.println("Triggering command: [" + scheduledExecution.getScheduledCommand().getCommand() +"] at schedule of " + schedule);
        if (schedule.getCycleInterval() > 0) {
          CycleWrapper cycleWrapper = new CycleWrapper(scheduledExecutorService, scheduledExecution);
          // The rate here comes from the cycle interval, not the interval, and the wrapper is
          // handed the executor along with the execution.
          scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(cycleWrapper, 0, schedule.getCycleInterval(), TimeUnit.SECONDS);
        } else {
          scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(scheduledExecution, 0, schedule.getInterval(), TimeUnit.SECONDS);
        }
      }
      scheduledFutures.add(scheduledFuture);
    }
    
    // Block until the scheduled futures complete, so the trigger is not seen as done
    // while its commands are still running.
    
    for (ScheduledFuture<?> future : scheduledFutures) {
      try {
        // For a fixed-rate future, get returns only when the task throws or is cancelled, so
        // repeating commands keep this thread blocked until they stop.
        future.get();
      } catch (InterruptedException e) {
        logger.error("[{}]", e.getMessage());
        // An interrupt abandons the wait on the remaining futures and ends this run with an
        // unchecked exception.
        throw new RuntimeException(e);
      } catch (ExecutionException e) {
        // MaxExecutionsReachedException is the expected end of a counted schedule.
        if (!(e.getCause() instanceof MaxExecutionsReachedException))
          logger.error("[{}]", e.getMessage());
      }
    }
  }
}
