/*
 * Holds one command with its tags, free-form data and follow-up answers. Connectors read the
 * command, subqueries and execution settings. Processors read the "label" and "result-tags" data.
 * toString renders the command and tags as a query Message.
 */
package com.valrorio.aos.cli;

import com.valrorio.aos.common.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A command to send to a device, with its tags, data, follow-up answers and execution duration.
 */
public class Query {

	private String					command;
	/**
	 * Insertion order is kept, so toString emits QueryTag entries in the order they were added.
	 */
	private Map<String, String>		tags = new LinkedHashMap<>();
	private Map<String, Object>		data = new HashMap<>();
	/**
	 * Sent in list order after the command; each waits for its own prompt before its command is
	 * typed.
	 */
	private List<SubQuery>			subQueries = new ArrayList<>();
	private int						executionDuration;
	/**
	 * When null, AbstractConnector sends Ctrl-C.
	 */
	private String					executionStopSequence;

	public Query(String command) {
		this.command = command;
	}

	public Query(String command, Map<String, String> tags) {
		this.command = command;
		if (tags != null) {
			// The entries are copied, so later changes to the caller's map do not reach the query;
			// a null map leaves no tags.
			this.tags.putAll(tags);
		}
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void addTag(String name, String value) {
		tags.put(name, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public List<SubQuery> getSubQueries() {
		return subQueries;
	}

	public void addSubQuery(SubQuery subQuery) {
		subQueries.add(subQuery);
	}

	/** Seconds the command runs before the stop sequence is sent; 0 reads to the prompt. */
	public int getExecutionDuration() {
		return executionDuration;
	}

	public void setExecutionDuration(int executionDuration) {
		this.executionDuration = executionDuration;
	}

	public String getExecutionStopSequence() {
		return executionStopSequence;
	}

	public void setExecutionStopSequence(String executionStopSequence) {
		this.executionStopSequence = executionStopSequence;
	}

	@Override
	public String toString() {
		Message message = new Message(Message.MESSAGE_TYPE_QUERY);
		message.addTag("Command", command);
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			message.addTag("QueryTag", tag.getKey() + "=" + tag.getValue());
		}
		return message.toString();
	}

}
