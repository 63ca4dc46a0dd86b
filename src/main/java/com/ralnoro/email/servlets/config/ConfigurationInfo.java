package com.ralnoro.email.servlets.config;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.server.OptoutConnectionProvider;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Holds the DOM nodes found in a configuration document together with the values to write into
 * them. Each add method may be called several times for the same setting, and updateNodes writes
 * one value into every node collected for it.
 */
public class ConfigurationInfo
{
	// full path and name of the input zip file
	private String m_inZipName = "";	
	
	private JDBCDataProvider m_provider = null;
	private JDBCDataProvider m_link_provider = null;
	private JDBCDataProvider m_optout_provider = null;		
	
	private String m_link_table = "";
	private String m_error_page = "";
	private String m_optout_table = "";
	
	private boolean m_debug = false;
	private boolean m_jmsEnabled = false;
	private String m_jndiContext = "";
	private String m_jmsUri = "";
	private String m_jmsQueue = "";
	private String m_jmsTopic = "";
	private String m_jmsFactory = "";
	private String m_jmsUserid = "";
	private String m_jmsPassword = "";
	
	
	private Vector m_proxies = new Vector();;
	// output vectors
	
	private Vector connectionNodes = new Vector();
	private Vector driverNodes = new Vector();
	private Vector uriNodes = new Vector();
	private Vector useridNodes = new Vector();
	private Vector passwordNodes = new Vector();
	
	private Vector debugNodes = new Vector();
	
	private Vector linkTableNodes = new Vector();
	private Vector linkDriverNodes = new Vector();
	private Vector linkUriNodes = new Vector();
	private Vector linkUseridNodes = new Vector();
	private Vector linkPasswordNodes = new Vector();
	private Vector errorPageNodes = new Vector();
	
	private Vector optoutTableNodes = new Vector();
	private Vector optoutDriverNodes = new Vector();
	private Vector optoutUriNodes = new Vector();
	private Vector optoutUseridNodes = new Vector();
	private Vector optoutPasswordNodes = new Vector();
	private Vector optoutRedirectNodes = new Vector();
	private Vector optoutRedirectLinkNodes = new Vector();	
	
	private Vector jmsEnabledNodes = new Vector();
	private Vector jndiContextNodes = new Vector();
	private Vector jmsUriNodes = new Vector();
	private Vector jmsQueueNodes = new Vector();
	private Vector jmsTopicNodes = new Vector();
	private Vector jmsFactoryNodes = new Vector();
	private Vector jmsUseridNodes = new Vector();
	private Vector jmsPasswordNodes = new Vector();
	private Vector proxyNodes = new Vector();
	
	public String DOCTYPEpublic = "";
	public String DOCTYPEsystem = "";
	
	public Vector additionalJars = null;

private Node preventDDLNode;
private String preventDDLValue;

private OptoutConnectionProvider optoutConnectionProvider = new OptoutConnectionProvider();

private boolean persistOptOutConnectionFile = true;

	/**
	 * Updates the m_inZipName variable.
	 * Sets it to the value of param inZipName
	 */
	public void setInZipName( String inZipName )
	{
		m_inZipName = inZipName;
	}
	
	/**
	 * returns the value of inZipName
	 */
	public String getInZipName()
	{
		return m_inZipName;
	}
	
	/**
	 * Updates the DOCTYPEpublic variable.
	 * Sets it to the value of param
	 */
	public void setDOCTYPEpublic( String val )
	{
		this.DOCTYPEpublic = val;
	}
	
	/**
	 * returns the value of the DOCTYPEpublic variable
	 */
	public String getDOCTYPEpublic()
	{
		return this.DOCTYPEpublic;
	}


	/**
	 * Updates the DOCTYPEsystem variable.
	 * Sets it to the value of param
	 */
	public void setDOCTYPEsystem( String val )
	{
		this.DOCTYPEsystem = val;
	}
	
	/**
	 * returns the value of the DOCTYPEsystem variable
	 */
	public String getDOCTYPEsystem()
	{
		return this.DOCTYPEsystem;
	}

	/**
	 * Adds a node to the connectionNodes vector
	 */
	public void addConnectionNode( Node node )
	{
		connectionNodes.add(node);
	}
	
