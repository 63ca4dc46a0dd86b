package com.ralnoro.email.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats a concatenated group of messages based on template strings.
 * 
 */
public final class NLSMessage extends MessageFormat {
    private static final long serialVersionUID=1;

    Object[] args;
    transient StringBuffer buffer;

    public NLSMessage(String pattern) {
        this(pattern, (Object[])null);
    }

    public void setValues(Object[] newValues) { args = newValues; }
    public void setValues(int i, Object arg) { args[i] = arg; }
    public Object[] getValues() { return args; }
    public Object getValues(int i) { return args[i]; }

    public NLSMessage(String pattern, Object[] args) {
        super(pattern);
        this.args = args;
    }

    public NLSMessage(String pattern, Object arg0) {
        this(pattern, new Object[] { arg0 });
    }

    public NLSMessage(String pattern, Object arg0, Object arg1) {
        this(pattern, new Object[] { arg0, arg1 });
    }

    public NLSMessage(String pattern, Object arg0, Object arg1, Object arg2) {
        this(pattern, new Object[] { arg0, arg1, arg2 });
    }

    public NLSMessage(String pattern, Object arg0, Object arg1, Object arg2, Object arg3) {
        this(pattern, new Object[] { arg0, arg1, arg2, arg3 });
    }

    public NLSMessage(String pattern, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        this(pattern, new Object[] { arg0, arg1, arg2, arg3, arg4 });
    }

