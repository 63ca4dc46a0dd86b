package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.ExpressionTemplate;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** This is the panel that contains the UI for editing an expression.  The goal
 *  here is to have an expression panel that can be dropped into the editor or into
 *  a wizard panel and have it work in either location.  It is pretty close to 
 *  that but the necessity of having different parents means that it still needs
 *  information from a higher place.
 *  
 */
public class ExpressionPanel extends JPanel implements ListSelectionListener, ActionListener, DocumentListener {
	/**
	 * The panel has two modes, set only by which constructor is used. With a template (fullMenu
	 * true) the editor text is returned unchanged. With an expression string (fullMenu false) line
	 * breaks are stored as tabs.
	 */
	private static final long serialVersionUID = 1L;
	Properties m_props = EmailServerClientUtils.getProperties();
	
	ExpressionParentInterface parent;
    // UI elements
    private ContentSourceEditorPane expressionEntry = null;
    private JButton includeFileButton = null;
    private JButton insertButton = null;
    private JButton syntaxCheckButton = null;
    private JPanel expressionButtonPanel = null;
    private ExpressionHelperPopup ehPopup = null;
    
    boolean fullMenu = true; // this is a flag to say if this panel is used at the editor level or the step level
    			// This is used to identify the size of the menu used to pick from
    			// variables, connections, and libs
    
    VariableSource varSource = null;
    
    ExpressionTemplate template = null;
    String expression = "";

    /**
     * Editor-level mode. The template may be null, which leaves the editor empty.
     */
    public ExpressionPanel(VariableSource varSrc, ExpressionTemplate template, ExpressionParentInterface parent) {
        this.varSource = varSrc;
        this.parent = parent;
        this.template = template;
        fullMenu = true;
        initComponents();
    }
    
    /**
     * Step-level mode. The expression must not be null, because its tabs are turned into newlines
     * during set-up.
     */
    public ExpressionPanel(VariableSource varSrc, String expression, ExpressionParentInterface parent) {
    	this.parent = parent;
        this.varSource = varSrc;
    	this.expression = expression;
        fullMenu = false;
        initComponents();
    }

    /** Method to initialize the UI elements into this panel
     */
    private void initComponents() {
        GridBagConstraints gbc = new GridBagConstraints();

        // Content source editor pane
        expressionEntry = new ContentSourceEditorPane();
        // Add this as a listener in case we have something we need to process
        // on key stroke
        expressionEntry.getDocument().addDocumentListener(this);
        if (fullMenu) {
            if (template != null) {
                expressionEntry.setSource(template.getContents());
            }
	        ehPopup = new ExpressionHelperPopup(expressionEntry, varSource, true); 
	        expressionEntry.addMouseListener(ehPopup);
        } else {
            // The stored form uses tabs as line separators, so "a\tb" shows as two lines, "a" and
            // "b". getTweekedExpression reverses this.
            expression = expression.replace('\t', '\n');
        	expressionEntry.setSource(expression);
        	ehPopup = new ExpressionHelperPopup(expressionEntry, varSource, false);
        	expressionEntry.addMouseListener(ehPopup);
        }
        // Set up the scroll pane that handles this
        JScrollPane expressionScrollPane = new JScrollPane(expressionEntry);
        expressionScrollPane.setPreferredSize(new Dimension(600, 300));
        // Put it in a bordered panel with a title
        TitledBorder border = BorderFactory.createTitledBorder(
            BorderFactory.createLoweredBevelBorder(),
            m_props.getProperty("EnterExpression.txt"));
        expressionScrollPane.setBorder(border);

        // Some buttons for the side
        // Bring up a file open dialog to select a file to include
        includeFileButton = new JButton(m_props.getProperty("IncludeFileButton.txt"));
        // Bring up the expression helper popup to insert into the expression entry

        insertButton = new JButton(m_props.getProperty("InsertButton.txt"));
        // Check syntax
        syntaxCheckButton = new JButton(m_props.getProperty("SyntaxCheckButton.txt"));

        // Put these on the buttons in a panel
        expressionButtonPanel = new JPanel(new GridBagLayout());

        // Add listeners for the buttons on this panel
        includeFileButton.addActionListener(this);
        // This uses a mouse listener, not an action listener, so a click opens the helper popup.
        // ehPopup must already be created by the branch above.
        insertButton.addMouseListener(ehPopup);
        syntaxCheckButton.addActionListener(this);

        // Put the three buttons in a vertical on the panel
        //   They are stacked from top to bottom with insets all around
 
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        expressionButtonPanel.add(includeFileButton, gbc);

        ++gbc.gridy;
        gbc.anchor = GridBagConstraints.CENTER;
        expressionButtonPanel.add(insertButton, gbc);

        ++gbc.gridy;
        gbc.anchor = GridBagConstraints.SOUTH;
        expressionButtonPanel.add(syntaxCheckButton, gbc);

        // Set the accessibility description
        getAccessibleContext().setAccessibleDescription(
            m_props.getProperty("EditTemplateTitle.txt"));

        setLayout(new BorderLayout());
        // Put the expression entry and the buttons into this panel
        add(expressionScrollPane, BorderLayout.CENTER);
        add(expressionButtonPanel, BorderLayout.LINE_END);
        
        // Runs during construction, so parent must already be set and must accept the call at this
        // point.
        setButtonStates();
        
    }
    
