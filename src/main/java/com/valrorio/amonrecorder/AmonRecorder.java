package com.valrorio.amonrecorder;

import com.valrorio.airrecorder.jexl.AmonRecorderHolder;
import com.valrorio.aos.amon.AmonColumn;
import com.valrorio.aos.amon.AmonMessage;
import com.valrorio.aos.amon.AmonPacket;
import com.valrorio.aos.amon.AmonTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives AMON datagrams on the sockets, decodes them on the worker threads and stores the
 * tables in csv and jsonl files, KairosDB and ZeroMQ. Runs until the program is stopped.
 */
public class AmonRecorder {

	private static final Logger logger = LoggerFactory.getLogger(AmonRecorder.class);

	private static final int STORE_CSV = 1;
	private static final int STORE_KAIROSDB = 2;
	private static final int STORE_ZMQ = 4;
	private static final int STORE_JSONL = 8;

	private final AmonRecorderOptions options;
	private final String filePrefix;
	private final BlockingQueue<AmonPacket> freePackets;
	private final AtomicInteger allocatedPackets = new AtomicInteger();
	private final AtomicLong droppedPackets = new AtomicLong();
	private final AtomicInteger nextWorker = new AtomicInteger();
	private final List<BlockingQueue<AmonPacket>> workerQueues = new ArrayList<BlockingQueue<AmonPacket>>();
	private final Map<String, Long> sequenceNumbers = new ConcurrentHashMap<String, Long>();
	private final Map<String, RollingFile> csvFiles = new ConcurrentHashMap<String, RollingFile>();
	private final List<AmonScript> scripts = new ArrayList<AmonScript>();
	final List<DatagramSocket> datagramSockets = new ArrayList<DatagramSocket>();
	private final List<Thread> threads = new ArrayList<Thread>();
	private RollingFile jsonlFile;
	private PrintStream userLog;
	private KairosDbWriter tsdbWriter;
	private ZmqProcessor zmqProcessor;

	public AmonRecorder(AmonRecorderOptions options) {
		this.options = options;
		this.filePrefix = (options.logFile != null) ? options.logFile : "air-recorder-amon";
		this.freePackets = new ArrayBlockingQueue<AmonPacket>(options.packetQueueSize);
	}

