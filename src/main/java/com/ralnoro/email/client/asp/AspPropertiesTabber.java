/*
 * Wraps one ASP provider in three tabs, General, Admin and Parameters, and builds each panel on
 * the same provider. doOK first validates every panel and checks that no parameter name appears in
 * both the parameter and admin lists. On the first problem it selects the tab that holds it. Only
 * after all checks pass does it write each panel back to the provider, stopping at the first panel
 * that fails.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.rmi.asp.AspProvider;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
* Class AspPropertiesTabber is a tabbed panel showing the general, parameter and admin panels.
* 
 */
public class AspPropertiesTabber extends JTabbedPane
{
	static final private long serialVersionUID = 1L;

	GeneralPanel		m_general_panel=null;
	ParmsPanel			m_parms_panel=null;
	AdminParmsPanel		m_admin_parms_panel=null;

	AspProvider			m_asp=null;

	private Properties 	m_props = EmailServerClientUtils.getProperties();

	public AspPropertiesTabber(AspProvider ap)
		throws RemoteException
	{
		m_asp=ap;
		setTabPlacement(JTabbedPane.TOP);
		init();
	}

	private void init() 
	{
		// Existing tabs are cleared first, so calling init again rebuilds them.
		removeAll();

		m_general_panel = new GeneralPanel(m_asp);
		m_parms_panel = new ParmsPanel(m_asp);
		m_admin_parms_panel = new AdminParmsPanel(m_asp);

		// Tab order fixes the indices doOK selects: 0 General, 1 Admin, 2 Parameters.
		addTab(m_props.getProperty("General.txt"), m_general_panel);
		addTab(m_props.getProperty("Admin.txt"), m_admin_parms_panel);
		addTab(m_props.getProperty("Parameters.txt"), m_parms_panel);
	}

	/**
	 * Ensures that there are no duplicate parameters
	 */
	public boolean hasNoDupParms()
	{
		Vector adminParms = m_admin_parms_panel.getParms();
		Vector parms = m_parms_panel.getParms();

		if (adminParms != null && parms != null) {
			try {
				for (int i = 0; i < parms.size(); i++) {
					String parm = ((AspParameter) parms.get(i)).getName();

					for (int j = 0; j < adminParms.size(); j++) {
						String aparm = ((AspParameter) adminParms.get(j)).getName();

						// Names match ignoring case, so 'Subject' in one list and 'subject' in the
						// other fail the check, with one dialog naming the clash.
						if (parm.equalsIgnoreCase(aparm)) {
							JOptionPane.showMessageDialog(this, 
								EmailServerClientUtils.formatMessage("RemoveDupParm.txt", aparm),
								m_props.getProperty("DuplicateParm.txt"), JOptionPane.ERROR_MESSAGE); 
							return false;
						}
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// When either list is null there is nothing to compare, and the check passes.
		return true;
	}

	public boolean doOK()
	{
		boolean done = m_general_panel.validateData();

		if (!done) {
			setSelectedIndex(0);
			return done;
		}

		done = m_parms_panel.validateData();
		if (!done) {
			setSelectedIndex(2);
			return done;
		}

		done = m_admin_parms_panel.validateData();
		if (!done) {
			setSelectedIndex(1);
			return done;
		}

		done = hasNoDupParms();
		if (!done) {
			setSelectedIndex(2);
			return done;
		}

		// If a later panel fails to commit, the panels already written are not rolled back.
		done = m_general_panel.doOK();
		if (!done) {
			return done;
		}

		done = m_parms_panel.doOK();
		if (!done) {
			return done;
		}

		done = m_admin_parms_panel.doOK();
		return done;
	}
}
