/*
 * Wizard tab that offers three delivery channels (email, RSS and mobile) as checkboxes for
 * executing a broadcast. The constructor copies the wizard's execute info, server, localized text
 * and preferences into fields before building the widgets, because initialize and layoutWidgets
 * read them. Initial check states come from the remembered preferences, and layoutWidgets may then
 * disable RSS or mobile for multichannel broadcasts. validateData needs at least one choice, may
 * web-enable the broadcast on the server, and saves the choices to both the preferences and the
 * execute info. getConditionState then names the wizard's next branch.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class ChannelPickerPanel extends WAPropertyTab implements
        java.awt.event.ActionListener {
    private static final long serialVersionUID = 1L;

    /**
     * Localized text table; each label and dialog string is looked up in it by a key ending in
     * ".txt".
     */
    private Properties m_props;

    private ExecuteWizard m_wizard = null;

    private BulkEmailBroadcast m_broadcast = null;

    private BulkEmailServer m_emailServer = null;

    private ExecuteInfo m_executeInfo = null;

    /**
     * Remembers the last checkbox choices; it is read when the tab is built and written by
     * validateData.
     */
    private ExecuteWizardPreferences m_prefs = null;

    private WAPanel m_panel;

    private javax.swing.JLabel m_header;

    private javax.swing.JSeparator m_separator;

    /**
     * The three checkboxes are created here rather than in initialize, so they already exist
     * before initialize sets their text and state.
     */
    private javax.swing.JCheckBox m_email_checkbox = new javax.swing.JCheckBox();

    private javax.swing.JCheckBox m_rss_checkbox = new javax.swing.JCheckBox();

    private javax.swing.JCheckBox m_mobile_checkbox = new javax.swing.JCheckBox();

    //
    // Constructor
    //
    public ChannelPickerPanel(ExecuteWizard wizard, BulkEmailBroadcast broadcast) {

        m_wizard = wizard;
        m_executeInfo = wizard.getExecuteInfo();
        m_emailServer = m_wizard.getServerInterface();
        m_props = EmailServerClientUtils.getProperties();
        m_prefs = wizard.getWizardPreferences();
        m_broadcast = broadcast;

        // Initialize controls and layout using locale specified by overrides.
        Locale old = Locale.getDefault();

        try {
            // Boolean.getBoolean is true only when the system property LocaleOverride is set to
            // "true"; language and country then default to en and US.
            if (Boolean.getBoolean("LocaleOverride")) {
                Locale locale = new Locale(System.getProperty(
                        "LanguageOverride", "en"), System.getProperty(
                        "CountryOverride", "US"));

                Locale.setDefault(locale);
            }

        } catch (Exception e) {
            // A failed override is printed, and the widgets are still built under the current
            // default locale.
            e.printStackTrace();
        }

        // These run while the override locale is the default, and it is restored right after, so
        // only this tab's construction sees it.
        initialize();
        layoutWidgets();

        // restore to locale set-up by the jvm by default
        Locale.setDefault(old);
    }

    //
    // Creates the GUI controls and sets their initial state.
    //
    protected void initialize() {
        m_panel = new WAPanel();
        m_header = new javax.swing.JLabel();
        m_separator = new javax.swing.JSeparator();

        m_header.setText(m_props.getProperty("ExecuteMultiIntro.txt"));

        // Set sizes

        m_panel.setPreferredSize(new Dimension(400, 225));
        m_header.setPreferredSize(new Dimension(525, 120));

        // Set Email checkbox properties
        m_email_checkbox.setText(m_props.getProperty("Email.txt"));
        // Each box starts with the user's previous choice from the preferences.
        m_email_checkbox.setSelected(m_prefs.getLastEmailChoice());

        // Set RSS checkbox properties

        m_rss_checkbox.setText(m_props.getProperty("RSS.txt"));
        m_rss_checkbox.setSelected(m_prefs.getLastRssChoice());

        // Set Mobile checkbox properties

        m_mobile_checkbox.setText(m_props.getProperty("Mobile.txt"));
        m_mobile_checkbox.setSelected(m_prefs.getLastMobileChoice());

    }

    //
    // Adds the GUI controls to the screen.
    //
    protected void layoutWidgets() {

        // Bottom inset, in pixels, used below the separator, email and RSS rows.
        int spacer = 10;

        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();

        // One GridBagConstraints object is reused for every widget, so every field is set again
        // before each add.
        setLayout(new java.awt.GridBagLayout());

        // HEADER
        c.gridx = 0;
        c.gridy = 0;
        // The header and separator span both grid columns, while the checkboxes take one column
        // each.
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.insets = new java.awt.Insets(3, 0, 10, 0);
        add(m_header, c);

        // Separator
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.insets = new java.awt.Insets(3, 0, spacer, 0);
        add(m_separator, c);

        // email checkbox
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.insets = new java.awt.Insets(3, 0, spacer, 0);
        add(m_email_checkbox, c);

        // rss feed checkbox
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.insets = new java.awt.Insets(3, 0, spacer, 0);
        add(m_rss_checkbox, c);
        
        //
        // Disable rss option for type 9 broadcasts when no feeds are defined,
        // or when the feed definitions cannot be read.
        //
        try {
           // The feed definitions are fetched before the type check, so any exception from this
           // call disables RSS for every broadcast type, not only multichannel ones.
           Vector definitions = m_emailServer.getRssFeedDefinitions();

           if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL) {
              // A null or empty definition list counts as no feeds.
              if (definitions == null || definitions.size() == 0) {
                  m_rss_checkbox.setSelected(false);
                  m_rss_checkbox.setEnabled(false);
              }
           }
        }
        catch(Exception e)
        {
              m_rss_checkbox.setSelected(false);
              m_rss_checkbox.setEnabled(false);
          }
        // mobile checkbox  
        
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The mobile row's 200-pixel bottom inset leaves empty space under the last checkbox.
        c.insets = new java.awt.Insets(3, 0, 200, 0);
        add(m_mobile_checkbox, c);

        //
        // Disable mobile option for type 9 broadcasts without a WAP companion
        //
        if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL) {
                 // A multichannel broadcast can only go to mobile when the wizard holds a WAP
                 // companion.
                 if (m_wizard.getWapCompanion() == null) { 
                     m_mobile_checkbox.setSelected(false);
                     m_mobile_checkbox.setEnabled(false);
                 }
        }

    }

    //
    // Validation methods
    //
    public void onNext() {

    }

    public boolean validateData() {

        // If no channel is checked, an error dialog is shown and the wizard stays on this tab.
        if (m_rss_checkbox.isSelected() == false
                && m_mobile_checkbox.isSelected() == false
                && m_email_checkbox.isSelected() == false) {

            JOptionPane.showMessageDialog(this, "You have to pick one",
                    "Pick one", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (m_rss_checkbox.isSelected() == true
                || m_mobile_checkbox.isSelected() == true) {
            // A missing WebEnabled property reads as "false", and Boolean.valueOf is true only for
            // "true" in any case.
            Boolean b = Boolean.valueOf(m_broadcast.getProperty("WebEnabled",
                    "false")).booleanValue();

            if (b == false) {

                Object[] options = { new String(m_props.getProperty("Yes.txt")),
                        new String(m_props.getProperty("No.txt")) };

                // The custom options map by index, so Yes returns 0 (YES_OPTION) and No returns 1
                // (NO_OPTION); No is the default button.
                int n = JOptionPane.showOptionDialog(this, m_props
                        .getProperty("WebEnableMe.txt"),
                        EmailServerClientUtils.warningString(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null,
                        // no custom icon
                        options, // the titles of buttons
                        options[1]); // default button title

                // Only an explicit No stops validation here.
                if (n == JOptionPane.NO_OPTION) {
                    return false;
                }

                // The flag is set on the local broadcast first, so the server update sends it.
                m_broadcast.setProperty("WebEnabled", "true");
                try {
                    // A failed server update is printed and shown, WebEnabled is cleared again
                    // and validation fails.
                    m_emailServer.updateBroadcast(m_broadcast);
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailServerClientUtils.postExceptionDialog(this, e);
                    m_broadcast.setProperty("WebEnabled", "false");
                    return false;
                }
            }
        }
        
        //
        // Save all 3 choices
        //

        m_prefs.setLastRssChoice(m_rss_checkbox.isSelected());
        // Each choice is written both to the preferences, so the next run starts with it, and to
        // the execute info used by the later wizard steps.
        m_executeInfo.setToRssPublish(m_rss_checkbox.isSelected());

        m_prefs.setLastMobileChoice(m_mobile_checkbox.isSelected());
        m_executeInfo.setToWap(m_mobile_checkbox.isSelected());

        m_prefs.setLastEmailChoice(m_email_checkbox.isSelected());
        m_executeInfo.setToSendEmail(m_email_checkbox.isSelected());

        return true;
    }

    // Help topic method
    //
    public String getHelpTopic() {
        // The fully qualified class name is used as the help topic key.
        return getClass().getName();
    }

    public void actionPerformed(ActionEvent e) {
    }

    // Wizard Condition State method
    //
    public String getConditionState() {

        // The checks run in a fixed order, so email wins over the others: with email and RSS both
        // checked the result is "doEmail". With none checked, which validateData does not allow,
        // the result is "summary".
        if (m_email_checkbox.isSelected() == true)
            return "doEmail";
        else if (m_rss_checkbox.isSelected() == true)
            return "doRss";
        else if (m_mobile_checkbox.isSelected() == true)
            return "doWap";
        else
            return "summary";

    }

}
