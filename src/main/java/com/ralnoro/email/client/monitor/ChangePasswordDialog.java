/*
 * A modal dialog that shows the connected user's name, reads the old password and the new password
 * twice, and asks the server to change it. The constructor stores the parent and the server, then
 * initWindow asks the server for the user name, lays out the labels and password fields in a grid,
 * sizes the two buttons alike, and wires the button and key listeners. OK runs doOK, which checks
 * that the two new entries match before it calls the server. Cancel and Escape hide and dispose
 * the dialog. Because the dialog is modal, post returns only after the dialog closes.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * <code>ChangePasswordDialog</code> is a modal dialog used for
 * changing the password of the connected user.
 */
public class ChangePasswordDialog extends JDialog implements ActionListener {

    /**
     * Generated Serial ID
     */
    private static final long serialVersionUID = 1L;

    /** 
     * Parent component 
     */
    protected Component m_parent;


    /**
     * Created in initWindow; actionPerformed tells the two buttons apart by comparing the event
     * source with these references.
     */
    protected JButton   okBtn = null;
    protected JButton   cancelBtn = null;

    protected JLabel    changePasswordLabel = null;
    protected JLabel    iconLabel = new JLabel();

    protected JLabel 	useridLabel = null;
    protected JLabel 	useridValue = null;
    protected JLabel	oldPasswordLabel = null;
    protected JPasswordField oldPasswordEntry = null;
    protected JLabel	newPasswordLabel = null;
    protected JPasswordField newPasswordEntry = null;
    protected JLabel	newPasswordConfirmLabel = null;
    protected JPasswordField newPasswordConfirmEntry = null;

    // Server reference
    private BulkEmailServer m_server = null;

    /**
     * Supplies every caption, title and message by key; a key that is absent gives null text
     * rather than an error.
     */
    protected Properties m_props = EmailServerClientUtils.getProperties();

    /**
     * Stays empty when the server lookup in initWindow fails, so the user row then shows a blank
     * value.
     */
    private String userid = "";

    /**
     * Constructs a new <code>ChangePasswordDialog</code>.
     *
     * @param parent JFrame parent component. 
     * @param server BulkEmailServer server reference.
     */
    public ChangePasswordDialog( JFrame parent, BulkEmailServer server ) {
        // Both fields must be set before initWindow runs, because it reads m_server for the user
        // name and m_parent to place the window.
        super(parent);
        this.m_parent = parent;
        this.m_server = server;
        setResizable(false);
        // Modal, so show in post blocks the caller until the dialog is hidden.
        setModal(true);
        initWindow();
    }


    /**
     * This method initializes the window.
     */
    private void initWindow() {

    	// Any failure here, including a null server reference, is swallowed so that the dialog
    	// still opens.
    	try {
    		userid = m_server.getConnectionInfo().getClientUser();
    	} catch (Exception e) {
    		// Do nothing
    	}
    	
        GridBagConstraints c = new GridBagConstraints();

        // The button panel is nested inside offsetPanel, which gives the buttons an extra inset
        // from the dialog's right edge.
        JPanel buttonPanel = new JPanel();
        JPanel offsetPanel = new JPanel();  
        JPanel mainPanel = null;

        okBtn = new JButton( m_props.getProperty("OK.txt") );
        cancelBtn = new JButton( m_props.getProperty("Cancel.txt") );

        changePasswordLabel = new JLabel( m_props.getProperty("ChangePwDir.txt") );
        
        try {
            ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/LockClosed.gif"));
        	iconLabel.setIcon( ic );
        } catch (Exception e) {
        }
        
        useridLabel = new JLabel( m_props.getProperty("UserDialog.User.txt") );
        oldPasswordLabel = new JLabel( m_props.getProperty("OldPassword.txt") );
        newPasswordLabel = new JLabel( m_props.getProperty("NewPassword.txt") );
        newPasswordConfirmLabel = new JLabel( m_props.getProperty("UserDialog.Confirm.txt") );
    
        useridValue = new JLabel( userid );
        oldPasswordEntry = new JPasswordField();
        newPasswordEntry = new JPasswordField();
        newPasswordConfirmEntry = new JPasswordField();
                
        mainPanel = new JPanel();
        mainPanel.setLayout( new GridBagLayout() );

        // Row counter for the grid: 0 is the heading, then 1 user, 2 old password, 3 new password
        // and 4 confirmation.
        int row = 0;
        int sideMargins = 15;
        
        c.weightx = 0.3;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        // The icon takes column 0 across all five rows, 0 to 4, so it sits beside the whole form.
        c.gridheight = 5;
        c.anchor = GridBagConstraints.CENTER;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 10, 5, 0);
        mainPanel.add( iconLabel, c );

