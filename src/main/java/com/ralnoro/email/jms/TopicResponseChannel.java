package com.ralnoro.email.jms;

import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;

/**
 * TopicResponseChannel pumps BulkEmailResponseRecords into a 
 * pre-specified JMS Topic.
 */
public class TopicResponseChannel implements BulkEmailResponseChannel {

	/** Chunk record vectors to a max of 1000 records to a msg */
	private static int MAX_CHUNK_SIZE = 1000;
	/** The number of queue writes before reinitializing the connection */
	private static int MAX_WRITES = 10000;
	/** The number of separate queues with which to work */
	private static int MAX_WRITE_QUEUES = 100;

	/** True to print debug information to STDOUT */
	private boolean m_debug = false;
	/** The vectors of BulkEmailResponseRecords */
	private Vector[] m_record_vectors = new Vector[MAX_WRITE_QUEUES];
	/** The last jms connection factory */
	private String m_last_factory = "";
	/** The last jms queue id */
	private String m_last_queue = "";
	/** The record whose settings built the current connection */
	private BulkEmailResponseRecord m_last_record = null;

	/** The number of write operations */
	private int m_count = 0;

	/** The JNDI context */
	private Context m_jndi_context = null;
	/**
	 * The connection factory to use to create a connection to write to
	 * the topic
	 */
	private TopicConnectionFactory m_topicConnectionFactory = null;
	/** The connection to use to write to the JMS channel */
	private TopicConnection m_topicConnection = null;
	/** The last jms session */
	private TopicSession m_topicSession = null;
	/** The topic */
	private Topic m_topic = null;

	/**
	 * Construct a TopicResponseChannel
	 * 
	 * @param debug
	 */
	public TopicResponseChannel(boolean debug) {
		super();
		m_debug = debug;
		for (int i = 0; i < m_record_vectors.length; i++)
			m_record_vectors[i] = new Vector();
	}

