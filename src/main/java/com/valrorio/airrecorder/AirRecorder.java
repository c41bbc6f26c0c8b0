package com.valrorio.airrecorder;

import com.valrorio.airrecorder.jexl.CliProcessor;
import com.valrorio.airrecorder.jexl.LogWriter;
import com.valrorio.airrecorder.processor.DataProcessorParser;
import com.valrorio.aos.cli.ProcessorOptions;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.KafkaResultJsonWriter;
import com.valrorio.aos.common.Writer;
import com.valrorio.aos.common.ZmqResultJsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records one target: opens the sinks, reads the variable options, the placeholders and the
 * commands file, connects, schedules the commands and stops after --quit-after or once every
 * command has completed. The line grammar of the commands file is described in
 * AIR-RECORDER-HELP.txt.
 */
public class AirRecorder {

	private static final Logger logger = LoggerFactory.getLogger(AirRecorder.class);

	/** Seconds an instance of a multi-target run waits at a barrier for the others. */
	private static final int BARRIER_TIMEOUT = 600;

	private AirRecorderOptions options;
	private PrintStream printStream;
	private String name;
	private String logPrefix;
	private Writer writer;
	private List<Writer> commandWriters = new LinkedList<>();
	private ProcessorOptions processorOptions = new ProcessorOptions();
	private ProcessorManager processorManager;
	private VariableManager variableManager;
	private ScheduledThreadPoolExecutor scheduledExecutorService;
	private ScheduledExecutorService housekeeping;
	private LogWriter logWriter;
	private PrintStream userLog;
	private CliProcessor cliProcessor;
	private Map<String, String> placeholders = new HashMap<>();
	private Map<String, TriggerScript> triggerScripts = new HashMap<>();
	private Map<String, NamedVariableTrigger> namedVariableTriggers = new HashMap<>();
	/** Local name, then global name, of each replicated variable. */
	private List<String[]> replicatedVariables = new LinkedList<>();
	/** Commands with schedule "i": run once, in file order, before the others start. */
	private List<ScheduledExecution> initialExecutions = new LinkedList<>();
	private List<ScheduledExecution> scheduledExecutions = new LinkedList<>();
	private int executionCount;
	private long heartbeats;

	public AirRecorder(AirRecorderOptions options) {
		this.options = options;
	}

	/**
	 * Runs the whole recording. Any failure to set up ends in an AirRecorderException with exit
	 * code 1, after this instance has passed the barriers the other targets wait at.
	 */
	public void record() {
		printStream = options.printStream;
		name = options.altHostname != null ? options.altHostname : options.controller.getHostname();
		int barrier = 0;
		try {
			setup();
			// every instance has registered the replicated variables it owns
			options.arContext.barrier(barrier++, name + ": replicated variables", BARRIER_TIMEOUT);
			for (String[] replicatedVariable : replicatedVariables) {
				RVariableSync rvariableSync = options.arContext.globalRVariablesByName.get(replicatedVariable[1]);
				synchronized (rvariableSync) {
					rvariableSync.registerLocal(scheduledExecutorService, variableManager, processorManager);
				}
				options.arContext.localRVariablesByName.put(name + ":" + replicatedVariable[0], rvariableSync);
			}
			options.arContext.barrier(barrier++, name + ": start", BARRIER_TIMEOUT);
			run();
		}
		catch (Throwable t) {
			logger.debug("recording failed", t);
			printStream.println("Recording failed: " + t.getMessage());
			while (barrier < 2) {
				options.arContext.barrier(barrier++, name + ": failed", BARRIER_TIMEOUT);
			}
			throw new AirRecorderException(t, 1);
		}
		finally {
			stop();
		}
	}

