package com.ralnoro.email.client.content;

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

/**
 * A simple find panel.
 */
public class FindPanel  extends JPanel
                            implements ActionListener, ChangeListener {
		
	private static final long serialVersionUID = 1L;
	
	private static final int TEXT_FIELD_SIZE = 30;
	
	// ==================================================
	// Member Variables to hold the GUI components
	// ==================================================
	private JLabel                  findLabel;
	private JTextField              findData;
	private JCheckBox               matchCase;
	private JCheckBox               matchWord;
	private JRadioButton            searchUp;
	private JRadioButton            searchDown;
	private JRadioButton            inSource;
	private JRadioButton            inRendered;
	private JButton                 findNextButton;
	private JButton                 closeButton;
	private JDialog                 parent;
	private JPanel                  optionPanel;
	private JPanel                  commandPanel;

	// ==================================================
	// Member Variables to hold the Properties file object
	// and its associated helper methods
	// ==================================================
	Properties					m_props 			= EmailServerClientUtils.getProperties();
	
	
	// ==================================================
	// Member Variables to hold saved values from the Preferences
	// permanent storage mechanism
	// ==================================================
	private Preferences			    m_prefs				= Preferences.userNodeForPackage(FindPanel.class);
	
	private JTextField				m_errorField 		= null;		// Means of communicating error messages

	private boolean                 reset               = false;
	
	private JTextComponent			textComponent;
	
	private JEditorPane editorPane						= null;
	private JEditorPane renderedPane					= null;

	/**
	 * The character position in the text component where the search
	 * started.
	 */
	private Position  searchStartPosition;

	/**
     * An indication of whether the search has wrapped.
	 */
	private boolean					searchWrap;

	/**
     * Constructor
	 */
	public FindPanel(JDialog dialog, JEditorPane editorPane, JEditorPane renderedPane, Object whoHadFocus, JTextField errorField) {
		super();
		
		GridBagConstraints	gbc	= new GridBagConstraints();
		
		// Save some important components that are provided on the constructor
		m_errorField = errorField;

		this.editorPane = editorPane;
		this.renderedPane = renderedPane;

		parent= dialog;

		findData = new JTextField(TEXT_FIELD_SIZE);
		findData.setMaximumSize(findData.getPreferredSize());
		// Restores the last search text from user preferences; trimmed so stray spaces saved
		// earlier are not searched for.
		findData.setText(m_prefs.get("LastTextFind", "").trim());

		findLabel = new JLabel();
		setComponentText(findLabel, findData, "FindLabel.txt");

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

		searchDown.setSelected(true);
		
		searchUp = new JRadioButton();
		setComponentText(searchUp, "SearchUp.txt");
		
		searchPanel.add(searchDown);
		searchPanel.add(searchUp);

		ButtonGroup searchGroup = new ButtonGroup();
		searchGroup.add(searchDown);
		searchGroup.add(searchUp);

		JPanel inPanel = new JPanel();
		inPanel.setBorder(new TitledBorder(m_props.getProperty("In.txt")));
		inPanel.setLayout(new GridLayout(2, 1));

		inSource = new JRadioButton(m_props.getProperty("Source.txt"));
		inRendered = new JRadioButton(m_props.getProperty("Rendered.txt"));

		inPanel.add(inSource);
		inPanel.add(inRendered);

		inSource.addActionListener(this);
		inRendered.addActionListener(this);

		// The pane that had focus when the dialog opened becomes the search target, and the
		// matching In radio is selected. Otherwise the source pane is used, so editorPane must not
		// be null.
		if ((whoHadFocus == renderedPane) && (renderedPane != null)) {
			textComponent = renderedPane;
			renderedPane.requestFocus();
			inRendered.setSelected(true);
		} else {
			textComponent = editorPane;
			editorPane.requestFocus();
			inSource.setSelected(true);
		}
		// Without a rendered pane only the source can be searched
		if (renderedPane == null) {
                  	inRendered.setEnabled(false);
                  	inSource.setSelected(true);        
                }

		ButtonGroup inGroup = new ButtonGroup();
		inGroup.add(inSource);
		inGroup.add(inRendered);

		optionPanel = new JPanel();
		optionPanel.setLayout(new GridLayout(1, 2));
		optionPanel.setBorder(new TitledBorder(m_props.getProperty("Options.txt")));
		optionPanel.add(matchPanel);
		optionPanel.add(searchPanel);


		// Create a panel to hold the find and close buttons
		
		commandPanel = new JPanel();
		commandPanel.setLayout(new GridBagLayout());

		findNextButton = createButton("FindNext.txt");
		
		gbc.fill		= GridBagConstraints.BOTH;
		gbc.gridwidth	= 1;
		gbc.gridheight	= 1;
		gbc.weightx		= 1.0f;
		gbc.weighty		= 1.0f;
		gbc.insets		= new Insets(0, 15, 5, 10);
		gbc.gridx		= 0;
		gbc.gridy		= 0;
		gbc.anchor		= GridBagConstraints.NORTH;
		commandPanel.add(findNextButton, gbc);

		closeButton = createButton("Close.txt");
		closeButton.setEnabled(true);
		
		gbc.fill		= GridBagConstraints.BOTH;
		gbc.gridwidth	= 1;
		gbc.gridheight	= 1;
		gbc.weightx		= 1.0f;
		gbc.weighty		= 1.0f;
		gbc.insets		= new Insets(5, 15, 5, 10);
		gbc.gridx		= 0;
		gbc.gridy		= 1;
		gbc.anchor		= GridBagConstraints.NORTH;
		commandPanel.add(closeButton, gbc);
		
		Font f 			= findNextButton.getFont();
		// The bottom inset grows with the font so the button column keeps its shape at larger
		// sizes. For example, a 12 point font gives a 60 pixel inset.
		int padding 	= f.getSize()*5;
		setLayout(new GridBagLayout());


		// Add the components to the layout
		
		gbc.fill		= GridBagConstraints.HORIZONTAL;
		gbc.gridwidth	= 1;
		gbc.gridheight	= 1;
		gbc.insets		= new Insets(10, 10, 5, 0);
		gbc.gridx		= 0;
		gbc.gridy		= 0;
		gbc.anchor		= GridBagConstraints.NORTHWEST;
		add(findLabel, gbc);

		gbc.fill		= GridBagConstraints.HORIZONTAL;
		gbc.gridwidth	= 1;
		gbc.gridheight	= 1;
		gbc.insets		= new Insets(0, 10, 5, 0);
		gbc.gridx		= 0;
		gbc.gridy		= 1;
		gbc.weightx		= 1.0f;
		gbc.anchor		= GridBagConstraints.NORTHWEST;
		add(findData, gbc);

		gbc.fill		= GridBagConstraints.HORIZONTAL;
		gbc.gridwidth	= 1;
		gbc.gridheight	= 2;
		gbc.insets		= new Insets(0, 0,  padding, 0);
		gbc.gridx		= 1;
		gbc.gridy		= 1;
		gbc.weightx		= 2.0f;
		gbc.anchor		= GridBagConstraints.NORTHEAST;
		add(commandPanel, gbc);

		gbc.fill		= GridBagConstraints.HORIZONTAL;
		gbc.gridwidth	= 1;
		gbc.gridheight	= 1;
		gbc.insets		= new Insets(0, 10, 5, 0);
		gbc.gridx		= 0;
		gbc.gridy		= 2;
		gbc.anchor		= GridBagConstraints.NORTHWEST;
		add(inPanel, gbc);

		gbc.fill		= GridBagConstraints.HORIZONTAL;
		gbc.gridwidth	= 1;
		gbc.gridheight	= 1;
		gbc.insets		= new Insets(0, 10, 5, 0);
		gbc.gridx		= 0;
		gbc.gridy		= 3;
		gbc.anchor		= GridBagConstraints.NORTHWEST;
		add(optionPanel, gbc);

		// Track the typed text; the <enter> key is left to the dialog's
		// default button.
		
		findData.addKeyListener(new KeyAdapter() {		
			// Enter is ignored here so that pressing it runs the default Find Next button without
			// first resetting the search state.
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					return;
				} else {
					// Enable the find next button based on whether the user typed something in the field
					boolean state = findData.getDocument().getLength()>0;
					// The text is saved on every key release, not only when a search runs.
					m_prefs.put("LastTextFind", findData.getText().trim());
					findNextButton.setEnabled(state);
					// Any change to the search text starts the search over from the top of the
					// document.
					resetSearchVariables();
				}
			}
		});

		// With remembered text, Find Next starts enabled and the text is preselected, so typing
		// replaces it.
		if (findData.getText() != null && findData.getText().length() != 0) {
			findNextButton.setEnabled(true);
			//Select data for easy removal
			findData.setSelectionStart(0);
			findData.setSelectionEnd(findData.getText().length());
		}
		
		// Must come after textComponent is assigned above, because it reads the component's
		// document.
		resetSearchVariables();
		
		// Makes Enter in the dialog trigger Find Next.
		dialog.getRootPane().setDefaultButton(findNextButton);
	}
	
	// ********************* Start call-back implementations ************************
	
	/**
	 * Show the panel in find mode.
     * @param textComponent a text component to work with.  This
	 * should be the text component that previously had the focus,
	 */
	public void showFind(JTextComponent textComponent) {
		setTextComponent(textComponent);
		showReplaceComponents(false);
		setVisible(true);
		resetSearchVariables();
	}

	/**
	 * A find next.
     * @param textComponent a text component to work with.  This
	 * should be the text component that previously had the focus,
	 */
	public void doFindNext(JTextComponent textComponent) {
		
		// Empty search text opens the panel instead of searching.
		if (findData.getText().length() == 0) {
			showFind(textComponent);
		} else {
			setTextComponent(textComponent);
			processFindNext();
		}
	}
	
	/**
	 * Show the panel in replace mode.
     * @param textComponent a text component to work with.  This
	 * should be the text component that previously had the focus,
	 */
	public void showReplace(JTextComponent textComponent) {
		setTextComponent(textComponent);
		showReplaceComponents(true);
		setVisible(true);
		findData.requestFocus();
		resetSearchVariables();
	}
	
	/**
	 * Hook for showing or hiding replace components; this panel has none,
	 * so it does nothing.
     * @param value true to show the replace components,
	 * false to hide them.
	 */
	private void showReplaceComponents(boolean value) {
	}


	// ********************* Start ActionListener implementations ************************
	
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();

		if (o == findNextButton) 
        {
			// Set after a search came up empty, so the next click starts again from the top.
			if (reset)
				resetSearchVariables();

			processFindNext();
        } 
        else if (o ==  closeButton) 
        {
			processClose();
        } 
        else if (o == inRendered) 
        {
			renderedPane.requestFocus();
			setTextComponent(renderedPane);
        } 
        else if (o == inSource)
        {
			editorPane.requestFocus();
			setTextComponent(editorPane);
        }

	}


	private JButton createButton(String key) {
		JButton button = new JButton();

		setComponentText(button, key);
		
		// Buttons start disabled. Find Next is enabled once there is text, and Close is enabled by
		// its caller.
		button.setEnabled(false);
		button.addActionListener(this);

		return button;
	}


	private boolean processFindNext() {
		String needle = findData.getText();

		String haystack = null;
		Document doc = textComponent.getDocument();
		try {
			// The whole document is copied each time. If the read fails, the method returns
			// without a beep or message.
			haystack = doc.getText(0, doc.getLength());
		} catch (Exception e) {
			return false;
		}

		// Get a traversal position based on the selection.
		int offset = textComponent.getSelectionStart();
		String selectedText = textComponent.getSelectedText();

		// Collapses any selection to its start, so a failed search leaves nothing selected.
		textComponent.setSelectionEnd(offset);

		if (!matchCase.isSelected()) {
			haystack = haystack.toLowerCase();
			needle = needle.toLowerCase();
		}
		// Step past a match that is already selected.
		if (needle.equalsIgnoreCase(selectedText)) {
			// A match that is already selected is skipped by one character so it is not found
			// again. For example, with a selection at 10, a downward search starts at 11 and an
			// upward one at 9.
			if (searchDown()) {
				offset++;
			} else {
				offset--;
			}
		}

		int result = searchFor(needle, haystack, offset);

		if (result == -1) {
			getToolkit().beep();
			JOptionPane.showMessageDialog(
					this,
					m_props.getProperty("FinishedSearching.txt"),
					m_props.getProperty("FinishedTit.txt"), 
					JOptionPane.INFORMATION_MESSAGE);
			// The next Find Next click resets the start position and wrap flag before searching.
			reset = true;
			return false;
		} 
		else {
			textComponent.setSelectionStart(result);
			// needle.length() is the length of the possibly lowercased needle.
			textComponent.setSelectionEnd(result + needle.length());
		}

		// Clear any error messages that might have exist from last search
		m_errorField.setText(" ");
		
		return true;
	}


	private boolean searchDown() {
		return searchDown.isSelected();
	}


	/**
     * Search for the given pattern in the text.
     * 
	 * @param needle
     *            the text to search for
	 * @param haystack
     *            the text to search in
	 * @param offset
     *            the start offset
	 * @return the location of the search pattern, otherwise -1
	 */
	private int searchFor(String needle, String haystack, int offset) {
		int result;
		int wrapSearchOffset;

		if (searchDown()) {
			// When nothing is found, a downward search wraps to the start of the text and an
			// upward search wraps to the end.
			wrapSearchOffset = 0;
			result = haystack.indexOf(needle, offset);
		} 
		else {
			wrapSearchOffset = haystack.length();
			result = haystack.lastIndexOf(needle, offset);
		}

		if (result == -1) {
			if (searchWrap) { // This means the wrap search has already happen, so just return.
				return result;
			} else {
				// Set before recursing, so a second miss returns -1 and only one wrap is ever
				// attempted.
				searchWrap = true;
				return searchFor(needle, haystack, wrapSearchOffset);
			}
		}

		// Distance of the result from the search start position in the
		// search direction; non-negative means the start has been reached.
		
		int wrapResult;

		if (searchDown()) {
			// Downward example: a start of 5 and a match at 7 give 2, and once wrapped any value
			// of 0 or more ends the search.
			wrapResult = result - searchStartPosition.getOffset();
		} else {
			// Upward example: a start of 5 and a match at 3 give 1. A match at the start itself
			// gives -1.
			wrapResult = searchStartPosition.getOffset() - result - 1;
		}

		// Only determine if there's no more to search on a wrap.  If this
		// isn't a wrap, then the wrapResult value doesn't have any meaning.
		
		if (searchWrap && (wrapResult >= 0)) {
			return -1;
        }

		// Each hit that is not a whole word recurses one position further in the search direction.
		if (matchWord.isSelected() && !isWord(haystack, result, needle.length())) {
			if (searchDown()) {
				return searchFor(needle, haystack, result + 1);
			} else {
				return searchFor(needle, haystack, result - 1);
			}
		}

		return result;
	}


	private boolean isWord(String haystack, int offset, int length) {
		int leftSide = offset - 1;
		int rightSide = offset + length;

		// Both neighbours must be delimiters for the match to count as a whole word.
		if (isDelimiter(haystack, leftSide) && isDelimiter(haystack, rightSide)) {
			return true;
		} else {
			return false;
		}
	}


	private boolean isDelimiter(String haystack, int offset) {

		// Positions outside the text count as delimiters, so matches at the very start or end of
		// the text can count as whole words.
		if (offset < 0 || offset >= haystack.length()) {
			return true;
		} else {
			char ch = haystack.charAt(offset);
			return !Character.isLetterOrDigit(ch);
		}
    }


	private void processClose() {
		parent.dispose();
	}


	private void setTextComponent(JTextComponent textComponent) {
		// The search state is kept when the same component is passed again, so repeated Find Next
		// calls continue from the last match.
		if (this.textComponent != textComponent) {
			this.textComponent = textComponent;
			resetSearchVariables();
		}
	}


	/**
	 * Restarts the search: the start point returns to offset 0 and any selection is cleared. A
	 * Position is used so the start follows edits to the document.
	 */
	private void resetSearchVariables() {
		try {
			searchWrap = false;
			reset = false;
			searchStartPosition = textComponent.getDocument().createPosition(0);
			textComponent.setSelectionStart(0);
			textComponent.setSelectionEnd(0);
		} catch (BadLocationException ble) {
			System.out.println(ble);
		}
    }
	
	
    public void stateChanged(ChangeEvent e) {
        // While this panel is hidden, make the Find button the
		// dialog's default button.
		if (!isVisible()) {
			parent.getRootPane().setDefaultButton(findNextButton);
        }
    }


	public void setComponentText(JLabel label,  JTextComponent companion, String key) {
		String 	mtxt 	= null;
		String 	txt 	= null;
		int 	mkey	= 0;

		mtxt = m_props.getProperty(key);
		
		// The property value carries both the label text and its mnemonic, which are split apart
		// here.
		txt  = Util.getLabelWithoutMnemonic(mtxt);
		mkey = Util.getDisplayedMnemonic(mtxt);
		
		label.setText(txt);
		label.setDisplayedMnemonic(mkey);
		label.setLabelFor(companion);
	}


	public void setComponentText(AbstractButton button,  String key) {
		String 	mtxt 	= null;
		String 	txt 	= null;
		int 	mkey	= 0;

		mtxt = m_props.getProperty(key);
		
		txt  = Util.getLabelWithoutMnemonic(mtxt);
		mkey = Util.getDisplayedMnemonic(mtxt);
		
		button.setText(txt);
		button.setMnemonic(mkey);
	}


	/**
     * Request focus on the find text field.
	 */
	public void requestFocus() {
		// grabFocus is used so the text field takes focus directly.
		findData.grabFocus();
	}

}