    /**
     * The text returned depends on the mode: raw in editor mode, tab-encoded in step mode.
     */
    public String getExpression() throws Exception {
        if (fullMenu)
            return expressionEntry.getDocument().getText(0, expressionEntry.getDocument().getLength());
        else 
            return getTweekedExpression();
    }
    
    public String getTweekedExpression() throws Exception {
        String tweekStr = expressionEntry.getDocument().getText(0, expressionEntry.getDocument().getLength());
        // Tabs typed by the user become four spaces first, so they are not read back as line
        // breaks. For example, "x\ty\nz" becomes "x    y\tz".
        tweekStr = tweekStr.replaceAll("\t", "    ");
        tweekStr = tweekStr.replaceAll("\n", "\t");
        return tweekStr;
    }
    
    /**
     * Method to take care of modifying UI elements when the selection is changed--
     * enable or disable buttons
     */
    public void valueChanged(ListSelectionEvent e) {

         // The value of the selection is changing and then it changes again--
         // handle only the second event
         if (!e.getValueIsAdjusting())
            setButtonStates();
    }
    
    // Implement the document listener so we can see keystrokes and
    // allow/disallow some operations on the fly as the user types things
    // in the expression window.
    public void removeUpdate(DocumentEvent e) {
        setButtonStates();
    }
    public void insertUpdate(DocumentEvent e) {
        setButtonStates();
    }
    public void changedUpdate(DocumentEvent e) {
        setButtonStates();
    }

    // Let the parent update its button states
    private void setButtonStates() {
    	// Every edit of the document calls this, so parent must never be null.
    	parent.setButtonStates();
    }
    
    // Implement ActionListener to catch button presses
     
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == includeFileButton) {

		int returnVal = 0;
		String uFile = null;
		JFileChooser chooser = new ClientFileChooser(this);

		returnVal = chooser.showOpenDialog(this);
		// A cancelled dialog leaves uFile null, so nothing is inserted.
		if (returnVal == JFileChooser.APPROVE_OPTION) {

		     File file = chooser.getSelectedFile();
		     uFile = file.getPath();
		}
                if (uFile != null) {
                    try {
                        FileInputStream fstream = new FileInputStream(uFile);
                        String s = BulkEmailUtils.getStreamString(fstream);
                        // Place the text into our text field
                        int pos = expressionEntry.getCaretPosition();
                        expressionEntry.getDocument().insertString(pos, s, null);
                        // Puts the caret back at the start of the inserted text. A read failure is
                        // only printed and leaves the editor unchanged.
                        expressionEntry.setCaretPosition(pos);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } else if (e.getSource() == syntaxCheckButton) {
                try {
                    // The check runs on a copy with the placeholders replaced, not on the text the
                    // user sees.
                    ContentEditorActions.syntaxCheckSource(syntaxCheckPrep(expressionEntry.getDocument().getText(0, expressionEntry.getDocument().getLength())));
                    JOptionPane.showMessageDialog(this,
                    		m_props.getProperty("SyntaxCheckWorked.txt"), m_props.getProperty("SyntaxCheckWorked.txt"),
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception exc) {
                    EmailServerClientUtils.postExceptionDialog(this, exc);
                }
            }
        }

    /**
     * Replaces each "$$VAR_...$$" with testVariableName and each "$$VAL_...$$" with testValue. For
     * example, "if $$VAR_a$$ = $$VAL_b$$" becomes "if testVariableName = testValue".
     */
    private String syntaxCheckPrep(String val) {
	    // Set up the strings we're looking for/looking to replace with
        StringBuffer newVal = new StringBuffer(val);
	    int index;

        // Search for the first instance of variable key
	    index = newVal.indexOf("$$VAR_");
        // Replace all instances of the variable with "testVariableName"
        while (index>-1) {
            // Starts 6 characters past the marker so the opening "$$" of "$$VAR_" is not taken as
            // the closing one. endIndex+2 removes the closing "$$" as well.
            int endIndex = newVal.indexOf("$$", index+6);
            newVal.delete(index, endIndex+2);
            newVal.insert(index, "testVariableName");
            // The search restarts from the beginning. The inserted text contains no marker, so
            // each pass removes one occurrence.
            index = newVal.indexOf("$$VAR_");
        }

        // Search for the first instance of value key
	    index = newVal.indexOf("$$VAL_");
        // Replace all instances of the value with "testValue"
        while (index>-1) {
            int endIndex = newVal.indexOf("$$", index+6);
            newVal.delete(index, endIndex+2);
            newVal.insert(index, "testValue");
            index = newVal.indexOf("$$VAL_");
        }

	    return new String(newVal);
    }
}
