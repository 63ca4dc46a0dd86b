/*
 * Keeps one shared BulkEmailServer connection for each resolved host address and port, and limits
 * how many callers may use it at once. getCachedConnection picks one entry from a comma-separated
 * server list, and tryConnection looks up or creates its CachedConnection in a static table, then
 * checks it with one getConnection and releaseConnection pair. Each getConnection reserves a slot
 * that only releaseConnection frees, so callers must pair them. bind refreshes the server handle
 * and reads the slot limit and keep-alive age from the server's properties.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

public class CachedConnection {
    private BulkEmailServer m_besIface;
    private String m_server = null;

    /**
     * Starts at 0, so with the default keep-alive age the first getConnection treats the
     * connection as stale and rebinds.
     */
    private long m_last_access;
    private long m_active_count = 0;
    /**
     * Ceiling for m_active_count; each successful bind replaces it with the server's
     * MaxPublicationConnections value.
     */
    private long m_max_connections = 100;
    private long m_keep_alive = 0;

    private static boolean m_debug = false;
    private boolean m_binding = false;

    /**
     * Shared by all instances and keyed by "hostaddress:port", as built in getCachedConnection.
     */
    private static Hashtable m_connections = new Hashtable();

    /**
     * Limits the number of connections to the BulkEmailServer.
     * Once a connection has been established it is maintained and reused.
     * The number of times a connection is used at the same time is controlled by the
     * BulkEmailServer. It defaults to 100.
     */
    public CachedConnection(String server) throws Exception {
        this.m_server = server;

        this.bind();
    }

    /**
     * Raises m_binding while it connects, so getConnection callers wait until the flag drops on
     * either the success or the failure path.
     */
    public void bind() throws Exception {
        try {
            if (!m_debug)
                m_debug = ServletUtils.getCollectionThread().getDebug();
        } catch (Exception e) {
        }

        try {
            this.m_binding = true;

            String u = "2232812D1364BEFE2C70EF13353366BD";
            String p = "1BBD6A4A3995FDF854CA6C3939225A3B274EC5F949D6AB6A";
            this.m_besIface = BulkEmailClientConnectionFactory.getServerConnection(this.m_server, u, p, false);
            this.m_besIface.close();

            Properties props = this.m_besIface.getServerProperties();
            // A missing property falls back to 100 slots and a 600000 ms (ten minute) keep-alive;
            // a non-numeric value throws and takes the failure path.
            this.m_max_connections = Long.parseLong(props.getProperty("MaxPublicationConnections", "100"));
            this.m_keep_alive = Long.parseLong(props.getProperty("MaxPublicationAge", "600000"));

            m_debug = ServletUtils.getCollectionThread().getDebug();

            if (this.m_debug)
                System.out.println("CCACHE: Maximum number of connections " + this.m_max_connections);

            if (this.m_debug)
                System.out.println("CCACHE: Keep alive period " + this.m_keep_alive);

            synchronized (this) {
                this.m_binding = false;

                if (this.m_debug)
                    System.out.println("CCACHE: Bind successful.");

                this.notifyAll();
            }
        } catch (Exception e) {
            synchronized (this) {
                e.printStackTrace();

                this.m_binding = false;

                if (this.m_debug)
                    System.out.println("CCACHE: Rebind unsuccessful.");

                // Waiters are woken even on failure, so none stays blocked behind a bind that will
                // not finish.
                this.notifyAll();

                throw e;
            }
        }
    }

    public BulkEmailServer getConnection() throws Exception {
        try {
            if (!m_debug)
                m_debug = ServletUtils.getCollectionThread().getDebug();
        } catch (Exception e) {
        }

        synchronized (this) {
            // Blocks while every slot is taken; releaseConnection and bind wake it with notifyAll,
            // and the loop re-checks because several waiters may wake together.
            while (this.m_active_count >= this.m_max_connections) {
                if (this.m_debug)
                    System.out.println("CCACHE: Waiting on a connection to finish.");

                this.wait();

                if (this.m_debug)
                    System.out.println("CCACHE: The race for the next connection is on.");
            }

            while (this.m_binding) {
                if (this.m_debug)
                    System.out.println("CCACHE: Waiting on a bind.");

                // A timed wait, so the binding flag is polled at least once a second even if no
                // notify arrives.
                this.wait(1000);

                if (this.m_debug)
                    System.out.println("CCACHE: Bind completed.");
            }

            this.m_active_count++;
        }

        try {
            synchronized (this) {
                // With keep-alive 600000, a connection last used 700000 ms ago gives 700000 >
                // 600000 and is rebound.
                if (System.currentTimeMillis() - this.m_last_access > this.m_keep_alive) {
                    if (this.m_debug)
                        System.out.println("CCACHE: Connection is stale after " + this.m_keep_alive + " milliseconds.");

                    this.bind();
                    this.m_last_access = System.currentTimeMillis();
                }

                if (this.m_besIface == null)
                    this.bind();
            }

            // A cheap call that probes the connection; on failure it rebinds once and repeats the
            // probe, letting a second failure propagate.
            try {
                this.m_besIface.getServerBuildDate();
            } catch (Exception e) {
                this.bind();

                this.m_besIface.getServerBuildDate();
            }

            this.m_last_access = System.currentTimeMillis();

            return this.m_besIface;
        } catch (Exception e) {
            e.printStackTrace();

            // Frees the slot reserved above, so a failed attempt does not permanently shrink the
            // pool.
            this.releaseConnection();

            throw e;
        }
    }

    public void releaseConnection() throws Exception {
        try {
            if (!m_debug)
                m_debug = ServletUtils.getCollectionThread().getDebug();
        } catch (Exception e) {
        }

        synchronized (this) {
            this.m_active_count--;

            if (this.m_debug)
                System.out.println("CCACHE: Notify everybody else that connection is released.");

            this.notifyAll();
        }
    }

    private static long ccrc = 0;

    public static CachedConnection getCachedConnection(String server) throws Exception {
        try {
            if (!m_debug)
                m_debug = ServletUtils.getCollectionThread().getDebug();
        } catch (Exception e) {
        }

        // Up to ten attempts; each failure is logged and the loop moves on, and only after all ten
        // does the fatal exception below follow.
        for (int i = 0; i < 10; i++) {
            try {
                // Rotating counter that wraps to 0 past 9999; on retries it is set to the attempt
                // number, so retry i picks entry i modulo the list length.
                ccrc++;
                if (ccrc > 9999)
                    ccrc = 0;

                if (i != 0)
                    ccrc = i;

                if (m_debug && i == 0)
                    System.out.println("CCACHE: Connection retry #" + i);

                if (m_debug)
                    System.out.println("CCACHE: Server is " + server);

                String[] sparts;
                sparts = server.split(",");

                // For "a,b:9300" and ccrc 5, robin is 5 % 2 = 1, selecting "b:9300".
                long robin = ccrc % sparts.length;

                if (m_debug)
                    System.out.println("CCACHE: Robin is " + robin);

                String part = sparts[(int) robin];

                String[] parts;
                parts = part.split(":");

                InetAddress ia = InetAddress.getByName(parts[0]);

                // Used when the entry has no ":port" part.
                String port = ":9221";
                if (parts.length == 2)
                    port = ":" + parts[1];

                String key = ia.getHostAddress() + port;

                CachedConnection cc = tryConnection(key);

                return cc;
            } catch (Exception e) {
                if (m_debug)
                    System.out.println("CCACHE: Cached connection error - " + e.getMessage());
                e.printStackTrace();
            }
        }

        throw new Exception("CCACHE: Fatal connection error");
    }

    private static CachedConnection tryConnection(String key) throws Exception {
        CachedConnection cc = (CachedConnection) m_connections.get(key);
        if (m_debug)
            System.out.println("CCACHE: Connection key is " + key);

        // The constructor binds immediately, so an unreachable server throws here before anything
        // is stored in the table.
        if (cc == null) {
            cc = new CachedConnection(key);
            if (m_debug)
                System.out.println("CCACHE: Creating a new cached connection.");

            m_connections.put(key, cc);
        } else {
            if (m_debug)
                System.out.println("CCACHE: Cached connection already acquired.");
        }

        // Reserves and frees a slot straight away, so a stale or broken cached connection is
        // rebound before it is returned.
        cc.getConnection();
        cc.releaseConnection();

        return cc;
    }
}
