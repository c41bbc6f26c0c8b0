/*
 * Holds a job's final status and device output; clear() restores both initial values.
 */
package com.valrorio.aos.cli.ctb;

public class CtbJobResult
{
	public int status = -1;
	public String deviceOutput = null;

	public CtbJobResult(final int status, final String deviceOutput)
	{
		this.status = status;
		this.deviceOutput = deviceOutput;
	}

	public void clear()
	{
		status = -1;
		deviceOutput = null;
	}
}
