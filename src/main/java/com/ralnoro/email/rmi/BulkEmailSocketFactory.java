/*
 * Wraps the default RMI socket factory so that requests for port 0 are served from a configured
 * port range instead of a system-chosen port. createSocket and createServerSocket follow the same
 * path. A nonzero port goes straight to the default factory. Port 0 tries each candidate from the
 * start value up to, but not including, the end value, returns the first socket that opens, and
 * throws IOException once the range runs out. The SocketStart and SocketEnd system properties
 * supply the range when the instance is built, and sem.debug turns on console tracing.
 */
package com.ralnoro.email.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * A simple <B>BulkEmailSocketFactory</B> implementation
 * that allows a user to set the range of ports that
 * will be utilized.
 *
 */
public class BulkEmailSocketFactory extends RMISocketFactory
{
    private RMISocketFactory m_current = getDefaultSocketFactory();
    /**
     * The defaults give candidates 16384 through 17383. A non-numeric property value makes
     * construction fail with NumberFormatException, and an end at or below the start means the
     * loop never runs, so every port 0 request fails at once.
     */
    private int m_start = Integer.parseInt(System.getProperty("SocketStart", "16384"));
    private int m_end = Integer.parseInt(System.getProperty("SocketEnd", "17384"));
    private boolean m_debug = Boolean.getBoolean("sem.debug");

    public Socket createSocket(String host, int port) throws IOException
    {
    	if (m_debug)
    	{
			System.out.println("TCP: Requested Host is " + host);
		    System.out.println("TCP: Requested TCP Port is " + port);
    	}

        Socket s = null;

        if (port == 0)
        {
            for (int candidate = m_start; candidate < m_end; candidate++)
            {
                try
                {
                    // For a client socket the candidate is the remote port being connected to, not
                    // a local port.
                    s = m_current.createSocket(host, candidate);
					if (m_debug)
						System.out.println("TCP: Acquired Port is " + s.getPort());
					return s;
                }
                catch (Exception e)
                {
                	// A failure on one candidate is printed, and the loop goes on to the next
                	// candidate.
                	e.printStackTrace();
                }
            }

            throw new IOException("TCP: Out of available sockets.");
        }
        else
        {
            s = m_current.createSocket(host, port);
			if (m_debug)
				System.out.println("TCP: Acquired Port is " + s.getPort());
			return s;
        }
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
    	if (m_debug)
			System.out.println("TCP: Requested Server Port is " + port);

		ServerSocket s = null;

        if (port == 0)
        {
            for (int candidate = m_start; candidate < m_end; candidate++)
            {
                try
                {
                    // Each candidate tries to bind a listening socket, so a port already in use
                    // throws and is skipped.
                    s = m_current.createServerSocket(candidate);
					if (m_debug)
					    System.out.println("TCP: Acquired Port is " + s.getLocalPort());

					return s;
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
            }

            throw new IOException("TCP: Out of available sockets.");
        }
        else
        {
            s = m_current.createServerSocket(port);
			if (m_debug)
				System.out.println("TCP: Acquired Server Port is " + s.getLocalPort());

			return s;
        }
    }
}
