/*
 * Evaluates a JEXL script against command results. When the script returns true or a list of
 * values, it launches the command executions registered with it. The constructor compiles the
 * script file unless the file is "@always", which skips JEXL and always counts as true. execute
 * runs the script with an AirRecorderHolder bound to "airrecorder" and converts the return value.
 * fireTrigger then schedules an inner TriggerExecution, but ignores the request while the previous
 * one is still running. Each instance has its own cookie map, and all instances share one static
 * global cookie.
 */
package com.valrorio.airrecorder;

import com.valrorio.airrecorder.jexl.AirRecorderHolder;
import com.valrorio.airrecorder.jexl.CliProcessor;
import com.valrorio.airrecorder.jexl.LogWriter;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerScript  {
  
  /**
   * The key under which the script's returned values are handed to each ScheduledExecution before
   * it is scheduled.
   */
  public static final String VARIABLE_BY_KEY_JEXL_RETURN = "jexl:return";
  
  private static final Logger logger = LoggerFactory.getLogger(TriggerScript.class);
  
  private String name;
  private String scriptFile;
  private JexlScript jexlScript;
  /**
   * Filled by registerScheduledExecution and iterated by each inner TriggerExecution run on an
   * executor thread.
   */
  private List<ScheduledExecution> scheduledExecutions = new LinkedList<>();
  private JexlEngine jexlEngine;

  private ScheduledExecutorService scheduledExecutorService;
  private LogWriter logWriter;
  private PrintStream userLog;
  private CliProcessor cliProcessor;
  /**
   * The future of the last fired trigger, which fireTrigger checks in order to refuse overlapping
   * runs.
   */
  private ScheduledFuture<?> triggerScheduledFuture;
  private PrintStream printStream;

  private Map<Object, Object> userCookie;

  /**
   * Shared by all TriggerScript instances. The static block stores the map's identity hash as its
   * id, and each scripted trigger adds its name mapped to its script file.
   */
  private static Map<Object, Object> globalCookie = new ConcurrentHashMap<Object, Object>(); 
  static {
    globalCookie.put("airrecorder.id", System.identityHashCode(globalCookie));
  } 
  
  public String getName() {
    return name;
  }

  public String getScriptFile() {
    return scriptFile;
  }
  
  public TriggerScript(String name, String scriptFile, ScheduledExecutorService scheduledExecutorService, LogWriter logWriter,
          PrintStream userLog, CliProcessor cliProcessor, PrintStream printStream, Controller controller) {
    this.name = name;
    this.scriptFile = scriptFile;
    this.scheduledExecutorService = scheduledExecutorService;
    this.logWriter = logWriter;
    this.userLog = userLog;
    this.cliProcessor = cliProcessor;
    this.printStream = printStream;


    // The comparison ignores case, so "@ALWAYS" also skips compilation, leaving jexlEngine,
    // jexlScript and userCookie null.
    if (!scriptFile.equalsIgnoreCase("@always")) {
      // Strict and non-silent, so undefined variables and evaluation errors throw instead of
      // yielding null.
      jexlEngine = new JexlBuilder().strict(true).silent(false).permissions(JexlPermissions.UNRESTRICTED).create();
      // per-script cookie, including the controller hostname
      userCookie = new ConcurrentHashMap<Object,Object>();
      userCookie.put("airrecorder.id", System.identityHashCode(userCookie));
      userCookie.put("airrecorder.hostname", controller.getHostname());
      userCookie.put("airrecorder.jexl.trigger.name", name);
      userCookie.put("airrecorder.jexl.script.path", scriptFile);
      // putIfAbsent keeps the first script file registered under a name when two triggers share
      // that name.
      globalCookie.putIfAbsent(name, scriptFile);
      
      logger.debug("creating script: [{}] from script file: [{}]", name, scriptFile);
      try {
        jexlScript = jexlEngine.createScript(new File(scriptFile));
      }
      catch(Throwable t) {
        logger.error("failed to process script: [{}]", t.getMessage());
        // Any failure to read or parse the file aborts construction with an unchecked exception.
        throw new RuntimeException(t);
      }
    }
  }

  public void registerScheduledExecution(ScheduledExecution scheduledExecution) {
    scheduledExecutions.add(scheduledExecution);
  }
  
  /**
   * result is the latest result, and results may be null; hasMoreResults tells the script which
   * case applies. An exception thrown by the script propagates to the caller, and then nothing
   * fires.
   */
  public void execute(Result result, List<Result> results) {
    logger.debug("executing script: [{}] from script file: [{}]", name, scriptFile);

    Object scriptReturnValue = null;
    if (jexlScript != null) {
      // A fresh context is built on each call, so script variables do not survive between
      // executions; state carried across calls lives only in the cookies given to the holder.
      JexlContext mapContext = new MapContext();
      JexlContext jexlContext = new SynchronizedContext(mapContext);

      // hasMoreResults: true if a list of results is supplied
      // result:         latest result
      // results:        list of results
      AirRecorderHolder airRecorderHolder = new AirRecorderHolder(
              results != null, result, results, logWriter, this.userLog
              , System.out, System.err, cliProcessor, userCookie, globalCookie
              );
      jexlContext.set("airrecorder", airRecorderHolder);
      
      scriptReturnValue = jexlScript.execute(jexlContext);
      if (scriptReturnValue == null) {
        logger.debug("script returned: null");
      } else {
        logger.debug("script returned: [{}] [{}]", scriptReturnValue.getClass().getName(), scriptReturnValue.toString());
      }
    } else {
      logger.debug("@always script returned true");
      scriptReturnValue = Boolean.TRUE;
    }

    // null means do not fire, while an empty list means fire without values.
    List<String> jexlValues = convertScriptReturnValue(scriptReturnValue);
    if (jexlValues != null) {
      fireTrigger(jexlValues);
    }
  }

  /**
   * true gives an empty list, while false and null give null. A List is cast unchecked, and a
   * String[] is wrapped with Arrays.asList; for example, returning an array of "ap1" and "ap2"
   * fires with those two values. Any other type prints a warning and does not fire.
   */
  private List<String> convertScriptReturnValue(Object scriptReturnValue) {
    if (scriptReturnValue != null) {
      if (scriptReturnValue instanceof Boolean) {
        if ((boolean)scriptReturnValue) {
          // boolean = true
          return new LinkedList<>();
        }
      } else if (scriptReturnValue instanceof List) {
        return (List<String>)scriptReturnValue;
      } else if (scriptReturnValue instanceof String[]) {
        return Arrays.asList((String[])scriptReturnValue);
      } else {
        printStream.println("WARNING: script: [" + scriptFile + "] should return true/false or List<String> or String[]. Not firing.");
      }
    }
    return null;
  }

  private void fireTrigger(List<String> jexlValues) {
    // A trigger stays busy until its run has waited on all of its command futures, so repeating
    // commands cause later triggers to be ignored until those commands end.
    if (triggerScheduledFuture != null && !triggerScheduledFuture.isDone()) {
      printStream.println("WARN: trigger: [" + scriptFile + "] ignored since current trigger executions not complete.");
    } else {
      logger.debug("Firing trigger [{}]", scriptFile);
      TriggerExecution triggerExecution = new TriggerExecution(VARIABLE_BY_KEY_JEXL_RETURN, jexlValues);
      // Runs at once on the shared executor, and occupies one of its threads while it waits on the
      // command futures.
      triggerScheduledFuture = scheduledExecutorService.schedule(triggerExecution, 0, TimeUnit.SECONDS);
    }
  }

  /**
   * Schedules commands the same way as the top-level TriggerExecution, but reads this script's
   * registered executions and always sets the variable key.
   */
  private class TriggerExecution implements Runnable {
    private String key;
    private List<String> values;
    private List<ScheduledFuture<?>> scheduledFutures;
    
    public TriggerExecution(String key, List<String> values) {
      this.key = key;
      this.values = values;
    }

    @Override
    public void run() {
      // A new list is created for each run, so futures from an earlier firing are not waited on
      // again.
      scheduledFutures = new LinkedList<>();
      ScheduledFuture<?> scheduledFuture;
      
      for (ScheduledExecution scheduledExecution : scheduledExecutions) {
        ExecutionSchedule schedule = scheduledExecution.getScheduledCommand().getSchedule();
        // update the key used for the variable substitution
        scheduledExecution.setVariableByKey(key, values);
        if (schedule.getInterval() <= 0) {
          // the command should only be run once
          printStream.println("Triggering command: [" + scheduledExecution.getScheduledCommand().getCommand() +"] once");
          scheduledFuture = scheduledExecutorService.schedule(scheduledExecution, 0, TimeUnit.SECONDS);
        } else {
          printStream.println("Triggering command: [" + scheduledExecution.getScheduledCommand().getCommand() +"] at schedule of " + schedule);
          if (schedule.getCycleInterval() > 0) {
            CycleWrapper cycleWrapper = new CycleWrapper(scheduledExecutorService, scheduledExecution);
            scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(cycleWrapper, 0, schedule.getCycleInterval(), TimeUnit.SECONDS);
          } else {
            scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(scheduledExecution, 0, schedule.getInterval(), TimeUnit.SECONDS);
          }
        }
        scheduledFutures.add(scheduledFuture);
      }
      
      // Block until the scheduled futures complete, so a new trigger is ignored
      // while the current trigger's commands are still running.
      
      for (ScheduledFuture<?> future : scheduledFutures) {
        try {
          // For a repeating schedule, get returns only on cancellation or when the task throws,
          // for example when a counted schedule reaches its limit.
          future.get();
        } catch (InterruptedException e) {
          logger.error("[{}]", e.getMessage());
          throw new RuntimeException(e);
        } catch (ExecutionException e) {
          // MaxExecutionsReachedException is the expected end of a counted schedule.
          if (!(e.getCause() instanceof MaxExecutionsReachedException))
            logger.error("[{}]", e.getMessage());
        }
      }
    }
  }
  
  // Context that synchronizes variable access and supports the @synchronized annotation.
  public class SynchronizedContext extends MapContext implements JexlContext.AnnotationProcessor {

      /**
       * The wrapped context, kept as given; call, get and set all use this object's own map, which
       * holds the script's variables.
       */
      private final JexlContext context;

      public SynchronizedContext(JexlContext ctxt) {
          context = ctxt;
      }

      /**
       * Runs the script against this context, passing var as its only argument when the script
       * declares exactly one parameter. When var is non-null, the run holds var's monitor, so
       * calls that lock the same object run one at a time.
       */
      public Object call(Object var, JexlScript script) {
          String[] parms = script.getParameters();
          boolean varisarg = parms != null && parms.length == 1;
          if (var == null) {
              // if no var is given, the script is used as a plain method
              return varisarg ? script.execute(this, var) : script.execute(this);
          } else {
              // if provided, lock var and call
              synchronized (var) {
                  return varisarg ? script.execute(this, var) : script.execute(this);
              }
          }
      }

      @Override
      public Object get(String name) {
          // Locking the context itself makes concurrent get and set calls from script threads see
          // each other's writes to the underlying map.
          synchronized (this) {
              return super.get(name);
          }
      }

      @Override
      public void set(String name, Object value) {
          synchronized (this) {
              super.set(name, value);
          }
      }

      @Override
      public Object processAnnotation(String name, Object[] args, Callable<Object> statement) throws Exception {
          if ("synchronized".equals(name)) {
              // synchronizes based on first args mutex
              Object arg = args[0];
              synchronized (arg) {
                  return statement.call();
              }
          }
          throw new IllegalArgumentException("unknown annotation " + name);
      }
  }
  
}
