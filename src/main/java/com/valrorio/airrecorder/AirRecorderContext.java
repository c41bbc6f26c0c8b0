/*
 * Holds state shared between recorder threads: two concurrent maps of variables keyed by name, the
 * expected participant count, and two barrier arrival counters. Each caller of barrier() adds
 * itself to a counter and polls once a second until the count equals arAvailable. A timeout or any
 * throwable inside the wait ends the process with exit code 1.
 */
package com.valrorio.airrecorder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirRecorderContext {

	private static final Logger logger = LoggerFactory.getLogger(AirRecorderContext.class);
	
	public ConcurrentMap<String, RVariableSync> globalRVariablesByName = new ConcurrentHashMap<String, RVariableSync>();
	public ConcurrentMap<String, RVariableSync> localRVariablesByName = new ConcurrentHashMap<String, RVariableSync>();

	/**
	 * Stays -1 until setAvailable runs; arrival counts are always at least 1, so no barrier can
	 * complete before this is set.
	 */
	public int arAvailable = -1;
	// one counter per barrier
	private AtomicIntegerArray arReady = new AtomicIntegerArray(2);

	public void setAvailable(int available) {
		arAvailable = available;
		logger.debug("update arAvailable: [{}]", arAvailable);
	}

	public void barrier(int barrier, String text, int timeoutSeconds) {
		try {
			logger.debug("[{}] [{}]", text, arAvailable);
			// The barrier index must be 0 or 1; any other index throws, and the catch below exits
			// the process.
			arReady.addAndGet(barrier, 1);
			int elapsed = 0;
			while (true) {
				// Example: with arAvailable 3, the third caller sees 3 and returns at once, while
				// earlier callers see it on their next one-second poll.
				if (arReady.get(barrier) == arAvailable) {
					logger.debug("[{}] OK", text);
					return;
				} else if (elapsed >= timeoutSeconds) {
					logger.error("[{}] TIMEOUT", text);
					System.exit(1);
				}
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
				}
				// Counts sleeps rather than measuring clock time, so the timeout is in whole
				// seconds of polling.
				++elapsed;
			}
		} catch(Throwable t) {
			logger.error("[{}] EXCEPTION [{}]", text, t.getMessage());
			System.exit(1);
		}
	}

}
