package com.ralnoro.email.server;

import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.common.error.SDMException;
import com.ralnoro.email.contenteditor.RecipientDataGrid;
import com.ralnoro.email.contenteditor.client.RecipientRowDO;
import com.ralnoro.email.contenteditor.client.RecipientTableDO;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.text.TextContentLinkEditor;
import java.io.Reader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Vector;

/**
 * Server-side RMI object. Because it extends UnicastRemoteObject, each instance is exported when
 * it is constructed.
 */
public class UserWrapper extends UnicastRemoteObject implements BulkEmailServer {

	public String makeLinksTrackable (BulkEmailServer server, BulkEmailBroadcast broadcast,	String html) throws Exception
	{
        // Throws ClassCastException unless the broadcast is a BulkEmailDynamicBroadcast.
        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;

		// Create HTML Editor with links
    	Reader reader =new StringReader(html);
    	HtmlContentTidyLinkEditor h = new HtmlContentTidyLinkEditor(reader);
    	Vector v = new Vector();

		// Get links from editor
        Vector links = h.getLinks();

    	// Detect presence of Var Passing Override
    	String vpo = ServerProperties.getPropertyDirect(server,"VarPassingOverride",null);

    	// Create NewBroadcastInfo for link munginate
        NewBroadcastInfo info = new  NewBroadcastInfo(server,server.getServerProperties());

        info.setEmailAddressVar(broadcast.getAddrVar());



        // Get links to omit from link insertion
        Vector omitLinks = info.getLinksToOmit();

        Vector trackedLinks = db.getTrackedHtmlLinks();
    	// Strip links to avoid
    	for (int i = links.size() - 1; i >= 0; i--) {
    		HtmlContentLink l = (HtmlContentLink) links.get(i);
    		// A link survives only if it is absent from the omit list and present in the tracked
    		// list. Both checks ignore case. A null tracked list therefore drops every link, while
    		// a null omit list omits nothing.
    		if (vectorContains(omitLinks, l.getLink()) || ! vectorContains(trackedLinks, l.getLink())) links.remove(i);
    		if (links.indexOf("_lt_xsl") != -1) links.remove(i);
    	}

		// Convert vector of HtmlContentLinks to vector of Strings
		for (int i = 0; i < links.size(); i++) {
			HtmlContentLink l = (HtmlContentLink) links.get(i);
			v.add(l.getLink());
		}


		// Add links that are going to be tracked
		for (int i = 0; i < v.size(); i++) {
		    db.addTrackedLink(v.get(i).toString());
		}

		// store them on db
		db.setTrackedHtmlLinks(v);

		// pass links and var passing override to info
    	info.setHtmlStoredTrackList(links);
    	// The same filtered vector object is handed to all three setters, so they share one list.
    	info.setHtmlTrackList(links);
		info.setTrackList(links);
		// Any casing of "true" turns on pass-through. A missing or other value leaves the info's
		// own default.
		if (vpo != null && vpo.equalsIgnoreCase("true")) {
			info.setPassThru(true);
		}
        info.setTrackColumns(db.getTrackedVariables());
		info.setLinkEditor(h);
		// The crumb is requested only when the HTML has no "crumblet" text. The check is
		// case-sensitive.
		info.setIncludeCrumb(html.indexOf("crumblet") == -1);

        info.setBroadcastType("Dynamic");

		BulkEmailServerStreamAdapter f = new BulkEmailServerStreamAdapter(info.doDynamicLinkMunginate());
		// The munged stream is decoded as UTF-8.
		String content = BulkEmailUtils.getStreamString(f,"UTF-8");
		try{
		    // Strip the generator meta tag that HTML Tidy writes, in either attribute order. A
		    // regex failure is only printed, and the content is returned as it stood at that
		    // point.
		    content = content.replaceAll("<meta name=\\\"generator\\\" content=\\\"HTML Tidy, see www.w3.org\\\" />","");
		    content = content.replaceAll("<meta content=\\\"HTML Tidy, see www.w3.org\\\" name=\\\"generator\\\"\\\r\\\n\\/>","");
	    }
        catch(Exception e){
            e.printStackTrace();
        }
		return content;
	}

