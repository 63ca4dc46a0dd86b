/*
 * Models one bounce category as a remote object: a name, a label, a description, a list of
 * classification rules, and settings for saving replies, auto opt-out, forwarding, scanning and
 * three flags. Stored bounce messages live as serialized files in a per-category subdirectory of
 * the config's bounce directory; getCategoryDir resolves that directory and rejects any path that
 * escapes the base. Messages can be read all at once, or page by page through m_file_list, a
 * snapshot of file names shared by the synchronized paging and count methods. Paging must start at
 * position 0, or follow a count call, because only those calls rebuild the snapshot.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.BulkEmailBounceMessageImpl;
import com.ralnoro.email.bouncemgr.MessageImpl;
import com.ralnoro.email.bouncemgr.MessageProxyImpl;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BounceClassificationRule;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBounceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

/**
 * Orders categories by their category name through compareTo.
 */
public class CategoryImpl extends UnicastRemoteObject implements
		BounceCategory, Comparable {
	private static final long serialVersionUID = 1L;
	private String m_category = "";
	private String m_label = "";
	private String m_description = "";
	/**
	 * Each rule carries its own category name; setCategory keeps the names in step, and
	 * getBounceRuleList hands out this same Vector rather than a copy.
	 */
	private Vector m_rules = new Vector();
	private BulkEmailBounceConfig m_config = null;
	/**
	 * Defaults: replies are saved for 60 days, and auto opt-out is off with a threshold of 1.
	 */
	private boolean m_saving = true;
	private boolean m_scan = false;
	private int m_save_days = 60;
	private boolean m_auto_opt_out = false;
	private int m_auto_threshold = 1;
	/**
	 * Snapshot of BounceFile entries for paging, rebuilt only by initFileList.
	 */
	private Vector m_file_list = new Vector();

	/**
	 * Boolean.getBoolean is true only when the system property "sem.debug" is the string "true",
	 * in any case; the flag only controls timing output.
	 */
	private boolean m_debug = Boolean.getBoolean("sem.debug"); 

	private boolean m_isMaFilter = false;
	private boolean m_isMaFailedContact = false;
	private boolean m_isMaResponse = false;

	public CategoryImpl(BulkEmailBounceConfig config, String category,
			String label) throws RemoteException {
		m_config = config;
		m_category = category;
		m_label = label;
	}

	public CategoryImpl(BulkEmailBounceConfig config) throws RemoteException {
		m_config = config;
	}

	/**
	 * m_config stays null here, so getCategoryDir fails, and with it every message-reading method,
	 * by wrapping the resulting exception in a RemoteException.
	 */
	public CategoryImpl(String category) throws RemoteException {
		m_category = category;
	}

	/**
	 * Renames the category and rewrites the category of every stored rule, so the rules keep
	 * pointing at this category.
	 */
	public void setCategory(String category) throws RemoteException {
		m_category = category;
		for (int j = 0; j < m_rules.size(); j++) {
			BounceClassificationRule rule = (BounceClassificationRule) m_rules
					.get(j);
			rule.setCategory(category);
		}
	}

	public void setDescription(String desc) throws RemoteException {
		m_description = desc;
	}

	public String getDescription() throws RemoteException {
		return m_description;
	}

	public void setLabel(String label) throws RemoteException {
		m_label = label;
	}

	public void addRule(BounceClassificationRule rule) throws RemoteException {
		m_rules.add(rule);
	}

	/**
	 * A stored rule matches when all five fields (body, subject, sender, id, priority) are equal;
	 * only the first match is removed, so a duplicate stays in the list.
	 */
	public boolean removeRule(BounceClassificationRule rule)
			throws RemoteException {
		for (int j = 0; j < m_rules.size(); j++) {
			BounceClassificationRule stored_rule = (BounceClassificationRule) m_rules
					.get(j);
			if (stored_rule.getBodyMatch().equals(rule.getBodyMatch())
					&& stored_rule.getSubjectMatch().equals(
							rule.getSubjectMatch())
					&& stored_rule.getSender().equals(rule.getSender())
					&& stored_rule.getId().equals(rule.getId())
					&& stored_rule.getPriority().equals(rule.getPriority())) {
				m_rules.remove(j);
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the first stored rule whose five fields equal old_rule and overwrites them in place
	 * from new_rule; the rule's category is not copied.
	 */
	public boolean updateRule(BounceClassificationRule old_rule,
			BounceClassificationRule new_rule) throws RemoteException {
		for (int j = 0; j < m_rules.size(); j++) {
			BounceClassificationRule stored_rule = (BounceClassificationRule) m_rules
					.get(j);
			if (stored_rule.getBodyMatch().equals(old_rule.getBodyMatch())
					&& stored_rule.getSubjectMatch().equals(
							old_rule.getSubjectMatch())
					&& stored_rule.getSender().equals(old_rule.getSender())
					&& stored_rule.getId().equals(old_rule.getId())
					&& stored_rule.getPriority().equals(old_rule.getPriority())) {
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

	public Vector getBounceRuleList() throws RemoteException {
		return m_rules;
	}

	public void dump() throws RemoteException {
		System.out
				.println("-----------Category [" + m_category + "]----------------");
		System.out.println("Label    : [" + m_label + "]");
		for (int i = 0; i < m_rules.size(); i++) {
			System.out.println("Rule " + i + " : ");
			BounceClassificationRule r = (BounceClassificationRule) m_rules
					.get(i);
			r.dump();
		}
		System.out.println("-----------End of " + m_category
				+ "---------------");
		System.out.println("");
	}

	/**
	 * Joins the base directory with the category name and compares canonical paths, so "..", or
	 * links inside the name, cannot point outside the base directory.
	 */
	private File getCategoryDir() throws RemoteException {
		File dir = null;
		String basePath = null;
		String dirPath = null;
		try {
			File base = m_config.getBounceDir();
			dir = new File(EmailServerClientUtils.joinPath(base
					.getAbsolutePath(), getCategory()));
			basePath = base.getCanonicalPath();
			dirPath = dir.getCanonicalPath();
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
		// Without the trailing separator, base "/data/b" and category "../b2" would give
		// "/data/b2", which passes startsWith; with "/data/b/" it is rejected.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!dirPath.startsWith(basePath))
			throw new RemoteException("Category directory out of bounds.");
		return dir;
	}

	/**
	 * Reads every file in the category directory and returns the messages it can load; a missing
	 * or unreadable directory gives a null listing and so an empty Vector.
	 */
	public Vector getBouncedMessages() throws RemoteException {
		Vector msgList = new Vector();
		File dir = getCategoryDir();
		File fileList[] = dir.listFiles();
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				try {
					fis = null;
					ois = null;
					fis = new FileInputStream(fileList[i]);
					ois = new ObjectInputStream(fis);
					Object objref = ois.readObject();
					// Only two stored types are kept; any other object is skipped, but its file
					// stays on disk. The source file is recorded on each message.
					if (objref instanceof MessageImpl) {
						MessageImpl o = (MessageImpl) objref;
						o.setFile(fileList[i]);
						msgList.add(o);
					} else if (objref instanceof BulkEmailBounceMessageImpl) {
						BulkEmailBounceMessageImpl o = (BulkEmailBounceMessageImpl) objref;
						ReplyManagerUtils.setMeFile(o, fileList[i]);
						msgList.add(o);
					}
					ois.close();
					fis.close();

				} catch (Exception e) {
					try {
						if (ois != null)
							ois.close();
						if (fis != null)
							fis.close();
						// A file holding an object that cannot be loaded is deleted. A file that
						// fails to read (still being written, say) or reads as some other type is
						// skipped and kept.
						if (!(e instanceof java.io.IOException))
							fileList[i].delete();
					} catch (Exception eatit) {

					}
					// Every failed file is reported on stderr and the loop goes on with the next
					// file.
					e.printStackTrace();
				}
			}
		}
		return msgList;
	}

	/**
	 * Compares category names as strings; if the other category's name cannot be fetched, the two
	 * count as equal (0). A non-BounceCategory argument throws ClassCastException.
	 */
	public int compareTo(Object o) {
		BounceCategory c = (BounceCategory) o;
		try {
			return m_category.compareTo(c.getCategory());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	public boolean getSavingReplies() throws RemoteException {
		return m_saving;
	}

	public void setSavingReplies(boolean saving) throws RemoteException {
		m_saving = saving;
	}

	public int getSaveExpiration() throws RemoteException {
		return m_save_days;
	}

	public void setSaveExpiration(int days) throws RemoteException {
		m_save_days = days;
	}

	public boolean getAutoOptOuts() throws RemoteException {
		return m_auto_opt_out;
	}

	public void setAutoOptOuts(boolean v) throws RemoteException {
		m_auto_opt_out = v;
	}

	public int getAutoOptOutThreshold() throws RemoteException {
		return m_auto_threshold;
	}

	public void setAutoOptOutThreshold(int t) throws RemoteException {
		m_auto_threshold = t;
	}

	private Vector forward_list = new Vector();

	public Vector getForwardList() throws RemoteException {
		return forward_list;
	}

	public void setForwardList(Vector list) throws RemoteException {
		forward_list = list;
	}

	public boolean getScan() throws RemoteException {
		return m_scan;
	}

	public void setScan(boolean scan) throws RemoteException {
		m_scan = scan;
	}

	/**
	 * Reads all messages through getBouncedMessages and wraps each one in a MessageProxyImpl,
	 * keeping their order.
	 */
	public Vector getBouncedMessageProxies() throws RemoteException {
		Vector r = getBouncedMessages();
		Vector s = new Vector();
		for (int i = 0; i < r.size(); i++) {
			BulkEmailBounceMessage m = (BulkEmailBounceMessage) r.get(i);
			MessageProxyImpl p = new MessageProxyImpl(m);
			s.add(p);
		}
		return s;
	}

	/**
	 * Returns proxies for the half-open range [spos, epos) of the snapshot. For example, with 25
	 * files the pages (0,10), (10,20) and (20,30) return 10, 10 and 5 proxies.
	 */
	public synchronized Vector getBouncedMessageProxies(int spos, int epos)
		throws RemoteException {
		if (spos == 0)
			initFileList();
		Vector msgList = new Vector();
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		// spos equal to the size is allowed and gives an empty page; only larger values throw.
		if (spos > m_file_list.size())
			throw new RemoteException("Start position out of bounds.");
		for (int i = spos; i < m_file_list.size() && i < epos; i++) {
			try {
				fis = null;
				ois = null;
				fis = new FileInputStream((File)m_file_list.get(i));
				ois = new ObjectInputStream(fis);
				Object objref = ois.readObject();
				if (objref instanceof MessageImpl) {
					MessageImpl o = (MessageImpl) objref;
					o.setFile((File)m_file_list.get(i));
					MessageProxyImpl p = new MessageProxyImpl(o);
					msgList.add(p);
				} else if (objref instanceof BulkEmailBounceMessageImpl) {
					BulkEmailBounceMessageImpl o = (BulkEmailBounceMessageImpl) objref;
					ReplyManagerUtils.setMeFile(o, (File)m_file_list.get(i));
					MessageProxyImpl p = new MessageProxyImpl(o);
					msgList.add(p);
				}
				ois.close();
				fis.close();

			} catch (Exception e) {
				try {
					if (ois != null)
						ois.close();
					if (fis != null)
						fis.close();
					// A file holding an object that cannot be loaded is deleted from disk but stays
					// in m_file_list until the next relist from position 0. A file that fails to
					// read is kept.
					File f = (File) m_file_list.get(i);
					if (!(e instanceof java.io.IOException))
						f.delete();
				} catch (Exception eatit) {

				}
				e.printStackTrace();
			}
		}
		return msgList;
	}

	/**
	 * Rebuilds the snapshot, so a count call also resets the file list that later pages read from.
	 */
	public synchronized long getBouncedMessageCount() throws RemoteException {
		initFileList();
		return m_file_list.size();
	}

	/**
	 * File subclass whose compareTo compares the other file's lastModified with this one's,
	 * reversing the order so that newer files sort before older ones.
	 */
	public class BounceFile extends File {
		private static final long serialVersionUID = 1L;
		public BounceFile(String f) {
			super(f);
		}
		public int compareTo(File o) {
			File of = (File) o;
			Long v1 = new Long(of.lastModified());
			Long v2 = new Long(lastModified());
			return v1.compareTo(v2);
		}
	}
	
	/**
	 * Clears and refills m_file_list from the category directory; the timing lines print only when
	 * m_debug is set.
	 */
	private void initFileList() throws RemoteException {
		File dir = getCategoryDir();
		m_file_list.clear();
		long stime = System.currentTimeMillis();
		File fileList[] = dir.listFiles();
		long etime = System.currentTimeMillis();
		if (m_debug) System.out.println("NOTE: File system list time took "+(etime - stime)+" milliseconds");
		stime = System.currentTimeMillis();
		if (fileList != null) {
			// Adds the files in the reverse of the order listFiles returned them, which
			// File.listFiles does not guarantee to be any particular order.
			for (int i = fileList.length-1; i >= 0; i--) {
				BounceFile f = new BounceFile(fileList[i].getAbsolutePath());
				m_file_list.add(f);
			}
		}
		etime = System.currentTimeMillis();
		if (m_debug) System.out.println("NOTE: Stub generation took "+(etime - stime)+" milliseconds");
	}

	public boolean isMaFilter() throws RemoteException {
		return m_isMaFilter;
	}

	public void setIsMaFilter(boolean isFilter) throws RemoteException {
		m_isMaFilter = isFilter;
	}

	public boolean isMaFailedContact() throws RemoteException {
		return m_isMaFailedContact;
	}

	public void setIsMaFailedContact(boolean isFailed) throws RemoteException {
		m_isMaFailedContact = isFailed;
	}

	public boolean isMaResponse() throws RemoteException {
		return m_isMaResponse;
	}

	public void setIsMaResponse(boolean isResponse) throws RemoteException {
		m_isMaResponse = isResponse;
	}

}
