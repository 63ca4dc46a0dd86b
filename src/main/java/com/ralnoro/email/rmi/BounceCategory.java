/*
 * Declares one bounce category as a remote object, so each get or set is an RMI call to the object
 * exported on the server. A category carries its name, label and description, its classification
 * rules, and the bounced messages filed under it. It also holds handling switches: saving replies,
 * scanning, a save expiration, automatic opt-outs with a threshold, a forward list and three Ma
 * flags.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface BounceCategory extends Remote
{
	public void setCategory(String category) throws RemoteException;
	
	public void setDescription(String description) throws RemoteException;

	public String getDescription() throws RemoteException;

	public void setLabel(String label) throws RemoteException;

	public void addRule(BounceClassificationRule rule) throws RemoteException;

	public String getCategory() throws RemoteException;

	public String getLabel() throws RemoteException;

	public Vector getBounceRuleList() throws RemoteException;

	public void setBounceRuleList(Vector vector) throws RemoteException;

	public void dump() throws RemoteException;

	public Vector getBouncedMessageProxies() throws RemoteException;
	
	/**
	 * The paged overload takes a start position and a count, so a client can fetch a window of
	 * messages instead of the whole set. getBouncedMessageCount gives the total as a long for
	 * sizing those windows.
	 */
	public Vector getBouncedMessageProxies(int start, int howMany) throws RemoteException;

	public long getBouncedMessageCount() throws RemoteException;
	
	public Vector getBouncedMessages() throws RemoteException;

	public boolean removeRule(BounceClassificationRule rule) throws RemoteException;

	public boolean updateRule(BounceClassificationRule rule1, BounceClassificationRule rule2) throws RemoteException;

	public boolean getSavingReplies() throws RemoteException;

	public void setSavingReplies(boolean flag) throws RemoteException;

	public boolean getScan() throws RemoteException;

	public void setScan(boolean flag) throws RemoteException;

	public int getSaveExpiration() throws RemoteException;

	public void setSaveExpiration(int i) throws RemoteException;

	public boolean getAutoOptOuts() throws RemoteException;

	public void setAutoOptOuts(boolean flag) throws RemoteException;

	public int getAutoOptOutThreshold() throws RemoteException;

	public void setAutoOptOutThreshold(int i) throws RemoteException;

	public Vector getForwardList() throws RemoteException;

	public void setForwardList(Vector vector) throws RemoteException;

	public boolean isMaFilter()  throws RemoteException;

	public void setIsMaFilter(boolean flag)  throws RemoteException;

	public boolean isMaFailedContact()  throws RemoteException;

	public void setIsMaFailedContact(boolean flag)  throws RemoteException;

	public boolean isMaResponse()  throws RemoteException;

	public void setIsMaResponse(boolean flag)  throws RemoteException;
}
