package com.ralnoro.email.client.execute;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.util.Vector;

import javax.swing.JDialog;

/**
 * Implemented by the dialogs that edit a distribution list (the wizard and the properties
 * dialog), so that their tabs can reach the shared state.
 */
public interface DistributionEditor {
	public JDialog getDialog();
	public BulkEmailServer getServerInterface();
	public Vector getDistributionLists();
	public Vector getElements();
	public Vector getVariables();
	public void setVariables(Vector v);
	public Vector getSelectedVariables();
	public String getAddressVariable();
}
