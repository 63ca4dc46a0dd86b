/*
 * Holds one bounce category as a remote object: its name, label, description, classification
 * rules, and the per-category settings for saving replies, scanning, expiry, automatic opt-out,
 * forwarding and three MA flags. Stored messages live as serialized files in a directory named
 * after the category inside the config's bounce directory, which getCategoryDir resolves and
 * confines to that base. getBouncedMessages reads the whole directory in one call, while the paged
 * getBouncedMessageProxies reads through a snapshot of file entries, m_file_list, that a call with
 * start 0 or getBouncedMessageCount rebuilds. These synchronized methods share that snapshot.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.BulkEmailBounceMessageImpl;
import com.ralnoro.email.bouncemgr.MessageImpl;
import com.ralnoro.email.bouncemgr.MessageProxyImpl;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BounceClassificationRule;
import com.ralnoro.email.rmi.BulkEmailBounceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

/**
 * This provides various information about a category of messages
 * 
 */
public class CategoryImpl extends UnicastRemoteObject implements BounceCategory, Comparable {
	
	private static final long serialVersionUID = 1L;
	private String m_category = "";
	private String m_label = "";
	private String m_description = "";
	/**
	 * Classification rules in insertion order; setBounceRuleList refills this same Vector rather
	 * than replacing it, so a reference obtained from getBounceRuleList keeps tracking the
	 * category.
	 */
	private Vector m_rules = new Vector();
	private com.ralnoro.email.rmi.BulkEmailBounceConfig m_config = null;
	private boolean m_saving = true;
	private boolean m_scan = false;
	private int m_save_days = 60;
	private boolean m_auto_opt_out = false;
	private int m_auto_threshold = 1;
	/**
	 * Snapshot of the category directory's entries as BounceFile objects, rebuilt by initFileList
	 * and indexed by the paged reader; entries are not removed between rebuilds, so page positions
	 * stay stable.
	 */
	private Vector m_file_list = new Vector();
	/**
	 * Read once per instance from the system property sem.debug; when it is "true" in any case,
	 * initFileList prints its timings.
	 */
	private boolean m_debug = Boolean.getBoolean("sem.debug");
	/**
	 * true if this category is related to MA failure Addresses
	 */
	private boolean m_isMaFilter = false;

	/**
	 * true if this category is related to MA report Addresses for failed contact attempts due to content filtering failure
	 */
	private boolean m_isMaFailedContact = false;

	/**
	 * True if this category is related to MA report Addresses for responses to email campaigns
	 */
	private boolean m_isMaResponse = false;

	
	
	public CategoryImpl(com.ralnoro.email.rmi.BulkEmailBounceConfig cfg, String category, String label) throws RemoteException {
		m_config = cfg;
		m_category = category;
		m_label = label;
	}
	
	public CategoryImpl(com.ralnoro.email.rmi.BulkEmailBounceConfig cfg) throws RemoteException {
		m_config = cfg;
	}
	
	public CategoryImpl(String category) throws RemoteException {
		m_category = category;
	}
	
	/**
	 * Every rule currently held is given the new name too, so the held rules and the category
	 * agree.
	 */
	public void setCategory(String category) throws RemoteException {
		m_category = category;
		for(int j = 0; j < m_rules.size(); j++) 
		{
			BounceClassificationRule rule = (BounceClassificationRule) m_rules.get(j);
			rule.setCategory(category);
		}
	}
	
	public void setDescription(String desc) throws RemoteException {
		m_description = desc;
	}
	
	public String getDescription() throws RemoteException
	{
		return m_description;
	}
	
	public void setLabel(String label) throws RemoteException {
		m_label = label;
	}
	
	public void addRule(BounceClassificationRule rule) throws RemoteException {
		m_rules.add(rule);
	}
	
