package com.valrorio.airrecorder.jexl;

import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Writer;

/**
 * Declare script log writer
 *
 */
public class LogWriter {
    private Writer writer;

    /**
     * Construct script log writer
     *
     * @param writer result writer
     */
    public LogWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Write log message 
     *
     * @param content log message
     */
    public void write(String content) {
        // Wraps a plain message as a Result with status 0 and equal begin and end times. It then
        // goes through the same writer as command output.
        Result result = new Result(null);
        result.setStatus(0);
        long now = System.currentTimeMillis();
        result.setLocalBeginTime(now);
        result.setLocalEndTime(now);
        // CRLF is always appended, so content that already ends in a line break produces an extra
        // blank line.
        result.setStdout(content + "\r\n");
        writer.write(result);
    }

    /**
     * Write log result
     *
     * @param result log result
     */
    public void write(Result result) {
        writer.write(result);
    }
}
