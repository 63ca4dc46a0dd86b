/*
 * Declares the same eleven methods as BulkEmailBounceMessage, but as a Serializable type that
 * travels by value. Its methods still declare RemoteException, so callers must handle it as they
 * would for the remote form.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;

public interface BulkEmailBounceMessageProxy extends Serializable
{
	public String getContent() throws RemoteException;

	public String getSubject() throws RemoteException;

	public String getFrom() throws RemoteException;

	public String getRecipient() throws RemoteException;

	public String getReplyTo() throws RemoteException;

	public Date getSentDate() throws RemoteException;

	public Date getReceivedDate() throws RemoteException;

	public String getType() throws RemoteException;

	public String getId() throws RemoteException;

	public void setType(String str) throws RemoteException;

	public void delete() throws RemoteException;
}