	/**
	 * Post an BulkEmailResponseRecord response to the JMS channel but don't push
	 * until buffer limit is reached
	 * 
	 * @param r
	 *            - the result
	 */
	public void postResponseRecord(BulkEmailResponseRecord r) {

		// Records lacking a factory or topic name are dropped without notice.
		if (r.getJMSFactory().length() == 0 || r.getJMSTopic().length() == 0)
			return;

		try {

			// Enqueue on the first empty vector or on the vector whose first
			// record equals this one so matching records are batched together
			for (int i = 0; i < m_record_vectors.length; i++) {

				// The first empty slot takes the record even if a later slot holds a matching
				// batch.
				if (m_record_vectors[i].size() == 0) {

					if (m_debug)
						System.out
								.println("JMS Topic Response Handler : Record journaled for batch processing.");

					m_record_vectors[i].add(r);
					return;
				}

				BulkEmailResponseRecord top = (BulkEmailResponseRecord) m_record_vectors[i]
						.get(0);
				// Grouping rests on BulkEmailResponseRecord.equals and the JMS settings of each
				// slot's first record.
				if (top.equals(r) && r.getJMSFactory().equals(top.getJMSFactory())
						&& r.getJMSTopic().equals(top.getJMSTopic()) && sameTarget(r, top)) {
					if (m_debug)
						System.out
								.println("JMS Topic Response Handler : Record journaled for batch processing.");

					m_record_vectors[i].add(r);

					// A batch that reaches 1000 records is published at once.
					if (m_record_vectors[i].size() >= MAX_CHUNK_SIZE)
						iflush(m_record_vectors[i]);

					return;
				}

			}

			// Didn't find a match to an existing queue, flush a random
			// one of the existing and put this on it.
			int random = (int) (System.currentTimeMillis() % m_record_vectors.length);

			iflush(m_record_vectors[random]);
			m_record_vectors[random].clear();

			m_record_vectors[random].add(r);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Flush the array record to the message queue. Will attempt 5 times to
	 * publish this information before dumping it.
	 * 
	 * @param v
	 */
	protected void iflush(Vector v) {
		
		if (v == null)
			return;
		
		// Up to five attempts; each failure closes the connection so the next attempt rebuilds it.
		// After five failures the vector is left as it was.
		for (int i=0; i < 5; i++) {

			try {
				
				if (v.size() == 0)
					return;

				BulkEmailResponseRecord r = null;
				try {
					// The first record's settings select the connection for the whole batch.
					r = (BulkEmailResponseRecord) v.get(0);
				}
				catch (Exception ee) {
					return;
				}

				// Null when the record's topic or factory name is empty; the batch is then cleared
				// without being published.
				TopicConnection c = getConnection(r);

				// Create a topic publisher and publish the vector up
				// to the topic.
				if (c != null) {

					TopicPublisher m_topicPublisher = null;
				    m_topicPublisher = m_topicSession.createPublisher(m_topic);
					ObjectMessage message = m_topicSession.createObjectMessage();
					// The whole Vector goes out as one ObjectMessage, so it and every record in it
					// must be Serializable.
					message.setObject(v);
					m_topicPublisher.publish(message);
					m_topicPublisher.close();
				}
				
				// clear away this vector.
				v.clear();
				// Releases the capacity grown by batches of up to 1000 records.
				v.trimToSize();
				return;

			} catch (Exception e) {
				
				try {
					// Nulling the cached state forces the next attempt to look everything up again
					// through JNDI.
					closeConnection();
				}
				catch (Exception ee) {
					// Ignore failures while resetting the connection
				}
				
				e.printStackTrace();
				
			}
			
		}

	}

	/**
	 * Push all pending record vectors to the JMS topic.
	 */
	public void flush() {
		try {
			if (m_debug)
				System.out
						.println("JMS Topic Response Handler : Flushing internal record queue to JMS topic.");

			for (int i = 0; i < m_record_vectors.length; i++)
				iflush(m_record_vectors[i]);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Close the connection
	 * 
	 * @throws Exception
	 */
	private void closeConnection() throws Exception {

		if (m_topicConnection != null)
			m_topicConnection.close();

		m_topicConnection = null;
		m_jndi_context = null;
		m_topicConnectionFactory = null;
		m_topic = null;
		m_topicSession = null;
		m_count = 0;
		// Nulled names make the comparison in getConnection treat any cached state as stale.
		m_last_factory = null;
		m_last_queue = null;
		m_last_record = null;
		
		if (m_debug)
			System.out
					.println("JMS Topic Reponse Handler : Resetting JMS Connection.");
	}

	/**
	 * Get a connection for operation
	 * 
	 * @param r
	 * @throws Exception
	 */
	private TopicConnection getConnection(BulkEmailResponseRecord r)
			throws Exception {

		// Check for a connection reset
		if (m_count == MAX_WRITES)
			closeConnection();

		// A null return makes iflush discard the batch.
		if (r.getJMSTopic().length() == 0 || r.getJMSFactory().length() == 0)
			return null;

		// Do we need to make a connection
		if (m_topicConnection == null) {

			// Context, factory and topic all come from the first record of the batch being
			// flushed.
			m_jndi_context = JMSUtils.getInitialContext(
					r.getJndiContext(), r.getJMSUri());
			m_topicConnectionFactory = (TopicConnectionFactory) m_jndi_context
					.lookup(r.getJMSFactory());

			m_topic = (Topic) m_jndi_context
					.lookup(r.getJMSTopic());
		
			// With a user name the stored password is decoded with JDBCUtils.decodePassword; with
			// none, default credentials are used.
			if (r.getJMSUser().length() > 0) {
				m_topicConnection = m_topicConnectionFactory
						.createTopicConnection(r.getJMSUser(),
								JDBCUtils.decodePassword(r.getJMSPassword()));
			} else {
				m_topicConnection = m_topicConnectionFactory
						.createTopicConnection();
			}

			m_topicSession = m_topicConnection.createTopicSession(false,
					Session.AUTO_ACKNOWLEDGE);

			// Factory, topic name and server settings are compared below; while they match, the
			// topic looked up here stays in use.
			m_last_factory = r.getJMSFactory();
			m_last_queue = r.getJMSTopic();
			m_last_record = r;

		}

		// The connection can be recycled only if the factory and queue
		// are the same as last used; otherwise reconnect.
		if (m_last_factory == null || !r.getJMSFactory().equals(m_last_factory)
				|| m_last_queue == null
				|| !r.getJMSTopic().equals(m_last_queue)
				|| !sameTarget(r, m_last_record)) {

			this.closeConnection();
			// After closeConnection the connection is null, so this call reconnects and records
			// this record's names; the check then passes, and the recursion is one level deep.
			return getConnection(r);
		}

		if (m_debug)
			System.out
					.println("JMS Topic Response Handler : Recycling JMS Connection.");

		// Counts uses of this connection; at MAX_WRITES (10000) the next call closes and rebuilds
		// it.
		m_count++;
		return m_topicConnection;

	}

	/**
	 * True if both records name the same JNDI server and credentials
	 */
	private static boolean sameTarget(BulkEmailResponseRecord a,
			BulkEmailResponseRecord b) {
		return b != null && same(a.getJMSUri(), b.getJMSUri())
				&& same(a.getJndiContext(), b.getJndiContext())
				&& same(a.getJMSUser(), b.getJMSUser())
				&& same(a.getJMSPassword(), b.getJMSPassword());
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Set the debug mode on or off
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.m_debug = debug;
	}

	/**
	 * Return the open connections for introspection
	 * 
	 * @return the Channels
	 */
	public Vector[] getOpenChannels() {

		// The live array is returned, so callers see pending batches and can change them.
		return m_record_vectors;
	}

	/**
	 * Close this channel
	 * 
	 * @throws RemoteException
	 */
	public void close() throws RemoteException {

		// Pending batches are published over the current connection before it is closed; flush
		// logs its own errors rather than throwing.
		flush();

		try {
			closeConnection();
		} catch (Exception e) {

			// Only the message text of the failure is carried into the RemoteException.
			throw new RemoteException(e.getMessage());

		}

	}

}
