package com.valrorio.airrecorder;

import com.valrorio.aos.common.Writer;

/**
 * Internal representation of a command schedule entry.
 *
 */
public class ScheduledCommand {

	private ExecutionSchedule schedule;
	private String command;
	private String tag;
	/**
	 * The constructor does not enforce that exactly one of schedule and triggerScript is set;
	 * callers keep that rule.
	 */
	private TriggerScript triggerScript;
	private String triggerReference;
	private Writer writer;
	private String options;
	/**
	 * Neither this nor rvariableSync is a constructor argument; both stay null until their setters
	 * are called.
	 */
	private NamedVariableTrigger namedVariableTrigger;
	private RVariableSync rvariableSync;

	/**
	 * a class to hold a scheduled execution entry.
	 *
	 * @param schedule (ExecutionSchedule) that defines the interval and count
	 * 		to execute the command or null if trigger script
	 * @param command (String) to execute
	 * @param tag (String) logging/erroring tag associated with this scheduled execution
	 * @param triggerScript (TriggerScript) associated with this command. The
	 *        trigger script will be executed prior to the command and based on the
	 *        outcome of the trigger script will decide to execute the command
	 * @param triggerReference (String) script name: tag that is just for logging/erroring
	 *        of a referenced trigger script.
	 * @param writer (Writer) that will handle the output of the command execution
	 * @param options (String) for the controller of how to process the various processors.
	 */
	public ScheduledCommand (ExecutionSchedule schedule, String command, String tag, TriggerScript triggerScript, String triggerReference, Writer writer, String options) {
		// Every argument is stored as given, with no null checks.
		this.schedule = schedule;
		this.command = command;
		this.tag = tag;
		this.triggerScript = triggerScript;
		this.triggerReference = triggerReference;
		this.writer = writer;
		this.options = options;
	}

	/**
	 * get a reference to the execution schedule. This may be null if there is
	 * a trigger script for this scheduled execution.
	 *
	 * @return (ExecutionSchedule) for the schedule
	 */
	public ExecutionSchedule getSchedule () {
		return schedule;
	}

	/**
	 * get a reference to the command string.
	 *
	 * @return (String) command string
	 */
	public String getCommand () {
		return command;
	}

	/**
	 * set the command associated with this scheduled entry.
	 *
	 * @param command (String) command text
	 */
	public void setCommand (String command) {
		// The command is the only constructor value with a setter, so it can change after the
		// entry is built; readers must fetch it each time rather than cache it.
		this.command = command;
	}

	/**
	 * get the associated logging tag.
	 *
	 * @return (String) of the scheduled entries logging/error tag
	 */
	public String getTag () {
		return tag;
	}

	/**
	 * get the associated trigger script.
	 *
	 * @return (TriggerScript) if this entry has a trigger script or null
	 * 		if this is an entry based on a time schedule.
	 */
	public TriggerScript getTriggerScript () {
		return triggerScript;
	}

	/**
	 * get the associated trigger script reference name.
	 *
	 * @return (String) name:tag of the trigger script associated with this
	 * 		entry or null if triggered based on time schedule.
	 */
	public String getTriggerReference () {
		return triggerReference;
	}

	/**
	 * get the scheduled entries output writer.
	 *
	 * @return (Writer) for the entry
	 */
	public Writer getWriter() {
		return writer;
	}

	/**
	 * get the associated user options for formatting/tagging the output.
	 *
	 * @return (String) options about the output from this entry
	 */
	public String getOptions() {
		return options;
	}

	/**
	 * get the named variable trigger associated with this entry.
	 *
	 * @return (NamedVariableTrigger) associated with this entry or null if this
	 * 		entry is not a named variable trigger.
	 */
	public NamedVariableTrigger getNamedVariableTrigger () {
		return namedVariableTrigger;
	}

	/**
	 * set the named variable trigger associated with this entry.
	 *
	 * @param namedVariableTrigger (NamedVariableTrigger) for this entry
	 */
	public void setNamedVariableTrigger (NamedVariableTrigger namedVariableTrigger) {
		this.namedVariableTrigger = namedVariableTrigger;
	}

	/**
	 * get the replicated variable sync job associated with this entry.
	 *
	 * @return (RVariableSync) associated with the entry or null if this entry
	 * 		does not replicate a variable
	 */
	public RVariableSync getRVariableSync () {
		return rvariableSync;
	}

	/**
	 * set the replicated variable sync job associated with this entry.
	 *
	 * @param rvariableSync (RVariableSync) for this entry
	 */
	public void setRVariableSync (RVariableSync rvariableSync) {
		this.rvariableSync = rvariableSync;
	}
}
