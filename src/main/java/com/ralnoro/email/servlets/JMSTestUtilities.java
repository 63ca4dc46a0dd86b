package com.ralnoro.email.servlets;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JNDI and JMS checks for a status page. The validate methods report failures as HTML fragments
 * instead of throwing.
 */
public class JMSTestUtilities {

	/**
	 * Only builds the context: true means the constructor raised no NamingException.
	 * NoClassDefFoundError is passed on so callers can tell missing classes from bad settings.
	 */
	public static boolean contextOK(String context, String uri) throws NoClassDefFoundError {
		try {
			// If either value is null the default environment is used; explicit settings need both
			// values.
			if (context == null || uri == null) {
				// test the default context
				InitialContext ic = new InitialContext();
			} else {
				// test the passed values for connecting to JNDI (or try and chance it outside of a server environment)
				InitialContext ic = getInitialContext(context, uri);
			}
			return true;
		} catch (NoClassDefFoundError e ) {
			throw e;
		} catch (NamingException ee) {
			return false;
		}
	}

	/**
	 * Returns "" on success, otherwise HTML showing the stack trace.
	 */
	public static String getContextFailure(String context, String uri) {
		try {
			if (context == null || uri == null) {
				// test the default context
				InitialContext ic = new InitialContext();
			} else {
				// test the passed values for connecting to JNDI (or try and chance it outside of a server environment)
				InitialContext ic = getInitialContext(context, uri);
			}
			return "";
		} catch (NamingException ee) {
			Properties m_props = ServletUtils.getProperties();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ee.printStackTrace(pw);
			// add a blank line after the first line of the trace.
			StringBuffer b = sw.getBuffer();
			// printStackTrace ends lines with a newline, so pos is never -1. For example, "X:
			// msg\n\tat" becomes "X: msg\n\n\tat".
			int pos = b.indexOf("\n");
			b.insert(pos, "\n");
			String value = sw.getBuffer().toString();
			// expand tabs for display.
			value = value.replaceAll("\t", "    ");
			// If the property is missing, the text "null" is shown.
			return "<b><li><font color=red>" + m_props.getProperty("JMSGetContextFailure.txt") + "<p></font></b><pre>" + value + "</pre><p>";
		}
	}

	/**
	 * Sends a real test message to the queue. Lookup, cast and send failures are reported as a
	 * queue failure; context failures are reported by the outer catch.
	 */
	public static String validateQueue(String context, String uri, String queue, String factory) throws Exception {
		Properties m_props = ServletUtils.getProperties();
		String fmt = null;

		QueueConnectionFactory m_queueConnectionFactory = null;
		QueueConnection m_queueConnection = null;
		QueueSession m_queueSession = null;
		Queue m_queue = null;
		QueueSender m_queueSender = null;
		Context m_jndi_context = null;
		TextMessage m_message = null;


		try {
			if (context == null || uri == null) {
				// check the default context
				m_jndi_context = new InitialContext();
			} else {
				// check the passed values for connecting to JNDI (or try and chance it outside of a server environment)
				m_jndi_context = getInitialContext(context, uri);
			}

			try {

				if (queue == null) return "This should never happen.  The compiler made me do it in JMSTestUtilities.validateQueue().";
				m_queueConnectionFactory = (QueueConnectionFactory) m_jndi_context.lookup(factory);
				m_queue = (Queue) m_jndi_context.lookup(queue);

				m_queueConnection = m_queueConnectionFactory.createQueueConnection();
				m_queueSession = m_queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
				m_queueSender = m_queueSession.createSender(m_queue);

				m_message = m_queueSession.createTextMessage();
				m_message.setText(m_props.getProperty("JMSQueueMessage.txt"));
				m_queueSender.send(m_message);
				fmt = m_props.getProperty("JMSQueueValidated.txt", "JMS Queue {0} validated.");
				// The queue name fills {0}, e.g. "JMS Queue jms/Q validated.".
				return "<li><b>" + ServletUtils.formatMessage(fmt, queue) + "</b><p>";
			} catch (Exception qe) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				qe.printStackTrace(pw);
				// add a blank line after the first line of the trace.
				StringBuffer b = sw.getBuffer();
				int pos = b.indexOf("\n");
				b.insert(pos, "\n");
				String value = sw.getBuffer().toString();
				// expand tabs for display.
				value = value.replaceAll("\t", "    ");
				fmt = m_props.getProperty("JMSQueueFailed.txt", "JMS Queue {0} failed validation");
				return "<b><li><font color=red>" + ServletUtils.formatMessage(fmt, queue) + "<p></font></b><pre>" + value + "</pre><p>";
			} finally {
				if (m_queueConnection != null) {
					try {
						m_queueConnection.close();
					} catch (Exception ce) {
					}
				}
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// add a blank line after the first line of the trace.
			StringBuffer b = sw.getBuffer();
			int pos = b.indexOf("\n");
			b.insert(pos, "\n");
			String value = sw.getBuffer().toString();
			// expand tabs for display.
			value = value.replaceAll("\t", "    ");
			return "<b><li><font color=red>" + m_props.getProperty("JMSGetContextFailure.txt") + "<p></font></b><pre>" + value + "</pre><p>";
		}
	}

