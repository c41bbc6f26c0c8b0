/*
 * Runs one command on a processor borrowed from ProcessorManager and records failures in the
 * manager's errorCount. When the variables flag is set through setContainsVariables before run,
 * the command is first expanded into every combination of the values of the variables it
 * references, and each resulting command is executed in order. Expansion repeatedly replaces the
 * first !{n} placeholder with each value of the variable n looked up in VariableManager, until no
 * placeholder remains. The result field is overwritten by each execution, so getResult returns
 * only the last one.
 */
package com.valrorio.airrecorder;

import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunCommand implements Runnable {
	
	private static final Logger logger = LoggerFactory.getLogger(RunCommand.class);
	
	private String command;
	private ProcessorManager processorManager;
	private boolean containsVariables;
	private Result result;
	
	public RunCommand(String command, ProcessorManager processorManager) {
		this.command = command;
		this.processorManager = processorManager;
	}
	
	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getCommand() {
		return this.command;
	}
	
	public void setContainsVariables(boolean containsVariables) {
		this.containsVariables = containsVariables;
	}
	
	public boolean isContainsVariables() {
		return this.containsVariables;
	}
	
	public Result getResult() {
		return this.result;
	}

	@Override
	public void run() {
		
		// When no processor is available, nothing runs and no error is counted.
		Processor processor = processorManager.getProcessor();
		
		// if no processor is available then quit.
		if (processor == null) {
			return;
		}
		
		// if the command contains variables, expand it and run every resulting command
		if (isContainsVariables()) {
			
			logger.debug("Command: " + getCommand() + " contains variables");
			
			List<String> commandsToRun = expandVariables(getCommand());
			
			for (String commandToRun : commandsToRun) {
				
				executeCommand(processor, commandToRun);
			}
			
		}
		else {
			
			executeCommand(processor, getCommand());
		}
	}

	private void executeCommand(Processor processor,
			String commandToRun) {

		// A result carrying a throwable or a negative status counts as one error, and so does any
		// exception thrown by process.
		Query query = new Query(commandToRun);
		try {

			result = processor.process(query);
			Throwable throwable = result.getThrowable();
			int status = result.getStatus();
			if (throwable != null || status < 0) {
				// increment error count in the processorManager
				processorManager.errorCount++;
			}
		} catch (Throwable t) {
			logger.error("Executing command [{}] failed utterly. Cause: {}", query.getCommand(), t.getMessage());
			processorManager.errorCount++;
		}			
	}

	/**
	 * Each pass expands one placeholder per command, so "a !{1} !{2}" with variable 1 = [x, y] and
	 * variable 2 = [p, q] becomes "a x !{2}", "a y !{2}" on pass one, then four commands on pass
	 * two, and pass three finds none and stops.
	 */
	private List<String> expandVariables(String commandWithVariables) {
		
		// variables are denoted by !{y} where y is a number

		List<String> current = new LinkedList<String>();
		current.add(commandWithVariables);
		
		// keep processing till all commands are atomic - i.e. no variables are present
		int replacements;
		do {
			
			replacements = 0;
			List<String> processed = new LinkedList<String>();
			
			// now process all commmands in current
			for (String currentCommand : current) {
			
				logger.debug("processing command: [{}]", currentCommand);

				// if there are no variables then this is the list that will be processed
				
				boolean containsVariable = currentCommand.matches(".*\\!\\{[0-9]+\\}.*");
				logger.debug("variable found: {}", containsVariable);

				if (!containsVariable) {
					processed.add(currentCommand);
				} else {
					
					// When expansion fails, it returns an empty list, so the command is dropped
					// rather than kept.
					List<String> newCommands = expandCommandWithVariable(currentCommand);
					processed.addAll(newCommands);
					replacements++;

				}// else - contains variables
			}// for - loop for all commands
			
			current = processed;
			
		} while (replacements > 0);

		return current;
	}

	private List<String> expandCommandWithVariable(String currentCommand) {

		List<String> expandedCommands = new LinkedList<String>();

		// The first "!{" is used even if the regex matched a later one; if digits don't follow it,
		// parsing fails and the command expands to nothing.
		int start = currentCommand.indexOf("!{");
		int end = currentCommand.indexOf("}", start+2);
		int len = currentCommand.length();
		
		if (start == -1) {
			logger.error("Cannot find !{<variable>}");
			return expandedCommands;
		}
		
		int variableIndex = -1;
		try {
			variableIndex = Integer.parseInt(currentCommand.substring(start+2, end));
		} catch (NumberFormatException e) {
			logger.error("Cannot parse !{<variable>}: [{}]", currentCommand.substring(start+2, end));
			return expandedCommands;
		}
		
		if (variableIndex == -1) {
			logger.error("Cannot parse !{<variable>}");
			return expandedCommands;
		}
		
		logger.debug("parsed variable index: {}", variableIndex);
		
		Variable variable = VariableManager.getVariableById(variableIndex);
		if (variable == null) {
			logger.error("Cannot find variable: {}", variableIndex);
			return expandedCommands;
		}
		
		// A variable with no values also drops the command.
		List<String> values = variable.getValues();
		for (String value : values) {
			
			logger.debug("Processing value: [{}]", value);

			// For "ping !{3} -c1", start is 5 and end is 8, so value "host" gives "ping " + "host"
			// + " -c1"; the length check skips the tail when the placeholder ends the string.
			String newCurrentCommand = currentCommand.substring(0, start);
			newCurrentCommand = newCurrentCommand +  value;
			if (len > end+1) {
				newCurrentCommand = newCurrentCommand + currentCommand.substring(end+1);
			}
			expandedCommands.add(newCurrentCommand);
			logger.debug("generating new command: [{}]", newCurrentCommand);
		}

		return expandedCommands;
	}
}
