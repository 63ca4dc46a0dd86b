package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BounceClassificationRule;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBounceMessage;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalOptOutFilter;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.SupervisorThread;
import com.ralnoro.email.servlets.ResponseMultiplexer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**This class will actually do the work of examining the messages in the INBOX and moving them to the
 *   proper location.
 */
public class FilterThread extends Thread {
	private BulkEmailBounceConfig m_config = null;
	private BulkEmailResponseChannel m_rchannel = null;
	private Connection m_connection = null;
	private static FilterThread m_running_thread = null;
    private javax.mail.Session mailSession = null;
	private boolean m_reply_regex = true;
	private boolean m_debug = false;
	private boolean m_heavydebug = false;
	private int m_message_limit = -1;

	
	public FilterThread() throws Exception{
		m_config = new ReplyMgrConfigImpl();
		init();
		m_rchannel = new ResponseMultiplexer();
	}
	
	
	public FilterThread(BulkEmailBounceConfig config){
		m_config = config;
		m_rchannel = new ResponseMultiplexer();
		init();
	}
	

	private void init(){
		try{
			// Boolean.getBoolean is true only when the property equals "true" ignoring case. An
			// absent property gives false.
			m_debug = Boolean.getBoolean("sem.reply.debug");
		}catch (Exception t){
			System.out.println("sem.reply.debug not set");
		}
		try{
			m_heavydebug = Boolean.getBoolean("sem.reply.heavydebug");
		}catch (Exception t){
			System.out.println("sem.reply.heavydebug not set");
		}
		try{
			// The default of -1 means no limit. An unparseable value also leaves the limit at -1.
			m_message_limit = Integer.parseInt(System.getProperty("sem.reply.msglimit", "-1"));
		}catch (Exception t){
			if (m_debug)
				System.out.println("Failure getting sem.reply.msglimit.  No message limit set.");
		}

		//Check to see which regex support level we're using.
		try{
			// Regex matching is on unless ReplyFilterRegex is set to something other than "true".
			m_reply_regex = Boolean.valueOf(System.getProperty("ReplyFilterRegex", "true"));
			if (m_reply_regex && m_debug){
				System.out.println("NOTE: Reply rules are being compiled as regular expressions.");
			}else if (m_debug){
				System.out.println("NOTE: Reply rules are not being compiled as regular expressions.");
			}


			if (m_debug && (m_config.getCategoryList() != null))
				System.out.println("There are " + m_config.getCategoryList().size() + " categories");
			for (int i = 0; i < m_config.getCategoryList().size(); i++){
				BounceCategory b = (BounceCategory) m_config.getCategoryList().get(i);

				File temp = new File(BulkEmailUtils.joinPath(m_config.getBounceDir().getAbsolutePath(), b.getCategory()));

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void run(){

		if (m_debug){
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			System.out.println("Reply Manager execution thread started at " + ts);
		}

		// Only one run proceeds at a time. A later call waits for the current run to finish and
		// then returns without touching the inbox.
		if (m_running_thread != null){
			try{
				if (m_debug){
					System.out.println("Joining reply threads.");
				}
				m_running_thread.join();
			}catch(Exception e){
				if (m_debug){
					e.printStackTrace();
				}
			}

			return;
		}else{
			m_running_thread = this;
		}

		try{
			Inbox inbox = new Inbox(m_config);                
			Folder folder = inbox.getFolder(); 

			//Instantiate the mail session used for forwarding copies of matched messages.
			if (SupervisorThread.getConfig() != null){
				// This session is used only to forward copies of matched messages.
				mailSession = BulkEmailUtils.getPreviewSession(SupervisorThread.getConfig());
			}

			Message message[] = folder.getMessages();


			//Limit the number of messages that we process on any one execution of this run method.
			if (m_debug)
			{
				System.out.println("There are " + message.length + " messages in the INBOX");
				System.out.println("The sem.reply.msglimit system property is set to "+m_message_limit);
			}

			// A limit of zero or less, or one larger than the inbox, means every message in the
			// inbox is processed on this run.
			if(m_message_limit <= 0 || m_message_limit > message.length ) {
				m_message_limit = message.length;
			}
			if (m_debug)
				System.out.println("Processing " + m_message_limit + " messages");

			// Loop over the messages in the INBOX.
			for (int i = 0, n = m_message_limit; i < n; i++) {
				try{
					if (m_debug){
						System.out.println("Processing message " + i);
					}
					if (m_heavydebug){
						System.out.println("From: " + message[i].getFrom()[0] + "\t Subject:" + message[i].getSubject());
					}

					//Create the in memory message object here.
					BulkEmailBounceMessage sm = new MessageImpl(message[i]);

					//Determine its type
					setMessageType(message[i], sm);
					File dir = new File(BulkEmailUtils.joinPath(m_config.getBounceDir().getAbsolutePath(), sm.getType()));
					// createTempFile adds its own unique part to the name, so messages stamped in
					// the same millisecond do not overwrite each other. The file goes in the
					// subdirectory named after the message type.
					File msgFile = File.createTempFile("bounce_" + Long.toString(System.currentTimeMillis(), 36), ".m", dir);

					if (m_heavydebug){
						System.out.println("Creating temp file " + msgFile.getName());
					}
					FileOutputStream ostream = new FileOutputStream(msgFile);
					ObjectOutputStream objstream = new ObjectOutputStream(ostream);

					try
					{
						// Write the object.
						if (m_heavydebug){
							System.out.println("Searializing object ");
						}
						objstream.writeObject(sm);
						objstream.close();
						ostream.close();

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}


					BulkEmailResponseRecordImpl r = new BulkEmailResponseRecordImpl();
					String embedded = "";
					
					Properties plist = new Properties();
					// The type is forced to a non-null string before the category lookup and the
					// equalsIgnoreCase calls below, which would otherwise fail on null.
					if (sm.getType() == null){
						sm.setType("");
					}
					if (sm.getType() != null) {
						plist.setProperty("Type", sm.getType());
					} else {
						plist.setProperty("Type", "");
					}
					if (sm.getFrom() != null) {
						plist.setProperty("From", stringFix(sm.getFrom()));
					} else {
						plist.setProperty("From", "");
					}
					if (sm.getRecipient() != null) {
						plist.setProperty("To", stringFix(sm.getRecipient()));
					} else {
						plist.setProperty("To", "");
					}
					if (sm.getReceivedDate() != null){
						Timestamp tsR = new Timestamp(sm.getReceivedDate().getTime());
						plist.setProperty("Received", tsR.toString());
					}else{
						plist.setProperty("Received", "");
					}
					if (sm.getReplyTo() != null) {
						plist.setProperty("ReplyTo", stringFix(sm.getReplyTo()));
					} else {
						plist.setProperty("ReplyTo", "");
					}
					if (sm.getSentDate() != null) {
						Timestamp tsS = new Timestamp(sm.getSentDate().getTime());
						plist.setProperty("Sent", tsS.toString());
					} else {
						plist.setProperty("Sent", "");
					}
					if (sm.getSubject() != null) {
						plist.setProperty("Subject", stringFix(sm.getSubject()));
					} else {
						plist.setProperty("Subject", "");
					}
					if (sm.getId() != null) {
						plist.setProperty("Id", stringFix(sm.getId()));
					} else {
						plist.setProperty("Id", "");
					}

					BounceCategory bc = m_config.getCategory(plist.getProperty("Type"));
					//for internal opt out processing
					//if category has scan to true
					//else from address
					if ((bc != null && bc.getScan()) || sm.getType().equalsIgnoreCase("HardBounce") || sm.getType().equalsIgnoreCase("SoftBounce")){
						try{
							if (sm.getContent() != null) {
								String content = sm.getContent();
								embedded = InternalOptOutFilter.fixupAddress(content);
								if (embedded != null){
									plist.setProperty("embedded", stringFix(embedded.trim()));
								}
							}
						}catch (Exception eatit){
							eatit.printStackTrace();
						}
					}
					// When no embedded address was found, it is stored as a single space. The opt
					// out check below treats " " as "nothing found", so both places must agree on
					// that value.
					if (plist.getProperty("embedded", null) == null){
						plist.setProperty("embedded", " ");
					}


					//Set the column signature here.
					r.setColumnSignature(m_config.getJDBCTable());


					r.setProperties(plist);
					r.setEvent("Reply");
					r.setDriver(m_config.getJDBCDriver());
					r.setPassword(m_config.getJDBCPassword());
					r.setURI(m_config.getJDBCUri());
					r.setUserid(m_config.getJDBCUser());
					r.setTable(m_config.getJDBCTable());
					
					if (m_config.getJmsEnabled()){
						r.setJMSFactory(m_config.getJmsFactory());
						r.setJMSPassword(m_config.getJmsPassword());
						r.setJMSQueue(m_config.getJmsQueue());
						r.setJMSTopic(m_config.getJmsTopic());
						r.setJMSUri(m_config.getJmsUri());
						r.setJndiContext(m_config.getJndiContext());
						r.setJMSUser(m_config.getJmsUser());
					}
					
					r.setTime(System.currentTimeMillis());

					//Commit the response to the table.
					if (m_debug){
						System.out.println("Recording reply record to table");
					}
					m_rchannel.postResponseRecord(r);
					
					// The message is marked deleted only after the response record has been
					// posted. If any earlier step throws, the catch below skips this line and the
					// message stays in the inbox for a later run.
					message[i].setFlag(Flags.Flag.DELETED, true);
					if (m_debug){
						System.out.println("Marking e-mail for deletion");
					}


					//Handle opt out processing here.
					//Handles both external (From) and internal (embedded) processing.

					if (bc.getAutoOptOuts()){
						if (m_debug){
							System.out.print("Handling opt out checking");
						}
						//Get the count from the reply response table for occurrences matching this address and a category
						//of this category.

						int threshold = bc.getAutoOptOutThreshold();

						// Scanned categories count occurrences by the embedded address. All other
						// categories count by the From address.
						if (bc.getScan()){
							//Only check when an embedded address was found.
							if(!plist.getProperty("embedded").equals(" "))
								updateOptOutTable("embedded", plist.getProperty("embedded"), plist.getProperty("Type"), threshold, plist.getProperty("Id", null));
						}else{
							if(!plist.getProperty("From").equals(""))
								updateOptOutTable("From", plist.getProperty("From"), plist.getProperty("Type"), threshold, plist.getProperty("Id", null) );
						}
					}
				}catch(Exception eatit){
					if (m_debug){
						eatit.printStackTrace();
					}
				}
			}

			// Close the INBOX folder object.
			if (m_debug){
				System.out.println("Closing INBOX");
			}

			inbox.close(true);
			
			if (m_rchannel != null){
				m_rchannel.close();
			}


			if (m_connection != null){
				if (m_debug){
					System.out.println("Closing reply table connection");
				}
				m_connection.close();
				m_connection = null;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally{

			//Clean up old reply messages.
			if (m_debug){
				System.out.println("Call to clean up reply messages");
			}
			try{
				// Cleanup runs in the finally block, so it happens even when opening or reading
				// the inbox failed.
				cleanupReplyMessages();
			}catch (Exception e){
				System.out.println("Exception occurred in FilterThread while cleaning up the expired serailized bounce messages from file system.");
				e.printStackTrace();
			}
		}

		// The running marker is cleared only after cleanup, so a waiting caller resumes only when
		// the whole run is done.
		m_running_thread = null;

		if (m_debug){
			System.out.println("Reply manager execution thread complete.");
		}
	}


	private void updateOptOutTable(String columnName, String address, String category, int threshold, String id)  throws Exception{
		ResultSet m_rs = null;
		String table = "";
		String whereClause = "";


		try{
			address = InternalOptOutFilter.fixupAddress(address);

			// A connection is needed to check the database for the occurrence of this address.
			table = m_config.getJDBCTable();

			// The database connection is opened on first use and reused for the rest of the run.
			// run() closes it and resets it to null.
			if(m_connection == null){
				String uri = m_config.getJDBCUri();
				String driver = m_config.getJDBCDriver();
				String password = m_config.getJDBCPassword();
				String user = m_config.getJDBCUser();
				BulkEmailDataProvider dp = null;

				dp = new BulkEmailDataProviderImpl(driver,uri, user,password);
				m_connection = BulkEmailUtils.getDataConnection(dp);
			}

			// Only the address and category are bound as parameters. The table and column names
			// are concatenated into the SQL, and the column name comes only from the literals
			// "embedded" or "From".
			whereClause = "select count(*) from " + table + " where ((" + columnName + " = ?)" + " AND (Type = ?))";

			try{
				m_rs = getCountRS(m_connection, whereClause, address, category);
			}catch (Exception t1){
				if(columnName.equalsIgnoreCase("from"))
					columnName = "from_";

				whereClause = "select count(*) from " + table + " where ((" + columnName + " = ?)" + " AND (Type = ?))";

				m_rs = getCountRS(m_connection, whereClause, address, category);
			}
			if (m_rs != null && m_rs.next()){
				int value = m_rs.getInt(1);
				// The opt out fires when the stored count plus this reply reaches the threshold.
				// With a threshold of 3, two stored rows are enough.
				if ((value + 1) >= threshold){

					//We need to send a request to the web server to create the proper opt out stuff.
					//  The ingredients for this are in the category and the address.

					//Encode the category (twice).
					category = URLEncoder.encode(category, "UTF-8");
					category = URLEncoder.encode(category, "UTF-8");

					String extraSomethingSomething = "";

					//Add the mailing key when the reply belongs to a broadcast.
					if(id != null && id.startsWith("Broadcast_")){
						// substring(10) drops the 10-character "Broadcast_" prefix, so
						// "Broadcast_ABC" yields mk=ABC.
						extraSomethingSomething = "&mk=" + URLEncoder.encode(id.substring(10), "UTF-8"); // skip Broadcast_ in the id
						BulkEmailServer server = ServerCore.getInternalConnection();
						if (server != null){
							try{
								BulkEmailBroadcast b = server.getBroadcast(id);
								if (b instanceof BulkEmailDynamicBroadcast){
									BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) b;
									// For a dynamic broadcast, mk replaces the plain key with
									// "key:" plus the response table passed through shift13.
									extraSomethingSomething = "&mk=" + URLEncoder.encode(id.substring(10) + ":" + BulkEmailUtils.shift13(db.getResponseTable()), "UTF-8");
								}
								if(b.getAppId() != null)
									extraSomethingSomething += "&appid="+b.getAppId();
							}catch (Exception t){
								t.printStackTrace();
							}
						}
						
						if (Boolean.getBoolean("optout.debug")){
							System.out.println("NOTE: Opt out parameters - '" + extraSomethingSomething + "'");
						}
					}

					String href = SupervisorThread.getConfig().getOptOutServletHREF();
					href += "?Address=" + URLEncoder.encode(address, "UTF-8") + "&Type=threshold&Category=" + category + "&Occurrence=" + threshold + extraSomethingSomething;

					if (Boolean.getBoolean("optout.debug")){
						System.out.println("NOTE:  OPTOUT post - " + href);
					}

					//Submit the opt out request.
					BulkEmailUtils.testURL(href);
				}
			}
			Statement st = m_rs.getStatement();
			m_rs.close();
			st.close();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	//Runs the count query with the address and category bound as parameters.
	private static ResultSet getCountRS(Connection c, String query, String address, String category) throws Exception{
		PreparedStatement ps = c.prepareStatement(query);
		ps.setString(1, address);
		ps.setString(2, category);
		try{
			return ps.executeQuery();
		}catch (Exception e){
			ps.close();
			throw e;
		}
	}

	//Uppercases a message field, treating a missing field as empty text.
	private static String upperOrEmpty(String s){
		return (s == null) ? "" : s.toUpperCase();
	}



	private void cleanupReplyMessages() throws Exception{
		File m_bounce_dir = BulkEmailUtils.getBounceDir();
		Vector categories = m_config.getCategoryList();
		BounceCategory bc;

		for (int i = 0; i < categories.size(); i++)
		{
			bc = (BounceCategory)categories.get(i);
			// check to see if we are saving out new mail.
			if(!bc.getSavingReplies())
			{
				// we are not saving out mails. then just 
				//delete all the mail files from this folder.
				String subdir = BulkEmailUtils.joinPath(m_bounce_dir.getAbsolutePath(), bc.getCategory());
				File subFile = new File(subdir);

				if(subFile.exists())
				{
					// When a category does not save replies, every file in its directory is
					// deleted, including the ones written during this run.
					File f[] = subFile.listFiles();

					for(int j = f.length - 1; j >= 0; j--){
						f[j].delete();
					}
				}
			}
			else
			{
				// Check the modification date of every file in the directory 
				// if its after the save expiration date then delete it.

				long numDays = bc.getSaveExpiration(); //could be 30 days, 0 days, etc

				String subdir = BulkEmailUtils.joinPath(m_bounce_dir.getAbsolutePath(), bc.getCategory());
				File subFile = new File(subdir);
				if(subFile.exists())
				{
					File f[] = subFile.listFiles();

					for(int j = f.length - 1; j >= 0; j--){

						File file = f[j]; 

						long now = System.currentTimeMillis();
						long fileDate = file.lastModified();

						// A file is deleted when it is older than numDays. For 30 days that limit
						// is 2,592,000,000 ms, and the product is computed as a long because
						// numDays is long. With 0 days, every file older than the current
						// millisecond is removed.
						if((now - fileDate) - (numDays*24*60*60*1000) > 0)
						{
							file.delete();
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * This reads the result set to the end and prints the rows numbered from 1.
	 */
	public static void dumpResultSet(ResultSet rs){

		try{
			ResultSetMetaData rsmd = null;
			rsmd = rs.getMetaData();
			String columnName;
			int numCols = rsmd.getColumnCount();
			for (int i = 0; i < numCols; i++){
				columnName = rsmd.getColumnName(i + 1).trim();
				System.out.print(columnName + "  ");
			}
			System.out.println();
			System.out.println("---------------------------------------------------------");
			Object value;
			int k = 1;
			while (rs.next()){
				System.out.print(k++ + ") ");
				for (int i = 0; i < numCols; i++){
					value = rs.getObject(i + 1);
					System.out.print(value + " ");
				}
				System.out.println();
			}

		}catch (Exception e){
			e.printStackTrace();
		}

	}
	
	
	public static ResultSet getDataRS(Connection c, String table, String query) throws Exception{
		Statement s = c.createStatement();
		return s.executeQuery(query);
	}
	
	/**
	 * Categories and their rules are tried in list order, and the first matching rule sets the
	 * type and returns. A plain case-insensitive substring test is tried first, with "*" matching
	 * anything. The regex patterns are tried only when that test fails and regex support is on. If
	 * no rule matches, the type is left unchanged.
	 */
	private void setMessageType(Message original, BulkEmailBounceMessage msg){
		try{
			Vector catList = m_config.getCategoryList();

			for (int i = 0; i < catList.size(); i++){
				BounceCategory category = (BounceCategory) catList.get(i);
				Vector ruleList = category.getBounceRuleList();
				for (int j = 0; j < ruleList.size(); j++ ){
					BounceClassificationRule rule = (BounceClassificationRule) ruleList.get(j);
					String senderMatch = rule.getSender().toUpperCase();
					String subjectMatch = rule.getSubjectMatch().toUpperCase();
					String bodyMatch = rule.getBodyMatch().toUpperCase();


					//Old no regex method.
					if ((senderMatch.equals("*") || upperOrEmpty(msg.getFrom()).indexOf(senderMatch)	> -1) &&
							(subjectMatch.equals("*") || upperOrEmpty(msg.getSubject()).indexOf(subjectMatch)	> -1) &&
							(bodyMatch.equals("*") || upperOrEmpty(msg.getContent()).indexOf(bodyMatch) > - 1)){



						msg.setType(category.getCategory());

						//Send a copy to the designated addresses here.
						Vector forwardList = category.getForwardList();
						// Forwarding needs the mail session, which exists only when the supervisor
						// configuration was available at the start of the run.
						if (forwardList != null && (forwardList.size() > 0) && (mailSession != null)){
							InternetAddress alist[] = new InternetAddress[forwardList.size()];

							//Build up the address structure for the message object.
							for (int z = 0; z < forwardList.size(); z++){
								String forwardAddress = forwardList.get(z).toString();
								alist[z] = new InternetAddress(forwardAddress);
							}

							//Copy the original and reset the subject of the forwarded message.
							Message copy = copyMessage(original);

							String forwardSubject = ReplyManagerUtils.formatMessage("ForwardSubject.txt", category.getCategory(), copy.getSubject());
							copy.setSubject(forwardSubject);

							//Optionally send from a configured address.
							String ff = System.getProperty("ForwardFrom", null);
							// With ForwardFrom set, the original sender is prefixed to the
							// forwarded subject, and From and Reply-To are replaced with the
							// configured address.
							if (ff != null){
								try{
									InternetAddress fa = new InternetAddress(ff);
									String cf = copy.getFrom()[0].toString();
									forwardSubject = cf + " - " + forwardSubject;
									copy.setSubject(forwardSubject);
									copy.setFrom();
									copy.setFrom(fa);

									InternetAddress faa[] = new InternetAddress[1];
									faa[0] = fa;
									copy.setReplyTo(faa);
								}catch(Exception e){
									e.printStackTrace();
								}
							}


							// Transport.send with an address array delivers only to those
							// addresses and ignores the recipients in the message headers.
							Transport.send(copy, alist);

							//Write messages to the server log.
							for (int z = 0; z < alist.length; z++){
								String forwardNote = ReplyManagerUtils.formatMessage("ForwardReplyNote.txt", category.getCategory(), alist[z].toString());

								SupervisorThread.getServerLog().addNote(forwardNote);
							}
						}
						return;
					}else{ //End of if that contains the old non-regex approach.
						//Check to see which regex support level we're using.

						if (m_reply_regex){

							//New regex approach
							Pattern senderPattern = rule.getSenderPattern();
							Pattern bodyPattern = rule.getBodyMatchPattern();
							Pattern subjectPattern = rule.getSubjectMatchPattern();
							try{

								// The text is uppercased before matching, so the rule patterns
								// only match uppercase input.
								if ((senderMatch.equals("*") || senderPattern.matcher(msg.getFrom().toUpperCase()).find()) &&
										(subjectMatch.equals("*") || subjectPattern.matcher(msg.getSubject().toUpperCase()).find()) &&
										(bodyMatch.equals("*") || bodyPattern.matcher(msg.getContent().toUpperCase()).find())){
									msg.setType(category.getCategory());


									//Send a copy to the designated addresses here.
									Vector forwardList = category.getForwardList();
									if (forwardList != null && (forwardList.size() > 0) && mailSession != null){
										InternetAddress alist[] = new InternetAddress[forwardList.size()];

										//Build up the address structure for the message object.
										for (int z = 0; z < forwardList.size(); z++){
											String forwardAddress = forwardList.get(z).toString();
											alist[z] = new InternetAddress(forwardAddress);
										}

										//Copy the original and reset the subject of the forwarded message.
										Message copy = copyMessage(original);
										String forwardSubject = ReplyManagerUtils.formatMessage("ForwardSubject.txt", category.getCategory(), copy.getSubject());
										copy.setSubject(forwardSubject);

										//Send the message.
										Transport.send(copy, alist);


										//Write messages to the server log.
										for (int z = 0; z < alist.length; z++){
											String forwardNote = ReplyManagerUtils.formatMessage("ForwardReplyNote.txt", category.getCategory(), alist[z].toString());

											SupervisorThread.getServerLog().addNote(forwardNote);
										}
									}

									return;
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							//End of new regex approach.  


						}

					}
				}
			} 
		}catch (Exception e){
			e.printStackTrace();
		}	
	}
	
	/**The goal here is to do our best to remove any non-visual character that
	 *  might be hanging round in an input string.  Leaving bad characters in our input 
	 *  can sometime cause an exception later depending on the driver 
	 *  and configuration.
	 */
	private String stringFix(String in){
		// Characters 0 to 31 and 127 become spaces, so the length is unchanged; "a\tb" becomes "a
		// b". If anything fails, the input is returned as given.
		String out = in;
		try{
			//Replaces the ASCII control characters 0-31 with spaces.
			for (int i = 0; i < 32; i++){
				out = out.replace((char) i, ' ');
			}

			//Replace character 127
			out = out.replace((char) 127, ' ');
		}catch (Exception e){
			return in;
		}

		return out;
	}
	
	/**
	 * The message is written out to bytes and parsed back into a new MimeMessage on the forwarding
	 * session. This lets header changes on the copy leave the inbox message untouched.
	 */
	private Message copyMessage(Message in) throws Exception{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		in.writeTo(outStream);
		outStream.close();

		MimeMessage copy = new MimeMessage(mailSession, new ByteArrayInputStream(outStream.toByteArray()));
		
		return copy;
	}

}