	public String makeMobileLinksTrackable (BulkEmailServer server, BulkEmailBroadcast broadcast,	String html) throws Exception
	{
        // Throws ClassCastException unless the broadcast is a MultiChannelBroadcast.
        MultiChannelBroadcast db= (MultiChannelBroadcast)broadcast;

		// Create HTML Editor with links
    	Reader reader =new StringReader(html);
    	HtmlContentTidyLinkEditor h = new HtmlContentTidyLinkEditor(reader);
    	Vector v = new Vector();

		// Get links from editor
        Vector links = h.getLinks();

    	// Detect presence of Var Passing Override
    	String vpo = ServerProperties.getPropertyDirect(server,"VarPassingOverride",null);

    	// Create NewBroadcastInfo for link munginate
        NewBroadcastInfo info = new  NewBroadcastInfo(server,server.getServerProperties());

        info.setEmailAddressVar(broadcast.getAddrVar());


        // Get links to omit from link insertion
        Vector omitLinks = info.getLinksToOmit();

        Vector mobileTrackedLinks = db.getTrackedMobileLinks();
    	// Strip links to avoid
    	for (int i = links.size() - 1; i >= 0; i--) {
    		HtmlContentLink l = (HtmlContentLink) links.get(i);
    		// Same filter as the HTML variant, but against the broadcast's mobile tracked links. A
    		// null list drops every link.
    		if (vectorContains(omitLinks, l.getLink()) || ! vectorContains(mobileTrackedLinks, l.getLink())) links.remove(i);
    		if (links.indexOf("_lt_xsl") != -1) links.remove(i);
    	}

		// Convert vector of HtmlContentLinks to vector of Strings
		for (int i = 0; i < links.size(); i++) {
			HtmlContentLink l = (HtmlContentLink) links.get(i);
			v.add(l.getLink());
		}


		// Add links that are going to be tracked
		for (int i = 0; i < v.size(); i++) {
		    db.addTrackedLink(v.get(i).toString());
		}

		// store them on db
		db.setTrackedMobileLinks(v);

		// pass links and var passing override to info
    	info.setMobileTrackList(links);
		info.setTrackList(links);
        info.setTrackColumns(db.getTrackedVariables());
		info.setMobileLinkEditor(h);
		if (vpo != null && vpo.equalsIgnoreCase("true")) {
			info.setPassThru(true);
		}
		info.setIncludeCrumb(html.indexOf("crumblet") == -1);

        info.setBroadcastType("MultiChannel");

		BulkEmailServerStreamAdapter f = new BulkEmailServerStreamAdapter(info.doMobileLinkMunginate());
		String content = BulkEmailUtils.getStreamString(f,"UTF-8");
		try{
		    content = content.replaceAll("<meta name=\\\"generator\\\" content=\\\"HTML Tidy, see www.w3.org\\\" />","");
		    content = content.replaceAll("<meta content=\\\"HTML Tidy, see www.w3.org\\\" name=\\\"generator\\\"\\\r\\\n\\/>","");
	    }
        catch(Exception e){
            e.printStackTrace();
        }
		return content;
	}

