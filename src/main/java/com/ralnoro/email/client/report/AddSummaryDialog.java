/*
 * Collects a name and a template choice for a new summary view, then asks the server to build it.
 * The constructor lays out a modal dialog and proposes the first free default name; post shows it
 * and, because the dialog is modal, returns only after it closes. OK checks the name against the
 * existing views, fetches the chosen view's template stream from the server and creates the view
 * from it. getSummaryView then returns that view, or null if the dialog was cancelled or escaped,
 * or creation did not happen. Escape is handled by one key listener attached to every component.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.EmailSummaryView;

import java.awt.BorderLayout;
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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddSummaryDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Owner window, used to centre the dialog.
     */
    protected Component m_parent;

    protected JButton okBtn = null;
    protected JButton cancelBtn = null;

    protected JLabel nameLabel = null;
    protected JTextField name = null;      
	protected JLabel xslModelLabel = null; 
	protected JComboBox xslModel = null;  

    private BulkEmailServer m_server = null;   

	/**
	 * Existing summary views; they fill the template combo box and are checked for name clashes,
	 * both in doOK and when proposing a default name.
	 */
	private Vector m_summaryList = null;
    /**
     * Result of a successful OK; stays null until createSummaryView returns.
     */
    private EmailSummaryView summaryView = null;
	    
	protected Properties m_props = EmailServerClientUtils.getProperties();

	public AddSummaryDialog(JFrame parent, BulkEmailServer server, Vector summaryList)
	{
		super(parent);
		m_parent = parent;
        m_server = server;
        m_summaryList = summaryList;

		setResizable(false);
		// Modal, so show in post blocks until doOK, Cancel or Escape hides the dialog.
		setModal(true);	
		
        // Built last because the combo box reads m_summaryList, which must already be set.
        initWindow();
    }

	private void initWindow()
	{
	    GridBagConstraints c = new GridBagConstraints();

	    JPanel buttonPanel = new JPanel();
        JPanel offsetPanel = new JPanel();

        okBtn = new JButton(m_props.getProperty("OK.txt"));
        cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
        
        nameLabel = new JLabel(m_props.getProperty("NameColumnLabel.txt"));
        xslModelLabel = new JLabel(m_props.getProperty("ModelXSL.txt"));
        
        name = new JTextField("");
        
        xslModel = new JComboBox(m_summaryList);

        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());

        int row;
        int sideMargins;

        row = 0;
        sideMargins = 25;

        // Two-column grid: labels get weight 1 and fields weight 10, so fields take ten elevenths
        // of any spare width; labels are indented by the left margin and fields by the right one.
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, sideMargins, 0, 0);
        mainPanel.add(nameLabel, c);
        
        c.weighty = 1.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 10.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, sideMargins);
        mainPanel.add(name, c);


        row = 1;
        sideMargins = 25;

        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, sideMargins, 0, 0);
        mainPanel.add(xslModelLabel, c);
                
        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, sideMargins);
        mainPanel.add(xslModel, c);
        
        

	    c.weightx = 1.0;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 3;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets(10, sideMargins, 5, sideMargins);

	    // Fresh constraints for the button strip, which sits 20 pixels in from the right edge.
	    c = new GridBagConstraints();

	    offsetPanel.setLayout(new GridBagLayout());
	    c.weightx = 1.0;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 3;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets(0, 0, 0, 20);
	    offsetPanel.add(buttonPanel, c);

	    // Gives both buttons the larger preferred size so they match; widths 60 and 75 make both
	    // 75 wide, and the wider button's height comes along too.
	    Dimension ok_dim = okBtn.getPreferredSize();
	    Dimension cancel_dim = cancelBtn.getPreferredSize();
	    if (ok_dim.getWidth() > cancel_dim.getWidth())
	        cancelBtn.setPreferredSize(ok_dim);
	    else
	        okBtn.setPreferredSize(cancel_dim);

	    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
	    buttonPanel.add(okBtn);
	    buttonPanel.add(cancelBtn);
	    okBtn.addActionListener(this);
	    cancelBtn.addActionListener(this);

	    Container contentPane = getContentPane();
	    contentPane.add(mainPanel, BorderLayout.CENTER);
	    contentPane.add(offsetPanel, BorderLayout.SOUTH);

	    setWindowTitle(m_props.getProperty("AddReport.txt"));
	    // Fixed size, since the dialog is not resizable.
	    setSize(350, 150);
	    setLocationRelativeTo(m_parent);
	    // Runs after both panels are added, since addKeyListeners only reaches components already
	    // in the tree.
	    addKeyListeners(this, new cKeyHandler());
	    // Enter anywhere in the dialog triggers OK.
	    getRootPane().setDefaultButton(okBtn);
	    

	    // Proposes the first unused default name: i = 0 passes no number, then 1, 2 and so on are
	    // tried until nameExists finds no case-insensitive match among the existing printable
	    // names. If all 1000 candidates are taken, the field keeps the empty text it was created
	    // with.
	    for (int i=0; i<1000; i++)
        {
        	String n= Integer.toString(i);
        	if (i==0)
        		n="";
        	String vn = EmailServerClientUtils.formatMessage("NewBase.txt",n);
        	vn=vn.trim();
        	if (!nameExists(vn))
        	{
        		name.setText(vn);
        	    break;
        	}
        }       
        
	} 

	private void setWindowTitle(String title)
	{
	    setTitle(title);
	}

	/**
	 * @param msg localized message
	 */
	public void setWindowMessage(String msg)
	{
	}
	
	/**
	 * Cancel closes without creating anything, leaving summaryView null.
	 */
	public void actionPerformed(ActionEvent e)
	{
	    Object source = e.getSource();

	    if (source == okBtn) 
    	{
	    	doOK();
    	}
	    else if (source == cancelBtn) 
	    {
	    	setVisible(false);
	    	this.dispose();
    	}
	}

	/**
	 * Escape closes the dialog like Cancel, from whichever component has focus.
	 */
	protected class cKeyHandler extends KeyAdapter
	{
	    public void keyPressed(KeyEvent e)
	    {
	        int eKeyCode;
	        eKeyCode = e.getKeyCode();

	        switch (eKeyCode)
	        {
	            case KeyEvent.VK_ESCAPE:
	            	AddSummaryDialog.this.setVisible(false);
	            	AddSummaryDialog.this.dispose();
	                break;
	        }
	    }
	}

	/**
	 * Adds the handler to every descendant of container, depth first, so key presses are seen
	 * wherever focus lands; components added afterwards are not covered.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
	    Component[] aComps = container.getComponents();
	    int nComps = aComps.length;
	    for (int iComp = 0; iComp < nComps; iComp++)
	    {
	        aComps[iComp].addKeyListener(keyHandler);
	        if (aComps[iComp] instanceof Container)
	            addKeyListeners((Container)aComps[iComp], keyHandler);
	    }
	}
    
    /**
     * Blank or whitespace-only names only beep and keep the dialog open. A name equal,
     * case-sensitively, to an existing view's getName shows an error and also keeps it open.
     * Otherwise the selected view's template is fetched and a view is created under the trimmed
     * name; a null stream skips creation, a thrown exception is reported, and in both cases the
     * dialog still closes.
     */
    private void doOK()
    {
    	String summaryName = name.getText();
    	EmailSummaryView esv = (EmailSummaryView) xslModel.getSelectedItem();
    	
    	if (summaryName != null && summaryName.trim().length() != 0)
    	{
        	summaryName = summaryName.trim();

            // Unique Name Test
        	for (int i = 0; i < m_summaryList.size(); i++)
        	{
        	    EmailSummaryView tmpEsv = (EmailSummaryView) m_summaryList.get(i);
        	    

        	    String tmpName = tmpEsv.getName();
        	    if (summaryName.equals(tmpName))
        	    {
        	        JOptionPane.showMessageDialog(this, m_props.getProperty("UniqueReport.txt"), 
        	        		m_props.getProperty("DuplicateName.txt"), JOptionPane.ERROR_MESSAGE);        	
        	        return;
        	    }
        	}

            try
            {
            	// This local shadows the name text field and holds the selected view's name, which
            	// is the key for the template lookup.
            	String name = esv.getName();
            	BulkEmailServerRemoteStream xslStream = m_server.getSummaryTemplate(name);
            	if(xslStream != null)
                	summaryView = m_server.createSummaryView(summaryName, xslStream);
            } catch (Exception e)
            {
            	EmailServerClientUtils.postExceptionDialog(this, e);
            }
            setVisible(false);
        	this.dispose();
    	} else
    	{
    		Toolkit.getDefaultToolkit().beep();    		
    	}
    }
    
	public EmailSummaryView getSummaryView()
    {
    	return summaryView;
    }
    
    /**
     * show blocks until the modal dialog closes; the return value is true in every case, so
     * callers learn the outcome from getSummaryView.
     */
    public boolean post()
    {
        boolean execute = true;        
    	show();
    	return execute;
    }

	/**
	 * Case-insensitive check against getPrintableName, used only when choosing the default name;
	 * doOK's own check compares getName exactly.
	 */
	private boolean nameExists(String name)
	{
	    for (int i = 0; i < m_summaryList.size(); i++)
	    {
	        EmailSummaryView vd = (EmailSummaryView) m_summaryList.get(i);
	        if (vd.getPrintableName().equalsIgnoreCase(name))
	            return true;
	    }
	    return false;
	}	    
}
