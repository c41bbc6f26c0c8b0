/*
 * Caches a variable's values from its data source and refreshes them through a chain of
 * processors. getValues fetches the source's values on every call, but replaces the cache only in
 * four cases: no cache exists yet, the source's generation id has changed, rttl is 0, or rttl
 * seconds have passed since the last refresh. Each refresh runs the processors in order and logs
 * the new value under the VariableManager class lock. Callers receive the selected values of the
 * cached result.
 */
package com.valrorio.airrecorder;

import com.valrorio.airrecorder.processor.VariableDataProcessor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An AirRecorder variable and its data source.
 */
public class Variable {

  private static final Logger logger = LoggerFactory.getLogger(Variable.class);

  /* parent */
  
  private VariableManager variableManager;

  /* data source */
  
  private VariableDataSource dataSource;
  
  /* processing */
  
  private DataSourceValues currentValues;
  /**
   * Starts at -1 before the first refresh, and the null check on currentValues forces that first
   * refresh anyway.
   */
  private long currentValuesGenerationId = -1;
  private List<VariableDataProcessor> dataProcessors;
  
  /* rate to live */
  /* units are seconds */
  /* value 0 = always refresh */
  /* value -1 = use generation id of data source to determine refresh */
  /* other values = periodic refresh */
  
  private int rttl = -1;
  /**
   * Milliseconds from System.currentTimeMillis, and 0 until the first refresh.
   */
  private long lastRefreshed;
  
  public Variable(VariableManager variableManager, VariableDataSource dataSource, List<VariableDataProcessor> dataProcessors, int rttl) {
    this.variableManager = variableManager;

    this.dataSource = dataSource;
    // A null list becomes an empty ArrayList, so addDataProcessor and the processing loops need no
    // null checks.
    if (dataProcessors == null) {
      this.dataProcessors = new ArrayList<>(0);
    } else {
      this.dataProcessors = dataProcessors;
    }
    this.rttl = rttl;
  }

  public VariableManager getVariableManager() {
    return variableManager;
  }
  
  public VariableDataSource getVariableDataSource() {
    return dataSource;
  }
  
  public List<String> getValues() {
    long now = System.currentTimeMillis();
    
    DataSourceValues newValues = dataSource.getValues();
    
    logger.debug("gen current: [{}], gen new: [{}]",
       currentValuesGenerationId,
       newValues.generationId);
    // This branch only logs the elapsed seconds and does not decide the refresh.
    if (rttl == 0 || (rttl > 0 && (now - lastRefreshed >= rttl*1000))) {
      logger.debug("rttl: [{}], : [{}]",
         rttl, ((now - lastRefreshed)/1000));
    }
    // For example, with rttl 30, a refresh 25 s ago and an unchanged generation id, the cache is
    // kept; once 30 s have passed, it is replaced.
    if (currentValues == null ||
           (    currentValuesGenerationId != newValues.generationId
              || rttl == 0
              || (rttl > 0 && (now - lastRefreshed >= rttl*1000)))) {
      currentValues = newValues;
      currentValuesGenerationId = newValues.generationId;
      lastRefreshed = now;
      // Each processor receives the previous one's output, and the first one gets the raw source
      // values.
      for (VariableDataProcessor dataProcessor : dataProcessors) {
        currentValues = dataProcessor.process(currentValues);
      }
  
      /* log the new value */

      synchronized (VariableManager.class) {
        PrintStream printStream = variableManager.getPrintStream();
        printStream.println("Variable: " + toString() + ": " + currentValues.toString());
        if (VariableManager.isPrintVariableValues()) {
          currentValues.dumpValues(printStream);
        }
      }
    }
    
    return currentValues.getSelectedValues();
  }

  public void addDataProcessor(VariableDataProcessor dataProcessor) {
    // A processor added here takes effect at the next refresh, because processors run only when
    // the cache is replaced.
    dataProcessors.add(dataProcessor);
  }
  
  @Override
  public String toString() {
    // The id comes from the VariableManager and is followed by the source's text and then each
    // processor's text.
    String text = "{" + variableManager.getVariableId(this) + "} " + dataSource.toString();
    for (VariableDataProcessor dataProcessor : dataProcessors) {
      text += dataProcessor.toString();
    }
    return text;
  }
  
}
