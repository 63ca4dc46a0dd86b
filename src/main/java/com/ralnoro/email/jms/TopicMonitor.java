package com.ralnoro.email.jms;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** 
 * This utility provides a method to monitor the contents of
 * a JMS Topic.  It's capable of registering to any configured
 * JNDI context and consuming message from a specified factory/topic.
 */
public class TopicMonitor extends QueueMonitor
{
	private static final long serialVersionUID = 1L;
	/** Factory to make the topic connection */
    private TopicConnectionFactory tconFactory;
    /** Topic connection */
    private TopicConnection tcon = null;
    /** Session used to uniquely deal with the topic subscription */
    private TopicSession tsession = null;
    /** Subscriber to the topic */
    private TopicSubscriber subscriber = null;
    /** The topic attached to */
    private Topic topic = null;

    /**
     * Public Constructor
     */
    public TopicMonitor()
    {
        super();
        // Runs after the QueueMonitor constructor has built the widgets and m_props, replacing its
        // queue wording with topic wording.
        setTitle(m_props.getProperty("JMSTopicMonitor.txt"));
        m_q_label.setText(m_props.getProperty("JMSTopic.txt"));
        // Prefilled default topic name; the user can edit it before connecting.
        m_q.setText("BulkEmailResponseTopic");
    }

    /** 
     * Main Method
     */
    static public void main(String[] args)
    {
        TopicMonitor window = new TopicMonitor();
        window.setVisible(true);
    }

    /**
     * Process actionEvents from buttons
     * @param e
     */
    public void actionPerformed(ActionEvent e)
    {
        // The connect branch returns without clearing busy; ConnectThread resets busy and the
        // button states when it finishes.
        setBusy(true);
        if (e.getSource() == m_connect_button)
        {
            // Disabled before the thread starts so a second click cannot start a second connection
            // attempt.
            m_connect_button.setEnabled(false);
            ConnectThread t = new ConnectThread();
            t.start();
            return;
        }
        else if (e.getSource() == m_disconnect_button)
        {
            try
            {
                // Closed subscriber first, then session, then connection. If any close throws, the
                // fields stay set, so setButtonStates keeps Disconnect enabled.
                subscriber.close();
                tsession.close();
                tcon.close();
                tconFactory = null;
                tcon = null;
                tsession = null;
                subscriber = null;
                topic = null;
            } catch (Exception ce)
            {
                ce.printStackTrace();
            }
        }
        // Set the button states
        setButtonStates();
        setBusy(false);
    }

    /**
     * Connection thread that initializes the context
     */
    private class ConnectThread extends Thread
    {
        /**
         * Process the connection thread
         */
        public void run()
        {
            try
            {
                // Runs off the event thread so the JNDI lookup and connect do not freeze the
                // window.
                InitialContext ic = getInitialContext(m_uri.getText());
                initConnection(ic, m_q.getText(), m_factory.getText());
            } 
            catch (Exception ee)
            {
            	// A failure before the subscriber is created leaves it null, so setButtonStates
            	// below re-enables Connect.
            	Frame f=EmailServerClientUtils.getParentFrame(m_connect_button);
            	EmailServerClientUtils.postExceptionDialog(f,ee);
            }
            // Set the button states
            setButtonStates();
            setBusy(false);
        }
    }

    /**
     * Initialize the connection
     */
    private void initConnection(Context ctx, String topicName,
            String factory)
    throws NamingException, JMSException
    {
        tconFactory = (TopicConnectionFactory) ctx.lookup(factory);
        String user=m_user.getText();
        String password=null;
        if (m_password.getPassword() != null)
        	password=new String(m_password.getPassword());
        // Credentials are used only when both user and password are non-empty; otherwise the
        // factory's default connection is made.
        if (user != null && user.length() != 0 && password != null && password.length() != 0)
        	tcon=tconFactory.createTopicConnection(user,password);
        else
        	tcon = tconFactory.createTopicConnection();
        // Non-transacted, auto-acknowledge: a message counts as received once the listener
        // returns.
        try
        {
            tsession = tcon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            topic = (Topic) ctx.lookup(topicName);
            subscriber = tsession.createSubscriber(topic);
        }
        catch (NamingException ne)
        {
            closeFailedConnection();
            throw ne;
        }
        catch (JMSException je)
        {
            closeFailedConnection();
            throw je;
        }
        // The listener is attached before start() so no message is delivered without it; start()
        // begins delivery.
        subscriber.setMessageListener(this);
        tcon.start();
    }

    /**
     * Close a connection whose session or subscriber could not be set up.
     */
    private void closeFailedConnection()
    {
        try
        {
            tcon.close();
        } catch (JMSException ce)
        {
            ce.printStackTrace();
        }
        tcon = null;
        tsession = null;
        topic = null;
    }

    /**
     * Set the state of the action buttons based on connection status.
     */
    protected void setButtonStates()
    {
        // Whether the subscriber is null is the only connection state the buttons follow.
        if (subscriber == null)
        {
            m_disconnect_button.setEnabled(false);
            m_connect_button.setEnabled(true);
        } 
        else
        {
            m_disconnect_button.setEnabled(true);
            m_connect_button.setEnabled(false);
        }
    }
    /** 
     * Set the topic
     */
    public void setTopic(String v)
    {
    	// The topic name lives in the same field QueueMonitor uses for its queue.
    	setQueue(v);
    }
}
