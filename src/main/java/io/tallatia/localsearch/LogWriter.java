/*
 * Sink that Logger hands each built record to, one call per record.
 */
package io.tallatia.localsearch;

public interface LogWriter {
    void write(LogRecord logRecord);
}
