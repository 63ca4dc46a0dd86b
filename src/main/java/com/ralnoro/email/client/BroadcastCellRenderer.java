/*
 * Renders each broadcast row in a Swing table as its text plus a status icon. The constructor
 * loads twelve icons from bundled resources once. For each cell, getTableCellRendererComponent
 * picks one icon from three facts: whether the RunningTester reports a user running the broadcast,
 * whether the broadcast is locked by a user, and whether its last execution time is positive,
 * negative or zero. It also records the running user, or null, on the item itself.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class BroadcastCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
	
	private static final long serialVersionUID = 1L;
	Color m_foreground = null;
	ImageIcon m_edit_locked = null, m_email=null,m_locked=null, m_running=null, m_email_running=null, m_mobile_running=null, m_email_ran_good=null, m_email_ran_bad=null, m_mobile_ran_good=null, m_mobile_ran_bad=null,m_phone=null,m_multi=null;
	/**
	 * May be null; then no broadcast is treated as running and the running-icon branch is never
	 * taken.
	 */
	RunningTester m_tester = null;

	public BroadcastCellRenderer(RunningTester tester) {
		super();
		m_foreground = getForeground();
		m_tester = tester;
		try {
			m_locked = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Locked.gif"));
			m_email = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Email16.gif"));
			m_edit_locked = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/EditBulkEmailSmall.gif"));
			m_running = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/SubmitFile.gif"));
			m_email_running = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/EmailRunning.gif"));
			m_mobile_running = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MobilePhone3.gif"));
			m_email_ran_good = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/EmailRanGood.gif"));
			m_email_ran_bad = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/EmailRanBad.gif"));
			m_mobile_ran_good = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MobilePhone1.gif"));
			m_mobile_ran_bad = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MobilePhone2.gif"));
			m_phone = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MobilePhone.gif"));
			m_multi = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MultiChannel.gif"));

		} catch (Exception e) {
			// Icons assigned before the exception keep their images; every later field stays null,
			// and setIcon(null) shows no icon.
			e.printStackTrace();
		}
	}
	
	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)

	{
		try {
			// A value that is not a BroadcastItem throws here; the catch below prints it and the
			// renderer is returned without this cell's text or icon.
			BroadcastItem item = (BroadcastItem)value;
			// Reads a JVM system property, true only when it is set to "true" (ignoring case);
			// when unset, sent broadcasts are not shown as locked in the unlocked branch.
			boolean lock_sent_broadcasts = Boolean.getBoolean("LockSentBroadcasts");
			String locked_user = item.getBroadcast().getLockedUser();

			long last_execution_time = item.getBroadcast().getLastExecutionTime();
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setText(item.toString());
			String running_user = null;
			if (m_tester != null) {
				running_user = m_tester.isBroadcastRunning(item.getBroadcast());
			}
			// A non-null user means the broadcast is running; its icon depends only on channel
			// type, whatever its lock or execution state.
			if (running_user != null) {
				if (item.getBroadcast().getType() == BulkEmailConstants.DYNAMIC || item.getBroadcast().getType() == BulkEmailConstants.STATIC) {
					setIcon(m_email_running);

				} else if (item.getBroadcast().getType() == BulkEmailConstants.SMS || item.getBroadcast().getType() == BulkEmailConstants.ASP) {
					setIcon(m_mobile_running);

				} else {
					setIcon(m_running);
				}
				item.setRunningUser(m_tester.isBroadcastRunning(item.getBroadcast()));

			}else {
				// Cleared on every non-running render so a finished broadcast no longer carries a
				// stale running user.
				item.setRunningUser(null);

				if (locked_user == null) {
					// An unlocked broadcast shows its run outcome unless it has already run and
					// the property is on. For example, time 1500 with the property unset gives the
					// ran-good icon, but with the property set to true it gives the locked icon.
					if (last_execution_time == 0 || lock_sent_broadcasts == false) {
						if (last_execution_time > 0) {
							if (item.getBroadcast().getType() == BulkEmailConstants.DYNAMIC || item.getBroadcast().getType() == BulkEmailConstants.STATIC) {
								setIcon(m_email_ran_good);
							} else if (item.getBroadcast().getType() == BulkEmailConstants.SMS || item.getBroadcast().getType() == BulkEmailConstants.ASP) {
								setIcon(m_mobile_ran_good);
							}else {
								setIcon(m_multi);
							}

						} else if (last_execution_time < 0) {
							if (item.getBroadcast().getType() == BulkEmailConstants.DYNAMIC || item.getBroadcast().getType() == BulkEmailConstants.STATIC) {
								setIcon(m_email_ran_bad);
							} else if (item.getBroadcast().getType() == BulkEmailConstants.SMS || item.getBroadcast().getType() == BulkEmailConstants.ASP) {
								setIcon(m_mobile_ran_bad);
							}else {
								setIcon(m_multi);
							}						} else {
								// Reached only when the time is exactly zero, that is never
								// executed: the icon shows just the channel.
								if (item.getBroadcast().getType() == BulkEmailConstants.MULTICHANNEL) {
									setIcon(m_multi);
								} else if (item.getBroadcast().getType() == BulkEmailConstants.ASP || item.getBroadcast().getType() == BulkEmailConstants.SMS){
									setIcon(m_phone);
								} else {
									setIcon(m_email);
								}
							}
					} else {
						setIcon(m_locked);
					}
				} else {
					// For a broadcast locked by a user, the lock-sent rule comes from the tester,
					// not from the system property read above.
					if (last_execution_time != 0 && m_tester.lockSentBroadcasts()) {
						setIcon(m_locked);
					} else {
						if (m_locked != null) { 
							setIcon(m_edit_locked);
						}
					}
				}
			}
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The same component is returned for every cell, so each call must set its own text and
		// icon.
		return this;
	}

}
