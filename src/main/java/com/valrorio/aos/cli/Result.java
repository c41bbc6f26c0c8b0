/*
 * Holds the outcome of one Query (status, captured output, local and remote timestamps, result
 * tags and loose data) and renders the same fields two ways. toJSON writes a single JSON object
 * after a caller-supplied prefix, and toString builds a fresh Message of the result type with tags
 * and sections. Both read the current field values, so every setter must run before either
 * rendering is taken. Result tags keep their insertion order in both outputs.
 */
package com.valrorio.aos.cli;

import com.valrorio.aos.common.JSONHelper;
import com.valrorio.aos.common.Message;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a Query: status (negative on failure), output, times and result tags. toString()
 * is the log record that MessageReader reads back.
 */
public class Result extends Message {

	/**
	 * May be null; both renderers check it before reading the command and query tags.
	 */
	private Query					query;
	private int						status;
	/**
	 * Starts as an empty string so that a result whose output was never set still renders text.
	 * toString also maps a later null to "", while toJSON hands it to jsonQuote unchanged.
	 */
	private String					stdout = "";
	private String					stderr = "";
	private Throwable				throwable;
	private long					localBeginTime;
	private long					localEndTime;
	private long					remoteBeginTime;
	private long					remoteEndTime;
	private String					remoteRawTime;
	private String					contentType;
	/**
	 * Insertion-ordered, so tags render in the order they were added. Adding an existing name
	 * replaces its value but keeps its first position.
	 */
	private Map<String, String>		resultTags = new LinkedHashMap<>();
	/**
	 * Of these entries, toJSON reads only "source" and "label", through their toString. toString
	 * never reads this map.
	 */
	private Map<String, Object>		data = new HashMap<>();

	public Result(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStdout() {
		return stdout;
	}

	public void setStdout(String stdout) {
		this.stdout = stdout;
	}

	public String getStderr() {
		return stderr;
	}

	public void setStderr(String stderr) {
		this.stderr = stderr;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public long getLocalBeginTime() {
		return localBeginTime;
	}

	public void setLocalBeginTime(long localBeginTime) {
		this.localBeginTime = localBeginTime;
	}

	public long getLocalEndTime() {
		return localEndTime;
	}

	public void setLocalEndTime(long localEndTime) {
		this.localEndTime = localEndTime;
	}

	public long getRemoteBeginTime() {
		return remoteBeginTime;
	}

	public void setRemoteBeginTime(long remoteBeginTime) {
		this.remoteBeginTime = remoteBeginTime;
	}

	public long getRemoteEndTime() {
		return remoteEndTime;
	}

	public void setRemoteEndTime(long remoteEndTime) {
		this.remoteEndTime = remoteEndTime;
	}

	public String getRemoteRawTime() {
		return remoteRawTime;
	}

	public void setRemoteRawTime(String remoteRawTime) {
		this.remoteRawTime = remoteRawTime;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Map<String, String> getResultTags() {
		return resultTags;
	}

	public void addResultTag(String name, String value) {
		resultTags.put(name, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	/**
	 * The prefix followed by one JSON object of the result. The data "source" wins over the
	 * argument.
	 */
	public String toJSON(String source, String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append('{');
		Object dataSource = data.get("source");
		// For example, source "cli" with data source "probe" writes "probe".
		JSONHelper.addKVP(sb, "source", JSONHelper.jsonQuote(dataSource != null ? dataSource.toString() : source), true);
		if (data.get("label") != null) {
			JSONHelper.addKVP(sb, "label", JSONHelper.jsonQuote(data.get("label").toString()), true);
		}
		JSONHelper.addKVP(sb, "command", JSONHelper.jsonQuote(query != null ? query.getCommand() : null), true);
		if (query != null) {
			JSONHelper.addKVP(sb, "queryTags", mapToJSON(query.getTags()), true);
		}
		JSONHelper.addKVP(sb, "status", String.valueOf(status), true);
		JSONHelper.addKVP(sb, "localBeginTime", String.valueOf(localBeginTime), true);
		JSONHelper.addKVP(sb, "localEndTime", String.valueOf(localEndTime), true);
		JSONHelper.addKVP(sb, "remoteBeginTime", String.valueOf(remoteBeginTime), true);
		JSONHelper.addKVP(sb, "remoteEndTime", String.valueOf(remoteEndTime), true);
		if (remoteRawTime != null) {
			JSONHelper.addKVP(sb, "remoteRawTime", JSONHelper.jsonQuote(remoteRawTime), true);
		}
		JSONHelper.addKVP(sb, "resultTags", mapToJSON(resultTags), true);
		if (throwable != null) {
			// String.valueOf turns a null message into the text "null" rather than passing null to
			// jsonQuote.
			JSONHelper.addKVP(sb, "error", JSONHelper.jsonQuote(String.valueOf(throwable.getMessage())), true);
		}
		JSONHelper.addKVP(sb, "stdout", JSONHelper.jsonQuote(stdout), true);
		// The last argument is false only for the final pair, as in mapToJSON. This marks the pair
		// that closes the object, so stderr must stay the last field written.
		JSONHelper.addKVP(sb, "stderr", JSONHelper.jsonQuote(stderr), false);
		sb.append('}');
		return sb.toString();
	}

	private static String mapToJSON(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("{");
		// Counting from 1 makes the comparison with size false exactly on the final entry. For
		// example, three entries give true, true, false, and an empty map yields "{}".
		int i = 1;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			JSONHelper.addKVP(sb, entry.getKey(), JSONHelper.jsonQuote(entry.getValue()), i++ != map.size());
		}
		return sb.append('}').toString();
	}

	/**
	 * The log record, built afresh on each call since Message appends its end marker every time.
	 */
	@Override
	public String toString() {
		Message message = new Message(MESSAGE_TYPE_RESULT);
		if (query != null) {
			message.addTag("Command", query.getCommand());
			for (Map.Entry<String, String> tag : query.getTags().entrySet()) {
				// Each query tag becomes its own repeated QueryTag entry in key=value form. For
				// example, tag region with value eu gives region=eu.
				message.addTag("QueryTag", tag.getKey() + "=" + tag.getValue());
			}
		}
		message.addTag("Status", String.valueOf(status));
		message.addTag("LocalBeginTime", String.valueOf(localBeginTime));
		message.addTag("LocalEndTime", String.valueOf(localEndTime));
		message.addTag("RemoteBeginTime", String.valueOf(remoteBeginTime));
		message.addTag("RemoteEndTime", String.valueOf(remoteEndTime));
		if (remoteRawTime != null) {
			message.addTag("RemoteRawTime", remoteRawTime);
		}
		for (Map.Entry<String, String> tag : resultTags.entrySet()) {
			// Same key=value form as query tags, under the repeated name ResultTag.
			message.addTag("ResultTag", tag.getKey() + "=" + tag.getValue());
		}
		// Both output sections are always written, even when empty, so the record has a fixed
		// shape.
		message.addSection("Stdout", stdout != null ? stdout : "");
		message.addSection("Stderr", stderr != null ? stderr : "");
		if (throwable != null) {
			// Added only when a throwable is set, after both output sections.
			message.addSection("Cause", String.valueOf(throwable.getMessage()));
		}
		return message.toString();
	}

}