	/**
	 * Adds a node to the driverNodes vector
	 */	
	public void addDriverNode( Node node )
	{
		driverNodes.add(node);
	}
	
	/**
	 * Adds a node to the uriNodes vector
	 */	
	public void addUriNode( Node node )
	{
		uriNodes.add(node);
	}
	
	/**
	 * Adds a node to the useridNodes vector
	 */	
	public void addUseridNode( Node node )
	{
		useridNodes.add(node);
	}

	/**
	 * Adds a node to the passwordNodes vector
	 */	
	public void addPasswordNode( Node node )
	{
		passwordNodes.add(node);
	}
	
	public void addOptRedirectNode(Node node){
		optoutRedirectNodes.add(node);
	}
	public void addOptRedirectLinkNode(Node node){
		optoutRedirectLinkNodes.add(node);
	}	
	/**
	 * Adds a node to the linkTableNodes vector
	 */	
	public void addLinkTableNode( Node node )
	{
		linkTableNodes.add(node);
	}
	public void addErrorPageNode( Node node )
	{
		errorPageNodes.add(node);
	}

	/**
	 * Adds a node to the linkDriverNodes vector
	 */	
	public void addLinkDriverNode( Node node )
	{
		linkDriverNodes.add(node);
	}
	
	/**
	 * Adds a node to the linkUriNodes vector
	 */	
	public void addLinkUriNode( Node node )
	{
		linkUriNodes.add(node);
	}
	
	/**
	 * Adds a node to the linkUseridNodes vector
	 */	
	public void addLinkUseridNode( Node node )
	{
		linkUseridNodes.add(node);
	}

	/**
	 * Adds a node to the linkPasswordNodes vector
	 */	
	public void addLinkPasswordNode( Node node )
	{
		linkPasswordNodes.add(node);
	}	

	/**
	 * Adds a node to the optoutTableNodes vector
	 */	
	public void addOptOutTableNode( Node node )
	{
		optoutTableNodes.add(node);
	}
	
	/**
	 * Adds a node to the optoutDriverNodes vector
	 */	
	public void addOptOutDriverNode( Node node )
	{
		optoutDriverNodes.add(node);
	}
	
	/**
	 * Adds a node to the optoutUriNodes vector
	 */	
	public void addOptOutUriNode( Node node )
	{
		optoutUriNodes.add(node);
	}
	
	/**
	 * Adds a node to the optoutUseridNodes vector
	 */	
	public void addOptOutUseridNode( Node node )
	{
		optoutUseridNodes.add(node);
	}

	/**
	 * Adds a node to the optoutPasswordNodes vector
	 */	
	public void addOptOutPasswordNode( Node node )
	{
		optoutPasswordNodes.add(node);
	}	
	


	/**
	 * Adds a node to the proxyNodes vector
	 */	
	public void addProxyNode( Node node )
	{
		proxyNodes.add(node);
	}	
	
	
	/**
	 * Adds a node to the debugNodes vector
	 */	
	public void addDebugNode( Node node )
	{
		debugNodes.add(node);
	}
	
	
	/**
	 * Adds a node to the jmsEnabledNodes vector
	 */
	public void addJmsEnabledNode( Node node )
	{
		jmsEnabledNodes.add(node);
	}
	
	
		
	/**
	 * Adds a node to the jndiContextNodes vector
	 */	
	public void addJndiContextNode( Node node )
	{
		jndiContextNodes.add(node);
	}
	
	/**
	 * Adds a node to the jmsUriNodes vector
	 */	
	public void addJmsUriNode( Node node )
	{
		jmsUriNodes.add(node);
	}
	
	/**
	 * Adds a node to the jmsQueueNodes vector
	 */	
	public void addJmsQueueNode( Node node )
	{
		jmsQueueNodes.add(node);
	}

	/**
	 * Adds a node to the jmsTopicNodes vector
	 */	
	public void addJmsTopicNode( Node node )
	{
		jmsTopicNodes.add(node);
	}	

	/**
	 * Adds a node to the jmsFactoryNodes vector
	 */	
	public void addJmsFactoryNode( Node node )
	{
		jmsFactoryNodes.add(node);
	}	

	/**
	 * Adds a node to the jmsUseridNodes vector
	 */	
	public void addJmsUseridNode( Node node )
	{
		jmsUseridNodes.add(node);
	}	

