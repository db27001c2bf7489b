/*
 * One log entry: epoch-millisecond time, message, scope, level name and raw parameters.
 */
package io.tallatia.localsearch;

public class LogRecord {
    long time;
    String message;
    String scope;
    String type;
    Object params;
}
