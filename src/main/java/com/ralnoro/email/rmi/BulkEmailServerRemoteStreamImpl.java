/*
 * Exports a local InputStream over RMI. Each remote call runs the matching InputStream method and
 * turns any IOException into a RemoteException that carries only its message. The encoding is
 * stored beside the stream and is only reported or replaced, never applied to the bytes.
 */
package com.ralnoro.email.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Server side implementation of remote stream class
 *
 */
public class BulkEmailServerRemoteStreamImpl extends UnicastRemoteObject implements BulkEmailServerRemoteStream {

	private static final long serialVersionUID = 1;
	
	/**
	 * This default survives only with the one-argument constructor; the two-argument one
	 * overwrites it, even with null.
	 */
	String m_encoding = "UTF-8";
	InputStream m_localstream;
	
	public BulkEmailServerRemoteStreamImpl(InputStream is, String encoding) throws RemoteException{
		m_localstream = is;
		// A null stream fails construction here rather than on the first remote call.
		if(m_localstream==null)throw new RemoteException("InputStream is invalid.");
		m_encoding = encoding;
	}
	
	public BulkEmailServerRemoteStreamImpl(InputStream is) throws RemoteException{
		m_localstream = is;
		if(m_localstream==null)throw new RemoteException("InputStream is invalid.");
	}
	
	public int available() throws RemoteException{
		try{
			return m_localstream.available();
		}catch(IOException ioe){
			throw new RemoteException(ioe.getMessage());
		}
	}
	
	public void close() throws RemoteException{
		try{
			m_localstream.close();
		}catch(IOException ioe){
			throw new RemoteException(ioe.getMessage());
		}
	}
	/**
	 * InputStream.mark throws no IOException, so there is nothing to translate.
	 */
	public void mark(int readlimit) throws RemoteException{
		m_localstream.mark(readlimit);
	}
	public int read() throws RemoteException{
		try{
			return m_localstream.read();
		}catch(IOException ioe){
			throw new RemoteException(ioe.getMessage());
		}
	}
	/**
	 * Makes one InputStream.read call, so fewer than n bytes may come back even before the end. It
	 * returns null at end of stream, otherwise an array sized to the bytes actually read.
	 */
	public byte[] read(int n) throws RemoteException{
		byte[] buffer = new byte[n];
		try{
			int i = m_localstream.read(buffer);
			if(i == -1){
				return null;
			} 
			// was request larger than what is available?
			if(i!=buffer.length){
				// Example: n = 8192 with 100 bytes left gives i = 100. A 100-byte copy is
				// returned, so the remote caller learns the real count from the array length.
				byte[] smaller = new byte[i];
				for(int t=0;t<i;t++)
					smaller[t] = buffer[t];
				buffer = smaller;
			}
			return buffer;
		}catch(IOException ioe){
			throw new RemoteException(ioe.getMessage());
		}
	}
	public void reset() throws RemoteException{
		try{
			m_localstream.reset();
		}catch(IOException ioe){
			throw new RemoteException(ioe.getMessage());
		}
	}

	public long skip(long n) throws RemoteException{
		try{
			return m_localstream.skip(n);
		}catch(IOException ioe){
			throw new RemoteException(ioe.getMessage());
		}
	}
	public String getEncoding() throws RemoteException {
		return m_encoding;
	}
	public void setEncoding(String encoding) throws RemoteException {
		m_encoding = encoding;
	}
	

}
