package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Buffers response records into MAX_WRITE_QUEUES (100) buckets. Each bucket holds records equal to
 * its first record and is written as one batch through a single cached JDBC connection.
 */
public class JDBCResponseChannel implements BulkEmailResponseChannel {
    // TODO this needs to be configurable
    private static int MAX_CHUNK_SIZE = 1000;
    private static int MAX_WRITES = 10000;
    private static int MAX_WRITE_QUEUES = 100;
    private boolean m_debug = false;
    private Vector[] m_record_vectors = null;
    private String m_last_driver = "";
    private String m_last_uri = "";
    private Connection m_last_connection = null;
    private int m_count = 0;


    public JDBCResponseChannel(boolean debug) {
        m_debug = debug;
        m_record_vectors = new Vector[MAX_WRITE_QUEUES];
        for (int i = 0; i < m_record_vectors.length; i++) {
            m_record_vectors[i] = new Vector<BulkEmailResponseRecord>();
        }
    }

    public void postResponseRecord(BulkEmailResponseRecord r) {

        // filters records that have no target URI.
        if (r.getURI().length() == 0) return; 

        try {
            // buckets of records may exist, if so then drop each incoming record into an open bucket
            // that has the same message, table and connection properties.
            for (int i = 0; i < m_record_vectors.length; i++) {
                // The scan stops at the first empty bucket, so the record is placed there even
                // when a later bucket has a matching first record.
                if (m_record_vectors[i].size() == 0) {
                    // (m_record_vectors[i].size() == 0), therefore bucket is not
                    // assigned to a target;, use the next
                    if (m_debug) System.out.println("JDBC Response Handler : Record journaled for batch processing.");
                    m_record_vectors[i].add(r);
                    return;
                }
                // acquire the top of the bucket and check.
                BulkEmailResponseRecord top = ((BulkEmailResponseRecord) (m_record_vectors[i].get(0)));
                if (top.equals(r)) {
                    // found a bucket for the target, use it, and return.
                    if (m_debug) System.out.println("JDBC Response Handler : Record journaled for batch processing.");
                    m_record_vectors[i].add(r);
                    // Reaching exactly MAX_CHUNK_SIZE (1000) writes the bucket at once. Since
                    // iflush leaves the bucket empty, no bucket grows past 1000.
                    if (m_record_vectors[i].size() == MAX_CHUNK_SIZE) {
                        iflush(m_record_vectors[i]);
                    }
                    return;
                }
            }

            // no buckets where found, all are in use, acquire one at random.
            int random = (int) (System.currentTimeMillis() % m_record_vectors.length);
            iflush(m_record_vectors[random]);
            m_record_vectors[random].add(r);
        } catch (Exception e) {
            //TODO what to do with this exception?
            // REMEMBER: This servlet is designed to quietly fail in the face of exceptions.
            e.printStackTrace();
            ServletUtils.getExceptionCollector().collectException(e);
        }
    }

    /**
     * Makes up to 5 attempts to write the bucket, using the connection and table of its first
     * record. On every path that gets past the first check, the bucket is left empty, and after 5
     * failures its records are discarded unwritten.
     */
    protected void iflush(Vector v) {
        if (v == null)
            return;
        for (int i = 0; i < 5; i++) {
            try {
                if (v.size() == 0) return;
                BulkEmailResponseRecord r = null;
                try {
                    r = ((BulkEmailResponseRecord) (v.get(0)));
                }
                catch (Exception e) {
                    return;
                }

                // A null connection (empty URI) drops the bucket's records without writing them.
                Connection c = getConnection(r);
                if (c != null) {
                    DataManager mgr = ServletUtils.getManager(m_debug);
                    // The first record's properties and table are used for the whole vector.
                    mgr.verifyTable(r.getProperties(), c, r.getTable());
                    mgr.updateTable(c, v);
                }
                v.clear();
                v.trimToSize();
            } catch (Exception e) {
                // try to close the connection.
                try {
                    // Resetting the cached connection makes the next attempt open a new one.
                    closeConnection();
                } catch (Exception ee) {
                     /*ignore*/
                }
                // TODO what to do with this exception?
                if (m_debug)
                    e.printStackTrace();
                else
                    System.out.println(e.getMessage());

                // If the first chained exception's message contains "ERROR[8579]", the records are
                // handed to a background thread and the method returns without retrying. A null
                // message throws inside this block, is caught below, and the normal retry follows.
                if ((e instanceof SQLException)) {
                    SQLException ne = null;
                    try {
                        SQLException se = (SQLException) e;
                        ne = se.getNextException();
                        while (ne != null) {
                            if (m_debug)
                                ne.printStackTrace();
                            else
                                System.out.println(ne.getMessage());
                            ne = ne.getNextException();
                        }
                        ne = se.getNextException();
                        if (ne != null) {
                            if (ne.getMessage().indexOf("ERROR[8579]") != -1) {
                                System.out.println("NEOVIEW: Condition 8579 detected.");
                                // A copy is taken because v is cleared and reused before the
                                // thread runs.
                                Vector pv = new Vector();
                                for (int j = 0; j < v.size(); j++)
                                    pv.add(v.get(j));
                                v.clear();
                                v.trimToSize();
                                HPHack t = new HPHack(pv);
                                t.start();
                                return;
                            }
                        }
                    }
                    catch (Exception ouch) {
                        ouch.printStackTrace();
                    }
                }
                // Collected on every failed attempt, so one bucket can report up to five
                // exceptions.
                ServletUtils.getExceptionCollector().collectException(e);
            }
        }
        //unrecovered failure, discard queue...
        v.clear();
        v.trimToSize();
    }

