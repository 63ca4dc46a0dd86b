/*
 * Declares the InputStream operations as remote calls, so bytes held in one JVM can be read from
 * another, together with the encoding those bytes use.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BulkEmailServerRemoteStream extends Remote {
	
	public int available() throws RemoteException;
	public void close() throws RemoteException;
	public void mark(int readlimit) throws RemoteException;
	public int read() throws RemoteException;
	public byte[] read(int size) throws RemoteException;
	public void reset() throws RemoteException;
	public long skip(long n) throws RemoteException;
	
	public String getEncoding() throws RemoteException;
	public void setEncoding(String encoding) throws RemoteException;
	
}