	private void setup() throws IOException {
		// sinks
		logPrefix = "air-recorder-" + name;
		if (options.logFile != null) {
			// several targets would share one file
			logPrefix = options.arContext.arAvailable > 1 ? options.logFile + "-" + name : options.logFile;
		}
		if ((options.logStore & 1) != 0) {
			writer = new Writer("Logging to: ", logPrefix, ".log", options.maxLogSize * 1024 * 1024, printStream, options.logDir);
		}
		if ((options.logStore & 2) != 0) {
			processorOptions.zmqWriter = new ZmqResultJsonWriter(name, options.zmqProcessor);
		}
		if ((options.logStore & 4) != 0) {
			processorOptions.kafkaWriter = new KafkaResultJsonWriter(name, options.kafkaProcessor);
		}

		// processor
		processorOptions.writer = writer;
		processorOptions.printStream = printStream;
		processorOptions.localTiming = options.localTiming;
		processorOptions.remoteTiming = options.remoteTiming;
		processorOptions.postQuerySleepTime = options.postQuerySleepTime;
		processorOptions.xmlConversion = options.xmlConversion;
		processorOptions.probeConnectionInterval = options.probeConnectionInterval;
		processorOptions.label = options.label;
		processorOptions.nmeaDevice = options.nmeaProcessor;
		if (options.supportModeContextProvider != null) {
			options.controller.setSupportModeContextProvider(options.supportModeContextProvider);
		}
		processorManager = new ProcessorManager(options.controller, processorOptions);

		// variables
		variableManager = new VariableManager(printStream);
		File variableOptionsFile = options.variableOptionsFilename != null ? Main.checkFile(options.variableOptionsFilename) : null;
		if (variableOptionsFile != null) {
			try (InputStream is = new FileInputStream(variableOptionsFile)) {
				VariableOptions.loadVariableOptions(variableManager, is);
			}
		}

		// scripts
		scheduledExecutorService = new ScheduledThreadPoolExecutor(4);
		if (options.userLogFilename != null) {
			userLog = new PrintStream(new FileOutputStream(options.userLogFilename, true), true);
		}
		logWriter = new LogWriter(writer);
		cliProcessor = new CliProcessor(processorManager);

		// commands
		File placeholdersFile = options.placeholdersFilename != null ? Main.checkFile(options.placeholdersFilename) : null;
		if (placeholdersFile != null) {
			readPlaceholders(placeholdersFile);
		}
		File commandsFile = Main.checkFile(options.commandsFilename);
		if (commandsFile == null) {
			throw new IllegalArgumentException("commands file: " + options.commandsFilename + ": does not exist");
		}
		readCommands(commandsFile);

		processorManager.start();
		if (processorManager.getProcessor() == null) {
			// a refused login or token ends the run; later connection losses are reconnected
			throw new IOException("no connection to " + options.controller.getHostname());
		}
		// triggers, cycles and trigger executions each hold a thread while their commands run
		scheduledExecutorService.setCorePoolSize(2 * executionCount + triggerScripts.size() + namedVariableTriggers.size() + replicatedVariables.size() + 4);
	}

