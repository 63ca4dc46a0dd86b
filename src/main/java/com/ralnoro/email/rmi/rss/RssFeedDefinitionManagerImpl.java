package com.ralnoro.email.rmi.rss;

import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements the RssFeedDefinitionManager interface, providing methods for manipulating RSS Feed definitions.
 *  
 */
public class RssFeedDefinitionManagerImpl extends UnicastRemoteObject implements RssFeedDefinitionManager {

	private static final long serialVersionUID = 1L;  
 	/** 
	 * Default constructor.
	 * 
	 * @throws RemoteException
	 */
	public RssFeedDefinitionManagerImpl() throws RemoteException {
		// UnicastRemoteObject exports the object on construction, so it can take remote calls as
		// soon as it exists.
		super();
	}
	
	/** 
	 * Gets a vector of all RSS Feed Definition Objects.
	 * 
	 * @return A vector of all RssFeedDefinition Objects.
	 * @throws RemoteException
	 */
	public Vector getRssFeedDefinitions() throws RemoteException {
		return getRssFeedDefinitionObjects();
	}
	
	/**
	 * Checks if a RSS Feed Definition with the specified title exists.
	 * 
	 * @param title - title to check for.
	 * @return true if RSS Feed Definition with the specified title exists, false otherwise.
	 * @throws RemoteException
	 */
	public boolean titleExists(String title) throws RemoteException {
		// This reads every feed from disk on each call. Feeds that fail to load are left out by
		// parseDirectory, so their titles are not compared.
		Vector feeds = getRssFeedDefinitions();
		for(int i = 0; i < feeds.size(); i++) {
			RssFeedDefinition existing = (RssFeedDefinition)feeds.get(i);
			// Stored titles come back trimmed from lookupRssFeed, so only the argument needs
			// trimming, and the match is case-sensitive.
			if(existing.getTitle().equals(title.trim())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if a RSS Feed Definition with the specified title exists.
	 * 
	 * @param feedDef - feedDefinition to check for title duplication.
	 * @return true if RSS Feed Definition with the specified title exists, false otherwise.
	 * @throws RemoteException
	 */
	public boolean titleExists(RssFeedDefinition feedDef) throws RemoteException {
		Vector feeds = getRssFeedDefinitions();
		for(int i = 0; i < feeds.size(); i++) {
			RssFeedDefinition existing = (RssFeedDefinition)feeds.get(i);
			if(existing.getTitle().equals(feedDef.getTitle().trim())) {
				// A match on the same moniker is this definition itself, so an update that keeps
				// its own title is not rejected.
				if ( existing.getMoniker().equals(feedDef.getMoniker()) ) {
					continue;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds a RSS Feed Definition.
	 * 
	 * @param feedDef - the RSS FeedDefinition to be added.
	 * @return true if the RSS Feed Definition was added, false otherwise.
	 * @throws RemoteException
	 */
	public boolean addRssFeedDefinition(RssFeedDefinition feedDef) throws RemoteException {
		File feedDir = null;
		File feedFile = null;
		feedDir = BulkEmailUtils.getRSSFeedDefDir();
		// The title check runs before the directory is created, so a rejected title leaves nothing
		// on disk.
		if(titleExists(feedDef)==true) {
			throw new RemoteException("An RSS Feed Definiton with title " +
				feedDef.getTitle() + " already exists.");
		}
		// An invalid moniker throws here, before any directory is touched.
		File subdir = feedSubdir(feedDir, feedDef.getMoniker());
		try {
			// An existing directory means the moniker is taken, even when the titles differ.
			if ( subdir.exists() ) {
				throw new RemoteException("RSS Feed exists");
			}
			// mkdir creates only one level, so the feed definition directory must already exist.
			boolean success = subdir.mkdir();
			if ( ! success ) {
				throw new RemoteException("RSS Feed directory creation failed");
			}
			// A failure writing feed.properties is only printed, and feed.xml is still written.
			try {
	    		Properties m_feed_props = new Properties();
	    		// The new directory's modification time, in milliseconds, serves as the creation
	    		// time. File.lastModified gives 0 if it cannot be read.
	    		String created = Long.toString(subdir.lastModified());
	    		m_feed_props.setProperty("CreationTime", created);
	    		
	    		File pfile = new File(BulkEmailUtils.joinPath(subdir.getAbsolutePath(), "feed.properties"));
	    		FileOutputStream fs = new FileOutputStream(pfile);
	    		m_feed_props.store(fs, "Feed Properties");
	    		fs.close();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			feedFile = new File(subdir, "feed.xml");
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(feedFile), "UTF-8");
			PrintWriter out = new PrintWriter(w);
			BulkEmailUtils.serializeRssFeedDefinition(out, feedDef,  true, null, null,null );
			out.close();
			w.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Updates an existing RSS Feed Definition.
	 * 
	 * @param feedDef - updated RSS Feed definition.
	 * @return true if the RSS Feed Definition was updated, false otherwise.
	 * @throws RemoteException
	 */
	public boolean updateRssFeedDefinition(RssFeedDefinition feedDef) throws RemoteException {
		File feedDir = null;
		File feedFile = null;
	
		// Renaming a feed to a title that another moniker already uses is rejected before anything
		// is written.
		if(titleExists(feedDef)==true) {
			throw new RemoteException("An RSS Feed Definiton with title " +
				feedDef.getTitle() + " already exists.");
		}
		feedDir = BulkEmailUtils.getRSSFeedDefDir();
		File subdir = feedSubdir(feedDir, feedDef.getMoniker());
		feedFile = new File(subdir, "feed.xml");
		if (feedFile.exists() ) {
			// If the old file cannot be deleted, opening it for output truncates it to zero length
			// instead.
			if ( ! feedFile.delete() ) {
	    		try {
	        		FileOutputStream stream = new FileOutputStream(feedFile);
					stream.close();
	        		} catch ( Exception e ) {
	    			e.printStackTrace();
	    		}
			}
		}
		try {
			feedFile = new File(subdir, "feed.xml");
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(feedFile), "UTF-8");
			PrintWriter out = new PrintWriter(w);
			BulkEmailUtils.serializeRssFeedDefinition(out, feedDef,  true, null, null,null );
			out.close();
			w.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
		try {
    		File pfile = new File(BulkEmailUtils.joinPath(BulkEmailUtils.getRSSFeedDefDir().getAbsolutePath(),
					feedDef.getMoniker(), "feed.properties" ));
    		FileOutputStream fs = new FileOutputStream(pfile);
    		// The definition's own properties replace the file written by addRssFeedDefinition,
    		// which held only CreationTime.
    		feedDef.getProperties().store(fs, "Feed Properties");
    		fs.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Creates a new RSS Feed Definition object.
	 * 
	 * @return the newly created RSS Feed Definition Object.
	 * @throws RemoteException
	 */
	public RssFeedDefinition newRssFeedDefinition() throws RemoteException {
		RssFeedDefinition feedDef = new RssFeedDefinitionImpl();
		return feedDef;
	}
	
	/**
	 * Removes a RSS Feed Definition.
	 * 
	 * @param feedDef - RSS Feed Definitoin to remove.
	 * @return always false.
	 * @throws RemoteException
	 */
	public boolean removeRssFeedDefinition(RssFeedDefinition feedDef) throws RemoteException {
		// feedSubdir throws for an invalid moniker before anything is deleted.
		File subdir = feedSubdir(BulkEmailUtils.getRSSFeedDefDir(), feedDef.getMoniker());
		
		// Deletion is depth-first. A file that cannot be deleted stops it with "Feed in use", and
		// whatever was already deleted stays deleted.
		removeDir(subdir);
		return false;
	}

	/**
	 * Resolves the directory of a feed below the feed definition directory.
	 * 
	 * @param feedDir - the feed definition directory.
	 * @param moniker - moniker of the feed.
	 * @return the feed directory.
	 * @throws RemoteException if the moniker does not name a directory below feedDir.
	 */
	private File feedSubdir(File feedDir, String moniker) throws RemoteException {
		File subdir = new File(BulkEmailUtils.joinPath(feedDir.getAbsolutePath(), moniker));
		String base;
		String target;
		try {
			// Canonical paths resolve ".." and symbolic links, so the check below compares where
			// the directory really is rather than how the moniker spells it.
			base = feedDir.getCanonicalPath();
			target = subdir.getCanonicalPath();
		} catch ( IOException e ) {
			throw new RemoteException(e.toString());
		}
		// A root such as "/" already ends with the separator, so no second one is appended.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// The moniker must resolve strictly inside feedDir. With base "/data/rss", a moniker
		// "../etc" gives "/data/etc" and fails the prefix test, while "." gives "/data/rss/"
		// itself and fails the length test, so no feed can be the definition directory.
		if ( ! target.startsWith(prefix) || target.length() == prefix.length() ) {
			throw new RemoteException("Invalid RSS Feed moniker: " + moniker);
		}
		return subdir;
	}

	/** 
	 * Removes a directory and all of its files.
	 * 
	 * @param dir - Directory to remove.
	 * @throws RemoteException
	 */
	private void removeDir(File dir) throws RemoteException {
		File[] files = dir.listFiles();
		// listFiles returns null for a missing path or a non-directory, so removing a feed whose
		// directory is gone does nothing.
		if ( files == null ) {
			return;
		}
		for (int i=0; i < files.length; i++) {
			if ( files[i].isDirectory() ) {
				removeDir(files[i]);
			} else {
				if ( ! files[i].delete() ) {
					throw new RemoteException("Feed in use");
				}
			}
		}
		if ( ! dir.delete() ) {
			throw new RemoteException("Feed in use");
		}
	}

	/** 
	 * Gets a list of RSS Feed Description File objects.
	 * 
	 * @return A list of RSS File Description Objects.
	 */
	protected File[] getRssFeedDefinitionDirList() {
		File feedDir = null;
 		feedDir = BulkEmailUtils.getRSSFeedDefDir();
		// This is null when the directory is missing or unreadable; parseDirectory then yields an
		// empty vector.
		File[] rssFeedList = feedDir.listFiles();
	    return rssFeedList;
	}
	
	/** 
	 * Gets a vector of a RSS Feed Definition Objects.
	 * 
	 * @return a vector of RSS Feed Definition Objects.
	 * @throws RemoteException
	 */
	public Vector getRssFeedDefinitionObjects() throws RemoteException {
		Vector rssFeeds = new Vector();
		File[] feedDirList = getRssFeedDefinitionDirList();
		parseDirectory(feedDirList, rssFeeds);
		return rssFeeds;
	}
	
	/** 
	 * Parses a directory file list.
	 * 
	 * @param dirList - The list of directory files to parse.
	 * @param rssFeeds - The list to contain the RSS Feed Definition objects to return.
	 */
	protected void parseDirectory(File  [] dirList, Vector rssFeeds) {
		if ( dirList == null ) {
			return;
		}
		for(int i = 0; i < dirList.length; i++ ) {
			// Plain files are ignored, and each subdirectory name is looked up as a moniker.
			if ( dirList[i].isDirectory() ) {
				String cn = dirList[i].getName();
				try {
					RssFeedDefinition feedDef = lookupRssFeed(cn);
					rssFeeds.add(feedDef);
				}catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looksup a RSS Feed Definition.
	 * 
	 * @param moniker - moniker to lookup.
	 * @return the RSS Feed Description
	 */
	public RssFeedDefinition lookupRssFeed( String moniker ) throws RemoteException {
		File rssFeedFile = null;
		String title = "";
		String desc = "";
		String link = "";
		String responseTable = "";
		String lang = "";
		String co = "";
		String manEd = "";
		String webMast = "";
		String img = "";
		String cat = "";
		String user = "";

	
		File feedDir = BulkEmailUtils.getRSSFeedDefDir();
		File subdir  = feedSubdir(feedDir, moniker);
		// Skip hours, skip days and the cloud are set on feedDef during the parse. The plain
		// fields are gathered in locals and set at the end, so a missing element leaves "".
		RssFeedDefinitionImpl feedDef = new RssFeedDefinitionImpl(moniker);
		NodeList myNodeList;
		if ( subdir != null ) {
 			rssFeedFile = new File(subdir, "feed.xml");
 			if (rssFeedFile.exists()==false) {
				System.out.println("WTF");
			}
			try {
				Document doc = parseXML(rssFeedFile.toURL());
				// Only children of the document's first node are scanned, so the channel element
				// must sit directly under it.
				myNodeList = doc.getFirstChild().getChildNodes();
	
				for (int i = 0; i < myNodeList.getLength(); i++) {
				    Node n = myNodeList.item(i);
	
					switch (n.getNodeType()) {
					 case Node.ELEMENT_NODE:
					 	// Element names are matched case-insensitively.
					 	if ( n.getNodeName().equalsIgnoreCase("channel")) {
							NodeList nodeList = n.getChildNodes();
							for (int j=0; j<nodeList.getLength(); j++) {
			    				 Node BroadcastNode = nodeList.item(j);
			    				 // An element with no children, such as an empty tag, is skipped
			    				 // and keeps its default. Only its first child's value is read.
			    				 if ( BroadcastNode.getChildNodes().item(0) == null ) {
			    				 	continue;
			    				 }
								 if ( BroadcastNode.getNodeName().equalsIgnoreCase("description") ) {
						    		desc = BroadcastNode.getChildNodes().item(0).getNodeValue();
						    		desc = desc.trim();
								} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("title")  ) {
									title = BroadcastNode.getChildNodes().item(0).getNodeValue();
									title = title.trim();
								} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("user")  ) {
									user = BroadcastNode.getChildNodes().item(0).getNodeValue();
									user = user.trim();
								} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("link")  ) {
									link = BroadcastNode.getChildNodes().item(0).getNodeValue();
									link = link.trim();
								} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("language")  ) {
			    				 	lang = BroadcastNode.getChildNodes().item(0).getNodeValue();
			    				 	lang = lang.trim();
			    				} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("category")  ) {
			    				 	cat = BroadcastNode.getChildNodes().item(0).getNodeValue();
			    				 	cat = cat.trim();
				    			} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("managingEditor")  ) {
			    				 	manEd = BroadcastNode.getChildNodes().item(0).getNodeValue();
			    				 	manEd = manEd.trim();
			    				} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("copyright")  ) {
			    				 	co = BroadcastNode.getChildNodes().item(0).getNodeValue();
			    				 	co = co.trim();
			    				} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("webMaster")  ) {
				    				webMast = BroadcastNode.getChildNodes().item(0).getNodeValue();
				    				webMast = webMast.trim();
			    				} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("image")  ) {
				    				img = BroadcastNode.getChildNodes().item(0).getNodeValue();
				    				img = img.trim();
				    			} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("responseTable")  ) {
				    				responseTable = BroadcastNode.getChildNodes().item(0).getNodeValue();
				    				responseTable = responseTable.trim();
				    			} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("skipHours")  ) {
				    				parseSkipHours(BroadcastNode.getChildNodes(), feedDef);
				    			} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("skipDays")  ) {
				    				parseSkipDays(BroadcastNode.getChildNodes(), feedDef);
				    			} else if ( BroadcastNode.getNodeName().equalsIgnoreCase("cloud")  ) {
									parseCloud(BroadcastNode.getChildNodes(), feedDef);
								}
							}
						}
						break;
					default:
						break;
					}
				}
			} catch ( Exception e ) {
				// Any failure, including a missing feed.xml or an unparsable cloud port, reaches
				// the caller as a RemoteException.
				throw new RemoteException(e.toString());
			}
		}
		feedDef.setTitle(title);
		feedDef.setDesc(desc);
		feedDef.setLastModifiedUser(user);
		feedDef.setLink(link);
		feedDef.setLanguage(lang);
		feedDef.setManagingEditor(manEd);
		feedDef.setWebMaster(webMast);
		feedDef.setImage(img);
		feedDef.setCopyright(co);
		feedDef.setCategory(cat);
		feedDef.setResponseTable(responseTable);
		
		return feedDef;
	}
	
	/** 
	 * Parse a RSS Feed NewsBroadcast Cloud.
	 * 
	 * @param myNodeList - the NewsBroadcast Cloud document section.
	 * @param feedDef - RSS Feed Definition to populate.
	 */
	private void parseCloud(NodeList myNodeList, RssFeedDefinition feedDef ) {
		String dom = "";
		String port = "";
		String path = "";
		String regProc = "";
		String prot = "";
		if ( myNodeList == null ) {
			return;
		}
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if ( cn.getChildNodes().item(0) == null ) {
					break;
				}
				if ( cn.getNodeName().equalsIgnoreCase("domain") ) {
					dom = cn.getChildNodes().item(0).getNodeValue().trim();
				} else if  ( cn.getNodeName().equalsIgnoreCase("port") ) {
					port = cn.getChildNodes().item(0).getNodeValue().trim();
				} else if  ( cn.getNodeName().equalsIgnoreCase("path") ) {
					path = cn.getChildNodes().item(0).getNodeValue().trim();
				} else if  ( cn.getNodeName().equalsIgnoreCase("registerProcedure") ) {
					regProc = cn.getChildNodes().item(0).getNodeValue().trim();
				} else if  ( cn.getNodeName().equalsIgnoreCase("protocol") ) {
					prot = cn.getChildNodes().item(0).getNodeValue().trim();
				}
				break;
			default:
				break;
		    }
		}
		feedDef.setCloudDomain(dom);
		// A missing or empty port is stored as -1. A non-numeric port throws
		// NumberFormatException.
		if ( port.length() > 0 ) {
			feedDef.setCloudPort(Integer.parseInt(port));
		} else {
			feedDef.setCloudPort(-1);
		}
		feedDef.setCloudPath(path);
		feedDef.setCloudRegisterProcedure(regProc);
		feedDef.setCloudProtocol(prot);
		feedDef.setManagingEditor(regProc);
	}
	
