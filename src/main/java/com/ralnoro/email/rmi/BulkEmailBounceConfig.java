package com.ralnoro.email.rmi;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

/**
 * This class defines the Bulk Email Server Bounce Manager Configuration
 * properties.  
 */
public interface BulkEmailBounceConfig extends Serializable {

	/**
	 * @return the Email Server for inbound email authentication
	 */
	public String getEmailServer();
	/**
	 * @return the Email User for inbound email authentication
	 */
	public String getEmailUser();
	/**
	 * @return the Email Password for inbound email authentication
	 */
	public String getEmailPassword();
	/**
	 * @return the Email Folder for inbound email authentication
	 */
	public String getEmailFolder();
	/**
	 * @return the Email Protocol for inbound email authentication
	 */
	public String getEmailProtocol();
	/**
	 * @return the Email Port for inbound email authentication
	 */
	public int getEmailPort();
	/**
	 * @return the connection name
	 */
	public String getConnectionName();
	/**
	 * @return the JDBC driver
	 */
	public String getJDBCDriver();
	/**
	 * @return the JDBC user
	 */
	public String getJDBCUser();
	/**
	 * @return the JDBC password
	 */
	public String getJDBCPassword();
	/**
	 * @return the JDBC table
	 */
	public String getJDBCTable();
	/**
	 * @return the JDBC URI
	 */
	public String getJDBCUri();
	/**
	 * @return the Bounce directory
	 */
	public File getBounceDir();

//	List of Bounce Categories.
	public Vector getCategoryList();
	/**
	 * Because the interface extends Serializable, implementations carry all of these settings,
	 * passwords included, whenever they are serialized.
	 */
	public void setEmailServer(String emailServer);
	public void setEmailUser(String emailUser);
	public void setEmailPassword(String emailPassword);
	public void setEmailFolder(String emailFolder);
	public void setEmailProtocol(String emailProtocol);
	public void setEmailPort(int emailPort);
	public void setConnectionName(String connectionName);
	public void setJDBCDriver(String jdbcDriver);
	public void setJDBCUser(String jdbcUser);
	public void setJDBCPassword(String jdbcPassword);
	public void setJDBCTable(String jdbcTable);
	public void setJDBCUri(String jdbcUri);
	public void getBounceDir(File bounceDir);
	public void setCategoryList(Vector categoryList);

	/**
	 * Returns true or false rather than throwing, so callers must check the result.
	 */
	public boolean removeRule(BounceCategory category, BounceClassificationRule rule);

	Vector getCategoryRulesList(String categoryName);
	BounceCategory getCategory(String categoryName);
	/**
	 * Like removeRule, this reports its outcome as a boolean.
	 */
	boolean addRule(BounceClassificationRule classification_rule);
	boolean updateRule(BounceClassificationRule old_rule, BounceClassificationRule new_rule);
	
	int getNewRuleId();
	void setNewRuleId(int newRuleId);
	/**
	 * Returns the BounceCategory created for the given name.
	 */
	BounceCategory addCategory(String category_name);
	void removeCategory(BounceCategory deleteCategory);
	
	 /**
	  * JMS connection settings, kept separate from the JDBC settings above.
	  */
	 void setJmsFactory(String factory);
	  void setJmsQueue(String queue);
	  void setJmsTopic(String topic);	 
	  void setJmsEnabled(boolean b);
	  boolean getJmsEnabled();
	  String getJmsFactory();
	  String getJmsQueue();
	  String getJmsTopic();
	  public void setJmsUri(String s);
	  public String getJmsUri();
	  public void setJndiContext(String s);
	  public String getJndiContext();
	  public void setJmsUser(String s);
	  public String getJmsUser();
	  public void setJmsPassword(String s);
	  public String getJmsPassword();
}