	/**
	 * Adds a node to the jmsPasswordNodes vector
	 */	
	public void addJmsPasswordNode( Node node )
	{
		jmsPasswordNodes.add(node);
	}		
	
	/**
	 * Loops through each vector and updates the value of all
	 * referenced Nodes from p and the stored settings
	 */
	public void updateNodes( JDBCDataProvider p )
	{

		// Reads the opt-out connection file only if it already exists. A read failure is printed
		// and the update carries on, so the nodes are still written.
		try {
			if(optoutConnectionProvider.fileExists()) {
				optoutConnectionProvider.init();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// The debug and JMS-enabled flags are written to their nodes as the text "true" or
		// "false".
		String debugString = "true";
		if( m_debug == false ) debugString = "false";
		
		String jmsEnabledString = "false";
		if( m_jmsEnabled ) jmsEnabledString = "true";


		// Link nodes, including the table name, are written only when a link provider is set.
		if( m_link_provider != null )
		{
			int i;
			Node n;
	
			for( i = 0; i < linkDriverNodes.size(); i++ )
			{
				n = (Node)linkDriverNodes.get(i);
				n.setNodeValue( m_link_provider.getDriver() );
			} 
	 
			for( i = 0; i < linkUriNodes.size(); i++ )
			{
				n = (Node)linkUriNodes.get(i);
				n.setNodeValue( m_link_provider.getURI() );
			} 
	 
			for( i = 0; i < linkUseridNodes.size(); i++ )
			{
				n = (Node)linkUseridNodes.get(i);
				n.setNodeValue( m_link_provider.getUserID() );
			}

			for( i = 0; i < linkPasswordNodes.size(); i++ )
			{
				n = (Node)linkPasswordNodes.get(i);
				n.setNodeValue( getEncodedJDBCPassword(m_link_provider) );
			}		
			
			for( i = 0; i < linkTableNodes.size(); i++ )
			{
				n = (Node)linkTableNodes.get(i);
				n.setNodeValue(m_link_table);
			}	
				
			// The error page nodes sit inside the link-provider block, so with no link provider
			// they keep their old value even when an error page was set.
			for( i = 0; i < errorPageNodes.size(); i++ )
			{
				n = (Node)errorPageNodes.get(i);
				n.setNodeValue(m_error_page);
			}						
		}
		
		
		if( m_proxies != null && m_proxies.size() != 0)
		{

			
			String proxyStr="";
			for(int j = 0; j < m_proxies.size(); j++)
			{
					String s = m_proxies.get(j).toString();
					proxyStr = proxyStr + s +",";
			}
			
			// Drops the trailing comma left by the loop, so proxies "a" and "b" give "a,b". The
			// size check above keeps this from running on an empty string, where length()-1 would
			// be -1 and substring would throw.
			proxyStr = proxyStr.substring(0,proxyStr.length()-1);
	
			for( int i = 0; i < proxyNodes.size(); i++ )
			{
				Node n = (Node)proxyNodes.get(i);
				n.setNodeValue(proxyStr);
			}		
				
		
		}
		
		if( m_optout_provider != null )
		{
			int i;
			Node n;
	
			// Redirect nodes are written only when an opt-out provider is set. The flag is written
			// as "true" or "false".
			for( i = 0; i < optoutRedirectNodes.size(); i++ )
			{
				n = (Node)optoutRedirectNodes.get(i);
				n.setNodeValue( Boolean.toString(m_optout_redir));
			} 
			
			for( i = 0; i < optoutRedirectLinkNodes.size(); i++ )
			{
				n = (Node)optoutRedirectLinkNodes.get(i);
				n.setNodeValue( m_optout_redir_link);
			}			
			
			for( i = 0; i < optoutDriverNodes.size(); i++ )
			{
				n = (Node)optoutDriverNodes.get(i);
				n.setNodeValue( m_optout_provider.getDriver() );
			} 
	 
			for( i = 0; i < optoutUriNodes.size(); i++ )
			{
				n = (Node)optoutUriNodes.get(i);
				n.setNodeValue( m_optout_provider.getURI() );
			} 
	 
			for( i = 0; i < optoutUseridNodes.size(); i++ )
			{
				n = (Node)optoutUseridNodes.get(i);
				n.setNodeValue( m_optout_provider.getUserID() );
			}

			for( i = 0; i < optoutPasswordNodes.size(); i++ )
			{
				n = (Node)optoutPasswordNodes.get(i);
				n.setNodeValue( getEncodedJDBCPassword(m_optout_provider) );
			}		
			
			for( i = 0; i < optoutTableNodes.size(); i++ )
			{
				n = (Node)optoutTableNodes.get(i);
				n.setNodeValue(m_optout_table);
			}
			
			BulkEmailDataProvider ooProvider = new BulkEmailDataProviderImpl(m_optout_provider.getURI());
			ooProvider.setDriver(m_optout_provider.getDriver());
			ooProvider.setUserID(m_optout_provider.getUserID());
			// The provider gets the encoded password, the same text written to the password nodes
			// above, not the raw one.
			ooProvider.setPassword(getEncodedJDBCPassword(m_optout_provider));
			
			optoutConnectionProvider.setOptOutDataProvider(ooProvider);
			optoutConnectionProvider.setOptOutTableName(m_optout_table);
		}
		
		if( p != null )
		{
			int i;
			Node n;

			for( i = 0; i < connectionNodes.size(); i++ )
			{
				n = (Node)connectionNodes.get(i);
				n.setNodeValue( p.getConnectionName() );
			}

			for( i = 0; i < driverNodes.size(); i++ )
			{
				n = (Node)driverNodes.get(i);
				n.setNodeValue( p.getDriver() );
			} 
	 
			for( i = 0; i < uriNodes.size(); i++ )
			{
				n = (Node)uriNodes.get(i);
				n.setNodeValue( p.getURI() );
			} 
	 
			for( i = 0; i < useridNodes.size(); i++ )
			{
				n = (Node)useridNodes.get(i);
				n.setNodeValue( p.getUserID() );
			}

			for( i = 0; i < passwordNodes.size(); i++ )
			{
				n = (Node)passwordNodes.get(i);
				n.setNodeValue( getEncodedJDBCPassword(p) );
			}
			
			// The debug and JMS nodes are written only when p is non-null. With no provider they
			// keep the values already in the document.
			for( i = 0; i < debugNodes.size(); i++ )
			{
				n = (Node)debugNodes.get(i);
				n.setNodeValue(debugString);
			}
			
			for( i = 0; i < jmsEnabledNodes.size(); i++ )
			{
				n = (Node)jmsEnabledNodes.get(i);
				n.setNodeValue(jmsEnabledString);
			}
			
			for( i = 0; i < jndiContextNodes.size(); i++ )
			{
				n = (Node)jndiContextNodes.get(i);
				n.setNodeValue(m_jndiContext);
			}
			
			for( i = 0; i < jmsUriNodes.size(); i++ )
			{
				n = (Node)jmsUriNodes.get(i);
				n.setNodeValue(m_jmsUri);
			}
			
			for( i = 0; i < jmsQueueNodes.size(); i++ )
			{
				n = (Node)jmsQueueNodes.get(i);
				n.setNodeValue(m_jmsQueue);
			}
			
			for( i = 0; i < jmsTopicNodes.size(); i++ )
			{
				n = (Node)jmsTopicNodes.get(i);
				n.setNodeValue(m_jmsTopic);
			}	
			
			for( i = 0; i < jmsFactoryNodes.size(); i++ )
			{
				n = (Node)jmsFactoryNodes.get(i);
				n.setNodeValue(m_jmsFactory);
			}	
			for( i = 0; i < jmsUseridNodes.size(); i++ )
			{
				n = (Node)jmsUseridNodes.get(i);
				n.setNodeValue(m_jmsUserid);
			}
			
			for( i = 0; i < jmsPasswordNodes.size(); i++ )
			{
				n = (Node)jmsPasswordNodes.get(i);
				n.setNodeValue(getEncodedJmsPassword());
			}
			
			// The response provider is rebuilt from p on every update and also carries the encoded
			// password.
			BulkEmailDataProvider responseProvider = new BulkEmailDataProviderImpl(p.getURI());
			responseProvider.setDriver(p.getDriver());
			responseProvider.setUserID(p.getUserID());
			responseProvider.setPassword(getEncodedJDBCPassword(p));
			optoutConnectionProvider.setResponseDataProvider(responseProvider);
			
		}
		
		// Runs last, so the opt-out and response providers set above are in place before
		// persisting. An I/O failure is printed and rethrown as an unchecked exception.
		if(persistOptOutConnectionFile) {
			try {
				optoutConnectionProvider.persist();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("Could not write the opt-out connection file", e);
			}
		}
		
		
	}
	
	/**
	 * Returns "" when the provider's password is null, empty or only whitespace, so a blank
	 * password is written as empty text rather than encoded.
	 */
	private String getEncodedJDBCPassword(JDBCDataProvider p) {
		 // read the password from the p object
	    // Get the value of the password
	    String password = p.getPassword();
	    String encodedPassword = "";

		// encode it...
	    if( password != null && password.trim().length() > 0 ) 
	    	encodedPassword = JDBCUtils.encodePassword( password );
	    return encodedPassword;
	}

	/**
	 * Uses the same JDBC encoder as the database passwords. A null or blank JMS password gives "".
	 */
	private String getEncodedJmsPassword() {
		String encodedPassword = "";
		if( m_jmsPassword != null && m_jmsPassword.trim().length() > 0 ) 
	    	encodedPassword = JDBCUtils.encodePassword( m_jmsPassword );
		return encodedPassword;
	}

		/**
		 * Updates the output Nodes with values
		 * from m_provider
		 */
	public void updateNodes()
	{
		// The prevent-DDL value is written after the main update, and only when both its node and
		// its value are set. If either is missing, the node is left unchanged.
		updateNodes( m_provider );
		if( preventDDLNode != null && preventDDLValue != null ) {
			// Update the DOM Node with the stored value
			preventDDLNode.setNodeValue(preventDDLValue);
		}
	}
	
	
	/**
	 * Use this method to set the provider we will examine
	 * in order to update the output Nodes
	 */	
	public void setProvider( JDBCDataProvider provider )
	{
		m_provider = provider;
	}
	
	/**
	 * Use this method to get the provider we are using to 
	 * update the output Nodes
	 */	
	public JDBCDataProvider getProvider()
	{
		return m_provider;
	}	
	public void setLinkProvider( JDBCDataProvider provider )
	{
		m_link_provider = provider;
	}
	
	/**
	 * Use this method to get the provider we are using to 
	 * update the output Nodes
	 */	
	public JDBCDataProvider getLinkProvider()
	{
		return m_link_provider;
	}	
	
	
	public void setLinkTable( String table )
	{
		m_link_table = table;
	}	
	/**
	 * Use this method to set the error page
	 */	
	public void setErrorPage(String page){
		m_error_page = page;
	}
	public String getLinkTable()
	{
		return m_link_table;
	}
		
	public void setOptOutProvider( JDBCDataProvider provider )
	{
		m_optout_provider = provider;
	}
	
	private boolean m_optout_redir = false;
	/**
	 * Use this method to get whether opt-out redirection is enabled
	 */	
	public boolean getOptOutRedirect()
	{
		return m_optout_redir;
	}
	public void setOptOutRedirect(boolean v){
		m_optout_redir = v; 
	}
	
	private String m_optout_redir_link = "";
	public String getOptOutRedirectLink(){
		return m_optout_redir_link;	
	}
	public void setOptOutRedirectLink(String v){
		m_optout_redir_link = v;
	}
	public JDBCDataProvider getOptOutProvider()
	{
		return m_optout_provider;
	}
	
	public void setOptOutTable( String table )
	{
		m_optout_table = table;
	}	
	
	public String getOptOutTable()
	{
		return m_optout_table;
	}
	
	
	/** 
	 * Returns this provider name
	 */
	public String getProviderName()
	{
		// search provider first
		if( m_provider != null ) 
			return m_provider.getConnectionName();

		// no provider, try looking at the first vector entry
		if( connectionNodes.size() > 0 )
		{
			// With no provider set, the name comes from the first connection node. With neither,
			// "" is returned.
			Node n = (Node)connectionNodes.get(0);
			return n.getNodeValue();
		}
		
		return "";
	}
	
	


	public void setDebug( boolean debug )
	{
		m_debug = debug;
	}
	
	public boolean getDebug()
	{
		return m_debug;
	}
	
	public void setJndiContext( String context )
	{
		m_jndiContext = context;
	}
	
	public boolean getJmsEnabled()
	{
		return m_jmsEnabled;
	}

	public void setJmsEnabled(boolean enabled)
	{
	    m_jmsEnabled = enabled;
	}
	
	/**
	 * A non-empty stored value wins. Otherwise the text of the first recorded node is returned, or
	 * "" if there is none. The other JMS getters below follow the same rule.
	 */
	public String getJndiContext()
	{
		if( m_jndiContext.equals("") )
		{
			if( jndiContextNodes.size() > 0 )
			{
				Node n = (Node)jndiContextNodes.get(0);
				return n.getNodeValue();
			}
			else return "";
		}
		
		return m_jndiContext;
	}
	
	
		
	public void setJmsUri( String uri )
	{
		m_jmsUri = uri;
	}
	
	public String getJmsUri()
	{
		if( m_jmsUri.equals("") )
		{
			if( jmsUriNodes.size() > 0 )
			{
				Node n = (Node)jmsUriNodes.get(0);
				return n.getNodeValue();
			}
			else return "";
		}
		
		return m_jmsUri;
	}	
	
	public void setJmsQueue( String queue )
	{
		m_jmsQueue = queue;	
	}
	public String getJmsQueue()
	{
		if( m_jmsQueue.equals("") )
		{
			if( jmsQueueNodes.size() > 0 )
			{
				Node n = (Node)jmsQueueNodes.get(0);
				return n.getNodeValue();
			}
			else return "";
		}
		
		return m_jmsQueue;
	}	
	
	public void setJmsTopic( String topic )
	{
		m_jmsTopic = topic;	
	}
	public String getJmsTopic()
	{
		if( m_jmsTopic.equals("") )
		{
			if( jmsTopicNodes.size() > 0 )
			{
				Node n = (Node)jmsTopicNodes.get(0);
				return n.getNodeValue();
			}
			else return "";
		}
		
		return m_jmsTopic;		
	}	
	
	public void setJmsFactory( String factory )
	{
		m_jmsFactory = factory;
	}
	
	public String getJmsFactory()
	{
		if( m_jmsFactory.equals("") )
		{
			if( jmsFactoryNodes.size() > 0 )
			{
				Node n = (Node)jmsFactoryNodes.get(0);
				return n.getNodeValue();
			}
			else return "";
		}
		
		return m_jmsFactory;		
	}
	
	public void setJmsUserid( String userid )
	{
		m_jmsUserid = userid;
	}
	
	public String getJmsUserid()
	{
		if( m_jmsUserid.equals("") )
		{
			if ( jmsUseridNodes.size() > 0 ){
				Node n = (Node)jmsUseridNodes.get(0);
				
				// A null entry in the list gives "" instead of a NullPointerException.
				if( n != null)
				{
					return n.getNodeValue();
				}
				else return "";
			}

			else return "";
		}
		
		return m_jmsUserid;		
	}

	public void setJmsPassword( String password )
	{
		m_jmsPassword = password;
	}
	
	/**
	 * A null or empty vector leaves the proxy nodes untouched when updating.
	 */
	public void setProxies( Vector proxies )
	{
		m_proxies = proxies;
	}

	public String getJmsPassword()
	{
		if( m_jmsPassword.equals("") )
		{
			if ( jmsPasswordNodes.size() > 0 ){
				Node n = (Node)jmsPasswordNodes.get(0);
				
				if( n != null)
				{
					return n.getNodeValue();
				}
				else return "";	
			}
			else return "";
		}
		
		return m_jmsPassword;		
	}
	

	public Vector getAdditionalJars() {
		return additionalJars;
	}

	public void setAdditionalJars(Vector additionalJars) {
		this.additionalJars = additionalJars;
	}

	/**
	 * Unlike the other add methods, this keeps a single node, so a second call replaces the first.
	 */
	public void addPreventDDLNode(Node preventDDLNode) {
		this.preventDDLNode = preventDDLNode;
	}

	public void setPreventDDLValue(String preventDDLValue) {
		this.preventDDLValue = preventDDLValue;
	}
	
	/**
	 * Passing false stops updateNodes from writing the opt-out connection file. The existing file
	 * is still read if present.
	 */
	public void setPersistOptOutConnectionFile(boolean value) {
		this.persistOptOutConnectionFile = value;
	}
}
