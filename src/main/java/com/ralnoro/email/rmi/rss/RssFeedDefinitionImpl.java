/*
 * Holds one RSS feed definition whose items live as UTF-8 XML files, one per item moniker, in a
 * directory named after the feed moniker under the feed definition root. Items are added,
 * rewritten and deleted as files. Reading them lists the directory and parses each matching file
 * through lookupRssFeedItem into RssItem objects. generateXML refreshes the shared tracker href
 * and server id under the class lock, then builds RSS 2.0 or Atom text by string concatenation,
 * routing each active item's link through mapLink. Access checks reload feed.properties before
 * asking SecurityUtils, and getFeedSummary counts response-table rows for the feed.
 */
package com.ralnoro.email.rmi.rss;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailTextResources;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.SupervisorThread;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Title: RSSFeedDefinitionImpl
 * 
 * Description: This class stores the RSS feed attributes and generates standard RSS XML from the attributes.
 * 
 */

@SuppressWarnings("unchecked")
public class RssFeedDefinitionImpl implements InternalRssFeedDefinition, Comparable
{
	/**
	 * These two statics are shared by every feed instance. Each generateXML overload overwrites
	 * them just before building a document, and the builders and getFeedLink calls read them
	 * afterwards, so they must be refreshed first; generation holds the class lock from refresh to
	 * build, so concurrent calls do not see each other's values.
	 */
	private static String cachedRedir = "";
	private static long cachedSid = 0;

	private static final long serialVersionUID = 1L;
	private String lastModifiedUser = "";
	
	// BEGIN PUBLIC PROPERTIES
	private String moniker = "";
	private String title = "";
	private String desc = "";
	private String link = "";
	private String responseTable = "";
	
	/**
	 * Feed properties filled from feed.properties by the loading constructor. canRead and canWrite
	 * load the file into this same object again, so keys loaded earlier stay unless the file
	 * overrides them. setRssFeedProperties swaps in a different object.
	 */
	protected Properties m_feed_props = new Properties();
    /**
     * Text of the CreationTime property, or null when the loading constructor finds no such key. A
     * newly created definition keeps "-1".
     */
    protected String m_created ="-1";
    /**
     * Modification time of the feed directory in milliseconds, captured once at load.
     * File.lastModified gives 0 for a missing directory, and a new definition keeps -1. Both
     * generators use this value as the feed-level date.
     */
    private long m_lastModified = -1;
    protected File m_feed_dir = null;
	private String category = "";

	
	// BEGIN CHANNEL PROPERTIES
	private String language = "";
	private String copyright = "";
	private String managingEditor = "";
	private String webMaster = "";
	private String image = "";
	private Vector skipHours = null;
	private Vector skipDays = null;
	private String cloudDomain = "";
	private int cloudPort = -1;
	private String cloudPath = "";
	private String cloudRegisterProcedure = "";
	private String cloudProtocol = "";

	
	/**
	 * Message resource table, replaced on every getMessageProperties call.
	 */
	private static Properties m_props = null;
	
		
    /* Load an existing feed definition by its moniker */
	
    public RssFeedDefinitionImpl(String moniker)
    {
		// Only the directory path, its timestamp and feed.properties are read here. Title,
		// description, link and the channel fields stay empty.
		File feedDir = BulkEmailUtils.getRSSFeedDefDir();
		m_feed_dir = new File(BulkEmailUtils.joinPath(feedDir.getAbsolutePath(), moniker));
		this.moniker = moniker;

        // Taken before anything is read from the directory, so this is the directory's own time,
        // or 0 if it does not exist.
        m_lastModified = m_feed_dir.lastModified();
		
        try
        {
        	File pfile = new File(BulkEmailUtils.joinPath(m_feed_dir.getAbsolutePath(), "feed.properties"));
            // A missing feed.properties is not an error. The properties stay empty and m_created
            // becomes null.
            if(pfile.exists()) {
                FileInputStream fs = new FileInputStream(pfile);
                m_feed_props.load(fs);
                fs.close();
              }

            m_created = m_feed_props.getProperty("CreationTime", null);
        } catch (Exception e)
        {
			// Read failures are only printed, so the caller gets a partly filled definition.
			e.printStackTrace();
        }
    }

    /* Create a new feed definition */

    public RssFeedDefinitionImpl()
    {
		// The moniker is "Rss_" plus the unique number in base 36; for example, 46655 gives
		// "Rss_zzz". The File object only names the directory; nothing here creates it on disk.
		moniker="Rss_" + Long.toString(BulkEmailUtils.getUniqueMoniker(), 36);
		m_feed_dir = new File(BulkEmailUtils.joinPath(BulkEmailUtils.getRSSFeedDefDir().getAbsolutePath(), moniker));

     }

    public String getMoniker()
    {
        return moniker;
    }

	public void setTitle(String title)
	{
		this.title = title;
	}

   public String getTitle()
	{
		return title;
	}
   /**
    * The title doubles as the text compareTo sorts on.
    */
   public String toString() 
   {
	   return title;
   }

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getDesc()
	{
		return desc;
	}
	
	public void setLink(String link)
	{
		this.link = link;
	}

	public String getLink()
	{
		return link; 
	}
	
	
	/**
	 * Builds a new Vector on each call by listing and parsing the feed directory, so every call
	 * rereads the disk. Items whose file fails to parse are skipped, and the order follows
	 * File.listFiles, which guarantees none.
	 */
	public Vector getRssItems()
	{
		Vector feedItems = new Vector();

		File[] feedItemDirList = getRssFeedItemDirList();
		parseDirectory(feedItemDirList,feedItems);

		return feedItems;
	}

