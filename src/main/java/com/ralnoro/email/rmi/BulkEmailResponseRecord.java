/*
 * Serializable description of where a response goes: driver, URI, credentials, table and column
 * signature, plus JMS factory, queue, topic, URI and credentials and a JNDI context, and also
 * event name, time and properties.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Properties;

/**
 * The record is Serializable but not Remote, so when it is passed to a remote call such as
 * postResponseRecord, the receiver gets a copy.
 */
public interface BulkEmailResponseRecord extends Serializable {

	boolean equals(BulkEmailResponseRecord r);

	String getJndiContext();

	void setJndiContext(String v);

	String getJMSUri();

	void setJMSUri(String v);

	String getJMSUser();

	void setJMSUser(String v);

	String getJMSPassword();

	void setJMSPassword(String v);

	String getJMSFactory();

	void setJMSFactory(String v);

	String getJMSTopic();

	void setJMSTopic(String v);

	void setJMSQueue(String v);

	String getJMSQueue();

	String getColumnSignature();

	void setColumnSignature(String v);

	String getDriver();

	void setDriver(String v);

	String getURI();

	void setURI(String v);

	String getUserid();

	void setUserid(String v);

	String getPassword();

	void setPassword(String v);

	String getTable();

	void setTable(String v);

	String getEvent();

	void setEvent(String v);

	long getTime();

	void setTime(long v);

	Properties getProperties();

	void setProperties(Properties v);

}
