/*
 * Provides a find-next panel that searches the text of one editor pane and selects each match. The
 * search text is restored from, and saved back to, user preferences, and the match-case,
 * whole-word and direction options shape each search. searchStartPosition, searchWrap and reset
 * carry state between Find Next presses. resetSearchVariables puts them back at the document start
 * and clears the selection whenever the text, the display or a finished search calls for it. Close
 * disposes the owning dialog.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.swing.visuals.util.Util;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

public class FindPanel extends JPanel implements ActionListener, ChangeListener {

	private static final long serialVersionUID = 1L;
	private static final int TEXT_FIELD_SIZE = 30;

    private JLabel findLabel;
    private JTextField findData;

    private JCheckBox matchCase;
    private JCheckBox matchWord;

    private JRadioButton searchUp;
    private JRadioButton searchDown;

    private JButton findNextButton;
    private JButton closeButton;

    private JDialog parent;
    private JPanel optionPanel;
    private JPanel commandPanel;
    

    Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Per-user store for this package; holds the last search text under rv.LastTextFind.
	 */
	private Preferences m_prefs = Preferences.userNodeForPackage(FindPanel.class);
	
	/**
	 * Status field owned by the caller; cleared after each successful match.
	 */
	private JTextField m_errorField = null;

    /**
     * Set after a search runs out of matches, so the next Find Next starts over from the top.
     */
    private boolean reset = false;
    private JEditorPane editorPane = null;

    /**
     * Offset where the current search cycle began; after wrapping, hits that reach it end the
     * search.
     */
    private Position searchStartPosition;
    /**
     * True once the current search has wrapped past the document end, or past the start when
     * searching up.
     */
    private boolean searchWrap;

    public FindPanel(JDialog owner, JEditorPane editorPane, JTextField errorField) {
        GridBagConstraints gbc = new GridBagConstraints();


        m_errorField = errorField;
        this.editorPane = editorPane;
        
        parent = owner;
        
        //
        // Find
        //
        findData = new JTextField(TEXT_FIELD_SIZE);
        findData.setMaximumSize(findData.getPreferredSize());
        // Restores the last saved search text.
        findData.setText(m_prefs.get("rv.LastTextFind", "").trim());

        findLabel = new JLabel();
        // The label's mnemonic moves focus to findData.
        setComponentText(findLabel, findData, "FindLabel.txt");

        //
        // Options
        //
        
        JPanel matchPanel = new JPanel();
        matchPanel.setLayout(new GridLayout(2, 1));

        matchCase = new JCheckBox();
        setComponentText(matchCase, "MatchCase.txt");

        matchWord = new JCheckBox();
        setComponentText(matchWord, "MatchWord.txt");

        matchPanel.add(matchCase);
        matchPanel.add(matchWord);

        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new GridLayout(2, 1));
        searchDown = new JRadioButton();
        setComponentText(searchDown, "SearchDown.txt");
        // Downward is the default direction.
        searchDown.setSelected(true);
        searchUp = new JRadioButton();
        setComponentText(searchUp, "SearchUp.txt");
        
        
        
        searchPanel.add(searchDown);
        searchPanel.add(searchUp);

        ButtonGroup searchGroup = new ButtonGroup();
        searchGroup.add(searchDown);
        searchGroup.add(searchUp);

        // Have the text component handy
        editorPane.requestFocus();
        
        optionPanel = new JPanel();
        optionPanel.setLayout(new GridLayout(1, 2));
        optionPanel.setBorder(new TitledBorder(m_props.getProperty("Options.txt"))); 
        optionPanel.add(matchPanel);
        optionPanel.add(searchPanel);
        
        //
        // Commands
        //
        
        commandPanel = new JPanel();
        commandPanel.setLayout(new GridBagLayout());

        // createButton leaves buttons disabled; Find Next is enabled once there is text to find.
        findNextButton = createButton("FindNext.txt");
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 15, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        
        commandPanel.add(findNextButton, gbc);

        closeButton = createButton("Close.txt");
        // Close, unlike Find Next, is usable at once.
        closeButton.setEnabled(true);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5, 15, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        commandPanel.add(closeButton, gbc);
        
        //
        // Layout
        //
        
        Font f = findNextButton.getFont();
        // Bottom gap under the command column, five times the button font size; a 12-point font
        // gives 60 pixels.
        int padding = f.getSize() * 5;
        
        setLayout(new GridBagLayout());

        // Grid: label in row 0, text field in row 1, options in row 2, all in column 0; the
        // command buttons fill column 1 across rows 1 and 2. gbc carries over, so weightx from the
        // command panel still applies to the label.
        gbc.fill   = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(10, 10, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(findLabel, gbc);
        
        gbc.fill   = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0, 10, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(findData, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth  = 1;
        gbc.gridheight = 2;
        gbc.insets = new Insets(0, 0, padding, 0);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 2.0;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        add(commandPanel, gbc);
        
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0, 10, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(optionPanel, gbc);

        //
        // Event Handlers
        //
        
        findData.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
            	// Every key but Enter saves the text, enables Find Next only when the field is
            	// non-empty and restarts the search; Enter is skipped so that running Find Next as
            	// the default button does not reset the match it just selected.
            	if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    boolean state = findData.getDocument().getLength() > 0;
                    
                    m_prefs.put("rv.LastTextFind", findData.getText().trim());
                    findNextButton.setEnabled(state);
                    resetSearchVariables();
                }
            }

        });

        //
        // Initialization
        //
        
        
        if (findData.getText() != null && findData.getText().length() != 0) {
        	
                // Restored text starts selected so typing replaces it.
                findNextButton.setEnabled(true);
                findData.setSelectionStart(0);
                findData.setSelectionEnd(findData.getText().length());
            
        }

        resetSearchVariables();
        // Enter in the dialog runs Find Next.
        owner.getRootPane().setDefaultButton(findNextButton);
    }

    /**
     * Each of these entry points resets search state, so the next search begins at the document
     * top.
     */
    public void showFind(JTextComponent textComponent) {
        setTextComponent(textComponent);
        showReplaceComponents(false);
        setVisible(true);
        resetSearchVariables();
    }

    /**
     * With no search text, shows the panel instead of searching.
     */
    public void doFindNext(JTextComponent textComponent) {
        if (findData.getText().length() == 0) {
            showFind(textComponent);
        } else {
            setTextComponent(textComponent);
            processFindNext();
        }
    }

    public void showReplace(JTextComponent textComponent) {
        setTextComponent(textComponent);
        showReplaceComponents(true);
        setVisible(true);
        findData.requestFocus();
        resetSearchVariables();
    }

    private void showReplaceComponents(boolean value) {
        
    }

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();

        if (o == findNextButton) {
            // After a search finished without a match, starts afresh.
            if (reset) {
                resetSearchVariables();
            }

            processFindNext();
        } else if (o == closeButton) {
            processClose();
        } 
    }

    private JButton createButton(String key) {
        JButton button = new JButton();
        
        setComponentText(button, key);
        
        button.setEnabled(false);
        button.addActionListener(this);
        return button;
    }

    /**
     * Returns true and selects the match if one is found; on failure it beeps, shows a finished
     * message and resets, so the next press starts at the top. If reading the document text fails,
     * it returns false silently.
     */
    private boolean processFindNext() {
        // Find String
        String needle = findData.getText();
        String haystack = null;
        Document doc = editorPane.getDocument();

        try {
            haystack = doc.getText(0, doc.getLength());
        } catch (Exception e) {
            return false;
        }
        String selectedText;
        
        // Selection Offset
        int offset = editorPane.getSelectionStart();

        selectedText = editorPane.getSelectedText();
        // Collapses the selection to its start; the match is selected again on success.
        editorPane.setSelectionEnd(offset);

        // Without match case, both strings are lowercased, so indexOf compares case-insensitively.
        if (!matchCase.isSelected()) {
            haystack = haystack.toLowerCase();
            needle = needle.toLowerCase();
        }

        // If the current selection already is the needle, steps one position in the search
        // direction so the same match is not found again: in 'abc abc' with 0 to 3 selected, a
        // downward search starts at 1 and finds 4.
        if (needle.equalsIgnoreCase(selectedText)) {
            if (searchDown()) {
                ++offset;
            } else {
                --offset;
            }
        }

        int result = searchFor(needle, haystack, offset);

        if (result == -1) {
            getToolkit().beep();

            JOptionPane.showMessageDialog(this, 
	           			m_props.getProperty("FinishedSearching.txt"), m_props.getProperty("FinishedTit.txt"), 
	        			JOptionPane.INFORMATION_MESSAGE);
			

            resetSearchVariables();
            // Set after resetSearchVariables, which clears it, so the next Find Next click resets
            // again.
            reset = true;

            return false;
        } else {
            editorPane.setSelectionStart(result);
            editorPane.setSelectionEnd(result + needle.length());
            m_errorField.setText(" ");
            
        }

        return true;
    }

    private boolean searchDown() {
        return searchDown.isSelected();
    }

    /**
     * Recursive search from offset, with indexOf going down and lastIndexOf going up. A miss wraps
     * once and retries from 0 or from the end; a second miss returns -1. A hit found after
     * wrapping that reaches searchStartPosition also returns -1, ending a full cycle. Whole-word
     * misses recurse one step past the rejected hit.
     */
    private int searchFor(String needle, String haystack, int offset) {
        int wrapSearchOffset;
        int result;

        if (searchDown()) {
            wrapSearchOffset = 0;
            result = haystack.indexOf(needle, offset);
        } else {
            wrapSearchOffset = haystack.length();
            result = haystack.lastIndexOf(needle, offset);
        }

        // In case of failure wrap and try again
        if (result == -1) {
            if (searchWrap) {
                return result;
            } else {
                searchWrap = true;

                return searchFor(needle, haystack, wrapSearchOffset);
            }
        } else {
            // wrapResult >= 0 means the hit is at or past the start position in the search
            // direction. With the start at offset 0, as resetSearchVariables sets it, any downward
            // hit after wrapping counts as past it, while upward hits never do.
            int wrapResult;
            if (searchDown()) {
                wrapResult = result - searchStartPosition.getOffset();
            } else {
                wrapResult = searchStartPosition.getOffset() - result - 1;
            }

            if (searchWrap && wrapResult >= 0) {
                return -1;
            } else {

                // Check for word matching
                if (matchWord.isSelected() && !isWord(haystack, result, needle.length())) {
                    if (searchDown()) {
                        return searchFor(needle, haystack, result + 1);
                    } else {
                        return searchFor(needle, haystack, result - 1);
                    }
                } else    // FOUND
                {
                    return result;
                }
            }
        }
    }

    /**
     * Whole word means the characters just before and after the span are delimiters; in 'cat
     * catalog' the hit at 4 fails because index 7 is a letter.
     */
    private boolean isWord(String haystack, int offset, int length) {
        int leftSide = offset - 1;
        int rightSide = offset + length;

        if (isDelimiter(haystack, leftSide) && isDelimiter(haystack, rightSide)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Positions outside the string count as delimiters, so matches at either end of the text can
     * be words; any character that is not a letter or digit also counts.
     */
    private boolean isDelimiter(String haystack, int offset) {
        if (offset < 0 || offset >= haystack.length()) {
            return true;
        }

        return !Character.isLetterOrDigit(haystack.charAt(offset));
    }

    /**
     * Disposes the owning dialog, not just this panel.
     */
    private void processClose() {
        parent.dispose();
    }

    private void setTextComponent(JTextComponent textComponent) {
        resetSearchVariables();
    }

    /**
     * Clears both flags, anchors the start position at offset 0 and collapses the editor selection
     * to 0, since processFindNext starts from the selection.
     */
    private void resetSearchVariables() {
        try {
            searchWrap	= false;
            reset 		= false;
            searchStartPosition = editorPane.getDocument().createPosition(0);
            editorPane.setSelectionStart(0);
            editorPane.setSelectionEnd(0);
        } catch (BadLocationException e) {
            System.out.println(e);
        }
    }

    /**
     * While the panel is hidden, keeps Find Next as the owner's default button.
     */
    public void stateChanged(ChangeEvent e) {
        if (!isVisible()) {
            parent.getRootPane().setDefaultButton(findNextButton);
        }
    }
    
    /**
     * Both the label text and its mnemonic come from one property via Util; setLabelFor lets the
     * mnemonic focus the companion field.
     */
    public void setComponentText(JLabel label, JTextComponent companion, String key)
    {
    	String mtxt = null;
    	String txt = null;
    	int mkey = 0;
    	
		mtxt = m_props.getProperty(key);
		txt = Util.getLabelWithoutMnemonic(mtxt);
		mkey = Util.getDisplayedMnemonic(mtxt);
		
		label.setText(txt);
		label.setDisplayedMnemonic(mkey);
		label.setLabelFor(companion);
    }
    
    /**
     * Same split for buttons; the mnemonic becomes the button's keyboard shortcut.
     */
    public void setComponentText(AbstractButton button, String key)
    {
    	String mtxt = null;
    	String txt = null;
    	int mkey = 0;
    	
		mtxt = m_props.getProperty(key);
		txt = com.ralnoro.swing.visuals.util.Util.getLabelWithoutMnemonic(mtxt);
		mkey = com.ralnoro.swing.visuals.util.Util.getDisplayedMnemonic(mtxt);
		
    	button.setText(txt);
    	button.setMnemonic(mkey);	
	}

    /**
     * Focus requests on the panel go straight to the search field.
     */
    public void requestFocus()
    {
    	findData.grabFocus();
    }
}