	/**
	 * The result of File.delete is ignored, so removing an item that has no file does nothing and
	 * reports nothing.
	 */
	public void deleteRssItem(RssItem rssItem) 
	{
		File feedDir = new File(BulkEmailUtils.joinPath(BulkEmailUtils.getRSSFeedDefDir().getAbsolutePath(), moniker));
		File rssFile = new File(feedDir, rssItem.getMoniker()+".xml");
		rssFile.delete();
	}

	public RssItem updateRssItem(RssItem rssItem) throws Exception
	{
	    // This overload skips an item with the same moniker, so resaving an item under its
	    // unchanged title passes. A title held by another item throws with the localized
	    // FiNameDup.txt text.
	    if(feedItemTitleExists(rssItem)) {
	    	throw new Exception(formatMessage("FiNameDup.txt", rssItem.getTitle(), getTitle()));
	    } 
	    
	    File feedDir = BulkEmailUtils.getRSSFeedDefDir();
	    File subdir = new File(BulkEmailUtils.joinPath(feedDir.getAbsolutePath(),this.moniker));
		File feedItemFile = new File(subdir, rssItem.getMoniker()+".xml");
 
		if(feedItemFile.exists()) {
			// If the old file cannot be deleted, opening it for output truncates it to zero
			// length. Errors here are only printed, and the write below opens the same file again.
			if(!feedItemFile.delete()) {
				try {
					FileOutputStream fos = new FileOutputStream(feedItemFile);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			feedItemFile = new File(subdir, rssItem.getMoniker()+".xml");
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(feedItemFile), "UTF-8");
			// Closing the PrintWriter flushes it and closes w too, so the later w.close has
			// nothing left to do. Write failures are printed and rethrown.
			PrintWriter out = new PrintWriter(w);
			BulkEmailUtils.serializeRssFeedItem(out,rssItem,true,null);
			out.close();
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}		

		return rssItem;
	}

	/**
	 * A null broadcast gives an empty item; otherwise the item is built from the broadcast.
	 * Nothing is stored until addRssItem or updateRssItem runs.
	 */
	public RssItem newRssItem(BulkEmailBroadcast broadcast)
	{
		if(broadcast == null) {
			return new RssItem();
		}
		return new RssItem(broadcast);
	}

	/**
	 * Compares each stored title exactly, case included, with the trimmed argument; stored titles
	 * were already trimmed when parsed. Every item file is parsed on each call.
	 */
	public boolean feedItemTitleExists(String title) 
	{
		Vector feedItems = getRssItems();
		if(feedItems == null) {
			return false;
		}
		for(int i=0; i<feedItems.size(); ++i) {
			RssItem p = (RssItem)feedItems.get(i);
			if(p.getTitle().equals(title.trim())) {
				return true;
			}
		}
		return false;
	}

	   /**
	    * Same comparison, but an item sharing ri's moniker is not counted, which lets an update
	    * keep its own title.
	    */
	   public boolean feedItemTitleExists(RssItem ri) 
	   {
			Vector feedItems = getRssItems();
			if(feedItems == null) {
				return false;
			}
			for(int i=0; i<feedItems.size(); ++i) {
				RssItem p = (RssItem)feedItems.get(i);
				if(p.getTitle().equals(ri.getTitle().trim()) && !(ri.getMoniker().equals(p.getMoniker()))) {
					return true;
				}
			}
			return false;
		}

	public void addRssItem(RssItem rssItem) throws Exception
	{
	    // New items are checked against all titles, including any item that happens to share the
	    // moniker.
	    if(feedItemTitleExists(rssItem.getTitle())) {
	    	throw new Exception(formatMessage("FiNameDup.txt", rssItem.getTitle(), getTitle()));
	    	
	    }
	
		try
		{
			// The owning feed moniker and a fresh creation time are stamped before serializing,
			// overwriting whatever the caller set.
			rssItem.setFeedMoniker(getMoniker());
			// A write failure below is printed and rethrown to the caller.
			rssItem.setCreationTime(System.currentTimeMillis());
			File feedDir = BulkEmailUtils.getRSSFeedDefDir();
			File thisFeedDir = new File(feedDir, getMoniker());
			// FileOutputStream replaces any existing file with the same item moniker.
			File feedItemFile = new File(thisFeedDir, rssItem.getMoniker()+".xml");
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(feedItemFile), "UTF-8");
			PrintWriter out = new PrintWriter(w);
			BulkEmailUtils.serializeRssFeedItem(out,rssItem,true,null);
			out.close();
			w.close();			
		
		} catch (Exception e) 
		{
			e.printStackTrace();
			throw e;
		}

	}

    /**
     * Returns every entry in the feed directory, or null when the directory is missing or
     * unreadable. parseDirectory treats null as no items.
     */
    protected File[] getRssFeedItemDirList()
    {
		File feedDir = BulkEmailUtils.getRSSFeedDefDir();
		File feedItemDir = new File(feedDir, getMoniker());
		File rssFeedList[] = feedItemDir.listFiles();
        return rssFeedList;
    }

