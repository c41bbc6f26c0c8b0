package com.valrorio.aos.cli;

import com.valrorio.airrecorder.nmea.NmeaDevice;
import com.valrorio.aos.common.KafkaResultJsonWriter;
import com.valrorio.aos.common.Writer;
import com.valrorio.aos.common.ZmqResultJsonWriter;

import java.io.PrintStream;

/**
 * What a processor needs of the run: where results and progress go, and the timing options.
 */
public class ProcessorOptions {

	/** The default writer; may be null. */
	public Writer writer;
	/** Progress messages; may be null. */
	public PrintStream printStream;
	public boolean localTiming = true;
	public boolean remoteTiming;
	/** Milliseconds to wait after each command. */
	public int postQuerySleepTime;
	/** 0 none, 1 json, 2 text. */
	public int xmlConversion;
	public ZmqResultJsonWriter zmqWriter;
	public KafkaResultJsonWriter kafkaWriter;
	/** Seconds without a command after which the connection is probed first; 0 never. */
	public int probeConnectionInterval;
	/** Result data "label" of results whose connector set none. */
	public String label;
	/** Its latest GPS data goes on each result; may be null. */
	public NmeaDevice nmeaDevice;

}
