/*
 * Shows a modal dialog holding a SettingsTabber for a JavaMailServer, with OK and Cancel buttons
 * and Escape as a cancel key. OK first has the tabber write its values into the server. It then
 * tries to send a test message through JavaMail using a copy of the server's properties. A
 * successful send, or a failed one the user chooses to accept, closes the dialog with okPressed
 * true; Cancel, Escape or declining after a failure leaves it false. Callers show the dialog
 * through post, which blocks and returns that flag.
 */
package com.ralnoro.email.client.config.smtp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.send.JavaMailServer;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.email.send.SendUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SettingsDialog
    extends ClientDialog
    implements ActionListener
{
    private static final long serialVersionUID = 1L;
    // boolean to return whether ok button was pressed
    private boolean okPressed = false;
    // main panel of the dialog
    private SettingsTabber tabber = null;
 	// widgets on main panel
 	private JButton okBtn = null;
    private JButton cancelBtn = null;
    // parent component used to position the dialog
    private Component m_parent = null;
    /**
     * Static, so the localized texts are loaded once when the class is initialized and shared by
     * all instances.
     */
    private static Properties m_props = EmailServerClientUtils.getProperties();
    private JavaMailServer m_javaMailServer = null;

	/**
	 * With no owner, the dialog is centered on screen. The owner constructors instead position it
	 * relative to their parent.
	 */
	public SettingsDialog( JavaMailServer javaMailServer )
	{
	    m_javaMailServer = javaMailServer;
	    setResizable( false );
 		initWindow();
	    EmailServerClientUtils.centerDialog( this );
 	}

	public SettingsDialog( Dialog parent, JavaMailServer javaMailServer)
	{
	    super( parent );
	    m_parent = (Component)parent;
	    m_javaMailServer = javaMailServer;
	    setResizable( false );
		initWindow();
        setLocationRelativeTo( m_parent );
	}

	public SettingsDialog( Frame parent, JavaMailServer javaMailServer)
	{
        super( parent );
	    m_parent = (Component)parent;
	    m_javaMailServer = javaMailServer;
        setResizable( false );

 		initWindow();
        setLocationRelativeTo( m_parent );
	}

	private void initWindow()
	{

 		// control what the user can do
 		// while this dialog is posted
 		setModal( true );

		EmailServerClientUtils.setLookAndFeel(this);
        JPanel buttonPanel = new JPanel();

        // buttons panel at bottom of dialog
 		okBtn = new JButton( EmailServerClientUtils.okString() );
 		cancelBtn = new JButton( EmailServerClientUtils.cancelString() );
        // make the buttons the same size

        Dimension ok_dim = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();
        // Both buttons get the wider preferred size so they render equally wide.
        if ( ok_dim.getWidth() > cancel_dim.getWidth() ) {
            cancelBtn.setPreferredSize( ok_dim );
        } else {
            okBtn.setPreferredSize( cancel_dim );
        }
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add( okBtn );
        buttonPanel.add( cancelBtn );
        okBtn.addActionListener( this );
        cancelBtn.addActionListener( this );

        // create the settings tabber
        tabber = new SettingsTabber(m_javaMailServer);
        // get the dialog's content pane

        Container contentPane = getContentPane();
        contentPane.add( tabber, "Center" );

 		contentPane.add( buttonPanel, "South" );
        setWindowTitle();
 		// resize the dialog
 		setSize( 520,370 );

        // handle keyboard events by listening for them in all components
        addKeyListeners( this, new cKeyHandler() );
        // Enter triggers OK through the default button. The key listeners just above are attached
        // only after every component has been added, so all of them see Escape.
        getRootPane().setDefaultButton(okBtn);
	}

 	private void setWindowTitle()
 	{
 		try {
 			setTitle( m_props.getProperty("SMTP.ServerSettings.txt"));
 		}
 		catch (Exception e)
 		{
 			e.printStackTrace();
 		}
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if ( source==okBtn )
        {
            doOK();
        }
        else
        if ( source==cancelBtn )
        {
            okPressed = false;
            setVisible( false );
            dispose();
    	}
	}
    // cancels and closes the dialog when Escape is pressed
    protected class cKeyHandler extends KeyAdapter
    {

        /**
         Listen to keyPressed events.
        */
        public void keyPressed( KeyEvent e )
        {
            int eKeyCode = e.getKeyCode();
            switch (eKeyCode) {
                case KeyEvent.VK_ESCAPE : {
                    // Escape behaves like Cancel: okPressed is false and the dialog closes.
                    okPressed = false;
                    setVisible( false );
                    dispose();
                }
                break;
            }
        }
    }

    // traverse the entire component tree rooted at container and
    // add the key handler as a key listener to each component

    protected void addKeyListeners( Container container, cKeyHandler keyHandler )
    {
        Component [] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp=0; iComp < nComps; iComp++)
        {
            // recurse into all containers
            aComps[iComp].addKeyListener( keyHandler );
            if ( aComps[iComp] instanceof Container )
            {
                addKeyListeners( (Container)aComps[iComp], keyHandler );
            }
        }
    }

    private void doOK()
    {
    	// Set before the test, so a successful send, or a failed one the user accepts, makes post
    	// return true.
    	okPressed = true;
    	// The tabber writes the edited values into the server before the test, so they stay
    	// applied even if the user then declines.
    	tabber.doOK();
		try
		{
		    // A server that is not a SendServer fails this cast. The exception is caught below
		    // like a send failure and offered through the same Yes/No prompt.
		    SendServer server = (SendServer)m_javaMailServer;
		    // The session gets a clone of the properties, so later changes to the server's set do
		    // not reach this session.
		    Session mailSession = Session.getInstance(
		        (Properties)server.getServerProperties().clone(),
		        server.getAuthenticator());
		    SendUtils.setSessionSMTPDriver(
		        mailSession, true);

		    InternetAddress dest = null;
		    dest = new InternetAddress("test@mail.example");
		    Message msg = new MimeMessage(mailSession);
		    msg.setRecipient(Message.RecipientType.TO, dest);
		    msg.setContent("BES Test Message", "text/plain");

		    Transport.send(msg);

		}
		catch (Exception e)
		{
		    String msg = EmailServerClientUtils.formatMessage("SMTPError.txt", e.getMessage());

		    // Yes / No
            Object [] options = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
            // "No" is the preselected choice. Index 1 is "No"; "Yes" (0) or closing the prompt
            // (-1) falls through and closes the dialog as accepted.
            int n = JOptionPane.showOptionDialog(
                this,
                msg,
                EmailServerClientUtils.errorString(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]);


			if (n == 1) {
			    okPressed = false;
           		return;
			}
		}

	    setVisible( false );
	    dispose();
	}

	/**
	 * Demo entry point. It builds sample SMTP properties and a server, shows the dialog, then
	 * prints every key of p along with the server's userid and password.
	 */
	public static void main(String[] args)
	{
   	    // Main test program

	    Properties p = new Properties();
	    p.setProperty(
            "mail.smtp.host", "mailhost.example");
        p.setProperty(
            "mail.smtp.port", "1234");
        p.setProperty(
            "mail.smtp.auth", "true");
        p.setProperty(
            "mail.smtp.connectiontimeout", "20");
        p.setProperty(
            "mail.smtp.timeout", "40");
        p.setProperty(
            "mail.smtp.from", "demo-user");
        JavaMailServer javaMail = new JavaMailServer(p, "demo-user", "<password>");
	    try
		{
			SettingsDialog cdlg = new SettingsDialog( javaMail );
 			cdlg.setModal( true );
    		cdlg.show();

    		Enumeration enumeration = p.keys();

    		while( enumeration.hasMoreElements() )
    		{
                String key = (String) enumeration.nextElement();
    		    System.out.println( key + " = " + p.getProperty( key ) );
    		}
      		System.out.println(javaMail.getUserid());
      		System.out.println(javaMail.getPassword());
     		System.exit(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    /**
     * Blocks while the modal dialog is shown. okPressed starts false and OK sets it true; Cancel,
     * Escape or a "No" after a failed test set it false.
     */
    public boolean post()
	{
	    // setModal(true) in initWindow is what makes show wait here until OK, Cancel or Escape
	    // disposes the dialog.
	    show();
        return okPressed;
	}
}
