/*
 * Holds one response record's target: driver, URI, user, password, table, column signature, event
 * name, timestamp and properties, plus JMS factory, queue, topic, URI and credentials and a JNDI
 * context. Starting values are "", except properties, which start null, and time, which starts at
 * 0. Setters keep URI, user, password and every JMS/JNDI field non-null, by turning null into ""
 * or by ignoring it. This lets equals call equals on those fields directly. Driver, table, column
 * signature and event accept null.
 */
package com.ralnoro.email.rmi;

import java.util.Properties;

public class BulkEmailResponseRecordImpl implements BulkEmailResponseRecord {

    private static final long serialVersionUID = 1L;
    private String m_driver = "";
	private String m_uri ="";
	private String m_user ="";
	private String m_password ="";
	private String m_table ="";
	private String m_event ="";
	private long m_time = 0;
	private Properties m_props;
	private String m_col_signature = "";
 	private String m_jms_factory = "";
	private String m_jms_queue = "";
	private String m_jms_topic="";
	private String m_jms_uri="";
	private String m_jndi_context="";
	private String m_jms_user="";
	private String m_jms_password="";	

/**
 * Records are equal when they target the same table through the same connection and columns.
 */
public boolean equals(BulkEmailResponseRecord r) {
	// Driver, table and column signature may have been set to null, so they are compared
	// null-safely. URI, password and user are never null here, so they call equals directly, and a
	// null value from r just gives false. Event, time, properties and the JMS/JNDI fields are not
	// compared, so two records that differ only in event still match.
	return 
	    ((m_col_signature == null ? r.getColumnSignature() == null : m_col_signature.equals(r.getColumnSignature())) &&
		 (m_driver == null ? r.getDriver() == null : m_driver.equals(r.getDriver())) &&
		 m_uri.equals(r.getURI()) &&
		 m_password.equals(r.getPassword()) &&
		 m_user.equals(r.getUserid()) &&
		 (m_table == null ? r.getTable() == null : m_table.equals(r.getTable())) );	 
}

public String getColumnSignature() {
	return m_col_signature;
}

public String getDriver() {
	return m_driver;
}

public String getEvent() {
	return m_event;
}

public String getPassword() {
	return m_password;
}

public Properties getProperties() {
	return m_props;
}

public String getTable() {
	return m_table;
}

public long getTime() {
	return m_time;
}

public String getURI() {
	return m_uri;
}

public String getUserid() {
	return m_user;
}

public void setColumnSignature(String v) {
		m_col_signature = v;
	}

public void setDriver(String v) {
		m_driver=v;
	}

public void setEvent(String v) {
		m_event=v;
	}

public void setPassword(String v) {
		m_password=v;
		// Null becomes "" so that equals never calls a method on a null m_password.
		if (m_password == null) m_password = "";
	}

public void setProperties(Properties v) {
		m_props=v;
	}

public void setTable(String v) {
		m_table=v;
	}

public void setTime(long v) {
		m_time=v;
	}

public void setURI(String v) {
		// A null URI is ignored, so the previous value stays; that value starts as "".
		if (v != null)
		m_uri=v;
	}

public void setUserid(String v) {
		m_user=v;
		if (m_user == null) m_user=""; 
	}

public String getJMSQueue() {
	return m_jms_queue;
}

    public void setJMSQueue(String q) {
      // Null is ignored here and in each other JMS and JNDI setter, so those getters never return
      // null.
      if (q!= null)
    	m_jms_queue=q;
    }

public String getJMSFactory() {
	return m_jms_factory;
}

    public void setJMSFactory(String f) {
      if (f!= null)
    	m_jms_factory=f;
    }

public String getJMSTopic() {
	return m_jms_topic;
}

public void setJMSTopic(String t) {
	if (t != null)
	  m_jms_topic = t;
}

public String getJndiContext() {
		return m_jndi_context;
	}

public void setJndiContext(String f) {
      if (f!= null)
    	m_jndi_context =f;
	}

public String getJMSUri() {
		return m_jms_uri;
	}

public void setJMSUri(String f) {
	    if (f!= null)
	      m_jms_uri=f;
	}

public String getJMSUser() {
		return m_jms_user;
	}

public void setJMSUser(String f) {
	    if (f!= null)
	      m_jms_user=f;
	}

public String getJMSPassword() {
		return m_jms_password;
	}

public void setJMSPassword(String f) {
	    if (f!= null)
	      m_jms_password=f;
	}
}
