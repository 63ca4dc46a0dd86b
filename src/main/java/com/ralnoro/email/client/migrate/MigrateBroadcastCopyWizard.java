/*
 * A modal wizard that copies chosen broadcasts from a source server into groups on another server.
 * wizinit builds three tabs (intro, connection and group selector) joined by NEXT transitions. It
 * registers the group tab as a listener, so the connection tab's event makes it load groups from
 * the destination connection stored here. On finish, a progress dialog runs onFinishImmediate. For
 * every broadcast and every selected group, it creates a new broadcast on the destination, copies
 * fields, custom properties, type-specific settings and content streams read from the source
 * server, and asks the user how to resolve name clashes.
 */
package com.ralnoro.email.client.migrate;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATransitionWizardModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

/**
 * This class handles the wizard interface that allows the user to specify
 * the parameters for copying a broadcast to a different email server.
 */
public class MigrateBroadcastCopyWizard extends BulkEmailWizard {
	/**
	 * Holds DataCollectedListener registrations as class and listener pairs;
	 * fireDataCollectedListener walks this list.
	 */
	protected EventListenerList dataCollectedListenerList = new EventListenerList();
	private static final long serialVersionUID = 1L;

	private Properties m_props;
	private BulkEmailServer emailServer = null;
	/**
	 * A per-user preferences node for this package, shared by every wizard instance;
	 * ConnectionPanel reads and writes "mwizard.lastserver" here.
	 */
	protected static Preferences m_prefs = Preferences
			.userNodeForPackage(MigrateBroadcastCopyWizard.class);

	private Frame m_parent = null;
	private GroupSelectorPanel groupPanel = null;
	private ImageIcon m_image_content;

