/*
 * A wizard page that collects three content sources for a broadcast: HTML, plain text and mobile.
 * Each is a URL or file path with a character encoding, and the page writes them into the shared
 * NewBroadcastInfo. Each constructor sets only one of m_wizard (BroadcastWizard) and m_ctwizard
 * (NewBroadcastContentWizard), and most methods branch on which one is non-null. Construction runs
 * initialize, which builds the widgets and seeds them from a loaded multi-channel broadcast or
 * from saved preferences, and then layoutWidgets. validateData normalizes and stores the entries,
 * and onNext and getConditionState fire change events and choose the next state.
 * onNewBroadcastUpdated refills the fields from a server-side correlation class.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Acts as the ActionListener for its three Browse buttons and as a NewBroadcastInfoChangeListener
 * so it can refill its fields when the app id or data part of the broadcast changes.
 */
public class MultiContentPanel extends WAPropertyTab implements ActionListener, NewBroadcastInfoChangeListener {

    private static final long serialVersionUID = 1L;

    // GUI fields
    private WAPanel m_panel;

    // Content page
    private JLabel m_header;

    private JSeparator m_separator;

    // HTML
    private JLabel m_htmlURL;

    /**
     * Remembers past entries under a key made from the group name plus "_html"; validateData calls
     * saveText on it only after every field has validated.
     */
    private SmartComboBox htmlURL_entry;

    private JButton htmlBrowse_button;

    private JLabel m_htmlEncoding;

    private JComboBox htmlEncoding_combobox;

    // TEXT
    private JLabel m_textURL;

    private SmartComboBox textURL_entry;

    private JButton textBrowse_button;

    private JLabel m_textEncoding;

    private JComboBox textEncoding_combobox;

    // MOBILE
    private JLabel m_mobileEncoding;

    private JComboBox mobileEncoding_combobox;

    private SmartComboBox mobileURL_entry;

    private JLabel m_mobileURL;

    private JButton mobileBrowse_button;

    /**
     * Source of the server properties read here (EncodingChoices, AllowAllEncodings,
     * AltBrowseClass, AppIdCorrelationClass) and the target of the HTML validation call in
     * validateData.
     */
    private BulkEmailServer m_emailServer;

    private Properties m_props;

    /**
     * Broadcast record taken from the owning wizard and shared with it; validateData writes into
     * it, getConditionState reads it, and onNewBroadcastUpdated overwrites parts of it.
     */
    private NewBroadcastInfo newBroadcast = null;

    /**
     * Set only by the first constructor; when non-null it is the dialog parent and the target of
     * change events.
     */
    private BroadcastWizard m_wizard = null;

    /**
     * May be null; every read and write of a last-used value below checks for null first, so the
     * page also works without stored preferences.
     */
    private WizardPreferences m_prefs;

    /**
     * Set only by the second constructor, which leaves m_wizard null.
     */
    private NewBroadcastContentWizard m_ctwizard = null;

    /**
     * Used only as the parent of the file chooser when the page was built by the content wizard.
     */
    private ContentEditor m_ce = null;

    /**
     * Server, preferences, properties and broadcast are all taken before the widgets are built,
     * because initialize reads m_props, m_prefs and m_emailServer.
     */
    public MultiContentPanel(BroadcastWizard wizard) {
        m_wizard = wizard;
        m_emailServer = wizard.getBulkEmailServer();
        m_prefs = wizard.getWizardPreferences();
        m_props = EmailServerClientUtils.getProperties();
        newBroadcast = wizard.getNewBroadcast();
        // initialize and layoutWidgets run on the calling thread, so the widget fields and
        // m_panel exist when the constructor returns.
        MultiContentPanel.InitThread it = new MultiContentPanel.InitThread();
        it.run();
    }

    /**
     * m_ctwizard is assigned before initialize runs, so initialize takes the group name and any
     * loaded broadcast from the content wizard instead of m_wizard.
     */
    public MultiContentPanel(NewBroadcastContentWizard ctwizard) {
        m_ctwizard = ctwizard;
        m_ce = ctwizard.getContentEditor();
        m_emailServer = ctwizard.getServer();
        m_props = EmailServerClientUtils.getProperties();
        newBroadcast = ctwizard.getNewBroadcast();
        m_prefs = ctwizard.getWizardPreferences();
        initialize();
        layoutWidgets();
    }

