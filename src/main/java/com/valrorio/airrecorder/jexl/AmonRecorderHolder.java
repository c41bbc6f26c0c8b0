/*
 * Carries a HashMap, an AmonTable and three print streams together so they can be passed as one
 * object. The constructor stores each argument as given, and each getter returns it unchanged.
 */
package com.valrorio.airrecorder.jexl;

import com.valrorio.aos.amon.AmonTable;

import java.io.PrintStream;
import java.util.HashMap;

public class AmonRecorderHolder {
    private HashMap<Object, Object> cookie;
    private AmonTable data;
    private PrintStream userlog;
    private PrintStream stdout;
    private PrintStream stderr;

    public AmonRecorderHolder(HashMap<Object, Object> cookie, AmonTable data, PrintStream userLog,
            PrintStream stdout, PrintStream stderr) {
        this.cookie = cookie;
        this.data = data;
        this.userlog = userLog;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    /**
     * Returns the live map, not a copy, so writes through it change the caller's map.
     */
    public HashMap<Object, Object> getCookie() {
        return cookie;
    }

    public AmonTable getData() {
        return data;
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
}
