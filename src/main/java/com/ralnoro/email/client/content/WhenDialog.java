/*
 * A Swing dialog that builds an xsl:choose block, with one xsl:when per value in its list, each
 * testing a variable picked from a combo box, and inserts that block around the current selection
 * of a ContentSourceEditorPane. Each constructor runs setup, which builds and packs the components
 * and wires the Escape key and the default button, then centres the dialog over its parent and
 * shows it. The list model, the combo selection and the pane's selection feed buildXml for a
 * read-only preview, which is rebuilt after each add, edit, remove or combo change. OK calls
 * makeXmlUpdate to write into the pane's document and saves the chosen variable in
 * ContentEditor.m_prefs, so populateCombo can preselect it next time.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WhenDialog
    extends ClientDialog
    implements ListSelectionListener, ActionListener {
  private static final long serialVersionUID = 1L;
  /**
   * Every label, title and message in the dialog is read from these properties by key.
   */
  Properties m_props = EmailServerClientUtils.getProperties();
  private JLabel varLabel = null;
  private JComboBox varCombo = null;
  private JList valuesList = null;
  /**
   * Starts with one default entry added in initComponents, and setButtonStates disables Remove
   * while one entry or fewer is left.
   */
  private DefaultListModel model = new DefaultListModel();
  private ContentSourceEditorPane preview = new ContentSourceEditorPane();
  private JButton okButton = null;
  private JButton cancelButton = null;
  private JPanel buttonPanel = null;
  private JButton addButton = null;
  private JButton editButton = null;
  private JButton removeButton = null;
  private JPanel valueButtonPanel = null;
  private JPanel valuePanel = null;
  JDialog parent = null;

  /**
   * varSource supplies the variable names for the combo, and pane is the editor whose selection
   * gets wrapped and whose document receives the inserted block.
   */
  VariableSource varSource = null;
  ContentSourceEditorPane pane = null;

  /**
   * setup must run first because pack gives the dialog the size used to centre it. For example, a
   * parent at (100, 50) sized 800x600 and a 500x400 dialog give x = 100 + 400 - 250 = 250 and y =
   * 50 + 300 - 200 = 150.
   */
  public WhenDialog(Dialog parent, VariableSource varSrc,
                    ContentSourceEditorPane pane) {
    super(parent, true);
    setup(varSrc, pane);
    Point start = parent.getLocation();
    Dimension screenSize = parent.getSize();
    Dimension size = this.getSize();
    this.setLocation( (start.x + (screenSize.width / 2)) - (size.width / 2),
                     (start.y + (screenSize.height / 2) - (size.height / 2)));
    show();
  }

  public WhenDialog(Frame parent, VariableSource varSrc,
                    ContentSourceEditorPane pane) {
    super(parent, true);
    setup(varSrc, pane);
    Point start = parent.getLocation();
    Dimension screenSize = parent.getSize();
    Dimension size = this.getSize();
    this.setLocation( (start.x + (screenSize.width / 2)) - (size.width / 2),
                     (start.y + (screenSize.height / 2) - (size.height / 2)));
    show();
  }

  /**
   * addKeyListeners walks only the components present when it is called, so it has to follow
   * initComponents; anything added later would not close on Escape.
   */
  private void setup(VariableSource varSrc, ContentSourceEditorPane pane) {
    varSource = varSrc;
    this.pane = pane;
    initComponents();
    setResizable(false);
    pack();
    addKeyListeners(this, new cKeyHandler());
    getRootPane().setDefaultButton(okButton);

  }

  private void initComponents() {
    model.addElement(m_props.getProperty("WhenValue.txt"));

    GridBagConstraints gbc = new GridBagConstraints();
    setTitle(m_props.getProperty("InsertWhenStatement.txt"));
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        dispose();
      }
    });

    varLabel = new JLabel(m_props.getProperty("VariableLabel.txt"));
    varCombo = new JComboBox();
    okButton = new JButton(EmailServerClientUtils.okString());
    cancelButton = new JButton(EmailServerClientUtils.cancelString());
    buttonPanel = new JPanel();
    preview.setEditable(false);

    JScrollPane previewScrollPane = new JScrollPane(preview);
    previewScrollPane.setPreferredSize(new Dimension(475, 200));
    TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.
        createLoweredBevelBorder(), m_props.getProperty("ClauseLabel.txt"));
    previewScrollPane.setBorder(border);

    // Gives OK and Cancel the same width by copying the wider preferred size onto the narrower
    // button.
    Dimension ok_dim = okButton.getPreferredSize();
    Dimension cancel_dim = cancelButton.getPreferredSize();
    if (ok_dim.getWidth() > cancel_dim.getWidth()) {
      cancelButton.setPreferredSize(ok_dim);
    }
    else {
      okButton.setPreferredSize(cancel_dim);
    }
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    addButton = new JButton(m_props.getProperty("AddButton.txt"));
    editButton = new JButton(m_props.getProperty("EditButton.txt"));
    removeButton = new JButton(m_props.getProperty("RemoveButton.txt"));
    valueButtonPanel = new JPanel(new GridBagLayout());

    addButton.addActionListener(this);
    editButton.addActionListener(this);
    removeButton.addActionListener(this);

    // One GridBagConstraints object is reused for every add, so any field not reset carries over;
    // for example, the weightx of 1 set for the value buttons also applies to every later
    // content-pane component.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;

    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTH;
    valueButtonPanel.add(addButton, gbc);

    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.CENTER;
    valueButtonPanel.add(editButton, gbc);

    gbc.gridy = 2;
    gbc.anchor = GridBagConstraints.SOUTH;
    valueButtonPanel.add(removeButton, gbc);

    // Selection changes come back to valueChanged, which refreshes the enabled state of Edit and
    // Remove.
    valuesList = new JList(model);
    valuesList.addListSelectionListener(this);
    TitledBorder title = BorderFactory.createTitledBorder(BorderFactory.
        createLoweredBevelBorder(), m_props.getProperty("ValuesLabel.txt"));
    JScrollPane scrollPane = new JScrollPane(valuesList);
    scrollPane.setMinimumSize(new Dimension(100, 100));

    valuePanel = new JPanel();
    valuePanel.setLayout(new GridBagLayout());
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 100;
    valuePanel.add(scrollPane, gbc);

    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.BOTH;
    valuePanel.add(valueButtonPanel, gbc);
    valuePanel.setBorder(title);

    getAccessibleContext().setAccessibleDescription(m_props.getProperty(
        "InsertWhenStatement.txt"));
    getContentPane().setLayout(new GridBagLayout());

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    getContentPane().add(varLabel, gbc);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 1;
    gbc.gridy = 0;
    getContentPane().add(varCombo, gbc);

    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 1;
    getContentPane().add(valuePanel, gbc);

    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    // Row 2 holds no component, and GridBagLayout gives an empty row no height, so the preview
    // sits directly below the value panel.
    gbc.gridy = 3;
    getContentPane().add(previewScrollPane, gbc);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 4;
    getContentPane().add(buttonPanel, gbc);

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    // The combo is filled before the first preview so that buildXml sees a selected variable. The
    // combo's action listener is added only afterwards, so the addItem and setSelectedIndex calls
    // above do not trigger a preview refresh.
    populateCombo();
    preview.setSource(buildXml());
    preview.setCaretPosition(0);
    setButtonStates();
    varCombo.addActionListener(this);
  }

  /**
   * With no variables, the combo becomes editable so a name can be typed. Otherwise it preselects
   * the saved variable if it is present, or else index 0; for vars [a, b, c] with "b" saved,
   * selpos becomes 1. If the same name appears more than once, the last match is selected.
   */
  private void populateCombo() {
    if (varSource.getVariables() == null
        || varSource.getVariables().size() == 0) {
      varCombo.setEditable(true);
      return;
    }
    String lastVar = ContentEditor.m_prefs.get("ce.whendlg.variable", "");
    Vector vars = varSource.getVariables();
    int selpos = 0;
    for (int i = 0; i < vars.size(); i++) {
      if (vars.get(i).equals(lastVar)) {
        selpos = i;
      }
      varCombo.addItem(vars.get(i));
    }
    varCombo.setSelectedIndex(selpos);
  }

  public void valueChanged(ListSelectionEvent e) {
    // Skips the intermediate events fired while a selection is still being dragged, so button
    // states are recomputed once per change.
    if (!e.getValueIsAdjusting()) {
      setButtonStates();
    }
  }

  /**
   * Handles every button and the combo by comparing the event source with each field.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == varCombo) {
      updatePreviewer();
    }
    else if (e.getSource() == okButton) {
      // This is null when an editable combo has been left empty; OK then does nothing and the
      // dialog stays open.
      if (varCombo.getSelectedItem() == null) {
        return;
      }
      makeXmlUpdate();
      ContentEditor.m_prefs.put("ce.whendlg.variable",
                                varCombo.getSelectedItem().toString());
      setVisible(false);
      dispose();
    }
    else if (e.getSource() == cancelButton) {
      setVisible(false);
      dispose();
    }
    else if (e.getSource() == addButton) {
      boolean done = false;
      Object[] possibilities = null;
      String newVal = "";
      // Input is trimmed before the duplicate check, so " x " matches an existing "x". After a
      // duplicate the prompt reopens, and the loop ends only on Cancel (a null result) or once a
      // new value is added. An empty string is accepted if it is not already in the list.
      while (!done) {
        newVal = (String) JOptionPane.showInputDialog(
            this,
            m_props.getProperty("EnterCondition.txt"),
            m_props.getProperty("AddButton.txt"),
            JOptionPane.DEFAULT_OPTION, null,
            possibilities,
            "");
        if (newVal == null) {
          done = true;
          continue;
        }
        newVal = newVal.trim();
        if (isDuplicate(newVal)) {
          JOptionPane.showMessageDialog(this,
                                        m_props.getProperty(
              "ConditionExists.txt"),
                                        m_props.getProperty("Error.txt"),
                                        JOptionPane.ERROR_MESSAGE);
          continue;
        }
        done = true;
        model.addElement(newVal);
        setButtonStates();
        updatePreviewer();

      }
    }
    else if (e.getSource() == removeButton) {
      // Remove is enabled only while a row is selected, so the index here is not -1.
      int index = valuesList.getSelectedIndex();
      model.removeElementAt(index);
      setButtonStates();
      updatePreviewer();
    }
    else if (e.getSource() == editButton) {
      int index = valuesList.getSelectedIndex();
      // Only the first selected value is edited. It is compared with the new text so that keeping
      // the same value does not count as a duplicate of itself.
      Object[] vals = valuesList.getSelectedValues();
      Object[] possibilities = null;
      String newVal = (String) JOptionPane.showInputDialog(
          this,
          m_props.getProperty("EnterWhenValue.txt"),
          m_props.getProperty("EditButton.txt"),
          JOptionPane.DEFAULT_OPTION, null,
          possibilities,
          (String) vals[0]);
      if (newVal != null) {
        newVal = newVal.trim();
        if (!newVal.equals(vals[0]) && isDuplicate(newVal)) {
          JOptionPane.showMessageDialog(this,
                                        m_props.getProperty(
              "ConditionExists.txt"),
                                        m_props.getProperty("Error.txt"),
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
        // Removing and re-adding at the same index replaces the entry in place, keeping the order
        // of the when clauses.
        model.removeElementAt(index);
        model.add(index, newVal);
        updatePreviewer();
      }

    }
  }

  /**
   * Uses exact, case-sensitive equals against each model entry.
   */
  private boolean isDuplicate(String value) {
    boolean duplicate = false;
    for (int i = 0; i < model.getSize(); i++) {
      if (model.getElementAt(i).equals(value)) {
        return true;
      }
    }
    return duplicate;
  }

  /**
   * Remove needs a selection and at least two entries; Edit needs only a selection.
   */
  private void setButtonStates() {
    if (model.getSize() > 1) {
      Object[] vals = valuesList.getSelectedValues();
      if (vals.length > 0) {
        removeButton.setEnabled(true);
      }
      else {
        removeButton.setEnabled(false);
      }
    }
    else {
      removeButton.setEnabled(false);
    }
    Object[] vals = valuesList.getSelectedValues();
    if (vals.length > 0) {
      editButton.setEnabled(true);
    }
    else {
      editButton.setEnabled(false);
    }

  }

  private void updatePreviewer() {
    preview.setSource(buildXml());
    preview.setCaretPosition(0);
  }

  /**
   * Text is inserted at the selection end first, then at the selection start, so the first
   * insertion cannot shift the offset used by the second. For a selection from 10 to 20, afterxml
   * goes in at 20 and beforexml at 10, leaving the selected text inside xsl:otherwise. A failed
   * insert is only printed, and the caret then moves to the start of the block.
   */
  private void makeXmlUpdate() {
    String beforexml = "";
    String afterxml = "";
    String variable = varCombo.getSelectedItem().toString().trim();
    int beforepos = pane.getSelectionStart();
    int afterpos = pane.getSelectionEnd();
    beforexml = "<xsl:choose>\n";
    for (int i = 0; i < model.getSize(); i++) {
      beforexml += "\t<xsl:when test=\"" + variable + "='" + model.getElementAt(
          i) + "'\">\n\t</xsl:when>\n\n";
    }
    beforexml += "\t<xsl:otherwise>";
    afterxml = "\n\t</xsl:otherwise>\n</xsl:choose>\n";
    try {
      pane.getDocument().insertString(afterpos, afterxml, null);
      pane.getDocument().insertString(beforepos, beforexml, null);

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pane.setCaretPosition(beforepos);

  }

  /**
   * When the combo has no selected item, the toString call throws, the empty catch swallows it,
   * and the literal name "variable" stays. With variable v and the single value x, the preview
   * shows one when clause testing v='x', followed by an otherwise clause holding the pane's
   * currently selected text.
   */
  private String buildXml() {
    String xml = "";
    String variable = "variable";
    try {
      variable = varCombo.getSelectedItem().toString().trim();
    }
    catch (Exception e) {
    }
    xml = "<xsl:choose>";
    for (int i = 0; i < model.getSize(); i++) {
      xml += "\n\t<xsl:when test=\"" + variable + "='" + model.getElementAt(i)
          + "'\">\n\t</xsl:when>\n";
    }
    xml += "\n\t<xsl:otherwise>";
    if (pane.getSelectedText() != null) {
      xml += pane.getSelectedText();
    }
    xml += "\n\t</xsl:otherwise>\n</xsl:choose>\n";
    return xml;
  }

  /**
   * Attached to every component by addKeyListeners, so Escape disposes the dialog whichever
   * component has focus.
   */
  protected class cKeyHandler
      extends KeyAdapter {

    public void keyPressed(KeyEvent e) {

      final int eKeyCode = e.getKeyCode();

      switch (eKeyCode) {
        case KeyEvent.VK_ESCAPE:
          dispose();
          break;
      }
    }
  }

  /**
   * Recurses into each child that is itself a Container, so nested panels, scroll panes and their
   * views all receive the handler.
   */
  protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
    final Component aComps[] = container.getComponents();
    for (int nComps = aComps.length, iComp = 0; iComp < nComps; iComp++) {
      aComps[iComp].addKeyListener(keyHandler);
      if (aComps[iComp] instanceof Container) {
        addKeyListeners( (Container) aComps[iComp], keyHandler);
      }
    }
  }

}
