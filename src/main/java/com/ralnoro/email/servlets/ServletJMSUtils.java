package com.ralnoro.email.servlets;

import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ServletJMSUtils
{

	/**
	 * Validates the JMS connection to the specified JMS queue
	 * by connecting to it and closing again.
	 *
	 * @param context
	 * @param uri
	 * @param queue
	 *
	 * @exception java.lang.Exception Thrown on error connecting
	 */
	public static void validateJMSQueue(String context, String uri, String factory, String queue, String user, String password) throws Exception
	{
		InitialContext ctx = getInitialContext(context, uri);
		QueueConnectionFactory qconFactory = (QueueConnectionFactory) ctx.lookup(factory);
		QueueConnection qcon = null;
		if (user != null && user.length() != 0 && password != null && password.length() != 0)
		{
			qcon = qconFactory.createQueueConnection(user, password);
		}
		else
		{
			qcon = qconFactory.createQueueConnection();
		}
		try
		{
			QueueSession qsession = qcon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue q = (Queue) ctx.lookup(queue);
			QueueReceiver qreceiver = qsession.createReceiver(q);

			qreceiver.close();
			qsession.close();
		}
		finally
		{
			try
			{
				qcon.close();
			}
			finally
			{
				ctx.close();
			}
		}
	}

	/**
	 * Validates the JMS connection to the specified JMS topic
	 * by connecting to it and closing again.
	 *
	 * @param context
	 * @param uri
	 * @param topic
	 *
	 * @exception java.lang.Exception Thrown on error connecting
	 */
	public static void validateJMSTopic(String context, String uri, String factory, String topic, String user, String password) throws Exception
	{
		InitialContext ctx = getInitialContext(context, uri);
		TopicConnectionFactory tconFactory = (TopicConnectionFactory) ctx.lookup(factory);
		TopicConnection tcon = null;
		if (user != null && user.length() != 0 && password != null && password.length() != 0)
		{
			tcon = tconFactory.createTopicConnection(user, password);
		}
		else
		{
			tcon = tconFactory.createTopicConnection();
		}
		try
		{
			TopicSession tsession = tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic t = (Topic) ctx.lookup(topic);
			TopicSubscriber subscriber = tsession.createSubscriber(t);
			subscriber.close();
			tsession.close();
		}
		finally
		{
			try
			{
				tcon.close();
			}
			finally
			{
				ctx.close();
			}
		}
	}


	private static InitialContext getInitialContext(String context, String url) throws NamingException
	{
		Hashtable env = new Hashtable();
		env.put(InitialContext.INITIAL_CONTEXT_FACTORY, context);
		env.put(InitialContext.PROVIDER_URL, url);
		return new InitialContext(env);
	}
}
