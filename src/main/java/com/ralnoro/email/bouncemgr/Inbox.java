package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.rmi.BulkEmailBounceConfig;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * The reply mailbox of the bounce manager: connects to the incoming mail server named in the
 * bounce configuration (pop3 unless another protocol such as imap is set) and opens its folder
 * (INBOX unless another is set) for reading and deleting. Constructing one is also how the
 * configuration is tested.
 */
public class Inbox {

	private Store m_store = null;

	private Folder m_folder = null;

	public Inbox(BulkEmailBounceConfig config) throws MessagingException {
		String protocol = config.getEmailProtocol();
		if (protocol == null || protocol.trim().length() == 0)
			protocol = "pop3";
		protocol = protocol.trim().toLowerCase();

		String folderName = config.getEmailFolder();
		if (folderName == null || folderName.trim().length() == 0)
			folderName = "INBOX";

		// a port of 0 or less means the protocol's default port
		int port = config.getEmailPort();
		if (port <= 0)
			port = -1;

		Session session = Session.getInstance(new Properties(), null);
		m_store = session.getStore(protocol);
		m_store.connect(config.getEmailServer(), port, config.getEmailUser(), config.getEmailPassword());

		try {
			m_folder = m_store.getFolder(folderName.trim());
			m_folder.open(Folder.READ_WRITE);
		} catch (MessagingException e) {
			m_store.close();
			throw e;
		}
	}

	/**
	 * The open mail folder.
	 */
	public Folder getFolder() {
		return m_folder;
	}

	/**
	 * Closes the folder, removing the messages marked deleted when expunge is true, and then the
	 * connection to the server.
	 */
	public void close(boolean expunge) throws MessagingException {
		try {
			if (m_folder != null && m_folder.isOpen())
				m_folder.close(expunge);
		} finally {
			if (m_store != null && m_store.isConnected())
				m_store.close();
		}
	}
}
