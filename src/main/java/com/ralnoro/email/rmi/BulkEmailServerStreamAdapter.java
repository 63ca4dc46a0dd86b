/*
 * Presents a BulkEmailServerRemoteStream as an ordinary java.io.InputStream, so local code can
 * read bytes that sit on the far side of an RMI link. Each method makes one remote call and turns
 * RemoteException into IOException with the same message. The exception is mark, which cannot
 * throw IOException and so drops the failure.
 */
package com.ralnoro.email.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

public class BulkEmailServerStreamAdapter extends InputStream{

	private BulkEmailServerRemoteStream m_remoteStream;
 	
	public BulkEmailServerStreamAdapter(BulkEmailServerRemoteStream rs){
		m_remoteStream = rs;
	}

	public int available() throws IOException {
		try{
			return m_remoteStream.available();
		}catch(RemoteException re){
			throw new IOException(re.getMessage());
		}
	}

	public void close() throws IOException {
		try{
			m_remoteStream.close();
		}catch(RemoteException re){
			throw new IOException(re.getMessage());
		}
	}

	public void mark(int readlimit) {
		try{
			m_remoteStream.mark(readlimit);
		}catch(RemoteException re){
			// do nothing.

		}
	}

	public int read() throws IOException {
		try{
			return m_remoteStream.read();
		}catch(RemoteException re){
			throw new IOException(re.getMessage());
		}
	}

	/**
	 * One remote call per array. A null result maps to -1, and a shorter array fills only the
	 * front of b.
	 */
	public int read(byte[] b) throws IOException {
		try{
			// Requests exactly b.length bytes in a single remote call; the count returned is the
			// length of the array that comes back.
			byte[] buffer = m_remoteStream.read(b.length);
			if(buffer == null)return -1;
			int i=0;
			int len = buffer.length;
			for(i=0;i<buffer.length;i++)
				b[i] = buffer[i];
			return len;
		}catch(RemoteException re){
			throw new IOException(re.getMessage());
		}
	}

	/**
	 * Reads into a temporary array of len bytes, then copies the n bytes received into b starting
	 * at off. Example: len 10 with 4 bytes left gives n = 4, filling b[off] to b[off+3]. At end of
	 * stream it returns -1 and leaves b untouched.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		byte[] t = new byte[len];
		int n = read(t);
		if (n > 0) System.arraycopy(t, 0, b, off, n);
		return n;
	}

	public void reset() throws IOException {
		try{
			m_remoteStream.reset();
		}catch(RemoteException re){
			throw new IOException(re.getMessage());
		}
	}

	public long skip(long n) throws IOException {
		try{
			return m_remoteStream.skip(n);
		}catch(RemoteException re){
			throw new IOException(re.getMessage());
		}
	}
	




}
