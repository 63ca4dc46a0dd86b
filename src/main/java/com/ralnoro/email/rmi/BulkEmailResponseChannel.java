/*
 * Remote sink that records are posted to, with flush, close, a debug switch, and open channels
 * listed as an array of Vectors.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface BulkEmailResponseChannel extends Remote {

	void postResponseRecord(BulkEmailResponseRecord r) throws RemoteException;

	void setDebug(boolean v) throws RemoteException;

	void flush() throws RemoteException;

	Vector[] getOpenChannels() throws RemoteException;

	void close() throws RemoteException;
}
