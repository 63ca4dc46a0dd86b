/*
 * When an HTTP session ends, asks the server stored under "sdmServer" to drop the temporary tables
 * listed in the session's broadcastMap, then closes that server connection. A remote failure in
 * either step is only printed. The close still runs after a failed cleanup because that
 * RemoteException is caught first.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.rmi.RemoteException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class WebappSessionListener implements HttpSessionListener
{
        public void sessionCreated (HttpSessionEvent se)
        {
        }
        
        public void sessionDestroyed (HttpSessionEvent se)
        {
        	HttpSession session = se.getSession();
        	BulkEmailServer rmiServer = (BulkEmailServer)session.getAttribute("sdmServer");
        	
        	ModifiedBroadcastMap broadcastMap = (ModifiedBroadcastMap)session.getAttribute("broadcastMap");
        	
        	if(broadcastMap!=null)
        	{
        		try
        		{
        			rmiServer.cleanupTempTables(broadcastMap.getAllTableNames());
        		}
        		catch(RemoteException e)
        		{
        			e.printStackTrace();
        		}
        	}
        	
        	try
        	{
        		if (rmiServer != null)
        			rmiServer.close();
        	}
        	catch(RemoteException e)
        	{
        		e.printStackTrace();
        	}

        }       
}
