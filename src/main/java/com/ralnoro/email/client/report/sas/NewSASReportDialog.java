/*
 * Builds a modal dialog where the user names a new report or job, picks one of four kinds, and
 * chooses whether it opens on creation. The constructor turns a type string into a combo index,
 * and getReportType turns the index back into a string, so both depend on the item order set in
 * populateCombo. Callers call post(), which shows the dialog and returns whether OK was pressed,
 * then read getReportName, getReportType and getAutoOpen. Any button press saves the auto-open
 * choice to SASCodeEditor.m_prefs under "sas.auto_open_new".
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.ComponentCleaner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NewSASReportDialog extends ClientDialog implements ActionListener{
	private static final long serialVersionUID = 1L;

	/**
	 * Source of every localized label and default text, looked up by key.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();
    
    private JLabel nameLabel = null;
    private JTextField nameEntry = null;
    private JLabel typeLabel = null;
    private JComboBox typeCombo = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JCheckBox openCB = null;

    private JPanel buttonPanel = null;
    /**
     * Only the OK button sets this to true; closing the window or pressing Escape leaves it false,
     * so post() then reports a cancel.
     */
    boolean okPressed = false;
    
    JDialog parent=null;
    
    /** Creates new form <code>NewSASReportDialog</code> */
    public NewSASReportDialog(Dialog parent,String type) {
        super(parent,true);
        initComponents();
        // Enter in any field triggers OK through the default button.
        getRootPane().setDefaultButton(okButton);
        
        setResizable(false);
        // The listener walk only reaches components that already exist, so it must run after
        // initComponents has built the whole tree.
        addKeyListeners(this, new cKeyHandler() );
        // pack() must come before getSize() below, or the centring would use a zero size.
        pack();
        
        Point p=parent.getLocation();
        Dimension d=parent.getSize();
        Dimension dd=getSize();
        
        // Centres on the parent: parent at (100,100) sized 800x600 with a 400x200 dialog gives
        // x=100+400-200=300 and y=100+300-100=300.
        setLocation(p.x+(d.width/2)-(dd.width/2),p.y+(d.height/2)-(dd.height/2));
        
        // "broadcast" maps to 0, "group" to 1, "rss" to 3, and any other string, such as "batch",
        // to 2. Matching ignores case, and type must not be null.
        if (type.equalsIgnoreCase("broadcast")) {
        	typeCombo.setSelectedIndex(0);
        } else if (type.equalsIgnoreCase("group")) {
        	typeCombo.setSelectedIndex(1);
        } else if (type.equalsIgnoreCase("rss")) {
        	typeCombo.setSelectedIndex(3);
        } else {
        	typeCombo.setSelectedIndex(2);
        }
    }
    /** Creates new form <code>NewSASReportDialog</code> */
    public NewSASReportDialog(JFrame parent,String type) {
        super(parent,true);
        initComponents();
        getRootPane().setDefaultButton(okButton);
        
        setResizable(false);
        addKeyListeners(this, new cKeyHandler() );
        pack();
        
        Point p=parent.getLocation();
        Dimension d=parent.getSize();
        Dimension dd=getSize();
        
        setLocation(p.x+(d.width/2)-(dd.width/2),p.y+(d.height/2)-(dd.height/2));
        
        if (type.equalsIgnoreCase("broadcast")) {
        	typeCombo.setSelectedIndex(0);
        } else if (type.equalsIgnoreCase("group")) {
        	typeCombo.setSelectedIndex(1);
        } else if (type.equalsIgnoreCase("rss")) {
        	typeCombo.setSelectedIndex(3);
        } else {
        	typeCombo.setSelectedIndex(2);
        }
    }
    /** Initializes the Form */
    private void initComponents() {
        // One constraints object is reused for every cell, so each block resets its fields. The
        // NORTHWEST anchor set for typeLabel is never reset and so also applies to every later
        // cell.
        GridBagConstraints gc = new GridBagConstraints();
        
        setTitle(m_props.getProperty("SASReportTit.txt"));
        
        // Disposes without touching okPressed, so closing the window counts as a cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                dispose();
            }
        });
        typeLabel = new JLabel(m_props.getProperty("SASReportType.txt"));
        typeCombo = new JComboBox();
        nameLabel = new JLabel(m_props.getProperty("SASReportName.txt"));
        nameEntry = new JTextField(35);
        openCB = new JCheckBox(m_props.getProperty("SASOpenNewJob.txt"));
        SASCodeEditor.m_prefs.getBoolean("sas.auto_open_new", true);
        // The check box starts from the stored preference, or checked when nothing is stored.
        openCB.setSelected(SASCodeEditor.m_prefs.getBoolean("sas.auto_open_new", true));
        
        okButton = new JButton(EmailServerClientUtils.okString());
        cancelButton = new JButton(EmailServerClientUtils.cancelString());
        buttonPanel = new JPanel();
        
        Dimension ok_dim=okButton.getPreferredSize();
        Dimension cancel_dim=cancelButton.getPreferredSize();
        
        // Gives both buttons the wider preferred size, height included. With OK at 60 and Cancel
        // at 80, OK becomes 80 wide; with equal widths, Cancel's size is copied to OK.
        if (ok_dim.getWidth()>cancel_dim.getWidth()) {
            cancelButton.setPreferredSize(ok_dim);
        }else{
            okButton.setPreferredSize(cancel_dim);
        }
        
        buttonPanel.setLayout(new FlowLayout( FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
        
        getContentPane().setLayout(new GridBagLayout());
        
        gc.fill = GridBagConstraints.NONE;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.insets = new Insets(5,5,5,5);
        gc.gridx = 0;
        gc.gridy = 0;
        getContentPane().add(nameLabel, gc);
        
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.insets = new Insets(5,5,5,5);
        gc.gridx = 1;
        gc.gridy = 0;
        getContentPane().add(nameEntry, gc);
        
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.insets = new Insets(5,5,5,5);
        gc.gridx = 0;
        gc.gridy = 1;
        getContentPane().add(typeLabel, gc);
        
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        // A zero top inset pulls this row up against the name row.
        gc.insets = new Insets(0,5,5,5);
        gc.gridx = 1;
        gc.gridy = 1;
        getContentPane().add(typeCombo, gc);
        
        gc.fill = GridBagConstraints.HORIZONTAL;
        // The check box and the button row span both columns.
        gc.gridwidth = 2;
        gc.gridheight = 1;
        gc.insets = new Insets(0,5,5,5);
        gc.gridx = 0;
        gc.gridy = 2;
        getContentPane().add(openCB, gc);
        
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = 2;
        gc.gridheight = 1;
        gc.insets = new Insets(5,5,5,5);
        gc.gridx = 0;
        gc.gridy = 3;
        getContentPane().add(buttonPanel, gc);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        
        // The items must exist before the constructor calls setSelectedIndex, because JComboBox
        // rejects an index outside its current item count.
        populateCombo();
    }
    private void populateCombo() {
        typeCombo.setEditable(false);
        // Pre-fills the name so the dialog never opens with an empty field.
        nameEntry.setText(m_props.getProperty("SASReportNewReport.txt"));
        // This order fixes the indexes: 0 broadcast, 1 group, 2 batch, 3 RSS.
        typeCombo.addItem(m_props.getProperty("SASBroadcastReport.txt"));
        typeCombo.addItem(m_props.getProperty("SASGroupReport.txt"));
        typeCombo.addItem(m_props.getProperty("BatchJob.txt"));
        typeCombo.addItem(m_props.getProperty("RSSJob.txt"));
    }
    /**
     * show() returns only after the dialog is hidden or disposed, provided the dialog is modal,
     * which the constructors request by passing true. okPressed then holds the user's choice.
     */
    public boolean post() {
        show();
        return okPressed;
    }
    
    public void actionPerformed(ActionEvent e) {
        // Saved before the source check, so Cancel also stores the check box state.
        SASCodeEditor.m_prefs.putBoolean("sas.auto_open_new", openCB.isSelected());
        if (e.getSource() == okButton) {
            okPressed = true;
            setVisible(false);
            dispose();
        } else if (e.getSource() == cancelButton) {
            okPressed = false;
            setVisible(false);
            dispose();
        }
        
    }
    
    /** Closes the dialog when Escape is pressed */
    protected class cKeyHandler extends KeyAdapter  {
        public void keyPressed( KeyEvent e ){
            int eKeyCode = e.getKeyCode();
            switch( eKeyCode ){
                // Escape closes the dialog without setting okPressed or saving the preference.
                case KeyEvent.VK_ESCAPE:
                   dispose();
                   break;
                default:
                    // Do Nothing
            }
        }
    }
    
    /**
     * Walks the tree depth first and attaches the same handler to every nested component, so
     * Escape works whichever one has focus.
     */
    protected void addKeyListeners( Container container, cKeyHandler keyHandler ){
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for( int iComp=0; iComp < nComps; iComp++ ){
            aComps[iComp].addKeyListener(keyHandler);
            if( aComps[iComp] instanceof Container )
                addKeyListeners( (Container)aComps[iComp], keyHandler );
        }
    }
    
    public void dispose() {
    	// Runs on every close path: both buttons, Escape and the window close box.
    	ComponentCleaner.cleanComponent(this);
        super.dispose();
    }
    
    /**
     * Gets the <code>reportName</code> attribute of the
     * <code>NewSASReportDialog</code> object
     *
     * @return The <code>reportName</code>
     *      value
     * @exception Exception
     *      Unknown Error Condition
     */
    public String getReportName() throws Exception {
        // Surrounding whitespace is removed, so a name of only spaces returns an empty string.
        return nameEntry.getText().trim();
    }
    
    /**
     * Gets the <code>reportType</code> attribute of the
     * <code>NewSASReportDialog</code> object
     *
     * @return The <code>reportType</code>
     *      value
     * @exception Exception
     *      Unknown Error Condition
     */
    public String getReportType() throws Exception {
        // Reverses the constructor's mapping. Index 2 or any other value, including -1 when
        // nothing is selected, gives "batch".
        if (typeCombo.getSelectedIndex() == 0) {
            return "broadcast";
        } else if (typeCombo.getSelectedIndex() == 1) {
            return "group";
        } else if (typeCombo.getSelectedIndex() == 3) {
            return "rss";
        } else {
            return "batch";
        }
    }
    /**
     * Whether the new job should be opened automatically.
     *
     * @return the state of the auto-open check box
     */
    public boolean getAutoOpen() {
        // Reads the check box directly rather than the stored preference.
        return openCB.isSelected();
    }
}
