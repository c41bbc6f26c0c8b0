/*
 * Runs one scheduled command for each call to run(). It builds a Query from the command, hands it
 * to the processor from ProcessorManager either synchronously or asynchronously, and passes the
 * results to the command's trigger script. Commands that hold !{...} variables are first expanded
 * into several commands, either as a cross product of all values or, with option R, row by row,
 * and all commands of one run share a group tag. Tags, key/value data and variable values are set
 * before runs, and each run stamps its queries with the time window since the previous run.
 */
package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.SubQuery;
import com.valrorio.aos.common.Writer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledExecution implements Runnable {
    private final static Logger logger = LoggerFactory.getLogger(ScheduledExecution.class);
    private ScheduledCommand scheduledCommand;
    private ProcessorManager processorManager;
    private Map<String, String> queryTags;
    private boolean containsVariables;
    /**
     * Holds the outcome of the last synchronous command, or the single async result, and is null
     * after a synchronous call that threw; run() reads it after each executeCommand call.
     */
    private Result result;
    /**
     * Gives the number of runs allowed per cycle; the finally block in run() counts runs only when
     * this is positive, so zero or less means no limit.
     */
    private final int maxExecutions;
    private final int executionDuration;
    /**
     * Counts the runs in the current cycle and is reset to zero when the limit is hit.
     */
    private int executions;
    /**
     * When false, a run with no processor only logs instead of writing an error result; the flag
     * is also passed to the processor with each query.
     */
    private boolean useWriter = true;
    /**
     * Holds value lists by key, but resolveVariableValues only looks up
     * TriggerScript.VARIABLE_BY_KEY_JEXL_RETURN.
     */
    private Map<String, List<String>> variablesByKey = new HashMap<>();
    private VariableManager variableManager;
    /**
     * Each flag is set when its letter appears anywhere in the options string: R expands variables
     * row by row, X skips running commands but still runs the trigger, and Q quotes values that
     * are empty or contain a space.
     */
    private boolean optionsR = false;
    private boolean optionsX = false;
    /**
     * Stays null when the options give no answer letters, so no sub-queries are added.
     */
    private List<String> optionsAnswers = null;
    private LongOptionsParser longOptionsParser;
    private boolean optionsQ = false;
    private Map<String, Object> kvData;
    /**
     * Hold the start of the previous run and of the current one; prepareQuery sends them as the
     * query's time window.
     */
    private long lastRunTimestamp;
    private long nowRunTimestamp;

    public ScheduledExecution(ScheduledCommand scheduledCommand, ProcessorManager processorManager, VariableManager variableManager) {
        this.scheduledCommand = scheduledCommand;
        this.processorManager = processorManager;
        this.maxExecutions = scheduledCommand.getSchedule().getExecutionCountPerCycle();
        this.executionDuration = scheduledCommand.getSchedule().getExecutionDuration();
        this.variableManager = variableManager;
        if (scheduledCommand.getOptions() != null) {
            String options = scheduledCommand.getOptions();
            optionsR = options.contains("R");
            optionsX = options.contains("X");
            optionsQ = options.contains("Q");
            List<String> answers = new LinkedList<>();
            // Each answer letter adds one entry in order, so "YN" yields yes then no, and a
            // repeated letter repeats its answer.
            for (char c : options.toCharArray()) {
                switch (c) {
                    case 'N':
                        answers.add("no");
                        break;
                    case 'Y':
                        answers.add("yes");
                        break;
                    case 'n':
                        answers.add("n");
                        break;
                    case 'y':
                        answers.add("y");
                        break;
                }
            }
            if (answers.size() > 0) {
                optionsAnswers = answers;
            }
        }
        // As a result, the first run's query window starts 30 seconds before this object was
        // built.
        this.lastRunTimestamp = System.currentTimeMillis() - 30_000; // initialize with 30 seconds before
    }

    public ScheduledCommand getScheduledCommand() {
        return scheduledCommand;
    }

    public void setContainsVariables(boolean containsVariables) {
        this.containsVariables = containsVariables;
    }

    public boolean isContainsVariables() {
        return containsVariables;
    }

    /**
     * The map is created on first use and is shared by the queries of later runs, except where
     * prepareQuery passes a copy.
     */
    public void addQueryTag(String tag, String value) {
        if (queryTags == null) {
            queryTags = new HashMap<>();
        }
        queryTags.put(tag, value);
    }

    public Result getResult() {
        return result;
    }

    public void setVariableByKey(String key, List<String> values) {
        variablesByKey.put(key, values);
    }

    public void setUseWriter(boolean useWriter) {
        this.useWriter = useWriter;
    }

    /**
     * Each entry is copied into every query's data, including the query of the error result
     * written when no processor is available.
     */
    public void setData(String key, Object value) {
        if (kvData == null) {
            kvData = new HashMap<>();
        }
        kvData.put(key, value);
    }

    @Override
    public void run() {
        try {
            // The start time is taken before any work; the finally block turns it into the start
            // of the next run's window.
            this.nowRunTimestamp = System.currentTimeMillis();
            Processor processor = processorManager.getProcessor();
            // With no processor and the writer enabled, an error Result with status -1 and equal
            // begin and end times is recorded. The command's own writer is tried first and the
            // manager's writer second, and nothing is written if both are null.
            if (processor == null) {
                if (useWriter) {
                    Query query = new Query(getScheduledCommand().getCommand(), queryTags);
                    if (kvData != null) {
                        for (String key: kvData.keySet()) {
                            query.setData(key, kvData.get(key));
                        }
                    }
                    Result result = new Result(query);
                    long now = System.currentTimeMillis();
                    result.setLocalBeginTime(now);
                    result.setLocalEndTime(now);
                    result.setStatus(-1); // indicating error
                    Writer writer = getScheduledCommand().getWriter();
                    if (writer == null) {
                        writer = processorManager.getWriter();
                    }
                    if (writer != null) {    
                        writer.write(result);
                    }
                } else {
                    logger.error("Command execution for [{}] skipped because controller is disconnected.",
                            getScheduledCommand().getCommand());                    
                }
                // The return still passes through the finally block, so this run counts toward
                // maxExecutions and moves the time window.
                return;
            }

            if (isContainsVariables()) {
                logger.debug("Command: " + getScheduledCommand().getCommand() + " contains variables");
                List<Result> allResults = new LinkedList<>();
                // Builds eight hex digits from the hash code and sixteen from nanoTime, e.g. hash
                // 0x1a2b and nanoTime 255 give 00001a2b.00000000000000ff. Every query in this run
                // carries the value, and it overwrites the previous run's value under the same
                // tag.
                String group = String.format("%08x.%016x", hashCode(), System.nanoTime());
                addQueryTag("airrecorder.group", group);
                List<String> commandsToRun = null;
                if (optionsR) {
                    commandsToRun = expandVariablesR(getScheduledCommand().getCommand());
                } else {
                    commandsToRun = expandVariables(getScheduledCommand().getCommand());
                }
                // With option X nothing runs, and the trigger receives an empty list.
                if (!optionsX) {
                    if (processor.supportsProcessAsync()) {
                        executeCommandAsyncAll(processor, commandsToRun, allResults);
                    } else {
                        for (String commandToRun : commandsToRun) {
                            executeCommand(processor, commandToRun);
                            // A null result field means executeCommand caught an exception, and
                            // that command is left out of allResults.
                            if (result != null) {
                                allResults.add(result);
                            }
                        }
                    }
                }
                // In this branch the trigger gets a null single result and the list.
                executeTrigger(null, allResults);
            } else {
                if (!optionsX) {
                    if (processor.supportsProcessAsync()) {
                        List<String> singleAsyncCommand = new LinkedList<>();
                        singleAsyncCommand.add(getScheduledCommand().getCommand());
                        List<Result> singleAsyncResult = new LinkedList<>();
                        executeCommandAsyncAll(processor, singleAsyncCommand, singleAsyncResult);
                        // Any count other than exactly one means the start or the future failed.
                        // The exception is caught below, so the trigger does not run for this run.
                        if (singleAsyncResult.size() != 1) {
                            String errorMsg = "executeCommandAsyncSingle collecting async failed utterly. Cause: no result";
                            logger.error(errorMsg);
                            throw new RuntimeException(errorMsg);
                        }
                        result = singleAsyncResult.get(0);
                    } else {
                        executeCommand(processor, getScheduledCommand().getCommand());
                    }
                }
                // A single command gives the trigger the result field and a null list.
                executeTrigger(this.result, null);
            }
        } catch (Throwable t) {
            // Every failure is only logged here, so the finally block still runs its bookkeeping.
            logger.error("Executing command [{}] failed utterly(unexpected). Cause: {}", getScheduledCommand().getCommand(), t.getMessage());
        } finally {
            // This runs even after failures, so the next query window starts where this one ended.
            lastRunTimestamp = nowRunTimestamp;
            if (maxExecutions > 0) {
                executions++;
                // Example: with maxExecutions 3, the third run resets the counter to 0 and throws.
                // Because the exception comes from the finally block, it leaves run() whatever
                // happened before.
                if (executions >= maxExecutions) {
                    logger.debug("Execution of command [{}] stopped after max. executions [{}] reached", getScheduledCommand().getCommand(), maxExecutions);
                    executions = 0;
                    throw new MaxExecutionsReachedException();
                }
            }
        }
    }

    /**
     * Builds the Query for one command: it strips leading long options, then attaches tags, data,
     * answer sub-queries, execution duration, stop sequence and the time window. A non-numeric
     * stop-after value makes Integer.valueOf throw out of this method, and since both callers call
     * it before their try blocks, the exception reaches run()'s catch.
     */
    private Query prepareQuery(String commandToRun) {
        Map<String, Object> longOptionsValue = null;
        // Only commands starting with -- are parsed; the parser takes the options out of the
        // builder and leaves the rest of the command in it.
        if (commandToRun.startsWith("--")) {
            if (longOptionsParser == null) {
                longOptionsParser = new LongOptionsParser();
            }
            StringBuilder commandBuilder = new StringBuilder(commandToRun);
            longOptionsValue = longOptionsParser.parse(commandBuilder);
            commandToRun = commandBuilder.toString();
            logger.debug("Parsed command and options: [{}] [{}]", commandToRun, longOptionsValue);
        }
        // With long options the query gets its own copy of the tags, because addTag is called on
        // it below; otherwise the shared queryTags map, possibly null, is passed as it is.
        Map<String, String> tags = queryTags;
        if (longOptionsValue != null) {
            tags = queryTags == null ? new HashMap<>() : new HashMap<>(queryTags);
        }
        Query query = new Query(commandToRun, tags);
        if (kvData != null) {
            for (String key: kvData.keySet()) {
                query.setData(key, kvData.get(key));
            }
        }
        if (optionsAnswers != null) {
            for (String optionsAnswer : optionsAnswers) {
                // Adds one sub-query per configured answer, in the order the letters appeared.
                query.addSubQuery(new SubQuery(null, optionsAnswer, 5));
            }
        }
        if (longOptionsValue != null) {
            for (String key : longOptionsValue.keySet()) {
                Object value = longOptionsValue.get(key);
                query.setData(key, value);
            }
            // All parsed long options are also recorded together as one JSON tag.
            query.addTag("airrecorder.options.long", longOptionsParser.toJSON(longOptionsValue, ""));
        }
        // if executionDuration was supplied by schedule, set execution duration, which can be overridden by --stop-after
        if (executionDuration > 0) {
            query.setExecutionDuration(executionDuration);
        }
        // finally, override by --stop-with and --stop-after options
        if (longOptionsValue != null) {
            String executionStopSequence = (String)longOptionsValue.get("stop-with");
            if (executionStopSequence != null) {
                // end-condition flags
                query.setExecutionStopSequence(executionStopSequence);
            }
            String executionDurationText = (String)longOptionsValue.get("stop-after");
            if (executionDurationText != null) {
                query.setExecutionDuration(Integer.valueOf(executionDurationText));
            }
        }
        // The window runs from the previous run's start to this run's start, both in epoch
        // milliseconds.
        query.setData("airrecorder.timestamp.from", lastRunTimestamp);
        query.setData("airrecorder.timestamp.to", nowRunTimestamp);
        return query;
    }
    
    /**
     * Runs one command synchronously and stores the outcome in the result field for run(). A
     * returned throwable or a negative status adds to the manager's errorCount but keeps the
     * result, while a thrown exception also adds to it and sets result to null.
     */
    private void executeCommand(Processor processor, String commandToRun) {
        Query query = prepareQuery(commandToRun);
        try {
            result = processor.process(query, useWriter, getScheduledCommand().getWriter());
            Throwable throwable = result.getThrowable();
            int status = result.getStatus();
            if (throwable != null || status < 0) {
                processorManager.errorCount++;
            }
        } catch (Throwable t) {
            logger.error("Executing command [{}] failed utterly. Cause: {}", query.getCommand(), t.getMessage());
            processorManager.errorCount++;
            result = null;
        }
    }

    /**
     * Starts one command asynchronously; it returns null when processAsync throws, and the caller
     * skips that command.
     */
    private Future<Result> executeCommandAsync(Processor processor, String commandToRun) {
        Query query = prepareQuery(commandToRun);
        Future<Result> future = null;
        try {
            future = processor.processAsync(query, useWriter, getScheduledCommand().getWriter());
        } catch (Throwable t) {
            logger.error("Executing async command [{}] failed utterly. Cause: {}", query.getCommand(), t.getMessage());
        }
        return future;
    }

    /**
     * Starts every command, waits for all futures to finish, then collects their results in
     * command order into allResults. Commands whose start or future failed are left out, so
     * allResults can be shorter than commandsToRun.
     */
    private void executeCommandAsyncAll(Processor processor, List<String> commandsToRun, List<Result> allResults) {
        List<Future<Result>> allFutures = new LinkedList<>();
        logger.debug("executeCommandAsyncAll [{}] commands", commandsToRun.size());
        for (String commandToRun : commandsToRun) {
            Future<Result> future = executeCommandAsync(processor, commandToRun);
            if (future == null) {
                logger.error("Executing async command [{}] failed utterly. Cause: future NULL", commandToRun);
                continue;
            }
            allFutures.add(future);
        }
        logger.debug("executeCommandAsyncAll [{}] futures", allFutures.size());
        long t0 = System.currentTimeMillis();
        // allOf needs CompletableFuture instances, so processAsync has to return them; with no
        // futures, the combined future completes at once.
        CompletableFuture<Void> combinedFutures = CompletableFuture.allOf(allFutures.toArray(new CompletableFuture[allFutures.size()]));
        try {
            combinedFutures.get();
        } catch (InterruptedException e) {
            logger.error("executeCommandAsyncAll combinedFutures: {}", e);
            // An interruption aborts the whole batch and reaches run()'s catch.
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // allOf completes only when every future has; the failed ones are reported below.
            logger.error("executeCommandAsyncAll combinedFutures: {}", e);
        }
        long dt = System.currentTimeMillis() - t0;
        logger.debug("executeCommandAsyncAll combinedFutures wait [{}] ms", dt);
        for (Future<Result> future : allFutures) {
            try {
                logger.debug("executeCommandAsyncAll collecting future [{}]", future);
                // A zero timeout is enough because allOf has already waited; TimeoutException
                // arises only if a future is still not done.
                Result result = future.get(0L, TimeUnit.SECONDS);
                if (result != null) {
                    allResults.add(result);
                } else {
                    logger.error("executeCommandAsyncAll future [{}] produced no result", future); 
                }
            } catch(TimeoutException e) {
                logger.error("executeCommandAsyncAll future [{}] did not complete", future);
            } catch (InterruptedException e) {
                logger.error("executeCommandAsyncAll collecting async failed utterly. Cause: {}", e);
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                // A failed command is logged and skipped while the remaining futures are still
                // collected.
                logger.error("executeCommandAsyncAll collecting async failed utterly. Cause: {}", e);
            } catch (CancellationException e) {
                // A cancelled future, unlike a failed one, aborts the collection.
                logger.error("executeCommandAsyncAll collecting async failed utterly. Cause: {}", e);
                throw new RuntimeException(e);
            }
        }
        logger.debug("executeCommandAsyncAll [{}] results", allResults.size());        
    }

    /**
     * Runs the command's trigger script when one is set; failures in the script are logged and do
     * not affect the run.
     */
    private void executeTrigger(Result singleResult, List<Result> results) {
        TriggerScript triggerScript = getScheduledCommand().getTriggerScript();
        if (triggerScript != null) {
            try {
                triggerScript.execute(singleResult, results);
            } catch (Throwable t) {
                logger.error("Executing script [{}] failed. Cause: {}", triggerScript.getScriptFile(), t.getMessage());
            }
        }
    }

    /**
     * Expands every !{...} into all combinations of values in repeated passes. Each pass replaces
     * one braced expression in every command that still has one, and the loop stops after a pass
     * that finds none. Example: !{1} holding [a, b] and !{2} holding [3, 4] give 2 commands after
     * the first pass and 4 after the second. A variable that cannot be resolved yields no
     * commands, so the command that held it drops out of the output.
     */
    private List<String> expandVariables(String commandWithVariables) {
        List<String> current = new LinkedList<>();
        current.add(commandWithVariables);
        int replacements;
        do {
            replacements = 0;
            List<String> processed = new LinkedList<>();
            for (String currentCommand : current) {
                logger.debug("processing command: [{}]", currentCommand);
                String[] variableExprs = Main.getBracedExpression(currentCommand, "!{", "}");
                logger.debug("variable found: {}", variableExprs != null);
                if (variableExprs == null) {
                    processed.add(currentCommand);
                    continue;
                }
                List<String> newCommands = expandCommandWithVariable(variableExprs);
                processed.addAll(newCommands);
                replacements++;
            }
            current = processed;
        } while (replacements > 0);
        return current;
    }

    /**
     * variableExprs holds the text before the expression, the variable name and the text after it,
     * and one command is built per value. With option Q, an empty value becomes two quote
     * characters and a b becomes "a b", while ab stays unquoted.
     */
    private List<String> expandCommandWithVariable(String[] variableExprs) {
        List<String> expandedCommands = new LinkedList<>();
        List<String> values = resolveVariableValues(variableExprs[1]);
        if (values == null) {
            return expandedCommands;
        }
        for(String value : values) {
            logger.debug("Processing value: [{}]", value);
            if (optionsQ && (value.contains(" ") || value.length() == 0)) {
                value = "\"" + value + "\""; // quote!
            }
            String newCurrentCommand = variableExprs[0];
            newCurrentCommand += value;
            newCurrentCommand += variableExprs[2];
            expandedCommands.add(newCurrentCommand);
            logger.debug("generating new command: [{}]",newCurrentCommand);
        }        
        return expandedCommands;
    }

    /**
     * Returns the value list for a variable name, or null when the name cannot be parsed or found.
     * The JEXL return key reads from variablesByKey, and any other name must be an integer id
     * known to the VariableManager.
     */
    private List<String> resolveVariableValues(String variableName) {
        List<String> values = null;
        if (variableName.equals(TriggerScript.VARIABLE_BY_KEY_JEXL_RETURN)) {
            logger.debug("jexl:return processing");
            values = variablesByKey.get(variableName);
            if (values == null) {
                logger.debug("jexl:return values null");
                return null;
            }
        } else {
            int variableIndex = -1;
            try {
                variableIndex = Integer.parseInt(variableName);
            } catch (NumberFormatException e) {
                logger.error("Cannot parse !{<variable>}: [{}]", variableName);
                return null;
            }
            // -1 is the initial value, so !{-1} written literally is rejected as well.
            if (variableIndex == -1) {
                logger.error("Cannot parse !{<variable>}");
                return null;
            }
            logger.debug("parsed variable index: {}", variableIndex);
            Variable variable = variableManager.getVariableById(variableIndex);
            if (variable == null) {
                logger.error("Cannot find variable: {}", variableIndex);
                return null;
            }
            values = variable.getValues();
        }
        return values;
    }

    /**
     * Expands variables row by row instead of as a cross product, so row i of the output takes the
     * i-th value of every variable. The number of rows is the length of the longest value list,
     * and shorter lists supply empty strings. Example: in cmd !{1} !{2}, with !{1} = [a, b, c] and
     * !{2} = [x], the output is "cmd a x", "cmd b " and "cmd c ". Unknown variables count as empty
     * lists, and if every list is empty no command is produced.
     */
    private List<String> expandVariablesR(String commandWithVariables) {
        List<String> variableIds = new LinkedList<>();
        String currentCommand = commandWithVariables;
        // 1. Scan for variables and keep track of the variable ids in the order they are found
        while (true) {
            logger.debug("processing command: [{}]", currentCommand);
            String[] variableExprs = Main.getBracedExpression(currentCommand, "!{", "}");
            logger.debug("variable found: {}", variableExprs != null);
            if (variableExprs == null) { // no more variables to process
                break;
            }
            variableIds.add(variableExprs[1]);
            // Scanning continues on the remainder only, so ids are recorded in the order they
            // appear.
            currentCommand = variableExprs[2]; // remainder
        }
        // 2. Resolve variables and value counts: max number of values (rows) for the command to expand; round out smaller values as empty
        int maxRowCount = 0;
        List<List<String>> variableValues = new LinkedList<>();
        for (String variableId : variableIds) {
            List<String> values = resolveVariableValues(variableId);
            if (values == null) {
                values = new ArrayList<>(0);
            }
            maxRowCount = Math.max(maxRowCount, values.size());
            variableValues.add(values);
        }
        // 3. for each row generate new command with variable replaced
        List<String> expandedCommands = new LinkedList<>();
        // row advances inside the inner loop, once a command has no expressions left.
        for (int row = 0; row < maxRowCount; ) {
            currentCommand = commandWithVariables;
            int columnValueIndex = 0;
            while (true) { // replace variables on each command
                logger.debug("processing command: [{}]", currentCommand);
                String[] variableExprs = Main.getBracedExpression(currentCommand, "!{", "}");
                logger.debug("variable found: {}", variableExprs != null);
                if (variableExprs == null) { // no more variables to process
                    expandedCommands.add(currentCommand);
                    logger.debug("generating new command: [{}]", currentCommand);
                    row++;
                    break;
                }
                // columnValueIndex assumes this loop meets the expressions in the same order as
                // step 1 did.
                List<String> columnValues = variableValues.get(columnValueIndex);
                String value = "";
                if (row < columnValues.size()) {
                    value = columnValues.get(row);
                }
                if (optionsQ && (value.contains(" ") || value.length() == 0)) {
                    value = "\"" + value + "\""; // quote!
                }
                logger.debug("Processing value: [{}]", value);
                currentCommand = variableExprs[0];
                currentCommand += value;
                currentCommand += variableExprs[2]; // remainder
                columnValueIndex++;
            }
        }
        return expandedCommands;
    }

}
