/*
 * Swing form panel that shows and edits the basic settings of one AspProvider: name, description,
 * URL, decoder class name, authentication method and batching. The constructor stores the
 * provider. initialize fills the widgets from resource strings and from the provider's current
 * values, and layoutWidgets then places them in a grid of label and entry rows. The owning dialog
 * is expected to call validateData and, only when it returns true, doOK, which copies the widget
 * contents back into the same provider object. actionPerformed keeps the batch size field enabled
 * only while the batching check box is ticked.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspProvider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 *  Class - Used to enter basic ASP Provider information
 */
public class GeneralPanel
    extends JPanel
    implements ActionListener {
  
	private static final long serialVersionUID = 1L;
	private JLabel headerLabel = new JLabel();
  private JLabel nameLabel = new JLabel();
  private JTextField nameEntry = new JTextField();
  private JLabel descriptionLabel = new JLabel();
  private JTextArea descriptionEntry = new JTextArea();
  private JScrollPane scrollPane = null;
  private JLabel urlLabel = new JLabel();
  private JTextField urlEntry = new JTextField();
  private JLabel decoderLabel = new JLabel();
  private JTextField decoderEntry = new JTextField();
  private JCheckBox batchSupportCheckBox = new JCheckBox();
  private JLabel batchSizeLabel = new JLabel();
  private JTextField batchSizeEntry = new JTextField();
  private JLabel authenticationLabel = new JLabel();
  private JComboBox authenticationCombo = new JComboBox();
  /**
   * Resource strings from EmailServerClientUtils supply every label, dialog text and default value
   * on this panel, looked up by key.
   */
  private Properties properties = EmailServerClientUtils.getProperties();
  /**
   * The provider being edited: initialize reads from it and doOK writes into it, so changes land
   * directly on the caller's object. When it is null, initialize leaves the fields at their blank
   * starting values.
   */
  private AspProvider aspProvider = null;

  /**
   * Pairs a numeric authentication code with its display text. The codes are 1 and 2, each one
   * more than the item's combo box index, which initialize relies on when selecting an item and
   * doOK relies on when reading it back.
   */
  private class AuthenticationMethod {
    private String name;
    private int code;

    public AuthenticationMethod(int code, String name) {
      this.code = code;
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public int getCode() {
      return code;
    }

    public String toString() { //based on what the combo box is to display
      return getName();
    }
  }
/**
 * 
 * @param spr the ASP provider to edit
 */
  public GeneralPanel(AspProvider spr) {
    // The provider must be set before initialize runs, since initialize reads its values. Layout
    // comes after, so every widget already has its text when it is placed.
    aspProvider = spr;
    initialize();
    layoutWidgets();
  }

  /**
   *  Set initial values in text fields, create event handlers
   */
  protected void initialize() {
    descriptionEntry.setLineWrap(true); //wrap around when reach right edge
    descriptionEntry.setWrapStyleWord(true); //wrap at white space boundaries
    // The text area is wrapped in a scroll pane, and layoutWidgets adds this pane rather than the
    // area itself. The minimum size keeps the description box at least 200 by 100 pixels.
    scrollPane = new JScrollPane(descriptionEntry);
    scrollPane.setMinimumSize(new Dimension(200, 100));
    headerLabel.setText(properties.getProperty("AspProviderDefinitionGeneral.txt"));
    nameLabel.setText(properties.getProperty("GeneralName.txt"));
    descriptionLabel.setText(properties.getProperty("GeneralDesc.txt"));
    urlLabel.setText(properties.getProperty("URL.txt"));
    decoderLabel.setText(properties.getProperty("Decoder.txt"));
    batchSupportCheckBox.setText(properties.getProperty("BatchingSupported.txt"));
    // The panel registers itself on the check box only, so actionPerformed can treat every event
    // it receives as a check box click.
    batchSupportCheckBox.addActionListener(this);
    batchSizeLabel.setText(properties.getProperty("BatchSize.txt"));
    authenticationLabel.setText(properties.getProperty("AuthenticationMethod.txt"));
    // Items are added in code order, so code 1 sits at index 0 and code 2 at index 1.
    AuthenticationMethod defaultMethod = new AuthenticationMethod(1,
                                                                  properties.getProperty(
        "DefaultAuthentication.txt"));
    authenticationCombo.addItem(defaultMethod);
    AuthenticationMethod basicMethod = new AuthenticationMethod(2,
                                                                properties.getProperty(
        "HTTPBasicAuthentication.txt"));
    authenticationCombo.addItem(basicMethod);

    if (aspProvider != null) {
      // Any exception while reading the provider is printed and stops the filling, so fields after
      // the failing getter keep their blank values. The enable step at the end still runs.
      try {
        // A blank or whitespace-only name is replaced by a default name. The default is
        // pre-selected, so the user's first keystroke overwrites it.
        if (aspProvider.getName().trim().length() == 0) {
          nameEntry.setText(properties.getProperty("AspNameDefault.txt"));
          nameEntry.selectAll();
          try {
            // The focus request is queued on the event thread, so it runs only after the current
            // code, including layoutWidgets, has finished.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                nameEntry.requestFocus(); //give focus to provider name
              }
            });
          }
          catch (
              Exception anyExcp) {
            anyExcp.printStackTrace();
          }
        }
        else {
          nameEntry.setText(aspProvider.getName());
        }

        // Unlike the name, only an exactly empty description gets the sample text; a description
        // of spaces is shown as it is.
        if (aspProvider.getDesc().length() == 0) {
          descriptionEntry.setText(properties.getProperty("SampleDesc.txt"));
        }
        else {
          descriptionEntry.setText(aspProvider.getDesc());
        }

        if (aspProvider.getUrl().length() == 0) {
          urlEntry.setText("http://");
        }
        else {
          urlEntry.setText(aspProvider.getUrl());
        }

        if (aspProvider.getDecoderClass().length() == 0) {
          decoderEntry.setText("AspResponseDecoder"); //default ASP response decoder
        }
        else {
          decoderEntry.setText(aspProvider.getDecoderClass());
        }

        batchSupportCheckBox.setSelected(aspProvider.isBatchingSupported());
        batchSizeEntry.setText(Integer.toString(aspProvider.getBatchSize()));
        // Converts the stored code to a combo index: code 1 selects index 0 and code 2 selects
        // index 1. A code outside that range makes setSelectedIndex throw, and the catch below
        // prints the exception.
        authenticationCombo.setSelectedIndex(aspProvider.getAuthenticationMethod() - 1);
      }
      catch (Exception anyExcp) {
        anyExcp.printStackTrace();
      }
    }

    // Runs whether or not a provider was loaded, so the batch size widgets start out matching the
    // check box.
    batchSizeEntry.setEnabled(batchSupportCheckBox.isSelected());
    batchSizeLabel.setEnabled(batchSupportCheckBox.isSelected());
  }

  /**
   *  Set up panel
   *
   */
  protected void layoutWidgets() {

    // Each label and its entry share one row value, and row is incremented after each pair so the
    // components stack from top to bottom.
    int row = 0; //row of components within panel

    int heavy = 10; //strength of layout constraints to keep changes from being overly dramatic
    int sideMargins = 30;

    //create objects and components needed to define layout behavior
    GridBagConstraints gridBag = new GridBagConstraints();

    //create panel
    setLayout(new GridBagLayout());

    //add entry fields to panel
    //
    //west orientation
    //header label
    gridBag.weightx = heavy;
    // Column 0 holds the labels, columns 1 and 2 hold the entries, and the header spans all three.
    // Labels get weightx 1 and entries get weightx 10, so extra width is split about 10 to 1 in
    // favour of the entry column. The constraints object is reused because GridBagLayout copies it
    // on add, which is why every property is set again before each add.
    gridBag.gridx = 0;
    gridBag.gridy = row;
    gridBag.gridwidth = 3;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    // The header has a 10-pixel top gap. Labels below use the side margin on the left and 10
    // pixels toward their entry, and entries use the side margin on the right.
    gridBag.insets = new Insets(10, sideMargins, 0, sideMargins);
    add(headerLabel, gridBag);
    row++;
    //provider name label
    gridBag.weightx = 1.0;
    gridBag.gridx = 0;
    gridBag.gridy = row;
    gridBag.gridwidth = 1;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, sideMargins, 0, 10);
    add(nameLabel, gridBag);
    //provider name entry field
    gridBag.weightx = 1.0;
    gridBag.gridx = 1;
    gridBag.gridy = row;
    gridBag.gridwidth = 2;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    // This overwrites the weightx of 1.0 set above with heavy, so the name entry weighs the same
    // as the other entry fields.
    gridBag.weightx = heavy;
    gridBag.fill = GridBagConstraints.HORIZONTAL; //stretch to provider name field's width
    gridBag.insets = new Insets(0, 0, 0, sideMargins);
    add(nameEntry, gridBag);
    row++;
    //provider description label
    gridBag.weightx = 1.0;
    gridBag.gridx = 0;
    gridBag.gridy = row;
    gridBag.gridwidth = 1;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, sideMargins, 0, 10);
    add(descriptionLabel, gridBag);
    //provider description entry field
    gridBag.weightx = heavy;
    gridBag.gridx = 1;
    gridBag.gridy = row;
    gridBag.gridwidth = 2;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, 0, 0, sideMargins);
    add(scrollPane, gridBag);
    row++;
    //provider URL label
    gridBag.weightx = 1.0;
    gridBag.gridx = 0;
    gridBag.gridy = row;
    gridBag.gridwidth = 1;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, sideMargins, 0, 10);
    add(urlLabel, gridBag);
    //provider URL entry field
    gridBag.weightx = heavy;
    gridBag.gridx = 1;
    gridBag.gridy = row;
    gridBag.gridwidth = 2;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, 0, 0, sideMargins);
    add(urlEntry, gridBag);
    row++;
    //provider decoder label
    gridBag.weightx = 1.0;
    gridBag.gridx = 0;
    gridBag.gridy = row;
    gridBag.gridwidth = 1;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, sideMargins, 0, 10);
    add(decoderLabel, gridBag);
    //provider decoder entry field
    gridBag.weightx = heavy;
    gridBag.gridx = 1;
    gridBag.gridy = row;
    gridBag.gridwidth = 2;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, 0, 0, sideMargins);
    add(decoderEntry, gridBag);
    row++;
    //provider authentication label
    gridBag.weightx = 1.0;
    gridBag.gridx = 0;
    gridBag.gridy = row;
    gridBag.gridwidth = 1;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, sideMargins, 0, 10);
    add(authenticationLabel, gridBag);
    //provider authentication combo box
    gridBag.weightx = heavy;
    gridBag.gridx = 1;
    gridBag.gridy = row;
    gridBag.gridwidth = 2;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    gridBag.insets = new Insets(0, 0, 0, sideMargins);
    add(authenticationCombo, gridBag);
    row++;
    //provider batch support checkbox
    gridBag.weightx = 1.0;
    gridBag.gridx = 0;
    gridBag.gridy = row;
    gridBag.gridwidth = 1;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    // The check box's left inset is 30 - 5 = 25 pixels. It fills column 0 only and has its row to
    // itself.
    gridBag.insets = new Insets(0, sideMargins - 5, 0, 10);
    add(batchSupportCheckBox, gridBag);
    row++;
    //provider batch size label
    gridBag.weightx = 1.0;
    gridBag.gridx = 0;
    gridBag.gridy = row;
    gridBag.gridwidth = 1;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    // The batch size label is indented to 30 + 60 = 90 pixels, which places it under the check
    // box. The 20-pixel bottom inset leaves space below this last row.
    gridBag.insets = new Insets(0, sideMargins + 60, 20, 10);
    add(batchSizeLabel, gridBag);
    //provider batch size entry field
    gridBag.weightx = heavy;
    gridBag.gridx = 1;
    gridBag.gridy = row;
    gridBag.gridwidth = 2;
    gridBag.gridheight = 1;
    gridBag.anchor = GridBagConstraints.WEST;
    gridBag.weighty = 1.0;
    gridBag.fill = GridBagConstraints.HORIZONTAL;
    // The right inset of 30 + 300 = 330 pixels keeps the batch size field much narrower than the
    // other entries, even though it still fills horizontally.
    gridBag.insets = new Insets(0, 0, 20, sideMargins + 300);
    add(batchSizeEntry, gridBag);
  }

  /**
   *  method to verify data
   *
   *@return    false if require data is missing, true if ok to proceed
   */
  public boolean validateData() {
    //verify provider name
    if (nameEntry.getText().trim().length() == 0) {
      // Checks run in the order name, description, URL, batch size. The first failure shows its
      // own error dialog and returns false, so each call shows at most one message.
      JOptionPane.showMessageDialog(this,
                                    properties.getProperty("SpecifyASPname.txt"),
                                    properties.getProperty("NameIsRequired.txt"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }

    //verify provider description
    else if (descriptionEntry.getText().trim().length() == 0) {
      JOptionPane.showMessageDialog(this,
                                    properties.getProperty("SpecifyASPdesc.txt"),
                                    properties.getProperty("DescIsRequired.txt"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }

    //verify provider URL
    else if (urlEntry.getText().trim().length() == 0) {
      JOptionPane.showMessageDialog(this,
                                    properties.getProperty("SpecifyASPurl.txt"),
                                    properties.getProperty("UrlIsRequired.txt"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else {
      try {
        // The URL is only parsed, never opened. Any exception from parsing, such as a missing or
        // unknown protocol, counts as invalid.
        new URL(urlEntry.getText().trim());
      }
      catch (
          Exception anyExcp) {
        JOptionPane.showMessageDialog(this,
                                      properties.getProperty("SpecifyValidUrl.txt"),
                                      properties.getProperty("UrlInvalid.txt"),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    // The batch size is checked only while batching is ticked; otherwise any text in the field is
    // ignored.
    if (batchSupportCheckBox.isSelected()) {
      //verify provider batch size
      if (batchSizeEntry.getText().trim().length() == 0) {
        JOptionPane.showMessageDialog(this,
                                      properties.getProperty("SpecifyBatchSize.txt"),
                                      properties.getProperty("BatchSizeIsRequired.txt"),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
      else {
        int size = 0;
        try {
          // Unparsable text leaves size at 0, so "abc", "0" and "-3" all fail the same check below
          // and show the same dialog.
          size = Integer.parseInt(batchSizeEntry.getText().trim());
        }
        catch (
            NumberFormatException anyExcp) {
          //error validated below
        }
        if (size <= 0) {
          JOptionPane.showMessageDialog(this,
                                        properties.getProperty("SpecifyValidBatchSize.txt"),
                                        properties.getProperty("BatchSizeInvalid.txt"),
                                        JOptionPane.ERROR_MESSAGE);
          return false;
        }
      }
    }
    return true;
  }

  /**
   *  Update ASP object, called when processing OK button for dialog
   *
   *@return    true, or false when an update failed (the error is printed)
   */
  public boolean doOK() {
    // Expects validateData to have passed. Otherwise parseInt throws, the exception is printed,
    // and the authentication method is left unchanged, and false is returned.
    try {
      // With a null provider this first call throws, and the exception is printed and yields
      // false. If a later step fails, the fields written before it stay written on the provider.
      aspProvider.setName(nameEntry.getText().trim());
      // Looks for "<html>" anywhere in the trimmed text. If it is absent, the tag is prefixed to
      // the untrimmed text, so "Sends mail" is stored as "<html>Sends mail"; text that already
      // contains the tag is stored trimmed.
      if (descriptionEntry.getText().trim().indexOf("<html>") == -1) {
        aspProvider.setDesc("<html>" + descriptionEntry.getText());
      }
      else {
        aspProvider.setDesc(descriptionEntry.getText().trim());
      }
      aspProvider.setUrl(urlEntry.getText().trim());
      aspProvider.setDecoderClass(decoderEntry.getText().trim());
      if (batchSupportCheckBox.isSelected()) {
        aspProvider.setBatchingSupported(true);
        aspProvider.setBatchSize(Integer.parseInt(batchSizeEntry.getText().trim()));
      }
      else {
        // When batching is off, the provider's previous batch size is left as it was.
        aspProvider.setBatchingSupported(false);
      }
      // The combo box only ever holds AuthenticationMethod items, so this cast succeeds and the
      // stored code is 1 or 2.
      int auth = ( (AuthenticationMethod) authenticationCombo.getSelectedItem()).getCode();
      aspProvider.setAuthenticationMethod(auth);
    }
    catch (Exception anyExcp) {
      anyExcp.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   *  Handle clicks on the batch support check box
   *
   *@param  event  action event to process
   */
  public void actionPerformed(ActionEvent event) {
    //if batch sending is allowed. both the batch size prompt and displayed value must be enabled
    batchSizeEntry.setEnabled(batchSupportCheckBox.isSelected());
    batchSizeLabel.setEnabled(batchSupportCheckBox.isSelected());
  }
}