	/**
	 * Lines NAME=value; blank lines and lines starting with # are skipped.
	 */
	void readPlaceholders(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath())) {
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#")) {
				continue;
			}
			int equals = text.indexOf('=');
			if (equals <= 0) {
				throw new IllegalArgumentException(file.getName() + ": NAME=value expected: " + line);
			}
			placeholders.put(text.substring(0, equals).trim(), text.substring(equals + 1).trim());
		}
	}

	/**
	 * Replaces every ${NAME} by its placeholder value.
	 */
	String applyPlaceholders(String line) {
		StringBuilder sb = new StringBuilder();
		String[] expression;
		while ((expression = Main.getBracedExpression(line, "${", "}")) != null) {
			String value = placeholders.get(expression[1]);
			if (value == null) {
				throw new IllegalArgumentException("unknown placeholder: " + expression[1]);
			}
			sb.append(expression[0]).append(value);
			line = expression[2];
		}
		return sb.append(line).toString();
	}

	/**
	 * Parses every line, prints each error with its file name and line number, and fails once
	 * all lines were read if any line was wrong.
	 */
	void readCommands(File commandsFile) throws IOException {
		List<String> lines = Files.readAllLines(commandsFile.toPath());
		int errors = 0;
		for (int i = 0; i < lines.size(); i++) {
			String tag = commandsFile.getName() + ":" + (i + 1);
			try {
				String line = applyPlaceholders(lines.get(i)).trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				parseLine(line, tag);
			}
			catch (RuntimeException e) {
				printStream.println(tag + ": " + e.getMessage());
				errors++;
			}
		}
		if (errors > 0) {
			throw new IllegalArgumentException(commandsFile.getName() + ": " + errors + " bad line(s)");
		}
	}

	/**
	 * One line: "trigger NAME SCRIPT", "rvariable LOCAL GLOBAL", or
	 * "[output NAME] SCHEDULE[/OPTIONS] [?TRIGGER|!TRIGGER|@VARIABLE] COMMAND".
	 */
	void parseLine(String line, String tag) {
		String[] words = line.split("\\s+", 3);
		if (words[0].equals("trigger")) {
			if (words.length != 3) {
				throw new IllegalArgumentException("trigger <name> <script-file|@always> expected");
			}
			if (triggerScripts.containsKey(words[1])) {
				throw new IllegalArgumentException("trigger " + words[1] + " defined twice");
			}
			triggerScripts.put(words[1], new TriggerScript(words[1], words[2], scheduledExecutorService, logWriter,
					userLog != null ? userLog : printStream, cliProcessor, printStream, options.controller));
			return;
		}
		if (words[0].equals("rvariable")) {
			if (words.length != 3) {
				throw new IllegalArgumentException("rvariable <local> <global> expected");
			}
			// the first instance that reads the line owns the global variable
			RVariableSync rvariableSync = new RVariableSync(variableManager, words[1], words[2], printStream);
			if (options.arContext.globalRVariablesByName.putIfAbsent(words[2], rvariableSync) == null) {
				rvariableSync.registerGlobal(processorManager);
			}
			replicatedVariables.add(new String[] { words[1], words[2] });
			return;
		}
		Writer commandWriter = null;
		if (words[0].equals("output")) {
			if (words.length != 3) {
				throw new IllegalArgumentException("output <name> <schedule> <command> expected");
			}
			commandWriter = new Writer("Logging " + words[1] + " to: ", logPrefix + "-" + words[1], ".log",
					options.maxLogSize * 1024 * 1024, printStream, options.logDir);
			commandWriters.add(commandWriter);
			line = words[2];
		}

		words = line.split("\\s+", 2);
		if (words.length != 2) {
			throw new IllegalArgumentException("<schedule> <command> expected");
		}
		String[] scheduleOptions = words[0].split("/", 2);
		ExecutionSchedule schedule = ExecutionSchedule.parse(scheduleOptions[0], printStream);
		if (schedule == null) {
			throw new IllegalArgumentException("bad schedule: " + scheduleOptions[0]);
		}
		String commandOptions = scheduleOptions.length == 2 ? scheduleOptions[1] : "";
		if (options.variableAutoQuote) {
			commandOptions += "Q";
		}

		String command = words[1];
		char binding = command.charAt(0);
		String bindingName = null;
		if (binding == '?' || binding == '!' || binding == '@') {
			words = command.split("\\s+", 2);
			if (words.length != 2 || words[0].length() < 2) {
				throw new IllegalArgumentException(binding + "<name> <command> expected");
			}
			bindingName = words[0].substring(1);
			command = words[1];
		}
		TriggerScript triggerScript = null;
		if (binding == '?' || binding == '!') {
			triggerScript = triggerScripts.get(bindingName);
			if (triggerScript == null) {
				throw new IllegalArgumentException("unknown trigger: " + bindingName);
			}
		}

		command = compileVariables(command);
		ScheduledCommand scheduledCommand = new ScheduledCommand(schedule, command, tag,
				binding == '?' ? triggerScript : null, binding == '!' ? bindingName + ": " + tag : null, commandWriter, commandOptions);
		ScheduledExecution scheduledExecution = new ScheduledExecution(scheduledCommand, processorManager, variableManager);
		scheduledExecution.setContainsVariables(command.contains("!{"));
		if (options.origin != null) {
			scheduledExecution.addQueryTag("airrecorder.origin", options.origin);
		}
		if (options.versionHint != null) {
			scheduledExecution.addQueryTag("airrecorder.version.hint", options.versionHint);
		}
		executionCount++;

		if (binding == '?') {
			scheduledExecution.setUseWriter(options.triggerResult);
		}
		if (binding == '!') {
			triggerScript.registerScheduledExecution(scheduledExecution);
		}
		else if (binding == '@') {
			NamedVariableTrigger namedVariableTrigger = namedVariableTriggers.computeIfAbsent(bindingName,
					n -> new NamedVariableTrigger(n, variableManager.addVariableDataSourceNamed(n, processorManager), scheduledExecutorService, printStream));
			namedVariableTrigger.registerScheduledExecution(scheduledExecution);
			scheduledCommand.setNamedVariableTrigger(namedVariableTrigger);
		}
		else if (schedule.getInterval() < 0) {
			initialExecutions.add(scheduledExecution);
		}
		else {
			scheduledExecutions.add(scheduledExecution);
		}
	}

	/**
	 * Turns each #{query,marker,column[,voname[,ttl]]} (or #{@name[,ttl]}) and the data
	 * processors written right after it into a variable, and puts its reference !{id} in place.
	 */
	String compileVariables(String command) {
		String[] expression;
		while ((expression = Main.getBracedExpression(command, "#{", "}")) != null) {
			String[] fields = expression[1].split(",", -1);
			String query = fields[0].trim();
			String marker = "";
			String column = "";
			String voname = VariableOptions.AOS_STD;
			String ttlText = "";
			if (query.startsWith(VariableManager.NAMED_VARIABLE_PREFIX)) {
				// named variables share the source of .appendv, .importf and the triggers
				if (fields.length > 2) {
					throw new IllegalArgumentException("#{@name[,ttl]} expected: #{" + expression[1] + "}");
				}
				if (fields.length == 2) {
					ttlText = fields[1].trim();
				}
			}
			else {
				if (query.isEmpty() || fields.length > 5) {
					throw new IllegalArgumentException("#{query,marker,column[,voname[,ttl]]} expected: #{" + expression[1] + "}");
				}
				marker = fields.length > 1 ? fields[1].trim() : "";
				column = fields.length > 2 ? fields[2].trim() : "";
				if (fields.length > 3 && !fields[3].isBlank()) {
					voname = fields[3].trim();
				}
				ttlText = fields.length > 4 ? fields[4].trim() : "";
			}
			int ttl = 0;
			if (!ttlText.isEmpty()) {
				try {
					ttl = Integer.parseInt(ttlText);
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException("ttl: " + ttlText + ": not a number");
				}
			}
			if (variableManager.getVariableOptions(voname) == null) {
				throw new IllegalArgumentException("unknown variable options: " + voname);
			}
			Variable variable = variableManager.addVariable(query, marker, column, ttl, voname, processorManager);
			String rest = DataProcessorParser.parse(expression[2], variable);
			command = expression[0] + "!{" + variableManager.getVariableId(variable) + "}" + rest;
		}
		return command;
	}

	private void run() throws InterruptedException {
		housekeeping = new ScheduledThreadPoolExecutor(2);
		if (options.reportingInterval > 0) {
			housekeeping.scheduleWithFixedDelay(this::report, options.reportingInterval, options.reportingInterval, TimeUnit.SECONDS);
		}
		if (options.heartbeatInterval > 0) {
			housekeeping.scheduleAtFixedRate(this::heartbeat, options.heartbeatInterval, options.heartbeatInterval, TimeUnit.SECONDS);
		}

		long quitTime = System.currentTimeMillis() + options.quitAfter * 1000L;
		for (ScheduledExecution scheduledExecution : initialExecutions) {
			try {
				scheduledExecution.run();
			}
			catch (MaxExecutionsReachedException e) {
				// a count of 1
			}
		}
		scheduledExecutorService.submit(new TriggerExecution(scheduledExecutions, null, null, scheduledExecutorService, printStream));

		if (options.quitAfter > 0) {
			long delay = quitTime - System.currentTimeMillis();
			if (delay > 0) {
				Thread.sleep(delay);
			}
			printStream.println("Quitting after " + options.quitAfter + " s");
		}
		else {
			// done when no command, trigger or cycle has run or waited to run for two seconds
			for (int idle = 0; idle < 2; ) {
				Thread.sleep(1000);
				boolean busy = scheduledExecutorService.getActiveCount() > 0 || !scheduledExecutorService.getQueue().isEmpty();
				idle = busy ? 0 : idle + 1;
			}
			printStream.println("All commands completed");
		}
	}

	private void report() {
		String text = "Status: " + name + ": errors: " + processorManager.errorCount;
		if (writer != null) {
			text += ", log: " + writer.getOutputFilePath() + " (" + writer.getFileSize() + " characters)";
		}
		printStream.println(text);
		processorManager.checkHealth();
	}

	/**
	 * A status 0 record with the result tag airrecorder.heartbeat, to every sink.
	 */
	private void heartbeat() {
		Result result = new Result(null);
		long now = System.currentTimeMillis();
		result.setLocalBeginTime(now);
		result.setLocalEndTime(now);
		result.addResultTag("airrecorder.heartbeat", String.valueOf(++heartbeats));
		result.setData("label", options.label);
		if (writer != null) {
			writer.write(result);
		}
		if (processorOptions.zmqWriter != null) {
			processorOptions.zmqWriter.write(result);
		}
		if (processorOptions.kafkaWriter != null) {
			processorOptions.kafkaWriter.write(result);
		}
	}

	private void stop() {
		if (housekeeping != null) {
			housekeeping.shutdownNow();
		}
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
			try {
				scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				// closing anyway
			}
		}
		if (processorManager != null) {
			processorManager.shutdown();
		}
		if (writer != null) {
			writer.close();
		}
		for (Writer commandWriter : commandWriters) {
			commandWriter.close();
		}
		if (userLog != null) {
			userLog.close();
		}
	}

}
