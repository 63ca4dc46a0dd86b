/*
 * Builds a find-and-replace form over a SourceEditorPane and searches the document text up or
 * down, either case-blind or case-sensitive, and optionally for whole words only. A search wraps
 * once to the far end of the text. Button clicks arrive in actionPerformed, which stores the typed
 * text in the history vectors and in preferences, then calls processFindNext, replace or
 * replaceAll. processFindNext copies the current text, chooses the starting offset, asks searchFor
 * for a hit and selects it. The search state (start position, wrap flag, started flag, pending
 * reset) lives in fields shared by these methods, and resetSearchVariables clears it and moves the
 * selection to the top. The histories are static, and replacements run inside compound undo steps.
 */
package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.swing.visuals.util.Util;
import com.ralnoro.xsl.editor.SourceEditorPane;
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
 * Serves as the ActionListener for all five buttons, which createButton registers.
 */
public class FindReplacePanel
  extends JPanel
  implements ActionListener, ChangeListener
{
  private static final long serialVersionUID = 1L;
  
  private JLabel findLabel;
  private JComboBox findData;
  private JLabel replaceLabel;
  private JComboBox replaceData;
  private JCheckBox matchCase;
  private JCheckBox matchWord; 
  
  private JRadioButton searchUp;
  private JRadioButton searchDown;
  private JButton findButton;
  private JButton replaceFindButton;
  private JButton replaceButton;
  private JButton replaceAllButton;
  private JButton closeButton;
  private JDialog parent;
  private JPanel optionPanel;
  private JPanel  directionPanel;
  private JPanel buttonPanel;
  
  /**
   * Every label, title and message shown by the panel is looked up by key in this table.
   */
  Properties m_props = com.ralnoro.xsl.editor.Utils.getProperties();

  /**
   * Keeps the last find and replace text under xe.LastTextFind and xe.LastTextReplace in the user
   * preferences for this package.
   */
  private Preferences m_prefs = Preferences.userNodeForPackage(FindReplacePanel.class);
  private JTextField m_errorField = null;
  
  /**
   * Set after a search has covered the whole text, so the next button press calls
   * resetSearchVariables again before acting.
   */
  private boolean reset = false;
  private SourceEditorPane editorPane = null;
  /**
   * A Document Position, so its offset follows inserts and removals before it; it marks where the
   * current search began and where a wrapped search must stop.
   */
  private Position searchStartPosition;
  /**
   * True once the search has restarted from the far end; a second miss then ends the search.
   */
  private boolean searchWrap;
  /**
   * False until processFindNext has captured searchStartPosition for the current search.
   */
  private boolean searchStarted;
  
  
  /**
   * Static, so the find history is shared by every panel and survives a closed dialog;
   * addToFindVector never stores two equal strings.
   */
  private static Vector findVector = new Vector();
  private static Vector replaceVector = new Vector();
  
  

  public FindReplacePanel(JDialog dialog, SourceEditorPane editorPane, JTextField errorField) {
    // invoke the parent's constructor first
    super();
    
    GridBagConstraints gbc = new GridBagConstraints();

    m_errorField = errorField;
    this.editorPane = editorPane;
    this.parent = dialog;
    
    // The saved text is trimmed before it goes into the history, and the empty string is stored
    // when nothing was saved; findData is still null here, so addToFindVector skips its refresh.
    int idx = addToFindVector(m_prefs.get("xe.LastTextFind","").trim());
    findData = new JComboBox(findVector);
    findData.setSelectedIndex(idx);
    findData.setEditable(true);

    // Preset the findData combo box size
    int comboHeight = findData.getPreferredSize().height;
    // A fixed width of 150, keeping the combo's own height, so long history entries do not widen
    // the form.
    findData.setPreferredSize(new Dimension(150, comboHeight));
    
    
    idx = addToReplaceVector(m_prefs.get("xe.LastTextReplace","").trim());
    replaceData = new JComboBox(replaceVector);
    replaceData.setSelectedIndex(idx);
    replaceData.setEditable(true);
    replaceData.setPreferredSize(new Dimension(150, comboHeight)); 

    // create find label
    findLabel = new JLabel();
    setComponentText(findLabel, findData, "FindLabel.txt");
    
    // create the replace label
    replaceLabel = new JLabel();
    setComponentText(replaceLabel, replaceData, "ReplaceWith.txt");
    
    JPanel matchPanel = new JPanel();
    matchPanel.setLayout(new GridLayout(2,1));
    matchCase = new JCheckBox();
    setComponentText(matchCase, "MatchCase.txt");

    matchWord = new JCheckBox();
    setComponentText(matchWord, "MatchWord.txt");

    matchPanel.add(matchCase);
    matchPanel.add(matchWord);
    
    JPanel searchPanel = new JPanel();
    searchPanel.setLayout(new GridLayout(2,1));
    searchDown = new JRadioButton ();
    setComponentText(searchDown, "SearchDown.txt");
    searchDown.setSelected(true);
    searchUp = new JRadioButton ();
    setComponentText(searchUp, "SearchUp.txt");
    searchPanel.add(searchDown);
    searchPanel.add(searchUp);
    
    // create radio button group
    ButtonGroup searchGroup = new ButtonGroup();
    searchGroup.add(searchDown);
    searchGroup.add(searchUp);

    editorPane.requestFocus();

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

    
    buttonPanel = new JPanel(new GridBagLayout());
    findButton = createButton("FindNext.txt");
    replaceFindButton = createButton("ReplaceFind.txt");
    replaceButton = createButton("Replace.txt");
    replaceAllButton = createButton("ReplaceAll.txt");

    // All four action buttons get the widest preferred width, e.g. widths 80, 95, 70 and 90 all
    // become 95; the height comes from the last Dimension read, the Replace All button's.
    Dimension dim = findButton.getPreferredSize();
    int max_button_width = dim.width;
    dim = replaceFindButton.getPreferredSize();
    if (dim.width > max_button_width)
    {
      max_button_width = dim.width;
    }
    dim = replaceButton.getPreferredSize();
    if (dim.width > max_button_width)
    {
      max_button_width = dim.width;
    }
    dim = replaceAllButton.getPreferredSize();
    if (dim.width > max_button_width)
    {
      max_button_width = dim.width;
    }
    dim.width = max_button_width;
    findButton.setPreferredSize(dim);
    replaceFindButton.setPreferredSize(dim);
    replaceButton.setPreferredSize(dim);
    replaceAllButton.setPreferredSize(dim);
    // createButton leaves every button disabled, so only Replace All and Close are switched on
    // here; Find Next is enabled further down only when there is saved find text.
    replaceAllButton.setEnabled(true);
    
    closeButton = createButton("Close.txt");
    closeButton.setEnabled(true);
    
    int row = 0;
    
    // The same GridBagConstraints is reused for every add, so any field not set again carries
    // over; for example, weightx stays 1.0 once it is set.
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0, 10, 5, 10);
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.anchor = GridBagConstraints.CENTER;
    buttonPanel.add(findButton, gbc);

    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0, 10, 5, 10);
    gbc.gridx = 1;
    gbc.gridy = row;
    gbc.anchor = GridBagConstraints.CENTER;
    buttonPanel.add(replaceFindButton, gbc);

    row++;
    
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0, 10, 0, 10);
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.anchor = GridBagConstraints.CENTER;
    buttonPanel.add(replaceButton, gbc);

    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0, 10, 0, 10);
    gbc.gridx = 1;
    gbc.gridy = row;
    gbc.anchor = GridBagConstraints.CENTER;
    buttonPanel.add(replaceAllButton, gbc);
    
    // Add the panels and buttons to the main panel:
    setLayout(new GridBagLayout());

    // Main panel rows: find, replace, the two option groups side by side, the button grid, then
    // Close alone in column 1.
    row = 0;

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0, 10, 0, 0);
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.anchor = GridBagConstraints.WEST;
    add(findLabel, gbc);
    
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(0, 10, 0, 0);
    gbc.gridx = 1;
    gbc.gridy = row;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    add(findData, gbc);
    
    row++;
    
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(10, 10, 5, 0);
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.anchor = GridBagConstraints.WEST;
    add(replaceLabel, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(10, 10, 5, 0);
    gbc.gridx = 1;
    gbc.gridy = row;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    add(replaceData, gbc);
    
    row++;

    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.insets = new Insets(10, 10, 5, 0);
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    add(optionsPanel, gbc);

    row++;

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.insets = new Insets(10, 10, 10, 0);
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.weightx = 2.0;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    add(buttonPanel, gbc);   

    row++;

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(10, 0, 0, 0);
    gbc.gridx = 1;
    gbc.gridy = row;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.EAST;
    add(closeButton, gbc);   

    // add a key listener for the find data. This is used to detect when the text in the
    // combo box changes and there is a change in state (from 0 length to > 0 length).
    findData.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        // Enter is skipped because it fires the default Find Next button; resetting on its release
        // would clear the hit just selected and send the next search back to the top.
        if (e.getKeyCode() != KeyEvent.VK_ENTER) // enable the find button only if there is text to find
        {
          String str = (String) findData.getEditor().getItem();
          boolean state = str.length() > 0;
          findButton.setEnabled(state);
          replaceAllButton.setEnabled(state);
          // restart the search whenever the user edits the search text
          resetSearchVariables();
        }
      }
    });
    String str = (String) findData.getSelectedItem();
    if (str != null && str.length() != 0) {
      findButton.setEnabled(true);
      findData.setSelectedItem(str);
    }
    // Leaves the search state cleared and the selection empty at offset 0.
    resetSearchVariables();

    // Enter anywhere in the dialog triggers Find Next.
    dialog.getRootPane().setDefaultButton(findButton);
  }

  /**
   * Returns the index of term in the shared history and appends it when absent. The loop then
   * leaves i at the old size, which is the new entry's index (a history of 3 returns 3). Matching
   * is exact and case-sensitive.
   */
  public int addToFindVector(String term)
  {
    String tmpStr = "";
    int i;
    
    for(i=0; i<findVector.size();i++)
    {
      tmpStr = (String)findVector.get(i);
      if (tmpStr.equals(term))
      {
        return i;
      }
      
    }
    
    findVector.add(term);
    
    // force the combo boxes to rebuild
    if (findData != null)
    {
      findData.updateUI();
    }
    
    return i;

  }
  
  /**
   * Works like addToFindVector, but on the replace history and its combo.
   */
  public int addToReplaceVector(String term)
  {
    String tmpStr = "";
    int i;
    
    for (i=0; i<replaceVector.size();i++)
    {
      tmpStr = (String)replaceVector.get(i);
      if (tmpStr.equals(term))
      {
        return i;
      }
    }

    replaceVector.add(term);
    
    if (replaceData != null)
    {
      replaceData.updateUI();
    }
    
    return i;
  }
  
  /**
   * Makes the panel visible with fresh search state, so the next search starts from offset 0.
   */
  public void showFind(JTextComponent textComponent) {
    setTextComponent(textComponent);
    setVisible(true);
    resetSearchVariables();
  }

  /**
   * With no find text there is nothing to search, so the form is shown instead; otherwise the
   * search state is cleared before processFindNext runs.
   */
  public void doFindNext(JTextComponent textComponent) {
    if (((String) findData.getSelectedItem()).length() == 0) {
      showFind(textComponent);
    } else {
      setTextComponent(textComponent);
      processFindNext();
    }
  }

  /**
   * Each path first honours a pending reset, then stores the typed text in the history, selects it
   * and saves it. This order matters because processFindNext and replaceOne read getSelectedItem,
   * not the editor text.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if(source == findButton) {
      if (reset) {
        resetSearchVariables();
      }
      
      String str = (String)findData.getEditor().getItem();
      
      int idx = this.addToFindVector(str);
      findData.setSelectedIndex(idx);
      m_prefs.put("xe.LastTextFind", str);
      
      processFindNext();
    } else if(source == replaceFindButton) {
      if (reset) {
        resetSearchVariables();
      }

      String str = (String)replaceData.getEditor().getItem();
      
      int idx = this.addToReplaceVector(str);
      replaceData.setSelectedIndex(idx);
      m_prefs.put("xe.LastTextReplace", str);
      
      replace();
      processFindNext();
    } else if(source == replaceButton) {
      if (reset) {
        resetSearchVariables();
      }

      String str = (String)replaceData.getEditor().getItem();
      
      int idx = this.addToReplaceVector(str);
      replaceData.setSelectedIndex(idx);
      m_prefs.put("xe.LastTextReplace", str);
      
      replace();
      // The replaced text is no longer selected, so Replace and Replace & Find stay off until a
      // successful search turns them on again.
      replaceButton.setEnabled(false);
      replaceFindButton.setEnabled(false);
    } else if(source == replaceAllButton) {
      if (reset) {
        resetSearchVariables();
      }
      
      String str = (String)replaceData.getEditor().getItem();
      
      int idx = this.addToReplaceVector(str);
      replaceData.setSelectedIndex(idx);
      m_prefs.put("xe.LastTextReplace", str);
      
      replaceAll();
    } else if(source == closeButton) {
      processClose();
    }
    
  }

  private JButton createButton(String text) {
    JButton button = new JButton();
    setComponentText(button, text);
    button.setEnabled(false);
    button.addActionListener(this);
    return button;
  }

  /**
   * On a hit it selects the match and returns true. On a miss it shows the finished message,
   * clears the state, arms reset and returns false, which is what ends replaceAll's loop.
   */
  private boolean processFindNext() {
    String needle = (String) findData.getSelectedItem();

    String haystack = null;
    Document doc = editorPane.getDocument();

    try {
      //need to get this every time because document can change
      haystack = doc.getText(0,doc.getLength());
    } catch (Exception ex) {
      return false;
    }

    // Offsets are measured from the selection start, and setting the end to it below collapses any
    // selection to that point.
    int offset = editorPane.getSelectionStart();
    // The first search after a reset starts at the caret, and a wrapped search stops there.
    if (!searchStarted) {
      try {
        searchStartPosition = doc.createPosition(offset);
      } catch (BadLocationException ex) {
        return false;
      }
      searchStarted = true;
    }
    String selectedText = editorPane.getSelectedText();
    editorPane.setSelectionEnd(offset);

    // Without Match Case both texts are lowercased, so indexOf and lastIndexOf below compare
    // case-blind.
    if (!matchCase.isSelected()) {
      haystack = haystack.toLowerCase();
      needle = needle.toLowerCase();
    }
    // Did the user decide to select different text
    // rather then hitting find again
    if (needle.equalsIgnoreCase(selectedText)) {
      // The current selection already equals the needle, so the offset steps one place in the
      // search direction and the same hit is not found again; a null selection never matches.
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
      // resetSearchVariables has just cleared reset, so this line is what leaves it true until the
      // next button press.
      reset = true;
      replaceButton.setEnabled(false);
      replaceFindButton.setEnabled(false);
      return false;
    } else {
      editorPane.setSelectionStart(result);
      // Selects the hit, e.g. "item" found at 42 selects 42 to 46, the span replaceOne then
      // overwrites.
      editorPane.setSelectionEnd(result + needle.length());
      m_errorField.setText(" ");
      replaceButton.setEnabled(true);
      replaceFindButton.setEnabled(true);
      return true;
    }
  }

  
  /**
   * @return true if the search direction is down
   */
  private boolean searchDown() {
    return searchDown.isSelected();
  }

  /**
   * Searches for needle starting at offset
   */
  private int searchFor(String needle, String haystack, int offset) {
    // Searching down uses indexOf from offset and wraps to 0. Searching up uses lastIndexOf, which
    // accepts hits starting at or before offset, and wraps to the text length. Example: in "ab xx"
    // down from 2 with start 2, there is a miss, then a wrap to 0 and a hit at 0; 0 - 2 = -2, so
    // the hit at 0 is returned.
    int wrapResult,
      return_pos,
      wrapSearchOffset;
    // A wrap or a whole-word miss searches again from the new offset, looping once per rejected
    // hit.
    while (true) {
      if (searchDown()) {
        wrapSearchOffset = 0;
        return_pos = haystack.indexOf(needle,offset);
      } else {
        wrapSearchOffset = haystack.length();
        return_pos = haystack.lastIndexOf(needle,offset);
      }
      // A miss before wrapping restarts once from the far end; a miss after wrapping returns -1.
      if (return_pos == -1) {
        if (searchWrap) {
          return return_pos;
        } else {
          searchWrap = true;
          offset = wrapSearchOffset;
          continue;
        }
      }
      // After wrapping, a hit at or past searchStartPosition means the whole text has been covered.
      // Example going down: start 8, hit 5 gives -3, so the hit is kept; hit 9 gives 1, so -1.
      if (searchDown())
        wrapResult = return_pos - searchStartPosition.getOffset();
      else
        wrapResult = searchStartPosition.getOffset() - return_pos - 1;

      // Going up, the minus one makes a hit just below the start count as covered: with start 8,
      // hit 7 gives 0 and so -1, while hit 10 gives -3 and is kept.
      if (searchWrap && wrapResult >= 0) {
        return -1;
      }
      // A hit that is not a whole word moves the offset one place past it and loops, so each
      // rejected hit costs one more scan.
      if (matchWord.isSelected() &&
        !isWord(haystack,return_pos,needle.length())) {
        if (searchDown())
          offset = return_pos + 1;
        else
          offset = return_pos - 1;
      } else {
        return return_pos;
      }
    }
  }

  /**
   * True when the characters on both sides of the span are delimiters, e.g. "cat" at 2 in "a cat,"
   * has ' ' at 1 and ',' at 5, while "cat" at 1 in "scatter" has 's' at 0 and fails.
   */
  private boolean isWord(String haystack, int offset, int length) {
    int leftSide = offset - 1;
    int rightSide = offset + length;
    if (isDelimiter(haystack,leftSide) && isDelimiter(haystack,rightSide)) {
      return true;
    }
    return false;
  }

  private boolean isDelimiter(String haystack, int offset) {
    // positions outside the text count as delimiters
    if (offset < 0 || offset >= haystack.length()) {
      return true;
    }
    // Only letters and digits continue a word, so spaces, punctuation and '_' all end one; "var"
    // in "my_var" counts as a word.
    return !Character.isLetterOrDigit(haystack.charAt(offset));
  }

  private void processClose() {
    // Disposes the whole dialog that holds the panel.
    parent.dispose();
  }

  private void setTextComponent(JTextComponent textComponent) {
    resetSearchVariables();
  }

  /**
   * Clears all three flags, puts the start mark at 0 and leaves an empty selection at 0, so after
   * any reset the caret is at the top; a BadLocationException is only printed.
   */
  private void resetSearchVariables() {
    try {
      searchWrap = false;
      searchStarted = false;
      reset = false;
      searchStartPosition = editorPane.getDocument().createPosition(0);
      editorPane.setSelectionStart(0);
      editorPane.setSelectionEnd(0);
    } catch (BadLocationException e) {
      System.out.println(e);
    }

  }

  /**
   * While the panel is hidden, Enter in the dialog is routed back to Find Next.
   */
  public void stateChanged(ChangeEvent e) {
    if (!isVisible()) {
      parent.getRootPane().setDefaultButton(findButton);
    }
  }
  
  /**
   * One property value yields both the shown text and the mnemonic through the Util helpers;
   * setLabelFor makes the label's mnemonic move focus to the companion combo.
   */
  public void setComponentText(JLabel label, JComponent companion, String key){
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
   * Same lookup for buttons and checkboxes, with the mnemonic set through setMnemonic.
   */
  public void setComponentText(AbstractButton button, String key){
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
   * Focus requests on the panel go to the find combo, so typing lands in the search text.
   */
  public void requestFocus()
  {
    findData.grabFocus();
  }
  
  /**
   * Wraps the single replacement in compoundStart and compoundEnd so it is undone as one step.
   */
  private void replace() {
    editorPane.getUndoHandler().compoundStart();
    replaceOne();
    editorPane.getUndoHandler().compoundEnd();
  }

  private void replaceAll() {
    // An empty find text would match at the caret for ever.
    if (((String)findData.getSelectedItem()).length() == 0) {
      return;
    }
    // The caret is saved so it can be restored after the run, and the whole run is one compound
    // undo edit.
    int pos = editorPane.getCaretPosition();
    editorPane.getUndoHandler().compoundStart();

    // The loop ends only when processFindNext misses or the upward wrap breaks out, so Replace All
    // normally finishes with the finished-searching message.
    while(processFindNext()) {
      // Recorded before replaceOne because the upward continuation is measured from where the hit
      // began.
      int start = editorPane.getSelectionStart();
      // replaceSelection leaves an empty selection after the inserted text, so the next downward
      // search continues past it.
      replaceOne();
      // An upward search resumes where a hit ends before the inserted text, so that text is not
      // found again. At the top it goes on from the end once, stopping above the text inserted
      // at the top.
      if (!searchDown()) {
        // Example: a hit at 20 for "abc" gives 17; lastIndexOf from 17 takes only hits starting at
        // or before 17, which end by 20.
        int back = start - ((String)findData.getSelectedItem()).length();
        // The top has been reached a second time, so the run stops.
        if (back < 0 && searchWrap) {
          break;
        }
        if (back < 0) {
          searchWrap = true;
          try {
            // The stop mark moves to just after the text inserted at the top, so the wrapped pass
            // ends there; if creating it fails, the old mark stays.
            searchStartPosition = editorPane.getDocument().createPosition(editorPane.getCaretPosition());
          } catch (BadLocationException e) {
          }
          back = editorPane.getDocument().getLength();
        }
        editorPane.setCaretPosition(back);
      }
    }

    editorPane.getUndoHandler().compoundEnd();
    // The text may have shrunk, e.g. a saved caret at 120 in a document now 100 long goes to 100.
    editorPane.setCaretPosition(Math.min(pos, editorPane.getDocument().getLength()));
  }

  private void replaceOne() {
    // The replace combo's selected item has already been set from its editor by actionPerformed;
    // with no selection, replaceSelection inserts at the caret.
    String newPhrase = (String)replaceData.getSelectedItem();
    editorPane.replaceSelection(newPhrase);
  }
  
}
