// Stand-in for ExUno (the maker's data-collection library): the logger handed to a data collector.
package com.garterel.exuno.logging;

/**
 * Logger a data collector writes to. The throwable of the two-argument methods may be null.
 */
public interface ILogger {

    boolean isFatalEnabled();

    boolean isErrorEnabled();

    boolean isWarnEnabled();

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    boolean isTraceEnabled();

    void fatal(String message);

    void fatal(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void info(String message);

    void info(String message, Throwable throwable);

    void debug(String message);

    void debug(String message, Throwable throwable);

    void trace(String message);

    void trace(String message, Throwable throwable);
}
