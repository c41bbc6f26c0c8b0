/*
 * Runs command sessions against a controller over telnet, using the Commons Net TelnetClient only
 * to open the connection and then reading and writing the raw SocketChannel behind it. doConnect
 * installs a socket factory whose sockets carry a channel, so after connect the client subclass
 * can make the channel non-blocking and register it for reads on its own selector. doConnect
 * drives the login steps chosen by the controller flags through helpers built on
 * readCommandResponse, and disconnects if any step fails. readCommandResponse reports -11 for a
 * timeout, -12 for end of stream and -13 for a closed connection.
 */
package com.valrorio.aos.cli.telnet;

import com.valrorio.aos.cli.AbstractConnector;
import com.valrorio.aos.common.Controller;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

import org.apache.commons.net.DefaultSocketFactory;
import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelnetConnector extends AbstractConnector {

	private static final Logger	logger					= LoggerFactory.getLogger(TelnetConnector.class);

	/**
	 * Length in milliseconds of each select wait, so the timeout, the interrupt and the connection
	 * state are checked about once a second even when no data arrives.
	 */
	protected static final long	SELECT_TIMEOUT			= 1 * 1000L;

	private static final String	PROMPT_TELNET_PASSWORD	= "Password: ";

	/**
	 * Set by doConnect: the channel and read key come from the client after connect and are shared
	 * by the read loop and the output stream.
	 */
	private SocketChannelTelnetClient	telnetConnection;
	private SocketChannel				telnetSocketChannel;
	private SelectionKey				telnetSelectionKeyRead;

	public TelnetConnector(Controller controller) {

		this.controller = controller;

	}

	@Override
	protected void doConnect() throws IOException {

		logger.debug("attempting to connect to controller: {} with username: {}", controller.getHostname(), controller.getUsername());

		// create client with custom socket factory
		telnetConnection = new SocketChannelTelnetClient();
		// Must be set before connect so the client's socket comes from a SocketChannel; a plain
		// socket has no channel for getSocketChannel to return.
		telnetConnection.setSocketFactory(new SocketChannelSocketFactory());

		// With the client's reader thread off, incoming bytes stay on the channel for
		// readCommandResponse to read.
		telnetConnection.setReaderThread(false);

		// connect to the controller
		telnetConnection.connect(controller.getHostname(), controller.getPort());

		telnetSocketChannel = telnetConnection.getSocketChannel();
		telnetSelectionKeyRead = telnetConnection.getSelectionKeyRead();

		logger.debug("connected to controller: {}", controller.getHostname());

		// Command bytes are written straight to the non-blocking channel.
		stdin = new SocketChannelOutputStream();

		// all output is read directly from the socket channel
		stdout = null;
		stderr = null;

		try {
			// AP login waits for text containing "word" and sends the password ended by a carriage
			// return, or sends an empty command when there is no password, then returns without
			// the username steps below.
			if (controller.isFlag(Controller.FLAG_AP)) {

				logger.debug("connected to AP");

				String apPassword = controller.getPassword();
				if ((apPassword != null) && (apPassword.length() > 0)) {
					waitForPrompt("password", "word");
					sendCommand(controller.getPassword() + "\r", true);
				}
				else {
					sendCommand("", false);
				}

				return;

			}

			// Instant:
			if (controller.isFlag(Controller.FLAG_INSTANT)) {
				// Instant controllers first wait for text containing "ser", then go through the
				// common username and password exchange below.
				waitForPrompt("username", "ser");
			}

			// Aruba switch:
			if (controller.isFlag(Controller.FLAG_ARUBA_SWITCH)) {
				// getPassword must be non-null here; an empty password skips login entirely.
				if (controller.getPassword().length() > 0) {

					// authenticate
					pingPong(controller.getUsername(), PROMPT_TELNET_PASSWORD, controller.getTimeout());
					sendPassword();

				}
				else {
					// bypass authentication
					logger.debug("asw: bypassing authentication");
				}
			}
			else {
				// authenticate
				sendUsername();
				sendPassword();
			}
		}
		catch (IOException | RuntimeException e) {
			// a failed login releases the socket and the selector
			doDisconnect();
			// The same exception reaches the caller after cleanup.
			throw e;
		}

		logger.debug("username: {} authenticated successfully", controller.getUsername());
	}

	/**
	 * Polls the selector in one-second slices, appending each chunk read to stdoutBuffer, until
	 * the buffer ends with stopPrompt, the timeout in milliseconds passes, the stream ends or the
	 * client disconnects. With a null stopPrompt only the three negative outcomes can end the
	 * loop. On success the prompt is cut off and the combined length of both buffers is returned;
	 * stderrBuffer is never written here.
	 */
	@Override
	protected int readCommandResponse(String stopPrompt, long timeout, StringBuilder stdoutBuffer, StringBuilder stderrBuffer, long executionDuration, ConnectorOptions connectorOptions,
			String executionStopSequence) throws IOException {

		// Each read takes up to 8192 bytes, decoded chunk by chunk with the platform default
		// charset.
		byte buffer[] = new byte[8192];
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

		long startTime = System.currentTimeMillis();
		long timeoutDeadline = startTime + timeout;
		long executionDeadline = startTime + executionDuration; // compute in
																// startTime
																// relative

		logger.debug("starting to read from controller: {}", controller.getHostname());

		Selector telnetReadSelector = telnetSelectionKeyRead.selector();
		while (true) {
			logger.debug("waiting for data");
			telnetReadSelector.select(SELECT_TIMEOUT);
			Set<SelectionKey> selectedKeys = telnetReadSelector.selectedKeys();

			for (SelectionKey selectedKey : selectedKeys) {
				if (selectedKey.isReadable()) {

					// Each read fills the array from index 0, matching the offset used to decode
					// it.
					byteBuffer.clear();
					int len = telnetSocketChannel.read(byteBuffer);
					if (len == -1) {
						// connection eof
						logger.debug("connection eof");
						return -12;
					}
					else if (len > 0) {
						stdoutBuffer.append(new String(buffer, 0, len));
						logger.debug("read [{}] from stdout", new String(buffer, 0, len));
					}
				}
			}

			// keep reading?
			long now = System.currentTimeMillis();
			// The deadline is checked after appending, so data from the last slice stays in
			// stdoutBuffer even though -11 is returned.
			if (now > timeoutDeadline) {
				logger.debug("read timeout exceeded");
				return -11;
			}
			// interrupt?
			if (executionDuration > 0 && now > executionDeadline) {
				logger.debug("sending interrupt");
				// Once executionDuration milliseconds have passed, each char goes out as its low
				// byte through write(int); zeroing executionDuration below makes the sequence go
				// out only once.
				for (char c : executionStopSequence.toCharArray()) {
					stdin.write(c);
				}
				stdin.flush();
				executionDuration = 0;
			}
			// connection closed?
			if (!telnetConnection.isConnected()) {
				logger.debug("connection closed");
				return -13;
			}
			if (stopPrompt != null) {
				int stdoutLength = stdoutBuffer.length();
				int stopPromptLength = stopPrompt.length();

				// stop prompt at the end
				if (stdoutLength >= stopPromptLength) {

					// Example: with stopPrompt "Password: " (10 chars) and a buffer ending in
					// "\r\nPassword: ", the last 10 chars match, the buffer is cut by 10 and the
					// loop returns.
					String tail = stdoutBuffer.substring(stdoutLength - stopPromptLength);
					if (tail.equals(stopPrompt)) {
						logger.debug("stop prompt seen: {}", stopPrompt);
						// cut the prompt from the end
						stdoutBuffer.setLength(stdoutLength - stopPromptLength);

					}
					else if (controller.isFlag(Controller.FLAG_INSTANT)) {
						// instant specific check
						// sometimes there is an extra empty line after
						// the prompt
						if (stdoutLength >= stopPromptLength + 1) {

							// The prompt may be followed by one extra character, so the window
							// shifted left by one is compared, and a match cuts both the prompt
							// and that character.
							String shiftedTail = stdoutBuffer.substring(stdoutLength - stopPromptLength - 1, stdoutLength - 1);
							if (shiftedTail.equals(stopPrompt)) {
								logger.debug("stop prompt seen(2): {}", stopPrompt);
								// cut the prompt from the end
								stdoutBuffer.setLength(stdoutLength - stopPromptLength - 1);
							}
							else {
								// Each continue returns to selecting with the buffer kept, so a
								// prompt split across reads matches once its last part arrives.
								continue;
							}
						}
						else {
							continue;
						}
					}
					else {
						continue;
					}
				}
				else {
					continue;
				}

				logger.debug("reading completed");
				return stdoutBuffer.length() + stderrBuffer.length();
			}
		}
	}

	/**
	 * Disconnects the client and closes the read selector; an IOException is swallowed, so this
	 * never throws it.
	 */
	@Override
	protected void doDisconnect() {

		try {
			telnetConnection.disconnect();
			telnetSelectionKeyRead.selector().close();
		}
		catch (IOException e) {
			// disconnect failure is ignored
		}

	}

	/**
	 * Sends the username and waits up to 5000 ms for the buffer to end with "Password: "; a
	 * negative status or a buffer left empty after the prompt is cut raises IOException.
	 */
	private void sendUsername() throws IOException {

		StringBuilder stdoutBuffer = new StringBuilder();
		StringBuilder stderrBuffer = new StringBuilder();

		// send username
		sendCommand(controller.getUsername(), false);

		// wait for password prompt
		int rc = readCommandResponse(PROMPT_TELNET_PASSWORD, 5000, stdoutBuffer, stderrBuffer, 0, null, null);
		if (rc < 0) {
			logger.error("initial connector setup failed, phase: username(1), status: {}", rc);
			throw new IOException("Username(1) handschake failed.");
		}
		if (stdoutBuffer.length() == 0) {
			logger.error("initial connector setup failed, phase: username(2), no output");
			throw new IOException("Username(2) handschake failed without output");
		}

	}

	/**
	 * Sends the password; with FLAG_DONT_DETECT_DOUBLE_PROMPT set it also reads with no stop
	 * prompt for 5000 ms, where only a timeout (-11) with some output counts as success, and that
	 * output is then dropped.
	 */
	private void sendPassword() throws IOException {

		StringBuilder stdoutBuffer = new StringBuilder();
		StringBuilder stderrBuffer = new StringBuilder();

		// send password
		if (!controller.isFlag(Controller.FLAG_DONT_DETECT_DOUBLE_PROMPT)) {
			sendCommand(controller.getPassword(), true);
		}
		else {
			sendCommand(controller.getPassword(), true);

			// read trying to trigger read timeout
			int rc = readCommandResponse(null, 5000, stdoutBuffer, stderrBuffer, 0, null, null);
			if (rc != -11) {
				logger.error("initial connector setup failed, phase: password(1), status: {}", rc);
				throw new IOException("Password(1) handschake failed.");
			}
			if (stdoutBuffer.length() == 0) {
				logger.error("initial connector setup failed, phase: password(2), no output");
				throw new IOException("Password(2) handschake failed without output");
			}

			// discard previous result and continue..
		}

	}

	/**
	 * Repeats 1000 ms reads into one buffer until it contains stopPrompt anywhere, a status other
	 * than -11 occurs, or controller.getTimeout() seconds pass. Each read has no stop prompt, so
	 * it always returns a negative status and -11 just means keep going; with a timeout of 10,
	 * about ten reads run before giving up. Every failure, end of stream included, becomes the
	 * same IOException.
	 */
	private void waitForPrompt(String whichPrompt, String stopPrompt) throws IOException {

		logger.debug("waiting for {} prompt", whichPrompt);

		StringBuilder stdoutBuffer = new StringBuilder();
		StringBuilder stderrBuffer = new StringBuilder();

		int rc;

		// timeout
		long timeoutAt = System.currentTimeMillis() + controller.getTimeout() * 1000;

		// run until sighting of the prompt, non-timeout error or overall timeout
		while (true) {
			rc = readCommandResponse(null, 1000, stdoutBuffer, stderrBuffer, 0, null, null);
			logger.debug("rc: {}", rc);
			logger.debug("stdout: {}", stdoutBuffer.length());

			// seen the prompt?
			if ((stdoutBuffer.length() > 0) && (stdoutBuffer.toString().contains(stopPrompt))) {
				// The last read returned -11 even when the prompt arrived, so rc is cleared for
				// the check after the loop.
				rc = 0;
				break;
			}
			// non-timeout error?
			else if (rc < 0 && rc != -11) {
				break;
			}
			// check for timeout
			long now = System.currentTimeMillis();
			if (now > timeoutAt) {
				rc = -11;
				break;
			}
		}
		if (rc < 0) {
			logger.error("initial connector setup failed, phase: after connect, status: {}", rc);
			throw new IOException("Timeout after connect.");
		}
		logger.debug("done: waiting for initial data coming from remote!");

	}

	/**
	 * Returns the socket of a newly opened SocketChannel, so the socket the client connects has a
	 * channel behind it.
	 */
	private class SocketChannelSocketFactory extends DefaultSocketFactory {
		@Override
		public Socket createSocket() throws IOException {
			SocketChannel socketChannel = SocketChannel.open();
			return socketChannel.socket();
		}
	}

	private class SocketChannelTelnetClient extends TelnetClient {

		private SelectionKey	selectionKeyRead;

		/**
		 * After the client's own connect setup, the channel is made non-blocking and registered
		 * for OP_READ on a new selector from the same provider, which doDisconnect closes.
		 */
		@Override
		protected void _connectAction_() throws IOException {
			super._connectAction_();
			Selector readSelector = getSocketChannel().provider().openSelector();
			getSocketChannel().configureBlocking(false);
			selectionKeyRead = getSocketChannel().register(readSelector, SelectionKey.OP_READ);
		}

		public SocketChannel getSocketChannel() {
			return _socket_.getChannel();
		}

		public SelectionKey getSelectionKeyRead() {
			return selectionKeyRead;
		}
	}

	/**
	 * Only write(int) and write(byte[]) are supported; flush and close do nothing and leave the
	 * channel open.
	 */
	private class SocketChannelOutputStream extends OutputStream {

		public SocketChannelOutputStream() {
		}

		@Override
		public void write(int b) throws IOException {
			byte buffer[] = new byte[1];
			buffer[0] = (byte)(b & 0xff);
			write(buffer);
		}

		@Override
		public void write(byte[] bytes) throws IOException {
			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

			// A non-blocking write may take part of the array or nothing, so this loops until
			// every byte is written; the buffer's position tracks progress between calls.
			int toWrite = byteBuffer.capacity();
			do {
				int written = telnetSocketChannel.write(byteBuffer);
				toWrite -= written;
			} while (toWrite > 0);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public void flush() throws IOException {
		}

	}

}
