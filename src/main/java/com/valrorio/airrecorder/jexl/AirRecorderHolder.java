/*
 * Bundles the state handed to one recording step into a single object: a flag, one Result and a
 * list of Results, a LogWriter, three print streams, a CliProcessor and two object maps. Nothing
 * is computed here; each getter returns the reference that the constructor received.
 */
package com.valrorio.airrecorder.jexl;

import com.valrorio.aos.cli.Result;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;

public class AirRecorderHolder {
    private boolean resultlist;
    private Result result;
    private List<Result> results;
    private LogWriter log;
    private PrintStream userlog;
    private PrintStream stdout;
    private PrintStream stderr;
    private CliProcessor cli;
    private Map<Object, Object> cookie;
    private Map<Object, Object> gcookie;

    /**
     * Stores every argument by reference, with no null check or copy. The caller's list and maps
     * therefore stay shared: an entry added through getCookie or getGcookie is visible to every
     * other holder of the same map.
     */
    public AirRecorderHolder(boolean resultlist, Result result, List<Result> results,
            LogWriter logWriter, PrintStream userLog, PrintStream stdout, PrintStream stderr,
            CliProcessor cliProcessor, Map<Object, Object> cookie, Map<Object, Object> gcookie) {
        this.resultlist = resultlist;
        this.result = result;
        this.results = results;
        this.log = logWriter;
        this.userlog = userLog;
        this.stdout = stdout;
        this.stderr = stderr;
        this.cli = cliProcessor;
        this.cookie = cookie;
        this.gcookie = gcookie;
    }

    public boolean getResultlist() {
        return resultlist;
    }

    public Result getResult() {
        return result;
    }

    public List<Result> getResults() {
        return results;
    }

    public LogWriter getLog() {
        return log;
    }

    public PrintStream getUserlog() {
        return userlog;
    }

    public PrintStream getStdout() {
        return stdout;
    }

    public PrintStream getStderr() {
        return stderr;
    }

    public CliProcessor getCli() {
        return cli;
    }

    public Map<Object, Object> getCookie() {
        return cookie;
    }

    public Map<Object, Object> getGcookie() {
        return gcookie;
    }
}
