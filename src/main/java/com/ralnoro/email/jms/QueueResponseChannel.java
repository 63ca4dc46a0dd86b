/*
 * Batches BulkEmailResponseRecords in memory and sends each batch as one JMS ObjectMessage holding
 * the Vector of records. postResponseRecord puts a record into one of MAX_WRITE_QUEUES slots whose
 * first record matches it in factory, queue and connection target, sending a slot when it fills or
 * when no slot can take the record. iflush gets its connection from getConnection, which caches
 * one connection and session and rebuilds them when the target changes or after MAX_WRITES reuses.
 */
package com.ralnoro.email.jms;

import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;

public class QueueResponseChannel implements BulkEmailResponseChannel {

    private static int MAX_CHUNK_SIZE = 1000;      // Maximum number of records in each Object message.
    private static int MAX_WRITES = 10000;         // Maximum number of messages a queue session can write to the queue.
    private static int MAX_WRITE_QUEUES = 100;     // Maximum number of queues being hashed into concurrently.
    
    private boolean m_debug = false;
    
    /**
     * One Vector per slot; every record added after the first matches the slot's first record, so
     * each batch goes to a single factory and queue.
     */
    private Vector m_record_vectors [] = new Vector[MAX_WRITE_QUEUES];

    /**
     * Target of the cached connection; getConnection compares each record with these to decide
     * whether the connection can be reused.
     */
    private String m_last_factory = "";
    private String m_last_queue = "";
    private BulkEmailResponseRecord m_last_record = null;
    /**
     * Number of times the cached connection has been handed out; reaching MAX_WRITES forces a
     * reconnect.
     */
    private int    m_count = 0;
    
    private Context                  m_jndi_context             = null;
    private QueueConnectionFactory   m_queueConnectionFactory   = null;
    private QueueConnection          m_queueConnection          = null;
    private QueueSession             m_queueSession             = null;
    private Queue                    m_queue                    = null;
    
    public QueueResponseChannel(boolean debug) {
        m_debug = debug;
        for( int i = 0; i < m_record_vectors.length; i++ ) {
            m_record_vectors[i] = new Vector();
        }
    }
    
    public void postResponseRecord(BulkEmailResponseRecord r) {

        // Records without a connection factory or queue name are dropped, since they have no
        // destination.
        if( r.getJMSFactory().length() == 0 || r.getJMSQueue().length() == 0 ) { return; }
       
        try {
 
           // Does the current message fit into any of the message queues ?
           for( int i = 0; i < m_record_vectors.length; i++ ) {
             // The first empty slot takes the record even if a later slot holds matching records,
             // so one target's records can spread over several slots.
             if( m_record_vectors[i].size() == 0 ) { 
                if( m_debug ) {
                    System.out.println("JMS Queue Response Handler : Record journaled for batch processing.");
                }
                m_record_vectors[i].add(r);
                return;
             }
             BulkEmailResponseRecord top = (BulkEmailResponseRecord)(m_record_vectors[i].get(0));
             if( top.equals(r) && r.getJMSFactory().equals(top.getJMSFactory()) &&
                 r.getJMSQueue().equals(top.getJMSQueue()) && sameTarget(r, top) ) {
                if( m_debug ) {
                    System.out.println("JMS Queue Response Handler : Record journaled for batch processing.");
                }
                m_record_vectors[i].add(r);
                // A slot that reaches MAX_CHUNK_SIZE, 1000 records, is sent at once and emptied by
                // iflush.
                if( m_record_vectors[i].size() >= MAX_CHUNK_SIZE ) {
                    iflush(m_record_vectors[i]);
                }
                return;
             }
           }
           // If the message fits into none of the above vectors, take any one of them.
           int random = (int) (System.currentTimeMillis() % m_record_vectors.length);
           // The slot is picked from the clock: at a time ending in 437 ms the index is 437 % 100
           // = 37. That slot's batch is sent and the slot restarts with r alone.
           iflush(m_record_vectors[random]);
           m_record_vectors[random].clear();
           m_record_vectors[random].add(r);
         
        } catch( Exception e ) {
            e.printStackTrace();
        }

        
    }
    
