/*
 * Mutable holder of public settings for a recorder run: file names, logging, timing, network
 * endpoints and processor objects. clone builds a fresh instance and assigns every field one by
 * one. Strings and primitives therefore become independent in the copy. The controller, print
 * stream, processors, context and support-mode provider are the same objects in both instances, so
 * state held in them is shared between an original and its clones.
 */
package com.valrorio.airrecorder;

import com.valrorio.airrecorder.nmea.NmeaProcessor;
import com.valrorio.amonrecorder.KafkaProcessor;
import com.valrorio.amonrecorder.ZmqProcessor;
import com.valrorio.aos.cli.SupportModeContextProviderDefault;
import com.valrorio.aos.common.Controller;

import java.io.PrintStream;

public class AirRecorderOptions {

	public Controller controller;
	public String commandsFilename;
	public String placeholdersFilename;
	public long maxLogSize;
	public boolean remoteTiming;
	public int postQuerySleepTime;
	public int reportingInterval;
	public int quitAfter;
	public String nmeaPort;
	public boolean localTiming;
	public String userLogFilename;
	public boolean triggerResult;
	public String logFile;
	public String versionHint;
	public int zmqHwm;
	public int zmqPort;
	public int logStore;
	public int xmlConversion;
	public int zmqPattern;
	public PrintStream printStream;
	public String zmqHostname;
	public NmeaProcessor nmeaProcessor;
	public ZmqProcessor zmqProcessor;
	public int heartbeatInterval;
	public String label;
	public String variableOptionsFilename;
	public KafkaProcessor kafkaProcessor;
	public String altHostname;
	public String origin;
	/**
	 * A cloned instance refers to this same context, so its variable maps and barrier counters are
	 * shared with the original.
	 */
	public AirRecorderContext arContext;
	public boolean variableAutoQuote;
	public int probeConnectionInterval;
	public SupportModeContextProviderDefault supportModeContextProvider;
	public String logDir;

	/**
	 * Does not call super.clone, and the class does not implement Cloneable. Any field added later
	 * must also be copied here by hand. Otherwise the copy keeps that field's default value.
	 */
	@Override
	public AirRecorderOptions clone() {
		AirRecorderOptions other = new AirRecorderOptions();
		
		other.controller = controller;
		other.commandsFilename = commandsFilename;
		other.placeholdersFilename = placeholdersFilename;
		other.maxLogSize = maxLogSize;
		other.remoteTiming = remoteTiming;
		other.postQuerySleepTime = postQuerySleepTime;
		other.reportingInterval = reportingInterval;
		other.quitAfter = quitAfter;
		other.nmeaPort = nmeaPort;
		other.localTiming = localTiming;
		other.userLogFilename = userLogFilename;
		other.triggerResult = triggerResult;
		other.logFile = logFile;
		other.versionHint = versionHint;
		other.zmqHwm = zmqHwm;
		other.zmqPort = zmqPort;
		other.logStore = logStore;
		other.xmlConversion = xmlConversion;
		other.zmqPattern = zmqPattern;
		// The stream itself is not duplicated, so output written through a clone goes to the same
		// destination.
		other.printStream = printStream;
		other.zmqHostname = zmqHostname;
		other.nmeaProcessor = nmeaProcessor;
		other.zmqProcessor = zmqProcessor;
		
		other.heartbeatInterval = heartbeatInterval;
		other.label = label;
		other.variableOptionsFilename = variableOptionsFilename;
		other.kafkaProcessor = kafkaProcessor;
		other.altHostname = altHostname;
		other.origin = origin;
		other.arContext = arContext;
		other.variableAutoQuote = variableAutoQuote;
		other.probeConnectionInterval = probeConnectionInterval;
		other.supportModeContextProvider = supportModeContextProvider;
		other.logDir = logDir;
		
		return other;
	}
}
