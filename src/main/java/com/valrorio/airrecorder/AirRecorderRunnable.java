/*
 * Wraps one AirRecorder recording in a Runnable and keeps its exit code, which stays 0 unless
 * record() throws; the stored thread is only held here for callers to set and read.
 */
package com.valrorio.airrecorder;

public class AirRecorderRunnable implements Runnable {

	private AirRecorderOptions options;
	private int exitCode = 0;
	private Thread thread;

	public AirRecorderRunnable(AirRecorderOptions options) {
		this.options = options;
	}
	
	/**
	 * An AirRecorderException supplies the exit code. Any other throwable is reported and gives
	 * exit code 1.
	 */
	@Override
	public void run() {
		// Each call to run builds a new recorder from the same options.
		AirRecorder airRecorder = new AirRecorder(options);
		try {
			airRecorder.record();
		} catch (AirRecorderException e) {
			exitCode = e.getExitCode();
		} catch (Throwable e) {
			options.printStream.println("Recording failed: " + e.getMessage());
			exitCode = 1;
		}
	}
	
	public int getExitCode() {
		return exitCode;
	}
	
	public void setThread(Thread thread) {
		this.thread = thread;
	}
	
	public Thread getThread() {
		return thread;
	}

}
