/*
 * Serializable host, user id and password triple in which only the host can be changed through
 * this interface.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;

public interface BulkEmailServerContextHost extends Serializable {
    public String getHost();
    public String getUserId();
    public String getPassword();
    public void setHost(String host);
}
