/*
 * Fills each Result without any I/O. send stamps one instant as both local times, leaves the
 * output empty and sets status 0. sendHelp reuses send, and the remaining methods do nothing or
 * report success.
 */
package com.valrorio.aos.cli;

import com.valrorio.aos.common.Controller;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * --protocol null: talks to nothing; every command succeeds with empty output.
 */
public class NullConnector implements Connector {

	private Controller controller;

	public NullConnector(Controller controller) {
		this.controller = controller;
	}

	@Override
	public void connect() throws IOException {
	}

	@Override
	public void send(Result result) throws IOException {
		// One timestamp serves as both begin and end, so the local duration is always 0.
		long now = System.currentTimeMillis();
		result.setLocalBeginTime(now);
		result.setLocalEndTime(now);
		result.setStdout("");
		result.setStderr("");
		result.setStatus(0);
	}

	@Override
	public boolean supportsSendAsync() {
		return false;
	}

	@Override
	public CompletableFuture<Result> sendAsync(Result result) {
		throw new RuntimeException("unsupported");
	}

	@Override
	public void sendHelp(Result result) throws IOException {
		send(result);
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void telnetShell(boolean enabled) throws IOException {
	}

	@Override
	public int isAvailable() {
		// Always reports usable, so ProcessorDefault's --probe-connection check never turns a
		// query into a connection-lost result.
		return 0;
	}

}
