/*
 * Declares a serializable settings object for bounce handling. It covers where bounced mail is
 * read from (server, user, password, folder, protocol and port), a JDBC connection and table, a
 * local bounce directory, JMS and JNDI settings, and the bounce categories with their
 * classification rules. Because it is Serializable rather than Remote, an instance crosses RMI as
 * a copy, so setters called on the receiving side alter only that copy.
 */
package com.ralnoro.email.rmi;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

public interface BulkEmailBounceConfig extends Serializable
{
	public String getEmailServer();

	public String getEmailUser();

	public String getEmailPassword();

	public String getEmailFolder();

	public String getEmailProtocol();

	public int getEmailPort();

	public String getConnectionName();

	public String getJDBCDriver();

	public String getJDBCUser();
	
	public String getJDBCPassword();

	public String getJDBCTable();

	public String getJDBCUri();

	public File getBounceDir();

	/**
	 * The category list is handed over as a raw Vector whose element type the signature does not
	 * fix, while single categories come back from getCategory and addCategory as remote
	 * BounceCategory references.
	 */
	public Vector getCategoryList();

	public void setEmailServer(String server);

	public void setEmailUser(String user);

	public void setEmailPassword(String password);

	public void setEmailFolder(String folder);

	public void setEmailProtocol(String protocol);

	public void setEmailPort(int port);

	public void setConnectionName(String connectionName);

	public void setJDBCDriver(String driver);

	public void setJDBCUser(String user);
	
	public void setJDBCPassword(String password);

	public void setJDBCTable(String connectionName);

	public void setJDBCUri(String uri);

	public void getBounceDir(File bdir);

	public void setCategoryList(Vector vector);
	
	public boolean removeRule(BounceCategory cat, BounceClassificationRule rule);

	/**
	 * The rule list is looked up by the category's name string, as getCategory does, not by a
	 * BounceCategory reference.
	 */
	public Vector getCategoryRulesList(String category);

	public BounceCategory getCategory(String str);

	public boolean addRule(BounceClassificationRule rule);

	public boolean updateRule(BounceClassificationRule rule1, BounceClassificationRule rule2);

	/**
	 * The new rule id is an int, but BounceClassificationRule stores its id as a String, so the
	 * number must be converted before setId.
	 */
	public int getNewRuleId();
	
	public BounceCategory addCategory(String category);

	public void removeCategory(BounceCategory cat);

	/* JMS settings */
	public void setJmsFactory(String str);

	public void setJmsQueue(String str);

	public void setJmsTopic(String str);

	public void setJmsEnabled(boolean flag);
	
	public boolean getJmsEnabled();

	public String getJmsFactory();

	public String getJmsQueue();
	public String getJmsTopic();

	public void setJmsUri(String str);

	public String getJmsUri();

	public void setJndiContext(String str);

	public String getJndiContext();

	public void setJmsUser(String str);

	public String getJmsUser();

	public void setJmsPassword(String str);

	public String getJmsPassword();
}
