package com.ralnoro.email.rmi;

import java.util.Properties;

/**
 * 
 * The BulkEmailResponseRecordImpl object is the serializable response record.
 * 
 * 
 * @see BulkEmailResponseRecord
 * 
 */
public class BulkEmailResponseRecordImpl implements BulkEmailResponseRecord {
  /**
   * The fixed serialVersionUID keeps older serialized records readable while the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;
  private String m_driver = "";

  private String m_uri = "";

  private String m_user = "";

  private String m_password = "";

  private String m_table = "";
  
  private String m_event = "";

  private long m_time = 0;
  
  private Properties m_props;

  private String m_col_signature = "";
  
  // jms connector information
  private String m_jms_factory = ""; 
  private String m_jms_queue = "";
  private String m_jms_topic = ""; 
  private String m_jms_uri = "";
  private String m_jndi_context ="";
  private String m_jms_user = "";
  private String m_jms_password = "" ;

  public BulkEmailResponseRecordImpl() {

  }

  /**
   * Create a ResponseRecord from a DataProvider
   * 
   * @param dataProvider The dataProvider
   */
  public BulkEmailResponseRecordImpl(BulkEmailDataProvider dataProvider) {
    // Only connection data is copied from the provider. Table, event, time and column signature
    // keep their defaults.
    setDriver(dataProvider.getDriver());
    setURI(dataProvider.getURI());
    setUserid(dataProvider.getUserID());
    setPassword(dataProvider.getPassword());
  }

  /**
   * Compares the column signature, driver, uri, password, user and table
   * against the compared ResponseRecord object
   * 
   * @param r The ResponseRecord to compare against.
   * @return True if all of the members are the same.
   */
  public boolean equals(BulkEmailResponseRecord r) {
    // Compares only the six connection and table fields; event, time, properties and JMS settings
    // are ignored. This is an overload, not equals(Object), so it is used only when the argument's
    // static type is BulkEmailResponseRecord.
    return (m_col_signature == null ? r.getColumnSignature() == null : m_col_signature.equals(r.getColumnSignature())) &&
    	   (m_driver == null ? r.getDriver() == null : m_driver.equals(r.getDriver())) && 
           m_uri.equals(r.getURI()) &&
           m_password.equals(r.getPassword()) && 
           m_user.equals(r.getUserid()) && 
    	   (m_table == null ? r.getTable() == null : m_table.equals(r.getTable()));
  }

  
  /**
   * @return The column signature
   */
  public String getColumnSignature() {
    return m_col_signature;
  }

  /**
   * Sets the column signature
   * 
   * @param signature The column signature
   */
  public void setColumnSignature(String signature) {
    m_col_signature = signature;
  }
  
  /**
   * @return The ResponseRecord's driver information.
   */
  public String getDriver() {
    return m_driver;
  }

  /**
   * @param driver Sets the JDBC Driver information.
   */
  public void setDriver(String driver) {
    // Stored as given, including null.
    m_driver = driver;
  }

  
  /**
   * @return The ResponseRecord's URI information.
   */
  public String getURI() {
    return m_uri;
  }

  /**
   * @param uri Allows the developer to set the URI for the ResponseRecord.
   */
  public void setURI(String uri) {
    // Unlike setUserid and setPassword, a null here keeps the current URI instead of blanking it.
    if (uri != null)
      m_uri = uri;
  }

  /**
   * @return The String userid for this Response table.
   */
  public String getUserid() {
    return m_user;
  }

  /**
   * @param userId Allows the developer to set the userid for this
   * Response table. A null value becomes a blank string "".
   */
  public void setUserid(String userId) {
    m_user = userId;
    if (m_user == null)
      m_user = "";
  }

  /**
   * @return The response database password
   */
  public String getPassword() {
    return m_password;
  }

  /**
   * @param password Allows the developer to set the database password for this
   * response database. A null value becomes a blank string "".
   */
  public void setPassword(String password) {
    m_password = password;
    if (m_password == null)
      m_password = "";
  }

  /**
   * @return The response table name.
   */
  public String getTable() {
    return m_table;
  }

  /**
   * @param table Allows the developer to set the table name for this Response.
   */
  public void setTable(String table) {
    // Stored as given, including null.
    m_table = table;
  }
  
  /**
   * @return The response event.
   */
  public String getEvent() {
    return m_event;
  }

  /**
   * @param event Allows the developer to set the event information
   * for this Response.
   */
  public void setEvent(String event) {
    m_event = event;
  }

  /**
   * @return The Response time information as a long 
   */
  public long getTime() {
    return m_time;
  }

  /**
   * @param time Allows the developer to set the response time
   * for this Response.
   */
  public void setTime(long time) {
    m_time = time;
  }
  
  /**
   * @return m_props The ResponseRecord Properties
   */
  public Properties getProperties() {
    return m_props;
  }

  /**
   * Allows the Developer to store supplementary information regarding this
   * response.
   */
  public void setProperties(Properties props) {
    // Keeps the caller's Properties object itself, so later changes to it show up here.
    m_props = props;
  }
  
  // The following methods hold the JMS connection configuration.
  public String getJMSQueue() {
    return m_jms_queue;
  }
  
  public void setJMSQueue(String q) {
	  // The JMS setters ignore null, so these getters return "" until a non-null value is set.
	  if (q != null) m_jms_queue = q;
  }
  
  public String getJMSFactory() {
	    return m_jms_factory;
	  }
	  
  public void setJMSFactory(String f) {
	  if (f!=null) m_jms_factory = f;
  }

  public String getJMSTopic() {
    return m_jms_topic;
  }
  
  public void setJMSTopic(String t) {
	  if (t != null) m_jms_topic = t;
  }
  
  public String getJndiContext() {
	    return m_jndi_context;
	  }
	  
	  public void setJndiContext(String context) {
		  if (context != null) m_jndi_context = context;
	  }

  public String getJMSUri() {
    return m_jms_uri;
  }
  
  public void setJMSUri(String uri) {
	  if (uri != null) m_jms_uri = uri;
  }

  public String getJMSUser() {
    return m_jms_user;
  }
 
  public void setJMSUser(String user) {
	  if (user != null) m_jms_user = user;
  }

  public String getJMSPassword() {
    return m_jms_password;
  }
  
  public void setJMSPassword(String password) {
	  if (password != null) m_jms_password = password;
  }

}
