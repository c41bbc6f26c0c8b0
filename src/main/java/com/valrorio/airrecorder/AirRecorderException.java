/*
 * Unchecked exception that carries a cause together with the process exit code, which getExitCode
 * returns to whoever catches it.
 */
package com.valrorio.airrecorder;

public class AirRecorderException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private Throwable throwable;

	private int exitCode;

	public AirRecorderException(Throwable throwable, int exitCode) {
		super(throwable);
		this.throwable = throwable;
		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}

}
