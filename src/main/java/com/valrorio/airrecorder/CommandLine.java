/*
 * Holds a command string and its interval; the String constructor parses the interval and throws
 * NumberFormatException on non-numeric text.
 */
package com.valrorio.airrecorder;

public class CommandLine {
	public int interval;
	public String command;
	
	public CommandLine(String interval, String command) {
		this.interval = Integer.parseInt(interval);
		this.command = command;
	}
	
	public CommandLine(int interval, String command) {
		this.interval = interval;
		this.command = command;
	}
}
