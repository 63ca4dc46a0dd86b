package com.ralnoro.email.servlets;

import com.ralnoro.email.jms.QueueResponseChannel;
import com.ralnoro.email.jms.TopicResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;

import java.rmi.RemoteException;
import java.util.Vector;

public class ResponseMultiplexer implements BulkEmailResponseChannel
{
	private JDBCResponseChannel	m_table_channel = null;
	private QueueResponseChannel m_jms_queue_channel = null;
	private TopicResponseChannel m_jms_topic_channel = null;
	private XMLTestResponseChannel m_xml_channel = null;

	public ResponseMultiplexer()
	{
		m_table_channel = new JDBCResponseChannel(false);

		try
		{
			m_jms_queue_channel = new QueueResponseChannel(false);
			m_jms_topic_channel = new TopicResponseChannel(false);
		}
		catch (NoClassDefFoundError e) { /* ignore JMS errors */ }

		// Hook up the XML tracking channel if a temp file is configured
		if (XMLTestResponseChannel.m_temp_file!=null)
		{
			m_xml_channel = new XMLTestResponseChannel();
		}
	}

	public void postResponseRecord(BulkEmailResponseRecord r)
	{
		m_table_channel.postResponseRecord(r);
		if (m_jms_queue_channel != null)
		{
			m_jms_queue_channel.postResponseRecord(r);
		}
		if (m_jms_topic_channel != null)
		{
			m_jms_topic_channel.postResponseRecord(r);
		}
		if (m_xml_channel!=null)
		{
			m_xml_channel.postResponseRecord(r);
		}
	}

	public void flush()
	{
		m_table_channel.flush();

		if (m_jms_queue_channel != null)
		{
			m_jms_queue_channel.flush();
		}
		if (m_jms_topic_channel != null)
		{
			m_jms_topic_channel.flush();
		}
		if (m_xml_channel!=null)
		{
			m_xml_channel.flush();
		}
	}

	public void setDebug(boolean d)
	{
		m_table_channel.setDebug(d);
		if (m_jms_queue_channel != null)
		{
			m_jms_queue_channel.setDebug(d);
		}
		if (m_jms_topic_channel != null)
		{
			m_jms_topic_channel.setDebug(d);
		}
	}

	/**
	 * This method is used to test the status of the response queues
	 * and may be used by users with non-standard implementations
	 * of the framework in order to check their operation.
	 *
	 * @return An array of the non-empty channel Vectors
	 */
	public Vector[] getOpenChannels()
	{
		// return the channels
		Vector all_channels = new Vector();
		copyVector(m_table_channel.getOpenChannels(), all_channels);
		if (m_jms_queue_channel != null)
		{
			copyVector(m_jms_queue_channel.getOpenChannels(), all_channels);
		}
		if (m_jms_topic_channel != null)
		{
			copyVector(m_jms_topic_channel.getOpenChannels(), all_channels);
		}

		Vector[] bigV = new Vector[all_channels.size()];
		for (int i = 0; i < all_channels.size(); i++)
		{
			bigV[i] = (Vector) all_channels.get(i);
		}

		return bigV;
	}

	private void copyVector(Vector[] in, Vector out)
	{
		for (int i = 0; i < in.length; i++)
		{
			if (in[i].size() > 0)
			{
				out.add(in[i]);
			}
		}
	}

	public void close() throws RemoteException
	{
		if (m_jms_queue_channel != null)
		{
			m_jms_queue_channel.close();
		}
		if (m_jms_topic_channel != null)
		{
			m_jms_topic_channel.close();
		}
		//
		// Close the table channel LAST
		//
		m_table_channel.close();

	}
}
