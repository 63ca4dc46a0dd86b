/*
 * Declares a received bounce message as a remote object. It exposes content, sender, recipient,
 * reply-to, subject, sent and received dates, an id, a changeable type and delete, and each call
 * is an RMI invocation.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

public interface BulkEmailBounceMessage extends Remote
{
	public String getContent() throws RemoteException;

	public String getSubject()	throws RemoteException;

	public String getFrom() throws RemoteException;

	public String getRecipient() throws RemoteException;

	public String getReplyTo() throws RemoteException;

	public Date getSentDate() throws RemoteException;

	public Date getReceivedDate()	throws RemoteException;

	public String getType()	throws RemoteException;

	public String getId() throws RemoteException;

	public void setType(String str)	throws RemoteException;

	public void delete() throws RemoteException;
}
