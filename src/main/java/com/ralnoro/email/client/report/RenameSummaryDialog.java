/*
 * Shows a modal dialog that asks for a new name for one summary view and asks the server to rename
 * it. The constructor stores the view, the server and the list of existing views, then builds the
 * window; post() shows it and blocks until it closes. OK, or Enter through the default button,
 * validates the name against the list before calling the server, while Cancel and Escape just
 * dispose the dialog.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.EmailSummaryView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RenameSummaryDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	// parent frame for Dialog
	protected Component 		m_parent;

	// Controls
	protected JButton okBtn = null;
	protected JButton cancelBtn = null;
	
	protected JLabel provideNameLabel = null;
	protected JLabel newNameLabel = null;
	protected JTextField newName = null;

	// Server that performs the rename
	private BulkEmailServer 	m_server 	= null;
	/**
	 * Existing EmailSummaryView entries read by doOK() to reject a name already in use; it must be
	 * non-null and hold only that type, or the cast in doOK() throws.
	 */
	private Vector 				m_summaryList = null;
	private EmailSummaryView	m_esv 		= null;
	


	private EmailSummaryView summaryView = null;

	protected Properties m_props = EmailServerClientUtils.getProperties();


	/**
	 * Creates a modal dialog that asks the user for a new name for a summary view.
	 *
	 * @param parent	JFrame to act as parent of this Dialog
	 */

	public RenameSummaryDialog(JFrame parent, EmailSummaryView esv, BulkEmailServer server, Vector summaryList)
        {
            super(parent);

            m_parent = parent;
            m_server = server;
            m_esv = esv;
            m_summaryList = summaryList;

            // Modal so that post() blocks in show() until the dialog is disposed.
            setResizable(false);
    
            setModal(true);

            // initWindow() reads m_esv for the initial text, so the view must be set and non-null
            // before this call.
            initWindow();
	}


	/**
	 * Method initWindow :
	 * Create layout, set up controls and listeners.
	 */

	private void initWindow()
        {

            // Constraint variable for managers
            GridBagConstraints c = new GridBagConstraints();

            // Panels

            JPanel buttonPanel = new JPanel();
            JPanel offsetPanel = new JPanel();
            
            okBtn = new JButton(m_props.getProperty("OK.txt"));
            cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
            provideNameLabel = new JLabel(m_props.getProperty("ProvideName.txt"));
            newNameLabel = new JLabel(m_props.getProperty("NewName.txt"));
            // The field starts with the current name fully selected, so typing replaces it in one
            // step.
            newName = new JTextField(m_esv.getName());
            newName.selectAll();
                    
            JPanel mainPanel = new JPanel();
                    
            mainPanel.setLayout(new GridBagLayout());
            
            
            int row = 0;
            // Left and right inset in pixels shared by the label and text field rows.
            int newNameMargins = 25;
            
            // Provide label 
            c.weightx = 1; 
            c.gridx = 0; 
            c.gridy = row; 
            c.gridwidth = 2; 
            c.gridheight = 1; 
            c.anchor = GridBagConstraints.WEST; 
            c.weighty = 1; 
            c.fill = GridBagConstraints.HORIZONTAL; 
            c.insets = new Insets(0, newNameMargins, 0, 0); 
            mainPanel.add(provideNameLabel, c);

            // Space label 
            c.weighty = 1; 
            c.gridx = 1; 
            c.gridy = row; 
            c.gridwidth = 1; 
            c.gridheight = 1; 
            c.anchor = GridBagConstraints.WEST; 
            c.weightx = 10; 
            c.fill = GridBagConstraints.HORIZONTAL; 
            c.insets = new Insets(0, 0, 0, newNameMargins);
            
            row++;
            
            // New name label 
            c.weightx = 1; 
            c.gridx = 0; 
            c.gridy = row; 
            c.gridwidth = 1; 
            c.gridheight = 1; 
            c.anchor = GridBagConstraints.WEST; 
            c.weighty = 1; 
            c.fill = GridBagConstraints.HORIZONTAL; 
            c.insets = new Insets(0, newNameMargins, 0, 0); 
            mainPanel.add(newNameLabel, c);
            
            // newName entry
            c.weightx = 10; 
            c.gridx = 1; 
            c.gridy = row; 
            c.gridwidth = 1; 
            c.gridheight = 1; 
            c.anchor = GridBagConstraints.WEST; 
            c.weighty = 1; 
            c.fill = GridBagConstraints.HORIZONTAL; 
            c.insets = new Insets(0, 0, 0, newNameMargins); 
            mainPanel.add(newName, c); 
            
            // Add action and cancel buttons at the bottom of the dialog box.
            // Make sure both buttons are the same size by using the
            // preferred dimensions of the biggest.

            c.weightx    	= 1.0;
            c.gridx     	= 0;
            c.gridy    		= 0;
            c.gridwidth 	= 3;
            c.gridheight 	= 1;
            c.anchor 		= GridBagConstraints.WEST;
            c.weighty		= 1;
            c.fill 			= GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, newNameMargins, 5, newNameMargins);
            c = new GridBagConstraints();
                    
            
            
            offsetPanel.setLayout(new GridBagLayout());
            c.weightx 		= 1;
            c.gridx 		= 0;
            c.gridy 		= 0;
            c.gridwidth 	= 3;
            c.gridheight 	= 1;
            c.anchor 		= GridBagConstraints.WEST;
            c.weighty		= 1;
            c.fill 			= GridBagConstraints.HORIZONTAL;
            c.insets		= new Insets(0, 0, 0, 20);

            // The button row sits in an offset panel whose 20 pixel right inset pulls the buttons
            // in from the dialog edge.
            offsetPanel.add(buttonPanel, c);


            Dimension ok_dim 	= okBtn.getPreferredSize();
            Dimension cancel_dim = cancelBtn.getPreferredSize();

            // Both buttons take the wider preferred size; with OK at 50 pixels and Cancel at 75,
            // OK is given Cancel's dimension.
            if (ok_dim.getWidth() > cancel_dim.getWidth())
            cancelBtn.setPreferredSize(ok_dim);
            else
            okBtn.setPreferredSize(cancel_dim);

            // Basic principle is to lay out the buttons on a right-justified row.

            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.add(okBtn);
            buttonPanel.add(cancelBtn);

            // Add listeners for the buttons so actionPerformed will gets fired.

            okBtn.addActionListener(this);
            cancelBtn.addActionListener(this);


            // Add the main panel and the button panel to the dialog.

            Container contentPane = getContentPane();
            contentPane.add(mainPanel,"Center");
            contentPane.add(offsetPanel,"South");


            // Set up dialog box properties.

            setWindowTitle(m_props.getProperty("Rename.txt"));
            // Fixed 350 by 150 pixel size; setResizable(false) above keeps the user from changing
            // it.
            setSize(350, 150);
            setLocationRelativeTo(m_parent);
    	
            // The Escape handler is attached to the components that exist at this point, so
            // components added later get no handler.
            addKeyListeners(this, new cKeyHandler());
            
            // Enter in the text field triggers OK through the default button.
            getRootPane().setDefaultButton( okBtn );
	}
	
	
	/**
	 * Method setWindowTitle : set the title of the window.
	 */
	
	private void setWindowTitle(String title)
        {
            setTitle(title);
	}


	/**
	 * Method setWindowMessage : does nothing.
	 */

	public void setWindowMessage(String msg)
        {
	}


	/**
	 * Method actionPerformed : Called when button is pressed.
	 */

	public void actionPerformed(ActionEvent e) 
        {
            Object source = e.getSource();

            // Sources are compared by identity with the two buttons; any other source is ignored.
            if (source == okBtn)
                doOK();
            else if (source == cancelBtn)
            {
                // Cancel hides and disposes without touching the server or the list.
                this.setVisible(false);
                this.dispose();
            }
	}
	
	/**
	 * Key listener shared by every component of the dialog; Escape closes it like Cancel, without
	 * renaming.
	 */
	protected class cKeyHandler extends KeyAdapter
        {
            @Override
            public void keyPressed(KeyEvent e) 
            {
                int eKeyCode = e.getKeyCode();

                switch (eKeyCode)
                {

                // Respond to escape key by closing the dialog.

                case KeyEvent.VK_ESCAPE:
                {
                    RenameSummaryDialog.this.setVisible(false);
                    RenameSummaryDialog.this.dispose();
                    break; 
                }
                }
            }
    	}
	
    /**
     * Walks the component tree depth-first, adding the handler to each component and recursing
     * into every one that is itself a Container, which in Swing covers every JComponent.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    	{
            Component[] aComps = container.getComponents();
            int nComps = aComps.length;

            for (int iComp=0; iComp<nComps; iComp++) 
            {
                aComps[iComp].addKeyListener(keyHandler);
                if (aComps[iComp] instanceof Container)
                addKeyListeners((Container)aComps[iComp], keyHandler);
            }
    	}
	
	private void doOK()
        {
            String summaryName = newName.getText();
            
            // An empty or whitespace-only name only beeps and leaves the dialog open.
            if ((summaryName == null) || (summaryName.trim().length() == 0)) 
            {
                Toolkit.getDefaultToolkit().beep();
            } 
            else 
            {
                    // Trimming before both the duplicate check and the server call means
                    // surrounding spaces are not sent.
                    summaryName = summaryName.trim(); 

                    // The trimmed name is compared case-sensitively with every listed view's name,
                    // so Report and report are distinct, and an unchanged name is rejected if the
                    // view itself is in the list.
                    for (int i = 0; i < m_summaryList.size(); i++) {
                        EmailSummaryView tmpEsv = (EmailSummaryView)m_summaryList.get(i);
                        String tmpName = tmpEsv.getName();
                        if (summaryName.equals(tmpName)) {
                            JOptionPane.showMessageDialog(this, m_props.getProperty("UniqueReport.txt"), 
                                m_props.getProperty("DuplicateName.txt"), JOptionPane.ERROR_MESSAGE);
                            // Returning here keeps the dialog open for another attempt.
                            return; 
                        }
                    }

                try {
                    // The server receives the original view object and the trimmed name; neither
                    // the local list nor m_esv is updated here.
                    m_server.renameSummaryView(m_esv, summaryName);
                } catch(Exception e) {
                    // A server failure is shown to the user, and the dialog then closes anyway
                    // without retrying.
                    EmailServerClientUtils.postExceptionDialog(this, e);
                }
                
                this.setVisible(false);
                this.dispose(); 
            }
        }
	
	public EmailSummaryView getSummaryView() {
		return summaryView;
	}
	
	/**
	 * Shows the modal dialog and returns once it is closed; execute is not changed, so the result
	 * is true whether the user renamed or cancelled.
	 */
	public boolean post()
        {
            boolean execute = true;

            show();

            return( execute );
        }
}
