// Stand-in for the maker's text library (not available): fills the {n} placeholders of a pattern, as java.text.MessageFormat does.
package com.ralnoro.text;

import java.text.MessageFormat;

public class Message {
    public static String format(String pattern, String[] args) {
        return MessageFormat.format(pattern, (Object[])args);
    }

    public static String format(String pattern, String arg0) {
        return format(pattern, new String[] {arg0});
    }

    public static String format(String pattern, String arg0, String arg1) {
        return format(pattern, new String[] {arg0, arg1});
    }

    public static String format(String pattern, String arg0, String arg1, String arg2) {
        return format(pattern, new String[] {arg0, arg1, arg2});
    }

    public static String format(String pattern, String arg0, String arg1, String arg2, String arg3) {
        return format(pattern, new String[] {arg0, arg1, arg2, arg3});
    }

    public static String format(String pattern, String arg0, String arg1, String arg2, String arg3, String arg4) {
        return format(pattern, new String[] {arg0, arg1, arg2, arg3, arg4});
    }
}