	/**
	 * A rule matches when body match, subject match, sender, id and priority are all equal by
	 * equals; only the first match is removed. Each of these five getters on the stored rule must
	 * return non-null, or the comparison throws NullPointerException.
	 */
	public boolean removeRule(BounceClassificationRule rule) throws RemoteException {
		for(int j = 0; j < m_rules.size(); j++) 
		{
			BounceClassificationRule stored_rule = (BounceClassificationRule) m_rules.get(j);
			if (stored_rule.getBodyMatch().equals(rule.getBodyMatch()) && 
				stored_rule.getSubjectMatch().equals(rule.getSubjectMatch()) &&
				stored_rule.getSender().equals(rule.getSender()) &&
				stored_rule.getId().equals(rule.getId()) &&
				stored_rule.getPriority().equals(rule.getPriority()))
			{
				m_rules.remove(j);
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Finds the first stored rule equal to old_rule on the same five fields as removeRule and
	 * copies the five fields of new_rule onto it in place, so the stored object and its position
	 * are kept and its category is not touched. Returns false with no change if none matches.
	 */
	public boolean updateRule(BounceClassificationRule old_rule,  BounceClassificationRule new_rule) throws RemoteException {
		
		for(int j = 0; j < m_rules.size(); j++) 
		{
			BounceClassificationRule stored_rule = (BounceClassificationRule) m_rules.get(j);
			if (stored_rule.getBodyMatch().equals(old_rule.getBodyMatch()) && 
				stored_rule.getSubjectMatch().equals(old_rule.getSubjectMatch()) &&
				stored_rule.getSender().equals(old_rule.getSender()) &&
				stored_rule.getId().equals(old_rule.getId()) &&
				stored_rule.getPriority().equals(old_rule.getPriority()))
			{
				stored_rule.setBodyMatch(new_rule.getBodyMatch());
				stored_rule.setId(new_rule.getId());
				stored_rule.setPriority(new_rule.getPriority());
				stored_rule.setSender(new_rule.getSender());
				stored_rule.setSubjectMatch(new_rule.getSubjectMatch());
				return true;
			}
		}	
		
		return false;
	}
	
	public String getLabel() throws RemoteException {
		return m_label;
	}
	
	public String getCategory() throws RemoteException {
		return m_category;
	}
		
	/**
	 * Returns the field itself, so a local caller that changes the Vector changes this category's
	 * rules.
	 */
	public Vector getBounceRuleList()  throws RemoteException {
		return m_rules;
	}
	
	/**
	 * Clears and refills the existing Vector, so references taken earlier from getBounceRuleList
	 * see the new contents.
	 */
	public void setBounceRuleList(Vector rules) throws RemoteException {
		m_rules.removeAllElements();
		m_rules.addAll(rules);
	}
	
	public void dump() throws RemoteException
	{
		System.out.println("-----------Category [" + m_category + "]----------------");
		System.out.println("Label    : [" + m_label + "]");
		for(int i = 0; i < m_rules.size(); i++) 
		{
			System.out.println("Rule " + i + " : ");
			BounceClassificationRule r = (BounceClassificationRule) m_rules.get(i);
			r.dump();
		}		
		System.out.println("-----------End of " + m_category + "---------------");
		System.out.println("");
	}
	
	/**
	 * Reads every entry of the category directory, deserializes one object from each and keeps
	 * only MessageImpl and BulkEmailBounceMessageImpl objects, each told which file it came from;
	 * any other type is dropped and its file left in place. A missing or unlistable directory
	 * makes listFiles return null and the result empty. A file that throws is skipped and the loop
	 * goes on.
	 */
	public Vector getBouncedMessages() throws RemoteException 
	{
		Vector msgList = new Vector();
		File dir = getCategoryDir();
		
		File[] fileList = dir.listFiles();
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		if (fileList != null)
		{
			for(int i = 0; i < fileList.length; i++) 
			{
				 try 
				 {
				 	// Reset for each file so the catch block closes only the streams opened for
				 	// this file, not those left from the previous one.
				 	fis = null;
				 	ois = null;
				 	
				 	fis = new FileInputStream(fileList[i]);
				 	ois = new ObjectInputStream(fis);
					Object objref  = ois.readObject();
					
					if (objref instanceof MessageImpl )
					{
						MessageImpl o = (MessageImpl)objref;
						o.setFile(fileList[i]);
						msgList.add(o);
					}
					else if(objref instanceof BulkEmailBounceMessageImpl)
					{
						BulkEmailBounceMessageImpl o = (BulkEmailBounceMessageImpl) objref;
						ReplyManagerUtils.setMeFile(o,fileList[i]);
						msgList.add(o);
					}

				 	ois.close();
				 	fis.close(); 
				 }
				 catch(Exception e) 
				 {
					try 
					{
						if (ois != null) ois.close();
					 	if (fis != null) fis.close();
					 	// A file holding an object that cannot be loaded is deleted, so it is not
					 	// read again on later calls. A file that fails to read is kept: it may still
					 	// be being written, and the expiry cleanup removes it if it stays unreadable.
					 	if (!(e instanceof java.io.IOException)) fileList[i].delete();
					}
					catch(Exception eatit) 
					{
						
					}
					e.printStackTrace();
				 }
			}
		}
		return msgList;
	}
    
    /**
     * Orders by category name, case-sensitively, as String.compareTo does; if the other category's
     * name cannot be read, the two count as equal. An argument that is not a BounceCategory throws
     * ClassCastException before the try.
     */
    public int compareTo(Object o) {
        BounceCategory c = (BounceCategory) o;
        try {
            return m_category.compareTo(c.getCategory());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

	public boolean getSavingReplies() throws RemoteException 
	{
		return m_saving;
	}
	
	public void setSavingReplies(boolean saving) throws RemoteException 
	{
		this.m_saving = saving;
	}
	
	public int getSaveExpiration() throws RemoteException 
	{
		return m_save_days;
	}
	
	public void setSaveExpiration(int days) throws RemoteException 
	{
		m_save_days = days;
	}
	
	public boolean getAutoOptOuts() throws RemoteException 
	{
		return m_auto_opt_out;
	}
	
	public void setAutoOptOuts(boolean v) throws RemoteException 
	{
		m_auto_opt_out = v;
	}
	
	public int getAutoOptOutThreshold() throws RemoteException 
	{
		return m_auto_threshold;
	}
	
	public void setAutoOptOutThreshold(int t) throws RemoteException 
	{
		m_auto_threshold = t;
	}
	
	private Vector forward_list = new Vector();
	
	public Vector getForwardList() throws RemoteException 
	{
		return forward_list;
	}
		
	public void setForwardList(Vector list) throws RemoteException 
	{
		forward_list = list;		
	}
	
	public boolean getScan() throws RemoteException 
	{
		return m_scan;
	}
	
	public void setScan(boolean scan) throws RemoteException 
	{
		this.m_scan = scan;
	}
	
	/**
	 * Loads every message through getBouncedMessages and wraps each in a MessageProxyImpl; the
	 * cast relies on both loaded types being BulkEmailBounceMessage.
	 */
	public Vector getBouncedMessageProxies() throws RemoteException
	{
		Vector r = getBouncedMessages();
		Vector s = new Vector();
		
		for(int i = 0; i < r.size(); i++)
		{
			BulkEmailBounceMessage m = (BulkEmailBounceMessage) r.get(i);
			MessageProxyImpl p = new MessageProxyImpl(m);
			s.add(p);
		}
			
		return s;
	}
	
	/**
	 * Returns proxies for snapshot positions spos up to but not including epos; a request with
	 * spos 0 first rebuilds the snapshot, and later pages reuse it, so files added between pages
	 * appear only after the next rebuild. With 25 entries the calls (0,10), (10,20) and (20,30)
	 * give 10, 10 and 5 proxies. spos equal to the size gives an empty list and spos above it
	 * throws; before any snapshot exists the list is empty, so any spos above 0 throws.
	 */
	public synchronized Vector getBouncedMessageProxies(int spos, int epos) throws RemoteException 
	{
		if (spos == 0) initFileList();

		Vector msgList = new Vector();
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		if (spos > m_file_list.size()) 
		{
			throw new RemoteException("Start position out of bounds.");
		}
		
		for(int i = spos; i < m_file_list.size() && i < epos; i++) 
		{
			 try 
			 {
			 	fis = null;
			 	ois = null;
			 	
				fis = new FileInputStream((File) m_file_list.get(i));
			 	ois = new ObjectInputStream(fis);
				Object objref  = ois.readObject();
							
				if (objref instanceof MessageImpl )
				{
					MessageImpl o = (MessageImpl)objref;
					o.setFile((File) m_file_list.get(i));
					MessageProxyImpl p = new MessageProxyImpl(o);
					msgList.add(p);
			}
			else if(objref instanceof BulkEmailBounceMessageImpl)
			{
					BulkEmailBounceMessageImpl o = (BulkEmailBounceMessageImpl) objref;
					ReplyManagerUtils.setMeFile(o,(File) m_file_list.get(i));
					MessageProxyImpl p = new MessageProxyImpl(o);
					msgList.add(p);
				}

			 	ois.close();
			 	fis.close(); 
			 }
			 catch(Exception e) 
			 {
				try 
				{
					if (ois != null) ois.close();
				 	if (fis != null) fis.close();
				 	
					
					File f = (File) m_file_list.get(i);
					// A file holding an object that cannot be loaded is deleted but its entry stays in
					// m_file_list, so the indexes of later pages do not shift. A file that fails to
					// read is kept, as in getBouncedMessages.
					if (!(e instanceof java.io.IOException)) f.delete();
				}
				catch(Exception eatit) 
				{
					
				}
				e.printStackTrace();
			 }
		}
		
		return msgList;
	}
	
	/**
	 * Rebuilds the snapshot and counts its entries, which include files that later fail to load,
	 * so the count can exceed what the pages return.
	 */
	public synchronized long getBouncedMessageCount() throws RemoteException 
	{
		initFileList();
		return m_file_list.size();
	}
	
	// A java.io.File that orders by last modification time, newest first.
	public class BounceFile extends File 
	{
		private static final long serialVersionUID = 1L;

		public BounceFile(String f) 
		{
			super(f);
		}
		
		/**
		 * Compares the other file's time against this one's, the reverse of the natural order, so
		 * a newer file compares as smaller: with this at 2000 ms and o at 1000 ms, 1000 compared
		 * to 2000 gives a negative result.
		 */
		public int compareTo(File o) 
	    {
	        Long v1 = new Long(o.lastModified());
	        Long v2 = new Long(this.lastModified());
	        return v1.compareTo(v2);
	    }
	}
	
	
	/**
	 * Joins the category name onto the bounce directory and compares canonical paths, so a name
	 * that climbs out with .. or leads out through a symbolic link is refused. The separator added
	 * to the prefix stops a sibling such as /data/bounces2 from passing as inside /data/bounces; a
	 * name that resolves to the base itself is allowed.
	 */
	private File getCategoryDir() throws RemoteException
	{
		try 
		{
			File base = m_config.getBounceDir();
			File dir = new File(EmailServerClientUtils.joinPath(base.getAbsolutePath(), getCategory()));
			String basePath = base.getCanonicalPath();
			String dirPath = dir.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!dirPath.equals(basePath) && !dirPath.startsWith(prefix))
			{
				throw new RemoteException("Category directory is outside the bounce directory: " + getCategory());
			}
			return dir;
		}
		catch(RemoteException e) 
		{
			// Rethrown as is so the outside-the-directory message is not wrapped again by the
			// catch below.
			throw e;
		}
		catch(Exception e) 
		{
			// Any other failure, such as an unset config or a path that cannot be made canonical,
			// is passed on only by its message.
			throw new RemoteException(e.getMessage());
		}
	}
	
	private void initFileList() throws RemoteException
	{
		// The directory is resolved before the snapshot is cleared, so if it is refused the
		// previous snapshot stays in use.
		File dir = getCategoryDir();
		
		m_file_list.clear();
		
		long stime = System.currentTimeMillis();
        
        File[] fileList = dir.listFiles();
		
		
		long etime = System.currentTimeMillis();
		
		if (m_debug) System.out.println("NOTE: File system list time took " + (etime - stime) + " milliseconds");
		
		// wrap each listed file as a BounceFile, in reverse listing order
		stime = System.currentTimeMillis();
		if (fileList != null) 
		{
			for(int i = fileList.length-1; i >=0; i--)
			{
				BounceFile f = new BounceFile(fileList[i].getAbsolutePath());
				m_file_list.add(f);
			}
		}
		
		etime = System.currentTimeMillis();
		if (m_debug) System.out.println("NOTE: Stub generation took " + (etime - stime) + " milliseconds");

	}
	
	public boolean isMaFilter() throws RemoteException
	{
		return m_isMaFilter;
	}
	
	public void setIsMaFilter(boolean isFilter) throws RemoteException
	{
		m_isMaFilter = isFilter;
	}

	/**
	 * Does this category deal with failed contact attempts
	 * @return
	 * @throws RemoteException
	 */
	public boolean isMaFailedContact() throws RemoteException
	{
		return m_isMaFailedContact;
	}
	
	/**
	 * Set whether this category deals with failed contact attempts to Report Addresses
	 * @param isFailed
	 * @throws RemoteException
	 */
	public void setIsMaFailedContact(boolean isFailed) throws RemoteException
	{
		m_isMaFailedContact = isFailed;
	}
	
	/**
	 * Is this category related to responses to campaign?
	 * @return
	 * @throws RemoteException
	 */
	public boolean isMaResponse() throws RemoteException
	{
		return m_isMaResponse;
	}

	
	/**
	 * Set whether this category deals with responses to email campaigns as opposed to bounce messages
	 * to the Report Addresses of the account
	 * @throws RemoteException
	 */
	public void setIsMaResponse(boolean isResponse) throws RemoteException
	{
		m_isMaResponse = isResponse;
	}
}