    /**
     * A Thread subclass whose run just calls initialize and then layoutWidgets; the first
     * constructor calls run directly instead of start.
     */
    private class InitThread extends Thread {
        public void run() {
            initialize();
            layoutWidgets();
        }
    }

    /**
     * Creates every widget, fills the encoding lists and pre-fills the entries; layoutWidgets
     * depends on these fields, so it must run afterward.
     */
    protected void initialize() {
        String rememberKeyBase = "sem_wizard";
        // If either group lookup throws, for example a NullPointerException from a null group, the
        // exception is swallowed and the key base keeps its default, so a missing group never
        // stops the page from being built.
        try {
            if (m_ctwizard != null) {
                rememberKeyBase = m_ctwizard.getInitializedGroup().getName();
            } else {
                rememberKeyBase = m_wizard.getInitializedGroup().getName();
            }
        } catch (Exception ex) {
        }
        // Covers a group whose name is null without an exception. With a group named "news", the
        // three entries remember under "news_html", "news_text" and "news_mobile".
        if (rememberKeyBase == null) {
            rememberKeyBase = "sem_wizard";
        }

        // Initialize variables
        m_panel = new WAPanel();

        // Content page
        m_header = new JLabel(m_props.getProperty("MultiContent.txt"));
        m_header.setPreferredSize(new Dimension(500, 100));
        m_separator = new JSeparator();

        // HTML
        m_htmlURL = new JLabel(m_props.getProperty("URL.txt"));
        htmlURL_entry = new SmartComboBox(rememberKeyBase + "_html", -1);
        // The HTML entry's preferred height is reused for the text and mobile entries, so all
        // three share a width of 300 and the same height.
        Dimension d = htmlURL_entry.getPreferredSize();
        htmlURL_entry.setPreferredSize(new Dimension(300, d.height));
        htmlBrowse_button = new JButton(m_props.getProperty("Browse.txt"));

        m_htmlEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
        htmlEncoding_combobox = new JComboBox();

        // TEXT
        m_textURL = new JLabel(m_props.getProperty("URL.txt"));
        textURL_entry = new SmartComboBox(rememberKeyBase + "_text", -1);
        textURL_entry.setPreferredSize(new Dimension(300, d.height));
        textBrowse_button = new JButton(m_props.getProperty("Browse.txt"));

        m_textEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
        textEncoding_combobox = new JComboBox();

        // MOBILE
        m_mobileURL = new JLabel(m_props.getProperty("URL.txt"));
        mobileURL_entry = new SmartComboBox(rememberKeyBase + "_mobile", -1);
        mobileURL_entry.setPreferredSize(new Dimension(300, d.height));
        mobileBrowse_button = new JButton(m_props.getProperty("Browse.txt"));

        m_mobileEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
        mobileEncoding_combobox = new JComboBox();

        // Each encoding starts as UTF-8 and is replaced by the last one stored in preferences when
        // they exist; the same server choice list and AllowAllEncodings flag go to all three combo
        // boxes.
        String textEncoding = "UTF-8";
        if (m_prefs != null) {
            textEncoding = m_prefs.getLastTextEncoding();
        }
        EmailServerClientUtils.populateEncodingCombobox(textEncoding_combobox, textEncoding,
                ServerProperties.getProperty(m_emailServer, "EncodingChoices", null), ServerProperties.getBoolean(
                        m_emailServer, "AllowAllEncodings"));
        String htmlEncoding = "UTF-8";
        if (m_prefs != null) {
            htmlEncoding = m_prefs.getLastHTMLEncoding();
        }
        EmailServerClientUtils.populateEncodingCombobox(htmlEncoding_combobox, htmlEncoding,
                ServerProperties.getProperty(m_emailServer, "EncodingChoices", null), ServerProperties.getBoolean(
                        m_emailServer, "AllowAllEncodings"));
        String mobileEncoding = "UTF-8";
        if (m_prefs != null) {
            mobileEncoding = m_prefs.getLastMobileEncoding();
        }
        EmailServerClientUtils.populateEncodingCombobox(mobileEncoding_combobox, mobileEncoding,
                ServerProperties.getProperty(m_emailServer, "EncodingChoices", null), ServerProperties.getBoolean(
                        m_emailServer, "AllowAllEncodings"));

        // All three buttons share this listener, and actionPerformed tells them apart by comparing
        // the event source.
        mobileBrowse_button.addActionListener(this);
        htmlBrowse_button.addActionListener(this);
        textBrowse_button.addActionListener(this);

        // A loaded MultiChannelBroadcast takes precedence over preferences, and the cast is needed
        // because only that type carries a mobile source. Any other broadcast, or no content
        // wizard, falls back to the last URLs in preferences.
        if (m_ctwizard != null && m_ctwizard.getBroadcast() instanceof MultiChannelBroadcast) {
            // We may have loaded an multi channel broadcast, so set some values
            htmlURL_entry.setText(m_ctwizard.getBroadcast().getHtmlSource());
            htmlEncoding_combobox.setSelectedItem(m_ctwizard.getBroadcast().getHtmlSourceEncoding());
            textURL_entry.setText(m_ctwizard.getBroadcast().getTextSource());
            textEncoding_combobox.setSelectedItem(m_ctwizard.getBroadcast().getTextSourceEncoding());
            mobileURL_entry.setText(((MultiChannelBroadcast) m_ctwizard.getBroadcast()).getMobileSource());
            mobileEncoding_combobox.setSelectedItem(((MultiChannelBroadcast) m_ctwizard.getBroadcast())
                    .getMobileSourceEncoding());
        } else if (m_prefs != null) {
            htmlURL_entry.setText(m_prefs.getLastHTMLURL());
            textURL_entry.setText(m_prefs.getLastTextURL());
            mobileURL_entry.setText(m_prefs.getLastMobileURL());
        }
        // make sure that the text is selected
        if (htmlURL_entry.getText() != null) {
            htmlURL_entry.setSelectionStart(0);
            htmlURL_entry.setSelectionEnd(htmlURL_entry.getText().length());
        }
        if (textURL_entry.getText() != null) {
            textURL_entry.setSelectionStart(0);
            textURL_entry.setSelectionEnd(textURL_entry.getText().length());
        }
        if (mobileURL_entry.getText() != null) {
            mobileURL_entry.setSelectionStart(0);
            mobileURL_entry.setSelectionEnd(mobileURL_entry.getText().length());
        }
    }