        // The heading spans columns 1 and 2 on row 0. Each later row puts a label in column 1 and
        // its value in column 2.
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, sideMargins, 0, 0);
        mainPanel.add( changePasswordLabel, c );

        row++;
        
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, sideMargins, 0, 0);
        mainPanel.add( useridLabel, c );
        
        // A weight of 10 against 1 for the labels gives the value column most of any spare width.
        c.weightx = 10.0;
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, sideMargins);
        mainPanel.add( useridValue, c );
        
        row++;

        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, sideMargins, 0, 0);
        mainPanel.add( oldPasswordLabel, c );
        
        c.weightx = 10.0;
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Password fields keep a right margin twice that of the user value: 30 pixels against 15.
        c.insets = new Insets(5, 0, 0, sideMargins*2);
        mainPanel.add( oldPasswordEntry, c );
        
        row++;

        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, sideMargins, 0, 0);
        mainPanel.add( newPasswordLabel, c );
        
        c.weightx = 10.0;
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, sideMargins*2);
        mainPanel.add( newPasswordEntry, c );

        row++;

        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, sideMargins, 0, 0);
        mainPanel.add( newPasswordConfirmLabel, c );
        
        c.weightx = 10.0;
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, sideMargins*2);
        mainPanel.add( newPasswordConfirmEntry, c );
        
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, sideMargins, 5, sideMargins);
    	
    	/////////////////////////////////////////////////////////
        // Initialize the button panel
        /////////////////////////////////////////////////////////
        
        c = new GridBagConstraints();
        offsetPanel.setLayout( new GridBagLayout() );

        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 0, 0, 20);
        // The button panel fills row 0 of offsetPanel with a 20-pixel right inset, which keeps the
        // right-aligned buttons off the dialog edge.
        offsetPanel.add( buttonPanel, c );
        
        // Give both buttons the size of the wider one
        Dimension ok_dim = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();
        
        // Example: if OK prefers a width of 60 and Cancel a width of 75, OK takes Cancel's whole
        // preferred size, height included, so both buttons are 75 wide. On equal widths OK also
        // takes Cancel's size.
        if (ok_dim.getWidth() > cancel_dim.getWidth()) {
        	cancelBtn.setPreferredSize(ok_dim);
        } else {
        	okBtn.setPreferredSize(cancel_dim);
        }
                
        buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
        buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);
        
        // Register actions for window buttons
        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);
        
        // Assemble frame
        Container contentPane = getContentPane();
        // The main grid fills the centre and the buttons sit along the bottom of the dialog's
        // default border layout.
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(offsetPanel, BorderLayout.SOUTH);

        // Set window display characteristics
        setWindowTitle( m_props.getProperty("ChangePassword.txt") );
        // Fixed at 450 by 250. Since resizing is off, the grid weights only share space within
        // this size.
        setSize( 450, 250 );
        setLocationRelativeTo(m_parent);
        // Must run after every component has been added, because addKeyListeners walks the
        // component tree as it stands now. Components added later would not react to Escape.
        addKeyListeners(this, new cKeyHandler());
        // Enter fires OK through the root pane's default button, while Escape is handled by
        // cKeyHandler.
        this.getRootPane().setDefaultButton(okBtn);
    }

    /**
     * Sets the title of the window.
     *
     * @param title String new title.
     */
    private void setWindowTitle(String title) {
        setTitle(title);
    }

    /**
     * Does nothing.
     *
     * @param msg String new message.
     */
    public void setWindowMessage(String msg) {
    }

    /**
     * Handles events from ok and cancel buttons.
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();

        if (source == okBtn) {
            // doOK closes the dialog only on success, so a mismatch or a server error leaves it
            // open for correction.
            doOK();
        } else if (source == cancelBtn) {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Key handler that closes the dialog when Escape is pressed.
     * @exclude
     */
    protected class cKeyHandler extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {

            int eKeyCode = e.getKeyCode();

            switch (eKeyCode) {

            // Only Escape is handled; every other key is ignored by this handler.
            case KeyEvent.VK_ESCAPE:    //27
                setVisible(false);
                dispose();
                break;
            }
        }
    }

    /**
     * This registers key listeners for a container.
     * @param container Container
     * @param keyHandler cKeyHandler
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {

        // Recurses depth first. Each component gets the same shared handler, and any component
        // that is itself a Container, as every Swing component is, has its children registered as
        // well.
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp = 0; iComp < nComps; iComp++) {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container) {
                addKeyListeners((Container)aComps[iComp], keyHandler);
            }
        }
    }

    /**
     * This method changes the password on the server with the values
     * entered by the user and closes the window.
     */
    private void doOK() {

    	// getPassword returns char arrays; each one becomes a String so the values can be compared
    	// and passed to the server.
    	String oldPw = new String( oldPasswordEntry.getPassword() );
    	String newPw = new String( newPasswordEntry.getPassword() );
    	String confirmPw = new String( newPasswordConfirmEntry.getPassword() );
    	
    	// The comparison is exact and case-sensitive. Two empty new entries match and go on to the
    	// server. The old password is not checked here.
    	if (newPw.equals(confirmPw) == false) {
    		JOptionPane.showMessageDialog(this, 
    				m_props.getProperty("UserDialog.PassNoMatch.txt"),
    				m_props.getProperty("Error.txt"),
    				JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	
    	try {
    		
    		// Any exception from this call is shown by postExceptionDialog, and the dialog stays
    		// open with its entries intact.
    		m_server.changePassword(oldPw, newPw);
            	
            // Close and post the message
            setVisible(false);
            // The dialog is disposed before the success message, which still names it as the
            // parent component.
            dispose();
            
            JOptionPane.showMessageDialog(this, 
    				m_props.getProperty("PasswordChanged.txt"),
    				m_props.getProperty("Success.txt"),
    				JOptionPane.INFORMATION_MESSAGE);
            
    	} catch (Exception e) {
    		EmailServerClientUtils.postExceptionDialog(this, e);
    	}
    }

    /**
     * Shows the dialog.
     * @return boolean always <code>true</code>
     */
    public boolean post() {
        // The result is always true, whether the password was changed, the change failed, or the
        // dialog was cancelled.
        boolean execute = true;
        // Blocks until the modal dialog is hidden by a successful OK, by Cancel, by Escape or by
        // closing the window.
        show();
        return execute;
    }
}
