/*
 * Holds the outcome of one troubleshooting job: a status (0 on success and negative on failure as
 * Ctb3JobFuture sets it), remote start and end times in epoch milliseconds, and the device output.
 */
package com.valrorio.aos.cli.ctb3;

public class Ctb3JobResult {
    public int status = -1;
    public String deviceOutput = null;
    public Long remoteStartTime = null;
    public Long remoteEndTime = null;

    public Ctb3JobResult(int status, Long remoteStartTime, Long remoteEndTime, String deviceOutput) {
        this.status = status;
        this.remoteStartTime = remoteStartTime;
        this.remoteEndTime = remoteEndTime;
        this.deviceOutput = deviceOutput;
    }

    /**
     * Resets every field to the values it had before the constructor ran.
     */
    public void clear() {
        this.status = -1;
        this.remoteStartTime = null;
        this.remoteEndTime = null;
        this.deviceOutput = null;
    }
}
