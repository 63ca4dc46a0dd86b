/*
 * Serializable contract returning a string form, a table string, a link Properties table and a
 * BulkEmailDataProvider.
 */
package com.ralnoro.email.server.history;

import com.ralnoro.email.rmi.BulkEmailDataProvider;

import java.io.Serializable;
import java.util.Properties;

public interface ResponseCollector extends Serializable {
    public String toString();
    public String getTable();
    public Properties getLinkTable();
    public BulkEmailDataProvider getDataProvider();
}