	/**
	 * Parameter order is factory then topic, the reverse of validateQueue.
	 */
	public static String validateTopic(String context, String uri, String factory, String topic) throws Exception {
		Properties m_props = ServletUtils.getProperties();
		String fmt = null;

		Context m_jndi_context = null;

		try {
			if (context == null || uri == null) {
				// check the default context
				m_jndi_context = new InitialContext();
			} else {
				// check the passed values for connecting to JNDI (or try and chance it outside of a server environment)
				m_jndi_context = getInitialContext(context, uri);
			}
			// Checked before any lookup, so a null topic is never looked up.
			if (topic == null) return "This should never happen.  The compiler made me do it in JMSTestUtilities.validateTopic().";

			TopicConnection m_topicConnection = null;
			try {
				TopicConnectionFactory m_topicConnectionFactory = null;
				TopicSession m_topicSession = null;
				Topic m_topic = null;
				TextMessage outMessage = null;
				TopicPublisher m_topicPublisher = null;

				m_topicConnectionFactory = (TopicConnectionFactory) m_jndi_context.lookup(factory);
				m_topicConnection = m_topicConnectionFactory.createTopicConnection();
				m_topicSession = m_topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

				// retrieve the Topic from the JNDI tree.
				m_topic = (Topic) m_jndi_context.lookup(topic);
				m_topicPublisher = m_topicSession.createPublisher(m_topic);
				outMessage = m_topicSession.createTextMessage();
				outMessage.setText(m_props.getProperty("JMSTopicMessage.txt", "SAS E-mail Marketing Server JMS Topic Test Message."));
				m_topicPublisher.publish(outMessage);
				fmt = m_props.getProperty("JMSTopicValidated.txt", "JMS Topic {0} validated.");
				return "<li><b>" + ServletUtils.formatMessage(fmt, topic) + "</b><p>";
			} catch (Exception te) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				te.printStackTrace(pw);
				// add a blank line after the first line of the trace.
				StringBuffer b = sw.getBuffer();
				int pos = b.indexOf("\n");
				b.insert(pos, "\n");
				String value = sw.getBuffer().toString();
				// expand tabs for display.
				value = value.replaceAll("\t", "    ");
				fmt = m_props.getProperty("JMSTopicFailed.txt", "JMS Topic {0} failed validation.");
				return "<b><li><font color=red>" + ServletUtils.formatMessage(fmt, topic) + "<p></font></b><pre>" + value + "</pre><p>";
			} finally {
				if (m_topicConnection != null) {
					try {
						m_topicConnection.close();
					} catch (Exception ce) {
					}
				}
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// add a blank line after the first line of the trace.
			StringBuffer b = sw.getBuffer();
			int pos = b.indexOf("\n");
			b.insert(pos, "\n");
			String value = sw.getBuffer().toString();
			// expand tabs for display.
			value = value.replaceAll("\t", "    ");
			return "<b><li><font color=red>" + m_props.getProperty("JMSGetContextFailure.txt") + "<p></font></b><pre>" + value + "</pre><p>";
		}
	}

	/**
	 * Hashtable rejects null values, which is why callers use the default constructor when either
	 * value is null.
	 */
	private static InitialContext getInitialContext(String context, String url) throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, context);
		env.put(Context.PROVIDER_URL, url);
		return new InitialContext(env);
	}
}
