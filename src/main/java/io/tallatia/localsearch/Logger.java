/*
 * Builds one timestamped record per call and hands it to every writer in turn, on the calling
 * thread. scope() returns a sibling logger that shares the same writers array but tags its records
 * with another scope.
 */
package io.tallatia.localsearch;

public class Logger {
    private LogWriter[] writers;
    private String scope = null;

    public Logger(LogWriter[] writers) {
        this(writers, null);
    }
    public Logger(LogWriter[] writers, String scope) {
        this.writers = writers;
        this.scope = scope;
    }

    public void error(String message, Object... params) {
        write("error", message, params);
    }

    public void warning(String message, Object... params) {
        write("warning", message, params);
    }
    
    public void info(String message, Object... params) {
        write("information", message, params);
    }

    private void write(String type, String message, Object... params) {
        LogRecord r = new LogRecord();
        r.message = message;
        // params is stored as the raw varargs array, so a call with no extra arguments stores an
        // empty array.
        r.params = params;
        r.scope = scope;
        r.time = System.currentTimeMillis();
        r.type = type;

        for (LogWriter w: writers) {
            w.write(r);
        }
    }

    public Logger scope(String scope) {
        return new Logger(writers, scope);
    }
}
