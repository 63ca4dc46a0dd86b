/*
 * A Swing window that connects to a JMS queue through JNDI and logs each message it receives. The
 * form fields supply the JNDI factory class, provider URL, queue name, connection factory name and
 * optional credentials. Connect starts a ConnectThread that builds the context, creates the
 * connection, session and receiver, and registers this frame as the message listener, after which
 * onMessage appends to the log. Disconnect closes those objects and clears the references. Whether
 * qreceiver is null decides which of the two buttons is enabled, and setBusy greys out the whole
 * window while a connect or disconnect runs.
 */
package com.ralnoro.email.jms;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class QueueMonitor extends ClientFrame implements ActionListener, Serializable, MessageListener {
    
    private static final long serialVersionUID = 1L;
    
    JPanel m_panel;
    JLabel m_context_label = null;
    JLabel m_uri_label = null;
    JLabel m_q_label = null;
    JLabel m_factory_label = null;
    JLabel m_user_label = null;
    JLabel m_password_label = null;
    
    JTextField m_context = null;
    JTextField m_uri = null;
    JTextField m_q = null;
    JTextField m_factory = null;
    JTextField m_user = null;
    JPasswordField m_password = null;
    JScrollPane m_scroll_pane = null;
    JButton m_connect_button = null;
    JButton m_disconnect_button = null;
    JTextArea m_log = null;
    JFrame m_frame = this;
    /**
     * Loaded during field initialisation, before the constructor runs initWindow, so every label,
     * button and title text below can be read from it.
     */
    Properties m_props = JMSUtils.getProperties();
    
    /**
     * Messages received since the log was last cleared; onMessage wraps it at 10.
     */
    int m_count = 0;
    
    /**
     * Defaults placed in the form by initWindow; the setters below can replace them before Connect
     * is pressed.
     */
    public static final String JMS_SERVER     = "t3://localhost:7001";
    public static final String JNDI_FACTORY   = "weblogic.jndi.WLInitialContextFactory";
    public static final String JMS_FACTORY    = "BulkEmailConnectionFactory";
    public static final String QUEUE          = "BulkEmailResponseQueue";

    /**
     * Created by initConnection and cleared on disconnect; of these, qreceiver alone drives
     * setButtonStates.
     */
    private QueueConnectionFactory qconFactory;
    private QueueConnection qcon;
    private QueueSession qsession;
    private QueueReceiver qreceiver;
    private Queue queue;

    
    public QueueMonitor() {
        initWindow();
    }
    
    private void initWindow() {
        GridBagConstraints c = new GridBagConstraints();

        m_panel = new JPanel();
        m_panel.setLayout(new GridBagLayout());
                
        // Captions come from the JMS property bundle by key, so a missing key leaves that label
        // without text.
        m_context_label = new JLabel(m_props.getProperty("JNDIContext.txt"));
        m_uri_label = new JLabel(m_props.getProperty("JMSUri.txt"));
        m_q_label = new JLabel(m_props.getProperty("JMSQueue.txt"));
        m_factory_label = new JLabel(m_props.getProperty("JMSFactory.txt"));
        m_user_label = new JLabel(m_props.getProperty("JMSUserid.txt"));
        m_password_label = new JLabel(m_props.getProperty("JMSPassword.txt"));
        
        m_context = new JTextField();
        m_uri = new JTextField();
        m_q = new JTextField();
        m_factory = new JTextField();
        m_user = new JTextField();
        m_password = new JPasswordField();
        
        // The user and password fields start empty, so by default initConnection connects without
        // credentials.
        m_context.setText(JNDI_FACTORY);
        m_uri.setText(JMS_SERVER);
        m_factory.setText(JMS_FACTORY);
        m_q.setText(QUEUE);
        
        m_connect_button = new JButton(m_props.getProperty("Connect.txt"));
        m_disconnect_button = new JButton(m_props.getProperty("Disconnect.txt"));
        m_connect_button.addActionListener(this);
        m_disconnect_button.addActionListener(this);        
        
        ImageIcon ic;
        try {
           // A missing or unreadable icon is ignored and the frame keeps its default icon.
           ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FindInFiles.gif"));
           setIconImage(ic.getImage());
        } catch( Exception e ) {}
        
        m_log = new JTextArea();
        m_log.setEditable(false);
        m_scroll_pane = new JScrollPane(m_log);

        int row = 0;
        int sideBorder = 10;
        int topBottomBorder = 10;

        // Each row puts a label in column 0 with weightx 1 and its field in column 1 with weightx
        // 10, so extra width goes mostly to the fields.
        c.weightx  = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        // Only the first row gets the top border; later rows use a zero top inset.
        c.insets = new Insets (topBottomBorder,sideBorder,0,0);
        m_panel.add(m_context_label, c);

        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        // The 5-pixel left inset separates the field from its label; the right inset matches the
        // window's side border.
        c.insets=new Insets (topBottomBorder,5,0,sideBorder);
        m_panel.add(m_context, c);

        ++row;
        c.weightx  = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets=new Insets (0,sideBorder,0,0);
        m_panel.add(m_uri_label, c);

        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets=new Insets (0,5,0,sideBorder);
        m_panel.add(m_uri, c);

        ++row;
        c.weightx  = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets=new Insets (0,sideBorder,0,0);
        m_panel.add(m_q_label, c);

        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets=new Insets (0,5,0,sideBorder);
        m_panel.add(m_q, c);
        
        ++row;
        c.weightx  = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets=new Insets (0,sideBorder,0,0);
        m_panel.add(m_factory_label, c);

        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets=new Insets (0,5,0,sideBorder);
        m_panel.add(m_factory, c);
        
        ++row;
        c.weightx  = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets=new Insets (0,sideBorder,0,0);
        m_panel.add(m_user_label, c);

        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets=new Insets (0,5,0,sideBorder);
        m_panel.add(m_user, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets = new Insets (0,sideBorder,0,0);
        m_panel.add(m_password_label, c);

        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.insets = new Insets (0,5,0,sideBorder);
        m_panel.add(m_password, c);        

        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        // fill NONE keeps both buttons at their preferred size instead of stretching them across
        // their cells.
        c.fill = GridBagConstraints.NONE;

        c.insets = new Insets (0,sideBorder,0,0);
        m_panel.add(m_connect_button, c);
                
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;

        c.insets = new Insets (0,0,0,0);
        m_panel.add(m_disconnect_button, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        // The log spans both columns, and its weighty of 20 against 1 for every other row gives it
        // most of the extra height.
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 20.0;
        c.fill = GridBagConstraints.BOTH;

        c.insets = new Insets (0,sideBorder,topBottomBorder,sideBorder);
        m_panel.add(m_scroll_pane, c);

        
        // Closing the window hides and disposes this frame before EmailServerClientUtils.exitCheck
        // runs.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                m_frame.setVisible(false);
                m_frame.dispose();
                EmailServerClientUtils.exitCheck();
            }
        });
        
        Container contentPane=getContentPane();
        contentPane.add(m_panel);

        setWindowTitle();
        setSize(640,600);
        setLocationRelativeTo(null);
        
        EmailServerClientUtils.setLookAndFeel(this);
        // Nothing is connected yet, so this enables Connect and disables Disconnect.
        setButtonStates();
    }

    public static void main(String[] args) { 
        QueueMonitor window = new QueueMonitor();
        window.setVisible(true);
    }

    /**
     * setBusy(true) disables every component first; the connect branch returns without undoing it
     * because ConnectThread calls setBusy(false) once the connection attempt ends.
     */
    public void actionPerformed(ActionEvent e) {
        setBusy(true);
        if( e.getSource() == m_connect_button ) {
            m_connect_button.setEnabled(false);
            ConnectThread t = new ConnectThread();
            t.start();
            return;
        }
        if( e.getSource() == m_disconnect_button ) {
            try {
                // Closed in reverse order of creation; if any close throws, the references stay
                // set, so after setBusy(false) the Disconnect button remains enabled.
                qreceiver.close();
                qsession.close();
                qcon.close();
                
                qconFactory = null;
                qcon = null;
                qsession = null;
                qreceiver = null;
                queue = null;                

                setButtonStates();
                
            } catch( Exception ee ) { ee.printStackTrace(); }
        }
        
        // Re-enables all components, then setButtonStates settles which of the two buttons is
        // usable.
        setBusy(false);
    }

    /**
     * Runs on ConnectThread. Looks up the connection factory by name, opens a connection, then
     * creates a non-transacted auto-acknowledge session and a receiver on the queue looked up by
     * queueName.
     */
    private void initConnection(Context ctx, String queueName, String factory) throws NamingException, JMSException {
        qconFactory = (QueueConnectionFactory) ctx.lookup(factory);
        String user = m_user.getText();
        String password = null;
        if(m_password.getPassword() != null) {
            password = new String(m_password.getPassword());
        }
        // Credentials are passed only when both user and password are non-empty; a user with a
        // blank password goes through the no-argument call.
        if( user != null && user.length() != 0 && password != null && password.length() != 0 ) {
            qcon = qconFactory.createQueueConnection(user,password);
        } else {
            qcon = qconFactory.createQueueConnection();
        }
        try {
            qsession = qcon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            queue = (Queue) ctx.lookup(queueName);
            qreceiver = qsession.createReceiver(queue);
        } catch( NamingException | JMSException e ) {
            try { qcon.close(); } catch( JMSException ce ) { ce.printStackTrace(); }
            qcon = null;
            qsession = null;
            queue = null;
            throw e;
        }
        // The listener is registered before start because delivery to the receiver begins once the
        // connection is started.
        qreceiver.setMessageListener(this);
        qcon.start();
    }

   
    /**
     * Called by the JMS provider for each received message. Text messages are appended through the
     * JMSTextEvent pattern; an object message holding a Vector gets one block per record with its
     * event type, the local time of logging and a listing of its properties. Any other message
     * type, such as a bare Message, is counted but logs nothing.
     */
    public void onMessage(Message message) { 
       m_count++;
       // The count rises before the check, so the 10th message clears the log and is then
       // appended; messages 11 to 19 accumulate and the 20th clears again, keeping at most 10
       // messages visible.
       if( m_count == 10 ) {
           m_log.setText("");
           m_count = 0;
       }
       if( message instanceof TextMessage ) {
           TextMessage tm = (TextMessage)message;
           try {
               m_log.append(JMSUtils.formatMessage("JMSTextEvent.txt", tm.getText()));
           } catch( Exception e ) { e.printStackTrace(); }
       } else if( message instanceof ObjectMessage ) {
           try { 
              ObjectMessage om = (ObjectMessage)message;
              Object o = om.getObject();
              // An object that is not a Vector is ignored.
              if( o instanceof Vector ) {
                 Vector v = (Vector) o;
                 m_log.append(m_props.getProperty("JMSEventVectorMsg.txt"));
                    for( int i = 0; i < v.size(); i++ ) {
                       // Each element must be a BulkEmailResponseRecord; any other element throws
                       // ClassCastException, which the outer catch prints, skipping the rest of
                       // the Vector.
                       BulkEmailResponseRecord r = (BulkEmailResponseRecord)v.get(i);
                       m_log.append(JMSUtils.formatMessage("JMSEventType.txt", r.getEvent().toUpperCase()));
                       // The timestamp is this monitor's clock at the time of logging, not a time
                       // carried in the record.
                       java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
                       m_log.append(JMSUtils.formatMessage("JMSEventTime.txt", ts.toString()));
                       m_log.append(m_props.getProperty("JMSEventProperties.txt"));
                       StringWriter swriter = new StringWriter();
                       PrintWriter w = new PrintWriter(swriter);
                       // Properties.list writes a header line and then one key=value line per
                       // entry, shortening long values.
                       r.getProperties().list(w);
                       w.close();
                       m_log.append(swriter.getBuffer().toString());
                       m_log.append("\n");
                    }
              }                 
           } catch( Exception e ) { e.printStackTrace(); }
       }
    }

    /**
     * Unlike JMSUtils.getInitialContext, this always builds an explicit environment, with the
     * factory class taken from the JNDI context field, even when a field is empty.
     */
    protected InitialContext getInitialContext(String url) throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, m_context.getText());
        env.put(Context.PROVIDER_URL,url);
        return new InitialContext(env);
    }
    
    /**
     * While busy, shows the wait cursor and disables every component in the frame; when clearing,
     * everything is re-enabled and setButtonStates then disables whichever of Connect or
     * Disconnect does not apply.
     */
    public void setBusy(boolean busy) {
        Cursor c = null;
        if( busy ) {
            c = new Cursor(Frame.WAIT_CURSOR);
        } else {
            c = new Cursor(Frame.DEFAULT_CURSOR);
        }
        propogateCursor(this,c);
        propogateEnabled(this,!busy);
        if( !busy ) setButtonStates();
    }
    
    /**
     * Walks the component tree depth-first from the given container, setting the cursor on every
     * descendant.
     */
    private void propogateCursor(Container object, Cursor c) {
        Component [] children = object.getComponents();
        if( children == null ) return;
        for( int i = 0; i < children.length; i++ ) {
            children[i].setCursor(c);
            if( children[i] instanceof Container ) { propogateCursor((Container)children[i], c); }
        }
    }   
    
    /**
     * Same depth-first walk as propogateCursor, so text fields, labels and buttons are all enabled
     * or disabled together.
     */
    private void propogateEnabled(Container object, boolean enabled) {
        Component [] children = object.getComponents();
        if( children == null ) return;
        for( int i = 0; i < children.length; i++ ) {
            children[i].setEnabled(enabled);
            if( children[i] instanceof Container ) { propogateEnabled((Container)children[i], enabled); }
        }        
    }
    
    private void setWindowTitle() {
        setTitle(m_props.getProperty("JMSQueueMonitor.txt"));
    }
    
    /**
     * qreceiver is non-null once initConnection has created a receiver and is nulled on
     * disconnect, so Disconnect is offered exactly then.
     */
    protected void setButtonStates() {
        if (qreceiver == null) {
            m_disconnect_button.setEnabled(false);
            m_connect_button.setEnabled(true);
        } else {
            m_disconnect_button.setEnabled(true);
            m_connect_button.setEnabled(false);
        }        
    }
    
    /**
     * Runs the naming lookups and connection set-up off the event dispatch thread so the window
     * keeps repainting; any failure is shown in an exception dialog parented to the Connect
     * button's frame.
     */
    private class ConnectThread extends Thread {
        public void run() {
            try {
                InitialContext ic = getInitialContext(m_uri.getText());
                initConnection(ic,m_q.getText(),m_factory.getText());
            } catch( Exception ee ) {
                Frame f = EmailServerClientUtils.getParentFrame(m_connect_button);
                EmailServerClientUtils.postExceptionDialog(f, ee);
            }
            // Both run whether or not the connection succeeded, leaving Disconnect enabled only if
            // a receiver was created.
            setButtonStates();
            setBusy(false);
        }
    }

    /**
     * These setters prefill the form; a null argument leaves the current text, including the
     * defaults, unchanged.
     */
    public void setContext(String v) {
        if( v != null ) m_context.setText(v);
    }

    public void setUri(String v) {
        if( v != null ) m_uri.setText(v);
    }

    public void setQueue(String v) {
        if( v != null ) m_q.setText(v);
    }

    public void setUser(String v) {
        if( v != null ) m_user.setText(v);
    }

    public void setFactory(String v) {
        if( v != null ) m_factory.setText(v);
    }

    public void setPassword(String v) {
        if( v != null ) m_password.setText(v);
    }


}