    /**
     * Sends v to the destination named by its first record, making up to 5 attempts; each failed
     * attempt closes the cached connection so the next one reconnects. v is emptied after a send,
     * and also when getConnection returns null.
     */
    protected void iflush(Vector v) {
        if( v == null ) { return; }
        for( int i = 0; i < 5; i++ ) {
            try { 
                if( v.size() == 0 ) { return; }
                BulkEmailResponseRecord r = null;
                try {
                    r = (BulkEmailResponseRecord)v.get(0);
                } catch( Exception e ) { return; }
                QueueConnection c = getConnection(r);
                if( c != null ) {
                    QueueSender queueSender = null;
                    queueSender = m_queueSession.createSender(m_queue);
                    ObjectMessage message = m_queueSession.createObjectMessage();
                    message.setObject(v);
                    queueSender.send(message);
                    // The whole Vector goes in one ObjectMessage, followed by an empty plain
                    // Message on the same queue.
                    queueSender.send(m_queueSession.createMessage());
                    queueSender.close();
                }
                v.clear();
                v.trimToSize();
                return;
            } catch( Exception e ) {
                try { closeConnection(); } catch( Exception ee ) { }
                e.printStackTrace();
            }
        }       
    }
    
    public void flush() {
        try {
            if( m_debug ) System.out.println("JMS Queue Response Handler : Flushing internal record queue to JMS queue.");
            for( int i = 0; i < m_record_vectors.length; i++ ) { 
                iflush(m_record_vectors[i]);
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Closing the connection also closes the session made from it; every cached field and the
     * reuse counter are reset so the next getConnection builds anew.
     */
    private void closeConnection() throws Exception {
        if( m_queueConnection != null )    m_queueConnection.close();
        m_queueConnection = null;
        m_jndi_context = null;
        m_queueConnectionFactory = null;
        m_queue = null;
        m_queueSession = null;
        m_count = 0;
        m_last_factory = null;
        m_last_queue = null;
        m_last_record = null;
        if( m_debug ) System.out.println("JMS Queue Reponse Handler : Resetting JMS Connection.");
    }
    
    /**
     * Returns the cached connection, counting the reuse, when r matches the target it was built
     * for. Otherwise it closes and calls itself once more: that call finds no connection, builds
     * one from r and stores r as m_last_record, so the comparison succeeds and the recursion
     * stops.
     */
    private QueueConnection getConnection(BulkEmailResponseRecord r) throws Exception {
        
        if( m_count == MAX_WRITES ) {
            closeConnection();
        }
        
        if( r.getJMSQueue().length() == 0 || r.getJMSFactory().length() == 0 ) {
            return null;
        }
        
        if( m_queueConnection == null ) {
            m_jndi_context = JMSUtils.getInitialContext(r.getJndiContext(),r.getJMSUri());
            m_queueConnectionFactory = (QueueConnectionFactory) m_jndi_context.lookup(r.getJMSFactory());
            m_queue = (Queue) m_jndi_context.lookup(r.getJMSQueue());
            // A non-empty user selects the credential form; the stored password goes through
            // JDBCUtils.decodePassword first.
            if( r.getJMSUser().length() > 0 ) {
                m_queueConnection = m_queueConnectionFactory.createQueueConnection(r.getJMSUser(), JDBCUtils.decodePassword(r.getJMSPassword()));
            } else {
                m_queueConnection = m_queueConnectionFactory.createQueueConnection();
            }
            m_queueSession = m_queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            m_last_factory = r.getJMSFactory();
            m_last_queue = r.getJMSQueue();
            m_last_record = r;
        }
        
        if( m_last_factory != null && r.getJMSFactory().equals(m_last_factory) &&
            m_last_queue != null && r.getJMSQueue().equals(m_last_queue) &&
            sameTarget(r, m_last_record) ) {
                if( m_debug ) System.out.println("JMS Queue Response Handler : Recycling JMS Connection.");
                m_count++;
                return m_queueConnection;
        } else {
            closeConnection();
            return getConnection(r);
        }
       
    }

    /**
     * Compares the connection settings other than factory and queue; a null field counts as equal
     * only to null.
     */
    private static boolean sameTarget(BulkEmailResponseRecord a, BulkEmailResponseRecord b) {
        return b != null && same(a.getJMSUri(), b.getJMSUri()) && same(a.getJndiContext(), b.getJndiContext())
            && same(a.getJMSUser(), b.getJMSUser()) && same(a.getJMSPassword(), b.getJMSPassword());
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public void setDebug(boolean debug) {
        m_debug = debug;
    }
    
    /**
     * Returns the live slot array, not a copy, so callers see and can alter pending batches.
     */
    public Vector [] getOpenChannels() {
        return m_record_vectors;
    }

    /**
     * Sends every pending batch before releasing the connection; a failure while closing is
     * rethrown as a RemoteException carrying only its message.
     */
    public void close() throws RemoteException {
        flush();
        try {
            closeConnection();
        } catch( Exception e ) {
            throw new RemoteException(e.getMessage());
        }
    }
    
}
