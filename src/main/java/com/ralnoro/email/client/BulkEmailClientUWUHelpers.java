package com.ralnoro.email.client;

import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentLinkEditor;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBounceMessage;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerState;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.server.BuildInfo;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * Class to host utility methods for UWU - dynamic broadcast link
 * registration, mail retrieval, job waiting and group management.
 */
public class BulkEmailClientUWUHelpers {

	/**
	 * Method to create a dynamic broadcast by registering the links in
	 * a dynamic broadcast and creating the broadcast on the server.
	 * 
	 * @param server Server to call out to for help
	 * @param b Broadcast object to start with, it will be registered
	 * @param varList list of variables to appear as tracking columns
	 * @param responseTable table that records responses
	 * @return Moniker of broadcast created
	 * @throws RemoteException RMI failure, or the content could not be read or rewritten with
	 * its tracking links; no broadcast is created then
	 */
	public static String dynamicRegisterHelper(BulkEmailServer server, BulkEmailBroadcast b, String varList, String responseTable) throws RemoteException {

		HtmlContentLinkEditor linkEditor = null;
		Vector trackList = null;

		String responseTableXsl = "<xsl:value-of select=\"$rtable\"/>";

		BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)b;

		db.setResponseTable(responseTable);

		// Always put tracking crumble
		boolean includeCrumb = true;

		if(b.getHtmlPart().equals(""))
			return server.createEmailBroadcast(null, b);