	/**
	 * Records until the process is stopped. A recorder that cannot start has printed why, and the
	 * process ends with exit code 1.
	 */
	public void record() {
		try {
			start();
		}
		catch (UncheckedIOException e) {
			System.exit(1);
		}
		try {
			for (Thread thread : threads) {
				thread.join();
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Opens the stores and sockets and starts the threads, without waiting for them.
	 */
	void start() {
		try {
			loadScripts();
			if ((options.store & STORE_JSONL) != 0) {
				jsonlFile = new RollingFile(filePrefix, ".jsonl", null);
			}
			if ((options.store & STORE_KAIROSDB) != 0) {
				tsdbWriter = new KairosDbWriter(options);
				startThread(tsdbWriter, "amon-kairosdb");
			}
			if ((options.store & STORE_ZMQ) != 0) {
				zmqProcessor = new ZmqProcessor(options.packetQueueSize, options.zmqHostname, options.zmqPort, options.zmqHwm, options.zmqPattern);
				startThread(zmqProcessor, "amon-zmq");
			}
			if (options.userLogFilename != null) {
				userLog = new PrintStream(new FileOutputStream(options.userLogFilename, true), true);
			}
			for (int i = 0; i < options.processingThreads; i++) {
				BlockingQueue<AmonPacket> queue = new LinkedBlockingQueue<AmonPacket>();
				workerQueues.add(queue);
				startThread(() -> work(queue), "amon-worker-" + i);
			}
			for (AmonSocket amonSocket : options.sockets) {
				DatagramSocket socket = new DatagramSocket(amonSocket.getPort());
				datagramSockets.add(socket);
				socket.setReceiveBufferSize(options.receiveBufferSize);
				if (socket.getReceiveBufferSize() < options.receiveBufferSize) {
					options.printStream.println("WARNING: AMON receive buffer size of " + amonSocket + " is " + socket.getReceiveBufferSize() + " bytes (net.core.rmem_max)");
				}
				options.printStream.println("AMON recorder listening on " + amonSocket);
				startThread(() -> receive(socket), "amon-" + amonSocket);
			}
		}
		catch (IOException e) {
			options.printStream.println("AMON recorder failed to start: " + e.getMessage());
			close();
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Closes the sockets and stops the threads.
	 */
	void close() {
		for (DatagramSocket socket : datagramSockets) {
			socket.close();
		}
		for (Thread thread : threads) {
			thread.interrupt();
		}
	}

	private void startThread(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		threads.add(thread);
		thread.start();
	}

	/**
	 * Receives into a free packet of the pool, allocated up to the packet queue size. When none is
	 * left, the datagram is received into a spare packet and dropped.
	 */
	private void receive(DatagramSocket socket) {
		AmonPacket spare = new AmonPacket();
		while (!socket.isClosed()) {
			AmonPacket packet = freePackets.poll();
			if (packet == null && allocatedPackets.getAndUpdate(n -> Math.min(n + 1, options.packetQueueSize)) < options.packetQueueSize) {
				packet = new AmonPacket();
			}
			boolean drop = (packet == null);
			if (drop) {
				packet = spare;
			}
			packet.getDatagramPacket().setLength(AmonPacket.AMON_MAX_PACKET_SIZE);
			try {
				socket.receive(packet.getDatagramPacket());
			}
			catch (IOException e) {
				if (!socket.isClosed()) {
					logger.error("AMON receive failed: {}", e.getMessage());
				}
				continue;
			}
			if (drop) {
				logger.warn("AMON packet queue full, {} packets dropped", droppedPackets.incrementAndGet());
				continue;
			}
			// source-ip keeps each sender on one worker, and so its messages in order
			int worker = (options.workerLoadBalancingStrategy == 0)
					? packet.getDatagramPacket().getAddress().hashCode()
					: nextWorker.getAndIncrement();
			workerQueues.get(Math.floorMod(worker, workerQueues.size())).add(packet);
		}
	}

	private void work(BlockingQueue<AmonPacket> queue) {
		try {
			while (true) {
				AmonPacket packet = queue.take();
				try {
					process(packet);
				}
				catch (RuntimeException e) {
					logger.error("AMON packet processing failed: {}", e.getMessage(), e);
				}
				freePackets.offer(packet);
			}
		}
		catch (InterruptedException e) {
			// stopped
		}
	}

	private void process(AmonPacket packet) {
		// null: dropped by the #drop mapper, false: corrupt (logged), the messages before the fault kept
		if (packet.decode(options.mapperStrategy) == null || packet.getAmonMessages() == null) {
			return;
		}
		String source = packet.getAmonHeader().getSourceIp();
		if (source.equals("")) {
			source = packet.getDatagramPacket().getAddress().getHostAddress();
		}
		for (AmonMessage message : packet.getAmonMessages()) {
			if (message == null) {
				break;
			}
			int type = message.getType();
			if (options.checkSequenceNumber) {
				checkSequenceNumber(source, type, message.getSequenceNumber());
			}
			// the drop list covers the ids 0..255 only
			if (options.dropMessageById != null && type < options.dropMessageById.length && options.dropMessageById[type] != 0) {
				continue;
			}
			AmonTable table = message.getTable();
			if (table == null) {
				continue;
			}
			for (AmonScript script : scripts) {
				script.run(table);
			}
			store(table);
		}
	}

	/**
	 * Sequence numbers count up by one per source and message type.
	 */
	private void checkSequenceNumber(String source, int type, long sequenceNumber) {
		Long last = sequenceNumbers.put(source + "/" + type, sequenceNumber);
		if (last != null && sequenceNumber != last + 1) {
			options.printStream.println("AMON sequence gap: source: " + source + " type: " + type
					+ " expected: " + (last + 1) + " got: " + sequenceNumber + " lost: " + (sequenceNumber - last - 1));
		}
	}

	private void store(AmonTable table) {
		try {
			if ((options.store & STORE_CSV) != 0) {
				writeCsv(table);
			}
			if ((options.store & STORE_JSONL) != 0) {
				jsonlFile.write(toJson(table).toString() + "\n");
			}
		}
		catch (IOException e) {
			logger.error("AMON store failed: {}", e.getMessage());
		}
		if (tsdbWriter != null) {
			tsdbWriter.write(table);
		}
		if (zmqProcessor != null) {
			zmqProcessor.process("AMON." + table.getName() + "\r\n" + toJson(table));
		}
	}

	/**
	 * One file per message name and column set, with the header timestamp,source,sequence,<column
	 * titles>: the name's first column set in <prefix>-<name>, the next ones in <prefix>-<name>-2, -3 ...
	 */
	private void writeCsv(AmonTable table) throws IOException {
		StringBuilder header = new StringBuilder("timestamp,source,sequence");
		for (AmonColumn column : table.getColumns()) {
			header.append(',').append(csv(column.getTitle()));
		}
		String key = table.getName() + "\n" + header;
		RollingFile file = csvFiles.get(key);
		if (file == null) {
			synchronized (csvFiles) {
				long sets = csvFiles.keySet().stream().filter(k -> k.startsWith(table.getName() + "\n")).count();
				file = csvFiles.computeIfAbsent(key, k -> new RollingFile(filePrefix + "-" + table.getName() + (sets == 0 ? "" : "-" + (sets + 1)), ".csv", header + "\n"));
			}
		}
		StringBuilder lines = new StringBuilder();
		for (int row = 0; row < table.getRowCount(); row++) {
			lines.append(Integer.toUnsignedLong(table.getTimestamp())).append(',').append(table.getSource()).append(',').append(table.getSequenceNumber());
			for (AmonColumn column : table.getColumns()) {
				lines.append(',').append(csv(String.valueOf(getCell(table, row, column, options.resolveEnums))));
			}
			lines.append('\n');
		}
		file.write(lines.toString());
	}

	private static String csv(String text) {
		return (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0) ? text : "\"" + text.replace("\"", "\"\"") + "\"";
	}

	private JSONObject toJson(AmonTable table) {
		JSONObject json = new JSONObject();
		json.put("name", table.getName());
		json.put("type", table.getType());
		json.put("source", table.getSource());
		json.put("timestamp", Integer.toUnsignedLong(table.getTimestamp()));
		json.put("sequence", table.getSequenceNumber());
		json.put("origin", options.origin);
		JSONArray rows = new JSONArray();
		for (int row = 0; row < table.getRowCount(); row++) {
			JSONObject cells = new JSONObject();
			for (AmonColumn column : table.getColumns()) {
				cells.put(column.getTitle(), getCell(table, row, column, options.resolveEnums));
			}
			rows.put(cells);
		}
		json.put("rows", rows);
		return json;
	}

	/**
	 * A cell's value: the error text when it could not be decoded, byte arrays in hex, unsigned
	 * ints of 4 and 8 bytes unsigned, and enums by the mapper's label when resolved.
	 */
	static Object getCell(AmonTable table, int row, AmonColumn column, boolean resolveEnums) {
		Object value = table.getElementAt(row, column.getPosition());
		if (value == null) {
			return table.getErrorData(row, column.getPosition());
		}
		if (value instanceof byte[]) {
			return HexFormat.of().formatHex((byte[]) value);
		}
		if (column.getType() == 4 && value instanceof Integer && column.getSize() == 4) {
			return Integer.toUnsignedLong((Integer) value);
		}
		if (column.getType() == 4 && value instanceof Long && (Long) value < 0) {
			return new BigInteger(Long.toUnsignedString((Long) value));
		}
		if (resolveEnums && column.getType() == 7) {
			String label = table.getMapper().getEnumLabel(column.getId(), (Integer) value);
			return (label == null) ? value : label;
		}
		return value;
	}

	/**
	 * The file itself, or the file with ".txt" appended when only that exists (as Main does).
	 */
	static File checkFile(String filename) {
		File file = new File(filename);
		File txt = new File(filename + ".txt");
		return (!file.exists() && txt.exists()) ? txt : file;
	}

	/**
	 * The amon-scripts file has one line per script, "<message name, #type or *>,<JEXL script
	 * file>"; any other line starting with "#" is a comment. A script that cannot be read or
	 * parsed fails the start.
	 */
	private void loadScripts() throws IOException {
		File file = checkFile(options.scriptsFilename);
		if (!file.exists()) {
			return;
		}
		JexlEngine jexlEngine = new JexlBuilder().strict(true).silent(false).permissions(JexlPermissions.UNRESTRICTED).create();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || (line.startsWith("#") && !line.matches("#\\d+\\s*,.*"))) {
					continue;
				}
				String[] fields = line.split("\\s*,\\s*", 2);
				if (fields.length != 2) {
					throw new IOException("amon-scripts: <message name, #type or *>,<script file> expected: " + line);
				}
				try {
					scripts.add(new AmonScript(fields[0], jexlEngine.createScript(new File(fields[1]))));
				}
				catch (JexlException e) {
					throw new IOException(e.getMessage(), e);
				}
				options.printStream.println("AMON script: " + fields[1] + " for: " + fields[0]);
			}
		}
	}

	/**
	 * A script run for each table of the messages it names, with "amonrecorder" set to an
	 * AmonRecorderHolder. Its cookie keeps state from one run to the next.
	 */
	private class AmonScript {
		private final String messages;
		private final JexlScript jexlScript;
		private final HashMap<Object, Object> cookie = new HashMap<Object, Object>();

		AmonScript(String messages, JexlScript jexlScript) {
			this.messages = messages;
			this.jexlScript = jexlScript;
		}

		synchronized void run(AmonTable table) {
			if (!(messages.equals("*") || messages.equals(table.getName()) || messages.equals("#" + table.getType()))) {
				return;
			}
			JexlContext context = new MapContext();
			context.set("amonrecorder", new AmonRecorderHolder(cookie, table, userLog, System.out, System.err));
			try {
				jexlScript.execute(context);
			}
			catch (RuntimeException e) {
				logger.error("AMON script for: {} failed: {}", messages, e.getMessage());
			}
		}
	}

	/**
	 * Appends to prefix-NN suffix and moves to the next number once the file passes maxLogSize
	 * MiB. A new file starts with the header.
	 */
	private class RollingFile {
		private final String prefix;
		private final String suffix;
		private final String header;
		private int number = 0;
		private Writer writer;
		private long size;

		RollingFile(String prefix, String suffix, String header) {
			this.prefix = prefix;
			this.suffix = suffix;
			this.header = header;
		}

		synchronized void write(String text) throws IOException {
			if (writer == null) {
				File file = new File(String.format("%s-%02d%s", prefix, number, suffix));
				writer = new FileWriter(file, true);
				size = file.length();
				if (size == 0 && header != null) {
					writer.write(header);
					size += header.length();
				}
				options.printStream.println("AMON output file: " + file.getPath());
			}
			writer.write(text);
			writer.flush();
			size += text.length();
			if (options.maxLogSize > 0 && size > options.maxLogSize * 1024 * 1024) {
				writer.close();
				writer = null;
				number++;
			}
		}
	}
}