	public String makeTextLinksTrackable (BulkEmailServer server, BulkEmailBroadcast broadcast, String text) throws Exception
	{
        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;

		// Create TEXT Editor with links
    	Reader reader =new StringReader(text);
    	TextContentLinkEditor h=null;

    	// Create NewBroadcastInfo for link munginate
        NewBroadcastInfo info = new NewBroadcastInfo(server,server.getServerProperties());

        info.setEmailAddressVar(broadcast.getAddrVar());

    	// Detect presence of Var Passing Override
    	String vpo = ServerProperties.getPropertyDirect(server,"VarPassingOverride",null);
		// The text editor is built after info exists because its constructor takes the server and
		// that info.
		h = new TextContentLinkEditor(reader, server, info);
    	Vector v = new Vector();

		// Get links from editor
        Vector links = h.getLinks();

        // Get links to omit from link insertion
        Vector omitLinks = info.getLinksToOmit();

        Vector trackedTextLinks = db.getTrackedTextLinks();
    	// Strip links to avoid
    	for (int i = links.size() - 1; i >= 0; i--) {
    		String l = (String) links.get(i).toString();
    		// Text links are compared by their toString form. The filter is the same: not omitted,
    		// and already in the tracked text links.
    		if (vectorContains(omitLinks, l) || ! vectorContains(trackedTextLinks, l)) links.remove(i);
    	}

		// Convert vector of links to vector of Strings
		for (int i = 0; i < links.size(); i++) {
			String l = (String) links.get(i).toString();
			v.add(l);
		}

		// Add links that are going to be tracked
		for (int i = 0; i < v.size(); i++) {
		    db.addTrackedLink(v.get(i).toString());
		}

		// store on db
		db.setTrackedTextLinks(v);

		// pass links and var passing override to info
		info.setTextLinkEditor(h);
    	info.setTextTrackList(links);
    	info.setTrackList(links);
       	info.setTrackColumns(db.getTrackedVariables());
		if (vpo != null && vpo.equalsIgnoreCase("true")) {
			info.setPassThru(true);
		}

        info.setBroadcastType("Dynamic");

		BulkEmailServerStreamAdapter f = new BulkEmailServerStreamAdapter(info.doTextLinkMunginate());
		return BulkEmailUtils.getStreamString(f,"UTF-8");
	}

