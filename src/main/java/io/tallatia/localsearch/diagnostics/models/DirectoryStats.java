/*
 * Plain data holder pairing a directory key with its size in bytes.
 */
package io.tallatia.localsearch.diagnostics.models;

public class DirectoryStats {
    public String key;
    public long sizeBytes;
}
