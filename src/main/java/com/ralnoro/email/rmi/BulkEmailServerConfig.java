/*
 * Declares the serializable bundle of server settings that BulkEmailServer returns from
 * getConfigObject and accepts in setConfigObject. It covers thread limits, render block size, mail
 * servers and message defaults, JDBC, JMS and audit connection details, logging, bounce and
 * cleanup timing, proxy, preview behaviour and notification lists. Most settings are get/set
 * pairs, but five values have getters only. When an instance crosses RMI by value, setter calls
 * change only the receiver's copy until it is sent back through setConfigObject.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Vector;

public interface BulkEmailServerConfig extends Serializable {
    /**
     * None of the five getter-only values (this one, getServerMode, getPort, getLinkResolverHREF
     * and getOptOutServletHREF) can be changed through this interface.
     */
    public long getSelfId();
    public int getContextMaxThreads();
    public int getStaticMaxThreads();
    public int getRenderBlockSize();
    /**
     * Email servers and execution contexts are raw Vectors whose element types are set by the
     * implementation. Their setters take a whole Vector.
     */
    public Vector getEmailServers();
    public int getPreviews();
    public int getSendRetrys();
    public int getAuditLevel();
    public String getCrumbHREF();
    public String getTrackerHREF();
    public String getJDBCDriver();
    public String getJDBCUri();
    public String getJDBCDefaultTable();
    public String getResponseTable();
    public String getDefaultSubject();
    public String getDefaultReplyTo();
    public String getDefaultFrom();
    public String getDefaultMailFrom();
    public int getLoggingLevel();
    public int getBroadcastStorage();
    /**
     * Paired with setLogEcho below; the getter is named echoLog, not getLogEcho.
     */
    public boolean echoLog();
    public int getSendMode();
    public int getTestDelay();
    public Vector getExecutionContexts();
    public int getServerMode();
    
    public void setContextMaxThreads(int contextMaxThreads);
    public void setStaticMaxThreads(int staticMaxThreads);
    public void setRenderBlockSize(int blockSize);
    public void setEmailServers(Vector emailServers);
    public void setPreviews(int previews);
    public void setSendRetrys(int sendRetrys);
    public void setAuditLevel(int auditLevel);
    public void setCrumbHREF(String crumbHREF);
    public void setTrackerHREF(String trackerHREF);
    public void setJDBCDriver(String jdbcDriver);
    public void setJDBCUri(String jdbcUri);
    public void setJDBCDefaultTable(String jdbcDefaultTable);
    public void setResponseTable(String responseTable);
    public void setDefaultSubject(String defSubject);
    public void setDefaultReplyTo(String defReplyTo);
    public void setDefaultFrom(String defFrom);
    public void setDefaultMailFrom(String defMailFrom);
    public void setLoggingLevel(int loggingLevel);
    public void setBroadcastStorage(int broadcastStorage);
    public void setLogEcho(boolean logEcho);
    public void setSendMode(int sendMode);
    public void setTestDelay(int testDelay);
    public void setExecutionContexts(Vector executionContexts);
    
    /**
     * Memory limits are Strings here, not numeric types.
     */
    public String getMaxMemory();
    public String getMinMemory();
    public void setMaxMemory(String value);
    public void setMinMemory(String value);
    public void setBounceAutoCheck(boolean value);
    public boolean getBounceAutoCheck();
    /**
     * Delays and the preview timeout are longs, while thread counts, levels and modes are ints.
     * Units are fixed by the implementation.
     */
    public void setBounceAutoCheckDelay(long value);
    public long getBounceAutoCheckDelay();
    public void setAutoCleanup(boolean cleanup);
    public boolean getAutoCleanup();
    public void setAutoCleanupDelay(long value);
    public long getAutoCleanupDelay();
    public void setBroadcastMax(int value);
    public int getBroadcastMax();
    public void setProxyPort(int proxyPort);
    public int getProxyPort();
    public void setProxyHost(String proxyHost);
    public String getProxyHost();
    public void setPreviewTimeout(long value);
    public long getPreviewTimeout();
    public int getPort();
    public int getSecurityLevel();
    public void setSecurityLevel(int securityLevel);
    public void setJmsEnabled(boolean jmsEnabled);
    public void setJmsFactory(String jmsFactory);
    public void setJmsQueue(String jmsQueue);
    public void setJmsTopic(String jmsTopic);
    public boolean getJmsEnabled();
    public String getJmsFactory();
    public String getJmsQueue();
    public String getJmsTopic();
    public void setJmsUri(String jmsUri);
    public String getJmsUri();
    public void setJndiContext(String jndiContext);
    public String getJndiContext();
    public void setJmsUser(String jmsUser);
    public String getJmsUser();
    public void setJmsPassword(String jmsPassword);
    /**
     * Passwords for the JMS and audit connections are read and written as plain Strings through
     * this interface.
     */
    public String getJmsPassword();
    
    /**
     * Audit settings form a second driver, URI, user, password and table group beside the main
     * JDBC ones, plus a connection name.
     */
    public String getAuditDriver();
    public String getAuditUri();
    public String getAuditPassword();
    public String getAuditConnectionName();
    public String getAuditUser();
    public String getAuditTable();
    
    public void setAuditDriver(String auditDriver);
    public void setAuditUri(String auditUri);
    public void setAuditPassword(String auditPassword);
    public void setAuditConnectionName(String auditConnectionName);
    public void setAuditUser(String auditUser);
    public void setAuditTable(String auditTable);
    
    public void setSpoolerThreads(int spoolerThreads);
    public int getSpoolerThreads();
    
    public void setUTF8Mode(boolean utf8Mode);
    public boolean getUTF8Mode();
    
    public void setTransferEncoding(String encoding);
    public String getTransferEncoding();
    
    public String getLinkResolverHREF();
    public String getOptOutServletHREF();
    
    public boolean getOptOutApplication();
    public void setOptOutApplication(boolean value);
    
    public boolean getUniqueAuditTables();
    public void setUniqueAuditTables(boolean value);
    
    public boolean getPreviewSplitting();
    public void setPreviewSplitting(boolean value);
    
    public boolean getPreviewPrefixing();
    public void setPreviewPrefixing(boolean value);
    
    public void setDuplicateElimination(boolean value);
    /**
     * Getter for setDuplicateElimination above; the getter is spelled getDuplicationElimination.
     */
    public boolean getDuplicationElimination();
    
    public int getScheduler();
    public void setScheduler(int value);
    
    /**
     * Besides this general list, five notify lists each have a get/set pair taking a raw Vector:
     * start, add, finish, cancel and remove.
     */
    public Vector getNotificationList();
    public void setNotificationList(Vector value);
    
    public void setStartNotifyList(Vector value);
    public Vector getStartNotifyList();
    
    public void setAddNotifyList(Vector value);
    public Vector getAddNotifyList();
    
    public void setFinishNotifyList(Vector value);
    public Vector getFinishNotifyList();
    
    public void setCancelNotifyList(Vector value);
    public Vector getCancelNotifyList();
    
    public void setRemoveNotifyList(Vector value);
    public Vector getRemoveNotifyList();
}
