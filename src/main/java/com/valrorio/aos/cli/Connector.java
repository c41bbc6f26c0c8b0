package com.valrorio.aos.cli;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * A connection to a device or service that runs the command of a Result and fills it in.
 */
public interface Connector {

	void connect() throws IOException;

	/** Runs the command synchronously and fills the Result (times, status, output, tags). */
	void send(Result result) throws IOException;

	boolean supportsSendAsync();

	CompletableFuture<Result> sendAsync(Result result);

	/** Sends the command with a help request ("?") and stores what the device lists. */
	void sendHelp(Result result) throws IOException;

	void disconnect();

	void telnetShell(boolean enabled) throws IOException;

	/** 0 when usable, -1 when not. */
	int isAvailable();

}
