/*
 * Exposes a response multiplexer over RMI: each remote call is handed straight to the
 * ResponseMultiplexer created in the constructor, so posting, flushing, debug control, channel
 * listing and closing all act on that one object.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.servlets.ResponseMultiplexer;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

public class RemoteResponseChannel extends UnicastRemoteObject implements BulkEmailResponseChannel {
	
	   private static final long serialVersionUID=1;
	   
	   ResponseMultiplexer m_multiplexer = null;
	   
	   public RemoteResponseChannel() throws RemoteException {
		   // The constructor declares RemoteException because the UnicastRemoteObject superclass
		   // exports this object while it is being constructed.
		   m_multiplexer = new ResponseMultiplexer();
	   }
	   
	   @Override
	public void postResponseRecord(BulkEmailResponseRecord r)
			   throws RemoteException {
		   m_multiplexer.postResponseRecord(r);
	   }
	   
	   @Override
	public void flush() throws RemoteException {
		   m_multiplexer.flush();
	   }
	   
	   public void setDebug(boolean debug) 
	   throws RemoteException {
		   m_multiplexer.setDebug(debug);
	   }

	   @Override
	public Vector[] getOpenChannels() throws RemoteException {
		   return m_multiplexer.getOpenChannels();
	   }

	   @Override
	public void close() throws RemoteException {
		   m_multiplexer.close();
	   }

}
