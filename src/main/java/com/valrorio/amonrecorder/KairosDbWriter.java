package com.valrorio.amonrecorder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends data points to KairosDB as telnet "put metric timestamp value tags" lines over one TCP
 * connection to --kairosdb-host and --kairosdb-port. Lines are queued, so the workers never wait
 * on the database; the connection is opened again after a failure.
 */
public class KairosDbWriter extends AbstractTsdbWriter implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(KairosDbWriter.class);

	private static final int QUEUE_CAPACITY = 65536;
	private static final long RECONNECT_DELAY_MS = 1000;

	private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>(QUEUE_CAPACITY);
	private long dropped = 0;

	public KairosDbWriter(AmonRecorderOptions options) throws IOException {
		super(options);
	}

	@Override
	protected void writeDataPoint(String metric, long timestamp, String value, String tags) {
		if (!queue.offer("put " + metric + " " + timestamp + " " + value + " " + tags + "\n")) {
			dropped++;
			logger.warn("KairosDB queue full, {} data points dropped", dropped);
		}
	}

	@Override
	public void run() {
		Socket socket = null;
		List<String> lines = new ArrayList<String>();
		try {
			while (true) {
				if (lines.isEmpty()) {
					lines.add(queue.take());
					queue.drainTo(lines);
				}
				try {
					if (socket == null) {
						socket = new Socket(options.kairosdbHostname, options.kairosdbPort);
					}
					OutputStream out = socket.getOutputStream();
					out.write(String.join("", lines).getBytes(StandardCharsets.UTF_8));
					out.flush();
					lines.clear();
				}
				catch (IOException e) {
					logger.warn("KairosDB {}:{}: {}", options.kairosdbHostname, options.kairosdbPort, e.getMessage());
					close(socket);
					socket = null;
					Thread.sleep(RECONNECT_DELAY_MS);
				}
			}
		}
		catch (InterruptedException e) {
			close(socket);
		}
	}

	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		}
		catch (IOException e) {
			// nothing to do
		}
	}
}
