package com.ralnoro.email.client.content;

import com.ralnoro.swing.visuals.util.Util;
import com.ralnoro.xsl.editor.Utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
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

/**
 * FindReplacePanel implements a search panel to perform searches and replaces
 * in a text document.
 */


public class FindReplacePanel extends JPanel 
implements ActionListener, ChangeListener
{
	
    private static final long serialVersionUID = 1L;

    // Components of search panel.
    private JLabel findLabel;
    private JComboBox findData;
    private JLabel replaceLabel;
    private JComboBox replaceData;
    private JCheckBox matchCase;
    private JCheckBox matchWord;
    private JRadioButton searchUp;
    private JRadioButton searchDown;

    //Buttons
    private JButton findButton;
    private JButton replaceFindButton;
    private JButton replaceButton;
    private JButton replaceAllButton;
    private JButton closeButton;
    
    
    //Connection to parent dialog.
    private JDialog parent;

    //Containers for search panel components.
    private JPanel optionPanel;
    private JPanel directionPanel;
    private JPanel buttonPanel;
    
    /** Properties & Preferences */
	Properties m_props = Utils.getProperties();
	private Preferences m_prefs = Preferences.userNodeForPackage(FindReplacePanel.class);

    
    //Text field where errors should be displayed
    private JTextField m_errorField = null;

	//reset next search
	private boolean reset = false;

    /**
     * Used to keep track of where the search started so that if wrap is set,
     * it knows when to stop.
     */
    private Position searchStartPosition;

    /**
     * Flag indicates that searching has wrapped.
     */
    private boolean searchWrap;

    /**
     * Flag indicates that searchStartPosition was set by the first search after a reset.
     */
    private boolean searchStarted;

	//Components
 /** The editor pane */
    private ContentSourceEditorPane editorPane = null;
    
    /**
     * Shared by every panel in the JVM, so the find and replace history survives closing the
     * dialog. The combo boxes are built directly on these vectors.
     */
    private static Vector findVector = new Vector();
    private static Vector replaceVector = new Vector();
    
    /**
     * Constructs a FindReplacePanel.
     * @param dialog the dialog that contains this search panel
     * @param editorPane the editor pane to be searched
     * @param errorField the text field in that error messages will be displayed
     */
    public FindReplacePanel(
    		JDialog dialog,
    		ContentSourceEditorPane editorPane,
    		JTextField errorField) {

        GridBagConstraints gbc = new GridBagConstraints();

        m_errorField = errorField;

    	//Components
        this.editorPane = editorPane;
        
        parent = dialog;
        
        //Set up find label and drop-down.
    	int idx = addToFindVector(m_prefs.get("ce.LastTextFind","").trim());
    	// The combo box is built on findVector itself, so later addToFindVector calls change its
    	// contents. The combo box is only refreshed through updateUI.
    	findData = new JComboBox(findVector);
    	findData.setSelectedIndex(idx);
        findData.setEditable(true);
        // Caps the height at the preferred size so GridBagLayout cannot stretch the combo box
        // vertically.
        findData.setMaximumSize(findData.getPreferredSize());
    	idx = addToReplaceVector(m_prefs.get("ce.LastTextReplace","").trim());
    	replaceData = new JComboBox(replaceVector);
    	replaceData.setSelectedIndex(idx);
    	replaceData.setEditable(true);
        replaceData.setMaximumSize(replaceData.getPreferredSize());

        findLabel = new JLabel();
    	setComponentText(findLabel, findData, "FindLabel.txt");


    	replaceLabel = new JLabel();
    	setComponentText(replaceLabel, replaceData, "ReplaceWith.txt");


        //Set up optionPanel.
        JPanel matchPanel = new JPanel();
        matchPanel.setLayout(new GridLayout(2,1));
        
        matchCase = new JCheckBox();
        setComponentText(matchCase, "MatchCase.txt");


        matchWord = new JCheckBox();
        setComponentText(matchWord, "MatchWord.txt");


        matchPanel.add(matchCase);
        matchPanel.add(matchWord);

        //Set up directionPanel.
        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new GridLayout(2,1));

        searchDown = new JRadioButton();
        setComponentText(searchDown, "SearchDown.txt");
        
        
        searchDown.setSelected(true);

        searchUp = new JRadioButton();
        setComponentText(searchUp, "SearchUp.txt");

        searchPanel.add(searchDown);
        searchPanel.add(searchUp);

        //Group radio buttons.
        ButtonGroup searchGroup = new ButtonGroup();
        searchGroup.add(searchDown);
        searchGroup.add(searchUp);

        //Place focus in the editor pane
        editorPane.requestFocus();

        // now create and lay out the panel

        optionPanel = new JPanel();
        optionPanel.setLayout(new GridLayout(1,1));
        optionPanel.setBorder(new TitledBorder(m_props.getProperty("Options.txt")));
        optionPanel.add(matchPanel);

        directionPanel = new JPanel();
        directionPanel.setLayout(new GridLayout(1,1));
        directionPanel.setBorder(new TitledBorder(m_props.getProperty("Direction.txt")));
        directionPanel.add(searchPanel);

        JPanel optionsPanel = new JPanel(new GridLayout(1,2));
        optionsPanel.add(optionPanel);
        optionsPanel.add(directionPanel);

        // Create buttons
        buttonPanel = new JPanel(new GridBagLayout());
        
        findButton = createButton("FindNext.txt");
        replaceFindButton = createButton("ReplaceFind.txt");
        replaceButton = createButton("Replace.txt");
        replaceAllButton = createButton("ReplaceAll.txt");

        // All four action buttons take the widest preferred width, so the two-by-two grid lines
        // up. The height comes from replaceAllButton's preferred size.
        Dimension dim = findButton.getPreferredSize();
        int max_button_width = dim.width;
        dim = replaceFindButton.getPreferredSize();
        if (dim.width > max_button_width)
        	max_button_width = dim.width; 
        dim = replaceButton.getPreferredSize();
        if (dim.width > max_button_width)
        	max_button_width = dim.width; 
        dim = replaceAllButton.getPreferredSize();
        if (dim.width > max_button_width)
        	max_button_width = dim.width; 
        dim.width = max_button_width;
        findButton.setPreferredSize(dim);
        replaceFindButton.setPreferredSize(dim);
        replaceButton.setPreferredSize(dim);
        replaceAllButton.setPreferredSize(dim);

        // createButton leaves every button disabled. Replace All and Close are switched on here,
        // Find only when there is text, and the two replace buttons only after a match.
        replaceAllButton.setEnabled(true);

        closeButton = createButton("Close.txt");
        closeButton.setEnabled(true);

        int row = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0,10,5,10);	// top,left,bottom,right
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(findButton, gbc);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0,10,5,10);	// top,left,bottom,right
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(replaceFindButton, gbc);
        row++;

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0,10,0,10);	// top,left,bottom,right
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(replaceButton, gbc);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0,10,0,10);	// top,left,bottom,right
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.CENTER;
        buttonPanel.add(replaceAllButton, gbc);

        // The same gbc is reused for every add, so any field not set again keeps its value from
        // the previous component.
        setLayout(new GridBagLayout());
        row = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0,10,0,0);	// top,left,bottom,right
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        add(findLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0,10,0,0);	// top,left,bottom,right
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        add(findData, gbc);
        row++;

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(10,10,5,0);	// top,left,bottom,right
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        add(replaceLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(10,10,5,0);	// top,left,bottom,right
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        add(replaceData, gbc);
        row++;

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(10,10,5,0);	// top,left,bottom,right
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(optionsPanel, gbc);
        row++;

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(10,10,10,0);	// top,left,bottom,right
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 2.0;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        add(buttonPanel, gbc);
        row++;

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(10,0,0,0);	// top,left,bottom,right
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        add(closeButton, gbc);

    	// Add the KeyListener for the test field
        findData.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e)  {
            	// Enter is skipped because it fires the default Find button. Resetting on its
            	// release would reset the selection and wrap state the search has just set.
            	if(e.getKeyCode() != KeyEvent.VK_ENTER){
	            	String str = (String)findData.getEditor().getItem();
	            	boolean state = str.length() > 0;
	                findButton.setEnabled(state);
	                replaceAllButton.setEnabled(state);
					// Any edit to the find text restarts the search from the top with wrapping
					// cleared.
					resetSearchVariables();
            	}
            }
        });
        String str = (String) findData.getSelectedItem();
        if (str != null && str.length() != 0){
        	findButton.setEnabled(true);
        	findData.setSelectedItem(str);
        }
        resetSearchVariables();

        dialog.getRootPane().setDefaultButton(findButton);
    }

    /**
     * Returns the index of an exact, case-sensitive match, or appends the string. No duplicates
     * are ever added. findData is null while the constructor runs, so there is no refresh then.
     */
    public int addToFindVector(String str)
    {
    	String tmpStr = "";
    	int i;
    	for (i = 0; i < findVector.size(); i++)
    	{
    		tmpStr = (String)findVector.get(i);
    		if (tmpStr.equals(str))
    			return i;	// string already exists
    	}
    	// string not found, add it.
    	findVector.add(str);
    	if (findData != null)
    		findData.updateUI();
    	// After a full scan, i equals the old size, which is the index of the entry just appended.
    	return i;
    }
    public int addToReplaceVector(String str)
    {
    	String tmpStr = "";
    	int i;
    	for (i = 0; i < replaceVector.size(); i++)
    	{
    		tmpStr = (String)replaceVector.get(i);
    		if (tmpStr.equals(str))
    			return i;	// string already exists
    	}
    	// string not found, add it.
    	replaceVector.add(str);
    	if (replaceData != null)
    		replaceData.updateUI();
    	return i;
    }
    
    /**
     * Shows the panel for searching and replacing text.
     */
    public void showFind(JTextComponent textComponent) {
        setTextComponent(textComponent);
        setVisible(true);
        resetSearchVariables();    
    }
    /**
     * Finds the next match, or shows the panel when there is no search text.
     *
     * @param textComponent JTextComponent to use for search parameters
     */
    public void doFindNext(JTextComponent textComponent) {
        if (((String)findData.getSelectedItem()).length() == 0) {
            showFind(textComponent);
        } else {
            setTextComponent(textComponent);
            processFindNext();
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if(o == findButton) {
			// reset is set after a search runs out, so the next action starts again from the top.
			if(reset)
				resetSearchVariables();

        	String str = (String)findData.getEditor().getItem();
        	int idx = addToFindVector(str);
        	// processFindNext reads getSelectedItem, so the typed text must be made the selection
        	// before searching.
        	findData.setSelectedIndex(idx);
			m_prefs.put("ce.LastTextFind", str);

            processFindNext();
        } else if(o == replaceFindButton) {
			if(reset)
				resetSearchVariables();

			String str = (String)replaceData.getEditor().getItem();
        	int idx = addToReplaceVector(str);
        	replaceData.setSelectedIndex(idx);
			m_prefs.put("ce.LastTextReplace", str);

            // Replaces the current match first, then moves on, so the search starts after the
            // inserted text.
            replace();
            processFindNext();
        } else if(o == replaceButton) {
			if(reset)
				resetSearchVariables();

			String str = (String)replaceData.getEditor().getItem();
        	int idx = addToReplaceVector(str);
        	replaceData.setSelectedIndex(idx);
			m_prefs.put("ce.LastTextReplace", str);

            replace();
            replaceButton.setEnabled(false);
            replaceFindButton.setEnabled(false);
        } else if(o == replaceAllButton) {
			if(reset)
				resetSearchVariables();

			String str = (String)replaceData.getEditor().getItem();
        	int idx = addToReplaceVector(str);
        	replaceData.setSelectedIndex(idx);
			m_prefs.put("ce.LastTextReplace", str);

            replaceAll();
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



    private boolean processFindNext() {
		String needle = (String)findData.getSelectedItem();
		String haystack = null;
		Document doc = editorPane.getDocument();
		try {
			haystack = doc.getText(0, doc.getLength());
		} catch (Exception e) {			
			return false;
		}

		// Searching starts at the selection start, and the selection is collapsed to that point.
		int offset = editorPane.getSelectionStart();
		// The first search after a reset starts at the caret, and a wrapped search stops there.
		if (!searchStarted) {
			try {
				searchStartPosition = doc.createPosition(offset);
			} catch (BadLocationException blex) {
				return false;
			}
			searchStarted = true;
		}
		String selectedText = editorPane.getSelectedText();
		editorPane.setSelectionEnd(offset);
		
		if (!matchCase.isSelected()) {
			haystack = haystack.toLowerCase();
			needle = needle.toLowerCase();
		}
		
		// If the needle would hit the string we already found with the same search
		// parameters, offset the search mark to avoid the hit.
		if (needle.equalsIgnoreCase(selectedText)) {
			if(searchDown())
				offset++;
			else
				offset--;
		}
		
		int result = searchFor(needle, haystack, offset);
		// No match, or the search has wrapped past its start. Replace All also ends here, so it
		// shows this message as well.
		if (result == -1) {
		    getToolkit().beep();

		    JOptionPane.showMessageDialog(this,
		    							  m_props.getProperty("FinishedSearching.txt"),
		    							  m_props.getProperty("FinishedTit.txt"),
		    							  JOptionPane.INFORMATION_MESSAGE);
		    
			resetSearchVariables();
			// Makes the next button press start a fresh search from the top.
			reset = true;

		    replaceButton.setEnabled(false);
		    replaceFindButton.setEnabled(false);

			return false;
		}
		// The match is selected, so Replace and the duplicate-hit check above work on it.
		editorPane.setSelectionStart(result);
		editorPane.setSelectionEnd(result + needle.length());
		m_errorField.setText(" ");
		replaceButton.setEnabled(true);
		replaceFindButton.setEnabled(true);

		return true;
    }





    private boolean searchDown() {
        return (searchDown.isSelected());
    }

	/**
	 * search starting at offset using needle as the search string offset
	 * is where in haystack to start looking.  It loops, because if matchWord
	 * is true it may have to search again past a hit that is not a word.
	 * @param needle the thing to look for
	 * @param haystack the thing to look in
	 * @param offset the index into haystack to start looking
	 * @return offset where found or -1 if not found
	 */
    private int searchFor(String needle, String haystack, int offset) {

		int result = -1;
        int wrapSearchOffset;

        while (true) {
            // Set the offset when wrapping the search.
            if(searchDown())
                wrapSearchOffset = 0;
            else
                wrapSearchOffset = haystack.length();

            // Look for the needle in the haystack.
            if (searchDown())
                result = haystack.indexOf(needle, offset);
            else
                result = haystack.lastIndexOf(needle, offset);

            // If not found and search is not wrapped, wrap and search again.
            if(result == -1) {
                // searchWrap is cleared only by resetSearchVariables. After one wrap, the next miss
                // ends the search, even across later Find Next calls.
                if(searchWrap)
                    return result; // Stop search as already wrapped search once.

                // If the string wasn't found do the search again from the
                // beginning of the document works for up and down searches
                searchWrap = true;
                // Wrapping restarts at 0 for down and at the end for up.
                offset = wrapSearchOffset;
                continue;
            }

            // After a wrap, a hit at or beyond the start position ends the search. With the start
            // at 8, a down search gives 5 - 8 < 0 for a hit at 5, so it is kept, and 9 - 8 >= 0
            // for a hit at 9, so it stops. An up search stops at a hit before the start.
            int wrapResult = 0;
            // See if document has wrapped and result location is > expected search location.
            if(searchDown())
                wrapResult = result - searchStartPosition.getOffset();
            else
                wrapResult = searchStartPosition.getOffset() - result - 1;

            // Found the string, but document has wrapped and search has gone past
            // starting point of search.
            if(searchWrap && (wrapResult >= 0))
                return -1; // Stop search as already wrapped search once.

            // If search matches exactly, return it's location.
            if(!matchWord.isSelected())
                return result;

            // Test to see if the search matches as a word, if not keep looking.
            if (isWord(haystack, result, needle.length()))
                return result;

            // Steps one character past a hit that is not a whole word and searches again.
            if(searchDown())
                offset = result + 1;
            else
                offset = result - 1;
        }
    }

    /**
     * A hit is a word when the characters just before and just after it are delimiters. For "cat"
     * at 2 in "a cat.", index 1 is a space and index 5 is '.', so it counts.
     */
    private boolean isWord(String haystack, int offset, int length) {
	    int leftSide = offset - 1;
		int rightSide = offset + length;
		if(isDelimiter(haystack, leftSide) && isDelimiter(haystack, rightSide))
		    return true;
		else
		    return false;
    }

    private boolean isDelimiter(String haystack, int offset) {
	// Positions outside the text count as delimiters, so hits at the very start or end of the
	// document can still be words.
	if(offset < 0 || offset >= haystack.length())
	    return true;

	char ch = haystack.charAt(offset);
	// Only letters and digits join a word, so '_' and '-' split words.
	if(Character.isLetterOrDigit(ch))
	    return false;

	return true;
    }

    private void processClose() {
        parent.dispose();
    }

    private void setTextComponent(JTextComponent textComponent) {
        resetSearchVariables();
    }

    /**
     * The search starts at 0 with no wrap, and the caret moves to the top, so the next search
     * covers the document from the beginning.
     */
    private void resetSearchVariables() {
		try {
			searchWrap = false;
			searchStarted = false;
            reset = false;

			// Set the position to start searching from.
			searchStartPosition = editorPane.getDocument().createPosition(0);

			// Reset the selection.
			editorPane.setSelectionStart(0);
			editorPane.setSelectionEnd(0);
		}
		catch (BadLocationException blex) {
			System.out.println(blex);
		}
    }
    
    public void stateChanged(ChangeEvent e)
    {
       	// While this panel is hidden, Find is made the dialog's default button again.
       	if (!isVisible())
       		parent.getRootPane().setDefaultButton(findButton);
    }

	/**
	 * The property value marks its mnemonic with '&'. The label shows the text without it, and the
	 * mnemonic moves focus to companion.
	 */
	public void setComponentText(JLabel label,
    		 					 JComponent companion,
								 String key)
	{
		String mtxt = null;
		String txt = null;
		int mkey = 0;

		// properties string key.txt can have the keyboard equivalent mnemonic set
		// using the '&' character.
		mtxt = m_props.getProperty(key);
		txt = Util.getLabelWithoutMnemonic(mtxt);	// Strip out the mnemonic '&' character
		mkey = Util.getDisplayedMnemonic(mtxt);		// Returns the mnemonic '&' character in key form
		
		label.setText(txt);
		label.setDisplayedMnemonic(mkey);
		label.setLabelFor(companion);
	}
	public void setComponentText(AbstractButton button,
			 					 String key)
	{
		String mtxt = null;
		String txt = null;
		int mkey = 0;
		
		mtxt = m_props.getProperty(key);
		txt = Util.getLabelWithoutMnemonic(mtxt);	// Strip out the mnemonic '&' character
		mkey = Util.getDisplayedMnemonic(mtxt);		// Returns the mnemonic '&' character in key form
		
		button.setText(txt);
		button.setMnemonic(mkey);
	}
	/**
	 * Focus goes to the find combo box instead of the panel.
	 */
	public void requestFocus() {
		findData.grabFocus();
	}
	private void replace() {
		// The replacement is bracketed as one compound edit, so a single undo reverts it.
		editorPane.getUndoHandler().compoundStart();
		replaceOne();
		editorPane.getUndoHandler().compoundEnd();
	}

	/**
	 * Every replacement is one compound edit, and the caret goes back to where it was before the
	 * run.
	 */
	private void replaceAll() {
		// An empty find text would match at the caret for ever.
		if (((String)findData.getSelectedItem()).length() == 0)
			return;
		int pos = editorPane.getCaretPosition();
		editorPane.getUndoHandler().compoundStart();
		// replaceSelection leaves the caret after the inserted text with nothing selected, so each
		// downward search resumes after the previous replacement.
		while (processFindNext()) {
			int start = editorPane.getSelectionStart();
			replaceOne();
			// An upward search resumes where a hit ends before the inserted text, so that text is
			// not found again. At the top it goes on from the end once, stopping above the text
			// inserted at the top.
			if (!searchDown()) {
				int back = start - ((String)findData.getSelectedItem()).length();
				if (back < 0 && searchWrap)
					break;
				if (back < 0) {
					searchWrap = true;
					try {
						searchStartPosition = editorPane.getDocument().createPosition(editorPane.getCaretPosition());
					} catch (BadLocationException blex) {
					}
					back = editorPane.getDocument().getLength();
				}
				editorPane.setCaretPosition(back);
			}
		}
		editorPane.getUndoHandler().compoundEnd();
		editorPane.setCaretPosition(Math.min(pos, editorPane.getDocument().getLength()));
	}

	private void replaceOne() {
		String newPhrase = (String)replaceData.getSelectedItem();
		// Replaces whatever the editor currently has selected with the chosen replace text.
		editorPane.replaceSelection(newPhrase);
	}
}