	/**
	 * The server, user and password fields are set by ConnectionPanel once a destination
	 * connection succeeds.
	 */
	private String server = "";
	private String user = "";
	private String password = "";
	/**
	 * The destination connection: replaced through setDestinationEmailServer, which closes the old
	 * one, and closed after a successful copy run.
	 */
	private BulkEmailServer destinationEmailServer = null;
	private Vector broadcasts = new Vector();
	/**
	 * onFinishImmediate takes its groups from groupPanel, not from this field.
	 */
	private Vector groups = new Vector();
	/**
	 * 
	 * Create a Broadcast Copy Wizard
	 * 
	 * @param parent
	 *            parent UI object
	 * @param emailServer
	 *            Reference to server object
	 * @param broadcasts
	 *            Vector of broadcasts to move
	 * @throws Exception
	 */
	public MigrateBroadcastCopyWizard(Frame parent, BulkEmailServer emailServer,
			Vector broadcasts) throws Exception {
		super(parent, true);
		this.emailServer = emailServer;
		this.broadcasts = broadcasts;
		m_parent = parent;
		m_props = EmailServerClientUtils.getProperties();

		// init builds the panels, and ConnectionPanel reads getEmailServer and m_props while being
		// built, so both must be assigned before this call.
		init();

		this.addWindowListener(new WindowAdapter() {
			// Closing the window hides and disposes the wizard.
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				dispose();
			}
		});
	}

	/**
	 * @throws Exception
	 */
	private void init() throws Exception {
		this.wizinit();
		this.pack();
		// A null argument centres the dialog on the screen.
		this.setLocationRelativeTo(null);
		// When the parent frame is hidden, it is moved to half the dialog's coordinates with zero
		// size. For example, a dialog at (400, 300) puts the parent at (200, 150).
		if (m_parent.isVisible() == false) {
			Rectangle bounds = getBounds();
			m_parent.setBounds(bounds.x / 2, bounds.y / 2, 0, 0);
		}
	}

	public ImageIcon getImage() {
		return m_image_content;
	}

	protected void wizinit() {
		try {
			// If the icon fails to load, m_image_content stays null and the tabs get no image.
			m_image_content = new ImageIcon(
					XMLUtility
							.urlFromFile("com/ralnoro/email/client/res/email_broadcast_type_70.gif"));
		} catch (Exception e1) {
		}

		String title = m_props.getProperty("MigrateB.txt");
		WATransitionWizardModel model = new WATransitionWizardModel();
		this.setWizardModel(model);

		MigrateIntroPanel introPanel = new MigrateIntroPanel(this);
		this.addTab(title, "intro", introPanel, "intro", m_image_content,
				false);

		ConnectionPanel connectionPanel = new ConnectionPanel(this);
		this.addTab(title, "connect", connectionPanel, "connect",
				m_image_content, false);


		groupPanel = new GroupSelectorPanel(this);
		this.addTab(title, "group", groupPanel, "group", m_image_content, true);
		// Registering the group tab lets the connection tab's "Connection" event reach it.
		addDataCollectedListener(groupPanel);
		
		// Each row names a source tab key, an action and a target tab key, matching the keys given
		// to addTab; no row leaves "group".
		String[][] transitions = { { "intro", "NEXT", "connect" },
				{ "connect", "NEXT", "group" }};
		
		model.addTransitions(transitions);

	}

	protected boolean onCancel() {
		return true;
	}

	/**
	 * The copy runs through the progress dialog, which is given this method's name as a string and
	 * a one-element argument array. Renaming onFinishImmediate or changing its parameters must be
	 * matched here. The result is true whatever the copy outcome.
	 */
	protected boolean onFinish() {
		String tit = m_props.getProperty("ReplicatingTitle.txt");
		String msg = m_props.getProperty("PreparingReplicate.txt");
		ProgressDialog m_OpRequestUI = new ProgressDialog(m_parent, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;
		m_OpRequestUI.exec(this, "onFinishImmediate", plist);

		return true;
	}

	/**
	 * The outer loop walks broadcasts and the inner loop walks selected groups, so 2 broadcasts
	 * into 3 groups means up to 6 creates. Returns false on Cancel or on any exception, otherwise
	 * true.
	 */
	public boolean onFinishImmediate(ProgressDialog pdlg) {
		Vector groups = groupPanel.getGroups();
		int j = 0, i = 0;
		BulkEmailBroadcastGroup group = null;

		try {
			for (j = 0; j < broadcasts.size(); j++) {
				BulkEmailBroadcast broadcast = (BulkEmailBroadcast) broadcasts
						.get(j);

				for (i = 0; i < groups.size(); i++) {
					group = (BulkEmailBroadcastGroup) groups.get(i);
					// A fresh copy is made for each group, so renaming one copy on a clash does
					// not affect the others.
					BulkEmailBroadcast copy = destinationEmailServer
								.newEmailBroadcast(broadcast.getType());

					if (pdlg != null) {
						// Progress counts broadcasts, not copies: every group of broadcast 2 out
						// of 5 shows 2 and 5.
						String msg = EmailServerClientUtils.formatMessage(
								"ReplicatingProgress.txt", Integer
										.toString(j + 1), Integer
										.toString(broadcasts.size()));
						pdlg.setMessage(msg);
					}

					// copy all properties of the broadcast
					copy.setName(broadcast.getName());
	                copy.setAddrVar(broadcast.getAddrVar());
	                copy.setAppId(broadcast.getAppId());
	                copy.setBroadcastVariables(broadcast
							.getBroadcastVariables());
	                copy.setDesc(broadcast.getDesc());
	                copy.setFrom(broadcast.getFrom());
	                copy.setMailFrom(broadcast.getMailFrom());
	                copy.setProvider(broadcast.getProvider());
	                copy.setReplyTo(broadcast.getReplyTo());
	                copy.setSubject(broadcast.getSubject());
	                copy.setTable(broadcast.getTable());

	                copy.setAolSource(broadcast.getAolSource());
	                copy.setAolSourceEncoding(broadcast.getAolSourceEncoding());
	                copy.setTextSource(broadcast.getTextSource());
	                copy.setTextSourceEncoding(broadcast.getTextSourceEncoding());
	                copy.setHtmlSource(broadcast.getHtmlSource());
	                copy.setHtmlSourceEncoding(broadcast.getHtmlSourceEncoding());

	                copy.setTrackedLinks(broadcast.getTrackedLinks());
					copy.setTrackedVariables(broadcast.getTrackedVariables());
					copy.setTrackedTextLinks(broadcast.getTrackedTextLinks());
					copy.setTrackedHtmlLinks(broadcast.getTrackedHtmlLinks());
					copy.setTrackedAolLinks(broadcast.getTrackedAolLinks());
					copy.setAppId(broadcast.getAppId());

					// Copy custom properties
					Enumeration e = broadcast.getProperties().keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						String v = broadcast.getProperty(key, "");
						copy.setProperty(key, v);
					}
	                

					// Source and copy share a type because the copy was created from
					// broadcast.getType(), which lets the source be cast the same way.
					if (copy instanceof MultiChannelBroadcast) {
						MultiChannelBroadcast mccopy = (MultiChannelBroadcast) copy;
						MultiChannelBroadcast mc = (MultiChannelBroadcast) broadcast;
						mccopy.setTrackedMobileLinks(mc.getTrackedMobileLinks());
						mccopy.setMobileSource(mc.getMobileSource());
						mccopy.setMobileSourceEncoding(mc
								.getMobileSourceEncoding());
						// For each content part with a nonblank name, a stream is fetched from the
						// source server and attached to the copy with its encoding; null or blank
						// parts are skipped.
						if ((mc.getMobilePart() != null)
								&& (mc.getMobilePart().trim().length() != 0)) {
							mccopy.setMobileEncoding(mc.getMobileEncoding());
							BulkEmailServerRemoteStream r = emailServer
									.getServerStream(mc.getMobilePart());
							r.setEncoding(mc.getMobileEncoding());
							mccopy.setMobileStream(r);
						}
					}

					if ((broadcast.getHtmlPart() != null)
							&& (broadcast.getHtmlPart().trim().length() != 0)) {
						copy.setHtmlEncoding(broadcast.getHtmlEncoding());
						copy.setHtmlStream(emailServer.getServerStream(broadcast
								.getHtmlPart()));
					}
					if ((broadcast.getTextPart() != null)
							&& (broadcast.getTextPart().trim().length() != 0)) {
						copy.setTextEncoding(broadcast.getTextEncoding());
						copy.setTextStream(emailServer.getServerStream(broadcast
								.getTextPart()));
					}
					if ((broadcast.getAolPart() != null)
							&& (broadcast.getAolPart().trim().length() != 0)) {
						copy.setAolEncoding(broadcast.getAolEncoding());
						copy.setAolStream(emailServer.getServerStream(broadcast
								.getAolPart()));
					}

					// Dynamic and SMS broadcasts carry a response table; the cast requires
					// newEmailBroadcast to return a BulkEmailDynamicBroadcast for these types.
					if (copy.getType() == BulkEmailConstants.DYNAMIC
							|| copy.getType() == BulkEmailConstants.SMS) {
						BulkEmailDynamicBroadcast dbcopy = (BulkEmailDynamicBroadcast) copy;
						BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
						dbcopy.setResponseTable(db.getResponseTable());
					}

					if (copy instanceof BulkEmailSMSBroadcast) {
						BulkEmailSMSBroadcast sbcopy = (BulkEmailSMSBroadcast) copy;
						BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) broadcast;
						sbcopy.setSMSGateway(sb.getSMSGateway());
					}

					if (copy instanceof AspBroadcast) {
						AspBroadcast abcopy = (AspBroadcast) copy;
						AspBroadcast ab = (AspBroadcast) broadcast;
						abcopy.setUrl(ab.getUrl());
						abcopy.setAspTypeName(ab.getAspTypeName());
					}

					// On a name clash in the target group, Yes creates the copy under the first
					// free "name(n)", No skips this copy and goes on, and Cancel stops the whole
					// run and returns false.
					if (destinationEmailServer.broadcastExists(group, broadcast.getName())) {
						int sel = JOptionPane.showConfirmDialog(pdlg != null ? pdlg
								.getDialog() : this, (Object) EmailServerClientUtils
								.formatMessage("CopyExists2.txt", broadcast.getName()),
								EmailServerClientUtils.warningString(),
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE);

						if (sel == JOptionPane.CANCEL_OPTION) {
							if (pdlg != null)
								pdlg.dispose();
							this.setBusy(false);
							return false;
						}

						if (sel == JOptionPane.YES_OPTION) {
							String uname;
							// For example, "Promo" with "Promo(1)" taken ends up as "Promo(2)".
							int ucount = 1;
							uname = broadcast.getName() + "(" + ucount + ")";
							while (destinationEmailServer.broadcastExists(group, uname)) {
								ucount++;
								uname = broadcast.getName() + "(" + ucount + ")";
							}
							copy.setName(uname);
                            destinationEmailServer.createEmailBroadcast(
									group, copy);
						}
					} else {
                        destinationEmailServer.createEmailBroadcast(
								group, copy);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception stops the remaining copies; copies already created on the destination
			// stay there.
			if (pdlg != null)
				pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(m_parent, ex);
			this.setBusy(false);
			return false;
		}

		try {
			// Clean up
			destinationEmailServer.close();
			pdlg.dispose();
		} catch (Exception ex) {
			
		}
		return true;
	}

	protected void onHelp() {
	}

	/**
	 * centerWindow
	 */
	public void centerWindow(Window window) {
		Dimension size = window.getSize();
		Dimension screenSize = window.getToolkit().getScreenSize();

		// Integer halves centre the window: a 400 by 300 window on a 1920 by 1080 screen lands at
		// (760, 390).
		window.setLocation(screenSize.width / 2 - size.width / 2,
				screenSize.height / 2 - size.height / 2);
	}

	/**
	 * getParentFrame
	 */
	public Frame getParentFrame(Component comp) {
		Frame parentFrame = null;
		Component parent = comp;

		// Walks up the parent chain to the first Frame, returning null if there is none.
		while (parent != null) {
			if (parent instanceof Frame) {
				parentFrame = (Frame) parent;
				parent = null;
			} else {
				parent = parent.getParent();
			}
		}

		return parentFrame;
	}

	/**
	 * 
	 * Listeners
	 * 
	 */
	public void addDataCollectedListener(DataCollectedListener l) {
		dataCollectedListenerList.add(DataCollectedListener.class, l);
	}

	public void removeDataCollectedListener(DataCollectedListener l) {
		dataCollectedListenerList.remove(DataCollectedListener.class, l);
	}

	public void fireDataCollectedListener(String updatedPart) {
		// Guaranteed to return a non-null array
		Object[] listeners = dataCollectedListenerList.getListenerList();

		// The list stores alternating class and listener entries, so stepping back by 2 from
		// length minus 2 notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == DataCollectedListener.class) {
				((DataCollectedListener) listeners[i + 1])
						.onDataCollected(updatedPart);
			}
		}
	}

	/**
	 * setBusy
	 */
	public void setBusy(boolean busy) {
		Cursor c = null;

		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		} else {
			// A null cursor makes the component inherit its parent's cursor again.
			c = null;
		}

		this.setCursor(c);
		setLocked(busy, this.getContentPane(), c);

		if (!busy) {
			// Unlocking enables every component, so the navigation buttons are recomputed to
			// restore their proper states.
			this.updateNavigationButtons();
		}
	}

	/**
	 * setLocked
	 */
	public void setLocked(boolean locked, Container c, Cursor cursor) {
		// Depth-first: each child container is handled before the container itself is enabled or
		// disabled and given the cursor.
		Component[] comp = c.getComponents();

		for (int i = 0; i < comp.length; i++) {
			if (comp[i] instanceof Container) {
				setLocked(locked, (Container) comp[i], cursor);
			}
		}

		c.setEnabled(!locked);
		c.setCursor(cursor);
	}

	public Vector getBroadcasts() {
		return broadcasts;
	}
	public Vector getGroups() {
		return groups;
	}

	public String getPassword() {
		return password;
	}

	public String getServer() {
		return server;
	}

	public String getUser() {
		return user;
	}

	public void setBroadcasts(Vector vector) {
		broadcasts = vector;
	}

	public void setGroups(Vector vector) {
		groups = vector;
	}

	public void setPassword(String string) {
		password = string;
	}

	public void setServer(String string) {
		server = string;
	}

	public void setUser(String string) {
		user = string;
	}

	public BulkEmailServer getEmailServer() {
		return emailServer;
	}

	public void setEmailServer(BulkEmailServer server) {
		emailServer = server;
	}

	public BulkEmailServer getDestinationEmailServer() {
		return destinationEmailServer;
	}

	public void setDestinationEmailServer(BulkEmailServer server) {
		try {
			// Any failure while closing the previous connection is ignored, so the new server is
			// always stored.
			if (destinationEmailServer != null) destinationEmailServer.close();
		} catch (Exception e) {
		}
		destinationEmailServer = server;
	}


}
