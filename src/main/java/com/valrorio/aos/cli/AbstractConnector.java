package com.valrorio.aos.cli;

import com.valrorio.aos.common.Controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the CLI connectors (ssh, telnet, Central RCS). The subclass brings up the transport and
 * logs in (doConnect) and reads the device (readCommandResponse); this class learns the prompt,
 * enters enable mode, turns paging off, applies the platform modes of the controller flags and
 * runs commands. All device I/O goes through sendCommand and readCommandResponse.
 *
 * Device commands sent during setup (none means the flag sends nothing):
 * enable mode: "enable", then the enable password at "Password:";
 * paging: "no paging" (default), "no page" (--asw, --acx), "screen-length disable" (--comware, --msr);
 * --asw-edomtset: "edomtset"; --asw-diaglevel-support: "diag-level support";
 * --acx-shell: "start-shell"; --comware-system-view: "system-view"; --comware-probe: "probe";
 * --comware-hide: "_hide"; user arubasupportadmin: "support", then the password at "Password:";
 * --instant-support-mode: the command of the SupportModeContextProvider.
 */
public abstract class AbstractConnector implements Connector {

	private static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);

	/** Milliseconds of quiet that end the output when no prompt is known yet. */
	private static final long PROMPT_READ_TIME = 1000;
	/** Sent when a command with an execution duration has run its time (Ctrl-C). */
	private static final String DEFAULT_STOP_SEQUENCE = "\u0003";

	public static class ConnectorOptions {
		/** Milliseconds to wait after the stop prompt for more output (MINA only). */
		public long delayStopPrompt;
	}

	protected Controller controller;
	protected OutputStream stdin;
	protected InputStream stdout;
	protected InputStream stderr;
	/** The device prompt learned at setup. */
	protected String prompt;

	protected ConnectorOptions connectorOptions = new ConnectorOptions();

	protected abstract void doConnect() throws IOException;

	protected abstract void doDisconnect();

	/**
	 * Reads until the stop prompt ends the output (it is cut off), or for the timeout (ms) when it
	 * is null. Returns the characters read, or -11 on timeout, -12 on EOF, -13 when closed. After
	 * executionDuration ms (when above 0) the stop sequence is written once.
	 */
	protected abstract int readCommandResponse(String stopPrompt, long timeout, StringBuilder stdoutBuffer, StringBuilder stderrBuffer, long executionDuration, ConnectorOptions connectorOptions, String executionStopSequence) throws IOException;

	@Override
	public void connect() throws IOException {
		doConnect();
		// a failed setup, such as a refused enable password, releases the connection
		try {
			setupProcessor();
		}
		catch (IOException | RuntimeException e) {
			doDisconnect();
			throw e;
		}
	}

	@Override
	public void disconnect() {
		doDisconnect();
	}

	protected void setupProcessor() throws IOException {
		learnPrompt();

		if (controller.getEnablePassword() != null) {
			pingPong("enable", "Password:", controller.getTimeout());
			sendCommand(controller.getEnablePassword(), true);
			learnPrompt();
			if (!prompt.trim().endsWith("#")) {
				throw new IOException("Enable mode failed.");
			}
		}

		if (controller.isFlag(Controller.FLAG_SUPPORT_MODE)) {
			pingPong("support", "Password:", controller.getTimeout());
			sendCommand(controller.getPassword(), true);
			learnPrompt();
		}
		if (controller.isFlag(Controller.FLAG_INSTANT_SUPPORT_MODE) && controller.getSupportModeContextProvider() != null) {
			setupCommand(controller.getSupportModeContextProvider().getSupportModeCommand(controller));
		}

		if (controller.isFlag(Controller.FLAG_ARUBA_SWITCH | Controller.FLAG_ARUBA_OSCX)) {
			setupCommand("no page");
		} else if (controller.isFlag(Controller.FLAG_COMWARE | Controller.FLAG_MSR)) {
			setupCommand("screen-length disable");
		} else {
			setupCommand("no paging");
		}
		if (controller.isFlag(Controller.FLAG_ASW_EDOMTSET)) {
			setupCommand("edomtset");
		}
		if (controller.isFlag(Controller.FLAG_ASW_DIAGLEVEL_SUPPORT)) {
			setupCommand("diag-level support");
		}
		if (controller.isFlag(Controller.FLAG_COMWARE_SYSTEM_VIEW)) {
			setupCommand("system-view");
		}
		if (controller.isFlag(Controller.FLAG_COMWARE_PROBE)) {
			setupCommand("probe");
		}
		if (controller.isFlag(Controller.FLAG_COMWARE_HIDE)) {
			setupCommand("_hide");
		}
		if (controller.isFlag(Controller.FLAG_ARUBA_OSCX_SHELL)) {
			setupCommand("start-shell");
		}
		// a mode command may have changed the prompt
		learnPrompt();
	}

	/**
	 * Sends an empty line and takes the last output line as the prompt.
	 */
	private void learnPrompt() throws IOException {
		StringBuilder out = new StringBuilder();
		sendCommand("", false);
		int rc = readCommandResponse(null, PROMPT_READ_TIME, out, new StringBuilder(), 0, connectorOptions, null);
		if (rc < 0 && rc != -11) {
			throw new IOException("No prompt, status: " + rc);
		}
		String text = out.toString();
		String last = text.substring(text.lastIndexOf('\n') + 1).replace("\r", "");
		if (last.trim().isEmpty()) {
			throw new IOException("No prompt seen.");
		}
		prompt = last;
		logger.debug("prompt: [{}]", prompt);
	}

	private void setupCommand(String command) throws IOException {
		StringBuilder out = new StringBuilder();
		sendCommand(command, false);
		int rc = readCommandResponse(prompt, controller.getTimeout() * 1000L, out, new StringBuilder(), 0, connectorOptions, null);
		if (rc < 0) {
			throw new IOException("Setup command failed: " + command + ", status: " + rc);
		}
	}

	/**
	 * Sends the command and waits for the expected prompt at the end of the output.
	 */
	protected int pingPong(String command, String expectedPrompt, int timeoutSeconds) throws IOException {
		StringBuilder out = new StringBuilder();
		sendCommand(command, false);
		int rc = readCommandResponse(expectedPrompt, timeoutSeconds * 1000L, out, new StringBuilder(), 0, connectorOptions, null);
		if (rc < 0) {
			throw new IOException("No \"" + expectedPrompt + "\" after: " + command + ", status: " + rc);
		}
		return rc;
	}

	/**
	 * Types the command and the line ending: CR with FLAG_COMMAND_ADD_CR, else LF.
	 */
	protected void sendCommand(String command, boolean hideCommand) throws IOException {
		logger.debug("sending command: {}", hideCommand ? "(hidden)" : command);
		String eol = controller.isFlag(Controller.FLAG_COMMAND_ADD_CR) ? "\r" : "\n";
		stdin.write((command + eol).getBytes(StandardCharsets.UTF_8));
		stdin.flush();
	}

	@Override
	public synchronized void send(Result result) throws IOException {
		Query query = result.getQuery();
		StringBuilder out = new StringBuilder();
		StringBuilder err = new StringBuilder();

		result.setLocalBeginTime(System.currentTimeMillis());
		sendCommand(query.getCommand(), false);
		for (SubQuery subQuery : query.getSubQueries()) {
			readCommandResponse(subQuery.getPrompt(), subQuery.getTimeout() * 1000L, out, err, 0, connectorOptions, null);
			sendCommand(subQuery.getCommand(), false);
		}
		String stopSequence = query.getExecutionStopSequence() != null ? query.getExecutionStopSequence() : DEFAULT_STOP_SEQUENCE;
		int rc = readCommandResponse(prompt, controller.getTimeout() * 1000L, out, err, query.getExecutionDuration() * 1000L, connectorOptions, stopSequence);
		result.setLocalEndTime(System.currentTimeMillis());

		result.setStatus(rc);
		result.setStdout(stripEcho(out.toString(), query.getCommand()));
		result.setStderr(err.toString());
	}

	/**
	 * Drops the echoed command line at the start of the output.
	 */
	private static String stripEcho(String output, String command) {
		int eol = output.indexOf('\n');
		if (eol >= 0 && output.substring(0, eol).trim().endsWith(command.trim())) {
			return output.substring(eol + 1);
		}
		return output;
	}

	/**
	 * Types the command followed by "?" (no line ending) and keeps what the device lists.
	 */
	@Override
	public synchronized void sendHelp(Result result) throws IOException {
		String command = result.getQuery().getCommand();
		String line = command.isEmpty() ? "?" : command + " ?";
		StringBuilder out = new StringBuilder();
		StringBuilder err = new StringBuilder();
		result.setLocalBeginTime(System.currentTimeMillis());
		stdin.write(line.getBytes(StandardCharsets.UTF_8));
		stdin.flush();
		int rc = readCommandResponse(null, PROMPT_READ_TIME, out, err, 0, connectorOptions, null);
		result.setLocalEndTime(System.currentTimeMillis());
		result.setStatus(rc == -11 ? out.length() : rc);
		result.setStdout(stripEcho(out.toString(), line));
		result.setStderr(err.toString());
	}

	/**
	 * 0 when an empty line brings the prompt back, else -1.
	 */
	@Override
	public synchronized int isAvailable() {
		try {
			sendCommand("", false);
			int rc = readCommandResponse(prompt, controller.getTimeout() * 1000L, new StringBuilder(), new StringBuilder(), 0, connectorOptions, null);
			return rc >= 0 ? 0 : -1;
		}
		catch (IOException | RuntimeException e) {
			return -1;
		}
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
	public void telnetShell(boolean enabled) throws IOException {
		throw new IOException("unsupported");
	}

}
