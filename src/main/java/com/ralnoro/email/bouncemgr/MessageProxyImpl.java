/*
 * Wraps a remote bounce message as a local proxy. The constructor copies the header fields, id and
 * type once, so those getters answer from the copies without a remote call. getContent and delete
 * are forwarded to the remote message on every call. A RemoteException from any getter during
 * construction aborts the constructor.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.rmi.BulkEmailBounceMessage;
import com.ralnoro.email.rmi.BulkEmailBounceMessageProxy;

import java.rmi.RemoteException;
import java.util.Date;

public class MessageProxyImpl implements BulkEmailBounceMessageProxy {
    private static final long serialVersionUID = 1L;

	/**
	 * The constructor replaces each of these defaults, so a null returned by the remote message is
	 * stored as null.
	 */
	String m_recipient = "";
    String m_from = "";
    String m_id = "";
    String m_reply_to = "";
    String m_subject = "";
    Date m_sentdate = new Date();
    Date m_received_date = new Date();
    String m_type = "";
    BulkEmailBounceMessage m_remote_msg = null;
    
    public MessageProxyImpl(BulkEmailBounceMessage msg)
    throws RemoteException {
        m_remote_msg = msg;
        m_recipient = msg.getRecipient();
        m_from      = msg.getFrom();
        m_id        = msg.getId();
        m_reply_to  = msg.getReplyTo();
        m_subject   = msg.getSubject();
        m_sentdate  = msg.getSentDate();
        m_received_date = msg.getReceivedDate();
        m_type      = msg.getType();
    }
    
    /**
     * Not cached: each call fetches the body from the remote message.
     */
    public String getContent() throws RemoteException {
        return(m_remote_msg.getContent());
    }

    public String getSubject() throws RemoteException {
        return(m_subject);
    }

    public String getFrom() throws RemoteException {
        return(m_from);
    }

    public String getRecipient() throws RemoteException {
        return(m_recipient);
    }

    public String getReplyTo() throws RemoteException {
        return(m_reply_to);
    }
    
    public Date   getSentDate() throws RemoteException {
        return(m_sentdate);
    }

    public Date   getReceivedDate() throws RemoteException {
        return(m_received_date);
    }

    public String getType() throws RemoteException {
        return(m_type);
    }

    public String getId()  throws RemoteException {
        return(m_id);
    }

    /**
     * Changes only the local copy; nothing is sent to the remote message.
     */
    public void   setType(String type) throws RemoteException {
        m_type = type;
    }

    public void delete() throws RemoteException {
        m_remote_msg.delete(); 
    }

}
