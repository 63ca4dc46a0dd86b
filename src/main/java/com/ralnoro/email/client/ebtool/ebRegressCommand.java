/*
 * Runs a regression pass over one broadcast group on a bulk email server. It first empties a POP3
 * inbox, then updates each dynamic broadcast in the group (web enabling, response table, JDBC
 * provider overrides) and either executes it, schedules it, or hands it to the transaction
 * command. After waiting for the last job or broadcast, it drains the inbox repeatedly. Each pass
 * writes the messages to temp files and splits them among DownloadThread workers, which parse the
 * HTML parts and fetch their links and crumblet URLs over HTTP. The static m_debug flag is set by
 * doCommand and read by every thread and helper for trace output, and the create option first
 * rebuilds a recipient table with fifty rows.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.BulkEmailClientUWUHelpers;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * Implements the regress subcommand of ebTool. Every member is static, so the debug flag holds
 * whatever the most recent doCommand call set.
 */
public class ebRegressCommand implements ebCommandInterface {

	/**
	 * Written at the start of doCommand and read by DownloadThread, simulateOpen and
	 * createExecuteTable. Threads started later see the value, because Thread.start happens-before
	 * the started thread runs.
	 */
	private static boolean m_debug = false;
	/**
	 * Upper bound on attempts per URL in simulateOpen. Only a BindException leads to another
	 * attempt; any other exception ends that URL's loop after one try.
	 */
	private static int m_max_trys = 10;