    protected void parseDirectory(File[] dirList, Vector rssFeedItems)
    {
	  	if (dirList == null) { return; }
        for(int i = 0; i < dirList.length; i++)
        {
	      // Subdirectories are ignored.
	      if (dirList[i].isDirectory()) { }
	      else
	      {
	          // Only names starting with RssItem.monikerBase are loaded. The last four characters
	          // are cut to strip the ".xml" suffix and recover the item moniker.
	          if (dirList[i].getName().startsWith(RssItem.monikerBase)) {
	              String cn = dirList[i].getName().substring(0,dirList[i].getName().length() - 4);
	              try
	{
		          RssItem feedItem = lookupRssFeedItem(cn);
				  rssFeedItems.add(feedItem);
	} 
	catch (Exception e) 
	{
		// One unreadable item is printed and skipped so the remaining items still load.
		e.printStackTrace();
	}
	          }
	      }
        }
      }

    /**
     * Parses moniker.xml from this feed's directory. It copies the trimmed text of known child
     * elements under each item element, with names matched ignoring case, into a new RssItem. Any
     * parse error, a missing file or a non-numeric time is rethrown as a plain Exception carrying
     * only its toString text.
     */
    public RssItem lookupRssFeedItem(String moniker) throws Exception
    {
		String title = "";
		String desc = "";
		String author = "";
		String link = ""; 
		long start = -1;
		long end = -1;
		// Defaults when an element is absent: times -1, creation time now, strings empty, and
		// broadcast moniker null so it stays unset.
		long ctime = System.currentTimeMillis();
		String tzStr = ""; 
		String bm = null; 
		String fm = "";
		String category = "";
		String rssFeedPartOf = "";
		File rssFeedItemFile = null;
		
		File feedDir = BulkEmailUtils.getRSSFeedDefDir();
		File subdir = new File(feedDir, getMoniker());
		if (subdir!=null) {
			rssFeedItemFile = new File(subdir, moniker+".xml");
			if(!rssFeedItemFile.exists()) {}
			try 
			{
				Document doc = parseXML(rssFeedItemFile.toURL());
				// Children of the document's first node are scanned for item elements. If several
				// item elements appear, later values overwrite earlier ones.
				NodeList m_myNodeList = doc.getFirstChild().getChildNodes();			
				Node n;
								
				for (int i=0; i<m_myNodeList.getLength(); i++) 
				{
					n = m_myNodeList.item(i);
					switch(n.getNodeType()) 
					{
						case Node.ELEMENT_NODE:
							if(n.getNodeName().equalsIgnoreCase("item")) 
							{
								NodeList nodeList = n.getChildNodes();
								for (int j=0; j<nodeList.getLength();j++)
								{
									Node BroadcastNode = nodeList.item(j);
									// Elements with no child node, such as an empty title, are
									// skipped, so the defaults remain.
									if (BroadcastNode.getChildNodes().item(0) != null) {
										
									if (BroadcastNode.getNodeName().equalsIgnoreCase("description")) 
									{
										desc = BroadcastNode.getChildNodes().item(0).getNodeValue();
										desc = desc.trim();
									}
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("title")) 
									{
										title = BroadcastNode.getChildNodes().item(0).getNodeValue();
										title = title.trim();
									}
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("broadcastMoniker")) 
									{
										bm = BroadcastNode.getChildNodes().item(0).getNodeValue();
										bm = bm.trim();
									}
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("feedMoniker")) 
									{
										fm = BroadcastNode.getChildNodes().item(0).getNodeValue();
										fm = fm.trim();
									}							
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("author")) 
									{
										author = BroadcastNode.getChildNodes().item(0).getNodeValue();
										author = author.trim();
									}
									
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("link")) 
									{
										link = BroadcastNode.getChildNodes().item(0).getNodeValue();
										link = link.trim();
									}
									
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("category")) 
									{
										category = BroadcastNode.getChildNodes().item(0).getNodeValue();
										category = category.trim();
									}
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("ctime")) 
									{
										String timeStr = "";
										timeStr = BroadcastNode.getChildNodes().item(0).getNodeValue();
										timeStr = timeStr.trim();
										// ctime, start and end must be decimal longs. A bad value
										// makes parseLong throw, and the whole lookup fails.
										ctime = Long.parseLong(timeStr);
									}
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("start")) 
									{
										String startStr = "";
										startStr = BroadcastNode.getChildNodes().item(0).getNodeValue();
										startStr = startStr.trim();
										start = Long.parseLong(startStr);
									}
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("end")) 
									{
										String endStr = "";
										endStr = BroadcastNode.getChildNodes().item(0).getNodeValue();
										endStr = endStr.trim();
										end = Long.parseLong(endStr);										
									}
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("timezone")) 
									{
										tzStr = BroadcastNode.getChildNodes().item(0).getNodeValue();
										tzStr = tzStr.trim();										
									}
									else if (BroadcastNode.getNodeName().equalsIgnoreCase("rssfeedspartof")) 
									{
										rssFeedPartOf = BroadcastNode.getChildNodes().item(0).getNodeValue();
										rssFeedPartOf = rssFeedPartOf.trim();										
									}									
									} // if != NULL
								} // for
															
							} 
							break;

						}
					}
				  }
		catch (Exception e) 
		{
			throw new Exception(e.toString());
		} 		
	}

	RssItem feedItem = null;

    	feedItem = new RssItem(moniker);
		feedItem.setTitle(title);	
		feedItem.setDescription(desc);
		feedItem.setRssFeedPartOf(rssFeedPartOf);
		feedItem.setLink(link);
		feedItem.setStartTime(start);
		feedItem.setAuthor(author);
		feedItem.setEndTime(end);
		// The modified time comes from the item file itself, not from the XML.
		feedItem.setModifiedTime(rssFeedItemFile.lastModified());
		feedItem.setCategory(category);
		feedItem.setCreationTime(ctime);
		// TimeZone.getTimeZone returns GMT for an empty or unknown ID, so a missing timezone
		// element yields GMT.
		TimeZone tz = TimeZone.getTimeZone(tzStr);
		feedItem.setTimeZone(tz);
		if(bm != null) {
			feedItem.setBroadcastMoniker(bm);
		}
		feedItem.setFeedMoniker(fm);
			
	return feedItem;

    
    }
		
	/**
	 * Opens the URL stream itself and closes it in finally, even when parsing fails. setFeature
	 * throws ParserConfigurationException if the parser lacks a named feature.
	 */
	private Document parseXML(URL inStream) throws ParserConfigurationException,
														SAXException, IOException
	{
		DocumentBuilder docBuilder = null;
		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		docBuilder = dbf.newDocumentBuilder();
		InputStream s = inStream.openStream();
		try {
			doc = docBuilder.parse(s);
		} finally {
			s.close();
		}

		return doc;
	}


	public String generateXML(String feedType) throws Exception
	{
		// Items are read from disk before locking. Only the refresh of the shared statics and the
		// build run under the class lock.
		Vector feedItems = getRssItems();
		
		if(feedType.equalsIgnoreCase("rss")) {
			try {
				synchronized (RssFeedDefinitionImpl.class) {
				try {
					// If the config cannot be read, the statics keep the previous generation's
					// values, which start as empty and 0.
					cachedRedir = SupervisorThread.getConfig().getTrackerHREF();
					cachedSid  = SupervisorThread.getConfig().getSelfId();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
				return generateRSSXML(feedItems);
				}
			} catch (Exception e) {
				// A build failure is printed and control falls through to the unsupported-type
				// exception below, so callers see that message instead of the original error.
				e.printStackTrace();
			}
		} else if(feedType.equalsIgnoreCase("atom")) {
			try {
				synchronized (RssFeedDefinitionImpl.class) {
				try {
					cachedRedir = SupervisorThread.getConfig().getTrackerHREF();
					cachedSid  = SupervisorThread.getConfig().getSelfId();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
				return generateAtomXML(feedItems);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
       // Reached for any type other than rss or atom, compared ignoring case, and after a failed
       // build. A missing message resource gives an empty message.
       throw new Exception(formatMessage("FeedTypeNosup.txt", feedType));
		
	}
   private String generateAtomXML(Vector feedItems) throws Exception
   {
		// The Atom id and link are the RSS feed link with f=rss replaced; for example,
		// "/bes/rss?id=7:abc&f=rss" becomes "/bes/rss?id=7:abc&f=atom".
		String furl = getFeedLink(cachedRedir, cachedSid).replaceAll("f=rss", "f=atom");
		// Dates are formatted in the JVM default time zone with no offset.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		String xml = "";
		xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n\n";

		xml += "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n\n";
		xml += "<title>";
		xml += BulkEmailUtils.escape(getTitle());
		xml += "</title>\n";
		xml += "<subtitle>";
		xml += BulkEmailUtils.escape(getDesc());
		xml += "</subtitle>\n";
		Date d = new Date(getLastModifiedTime());
		xml += "<updated>" + BulkEmailUtils.escape(sf.format(d)) + "</updated>\n";

		xml += "      <id>"; 
		xml += BulkEmailUtils.escape(furl); 
		xml += "     </id>\n";   
		xml += "      <link>"; 
		xml += BulkEmailUtils.escape(furl); 
		xml += "     </link>\n";   
		xml += "      <generator>";
		xml += "SAS Digital Marketing 5.1";
		xml += "     </generator>\n";   
		
		for (int i=0; i<feedItems.size(); i++)
		 {
			 RssItem ri = (RssItem)feedItems.get(i);
			 // Inactive items are left out of both formats.
			 if(ri.isActive()) {
		 String link = mapLink(ri.getBroadcastMoniker(),ri);
		 xml+="<entry>"; 
			xml += "      <id>"; 
			xml += BulkEmailUtils.escape(link); 
			xml += "     </id>\n";   
		xml += "<title>";
		xml += BulkEmailUtils.escape(ri.getTitle());
		xml += "</title>\n";
		xml += "<summary>";
		xml += BulkEmailUtils.escape(ri.getDescription());
		xml += "</summary>\n";
		d = new Date (ri.getCreationTime());
		xml += "<updated>" + BulkEmailUtils.escape(sf.format(d)) + "</updated>\n";

		String author = ri.getAuthor();
		String name = author;
		String email = null;

		// The author is parsed as an email address with an optional personal name. A personal part
		// gives a name element and the address gives an email element. A bare address gives only
		// email, since getPersonal returns null. If parsing fails, name stays the raw author text
		// and email stays null.
		if(author != null && author.trim().length() > 0) {
			try {
				InternetAddress ia = new InternetAddress(author);
				name = ia.getPersonal();
				email = ia.getAddress();
			} catch (Exception e) {
				e.printStackTrace();
			}
			xml+= "<author>\n";
			if(name != null) {
				xml += "<name>" + BulkEmailUtils.escape(name) + "</name>\n";
			}
			if(email != null) {
				xml += "<email>" + BulkEmailUtils.escape(email) + "</email>\n";
			}
			xml += "</author>\n";
		}
		
		// Item categories are the comma-separated, URL-decoded parts of the item's category
		// string.
		Vector cats = parseCategories(ri.getCategory());
		for(int j=0;j<cats.size();++j) {
			xml +="<category term=\""+BulkEmailUtils.escape(cats.get(j).toString())+"\"></category>\n";
		}


//force alternate linking
		xml +="<link href=\""+ BulkEmailUtils.escape(link) +"\"></link>\n";
		
	
		xml += "</entry>";
			 }
		 }
		
		xml += "</feed>";
		


		return xml;

   }
   
   	private String generateRSSXML(Vector feedItems) throws Exception
   	{
		
	 	String xml = "";

	 	xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n\n";
 		// lastBuildDate is the time of generation, while pubDate is the directory time captured at
 		// load.
 		long btime = System.currentTimeMillis();
	  	String buildDate = BulkEmailUtils.escape(BulkEmailUtils.format822Date(btime));
	  	long mtime = m_lastModified;
	  	String modDate = BulkEmailUtils.escape(BulkEmailUtils.format822Date(mtime));
	  
	  	xml += "<rss version=\"2.0\">\n";
		xml += "   <channel>\n";
		xml += "      <generator>SAS Digital Marketing 5.1</generator>\n";
		xml+= "      <title>"; 
		xml+= BulkEmailUtils.escape(getTitle()); 
		xml+= "      </title>\n";   
		xml+= "      <description>"; 
		xml+= BulkEmailUtils.escape(getDesc()); 
		xml+= "      </description>\n";   
		xml+= "      <lastBuildDate>";
		xml+=buildDate; 
		xml +="      </lastBuildDate>\n";
		xml +=  "      <pubDate>"; 
		xml+= modDate; 
		xml+= "      </pubDate>\n";
		xml+= "      <link>"; 
		xml+= BulkEmailUtils.escape(getLink()); 
		xml+= "      </link>\n";
		
		try
		{
		// The property value is divided by 60 with integer division; for example, the default 600
		// gives ttl 10 and 90 gives 1. A non-numeric value is printed and ttl is omitted.
		long l = Long.parseLong(System.getProperty("FeedRefreshInterval", "600"));
		l = l / 60;
		xml+=  "      <ttl>"; 
		xml+= l;  
		xml+= "      </ttl>\n";
		} catch (Exception e) {
			e.printStackTrace();
		}			
  		// Channel categories come from this definition's own category string; the same Vector
  		// variable is reused for each item below.
  		Vector cats = parseCategories(category);
  		for(int j=0;j<cats.size();++j) {
  			xml +="      <category>"+BulkEmailUtils.escape(cats.get(j).toString())+"     </category>\n";
  		}

		for (int i=0; i<feedItems.size(); i++)
		 {
			 RssItem ri = (RssItem)feedItems.get(i);
			 if(ri.isActive()) {
		 String link = mapLink(ri.getBroadcastMoniker(),ri);
		 		xml +="\n<item>\n";
		        xml+= "      <title>"; 
		        xml+= BulkEmailUtils.escape(ri.getTitle()); 
		        xml+= "     </title>\n";   
		        xml+= "      <author>"; 
		        xml+= BulkEmailUtils.escape(ri.getAuthor()); 
		        xml+= "     </author>\n";   
		        xml+= "      <guid>"; 
		        xml+= BulkEmailUtils.escape(link); 
		        xml+= "     </guid>\n";   
		  		cats = parseCategories(ri.getCategory());
		  		for(int j=0;j<cats.size();++j) {
		  			xml +="      <category>"+BulkEmailUtils.escape(cats.get(j).toString())+"     </category>\n";
		  		}
			 	xml+=  "      <source>"; 
			 	xml+= BulkEmailUtils.escape(getFeedLink(cachedRedir, cachedSid));
			 	xml+= "     </source>\n";
			 	
			 	xml+= "      <description>"; 
			 	xml+=BulkEmailUtils.escape(ri.getDescription()); 
			 	xml+= "      </description>\n";   
			        // pubDate is the item's start time when one is set (anything but -1),
			        // otherwise its creation time.
			        long ctime = ri.getCreationTime();
			        if(ri.getStartTime()!=-1) {
			        	ctime=ri.getStartTime();
			        }
			 	
					String pubDate = BulkEmailUtils.format822Date(ctime);
					xml +=  "      <pubDate>"; 
					xml+= pubDate; 
					xml+="      </pubDate>\n";

//force normal linking
					link = BulkEmailUtils.escape(link);
					xml+= "      <link>"; 
					xml+= link; 
					xml+= "      </link>\n";


					xml += "</item>\n";
			 	
			 }
		     
		 }
		 xml += "\n      <docs>" + BulkEmailUtils.escape("http://www.rssboard.org/rss-specification") + "</docs>";

		 xml += "\n   </channel>";
		 xml += "\n</rss>";
		 return xml;

	}

   	/**
   	 * Takes the items and config from the given server instead of the local directory and
   	 * SupervisorThread. Unlike the other overload, build failures propagate to the caller. The
   	 * type check runs inside the lock after the statics are set.
   	 */
   	public String generateXML(BulkEmailServer server, String feedType) throws Exception
	{
	Vector feedItems = server.getRssFeedItems(getMoniker());
	BulkEmailServerConfig c = server.getConfigObject();
	synchronized (RssFeedDefinitionImpl.class) {
	cachedRedir = c.getTrackerHREF();
	cachedSid = c.getSelfId();

	if(feedType.equalsIgnoreCase("rss")) { 
		return generateRSSXML(feedItems);
	} else if(feedType.equalsIgnoreCase("atom")) { 
		return generateAtomXML(feedItems);		
	} else {
       throw new Exception(formatMessage("FeedTypeNosup.txt", feedType));
   }
	}
		
	}

	 /**
	  * Writes the generated XML as UTF-8 to a new file in the default temp directory and hands it
	  * to the caller. Any failure becomes a plain Exception carrying only the original message.
	  */
	 public File getActiveFeed(String feedType)
	 	throws Exception
	 {
		try {
			String xml = generateXML(feedType);
			File t = File.createTempFile("bes_feed_"+Long.toString(System.currentTimeMillis(), 36), ".xml");
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(t), "UTF-8");
			w.write(xml);
			w.close();
			return t;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	 }
	 
	 public File getActiveFeed(BulkEmailServer s, String feedType)
	 	throws Exception
	 {
		try {

			String xml = generateXML(s,feedType);
			File t = File.createTempFile("bes_feed_"+Long.toString(System.currentTimeMillis(), 36), ".xml");
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(t), "UTF-8");
			w.write(xml);
			w.close();
			return t;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}		 
	 }

	public String getResponseTable() {
		return responseTable;
	}
	
	public void setResponseTable(String value) {
		responseTable = value;
	}


/**
 * Replaces the properties object by reference. The next canRead or canWrite loads feed.properties
 * into it again.
 */
public RssFeedDefinition setRssFeedProperties(Properties plist) throws Exception
{
try {
	m_feed_props = plist;
	return this;
} catch (Exception e) {
	throw new Exception(e.getMessage());
}
}

public boolean canRead(BulkEmailServerUserContext user) throws RemoteException
{
	try{
    	// Reloads feed.properties into the held properties before each check so edits on disk are
    	// seen. Keys absent from the file keep earlier values, and load errors are printed while
    	// the check proceeds with what is held.
    	File pfile = new File(BulkEmailUtils.joinPath(m_feed_dir.getAbsolutePath(), "feed.properties"));
        if(pfile.exists()) {
            FileInputStream fs = new FileInputStream(pfile);
            m_feed_props.load(fs);
            fs.close();
          }
    } catch (Exception e)
    {
		e.printStackTrace();
    }
    return SecurityUtils.canRead(m_feed_props,user);
}

public boolean canWrite(BulkEmailServerUserContext user) throws RemoteException
{
	try{
    	// Same reload as canRead, then the write check.
    	File pfile = new File(BulkEmailUtils.joinPath(m_feed_dir.getAbsolutePath(), "feed.properties"));
        if(pfile.exists()) {
            FileInputStream fs = new FileInputStream(pfile);
            m_feed_props.load(fs);
            fs.close();
          }
    } catch (Exception e)
    {
		e.printStackTrace();
    }
    return SecurityUtils.canWrite(m_feed_props,user);
}


public Properties getProperties() 
{
return m_feed_props;
}

public long getLastModifiedTime()
	{
		return m_lastModified;
	}


  /**
   * Parses every item in the directory and returns the first whose moniker matches ignoring case,
   * or null.
   */
  public RssItem getRssFeedItem(String moniker)
  {
	Vector feedItems = getRssItems();
	RssItem ri = null;
	for(int i=0; i<feedItems.size(); ++i){
		ri = (RssItem)feedItems.get(i);
		if(ri.getMoniker().equalsIgnoreCase(moniker)) {
			return ri;
		}
	}
	return null;
}
  
  
/**
 * Orders definitions by title ignoring case through toString. The other object's toString is used
 * as well.
 */
public int compareTo(Object o)
{
	  return toString().toUpperCase().compareTo(o.toString().toUpperCase());
}


/**
 * Server id cached by getFeedLink(BulkEmailServer) after its first lookup, with -1 meaning not
 * fetched. This is per instance, unlike cachedSid.
 */
private long sid = -1;

public String getFeedLink(BulkEmailServer server) throws Exception
{
	BulkEmailServerConfig m_config = server.getConfigObject();
	
	String baseHref = m_config.getTrackerHREF();
	
	// A null tracker href yields a root-relative link such as "/rss?id=7:abc&f=rss".
	if(baseHref==null) {
		baseHref = "";
	} 
	
	if (baseHref.endsWith("redir"))
		baseHref = baseHref.substring(0, baseHref.length() - "redir".length());
	
	String shortMoniker = getMoniker();
	
	shortMoniker = shortMoniker.replaceAll("Rss_", "");
	
	long whoami = sid;
	
	// If getSelfId itself returns -1, the cache stays -1 and the id is fetched again next time.
	if(sid==-1) {
		whoami = BulkEmailUtils.getSelfId(server);
	}
	sid = whoami;
	
	if (!baseHref.endsWith("/")) {
		baseHref = baseHref + "/";
	}
	// A trailing "redir" in the tracker href is removed and every "Rss_" in the moniker is removed. For
	// example, "/bes/redir", sid 7 and "Rss_abc" give "/bes/rss?id=7:abc&f=rss".
	baseHref = baseHref + "rss?id="+whoami+":" +  shortMoniker + "&f=rss";
	
	return baseHref;
}

/**
 * Builds the same link from the given base and id with no config lookup or caching. A null base
 * throws NullPointerException at endsWith.
 */
public String getFeedLink(String base, long in_sid) throws Exception
{

	String baseHref = base;
	
	if (baseHref.endsWith("redir"))
		baseHref = baseHref.substring(0, baseHref.length() - "redir".length());
	
	String shortMoniker = getMoniker();
	
	shortMoniker = shortMoniker.replaceAll("Rss_", "");
	
	long whoami = in_sid;
		
	if (!baseHref.endsWith("/")) {
		baseHref = baseHref + "/";
	}
	baseHref = baseHref + "rss?id="+whoami+":" +  shortMoniker + "&f=rss";
	
	return baseHref;
}

public String getFeedHtmlReference(BulkEmailServer server, int fmt) throws Exception
{
	// format 4 renders a clickable feed icon
	if(fmt == 4) {
		BulkEmailServerConfig c = server.getConfigObject();
		String redir = c.getTrackerHREF();
		if(redir==null) {
			redir = "";
		}

		// The negative lookahead makes replaceFirst hit only the last "redir"; for example,
		// "/redir/x/redir" becomes "/redir/x/images/rss.gif". A href without "redir" is used
		// unchanged as the image source.
		redir = redir.replaceFirst("redir(?!.*redir)","images/rss.gif");
		String mapid = getMoniker();
		
		String html = "<img src=\""+redir+"\" border=\"0\" usemap=\"#"+mapid+"\"/>";
		String feedUrl = BulkEmailUtils.escape(getFeedLink(server));
		html+="<map id=\""+mapid+"\" name=\""+mapid+"\">";
		html+="<area alt=\""+BulkEmailUtils.escape(getTitle())+"\" shape=\"rect\" coords=\"0,0,16,16\" ";
		html+="href=\""+feedUrl+"\"/></map>";
		
		return html;
		
	} else {
		// Any format other than 4 gives an alternate-link element pointing at the feed URL.
		return "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"" + BulkEmailUtils.escape(getTitle()) + "\" href=\"" + BulkEmailUtils.escape(getFeedLink(server)) + "\"/>"; 
	}
}

public String getFeedHtmlReference(String base, long in_sid, int fmt) throws Exception
{
	// format 4 renders a clickable feed icon
	if(fmt == 4) {
		String redir = base;
		// Same last-"redir" replacement as above; a null base throws here.
		redir = redir.replaceFirst("redir(?!.*redir)","images/rss.gif");
		String mapid = getMoniker();
		
		String html = "<img src=\""+redir+"\" border=\"0\" usemap=\"#"+mapid+"\"/>";
		String feedUrl = BulkEmailUtils.escape(getFeedLink(base, in_sid));
		html+="<map id=\""+mapid+"\" name=\""+mapid+"\">";
		html+="<area alt=\""+BulkEmailUtils.escape(getTitle())+"\" shape=\"rect\" coords=\"0,0,16,16\" ";
		html+="href=\""+feedUrl+"\"/></map>";
		
		return html;
		
	} else {
		return "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"" + BulkEmailUtils.escape(getTitle()) + "\" href=\"" + BulkEmailUtils.escape(getFeedLink(base, in_sid)) + "\"/>"; 
	}
}

/**
 * Counts this feed's response rows. Rows whose event is rssreq add to the total, and every other
 * row increments a count keyed by the trimmed ITEM text. Any failure is logged and an empty
 * summary with total 0 is returned.
 */
public RssFeedSummary getFeedSummary() throws Exception
{
	Connection c = null;
		

	try {
		BulkEmailServerConfig sc = SupervisorThread.getConfig();
		// The data connection comes from the provider resolved from the tracker href and is closed
		// on both the success and failure paths.
		BulkEmailDataProvider p = BulkEmailUtils.getServletProvider(sc.getTrackerHREF());
		c = BulkEmailUtils.getDataConnection(p);

		// The table name is used as set by setResponseTable; only the feed moniker is bound as a
		// parameter.
		String sql = "SELECT BESSEVENT,ITEM FROM "+getResponseTable()+" where (RSS=?)";

		PreparedStatement s = c.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		
		
		// With the MySQL JDBC driver, a fetch size of Integer.MIN_VALUE makes it stream rows one
		// at a time instead of loading the whole result.
		if(c.getClass().toString().indexOf("mysql") != -1) {
			s.setFetchSize(Integer.MIN_VALUE);
		}
		s.setString(1, getMoniker());

		Hashtable ht = new Hashtable();
		
		ResultSet rs = s.executeQuery();
		long total = 0;
		if(rs != null) {	
			while(rs.next()) {
				String evt = "";
				String item = "";
				if(rs.getString(1) != null) {
					evt = rs.getString(1).trim();
				}
				if(rs.getString(2) != null) {
					item = rs.getString(2).trim();
				}
				
					if(evt.equalsIgnoreCase("rssreq")) {
						total+=1;
					} else {
						// For example, two non-rssreq rows for item A and one rssreq row give
						// total 1 and A mapped to 2. Null columns count as empty strings.
						Long o = (Long)ht.get(item);
						if(o == null) {
							o = new Long(1);
							ht.put(item, o);
						} else {
							o = new Long(o.longValue()+1);
							ht.put(item, o);
						}
					}
			}
		}
		
		c.close();
		RssFeedSummaryImpl fs = new RssFeedSummaryImpl(total,ht);
		return fs;
	} catch (Exception e) {
		if(c!=null) {
			c.close();
		}
		SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
		RssFeedSummaryImpl fs = new RssFeedSummaryImpl(0, new Hashtable());
		return fs;
	}
}

/**
 * Splits on commas and URL-decodes each part, so a comma or space inside a category arrives
 * encoded; for example, "a%2Cb,c+d" gives "a,b" and "c d". Parts are not trimmed, and split drops
 * trailing empty parts, so "x," gives only "x". Null or blank input gives an empty Vector, and a
 * part that fails to decode is kept raw.
 */
public static Vector parseCategories(String catString)
{
	Vector v = new Vector();
	if(catString != null && catString.trim().length() != 0) {
		String[] catParts = catString.split(",");
		if(catParts != null) {
			for(int i=0;i<catParts.length;++i) {
				String c = catParts[i];
				try {
					c = URLDecoder.decode(c,"UTF-8");
				} catch (Exception e) { e.printStackTrace(); }
				v.add(c);
			}
		}
		return v;
	} else {
	return v;
	}
}
public String getCloudDomain()
{
	return cloudDomain;
}

public String getCloudPath()
{
	return cloudPath;
}

public int getCloudPort()
{
	return cloudPort;
}

public String getCloudProtocol()
{
return cloudProtocol;
}

public String getCloudRegisterProcedure()
{
return cloudRegisterProcedure;
}

public String getCopyright()
{
	return copyright;
}

public String getImage()
{
	return image;
}

public String getLanguage()
{
	return language;
}

public String getManagingEditor()
{
	return managingEditor;
}

public Vector getSkipDays()
{
	return skipDays;
}

public Vector getSkipHours()
{
	return skipHours;
}

public String getWebMaster()
{
	return webMaster;
}

public void setCloudDomain(String value)
{
	cloudDomain = value;
}

public void setCloudPath(String value)
{
	cloudPath = value;
}

public void setCloudPort(int port)
{
	cloudPort = port;
}

public void setCloudProtocol(String value)
{
	cloudProtocol = value;
}

public void setCloudRegisterProcedure(String value)
{
	cloudRegisterProcedure = value;
}

public void setCopyright(String value)
{
	copyright = value;
}

public void setImage(String value)
{
	image = value;
}

public void setLanguage(String value)
{
	language = value;
}

public void setManagingEditor(String value)
{
	managingEditor = value;
}

public void setSkipDays(Vector days)
{
	skipDays = days;
}

public void setSkipHours(Vector hours)
{
	skipHours = hours;
}

public void setWebMaster(String value)
{
	webMaster = value;
}

public void setCategory(String value) 
{
	category = value;
}

public String getCategory() 
{
	return category;
}

// BEGIN LOCALIZATION METHODS
    public static String formatMessage(String key, String arg1)
	{
		try
		{
			Properties props = getMessageProperties();	
			String str = Message.format(props.getProperty(key), arg1);
			return str;
		}
		catch(Exception e)
		{
		}
		return "";
	}
    public static String formatMessage(String key, String arg1, String arg2)
	{
		try
		{
			Properties props = getMessageProperties();	
			String str = Message.format(props.getProperty(key), arg1, arg2);
			return str;
		}
		catch(Exception e)
		{
		}
		return "";
	}
	
/**
 * Builds a fresh resource set for the default locale on every call and stores it in m_props. On
 * failure an empty Properties is used, so any lookup yields null.
 */
protected static Properties getMessageProperties() 
{
	try
	{
		m_props = new BulkEmailTextResources(Locale.getDefault(), BulkEmailConnection.class);
	}catch (Exception e) { 
      e.printStackTrace();
      m_props = new Properties();
    } 

    return m_props;
}


/**
 * Chooses the published link for an item. An item tied to a broadcast gets a tracker rpub link
 * when the server id is known. Other items get an indexed link through the link resolver. Any
 * failure returns the item's own link.
 */
private String mapLink(String moniker, RssItem ri) 
{
	String link = ri.getLink();
	
	try {
		if(moniker!=null) {
			long id = SupervisorThread.getConfig().getSelfId();
			
			// An id of -1 means there is no server id, so the plain item link is used.
			if(id==-1) {
				return ri.getLink();
			} else {
			
				BulkEmailServerConfig c = SupervisorThread.getConfig();
				// The last "redir" in the tracker href becomes "rpub". For example, "/t/redir", id
				// 7, broadcast "Broadcast_x1", feed "Rss_f" and item "m" give
				// "/t/rpub?id=7:x1:1&rss=Rss_f&item=m".
				String base = c.getTrackerHREF().replaceFirst("redir(?!.*redir)", "rpub");
				base += "?id="+id+":" + moniker.replaceAll("Broadcast_", "");
				base += ":1";
				base += "&rss="+ri.getFeedMoniker()+"&item="+ri.getMoniker();
				return base;
			}
		} else {
			BulkEmailServerConfig c = SupervisorThread.getConfig();
			if(c!=null) {
				// The last "get" in the resolver href becomes "reglink", and substring(4) drops
				// the first four moniker characters; for example, "Rss_abc" gives "abc". With no
				// config the raw link is kept.
				String servlet = c.getLinkResolverHREF().replaceFirst("get(?!.*get)", "reglink");
				String base = BulkEmailUtils.getIndexedLinkBase(link, servlet, getMoniker().substring(4), getResponseTable());
				link = base 
					+ "&rss="+ getMoniker()
					+ "&item=" + ri.getMoniker();
			}
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return link;
}

public String getLastModifiedUser() {
	return lastModifiedUser;
}

public void setLastModifiedUser(String userName) {
	 lastModifiedUser =  userName;
}

}