	/**
	 * Case-insensitive membership test on each element's toString. A null vector gives false, and
	 * a null e never matches.
	 */
	protected static boolean vectorContains(Vector v, String e)
	{
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				String s = v.get(i).toString();
				if (s.equalsIgnoreCase(e)) return true;
			}
		}
		return false;
	}

	/**
	 * Call on RecipientDataGrid where the actual fetching of recipients is implemented and returns the RecipientTableDO object
	 * @param moniker
	 * @return Object - RecipientTableDO
	 */
	public RecipientTableDO getRecipientTable(int startIndex, int endIndex, List<RecipientRowDO> modifications, String moniker, String tempTableName) throws RemoteException {
        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		// A fresh grid is built per call. SDMException is wrapped so the remote caller
    		// receives it as the cause of a RemoteException.
    		return new RecipientDataGrid().getRecipientTable(startIndex, endIndex, modifications, broadcast, tempTableName);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while fetching recipient List");
    		throw new RemoteException("Exception occurred while fetching recipient List", sdme);
    	}

    }

    public RecipientRowDO getRecipientRow(int index, String moniker, String tempTableName) throws RemoteException {
        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		return new RecipientDataGrid().getRecipientRow(index, broadcast, tempTableName);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while fetching recipient List");
    		throw new RemoteException("Exception occurred while fetching recipient List", sdme);
    	}
    }

    public RecipientTableDO getRestoredRecipientTable(int startIndex, int endIndex, String moniker, String tempTableName) throws RemoteException {

        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		return new RecipientDataGrid().getRestoredRecipientTable(startIndex, endIndex, broadcast, tempTableName);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while fetching recipient List");
    		throw new RemoteException("Exception occurred while fetching recipient List", sdme);
    	}

    }

    public List getRecipientTableColumnPref(String moniker, String tempTableName) throws RemoteException {
        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		return new RecipientDataGrid().getRecipientTableColumnPref(broadcast, tempTableName);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while getting the column preferences");
    		throw new RemoteException("Exception occurred while getting the column preferences", sdme);
    	}
    }

    public void setRecipientTableColumnPref(String moniker, String tempTableName, List modifications) throws RemoteException {
        BulkEmailBroadcast broadcast = getBroadcast(moniker);

        try {
    		new RecipientDataGrid().setRecipientTableColumnPref(broadcast, tempTableName, modifications);
    	} catch (SDMException sdme) {
    		System.err.println("Exception occurred while setting the column preferences");
    		throw new RemoteException("Exception occurred while setting the column preferences", sdme);
    	}
    }

    /**
	 * Call on RecipientDataGrid to clean up the given temporary tables
	 * @param tableNames
	 */
	public void cleanupTempTables(List<String> tableNames) throws RemoteException {

        try {
    		new RecipientDataGrid().cleanupTempTables(tableNames);
        }
	    catch (SDMException sdme) {
	        System.err.println("Exception occurred while setting the column preferences");
	        throw new RemoteException("Exception occurred while setting the column preferences", sdme);
	    }
    }






   public BulkEmailDataProvider getResponseProvider() throws RemoteException {
       try{
           // Each call builds and initializes its own provider. Any failure, including in init,
           // reaches the caller as a RemoteException.
           OptoutConnectionProvider provider = new OptoutConnectionProvider();
           provider.init();
           return provider.getResponseDataProvider();
       }
       catch(Exception exp)
       {
           throw new RemoteException("Exception occurred while retrieving the response table data provider",exp);
       }
   }

   public BulkEmailDataProvider getOptOutProvider() throws RemoteException {
       try{
           OptoutConnectionProvider provider = new OptoutConnectionProvider();
           provider.init();
           return provider.getOptOutDataProvider();
       }
       catch(Exception exp)
       {
           throw new RemoteException("Exception occurred while retrieving the opt-out table data provider",exp);
       }
   }

   public String getOptOutTable() throws RemoteException {
       try{
           OptoutConnectionProvider provider = new OptoutConnectionProvider();
           provider.init();
           return provider.getOptOutTableName();
       }
       catch(Exception exp)
       {
           throw new RemoteException("Exception occurred while retrieving the opt-out table name",exp);
       }
   }

   /**
    * Deletes the given address from the opt-out table and returns that table's name.
    */
   public String removeFromOptOutTable(String address) throws RemoteException {
       String retval = "";
       Connection connection = null;
       PreparedStatement statement = null;
       try{
           OptoutConnectionProvider connectionProvider = new OptoutConnectionProvider();
           connectionProvider.init();
           BulkEmailDataProvider provider = connectionProvider.getOptOutDataProvider();


           // The table name is read before any SQL runs because it is needed both for the log line
           // and for the statement.
           retval = connectionProvider.getOptOutTableName();


           System.out.println("Removing optout address: " + address + " from table " + retval);
           connection = BulkEmailUtils.getDataConnection(provider);
           // the address is bound as a parameter
           String whereClause = "delete from " + retval + " where (Address = ?)";
           statement = connection.prepareStatement(whereClause);
           // The address is upper-cased before binding, so rows are deleted only where Address
           // equals that upper-cased form under the database's comparison rules. A null address
           // throws here and is wrapped below.
           statement.setString(1, address.toUpperCase());
           // A count of 0 just means no row matched and is not treated as an error.
           int deletedCount = statement.executeUpdate();

           System.out.println("Successfully removed " + deletedCount + " records from table " + retval);
       }
       catch(Exception exp)
       {
           throw new RemoteException("Exception occurred while removing an address from the opt-out table",exp);
       }
       finally{
           // Statement and connection are closed in separate try blocks, so a failure closing one
           // still closes the other. Close errors are discarded.
           try{
               if (statement != null) statement.close();
           }
           catch(Exception ignore){}
           try{
               if (connection != null) connection.close();
           }
           catch(Exception ignore){}
       }

       // On success this returns the opt-out table name, not the address. Failures throw instead
       // of returning.
       return retval;
   }
}