	/**
	 * Reads every option from cmdLineArguments. The mail server defaults to mailhost with empty
	 * credentials, the group path to //, and pubcount to 10. The flags transaction, schedule and
	 * multi decide how each dynamic broadcast is run and how its mail is replayed.
	 */
	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {
		Properties props = ebTool.getProperties();
		m_debug = debug;

		String bes_jdbc_table = cmdLineArguments.getProperty("table", null);
		String bes_jdbc_driver = cmdLineArguments.getProperty("jdbc_driver", null);
		String bes_jdbc_user = cmdLineArguments.getProperty("jdbc_userid", null);
		String bes_jdbc_pass = cmdLineArguments.getProperty("jdbc_password", null);
		String rtable = cmdLineArguments.getProperty("rtable", null);
		String bes_jdbc_uri = cmdLineArguments.getProperty("jdbc_uri", null);
		String mail_server = cmdLineArguments.getProperty("mail_server", "mailhost");
		String mail_user = cmdLineArguments.getProperty("mail_userid", "");
		String mail_pass = cmdLineArguments.getProperty("mail_password", "");
		String rtablebase = cmdLineArguments.getProperty("rtablebase", null);
		boolean client = cmdLineArguments.containsKey("client");

		String pc = cmdLineArguments.getProperty("pubcount", "10");
		cmdLineArguments.getProperty("optimize", null);
		// Overwritten by the parsed pubcount option, whose default is 10. The 50 remains only when
		// the option is not an integer, e.g. pubcount=abc, where parseInt throws and the trace is
		// printed.
		int pubcount = 50;
		try {
			// Sets a 30 000 ms JDK-wide read timeout for URL connections, so a stalled publication
			// or link fetch fails with an exception instead of blocking a thread indefinitely.
			System.setProperty("sun.net.client.defaultReadTimeout", Long.toString(30 * 1000L) );
		} catch ( Exception e )
		{
			e.printStackTrace();
		}
		try {
			pubcount = Integer.parseInt(pc);
		} catch ( Exception e )
		{
			e.printStackTrace();
		}


		String group = cmdLineArguments.getProperty("path", "//");

		boolean random = cmdLineArguments.containsKey("random");
		boolean multi = cmdLineArguments.containsKey("multi");



		// Empties INBOX over POP3 on port 110 before anything is sent, so messages left from
		// earlier runs are not replayed by the download loop below.
		deleteAllEmail(mail_server, 110, "pop3", mail_user, mail_pass, "INBOX");


		
		// Only members that are BulkEmailDynamicBroadcast are handled in the loop below; any other
		// group member is skipped.
		BulkEmailBroadcastGroup g = server.getBroadcastGroup(group);
		Vector broadcasts = server.getGroupMembers(g);
		BulkEmailBroadcast lastBroadcast = null;
		BulkEmailJob job = null;

        boolean schedule = false;
        schedule = cmdLineArguments.containsKey("schedule");

		boolean transaction = false;
		transaction = cmdLineArguments.containsKey("transaction");
		
        // Runs before the broadcasts are configured, so the recipient table exists and is filled
        // before any send, schedule or transaction uses it.
        if ( cmdLineArguments.containsKey("create") )
        {
        	createExecuteTable(cmdLineArguments);
        }

		if (schedule) {
			System.out.println("NOTE: Regression suite is in scheduling mode.");
		}
		if (transaction) {
			System.out.println("NOTE: Regression suite is in transaction mode.");
		}
		if (multi) {
			System.out.println("NOTE: Regression suite is in multichannel mode.");
		}

		System.out.println("NOTE: Beginning regression suite on group \"" + g.getGroupPath() + "\"");



		ScheduleManager smgr = server.getScheduleManager();
        // Scheduling mode needs a schedule manager. Without one, the not-supported text is printed
        // and the command returns before any broadcast is modified.
        if ( smgr == null && schedule )
        {
            out.println(props.getProperty("SchedulingNotSupported.txt") );
        	return;
		}

		for (int i = 0; i < broadcasts.size(); i++) {
			Object b = broadcasts.get(i);
			if (b instanceof BulkEmailDynamicBroadcast) {
				// set this publication to be web enabled
				// derive the response table from rtablebase and the moniker when given
				BulkEmailDynamicBroadcast d = (BulkEmailDynamicBroadcast) b;
				// When rtablebase is given, rtable is recomputed for each broadcast. Otherwise the
				// single rtable option is shared by all of them.
				if ( rtablebase != null )
				{
					// substring(10) drops the first ten characters of the moniker, so a moniker
					// shorter than that throws here. For example, rtablebase R and a 14-character
					// moniker give R_ followed by the moniker's last four characters.
					rtable = rtablebase + "_" + d.getMoniker().substring(10);
				}
				d.setProperty("WebEnabled", "true");
				if (rtable != null)
					d.setResponseTable(rtable);
				// Saves WebEnabled and the response table on the server. This must happen before
				// getWebUrl, because the URL is taken from the broadcast reread at the
				// getBroadcast call below.
				server.updateBroadcast(d);
				// Web publication is simulated only in multi mode, only with a positive pubcount,
				// and only for broadcasts whose name does not contain Taiwan.
				if (multi && pubcount > 0 && d.getName().indexOf("Taiwan") == -1) {
					System.out.println("NOTE: Simulating web publications for \"" + d.getName() + "\"");
					// publish pubcount times using the web
					try {
						if (rtable != null)
							d.setResponseTable(rtable);
						server.updateBroadcast(d);
						b = server.getBroadcast(d.getMoniker());
						d = (BulkEmailDynamicBroadcast) b;
						if (debug) {
							System.out.println("NOTE: Updated response table to be \"" + rtable + "\"");
						}
						// Each iteration fetches three URLs built from this one by text
						// substitution: the page itself, the mobile form and the RSS form. Each
						// body is read to its end through getStreamSize and then discarded.
						String burl = d.getWebUrl(server, 1);
						if ( client )
							burl += "&client=true";
						for (int z = 0; z < pubcount; z++) {
							if( debug )
								System.out.println("NOTE: Publication " + z );
							String wurl = burl;
							URL url = new URL(wurl);
                            long stime = System.currentTimeMillis();
							InputStream is = url.openStream();
							BulkEmailUtils.getStreamSize(is);
							is.close();
                            long etime = System.currentTimeMillis();
                            if ( debug )
    							System.out.println("NOTE: Web Publication took " + ( etime - stime ) + " milliseconds" );

							// mobile
							wurl = burl.replaceAll("pub", "m");
                            stime = System.currentTimeMillis();
                            url = new URL(wurl);
							is = url.openStream();
							BulkEmailUtils.getStreamSize(is);
							is.close();
                            etime = System.currentTimeMillis();
                            if ( debug )
    							System.out.println("NOTE: Mobile Publication took " + ( etime - stime ) + " milliseconds" );

							// rss
							wurl = burl.replaceAll("pub", "rpub");
                            stime = System.currentTimeMillis();
    						url = new URL(wurl);
							is = url.openStream();
							BulkEmailUtils.getStreamSize(is);
							is.close();
                            etime = System.currentTimeMillis();
                            if ( debug )
    							System.out.println("NOTE: RSS Publication took " + ( etime - stime ) + " milliseconds" );


						}

					} catch (Exception e) {
						// A failure in any fetch abandons the remaining publications for this
						// broadcast. The broadcast is still configured and run below.
						e.printStackTrace();
					}

				}

				// These overrides go onto the local object after the last updateBroadcast call.
				// They travel with the object passed to executeEmailBroadcast, and the schedule
				// branch reads the table and provider back from it.
				if (bes_jdbc_table != null) {
					d.setTable(bes_jdbc_table);
				}
				if (rtable != null) {
					d.setResponseTable(rtable);
				}
				if (bes_jdbc_driver != null) {
					d.setProviderDriver(bes_jdbc_driver);
				}
				if (bes_jdbc_uri != null) {
					d.setProviderURI(bes_jdbc_uri);
				}
				if (bes_jdbc_user != null) {
					d.setProviderUserId(bes_jdbc_user);
				}
				if (bes_jdbc_pass != null) {
					d.setProviderPassword(bes_jdbc_pass);
				}

				// Kept so the wait below can fall back to the last broadcast when no job was
				// started, as happens in schedule mode.
				lastBroadcast = d;

				if (transaction) {
					// The moniker is passed to the transaction command by mutating the shared
					// cmdLineArguments, so the value is replaced for each broadcast in turn.
					cmdLineArguments.setProperty("moniker", d.getMoniker());
					ebTransactionCommand.doCommand(server, cmdLineArguments, debug, out);
				} else if (!schedule) {
					// Only the job of the last executed broadcast is kept; earlier jobs are not
					// waited on individually.
					job = server.executeEmailBroadcast(d);
				} else {
                    ScheduledBroadcast sb = smgr.newScheduledBroadcast();
                    sb.setMoniker( d.getMoniker() );
                    sb.setResponseTable(rtable);

                    sb.setProvider( d.getProvider() );
                    sb.setTable(d.getTable());
                    // The description is built from the name, table and provider URI by a message
                    // template, then escaped before it is stored.
                    String dxml = EmailServerClientUtils.formatMessage("ScheduledDesc.txt",d.getName(),d.getTable(),d.getProviderURI());
                    // Ampersands are escaped first in escape(), so the "&" in "&lt;" and "&gt;" is
                    // not escaped a second time.
                    dxml = escape(dxml);
                    sb.setDescription(dxml);
					String sn = EmailServerClientUtils.formatMessage("ScheduledName.txt",d.getMoniker());
                    // Double quotes in the scheduled name become single quotes before the
                    // uniqueness check, so the names compared below are already in that form.
                    sn = sn.replace('"','\'');
                    sn = generateUniqueName(smgr,sn);
                    sb.setName(sn);
					// The last group member, if it is dynamic, starts three minutes from now and
					// every other one two minutes, so the final schedule starts after the rest.
					if (i == broadcasts.size() - 1)
						sb.setStartTime(System.currentTimeMillis() + 3 * 60 * 1000);
					else
						sb.setStartTime(System.currentTimeMillis() + 2 * 60 * 1000);
                    sb.setType(0);
                    BulkEmailServerConnectionInfo info = server.getConnectionInfo();
                    // Stored as host:port from the current connection; for example, host ebhost on
                    // port 1099 gives ebhost:1099.
                    sb.setServer(info.getServerHost() + ":" + info.getPort());

                    smgr.addScheduledBroadcast(sb);

				}

			}
		}

		// Transaction mode does not wait here. Otherwise a started job is waited on by JID, or
		// else the last broadcast is waited on, each for up to 60*60*1000 ms, one hour.
		if (!transaction) {
			if (job != null) {
				if (job != null) {
					System.out.println("NOTE: Waiting for completion of \"" + job.getBroadcast().getName() + "\" as job " + job.getJID());
				}
				BulkEmailClientUWUHelpers.jidWait(server, job.getJID(), 60 * 60 * 1000);
			} else {
				BulkEmailClientUWUHelpers.broadcastWait(server, lastBroadcast, 60 * 60 * 1000);
			}
		}

		System.out.println("NOTE: Downloading e-mail messages for simulation.");

		// download the email
		int c = downloadEmail(mail_server, 110, "pop3", mail_user, mail_pass, "INBOX", random, multi);
		while (c != 0) {
			c = downloadEmail(mail_server, 110, "pop3", mail_user, mail_pass, "INBOX", random, multi);
		}

		System.out.println("NOTE: Regression test suite completed.");
		// With exit, the server connection is closed and the JVM ends; without it, control returns
		// to the caller.
		if ( cmdLineArguments.containsKey("exit") )
		{
			server.close();
			System.exit(0);
		}
	}

