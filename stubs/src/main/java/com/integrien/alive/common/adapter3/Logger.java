// Stand-in for the vROps adapter SDK's logger: writes each message to the console.
package com.integrien.alive.common.adapter3;

import java.io.PrintStream;

/**
 * In this stub, levels are fixed: trace never logs, debug logs only when the system property
 * adapter.log.debug is true, and all other levels always print one console line.
 */
public class Logger {
    private final String name;
    private final PrintStream out;

    public Logger(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public boolean isTraceEnabled() { return false; }
    public boolean isDebugEnabled() { return Boolean.getBoolean("adapter.log.debug"); }
    public boolean isInfoEnabled() { return true; }

    public void trace(String message) { trace(message, null); }
    public void debug(String message) { debug(message, null); }
    public void info(String message) { info(message, null); }
    public void warn(String message) { warn(message, null); }
    public void error(String message) { error(message, null); }
    public void fatal(String message) { fatal(message, null); }

    public void trace(String message, Throwable t) { if (isTraceEnabled()) log("TRACE", message, t); }
    public void debug(String message, Throwable t) { if (isDebugEnabled()) log("DEBUG", message, t); }
    public void info(String message, Throwable t) { log("INFO", message, t); }
    public void warn(String message, Throwable t) { log("WARN", message, t); }
    public void error(String message, Throwable t) { log("ERROR", message, t); }
    public void fatal(String message, Throwable t) { log("FATAL", message, t); }

    private void log(String level, String message, Throwable t) {
        out.println(level + " [" + name + "] " + message + (t == null ? "" : " (" + t + ")"));
    }
}