    public void flush() {
        // commit any queued records
        try {
            if (m_debug) System.out.println("JDBC Response Handler : Flushing internal record queue to JDBC table.");
            for (int i = 0; i < m_record_vectors.length; i++) {
                iflush(m_record_vectors[i]);
            }
        } catch (Exception e) {
            //TODO what to do with this exception?
            // REMEMBER: This servlet is designed to quietly fail in the face of exceptions.
            e.printStackTrace();
            ServletUtils.getExceptionCollector().collectException(e);
        }
    }

    /**
     * releases any connections.
     */
    private void closeConnection() throws Exception {
        try {
            if (m_last_connection != null) m_last_connection.close();
        }
        catch (Exception ignore) { /* ignore */ }
        // The state is reset even when close() fails, so the next getConnection opens a new
        // connection.
        m_last_connection = null;
        m_last_driver = "";
        m_last_uri = "";
        m_count = 0;
        if (m_debug) System.out.println("JDBC Response Handler : Resetting JDBC Connection.");
    }

    /**
     * One connection is cached, keyed only by driver and URI; user id and password are not
     * compared. m_count counts reuses only, and after MAX_WRITES (10000) reuses the connection is
     * replaced.
     */
    private Connection getConnection(BulkEmailResponseRecord r) throws Exception {
        // check on recycle point
        if (m_count == MAX_WRITES) {
            closeConnection();
        }
        // get connection
        if (r.getURI() == null || r.getURI().length() == 0)
            return null;
        if (m_last_connection == null) {
            if (m_debug) System.out.println("JDBC Response Handler : Acquiring new JDBC Connection.");
            m_last_connection = ServletUtils.getDataConnection(r.getDriver(), r.getURI(), r.getUserid(), r.getPassword());
            m_last_driver = r.getDriver();
            m_last_uri = r.getURI();
            return m_last_connection;
        } else {
            if (r.getDriver().equals(m_last_driver) && r.getURI().equals(m_last_uri)) {
                if (m_debug) System.out.println("JDBC Response Handler : Recycling JDBC Connection.");
                m_count++;
                return m_last_connection;
            }
            closeConnection();
            // Recurses once at most: closeConnection nulls the cached connection, so the call
            // takes the first branch.
            return getConnection(r);
        }
    }

    public void setDebug(boolean debug) {
        m_debug = debug;
    }

    /**
     * Returns the live array, so callers see and can change the buckets themselves.
     */
    public Vector[] getOpenChannels() {
        return m_record_vectors;
    }

    public void close() throws RemoteException {
        // Queued records are written before the connection is released.
        flush();
        try {
            closeConnection();
        } catch (Exception e) {
            // TODO add error reporting to the servlet
            // and the status page
            throw new RemoteException((e).getMessage());
        }
    }

    // hands the records back to the collection thread to recover from
    // condition 8579 on the Neoview platform.
    private class HPHack extends Thread {
        private Vector m_list = null;

        public HPHack(Vector list) {
            m_list = list;
        }

        /**
         * Feeds each record back through the collection thread so it is posted again later.
         */
        @Override
        public void run() {
            System.out.println("NEOVIEW: Condition 8579 remediation being attempted.");
            for (int j = 0; j < m_list.size(); j++)
                ServletUtils.getCollectionThread().addRecord(((BulkEmailResponseRecord) (m_list.get(j))));
        }
    }

}