	/**
	 * Connects with JavaMail, saves each MimeMessage to a temp file and flags every message
	 * deleted. It then replays the files in threads of 512 messages each before expunging the
	 * folder and removing the files. A port of -1 uses the protocol's default port. Returns the
	 * message count, which is 0 for an empty folder.
	 */
	public static int downloadEmail(String emailServer, int port, String protocol, String user, String password, String folder, boolean random, boolean multi) throws Exception {
		// Create empty properties
		Properties props = new Properties();

		// Get session
		Session session = Session.getInstance(props, null);

		Store m_store = null;

		// Get store
		m_store = session.getStore(protocol);


		if (port == -1) {
			m_store.connect(emailServer, user, password);
		} else {
			m_store.connect(emailServer, port, user, password);
		}

		// Folders
		Folder m_folder = m_store.getFolder(folder);

		m_folder.open(Folder.READ_WRITE);

		Message[] messages = m_folder.getMessages();
		// Empty folder: it is closed without expunging and 0 is returned, which ends the caller's
		// loop.
		if (messages == null || messages.length == 0) {
			m_folder.close(false);
			m_store.close();
			return 0;
		}

		// The thread count becomes ceil(length/512) with the increment below. For 1300 messages,
		// 1300/512 = 2 plus one for the remainder gives 3 threads, covering 0-512, 512-1024 and
		// 1024-1300.
		int numThreads = messages.length / 512;
		File[] mimeFiles = new File[messages.length];
		int c = 0;
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] instanceof MimeMessage) {
				// Files are filled in order through c, so any non-MIME messages leave null entries
				// at the end of the array.
				mimeFiles[c] = File.createTempFile("bes_message", ".mime");
				MimeMessage mimeMessage = (MimeMessage) messages[i];
				FileOutputStream os = new FileOutputStream(mimeFiles[c]);
				mimeMessage.writeTo(os);
				os.close();
				c++;
			}
			// Every message, MIME or not, is flagged deleted. The flags take effect when the
			// folder is closed with expunge set to true below.
			messages[i].setFlag(Flags.Flag.DELETED, true);
		}

		if (mimeFiles.length % 512 != 0) {
			numThreads++;
		}

		DownloadThread[] threads = new DownloadThread[numThreads];
		for (int i = 0; i < numThreads; i++) {
			int start = i * 512;
			int stop = (i + 1) * 512;
			// Clips the last thread's range to the end of the array.
			if (stop > mimeFiles.length) {
				stop = messages.length;
			}
			threads[i] = new DownloadThread(mimeFiles, start, stop, random, multi);
			threads[i].start();
		}

		for (int i = 0; i < numThreads; i++) {
			// All workers must finish before the folder is closed and the files are deleted,
			// because the threads are still reading those files.
			threads[i].join();
		}

		if (m_folder != null) {
			// close(true) expunges the deleted-flagged messages, so the next pass does not see
			// them again.
			m_folder.close(true);
		}

		if (m_store != null) {
			m_store.close();
		}

		// now delete mime files
		for (int i = 0; i < mimeFiles.length; i++) {
			if (!mimeFiles[i].delete()) {
				// truncate the file if it could not be deleted
				FileOutputStream os = new FileOutputStream(mimeFiles[i]);
				os.close();
			}
		}

		return messages.length;
	}

	/**
	 * Parses files[start..stop) and runs simulateOpen for each HTML part. A failure is caught per
	 * message, so the rest of this thread's range is still processed.
	 */
	public static class DownloadThread extends Thread {

		/**
		 * The array is shared by all threads; each thread reads only its own slice from start
		 * inclusive to stop exclusive.
		 */
		private File[] files;
		private int start;
		private int stop;
		private boolean random = false;
		private boolean multi = false;

		public DownloadThread(File[] f, int b, int e, boolean r, boolean m) {
			files = f;
			start = b;
			stop = e;
			random = r;
			multi = m;
		}

		@Override
		public void run() {
			try {
				// A session with empty properties, used only to parse saved files; it never
				// connects to a server.
				Session s = Session.getInstance(new Properties());

				String content = null;
				for (int i = start; i < stop; i++) {
					try {
					if ( m_debug )
						System.out.println("NOTE: Processing message " + i + " of " + stop);

					FileInputStream is = new FileInputStream(files[i]);
					// The MimeMessage constructor parses the whole stream, so the file can be
					// closed right after it.
					MimeMessage message = new MimeMessage(s, is);
					is.close();
					Object o = message.getContent();
					if (message.getContent() != null) {
						// Only the direct parts of a multipart are checked, and a part is opened
						// when its content type contains html.
						if (o instanceof MimeMultipart) {
							MimeMultipart mp = (MimeMultipart) o;
							int count = mp.getCount();
							for (int j = 0; j < count; j++) {
								MimePart part = (MimePart) mp.getBodyPart(j);
								content = part.getContent().toString();
								if (part.getContentType().indexOf("html") != -1) {
									simulateOpen(this, content, random, multi);
								}
							}
						}
						if (o instanceof MimePart) {
							MimePart part = (MimePart) o;
							content = part.getContent().toString();
							if (part.getContentType().indexOf("html") != -1) {
								simulateOpen(this, content, random, multi);
							}
						} else {
							// Other content, such as a String body, is opened when its text
							// contains html anywhere.
							content = message.getContent().toString();
							if (content.indexOf("html") != -1) {
								simulateOpen(this, content, random, multi);
							}
						}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Flags every message in the folder deleted and expunges them through close(true), without
	 * fetching any bodies. A port of -1 uses the protocol's default port.
	 */
	public static void deleteAllEmail(String emailServer, int port, String protocol, String user, String password, String folder) throws Exception {
		// Create empty properties
		Properties props = new Properties();

		// Get session
		Session session = Session.getInstance(props, null);

		Store m_store = null;

		// Get store
		m_store = session.getStore(protocol);


		if (port == -1) {
			m_store.connect(emailServer, user, password);
		} else {
			m_store.connect(emailServer, port, user, password);
		}

		// Folders
		Folder m_folder = m_store.getFolder(folder);

		m_folder.open(Folder.READ_WRITE);

		// Get directory
		Message message[] = m_folder.getMessages();
		int n = message.length;

		for (int i = 0; i < n; i++) {
			message[i].setFlag(Flags.Flag.DELETED, true);
		}

		if (m_folder != null) {
			m_folder.close(true);
		}

		if (m_store != null) {
			m_store.close();
		}

	}

	/**
	 * Extracts the links from the HTML and fetches each over HTTP, then finds the first crumblet
	 * URL and fetches it. In random mode a link is fetched with roughly a one in fifty chance and
	 * the crumblet with roughly one in ten; otherwise all are fetched. In multi mode, variant
	 * forms of links and of the crumblet are fetched as well.
	 */
	public static void simulateOpen(Thread t, String html, boolean random, boolean multi) throws Exception {
		HtmlContentTidyLinkEditor linkEditor = new HtmlContentTidyLinkEditor(new StringReader(html));

        // Pull out all of the links from the message body
        Vector links = linkEditor.getLinks();

        int i = 0;

		boolean doit = true;
		Random r = new Random();
		// setFollowRedirects is a JVM-wide static, so it affects every HttpURLConnection in the
		// process, including those of the other download threads. Each fetch reads only the first
		// response.
		HttpURLConnection.setFollowRedirects( false );


		// A private monitor used only to pause 2000 ms between BindException retries; no code
		// notifies it, so each wait runs out its full timeout.
		Object waitObject = new Object();
        // Loop over the links
        for(i = 0; i < links.size(); i++)
        {
        	try {

	        	// Get the ith link from the html file
	            HtmlContentLink link = (HtmlContentLink)links.get(i);

	            if ( random )
	            {
	            	// nextLong() % 50 is zero for about one value in fifty, negative values
	            	// included, so about 2% of links are fetched. When random is false, doit keeps
	            	// its initial true.
	            	if ( random && (r.nextLong() % 50) == 0 )
	            		doit = true;
	            	else
	            		doit = false;
	            }

	            if ( doit )
	            {
					String l = link.getLink();

					if (m_debug) System.out.println("NOTE: Testing link \"" + l + "\"");
					if (multi) {

						InputStream is = null;
						URL url = null;
						int z = 0;
						// The retry pattern used by every fetch below: a BindException, raised
						// when a local socket cannot be bound, triggers a GC, a two-second wait
						// and another GC before the next try, up to m_max_trys times. Any other
						// exception prints its message and gives up on that URL.
						for (z = 0; z < m_max_trys; z++) {
							try {
								// full page version
								url = new URL(l);
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								is = con.getInputStream();
								BulkEmailUtils.getStreamSize(is);
								is.close();
								con.disconnect();
								break;
							} catch (BindException le) {
								if (z == (m_max_trys - 1)) {
									le.printStackTrace();
								}
								System.gc();
				                synchronized (waitObject) {
				                    waitObject.wait(2000);
				                }
				                System.gc();
							} catch (Exception pe) {
								System.out.println(pe.getMessage());
								if (m_debug) {
									pe.printStackTrace();
								}
								break;
							}

						}

						// The mobile, RSS and WML variants are fetched only for links without
						// pub?. They are built by replacing redir? with redirm?, redirr? and
						// redirw?.
						if (l.indexOf("pub?") == -1) {
							for (z = 0; z < m_max_trys; z++) {
								try {
									// mobile version
									l = l.replaceAll("redir\\?", "redirm?");
									url = new URL(l);
									HttpURLConnection con = (HttpURLConnection) url.openConnection();
									is = con.getInputStream();
									BulkEmailUtils.getStreamSize(is);
									is.close();
									con.disconnect();
									break;
								} catch (BindException le) {
									if (z == (m_max_trys - 1)) {
										le.printStackTrace();
									}
									System.gc();
					                synchronized (waitObject) {
					                    waitObject.wait(2000);
					                }
					                System.gc();
								} catch (Exception pe) {
									if ( pe.getMessage() != null )
									{
										System.out.println(pe.getMessage());
									}
									if (m_debug) {
										pe.printStackTrace();
									}
									break;
								}

							}

							for (z = 0; z < m_max_trys; z++) {
								try {
									// rss version
									l = link.getLink();
									l = l.replaceAll("redir\\?", "redirr?");
									url = new URL(l);
									HttpURLConnection con = (HttpURLConnection) url.openConnection();
									is = con.getInputStream();
									BulkEmailUtils.getStreamSize(is);
									is.close();
									con.disconnect();
									break;
								} catch (BindException le) {
									if (z == (m_max_trys - 1)) {
										le.printStackTrace();
									}
									System.gc();
					                synchronized (waitObject) {
					                    waitObject.wait(2000);
					                }
					                System.gc();
								} catch (Exception pe) {
									if ( pe.getMessage() != null )
									{
										System.out.println(pe.getMessage());
									}
									if (m_debug) {
										pe.printStackTrace();
									}
									break;
								}

							}

							for (z= 0; z < m_max_trys; z++) {
								try {

									// wml version
									l = link.getLink();
									l = l.replaceAll("redir\\?", "redirw?");
									url = new URL(l);
									HttpURLConnection con = (HttpURLConnection) url.openConnection();
									is = con.getInputStream();
									BulkEmailUtils.getStreamSize(is);
									is.close();
									con.disconnect();
									break;
								} catch (BindException le) {
									if (z == (m_max_trys - 1)) {
										le.printStackTrace();
									}
									System.gc();
					                synchronized (waitObject) {
					                    waitObject.wait(2000);
					                }
					                System.gc();
								} catch (Exception pe) {
									if ( pe.getMessage() != null )
									{
										System.out.println(pe.getMessage());
									}
									if (m_debug) {
										pe.printStackTrace();
									}
									break;
								}

							}

						}
					} else {
						int z = 0;
						for (z= 0; z < m_max_trys; z++) {
							try {

								URL url = new URL(l);
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								InputStream is = con.getInputStream();
								BulkEmailUtils.getStreamSize(is);
								is.close();
								con.disconnect();
								break;
							} catch (BindException le) {
								if (z == (m_max_trys - 1)) {
									le.printStackTrace();
								}
								System.gc();
				                synchronized (waitObject) {
				                    waitObject.wait(2000);
				                }
				                System.gc();
							} catch (Exception pe) {
								if ( pe.getMessage() != null )
								{
									System.out.println(pe.getMessage());
								}
								if (m_debug) {
									pe.printStackTrace();
								}
								break;
							}

						}
					}

					// Yields after each fetched link so the other download threads get a turn.
					Thread.yield();
	            }
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

        }

        // locate the quoted URL that contains the crumblet
        int pos = html.indexOf("crumblet");
		if (pos != -1) {
            for(i=pos;i >= 0 && html.charAt(i) != '\"';i--) {}
            int startpos = i+1;
            for(i=pos;i < html.length() && html.charAt(i) != '\"';i++) {}
            int endpos = i;
            try {
            	String crumbURL = html.substring(startpos,endpos);
            	if ( random )
	            {
	            	// About one in ten when random is set. doit still holds the last link's draw,
	            	// but it is replaced here whenever random is set.
	            	if ( random && (r.nextLong() % 10) == 0 )
	            		doit = true;
	            	else
	            		doit = false;
	            }
	            if ( doit )
	            {
					if (multi) {
						// ping the regular link
						// ping the mobile link
						// ping the rss link
						// ping the wml link

						String c = null;
						URL url = null;
						InputStream is = null;
						int z = 0;
						for (z= 0; z < m_max_trys; z++) {
							try {
								// The variants replace every crumblet with crumbletm, crumbletw
								// and crumbletr in turn, and the unchanged URL is fetched last.
								c = crumbURL.replaceAll("crumblet", "crumbletm");
								url = new URL(c);
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								is = con.getInputStream();
								BulkEmailUtils.getStreamSize(is);
								is.close();
								con.disconnect();
								break;
							} catch (BindException le) {
								if (z == (m_max_trys - 1)) {
									le.printStackTrace();
								}
								System.gc();
				                synchronized (waitObject) {
				                    waitObject.wait(2000);
				                }
				                System.gc();
							} catch (Exception pe) {
								if ( pe.getMessage() != null )
								{
									System.out.println(pe.getMessage());
								}
								if (m_debug) {
									pe.printStackTrace();
								}
								break;
							}

						}

						for (z= 0; z < m_max_trys; z++) {
							try {
								c = crumbURL.replaceAll("crumblet", "crumbletw");
								url = new URL(c);
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								is = con.getInputStream();
								BulkEmailUtils.getStreamSize(is);
								is.close();
								con.disconnect();
								break;
							} catch (BindException le) {
								if (z == (m_max_trys - 1)) {
									le.printStackTrace();
								}
								System.gc();
				                synchronized (waitObject) {
				                    waitObject.wait(2000);
				                }
				                System.gc();
							} catch (Exception pe) {
								if ( pe.getMessage() != null )
								{
									System.out.println(pe.getMessage());
								}
								if (m_debug) {
									pe.printStackTrace();
								}
								break;
							}

						}

						for (z= 0; z < m_max_trys; z++) {
							try {
								c = crumbURL.replaceAll("crumblet", "crumbletr");
								url = new URL(c);
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								is = con.getInputStream();
								BulkEmailUtils.getStreamSize(is);
								is.close();
								con.disconnect();
								break;
							} catch (BindException le) {
								if (z == (m_max_trys - 1)) {
									le.printStackTrace();
								}
								System.gc();
				                synchronized (waitObject) {
				                    waitObject.wait(2000);
				                }
				                System.gc();
							} catch (Exception pe) {
								if ( pe.getMessage() != null )
								{
									System.out.println(pe.getMessage());
								}
								if (m_debug) {
									pe.printStackTrace();
								}
								break;
							}

						}

						for (z= 0; z < m_max_trys; z++) {
							try {
								url = new URL(crumbURL);
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								is = con.getInputStream();
								BulkEmailUtils.getStreamSize(is);
								is.close();
								con.disconnect();
								break;
							} catch (BindException le) {
								if (z == (m_max_trys - 1)) {
									le.printStackTrace();
								}
								System.gc();
				                synchronized (waitObject) {
				                    waitObject.wait(2000);
				                }
				                System.gc();
							} catch (Exception pe) {
								if ( pe.getMessage() != null )
								{
									System.out.println(pe.getMessage());
								}
								if (m_debug) {
									pe.printStackTrace();
								}
								break;
							}

						}


					} else {
						int z = 0;
						// Without multi, only the crumblet URL as found is fetched, using the same
						// retry rules as the links.
						for (z= 0; z < m_max_trys; z++) {
							try {
								URL url = new URL(crumbURL);
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								InputStream is = con.getInputStream();
								BulkEmailUtils.getStreamSize(is);
								is.close();
								con.disconnect();
								break;
							} catch (BindException le) {
								if (z == (m_max_trys - 1)) {
									le.printStackTrace();
								}
								System.gc();
				                synchronized (waitObject) {
				                    waitObject.wait(2000);
				                }
				                System.gc();
							} catch (Exception pe) {
								if ( pe.getMessage() != null )
								{
									System.out.println(pe.getMessage());
								}
								if (m_debug) {
									pe.printStackTrace();
								}
								break;
							}
						}
					}
					Thread.yield();
	            }
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
     }
	}
	
    /**
     * Escapes &, < and > for the schedule description and leaves quotes alone; for example, a<b &
     * c becomes a&lt;b &amp; c.
     */
    private static String escape(String in)
    {
    	String out = in.replaceAll("&","&amp;");
    	out = out.replaceAll("<","&lt;");
    	out = out.replaceAll(">","&gt;");
    	return out;
    }
    
    /**
     * Appends " (1)", " (2)" and so on to base until no scheduled broadcast matches, ignoring
     * case. For example, with Regress and Regress (1) taken it returns Regress (2). Any exception
     * falls back to base unchanged.
     */
    private static String generateUniqueName( ScheduleManager mgr, String base ) throws Exception
    {
    	int count = 1;
        Vector slist = mgr.getScheduledBroadcasts(); 
        String name = base;
        try {
	        while( vectorContains( slist, name) )
	        {
	        	name = base + " (" + count++ + ")";
                name = name.replace('"','\'');
	        }
	        return name;
        } catch ( Exception regardless )
        {
        	return base;
        }
    }

    /**
     * A linear, case-insensitive comparison against each element's toString. An empty vector
     * returns false, and a null element throws NullPointerException, which generateUniqueName
     * catches.
     */
    protected static boolean vectorContains( Vector v, String e )
    {
        for(int i=0;i<v.size();i++)
        {
            String s = v.get(i).toString();
            if ( s.equalsIgnoreCase(e) )
                return true;
        }
        return false;
    }

    /**
     * Drops and recreates the table with EMAIL_ADDRESS_TXT and CLIENT_ID columns, then inserts
     * fifty rows. Each connection option defaults to an empty string.
     */
    private static void createExecuteTable(Properties args) throws Exception
    {

        Connection c = null;
        try {

            String driver = args.getProperty("jdbc_driver","");
            String uri = args.getProperty("jdbc_uri","");
            String userid = args.getProperty("jdbc_userid","");
            String password = args.getProperty("jdbc_password","");
            String table = args.getProperty("table","");
            String addr = args.getProperty("emailaddress","");

            c = JDBCUtils.getDataConnection(driver,uri,userid,password,null);
            Statement s = c.createStatement();
            String sql = "";

            try {
                sql = "drop table " + table;
                if ( m_debug )System.out.println( sql );
                s.execute(sql);
            } catch ( Exception ignore ) {
                if ( m_debug )System.out.println( ignore.getMessage() );
            }

            try {

                // create table
                sql = "create table " + table + " (EMAIL_ADDRESS_TXT varchar(255),CLIENT_ID varchar(255))";

                // Appends no partition when the connection's class name contains HPT4Connection.
                if ( c.getClass().toString().indexOf("HPT4Connection") != -1 )
                    sql += " no partition ";


                if ( m_debug )System.out.println( sql );
                s.execute(sql );
            } catch ( Exception e ) {
                if ( m_debug ){ System.out.println( e.getMessage() );}
                try {
                    try {
                        // The two conditions match every row with a non-null address; under SQL
                        // comparison rules, rows whose address is null are kept.
                        sql = "delete from " + table + " where EMAIL_ADDRESS_TXT <> '' or EMAIL_ADDRESS_TXT='' ";
                        if ( m_debug )System.out.println( sql );
                        s.execute(sql);
                    } catch ( Exception ignore )
                    {
                        if ( m_debug ){ System.out.println( ignore.getMessage() ) ;}
                    }

                    try {
                        sql = "alter table " + table + "  ADD COLUMN EMAIL_ADDRESS_TXT varchar(255)";
                        if ( m_debug )System.out.println( sql );
                        s.execute(sql);
                    } catch ( Exception ignore )
                    {
                        if ( m_debug )System.out.println( ignore.getMessage() );
                    }
                    try {
                        sql = "alter table " + table + "  ADD COLUMN CLIENT_ID varchar(255)";
                        if ( m_debug )System.out.println( sql );
                        s.execute(sql);
                    } catch ( Exception ignore )
                    {
                        if ( m_debug )System.out.println( ignore.getMessage() );
                    }
                } catch ( Exception ignore )
                {
                    if ( m_debug )System.out.println( ignore.getMessage() );
                }
            }

            sql = "insert into " + table + " values(?,?)";
            PreparedStatement ps = c.prepareStatement(sql);
            // Fifty inserts that all use the emailaddress option, with CLIENT_ID running from 1 to
            // 50 as text.
            for(int i=0;i<50;i++)
            {

                ps.setString(1, addr);
                ps.setString(2, String.valueOf(i+1));
                if ( m_debug )System.out.println( sql );
                ps.execute();
            }
            ps.close();

            s.close();

        } catch ( Exception e )
        {
             // Closes the connection and rethrows. The finally block then closes it again; this is
             // harmless, since each close is wrapped in its own catch.
             try { if ( c != null ) c.close(); } catch ( Exception i ) {}
             throw e;
        } finally {
            try { if ( c != null ) c.close(); } catch ( Exception i ) {}
        }

    }

    /**
     * Prints a blank line, then the RegressUsage.txt text from the ebTool properties.
     */
    public static void doCommandHelp(PrintWriter out) {
        out.println();
        Properties props = ebTool.getProperties();
        out.println(props.getProperty("RegressUsage.txt"));
    }
	
}
