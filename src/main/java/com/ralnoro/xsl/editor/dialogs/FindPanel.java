/*
 * Lays out a find panel and runs a text search over one editor pane, selecting each hit. Find
 * Next, which is also the dialog's default button, calls processFindNext; that method reads the
 * whole document, steps past a selection that already equals the search text, and asks searchFor
 * for the next offset. searchFor keeps its progress in searchWrap and searchStartPosition,
 * wrapping once to the other end of the text. resetSearchVariables restores that state and moves
 * the caret to 0. The last search text is kept per user in Preferences.
 */
package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.swing.visuals.util.Util;
import com.ralnoro.xsl.editor.Utils;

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
 * <code>FindPanel</code>
 * <p>
 * A panel for searching text in an editor pane.
 *
 * This class does or works with the following:
 * <ul>
 * 	<li>matches case
 * 	<li>matches only on "word" boundaries
 * 	<li>searches up and down on a wrap-around buffer 
 * 	<li>adds the default action to the find button
 * 	<li>selects the found text in the editor pane
 * 	<li>closes the dialog when the close button is pressed
 * 	<li>en/dis-ables the find button as appropriate
 *  <li>sets the mnemonics and labels from a resource file
 * </ul>
 */
public class FindPanel extends JPanel implements ActionListener, ChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Width of the search field in columns; its maximum size is then pinned to its preferred size
	 * so the layout does not stretch it.
	 */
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
	 	
	Properties m_props = Utils.getProperties();

	/**
	 * Per-user node holding the last search text under xe.LastTextFind, read in the constructor
	 * and written on every key release in the field.
	 */
	private Preferences 	m_prefs		= Preferences.userNodeForPackage(FindPanel.class);

	private JTextField		m_errorField = null;
	
	/**
	 * Set after a search ends without a hit, so the next Find Next click starts over from offset
	 * 0.
	 */
	private boolean reset = false;
	
	private javax.swing.JEditorPane editorPane = null;

	/**
	 * resetSearchVariables always sets this to offset 0; searchWrap records whether the search has
	 * already wrapped once.
	 */
	private Position searchStartPosition;
	private boolean searchWrap;

	/**
	 * Constructor for FindPanel.
	 * 
	 * @param dialog  JDialog
	 *                The connected JDialog.  
	 *                
	 * @param editorPane JEditorPane
	 *                The editor pane that is searched.
	 * 
	 * @param errorField JTextField
	 *                The status field that is cleared after a successful search.
	 *                
	 */
	
	public FindPanel(JDialog dialog, JEditorPane editorPane, JTextField errorField) {
		GridBagConstraints gbc = new GridBagConstraints();

		m_errorField = errorField;
		this.editorPane = editorPane;
		
		parent = dialog;
		findData = new JTextField(TEXT_FIELD_SIZE);
		findData.setMaximumSize(findData.getPreferredSize());
		findData.setText(m_prefs.get("xe.LastTextFind","").trim());
		findLabel = new JLabel();
		setComponentText(findLabel, findData, "FindLabel.txt");

		JPanel matchPanel = new JPanel();
		matchPanel.setLayout(new GridLayout(2, 1));
		matchCase 	= new JCheckBox();
		setComponentText(matchCase, "MatchCase.txt");

		matchWord 	= new JCheckBox();
		setComponentText(matchWord, "MatchWord.txt");

		matchPanel.add(matchCase);
		matchPanel.add(matchWord);

		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new GridLayout(2, 1));
		searchDown 	= new JRadioButton();
		setComponentText(searchDown, "SearchDown.txt");
		// Down is normal default for running searchs
		searchDown.setSelected(true);

		searchUp 	= new JRadioButton();
		setComponentText(searchUp, "SearchUp.txt");

		searchPanel.add(searchDown);
		searchPanel.add(searchUp);

		ButtonGroup searchGroup = new ButtonGroup();
		searchGroup.add(searchDown);
		searchGroup.add(searchUp);

		editorPane.requestFocus();
		
		optionPanel = new JPanel();
		optionPanel.setLayout(new GridLayout(1, 2));
		optionPanel.setBorder(new TitledBorder(m_props.getProperty("Options.txt")));
		optionPanel.add(matchPanel);
		optionPanel.add(searchPanel);

		commandPanel = new JPanel();
		commandPanel.setLayout(new GridBagLayout());
		findNextButton = createButton("FindNext.txt");
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0d;
		gbc.weighty = 1.0d;
		gbc.insets = new Insets(0, 15, 5, 10);
		gbc.gridx = 0;
		gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
		commandPanel.add(findNextButton, gbc);

		closeButton = createButton("Close.txt");
		closeButton.setEnabled(true);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0d;
		gbc.weighty = 1.0d;
        // bottom inset matches the find next button
		gbc.insets = new Insets(5, 15, 5, 10);
		gbc.gridx = 0;
		gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTH;
		commandPanel.add(closeButton, gbc);

		Font font = findNextButton.getFont();
		// Bottom inset under the command panel, five times the button font size, e.g. 60 pixels
		// for a 12-point font.
		int padding = font.getSize() * 5;

		setLayout(new GridBagLayout());
		// findLabel
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(10, 10, 5, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
	      gbc.anchor = GridBagConstraints.NORTHWEST;
		add(findLabel, gbc);
		// findData
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 10, 5, 0);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0d;
	      gbc.anchor = GridBagConstraints.NORTHWEST;
		add(findData, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// commandPanel
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.insets = new Insets(0, 0, padding, 0);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 2.0d;
       gbc.anchor = GridBagConstraints.NORTHEAST;
		add(commandPanel, gbc);
		// optionPanel
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 10, 5, 0);
		gbc.gridx = 0;
		gbc.gridy = 2;
       gbc.anchor = GridBagConstraints.NORTHWEST;
		add(optionPanel, gbc);

		findData.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Enter is skipped because it fires the default Find Next button, and resetting
				// here would send the caret back to 0 between searches. Other keys save the text,
				// enable Find Next only for non-empty text and restart the search.
				if( e.getKeyCode() != KeyEvent.VK_ENTER ) {
					boolean state = findData.getDocument().getLength() > 0;
					m_prefs.put("xe.LastTextFind",findData.getText().trim());
					findNextButton.setEnabled(state);
					resetSearchVariables();
				}	
			}
		});

		// createButton leaves Find Next disabled, so it is enabled here only when saved text was
		// restored; selecting that text lets the first keystroke replace it.
		if (findData.getText() != null && findData.getText().length() != 0) {
			findNextButton.setEnabled(true);
			findData.setSelectionStart(0);
			findData.setSelectionEnd(findData.getText().length());
		}

		resetSearchVariables();
		dialog.getRootPane().setDefaultButton(findNextButton);
	}

	public void showFind(JTextComponent textComponent) {
		setTextComponent(textComponent);
		showReplaceComponents(false);
		setVisible(true);
		resetSearchVariables();
	}

	/**
	 * With an empty field this shows the panel instead of searching, so no empty needle is
	 * searched from here.
	 */
	public void doFindNext(JTextComponent textComponent ) {
		if( findData.getText().length() == 0 ) {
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

	// This panel has no replace components to show or hide.
	private void showReplaceComponents(boolean value) {
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == findNextButton) {
			if( reset )
				resetSearchVariables();
			processFindNext();
		} else if (source == closeButton) {
			processClose();
		}
	}

	private JButton createButton(String key) {
		JButton button = new JButton();
		setComponentText(button, key);;
		button.setEnabled(false);
		button.addActionListener(this);
		return button;
	}

	/**
	 * Returns true after selecting a match; returns false when the document text can't be read or
	 * no match remains, the latter with a beep, a message and a reset.
	 */
	private boolean processFindNext() {
		String needle = findData.getText();
		String haystack = null;
		Document doc = editorPane.getDocument();
		try {
			haystack = doc.getText(0,doc.getLength());
		} catch (Exception ble) {
			return false;
		}

		int offset = editorPane.getSelectionStart();
		String selectedText = editorPane.getSelectedText();
		// Collapses the selection to its start, so the search begins at the old match position.
		editorPane.setSelectionEnd(offset);

		// Without Match Case both strings are lowercased, so indexOf and lastIndexOf compare them
		// without regard to case.
		if (!matchCase.isSelected()) {
			haystack = haystack.toLowerCase();
			needle = needle.toLowerCase();
		}

		// A selection already equal to the search text moves the start one character in the search
		// direction, so a selection at 40 makes a downward search begin at 41.
		if (needle.equalsIgnoreCase(selectedText)) {
			if (searchDown()) {
				offset++;
			} else {
				offset--;
			}
		}

		int result = searchFor(needle, haystack, offset);

		if (result == -1) {
			getToolkit().beep();
			JOptionPane.showMessageDialog(this,
				m_props.getProperty("FinishedSearching.txt"),
				m_props.getProperty("FinishedTit.txt"),
				JOptionPane.INFORMATION_MESSAGE);
			resetSearchVariables();
			reset = true;
			return false;
		}

		editorPane.setSelectionStart(result);
		editorPane.setSelectionEnd(result + needle.length());
		m_errorField.setText(" ");
		return true;
	}

	private boolean searchDown() {
		return searchDown.isSelected();
	}

	/**
	 * Downward searches use indexOf and wrap to 0; upward ones use lastIndexOf and wrap to the
	 * text length. A miss after searchWrap is set returns -1.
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
		if (result == -1) {
			if (searchWrap) {
				return result;
			}
			searchWrap = true;
			return searchFor(needle, haystack, wrapSearchOffset);
		} 
		
		// after wrapping, stop once the search passes its start position
		int wrapResult;
		// Once wrapped, a downward hit at or after the start position, or an upward hit before it,
		// ends the search; with the start at 0, a downward hit at 12 gives wrapResult 12 and
		// returns -1.
		if (searchDown()) {
			wrapResult = result - searchStartPosition.getOffset();
		} else {
			wrapResult = searchStartPosition.getOffset() - result - 1;
		}
		if (searchWrap && wrapResult >= 0) {
			return -1;
		}

		// A hit not bounded by delimiters is skipped by searching again one character further in
		// the search direction, keeping the wrap state.
		if (matchWord.isSelected() && !isWord(haystack, result, needle.length())) {
			if (searchDown()) {
				return searchFor(needle, haystack, result + 1);
			}
			return searchFor(needle, haystack, result - 1);
		}

		return result;
	}

	/**
	 * For needle cat in a cat, index 1 is a space and index 5 is past the end, so it is a word; in
	 * a cats the trailing s fails the right side.
	 */
	private boolean isWord(String haystack, int offset, int length) {
		int leftSide = offset - 1;
		int rightSide = offset + length;
		if (!isDelimiter(haystack, leftSide) || !isDelimiter(haystack, rightSide)) {
			return false;
		}
		return true;
	}

	private boolean isDelimiter(String haystack, int offset) {
		// Positions outside the text count as delimiters, as does any character that is not a
		// letter or digit, such as a space, underscore or hyphen.
		if (offset < 0 || offset >= haystack.length()) {
			return true;
		}
		char ch = haystack.charAt(offset);

		return !Character.isLetterOrDigit(ch);

	}

	private void processClose() {
		parent.dispose();
	}

	/**
	 * The argument is ignored, so searches always run over the pane given to the constructor.
	 */
	private void setTextComponent(JTextComponent textComponent) {
		resetSearchVariables();
	}

	private void resetSearchVariables() {
		try {
			searchWrap = false;
			reset = false;
			searchStartPosition = editorPane.getDocument().createPosition(0);
			editorPane.setSelectionStart(0);
			editorPane.setSelectionEnd(0);
		} catch (BadLocationException ble) {
			System.out.println(ble);
		}
	}

	/**
	 * While the panel is hidden, Find Next is made the dialog's default button again.
	 */
	public void stateChanged(ChangeEvent e) {
		if (!isVisible()) {
			parent.getRootPane().setDefaultButton(findNextButton);
		}
	}

	
	/**
	 * Display text and mnemonic both come from one resource value through Util; labelFor makes the
	 * label's mnemonic focus its companion.
	 */
	public void setComponentText( JLabel label, JTextComponent companion, String key ) {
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

	public void setComponentText( AbstractButton button, String key ) {
		String mtxt = null;
		String txt = null;
		int mkey = 0;
		mtxt = m_props.getProperty(key);
		txt = Util.getLabelWithoutMnemonic(mtxt);
		mkey = Util.getDisplayedMnemonic(mtxt);
		button.setText(txt);
		button.setMnemonic(mkey);
	}

	/**
	 * Sets the focus to the findData component of this panel.
	 * 
	 * @see java.awt.Component#requestFocus()
	 */
	public void requestFocus() {
		// Focus requests on the panel are sent to the search field.
		findData.grabFocus();
	}
}
