/*
 * Holds the recorder's settings as public mutable fields, read directly by AmonRecorder and the
 * TSDB writers; nothing here validates or defaults them.
 */
package com.valrorio.amonrecorder;

import com.valrorio.aos.amon.AmonMapperStrategy;

import java.io.PrintStream;
import java.util.Map;

public class AmonRecorderOptions {

	/**
	 * In MiB, 0 means unlimited.
	 */
	public long maxLogSize;
	public String logFile;
	/**
	 * Sizes the pool of reused packets and the ZeroMQ send queue; an ArrayBlockingQueue is built
	 * from it, so it must be at least 1.
	 */
	public int packetQueueSize;
	public AmonSocket[] sockets;
	public int processingThreads;
	public int receiveBufferSize;
	public String scriptsFilename;
	public String userLogFilename;
	/**
	 * Bit mask: csv 1, kairosdb 2, zmq 4, jsonl 8.
	 */
	public int store;
	public String kairosdbHostname;
	public int kairosdbPort;
	public Map<String, Boolean> tsdbGroups;
	public String tsdbConfigFilename;
	public int zmqHwm;
	public int zmqPort;
	public PrintStream printStream;
	public AmonMapperStrategy mapperStrategy;
	public int zmqPattern;
	public String zmqHostname;
	public boolean checkSequenceNumber;
	public String origin;
	/**
	 * 0 source-ip, 1 round-robin.
	 */
	public int workerLoadBalancingStrategy;
	public boolean resolveEnums;
	/**
	 * Indexed by message type: a nonzero byte drops that type, and types at or past its length are
	 * kept.
	 */
	public byte[] dropMessageById;
}
