// Stand-in for the maker's metadata client library (not available): silences its log and console output, which this stand-in never writes.
package com.ralnoro.metadata;

public class Util {
    public static void setLogToNull() {
    }

    public static void setOutputToNull() {
    }
}
