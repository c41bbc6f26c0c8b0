package com.valrorio.aos.cli;

import com.valrorio.aos.common.Message;

/**
 * An answer the connector sends when the device asks a question during a command (such as a
 * yes/no confirmation).
 */
public class SubQuery {

	/** Text the question ends with; null for any output that is not the prompt. */
	private String		prompt;
	private String		command;
	private int			timeout;

	public SubQuery(String prompt, String command, int timeout) {
		this.prompt = prompt;
		this.command = command;
		this.timeout = timeout;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getCommand() {
		return command;
	}

	/** Seconds to wait for the question. */
	public int getTimeout() {
		return timeout;
	}

	@Override
	public String toString() {
		Message message = new Message(Message.MESSAGE_TYPE_SUB_QUERY);
		message.addTag("Prompt", String.valueOf(prompt));
		message.addTag("Command", command);
		return message.toString();
	}

}