	// Strip skip hours and add to the definition.
	/** 
	 * Parse NewsBroadcast Skip Hours.
	 * 
	 * @param myNodeList - the NewsBroadcast Skip Hour document section.
	 * @param feedDef - RSS Feed Definition to populate.
	 */
	private void parseSkipHours(NodeList myNodeList, RssFeedDefinition feedDef ) {
		Vector hours = new Vector();
		// A null list returns before setSkipHours, leaving the definition's skip hours unchanged.
		if ( myNodeList == null ) {
			return;
		}
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if ( cn.getChildNodes().item(0) == null ) {
					break;
				}
				if ( cn.getNodeName().equalsIgnoreCase("hour") ) {
					// Hours are kept as trimmed strings in document order and are not parsed as
					// numbers.
					hours.add((cn.getChildNodes().item(0).getNodeValue()).trim());
				}
				break;
			default:
				break;
		    }
		}
		feedDef.setSkipHours(hours);
	}
	
	// Strip skip Days and add to the definition.
	/** 
	 * Parse NewsBroadcast Skip Days.
	 * 
	 * @param myNodeList - the NewsBroadcast Skip Days document section.
	 * @param feedDef - RSS Feed Definition to populate.
	 */
	private void parseSkipDays(NodeList myNodeList, RssFeedDefinition feedDef ) {
		Vector days = new Vector();
		// A null list returns before setSkipDays, leaving the definition's skip days unchanged.
		if ( myNodeList == null ) {
			return;
		}
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if ( cn.getChildNodes().item(0) == null ) {
					break;
				}
				if ( cn.getNodeName().equalsIgnoreCase("day") ) {
					// Days are kept as trimmed strings in document order.
					days.add((cn.getChildNodes().item(0).getNodeValue()).trim());
				}
				break;
			default:
				break;
		    }
		}
		feedDef.setSkipDays(days);
	}
	
	/** 
	 *  Parse the NewsBroadcast XML 
	 *  
	 * @param url - contains the NewsBroadcast XML file. 
	 * @return XML document.
	 */
	private Document parseXML(URL url) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder docBuilder = null;
		Document doc = null;
                
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name is specific to the Apache Xerces parser. A parser without it makes
		// setFeature throw ParserConfigurationException, which lookupRssFeed turns into a
		// RemoteException.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilder = dbf.newDocumentBuilder();
		InputStream s = url.openStream();
		try {
			doc = docBuilder.parse (s);
		} finally {
			s.close();
		}
		return doc;
	}
	
}
