package com.valrorio.amonrecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends queued messages over a ZeroMQ socket of the given pattern (1 PUB, 8 PUSH). The socket
 * binds on all interfaces when the hostname is "*", else it connects to the hostname. A message
 * that finds the queue full is dropped and counted.
 */
public class ZmqProcessor implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(ZmqProcessor.class);

	private final BlockingQueue<String> queue;
	private final String hostname;
	private final int port;
	private final int hwm;
	private final int pattern;
	private long dropped = 0;

	public ZmqProcessor(int queueCapacity, String hostname, int port, int hwm, int pattern) {
		this.queue = new ArrayBlockingQueue<String>(queueCapacity);
		this.hostname = hostname;
		this.port = port;
		this.hwm = hwm;
		this.pattern = pattern;
	}

	public void process(String message) {
		if (!queue.offer(message)) {
			dropped++;
			logger.warn("zmq queue full, {} messages dropped", dropped);
		}
	}

	@Override
	public void run() {
		try (ZContext context = new ZContext()) {
			ZMQ.Socket socket = context.createSocket(SocketType.type(pattern));
			socket.setSndHWM(hwm);
			socket.setLinger(1000);
			if ("*".equals(hostname)) {
				socket.bind("tcp://*:" + port);
			} else {
				socket.connect("tcp://" + hostname + ":" + port);
			}
			// Sends what is still queued when the program exits.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				String message;
				while ((message = queue.poll()) != null) {
					socket.send(message, ZMQ.DONTWAIT);
				}
			}));
			while (!Thread.currentThread().isInterrupted()) {
				String message = queue.poll(1, TimeUnit.SECONDS);
				if (message != null) {
					socket.send(message);
				}
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