    public NLSMessage(String pattern, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        this(pattern, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
    }

    public NLSMessage(ResourceBundle bundle, String key) {
        super(bundle.getString(key));
    }

    public NLSMessage(ResourceBundle bundle, String key, Object[] args) {
        super(bundle.getString(key));
        this.args = args;
    }

    public NLSMessage(ResourceBundle bundle, String key, Object arg0) {
        this(bundle.getString(key), new Object[] { arg0 });
    }

    public NLSMessage(ResourceBundle bundle, String key, Object arg0, Object arg1) {
        this(bundle.getString(key), new Object[] { arg0, arg1 });
    }

    public NLSMessage(ResourceBundle bundle, String key, Object arg0, Object arg1, Object arg2) {
        this(bundle.getString(key), new Object[] { arg0, arg1, arg2 });
    }

    public NLSMessage(ResourceBundle bundle, String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        this(bundle.getString(key), new Object[] { arg0, arg1, arg2, arg3 });
    }

    public NLSMessage(ResourceBundle bundle, String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        this(bundle.getString(key), new Object[] { arg0, arg1, arg2, arg3, arg4 });
    }

    public NLSMessage(ResourceBundle bundle, String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        this(bundle.getString(key), new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
    }

    /**
     * Format the arguments, returning the resultant string. 
     * @return the formatted string
     */
    @Override
	public synchronized String toString() {
        if (buffer == null) buffer = new StringBuffer();
        buffer.setLength(0);
        if (args == null) return toPattern();
        format(args, buffer, null);
        return buffer.toString();
    }

    /**
     * Returns a formatted string with the specified arguments. The arguments
     * replace the current ones; if formatting fails, the previous arguments
     * are restored.
     * 
     * @param args the arguments to insert into the pattern
     * @return the formatted string
     */
    public synchronized String toString(Object[] args) {
        Object[] oldArgs = this.args;
        try {
            this.args = args;
            return toString();
        } catch (RuntimeException e) {
            this.args = oldArgs;
            throw e;
        }
    }

    /**
     * Returns a formatted string with the specified argument. The argument
     * replaces the current arguments; if formatting fails, the previous
     * arguments are restored.
     * 
     * @param arg0 the argument to insert into the pattern
     * @return the formatted string
     */
    public String toString(Object arg0) {
        return toString(new Object[] { arg0 });
    }

    /**
     * Returns a formatted string with the specified arguments. The arguments
     * replace the current ones; if formatting fails, the previous arguments
     * are restored.
     * 
     * @return the formatted string
     */
    public String toString(Object arg0, Object arg1) {
        return toString(new Object[] { arg0, arg1 });
    }

    /**
     * Returns a formatted string with the specified arguments. The arguments
     * replace the current ones; if formatting fails, the previous arguments
     * are restored.
     * 
     * @return the formatted string
     */
    public String toString(Object arg0, Object arg1, Object arg2) {
        return toString(new Object[] { arg0, arg1, arg2 });
    }

    /**
     * Returns a formatted string with the specified arguments. The arguments
     * replace the current ones; if formatting fails, the previous arguments
     * are restored.
     * 
     * @return the formatted string
     */
    public String toString(Object arg0, Object arg1, Object arg2, Object arg3) {
        return toString(new Object[] { arg0, arg1, arg2, arg3 });
    }

    /**
     * Returns a formatted string with the specified arguments. The arguments
     * replace the current ones; if formatting fails, the previous arguments
     * are restored.
     * 
     * @return the formatted string
     */
    public String toString(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        return toString(new Object[] { arg0, arg1, arg2, arg3, arg4 });
    }

    /**
     * Returns a formatted string with the specified arguments. The arguments
     * replace the current ones; if formatting fails, the previous arguments
     * are restored.
     * 
     * @return the formatted string
     */
    public String toString(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return toString(new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
    }

    /**
     * Format an array of objects into a locale pattern specified in a ResourceBundle.
     * 
     * @param bundle Where to pick up the pattern.
     * @param key The key in the resource bundle for the pattern.
     * @param args An array of objects to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(ResourceBundle bundle, String key, Object[] args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    /**
     * Format an array of objects into a locale pattern specified in a
     * ResourceBundle. Note that this method does <b>not</b> perform any
     * synchronization on the {@link MessageFormat} object used to format.
     * 
     * @param bundle Where to pick up the pattern.
     * @param key The key in the resource bundle for the pattern.
     * @param arg0 The object to format into the pattern.
     * @return A string formatted with the object set.
     */
    public static String format(ResourceBundle bundle, String key, Object arg0) {
        return MessageFormat.format(bundle.getString(key), arg0);
    }

    /**
     * Format an array of objects into a locale pattern specified in a
     * ResourceBundle. Note that this method does <b>not</b> perform any
     * synchronization on the {@link MessageFormat} object used to format.
     * 
     * @param bundle Where to pick up the pattern.
     * @param key The key in the resource bundle for the pattern.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(ResourceBundle bundle, String key, Object arg0, Object arg1) {
        return MessageFormat.format(bundle.getString(key), arg0, arg1);
    }

    /**
     * Format an array of objects into a locale pattern specified in a
     * ResourceBundle. Note that this method does <b>not</b> perform any
     * synchronization on the {@link MessageFormat} object used to format.
     * 
     * @param bundle Where to pick up the pattern.
     * @param key The key in the resource bundle for the pattern.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @param arg2 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(ResourceBundle bundle, String key, Object arg0, Object arg1, Object arg2) {
        return MessageFormat.format(bundle.getString(key), arg0, arg1, arg2);
    }

    /**
     * Format an array of objects into a locale pattern specified in a
     * ResourceBundle. Note that this method does <b>not</b> perform any
     * synchronization on the {@link MessageFormat} object used to format.
     * 
     * @param bundle Where to pick up the pattern.
     * @param key The key in the resource bundle for the pattern.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @param arg2 The object to format into the pattern.
     * @param arg3 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(ResourceBundle bundle, String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        return MessageFormat.format(bundle.getString(key), arg0, arg1, arg2, arg3);
    }

    /**
     * Format an array of objects into a locale pattern specified in a
     * ResourceBundle. Note that this method does <b>not</b> perform any
     * synchronization on the {@link MessageFormat} object used to format.
     * 
     * @param bundle Where to pick up the pattern.
     * @param key The key in the resource bundle for the pattern.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @param arg2 The object to format into the pattern.
     * @param arg3 The object to format into the pattern.
     * @param arg4 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(ResourceBundle bundle, String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        return MessageFormat.format(bundle.getString(key), arg0, arg1, arg2, arg3, arg4);
    }

    /**
     * Format an array of objects into a locale pattern specified in a
     * ResourceBundle. Note that this method does <b>not</b> perform any
     * synchronization on the {@link MessageFormat} object used to format.
     * 
     * @param bundle Where to pick up the pattern.
     * @param key The key in the resource bundle for the pattern.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @param arg2 The object to format into the pattern.
     * @param arg3 The object to format into the pattern.
     * @param arg4 The object to format into the pattern.
     * @param arg5 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(ResourceBundle bundle, String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return MessageFormat.format(bundle.getString(key), arg0, arg1, arg2, arg3, arg4, arg5);
    }

    /**
     * Format an array of objects into a locale pattern specified as a string. Note that this method does <b>not</b> perform any
     * synchronization on the other {@link MessageFormat} object used to format.
     * 
     * @param pattern The pattern to use for formatting.
     * @param arg0 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(String pattern, Object arg0) {
        return MessageFormat.format(pattern, arg0);
    }

    /**
     * Format an array of objects into a locale pattern specified as a string. Note that this method does <b>not</b> perform any
     * synchronization on the other {@link MessageFormat} object used to format.
     * 
     * @param pattern The pattern to use for formatting.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(String pattern, Object arg0, Object arg1) {
        return MessageFormat.format(pattern, arg0, arg1);
    }

    /**
     * Format an array of objects into a locale pattern specified as a string. Note that this method does <b>not</b> perform any
     * synchronization on the other {@link MessageFormat} object used to format.
     * 
     * @param pattern The pattern to use for formatting.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @param arg2 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(String pattern, Object arg0, Object arg1, Object arg2) {
        return MessageFormat.format(pattern, arg0, arg1, arg2);
    }

    /**
     * Format an array of objects into a locale pattern specified as a string. Note that this method does <b>not</b> perform any
     * synchronization on the other {@link MessageFormat} object used to format.
     * 
     * @param pattern The pattern to use for formatting.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @param arg2 The object to format into the pattern.
     * @param arg3 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(String pattern, Object arg0, Object arg1, Object arg2, Object arg3) {
        return MessageFormat.format(pattern, arg0, arg1, arg2, arg3);
    }

    /**
     * Format an array of objects into a locale pattern specified as a string. Note that this method does <b>not</b> perform any
     * synchronization on the other {@link MessageFormat} object used to format.
     * 
     * @param pattern The pattern to use for formatting.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @param arg2 The object to format into the pattern.
     * @param arg3 The object to format into the pattern.
     * @param arg4 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(String pattern, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        return MessageFormat.format(pattern, arg0, arg1, arg2, arg3, arg4);
    }

    /**
     * Format an array of objects into a locale pattern specified as a string. Note that this method does <b>not</b> perform any
     * synchronization on the other {@link MessageFormat} object used to format.
     * 
     * @param pattern The pattern to use for formatting.
     * @param arg0 The object to format into the pattern.
     * @param arg1 The object to format into the pattern.
     * @param arg2 The object to format into the pattern.
     * @param arg3 The object to format into the pattern.
     * @param arg4 The object to format into the pattern.
     * @param arg5 The object to format into the pattern.
     * @return A string formatted with the objects set.
     */
    public static String format(String pattern, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return MessageFormat.format(pattern, arg0, arg1, arg2, arg3, arg4, arg5);
    }
}