		// Read the content of the broadcast as a stream for a link editor
		try {

			URL u = new URL(b.getHtmlPart());
			BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
			InputStreamReader reader = new InputStreamReader(authenticator.openStream(), b.getHtmlEncoding());

			linkEditor = new HtmlContentTidyLinkEditor(reader);

			if (linkEditor == null)
				return null;

			//
			// Process the tracking list, add the ID/broadcast columns
			//
			Vector trackColumns = new Vector();
			String token[] = varList.split(";");
			for (int j = 0; j < token.length; j++)
				trackColumns.add(j, token[j]);

			trackList = linkEditor.getLinks();
			Vector oldLinks = new Vector();

			for (int i = 0; trackList != null && i < trackList.size(); i++) {

				HtmlContentLink link = (HtmlContentLink)trackList.get(i);

				// Save old link target
				oldLinks.add(link.getLink());

				// URL encode the actual link
				String escLink = link.getLink();
				try { escLink = URLEncoder.encode(link.getLink(), "UTF-8"); } catch(Exception e) {}

				String nl = "<xsl:value-of select=\"$tracker\"/>?link=" + escLink;
				// Always add table that will record events
				nl += "&table=" + responseTableXsl;

				for (int c = 0; c < trackColumns.size(); c++) {
					nl += "&" + trackColumns.get(c) + "=<xsl:value-of select='" + trackColumns.get(c) + "'/>";
				}

				link.setLink(nl);
			}

			try {
				File tmp = File.createTempFile("bes_dynamic" + Long.toString(System.currentTimeMillis(), 36), ".html");
				FileOutputStream outStream = new FileOutputStream(tmp);

				OutputStreamWriter osw = new OutputStreamWriter(outStream, "UTF-8");

				linkEditor.write(osw);
				osw.close();
				outStream.close();

				if (includeCrumb) {
					String crumbString = "<img src=\"<xsl:value-of select=\"$crumblet\"/>?table=" + responseTableXsl;
					for (int c = 0; c < trackColumns.size(); c++) {
						crumbString += "&" + trackColumns.get(c) + "=<xsl:value-of select='" + trackColumns.get(c) + "'/>";
					}

					crumbString += "\">";
					FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
					String cstring = BulkEmailUtils.getStreamString(cstream, "UTF-8");

					cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
					int body_pos = cstring.indexOf("</body>");
					int html_pos = cstring.indexOf("</html>");
					if (body_pos != -1 )
						cstring = cstring.substring(0,body_pos) + crumbString + cstring.substring(body_pos, cstring.length());
					else {
						if (html_pos != -1)
							cstring = cstring.substring(0,html_pos) + crumbString + cstring.substring(html_pos, cstring.length());
					}

					outStream = new FileOutputStream(tmp);
					osw = new OutputStreamWriter(outStream, "UTF-8");
					osw.write(cstring);
					osw.close();
					outStream.close();
				}

				//
				// Restore old links
				//
				for (int i = 0; trackList != null && i < trackList.size(); i++) {
					HtmlContentLink link = (HtmlContentLink)trackList.get(i);
					link.setLink((String)oldLinks.get(i));
				}

				b.setHtmlStream(new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()), "UTF-8"));
			} catch(Exception ee) {
				throw ee;
			}

		} catch(Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}

		return server.createEmailBroadcast(null, b);
	}


	/**
	 * Method to return the number of mails from a specific sender.
	 * 
	 * @param emailServer IMAP/POP3 server
	 * @param port if -1 connect as default for protocol
	 * @param protocol either imap or pop3
	 * @param user email server user
	 * @param password email server password
	 * @param folder folder from which to retrieve mail
	 * @param sender mail to look for.
	 * @return number of mails from sender
	 * 
	 * @throws Exception generic failure
	 */
	public static int getMailBySenderCount(String emailServer, int port, String protocol, String user, String password, String folder, String sender) 
	throws Exception {

		int count = 0;
		Properties props = new Properties();
		Session session = Session.getInstance(props, null);
		Store m_store = null;

		m_store = session.getStore(protocol);

		if (port == -1)
			m_store.connect (emailServer, user, password);
		else
			m_store.connect (emailServer, port, user, password);

		// Open the Folder
		Folder m_folder = null;
		try {
			m_folder = m_store.getFolder (folder);
			m_folder.open(Folder.READ_WRITE);

			Message message[] = m_folder.getMessages();

			int n = message.length;
			for(int i = 0; i < n; i++) {

				Address[] from = message[i].getFrom();
				if (from == null || from.length == 0)
					continue;
				Address address = from[0];

				if (address.toString().indexOf(sender) != -1)
					count++;
			}

			if(m_folder != null)
				m_folder.close(true);

			if(m_store != null)
				m_store.close();
		} finally {
			if(m_folder != null && m_folder.isOpen())
				m_folder.close(false);
			if(m_store != null && m_store.isConnected())
				m_store.close();
		}

		return count;
	}


	/**
	 * Method handler for retrieving email back from an email server.
	 * 
	 * @param emailServer IMAP/POP3 server
	 * @param port if -1 connect as default for protocol
	 * @param protocol either imap or pop3
	 * @param user email server user
	 * @param password email server password
	 * @param folder folder from which to retrieve mail
	 * @param sender mail to look for.
	 * @param delete if true, delete message
	 * @param open if true, simulate message open on retrieval
	 * @return path of a temporary XML file holding the retrieved email
	 * @throws Exception on error, or when no mail matches the sender
	 */
	public static String getMailBySender(String emailServer, int port, String protocol, String user, String password, String folder, String sender, boolean delete, boolean open) throws Exception {

		String content = null;

		Properties props = new Properties();
		Session session = Session.getInstance(props, null);
		Store m_store = null;
		File m_tmpfile = null;

		PrintWriter fstream = null;

		m_store = session.getStore(protocol);

		if (port == -1)
			m_store.connect (emailServer, user, password);
		else
			m_store.connect (emailServer, port, user, password);

		// Open the Folder
		Folder m_folder = null;
		try {
		m_folder = m_store.getFolder (folder);
		m_folder.open(Folder.READ_WRITE);

		Message message[] = m_folder.getMessages();

		int n = message.length;
		for(int i = 0; i < n; i++) {

			Address[] from = message[i].getFrom();
			if (from == null || from.length == 0)
				continue;
			Address address = from[0];
			if (address.toString().indexOf(sender) != -1) {

				// Create the output file on the first matching message
				if (m_tmpfile == null) {
					m_tmpfile = File.createTempFile("bes_mail_" + Long.toString(System.currentTimeMillis(), 36), ".xml");

					OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(m_tmpfile), "UTF-8");
					fstream = new PrintWriter(w);

					fstream.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					fstream.write("<messages>");
					fstream.println();
				}

				if (fstream != null) {

					fstream.write("<message>");
					fstream.println();

					fstream.write("<header>");

					if (message[i].getFrom() != null) {
						fstream.write("<from>" + escape(message[i].getFrom()[0].toString()) + "</from>");
						fstream.println();
					}

					if (message[i].getReplyTo() != null) {
						fstream.write("<replyto>" + escape(message[i].getReplyTo()[0].toString()) + "</replyto>");
						fstream.println();
					}

					if (message[i].getAllRecipients() != null) {
						fstream.write("<to>" + escape(message[i].getAllRecipients()[0].toString()) + "</to>");
						fstream.println();
					}

					if (message[i].getSubject() != null) {
						fstream.write("<subject>" + escape(message[i].getSubject().toString()) + "</subject>");
						fstream.println();
					}

					fstream.write("</header>");

					Object o = message[i].getContent();

					if (message[i].getContent() != null) {

						if (o instanceof MimeMultipart) {
							MimeMultipart mp = (MimeMultipart)o;

							int count = mp.getCount();
							for (int j = 0; j < count; j++) {
								MimePart part = (MimePart)mp.getBodyPart(j);

								fstream.write("<part><ct>");
								fstream.println();
								fstream.write(part.getContentType());
								fstream.println();
								fstream.write("</ct>");
								fstream.println();

								content = part.getContent().toString();
								if (part.getContentType().indexOf("html") != -1 && open)
									simulateOpen(content);

								// Make it benign
								content = escape(content);

								fstream.write(content);
								fstream.println();
								fstream.write("</part>");
							}
						}

						else if (o instanceof MimePart) {
							MimePart part = (MimePart)o;

							fstream.write("<part><ct>");
							fstream.println();
							fstream.write(part.getContentType());
							fstream.println();
							fstream.write("</ct>");
							fstream.println();

							content = part.getContent().toString();

							if (part.getContentType().indexOf("html") != -1 && open) {
								simulateOpen(content);
							}
							// Make benign
							content = escape(content);
							fstream.write(content);
							fstream.println();
							fstream.write("</part>");
						}

						else {
							fstream.write("<part>");
							fstream.println();
							content = message[i].getContent().toString();

							// Encode for safety
							content = escape(content);

							fstream.write(content);
							fstream.println();
							fstream.write("</part>");
							fstream.println();
						}
					}

					fstream.write("</message>");
					fstream.println();

					if (delete)
						message[i].setFlag(Flags.Flag.DELETED, true);
				}
			}
		}

		if(m_folder != null)
			m_folder.close(true);

		if(m_store != null)
			m_store.close();

		if(fstream != null) {
			fstream.write("</messages>");
			fstream.println();
			fstream.close();
		}
		} finally {
			if(fstream != null)
				fstream.close();
			if(m_folder != null && m_folder.isOpen())
				m_folder.close(false);
			if(m_store != null && m_store.isConnected())
				m_store.close();
		}

		if (m_tmpfile == null)
			throw new Exception("No mail matching sender found.");

		return m_tmpfile == null ? "" : m_tmpfile.getAbsolutePath();
	}


	/**
	 * Empty entry point.
	 * 
	 * @param argv not used
	 */
	public static void main(String argv[]) {
	}

	/**
	 * Escape the XML special characters &amp;, &lt; and &gt;.
	 * 
	 * @param in string in
	 * @return the escaped string
	 */
	private static String escape(String in) {
		String out = in.replaceAll("&", "&amp;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		return out;
	}


	/**
	 * Wait for a job to be processed, This wait will
	 * be interrupted when the job is done or it times out.
	 * 
	 * @param server interface to bes
	 * @param jid a broadcast Job ID
	 * @param timeout num milliseconds to wait
	 * @return milliseconds spent waiting
	 * 
	 * @throws Exception with a developer friendly message.
	 */
	public static long jidWait(BulkEmailServer server, String jid, long timeout) throws Exception {
		long stime = System.currentTimeMillis();

		BulkEmailClientUWUWaiter waiter = new BulkEmailClientUWUWaiter(jid, timeout);

		try {
			server.addServerListener(waiter);
			waiter.jobWait();
		} catch(Exception e) {
			throw e;
		} finally {
			server.removeServerListener(waiter);
		}

		long etime = System.currentTimeMillis();
		return (etime - stime);
	}


	/**
	 * Wait for a BulkEmailBroadcast to be processed, This wait will
	 * be interrupted when the broadcast is done or it times out.
	 * 
	 * @param server interface to bes
	 * @param b a BulkEmailBroadcast
	 * @param timeout num milliseconds to wait
	 * @return milliseconds spent waiting
	 * 
	 * @throws Exception with a developer friendly message.
	 */
	public static long broadcastWait(BulkEmailServer server, BulkEmailBroadcast b, long timeout) throws Exception {
		long stime = System.currentTimeMillis();

		BulkEmailClientUWUWaiter waiter = new BulkEmailClientUWUWaiter(b, timeout);

		try {
			server.addServerListener(waiter);
			waiter.jobWait();
		} catch(Exception e) {
			throw e;
		} finally {
			server.removeServerListener(waiter);
		}

		long etime = System.currentTimeMillis();
		return (etime - stime);
	}


	/**
	 * Method to get a job object for a job ID from a server status.
	 * 
	 * @param server to be called for info
	 * @param jid a valid Job ID
	 * @return a BulkEmailJob job object
	 * @throws Exception up RemoteException
	 */
	public static BulkEmailJob jid2Job(BulkEmailServer server, String jid) throws Exception {

		BulkEmailServerState state = server.getServerStatus();

		int i = 0;

		for (i = 0; i < state.getJobQueue().size(); i++) {
			BulkEmailJob job = (BulkEmailJob)state.getJobQueue().get(i);

			if (job.getJID().equals(jid))
				return job;
		}

		for (i = 0; i < state.getCurrentJobs().size(); i++) {
			BulkEmailJob job = (BulkEmailJob)state.getCurrentJobs().get(i);

			if (job.getJID().equals(jid))
				return job;
		}

		throw new RemoteException("Job not found.");
	}

	/**
	 * Method to simulate a message open for test and validation.
	 * A message is deemed "opened" when related links are
	 * read along with a tracking crumble.
	 * 
	 * @param html message body to inspect
	 * @throws Exception on error
	 */
	public static void simulateOpen(String html) throws Exception {

		HtmlContentTidyLinkEditor linkEditor = new HtmlContentTidyLinkEditor(new StringReader(html));
		Vector links = linkEditor.getLinks();

		int i = 0;
		for (i = 0; i < links.size(); i++) {

			try {

				// Open the link's stream, some will fail
				HtmlContentLink link = (HtmlContentLink)links.get(i);
				URL url = new URL(link.getLink());
				InputStream is = url.openStream();
				is.close();

			} catch(Exception e) {
				continue;
			}
		}

		// Emulate crumblet, it is the thing that matters
		int pos = html.indexOf("crumblet");
		if (pos != -1) {

			// Work backwards and forward from "
			for (i = pos; i >= 0 && html.charAt(i) != '\"'; i--)
				;

			int startpos = i + 1;
			for (i = pos; i < html.length() && html.charAt(i) != '\"'; i++)
				;

			int endpos = i;

			// Extract the crumblet url
			try {

				String crumbURL = html.substring(startpos, endpos);
				URL url = new URL(crumbURL);
				InputStream is = url.openStream();
				is.close();

			} catch(Exception e) {

			}
		}
	}

	/**
	 * A useful way to set a proxy using JDK proxy settings.
	 * 
	 * @param proxyHost to set
	 * @param proxyPort to set
	 */
	public static void setTestProxy(String proxyHost, String proxyPort) {
		System.getProperties().put("proxySet", "true");
		System.getProperties().put("proxyHost", proxyHost);
		System.getProperties().put("proxyPort", proxyPort);
		System.getProperties().put("http.proxyHost", proxyHost);
		System.getProperties().put("http.proxyPort", proxyPort);
	}

	/**
	 * Return a string containing the version of this class library.
	 * This should be called on the local version of the client.
	 * 
	 * @return a human readable version of this library
	 * @throws Exception on error
	 */
	public static String getClientVersion() throws Exception {

		try {
			return EmailServerClientUtils.formatMessage("AboutDialog.VersionNumber.txt", 
					String.valueOf(BuildInfo.getBuildDate()));
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Return the short version of this class library. It must equal the short
	 * version of the server (see BulkEmailVersionDaemon.getServerVersionShort)
	 * for the client to connect.
	 * 
	 * @return the short version of this library
	 */
	public static double getClientVersionShort() {
		return 5.1;
	}


	/**
	 * Return a string containing the version of this class library.
	 * 
	 * @return a human readable version of this library
	 * @throws Exception on error
	 */
	public static String getLocalVersion() throws Exception {

		try {
			return EmailServerClientUtils.formatMessage("AboutDialog.VersionNumber.txt", 
					String.valueOf(BuildInfo.getBuildDate()));
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Method to create a new group.
	 * It will create a group in an existing parent group, or at the top
	 * level if parent is "\" or empty.
	 * 
	 * @param server Server to call
	 * @param parent the group to create a new group in, \ for top level
	 * @param name the name of the new group
	 * @return the new group path
	 * @throws RemoteException RMI failure
	 */
	public static String newGroup(BulkEmailServer server, String parent, String name) throws RemoteException {

		BulkEmailBroadcastGroup group = null;
		BulkEmailBroadcastGroup newGroup = null;

		if (!parent.equals("\\") && !parent.equals("")) 
			group = server.getBroadcastGroup(parent);

		newGroup = server.createGroup(group, name);

		return newGroup.getGroupPath();
	}


	/**
	 * Method to rename a group in the group hierarchy.
	 * 
	 * @param server Server to call
	 * @param groupPath group to rename
	 * @param newname new name of group
	 * @return the new group path
	 * 
	 * @throws RemoteException RMI Failure
	 */
	public static String renameGroup(BulkEmailServer server, String groupPath, String newname) throws RemoteException {

		BulkEmailBroadcastGroup group = server.getBroadcastGroup(groupPath);

		server.renameGroup(group, newname);

		return group.getGroupPath();
	}


	/**
	 * Method to remove a group.
	 * 
	 * @param server Server to call
	 * @param groupPath group to remove
	 * @throws RemoteException RMI failure
	 */
	public static void removeGroup(BulkEmailServer server, String groupPath) throws RemoteException {

		BulkEmailBroadcastGroup group = null;

		group = server.getBroadcastGroup(groupPath);

		server.removeGroup(group);

	}

	/**
	 * Method to move a group from one group hierarchy to a destination
	 * group.
	 * 
	 * @param server Server to call
	 * @param source group to move
	 * @param destination destination group
	 * @throws RemoteException RMI failure
	 */
	public static void moveGroup(BulkEmailServer server, String source, String destination) throws RemoteException {

		BulkEmailBroadcastGroup sourceGroup = null;
		BulkEmailBroadcastGroup destinationGroup = null;

		sourceGroup = server.getBroadcastGroup(source);
		destinationGroup = server.getBroadcastGroup(destination);

		server.moveGroup(sourceGroup, destinationGroup);
	}


	/**
	 * Method to move a broadcast between groups.
	 * 
	 * @param server Server to call
	 * @param groupPath Destination group
	 * @param moniker Broadcast to move
	 * @throws RemoteException RMI failure
	 */
	public static void moveBroadcast(BulkEmailServer server, String groupPath, String moniker) throws RemoteException {

		BulkEmailBroadcastGroup group = server.getBroadcastGroup(groupPath);
		BulkEmailBroadcast broadcast = server.getBroadcast(moniker);

		server.moveBroadcast(group, broadcast);
	}


	/**
	 * Method to return broadcast members of a Group using RMI.
	 * It returns a vector of BulkEmailBroadcast objects, or a blank
	 * vector if none are found.
	 * 
	 * @param server Server to call
	 * @param groupPath group to inspect
	 * @return A vector of group members that are broadcast
	 * @throws RemoteException RMI Failure
	 */
	public static Vector getGroupMembers(BulkEmailServer server, String groupPath) throws RemoteException {

		BulkEmailBroadcastGroup group = null;
		Vector v = null;
		Vector list = null;

		if (groupPath != null && !groupPath.equals("\\") && !groupPath.equals("")) 
			group = server.getBroadcastGroup(groupPath);

		v = new Vector();

		list = server.getGroupMembers(group);
		if (list == null)
			return v;

		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);

			if (o instanceof BulkEmailBroadcast)
				v.add(o);

		}

		return v;
	}

	/**
	 * Method to return broadcast members of a Group using RMI filtered with 
	 * an appid. It returns a vector of BulkEmailBroadcast objects, or a blank
	 * vector if none are found.
	 * 
	 * @param server Server to call
	 * @param groupPath group to inspect
	 * @param appid AppID to match broadcasts
	 * @return A vector of group members that are broadcast
	 * @throws RemoteException RMI Failure
	 */
	public static Vector getGroupMembers(BulkEmailServer server, String groupPath, String appid) throws RemoteException {

		BulkEmailBroadcastGroup group = null;
		Vector v = null;
		Vector list = null;

		if (groupPath != null && !groupPath.equals("\\") && !groupPath.equals("")) 
			group = server.getBroadcastGroup(groupPath);

		v = new Vector();

		list = server.getGroupMembers(group);

		if (list == null)
			return v;

		for (int i = 0; i < list.size(); i++) {

			Object o = list.get(i);

			if (o instanceof BulkEmailBroadcast) {

				BulkEmailBroadcast b = (BulkEmailBroadcast)o;

				if (b.getAppId().equals(appid))
					v.add(o);

			}
		}
		return v;
	}


	/**
	 * Method to return sub groups (non-broadcasts) of a group.
	 * 
	 * @param server Server to call
	 * @param groupPath group to inspect
	 * @return A vector of group members that are groups
	 * @throws RemoteException RMI Failure
	 */
	public static Vector getSubGroups(BulkEmailServer server, String groupPath) throws RemoteException {

		BulkEmailBroadcastGroup group = null;

		if (groupPath != null && !groupPath.equals("\\") && !groupPath.equals("")) 
			group = server.getBroadcastGroup(groupPath);

		return server.getSubGroups(group);
	}

	/**
	 * Method to instruct a BEMS to stop its default auto-reply processing.
	 * 
	 * @param server Server to call
	 * @throws RemoteException RMI failure
	 */
	public static void suspendAutoReplyProcessing(BulkEmailServer server) throws RemoteException {

		BulkEmailServerConfig c = server.getConfigObject();
		c.setBounceAutoCheck(false);
		server.setConfigObject(c);
	}

	/**
	 * Method to pull XML data from POP3 mail stream.
	 * 
	 * @param server Server side interface
	 * @param emailServer POP3 server
	 * @param account account
	 * @param password password
	 * @return an XML reponse stream
	 * @throws RemoteException RMI failure
	 */
	public static InputStream getXMLReplyData(BulkEmailServer server, String emailServer, String account, String password) throws RemoteException {

		// Read entire reply stream, process with standard scripts
		BulkEmailBounceConfig c = server.getBounceConfigObject();

		String oldServer = c.getEmailServer();
		String oldAccount = c.getEmailUser();
		String oldPassword = c.getEmailPassword();
		String oldProtocol = c.getEmailProtocol();
		int oldPort = c.getEmailPort();

		// Hack POP3 values, IMAP probably won't work...
		c.setEmailServer(emailServer);
		c.setEmailUser(account);
		c.setEmailPassword(password);
		c.setEmailPort(110);
		c.setEmailProtocol("pop3");

		BulkEmailServerRemoteStream rstream = null;
		try {
			// Set hacked values
			server.setBounceConfigObject(c);

			// Accept XML
			server.startXMLResponseProcessing();

			// Force a bounce pass
			server.processBounces(true);

			// Get stream
			rstream = server.stopXMLResponseProcessing();
		} finally {
			// Restore old values
			c.setEmailServer(oldServer);
			c.setEmailUser(oldAccount);
			c.setEmailPassword(oldPassword);
			c.setEmailPort(oldPort);
			c.setEmailProtocol(oldProtocol);
			server.setBounceConfigObject(c);
		}

		return new BulkEmailServerStreamAdapter(rstream);
	}


	/**
	 * Method to remove all replies from a BEMS server response categories.
	 * This method does not really care if a config has category names, it
	 * just grabs all bounced messages and deletes them.
	 * 
	 * @param server Server to call
	 * @throws Exception on a general failure
	 */
	public static void deleteAllReplies(BulkEmailServer server) throws Exception {

		// Handles responses
		BulkEmailBounceConfig bconfig = server.getBounceConfigObject();

		Vector catList = bconfig.getCategoryList();

		for (int i = 0; catList != null && i < catList.size(); i++) {
			BounceCategory cat = (BounceCategory)catList.get(i);

			Vector messages = cat.getBouncedMessages();

			for (int j = 0; messages != null && j < messages.size(); j++) {
				BulkEmailBounceMessage msg = (BulkEmailBounceMessage)messages.get(j);
				msg.delete();
			}
		}
	}
}
