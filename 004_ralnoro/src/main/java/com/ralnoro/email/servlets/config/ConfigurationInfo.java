/*
 * Holds the settings chosen for a servlet deployment: a destination JDBC provider, link-table and
 * opt-out-table providers, debug and JMS/JNDI values, proxies and extra jars. It also keeps lists
 * of DOM nodes registered through the add...Node methods. updateNodes later writes each setting
 * into every node registered for it, so the DOM tree that owns those nodes ends up carrying the
 * chosen values. A node must be added before updateNodes runs to receive a value. Non-blank
 * passwords are written through JDBCUtils.encodePassword, and null or blank ones as an empty
 * string. The JMS getters fall back to the first registered node's current text when no explicit
 * value has been set.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;

import java.util.Vector;

import org.w3c.dom.Node;

public class ConfigurationInfo
{
	/**
	 * The location and name of the WAR file to unzip and configure
	 */
	private String m_inZipName = "";

	/* Destination provider information */
	private JDBCDataProvider m_provider = null;

	/* Link table provider information */
	private JDBCDataProvider m_link_provider = null;

	/* Opt Out provider information */
	private JDBCDataProvider m_optout_provider = null;

	/* Everything you would ever want or need to know about the email
	 * link table.
	 */
	private String m_link_table = "";
	/**
	 * Written into every error-page node by updateNodes, but only while a link provider is set.
	 */
	private String m_error_page = "";

	/* Everything you would ever want or need to know about the email
	 * opt out list table.
	 */
	private String m_optout_table = "";

	/* Our debug flag
	 */
	private boolean m_debug = false;

	/** JMS/JNDI objects */
	private boolean m_jmsEnabled = false;
	/**
	 * An empty string means "not set": the matching getter then reads the first registered node
	 * instead of this field.
	 */
	private String  m_jndiContext = "";
	private String  m_jmsUri = ""; 
	private String  m_jmsQueue = "";
	private String  m_jmsTopic = "";
	private String  m_jmsFactory = "";
	private String  m_jmsUserid = "";
	private String  m_jmsPassword = "";

	/* The Proxy List
	 */
	private Vector m_proxies = new Vector();

	/**
	 * Various and Sundry lists of nodes that are located in the XML configuration file
	 */
	private Vector connectionNodes = new Vector();
	private Vector driverNodes = new Vector();
	private Vector uriNodes = new Vector();
	private Vector useridNodes = new Vector();
	private Vector passwordNodes = new Vector();
	private Vector debugNodes = new Vector();

	private Vector linkTableNodes = new Vector();
	private Vector linkDriverNodes  = new Vector();
	private Vector linkUriNodes  = new Vector();
	private Vector linkUseridNodes  = new Vector();
	private Vector linkPasswordNodes  = new Vector();
	private Vector errorPageNodes  = new Vector();

	private Vector optoutTableNodes = new Vector();
	private Vector optoutDriverNodes  = new Vector();
	private Vector optoutUriNodes  = new Vector();
	private Vector optoutUseridNodes  = new Vector();
	private Vector optoutPasswordNodes  = new Vector();
	private Vector optoutRedirectNodes  = new Vector();
	private Vector optoutRedirectLinkNodes  = new Vector();

	private Vector jmsEnabledNodes = new Vector();
	private Vector jndiContextNodes = new Vector();
	private Vector jmsUriNodes   = new Vector();
	private Vector jmsQueueNodes   = new Vector();
	private Vector jmsTopicNodes   = new Vector();
	private Vector jmsFactoryNodes  = new Vector();
	private Vector jmsUseridNodes  = new Vector();
	private Vector jmsPasswordNodes  = new Vector();

	private Vector proxyNodes = new Vector();

	/**
	 * Public fields with plain accessors; nothing in this class reads them.
	 */
	public String DOCTYPEpublic = "";
	public String DOCTYPEsystem = "";

	/**
	 * Stays null until setAdditionalJars is called; AdditionalJarsPanel.onNext stores its own
	 * jar-path vector here.
	 */
	public Vector additionalJars = null;

  /**
   * Unlike the node lists, this is a single node, so addPreventDDLNode replaces any earlier one
   * instead of appending.
   */
  private Node preventDDLNode;
  
  /**
   * Written into preventDDLNode only by the no-argument updateNodes, and only when both this value
   * and the node are non-null.
   */
  private String preventDDLValue;
  
	public ConfigurationInfo()
	{
	}

	public void setInZipName(String inZipName)
	{
		m_inZipName = inZipName;
	}

	public String getInZipName()
	{
		return m_inZipName;
	}

	public void setDOCTYPEpublic(String val)
	{
		this.DOCTYPEpublic = val;
	}

	public String getDOCTYPEpublic()
	{
		return this.DOCTYPEpublic;
	}

	public void setDOCTYPEsystem(String val)
	{
		this.DOCTYPEsystem = val;
	}

	public String getDOCTYPEsystem()
	{
		return this.DOCTYPEsystem;
	}


	/**
	 * Add a Node to the Node list.
	 * @param name Parameter to add
	 */
	public void addConnectionNode(Node name)
	{
		// Like every add...Node method, this only keeps the reference and writes nothing yet.
		// Duplicates are kept, so a node added twice is simply set twice by updateNodes.
		connectionNodes.add(name);
	}
  
  public void addDriverNode(Node name)
  {
    driverNodes.add(name);
  }

  public void addUriNode(Node name)
  {
    uriNodes.add(name);
  }
  
  public void addUseridNode(Node name)
  {
    useridNodes.add(name);
  }

  public void addPasswordNode(Node name)
  {
    passwordNodes.add(name);
  }

  // Opt out
  public void addOptRedirectNode(Node name) { optoutRedirectNodes.add(name);   }

  public void addOptRedirectLinkNode(Node name)
  {
    optoutRedirectLinkNodes.add(name);
  }

	/**
	 * Add a Node for our friend the Link Table.
	 * @param name Parameter to add
	 */
	public void addLinkTableNode(Node name)
	{
		linkTableNodes.add(name);
	}
	public void addErrorPageNode(Node name)
	{
		errorPageNodes.add(name);
	}

	public void addLinkDriverNode(Node name)
	{
		linkDriverNodes.add(name);
	}

	public void addLinkUriNode(Node name)
	{
		linkUriNodes.add(name);
	}

	public void addLinkUseridNode(Node name)
	{
		linkUseridNodes.add(name);
	}

	public void addLinkPasswordNode(Node name)
	{
		linkPasswordNodes.add(name);
	}

	/**
	 * Add a Node for our friend the Opt-Out table
	 * @param name Parameter to add
	 */
	public void addOptOutTableNode(Node name)
	{
		optoutTableNodes.add(name);
	}

	public void addOptOutDriverNode(Node name)
	{
		optoutDriverNodes.add(name);
	}

	public void addOptOutUriNode(Node name)
	{
		optoutUriNodes.add(name);
	}

	public void addOptOutUseridNode(Node name)
	{
		optoutUseridNodes.add(name);
	}

	public void addOptOutPasswordNode(Node name)
	{
		optoutPasswordNodes.add(name);
	}

	public void addProxyNode(Node proxy)
	{
		proxyNodes.add(proxy);
	}

	public void addDebugNode(Node name)
	{
		debugNodes.add(name);
	}

	public void addJmsEnabledNode(Node name)
	{
		jmsEnabledNodes.add(name);
	}

	public void addJndiContextNode(Node name)
	{
		jndiContextNodes.add(name);
	}

	public void addJmsUriNode(Node name)
	{
		jmsUriNodes.add(name);
	}

	public void addJmsQueueNode(Node name)
	{
		jmsQueueNodes.add(name);
	}

	public void addJmsTopicNode(Node name)
	{
		jmsTopicNodes.add(name);
	}

	public void addJmsFactoryNode(Node name)
	{
		jmsFactoryNodes.add(name);
	}

	public void addJmsUseridNode(Node name)
	{
		jmsUseridNodes.add(name);
	}

	public void addJmsPasswordNode(Node name)
	{
		jmsPasswordNodes.add(name);
	}

	/**
	 * Update the value field in all the node objects
	 */
	public void updateNodes(JDBCDataProvider p)
	{
		// Groups are written in a fixed order. Link-table nodes go first, only when
		// m_link_provider is set. Proxies follow, only when the list is non-empty, then opt-out
		// nodes, only when m_optout_provider is set. Destination, debug and JMS nodes are written
		// last, only when p is non-null. With p null, debug and JMS nodes keep their old text even
		// if setDebug or setJmsEnabled were called.
		int i = 0;

		Node n = null;
		// Node values are text, so the flags are turned into "true"/"false" before any loop runs.
		String debugString = "true";

		if (m_debug == false)
		{
			debugString = "false";
		}

		String jmsEnabledString = "false";
		if (m_jmsEnabled == true)
		{
			jmsEnabledString = "true";
		}

		// Without a link provider, every link node, the error page included, keeps whatever text
		// it already had.
		if (m_link_provider != null)
		{
			// We have link table information !!! yaaay !!!

			// Link Table Driver
			for (i = 0; i < linkDriverNodes.size(); i++)
			{
				n = (Node)linkDriverNodes.get(i);
				n.setNodeValue(m_link_provider.getDriver());
			}

			// Link Table URL
			for (i = 0; i < linkUriNodes.size(); i++)
			{
				n = (Node)linkUriNodes.get(i);
				n.setNodeValue(m_link_provider.getURI());
			}

			// Link Table Userid
			for (i = 0; i < linkUseridNodes.size(); i++)
			{
				n = (Node)linkUseridNodes.get(i);
				n.setNodeValue(m_link_provider.getUserID());
			}

			// Link Table Password
			String secure_val = null;
			for (i = 0; i < linkPasswordNodes.size(); i++)
			{
				n = (Node)linkPasswordNodes.get(i);
				secure_val = m_link_provider.getPassword();
				// A whitespace-only password such as "  " counts as empty and is written as "".
				// Otherwise the untrimmed password is encoded.
				if (secure_val != null && secure_val.trim().length() > 0)
				{
					secure_val = JDBCUtils.encodePassword(m_link_provider.getPassword());
				}
				else
				{
					secure_val = "";
				}
				n.setNodeValue(secure_val);
			}

			// Link Table name
			for (i = 0; i < linkTableNodes.size(); i++)
			{
				n = (Node)linkTableNodes.get(i);
				n.setNodeValue(m_link_table);
			}

			// Error page
			for (i = 0; i < errorPageNodes.size(); i++)
			{
				n = (Node)errorPageNodes.get(i);
				n.setNodeValue(m_error_page);
			}

		} // Link Table Provider is not null
		// Example: proxies ["p1", "p2"] build "p1,p2," and the trim below leaves "p1,p2". An empty
		// list writes nothing, so proxy nodes keep their old text.
		if (m_proxies != null && m_proxies.size() != 0)
		{
			String proxyStr = "";
			for (int j=0; j<m_proxies.size(); j++)
			{
				String s = m_proxies.get(j).toString();
				proxyStr = proxyStr + s + ",";
			}

			//Trim the last ,
			proxyStr = proxyStr.substring(0, proxyStr.length()-1);
			for (i = 0; i < proxyNodes.size(); i++)
			{
				n = (Node) proxyNodes.get(i);
				n.setNodeValue(proxyStr);
			}
		}

		if (m_optout_provider != null)
		{
			// We have opt out table information

			// Opt Out Redirect
			for (i = 0; i < optoutRedirectNodes.size(); i++)
			{
				n = (Node)optoutRedirectNodes.get(i);
				// Boolean.toString yields "true" or "false".
				n.setNodeValue(Boolean.toString(m_optout_redir));
			}

			// Opt Out Redirect Link
			for (i = 0; i < optoutRedirectLinkNodes.size(); i++)
			{
				n = (Node)optoutRedirectLinkNodes.get(i);
				n.setNodeValue(m_optout_redir_link);
			}

			// Opt Out Table Driver
			for (i = 0; i < optoutDriverNodes.size(); i++)
			{
				n = (Node)optoutDriverNodes.get(i);
				n.setNodeValue(m_optout_provider.getDriver());
			}

			// Opt Out Table URL
			for (i = 0; i < optoutUriNodes.size(); i++)
			{
				n = (Node)optoutUriNodes.get(i);
				n.setNodeValue(m_optout_provider.getURI());
			}

			// Opt Out Table Userid
			for (i = 0; i < optoutUseridNodes.size(); i++)
			{
				n = (Node)optoutUseridNodes.get(i);
				n.setNodeValue(m_optout_provider.getUserID());
			}

			// Opt Out Table Password
			String secure_val = null;
			for (i = 0; i < optoutPasswordNodes.size(); i++)
			{
				n = (Node)optoutPasswordNodes.get(i);
				secure_val = m_optout_provider.getPassword();
				if (secure_val != null && secure_val.trim().length() > 0)
				{
					secure_val = JDBCUtils.encodePassword(m_optout_provider.getPassword());
				}
				else
				{
					secure_val = "";
				}
				n.setNodeValue(secure_val);
			}

			// Opt Out Table name
			for (i = 0; i < optoutTableNodes.size(); i++)
			{
				n = (Node)optoutTableNodes.get(i);
				n.setNodeValue(m_optout_table);
			}
		} // Opt out Table Provider is not null

		// Everything below depends on the destination provider, so with p null the method ends
		// here.
		if (p == null)
		{
			return;
		}

	  for (i=0; i<connectionNodes.size(); i++)
		{
			n = (Node) connectionNodes.get(i);
			n.setNodeValue(p.getConnectionName());
		}
		
		for (i=0; i<driverNodes.size(); i++)
		{
		  n = (Node) driverNodes.get(i);
		  n.setNodeValue(p.getDriver());
		}

		for (i=0; i<uriNodes.size(); i++)
		{
		  n = (Node) uriNodes.get(i);
		  n.setNodeValue(p.getURI());
		}
		
	  for (i=0; i<useridNodes.size(); i++)
		{
		  n = (Node) useridNodes.get(i);
		  n.setNodeValue(p.getUserID());
		}
			
		for (i=0; i<passwordNodes.size(); i++)
		{
		  n = (Node) passwordNodes.get(i);
		  // Blank or null passwords become "", as in the link and opt-out loops above.
		  n.setNodeValue(getEncodedJDBCPassword(p));
		}

	  for (i=0; i<debugNodes.size(); i++)
	  {
	  	n = (Node) debugNodes.get(i);
	  	n.setNodeValue(debugString);
	  }

	  // jmsEnabledString was fixed at the top from m_jmsEnabled. Writing it here still needs a
	  // non-null p.
	  for (i=0; i<jmsEnabledNodes.size(); i++)
	  {
	  	n = (Node) jmsEnabledNodes.get(i);
	  	n.setNodeValue(jmsEnabledString);
	  }

	  for (i=0; i<jndiContextNodes.size(); i++)
	  {
	  	// The raw field is written, not getJndiContext(). An unset "" therefore overwrites the
	  	// node's existing text, and the JMS loops below do the same.
	  	n = (Node) jndiContextNodes.get(i);
	  	n.setNodeValue(m_jndiContext);
	  }
	  for (i=0; i<jmsUriNodes.size(); i++)
	  {
	  	n = (Node) jmsUriNodes.get(i);
	  	n.setNodeValue(m_jmsUri);
	  }
	  for (i=0; i<jmsQueueNodes.size(); i++)
	  {
	  	n = (Node) jmsQueueNodes.get(i);
	  	n.setNodeValue(m_jmsQueue);
	  }
	  for (i=0; i<jmsTopicNodes.size(); i++)
	  {
	  	n = (Node) jmsTopicNodes.get(i);
	  	n.setNodeValue(m_jmsTopic);
	  }
	  for (i=0; i<jmsFactoryNodes.size(); i++)
	  {
	  	n = (Node) jmsFactoryNodes.get(i);
	  	n.setNodeValue(m_jmsFactory);
	  }
	  for (i=0; i<jmsUseridNodes.size(); i++)
	  {
	  	n = (Node) jmsUseridNodes.get(i);
	  	n.setNodeValue(m_jmsUserid);
	  }
	  for (i=0; i<jmsPasswordNodes.size(); i++)
	  {
	  	n = (Node) jmsPasswordNodes.get(i);
	  	// Uses the m_jmsPassword field directly, so the node fallback in getJmsPassword never
	  	// applies here.
	  	n.setNodeValue(getEncodedJmsPassword());
	  }
	}
	
	/**
	 * Returns the encoded password of p, or "" when it is null or only whitespace.
	 */
	private String getEncodedJDBCPassword(JDBCDataProvider p)
	{
		String encodedPassword = "";
		String password = p.getPassword();		
		if (password != null && password.trim().length() > 0)
		{
			encodedPassword = JDBCUtils.encodePassword(password);
		}		
		return encodedPassword;
	}

	/**
	 * Same rule as getEncodedJDBCPassword, applied to the explicitly set JMS password.
	 */
	private String getEncodedJmsPassword()
	{
		String encodedPassword = "";
		
		if (m_jmsPassword != null && m_jmsPassword.trim().length() > 0)
		{
			encodedPassword = JDBCUtils.encodePassword(m_jmsPassword);
		}

		return encodedPassword;
	}
	
	
	public void updateNodes()
	{
	  // Uses the destination provider from setProvider. If it was never set, only the link, proxy,
	  // opt-out and DDL nodes can change.
	  updateNodes(m_provider);
    
    // The DDL node is set after all other nodes.
    if(preventDDLNode!=null && preventDDLValue!=null){
      preventDDLNode.setNodeValue(preventDDLValue);
    }
	}
	
	/* Destination provider
	 */
	public void setProvider(JDBCDataProvider provider)
	{
		m_provider = provider;
	}

	public JDBCDataProvider getProvider()
	{
		return m_provider;
	}

	/* Holy Link Table! It has a provider!!!!
	 */
	public void setLinkProvider(JDBCDataProvider provider)
	{
		m_link_provider = provider;
	}

	public JDBCDataProvider getLinkProvider()
	{
		return m_link_provider;
	}

	public void setLinkTable(String table)
	{
		m_link_table = table;
	}

	public void setErrorPage(String page)
	{
		m_error_page = page;
	}

	public String getLinkTable()
	{
		return m_link_table;
	}

	/* Holy Opt Out Table! It has a provider.
	 */
	public void setOptOutProvider(JDBCDataProvider provider)
	{
		m_optout_provider = provider;
	}

  /**
   * Read by updateNodes through Boolean.toString, even though it is declared down here.
   */
  private boolean m_optout_redir = false;
  
  public boolean getOptOutRedirect()
  {
    return m_optout_redir;
  }
  
  public void setOptOutRedirect(boolean v)
  {
    m_optout_redir = v;
  }
  
  private String m_optout_redir_link = "";
  
  public String getOptOutRedirectLink()
  {
    return m_optout_redir_link;
  }
  
  public void setOptOutRedirectLink(String v)
  {
    m_optout_redir_link = v;
  }

	public JDBCDataProvider getOptOutProvider()
	{
		return m_optout_provider;
	}

	public void setOptOutTable(String table)
	{
		m_optout_table = table;
	}

	public String getOptOutTable()
	{
		return m_optout_table;
	}

	public String getProviderName()
	{
		// Prefers the provider's connection name, then the text of the first registered connection
		// node, and finally "".
		if (m_provider != null)
		{
			return m_provider.getConnectionName();
		}
		else if (this.connectionNodes.size()>0)
		{
		  return ((Node)this.connectionNodes.get(0)).getNodeValue();
		}
		else
		{
			return "";
		}
	}

	/* Our debug flag
	 */
	public void setDebug(boolean debug)
	{
		m_debug = debug;
	}

	public boolean getDebug()
	{
		return m_debug;
	}

	public void setJndiContext(String context)
	{
		m_jndiContext = context;
	}
	
	public boolean getJmsEnabled()
	{
		return m_jmsEnabled;
	}

	public void setJmsEnabled(boolean enabled)
	{
		m_jmsEnabled	 = enabled;
	}

	/* JNDI and JMS Settings
	 */
	public String getJndiContext()
	{
	  // Example: if setJndiContext was never called and the first registered node holds "ctx",
	  // this returns "ctx". After updateNodes(p) with a non-null p, that node holds "", so this
	  // returns "" from then on.
	  if (m_jndiContext.equals(""))
	  {
	    if (this.jndiContextNodes.size()>0)
	    {
		    return ((Node)this.jndiContextNodes.get(0)).getNodeValue();
	    }
	    else
	    {
	      return "";
	    }
	  }
	  else
	  {
		  return m_jndiContext;
	  }
	}

	public void setJmsUri(String uri)
	{
		m_jmsUri = uri;
	}

	public String getJmsUri()
	{
	  if (m_jmsUri.equals(""))
	  {
	    if (this.jmsUriNodes.size()>0)
	    {
		    return ((Node)this.jmsUriNodes.get(0)).getNodeValue();
	    }
	    else
	    {
	      return "";
	    }
	  }
	  else
	  {
		  return m_jmsUri;
	  }
	}
	
	public void setJmsQueue(String queue)
	{
		m_jmsQueue = queue;
	}

	public String getJmsQueue()
	{
	  if (m_jmsQueue.equals(""))
	  {
	    if (this.jmsQueueNodes.size()>0)
	    {
		    return ((Node)this.jmsQueueNodes.get(0)).getNodeValue();
	    }
	    else
	    {
	      return "";
	    }
	  }
	  else
	  {
		  return m_jmsQueue;
	  }
	}
	
	public void setJmsTopic(String topic)
	{
		m_jmsTopic = topic;
	}

	public String getJmsTopic()
	{
	  if (m_jmsTopic.equals(""))
	  {
	    if (this.jmsTopicNodes.size()>0)
	    {
		    return ((Node)this.jmsTopicNodes.get(0)).getNodeValue();
	    }
	    else
	    {
	      return "";
	    }
	  }
	  else
	  {
		  return m_jmsTopic;
	  }
	}

	public void setJmsFactory(String factory)
	{
		m_jmsFactory = factory;
	}

	public String getJmsFactory()
	{
	  if (m_jmsFactory.equals(""))
	  {
	    if (this.jmsFactoryNodes.size()>0)
	    {
		    return ((Node)this.jmsFactoryNodes.get(0)).getNodeValue();
	    }
	    else
	    {
	      return "";
	    }
	  }
	  else
	  {
		  return m_jmsFactory;
	  }
	}
	public void setJmsUserid(String userid)
	{
		m_jmsUserid = userid;
	}

	public String getJmsUserid()
	{
		if (m_jmsUserid.equals(""))
		{
	    if (this.jmsUseridNodes.size()>0)
	    {
				// The add methods accept null, so the first entry is checked before its value is
				// read.
				if(jmsUseridNodes.get(0) != null)
				{
					return ((Node)this.jmsUseridNodes.get(0)).getNodeValue();
				}
				else
				{
					return "";
				}
	    }
	    else
	    {
	      return "";
	    }
	  }
	  else
	  {
		  return m_jmsUserid;
	  }
	}

	public void setJmsPassword(String password)
	{
		m_jmsPassword = password;
	}

	/**
	 * Stores the given Vector itself. updateNodes reads it later and skips it when null or empty.
	 */
	public void setProxies(Vector proxies)
	{
		m_proxies = proxies;
	}

	public String getJmsPassword()
	{
		// An explicit password is returned as set, unencoded. The node fallback returns the node's
		// raw text, which is the encoded form once updateNodes(p) has run.
		if (m_jmsPassword.equals(""))
		{
	    if (this.jmsPasswordNodes.size()>0)
	    {
	    	if(jmsPasswordNodes.get(0) != null)
	    	{
	    		return ((Node)this.jmsPasswordNodes.get(0)).getNodeValue();
	    	}
	    	else
	    	{
	    		return "";
	    	}
	    }
	    else
	    {
	      return "";
	    }
	  }
	  else
	  {
		  return m_jmsPassword;
	  }
	}

	public Vector getAdditionalJars() {
		return additionalJars;
	}

	public void setAdditionalJars(Vector additionalJars) {
		this.additionalJars = additionalJars;
	}

  public void addPreventDDLNode(Node preventDDLNode){
    // Replaces any node given earlier. Only the last one is updated.
    this.preventDDLNode=preventDDLNode;
  }

  public void setPreventDDLValue(String preventDDLValue){
    this.preventDDLValue=preventDDLValue;    
  }

}