    /**
     * Places the header on outer row 0 and the separator on row 1, then builds one titled
     * sub-panel per channel on rows 2, 3 and 4. Each sub-panel has the URL label, entry and Browse
     * button on its row 0 and the encoding label and combo box on its row 1. One
     * GridBagConstraints object is reused throughout; every field is reassigned before each add,
     * since GridBagLayout copies the constraints when a component is added.
     */
    protected void layoutWidgets() {
        // Layout widgets
        Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        GridBagConstraints c = new GridBagConstraints();

        m_panel.setLayout(new GridBagLayout());
        // Add header to the panel
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_header, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_separator, c);

        // HTML panel
        JPanel htmlPanel = new JPanel();
        htmlPanel.setLayout(new GridBagLayout());
        Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("HTMLContentText.txt"));
        htmlPanel.setBorder(modeBorder);

        int row = 0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        htmlPanel.add(m_htmlURL, c);
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        htmlPanel.add(htmlURL_entry, c);
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        htmlPanel.add(htmlBrowse_button, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        htmlPanel.add(m_htmlEncoding, c);
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        htmlPanel.add(htmlEncoding_combobox, c);

        // The outer grid row is fixed at 2 rather than taken from row, because row counts rows
        // inside the sub-panel and is reset to 0 for each channel.
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(htmlPanel, c);

        // Text panel
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new GridBagLayout());
        modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("TextContentText.txt"));
        textPanel.setBorder(modeBorder);

        row = 0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        textPanel.add(m_textURL, c);
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        textPanel.add(textURL_entry, c);
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        textPanel.add(textBrowse_button, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        textPanel.add(m_textEncoding, c);
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        textPanel.add(textEncoding_combobox, c);

        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(textPanel, c);

        // Mobile panel
        JPanel mobilePanel = new JPanel();
        mobilePanel.setLayout(new GridBagLayout());
        modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("MobileContentText.txt"));
        mobilePanel.setBorder(modeBorder);

        row = 0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        mobilePanel.add(m_mobileURL, c);
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        mobilePanel.add(mobileURL_entry, c);
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        mobilePanel.add(mobileBrowse_button, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 0, 5, 0);
        mobilePanel.add(m_mobileEncoding, c);
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 0);
        mobilePanel.add(mobileEncoding_combobox, c);

        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(mobilePanel, c);

        // Only m_panel is added to the tab; the sub-panels reach the screen through it.
        this.add(m_panel);
    }

    /**
     * Each Browse button has three modes. Shift opens the current text of that button's entry in a
     * browser. Ctrl, when the server defines AltBrowseClass, hands off to doAltBrowseButton.
     * Otherwise a file chooser opens, and the chosen path is written into the entry belonging to
     * the clicked button. For example, a plain click on the text Browse button that picks a file
     * puts its path into textURL_entry.
     */
    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        boolean host_dialog = false; // Always use Java dialog
        String uFile = null;
        if (obj == htmlBrowse_button || obj == textBrowse_button || obj == mobileBrowse_button) {
            // The modifiers are a bitmask, so Shift is detected even when other keys are held at
            // the same time.
            if ((e.getModifiers() & ActionEvent.SHIFT_MASK) > 0) {
                try {
                    // Launch the browser with the URL
                    String url = null;
                    if (obj == htmlBrowse_button) {
                        url = htmlURL_entry.getText();
                    } else if (obj == textBrowse_button) {
                        url = textURL_entry.getText();
                    } else { // mobile
                        url = mobileURL_entry.getText();
                    }
                    ContentEditorActions.openInBrowser(url);
                    if (m_wizard != null) {
                        m_wizard.toBack();
                    }
                    // The method returns only after the browser opened; if openInBrowser throws,
                    // the error dialog is shown and control continues to the Ctrl check and then
                    // the file chooser.
                    return;
                } catch (Exception ex) {
                    EmailServerClientUtils.postExceptionDialog(this, ex);
                }
            }
            // Ctrl with no AltBrowseClass configured on the server falls through to the normal
            // file chooser.
            if ((e.getModifiers() & ActionEvent.CTRL_MASK) > 0) {
                String bclass = ServerProperties.getProperty(m_emailServer, "AltBrowseClass", null);
                if (bclass != null) {
                    doAltBrowseButton(e, bclass);
                    return;
                }
            }
            // open file chooser
            if (host_dialog == false) {
                // The chooser is parented to whichever wizard built the page.
                int returnVal = JFileChooser.APPROVE_OPTION;
                JFileChooser chooser = new ClientFileChooser(this);
                if (m_wizard != null) {
                    returnVal = chooser.showOpenDialog(m_wizard);
                } else if (m_ctwizard != null) {
                    returnVal = chooser.showOpenDialog(m_ce);
                }

                // Cancelling the chooser leaves uFile null, so the entry keeps its old text. A
                // stored local path is later turned into a URL by normalizeURL in validateData.
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = chooser.getSelectedFile();
                    uFile = file.getPath();
                }
            } else {
                // Get FileDialog
                JFrame f = EmailServerClientUtils.getParentFrame(this);
                System.out.println(f);
                FileDialog fd = new FileDialog(f, "Open...", FileDialog.LOAD);
                EmailServerClientUtils.centerDialog(fd);
                fd.show();
                uFile = fd.getFile();
            }
            if (uFile != null) {
                if (obj == htmlBrowse_button) {
                    htmlURL_entry.setText(uFile);
                } else if (obj == textBrowse_button) {
                    textURL_entry.setText(uFile);
                } else { // mobile
                    mobileURL_entry.setText(uFile);
                }
            }

        } // browse button
    } // end of actionPerformed

    // helper method to validate for Next button
    public boolean validateData() {
        newBroadcast.setLinkEditor(null);

        // HTML
        newBroadcast.setHtmlEncoding((String) htmlEncoding_combobox.getSelectedItem());
        newBroadcast.setHtmlSourceEncoding((String) htmlEncoding_combobox.getSelectedItem());
        if (m_prefs != null) {
            m_prefs.setLastHTMLEncoding((String) htmlEncoding_combobox.getSelectedItem());
        }

        // TEXT
        newBroadcast.setTextEncoding((String) textEncoding_combobox.getSelectedItem());
        newBroadcast.setTextSourceEncoding((String) textEncoding_combobox.getSelectedItem());
        if (m_prefs != null) {
            m_prefs.setLastTextEncoding((String) textEncoding_combobox.getSelectedItem());
        }

        // MOBILE
        newBroadcast.setMobileEncoding((String) mobileEncoding_combobox.getSelectedItem());
        newBroadcast.setMobileSourceEncoding((String) mobileEncoding_combobox.getSelectedItem());
        if (m_prefs != null) {
            m_prefs.setLastMobileEncoding((String) mobileEncoding_combobox.getSelectedItem());
        }


        // The entry is trimmed before the check, so "   " counts as blank and clears the mobile
        // settings.
        if (mobileURL_entry.getText().trim().length() > 0) {
            try {
                String value = EmailServerClientUtils.normalizeURL(this, mobileURL_entry.getText().trim());
                // A non-blank entry that normalizes to an empty string leaves the broadcast's
                // previous mobile values and the field unchanged.
                if (!value.equals("")) {
                    newBroadcast.setMobileURL(value);
                    newBroadcast.setMobileSource(value);
                    mobileURL_entry.setText(value);
                    if (m_prefs != null) {
                        m_prefs.setLastMobileURL(value);
                    }
                }
            } catch (Exception ioe) {
                EmailServerClientUtils.postExceptionDialog(this, ioe);
                return false;
            }
        } else {
            newBroadcast.setMobileURL("");
            newBroadcast.setMobileSource("");
            if (m_prefs != null) {
                m_prefs.setLastMobileURL("");
            }
        }

        if (htmlURL_entry.getText().trim().length() > 0) {
            try {
                String value = EmailServerClientUtils.normalizeURL(this, htmlURL_entry.getText().trim());
                // Only the HTML channel is fetched. The normalized value must parse as a
                // java.net.URL, and a MalformedURLException here is caught by the outer handler.
                URL u = new URL(value);
                BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
                // The stream is decoded with the HTML encoding set earlier in this method, so
                // moving the encoding step below this point would read the content with an old
                // encoding.
                BulkEmailServerRemoteStreamImpl r = new BulkEmailServerRemoteStreamImpl(
                        authenticator.openStream(), newBroadcast.getHtmlEncoding());
                try {
                    // A rejection by the server shows its own dialog and returns before any HTML
                    // URL or source is stored, so the broadcast keeps its previous HTML values.
                    m_emailServer.validateBroadcastHTML(r);
                } catch (Exception ve) {
                    EmailServerClientUtils.postExceptionDialog(this, ve);
                    return false;
                }

                if (!value.equals("")) {
                    newBroadcast.setHtmlURL(value);
                    newBroadcast.setHtmlSource(value);
                    htmlURL_entry.setText(value);
                    if (m_prefs != null) {
                        m_prefs.setLastHTMLURI(value);
                    }
                }
            } catch (Exception ioe) {
                EmailServerClientUtils.postExceptionDialog(this, ioe);
                return false;
            }
        } else {
            newBroadcast.setHtmlURL("");
            newBroadcast.setHtmlSource("");
            if (m_prefs != null) {
                m_prefs.setLastHTMLURI("");
            }
        }
        if (textURL_entry.getText().trim().length() > 0) {
            try {
                String value = EmailServerClientUtils.normalizeURL(this, textURL_entry.getText().trim());
                if (!value.equals("")) {
                    newBroadcast.setTextURL(value);
                    newBroadcast.setTextSource(value);
                    textURL_entry.setText(value);
                    if (m_prefs != null) {
                        m_prefs.setLastTextURI(value);
                    }
                }
            } catch (Exception ioe) {
                EmailServerClientUtils.postExceptionDialog(this, ioe);
                if (m_prefs != null) {
                    textURL_entry.setText(m_prefs.getLastTextURL());
                }
                return false;
            }
        } else {
            newBroadcast.setTextURL("");
            newBroadcast.setTextSource("");
            if (m_prefs != null) {
                m_prefs.setLastTextURI("");
            }
        }

        // Save state of SmartCombobox
        htmlURL_entry.saveText();
        textURL_entry.saveText();
        mobileURL_entry.saveText();

        return true;
    }

    /**
     * Tells the owning wizard's listeners that the "DynamicContent1" part changed; nothing fires
     * if neither wizard is set.
     */
    public void onNext() {
        // Notify listeners before advancing to the next page
        if (m_wizard != null) {
            m_wizard.fireNewBroadcastChangedListener("DynamicContent1");
        } else if (m_ctwizard != null) {
            m_ctwizard.fireNewBroadcastChangedListener("DynamicContent1");
        }
    }

    public String getHelpTopic() {
        return this.getClass().getName();
    }

    // Return the desired state based on the broadcast content. A no_html state will be used if:
    // we do not have html source
    // no trackable text links can be found
    // no trackable aol links can be found
    // no trackable mobile links can be found

    public String getConditionState() {
        if (m_wizard != null) {
            m_wizard.fireNewBroadcastChangedListener("DynamicContent3");
        } else {
            m_ctwizard.fireNewBroadcastChangedListener("DynamicContent3");
        }

        if (newBroadcast.getHtmlSource() != null && newBroadcast.getHtmlSource().trim().length() != 0) {
            // An html source exists, so use html
            return "html";
        }
        if (newBroadcast.hasTrackableTextLinks()) {
            // Html source does not exist and trackable links exist, so use text mode.
            return "text";
        }
        if (newBroadcast.hasTrackableAolLinks()) {
            // Html source does not exist, Trackable text links do not exist and trackable aol links exist, so use aol
            // mode.
            return "aol";
        }
        if (newBroadcast.hasTrackableMobileLinks()) {
            // Html source does not exist, Trackable text links do not exist and trackable aol links do not exist, but
            // trackable mobile links exist, so use mobile
            return "mobile";
        }
        // Html source does not exist, Trackable links do not exist, just send it
        return "no_html";
    }

    /*
     * @see com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfoChangeListener#onNewBroadcastUpdated(java.lang.String)
     */
    public void onNewBroadcastUpdated(String updatedPart) {
        // Reacts to the "appid" and "data" parts, matched case-insensitively, and ignores any
        // other part. Both branches send the broadcast to the server's correlateContent method on
        // the class named by AppIdCorrelationClass and do nothing when that property is absent.
        // When a result comes back, both copy the returned sources and encodings into the six
        // widgets and copy the headers and database settings into the broadcast.
        if (updatedPart.equalsIgnoreCase("appid")) {
            try {
                String c = ServerProperties.getProperty(m_emailServer, "AppIdCorrelationClass", null);
                BulkEmailServer server = null;
                NewBroadcastInfo massaged = null;
                if (c != null) {
                    if (m_wizard != null) {
                        server = m_wizard.getBulkEmailServer();
                    } else {
                        server = m_ctwizard.getServer();
                    }

                    // sig and parms are parallel lists describing a single argument declared as
                    // Object, which is the broadcast itself; insureSerializable is called before
                    // that broadcast is passed to the remote call.
                    Vector sig = new Vector();
                    Vector parms = new Vector();
                    sig.add(Object.class);
                    parms.add(newBroadcast);
                    newBroadcast.insureSerializable();
                    massaged = (NewBroadcastInfo) server.invokeRemoteMethod(c, "correlateContent", sig, parms);

                    // A null result from the server leaves the fields and the broadcast unchanged.
                    if (massaged != null) {
                        htmlURL_entry.setText(massaged.getHtmlSource());
                        htmlEncoding_combobox.setSelectedItem(massaged.getHtmlSourceEncoding());

                        textURL_entry.setText(massaged.getTextSource());
                        textEncoding_combobox.setSelectedItem(massaged.getTextSourceEncoding());

                        mobileURL_entry.setText(massaged.getMobileSource());
                        mobileEncoding_combobox.setSelectedItem(massaged.getMobileSourceEncoding());

                        // Set the new broadcast object
                        newBroadcast.setSubject(massaged.getSubject());
                        newBroadcast.setFrom(massaged.getFrom());
                        newBroadcast.setReplyTo(massaged.getReplyTo());
                        newBroadcast.setJDBCdriver(massaged.getJDBCdriver());
                        newBroadcast.setJDBCURI(massaged.getJDBCURI());
                        newBroadcast.setJDBCtable(massaged.getJDBCtable());
                        newBroadcast.setUserID(massaged.getUserID());
                        newBroadcast.setPassword(massaged.getPassword());
                        // "appid_header" is fired only when the page belongs to a BroadcastWizard.
                        if (m_wizard != null) {
                            m_wizard.fireNewBroadcastChangedListener("appid_header");
                        }
                    }
                }
            } catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(this, e);
            } // end try
        } else if (updatedPart.equalsIgnoreCase("data")) {
            try {
                String c = ServerProperties.getProperty(m_emailServer, "AppIdCorrelationClass", null);
                BulkEmailServer server = null;
                NewBroadcastInfo massaged = null;

                if (c != null) {
                    if (m_wizard != null) {
                        server = m_wizard.getBulkEmailServer();
                    } else {
                        server = m_ctwizard.getServer();
                    }

                    Vector sig = new Vector();
                    Vector parms = new Vector();
                    sig.add(Object.class);
                    parms.add(newBroadcast);
                    newBroadcast.insureSerializable();
                    massaged = (NewBroadcastInfo) server.invokeRemoteMethod(c, "correlateContent", sig, parms);
                    if (massaged != null) {
                        htmlURL_entry.setText(massaged.getHtmlSource());
                        htmlEncoding_combobox.setSelectedItem(massaged.getHtmlSourceEncoding());

                        textURL_entry.setText(massaged.getTextSource());
                        textEncoding_combobox.setSelectedItem(massaged.getTextSourceEncoding());

                        mobileURL_entry.setText(massaged.getMobileSource());
                        mobileEncoding_combobox.setSelectedItem(massaged.getMobileSourceEncoding());

                        Properties bproperties = newBroadcast.getBroadcastProperties();
                        // A marketing automation source should not use a database. 
                        if (bproperties.getProperty("MAExport") != null) {
                            newBroadcast.setJDBCdriver("");
                            newBroadcast.setJDBCURI("");
                            newBroadcast.setJDBCtable("");
                            newBroadcast.setUserID("");
                            newBroadcast.setPassword("");
                        } else {
                            // Set the new broadcast object
                            newBroadcast.setJDBCdriver(massaged.getJDBCdriver());
                            newBroadcast.setJDBCURI(massaged.getJDBCURI());
                            newBroadcast.setJDBCtable(massaged.getJDBCtable());
                            newBroadcast.setUserID(massaged.getUserID());
                            newBroadcast.setPassword(massaged.getPassword());
                        }

                        // Set the new broadcast header
                        newBroadcast.setSubject(massaged.getSubject());
                        newBroadcast.setFrom(massaged.getFrom());
                        newBroadcast.setReplyTo(massaged.getReplyTo());
                        if (m_wizard != null) {
                            m_wizard.fireNewBroadcastChangedListener("appid_header");
                        }
                    }
                }
            } catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(this, e);
            } // end try
        }
    }

    /**
     * Loads the class named by AltBrowseClass through the system class loader and calls its
     * browseContent(Component, String, Object) method with this panel, a content type and the
     * broadcast. The content type is "text/plain" for the text button and "text/html" for the HTML
     * and mobile buttons. Any failure, including a missing class or method, is shown in an error
     * dialog.
     */
    private void doAltBrowseButton(ActionEvent e, String bclass) {
        try {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Class listerClass = loader.loadClass(bclass);

            Class[] partypes = new Class[3];
            partypes[0] = Component.class;
            partypes[1] = String.class; // the content type
            partypes[2] = Object.class;

            String ct = "text/html";
            if (e.getSource() == textBrowse_button) {
                ct = "text/plain";
            } else if (e.getSource() == mobileBrowse_button) {
                ct = "text/html";
            }

            Method meth = listerClass.getMethod("browseContent", partypes);

            Object[] arglist = new Object[3];
            arglist[0] = this;
            arglist[1] = ct;
            arglist[2] = newBroadcast;
            // A null target in Method.invoke means browseContent must be static.
            String url = (String) meth.invoke(null, arglist);
            // A non-null return only signals that something changed; the HTML and text entries and
            // encodings are reloaded from the broadcast rather than from the returned string.
            if (url != null) {
                // If something was returned, then set the relevant values
                htmlURL_entry.setText(newBroadcast.getHtmlSource());
                htmlEncoding_combobox.setSelectedItem(newBroadcast.getHtmlSourceEncoding());
                textURL_entry.setText(newBroadcast.getTextSource());
                textEncoding_combobox.setSelectedItem(newBroadcast.getTextSourceEncoding());
            }
        } catch (Exception ex) {
            EmailServerClientUtils.postExceptionDialog(this, ex);
        }
    }

}
