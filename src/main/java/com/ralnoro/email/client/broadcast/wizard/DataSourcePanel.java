/*
 * Contract for one selectable data source in the broadcast wizard, which the container shows as a
 * named card.
 */
package com.ralnoro.email.client.broadcast.wizard;

import java.awt.Dimension;

import javax.swing.JPanel;

public interface DataSourcePanel {
	public void setWizard(BroadcastWizard wizard);

	public BroadcastWizard getWizard();

	public boolean validateData();

	public void setVisible(boolean b);

	public String getSourceName();

	public JPanel getPanel();

	public void setPreferredSize(Dimension d);

}
