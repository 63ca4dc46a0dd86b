/*
 * Shows a broadcast's content sources in a read-only Swing panel. There is one section per
 * channel: a heading, the source URL and its character encoding. Each constructor resolves the
 * server interface, reads the server's Aol5Supported flag and loads the client's label texts, then
 * calls populate once. populate builds every component from the broadcast's current values and
 * stacks the sections in GridBagLayout rows. The AOL section is added only when the flag is true,
 * and the mobile section only for a MultiChannelBroadcast. Every field ends up locked, so the key
 * handlers do nothing and verifyValid and doOK return true without changing the broadcast.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.ServerProperties;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * This is the properties panel for the contents on a broadcast
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ContentTab extends JPanel implements KeyListener {

    private static final long  serialVersionUID      = 1L;
    // The broadcast whose HTML, text, AOL and mobile sources and encodings are read once in
    // populate. Nothing in this panel writes back to it.
    private BulkEmailBroadcast broadcast;
    private JPanel             m_panel;
    private JLabel             m_htmlPart;
    private JTextField         m_htmlPartValue;
    private JLabel             m_textPart;
    private JTextField         m_textPartValue;
    private JLabel             m_aolPart;
    private JTextField         m_aolPartValue;
    private JLabel             m_mobilePart;
    private JTextField         m_mobilePartValue;
    private JLabel             m_htmlEncoding;
    private JComboBox          m_htmlEncodingValue;
    private JLabel             m_textEncoding;
    private JComboBox          m_textEncodingValue;
    private JLabel             m_aolEncoding;
    private JComboBox          m_aolEncodingValue;
    private JLabel             m_mobileEncoding;
    private JComboBox          m_mobileEncodingValue;
    private JLabel             m_textContent;
    private JLabel             m_htmlContent;
    private JLabel             m_aolContent;
    private JLabel             m_mobileContent;
    // The server's Aol5Supported setting. It decides in populate whether the AOL heading, URL and
    // encoding rows are placed on the panel.
    private Boolean            m_aol5;
    private JSeparator         m_separator;
    private JSeparator         m_separator2;
    // The client's label strings, looked up by keys such as URL.txt and Encoding.txt for every
    // heading and label.
    private Properties         m_props;

    // The server that answers the ServerProperties lookups for Aol5Supported, EncodingChoices and
    // AllowAllEncodings.
    private BulkEmailServer    m_server;

    // Sets m_server, m_aol5, broadcast and m_props before calling populate, because populate reads
    // all four. A RemoteException from the server call is printed, and construction still goes on.
    public ContentTab(BulkEmailServer server, BulkEmailBroadcast broadcast) {
        m_server = server;
        m_aol5 = ServerProperties.getBoolean(m_server, "Aol5Supported");
        try {
            m_server.getServerProperties();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        this.broadcast = broadcast;
        m_panel = this;
        m_props = EmailServerClientUtils.getProperties();
        populate();
    }

    // Takes the server interface from the monitor, then sets up the same state as the other
    // constructor in the same order before populate.
    public ContentTab(BulkEmailMonitor monitor, BulkEmailBroadcast broadcast) {
        m_server = monitor.getServerInterface();
        m_aol5 = ServerProperties.getBoolean(m_server, "Aol5Supported");
        this.broadcast = broadcast;
        m_panel = this;
        m_props = EmailServerClientUtils.getProperties();
        populate();
    }

    // Creates all components first, then adds them row by row, then locks them. The AOL components
    // are created even when they are not shown, so the final locking calls can touch them without
    // null checks. For the mobile fields, null means the broadcast is not multi-channel, and that
    // is what the later checks test.
    private void populate() {
        // borderSize is the outer margin in pixels around the stacked sections. heavy is the
        // weightx given to headings and value fields, against 0.1 for the labels, so spare width
        // goes to the fields rather than the labels.
        int borderSize = 25;
        int heavy = 15;
        // GridBagLayout copies the constraints on each add, so this one object is reused for every
        // component. Every field is reset before each add, so no earlier setting leaks into the
        // next.
        GridBagConstraints g = new GridBagConstraints();
        m_panel.setLayout(new GridBagLayout());

        m_htmlContent = new JLabel(m_props.getProperty("HTMLContentSource.txt"));
        m_htmlPart = new JLabel(m_props.getProperty("URL.txt"));
        m_htmlPartValue = new JTextField(broadcast.getHtmlSource());
        m_htmlEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
        m_htmlEncodingValue = new JComboBox();
        // The combo gets the broadcast's current HTML encoding, the server's EncodingChoices value
        // and its AllowAllEncodings flag. The text, AOL and mobile combos below are filled the
        // same way with their own current encoding.
        EmailServerClientUtils.populateEncodingCombobox(m_htmlEncodingValue, broadcast.getHtmlSourceEncoding(),
                ServerProperties.getProperty(m_server, "EncodingChoices", null),
                ServerProperties.getBoolean(m_server, "AllowAllEncodings"));
        m_separator = new JSeparator();
        m_separator2 = new JSeparator();

        m_textContent = new JLabel(m_props.getProperty("TextContentSource.txt"));
        m_textPart = new JLabel(m_props.getProperty("URL.txt"));
        m_textPartValue = new JTextField(broadcast.getTextSource());
        m_textEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
        m_textEncodingValue = new JComboBox();
        EmailServerClientUtils.populateEncodingCombobox(m_textEncodingValue, broadcast.getTextSourceEncoding(),
                ServerProperties.getProperty(m_server, "EncodingChoices", null),
                ServerProperties.getBoolean(m_server, "AllowAllEncodings"));

        m_aolContent = new JLabel(m_props.getProperty("AOLContentSource.txt"));
        m_aolPart = new JLabel(m_props.getProperty("URL.txt"));
        m_aolPartValue = new JTextField(broadcast.getAolSource());
        m_aolEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
        m_aolEncodingValue = new JComboBox();
        EmailServerClientUtils.populateEncodingCombobox(m_aolEncodingValue,
                broadcast.getAolSourceEncoding(), ServerProperties.getProperty(
                        m_server, "EncodingChoices", null),
                ServerProperties.getBoolean(m_server, "AllowAllEncodings"));

        // Moves each caret to the start, so a URL longer than its field shows its beginning
        // instead of its end.
        m_aolPartValue.setCaretPosition(0);
        m_textPartValue.setCaretPosition(0);
        m_htmlPartValue.setCaretPosition(0);
        // Mobile components exist only for a MultiChannelBroadcast. For any other broadcast,
        // m_mobilePartValue and m_mobileEncodingValue stay null, which the checks further down
        // depend on.
        if (broadcast instanceof MultiChannelBroadcast) {
            MultiChannelBroadcast mc = (MultiChannelBroadcast) broadcast;
            m_mobileContent = new JLabel(m_props.getProperty("MobileContentSource.txt"));
            m_mobilePart = new JLabel(m_props.getProperty("URL.txt"));
            m_mobilePartValue = new JTextField(mc.getMobileSource());
            m_mobileEncoding = new JLabel(m_props.getProperty("Encoding.txt"));
            m_mobileEncodingValue = new JComboBox();
            EmailServerClientUtils.populateEncodingCombobox(m_mobileEncodingValue,
                    mc.getMobileSourceEncoding(), ServerProperties.getProperty(
                            m_server, "EncodingChoices", null),
                    ServerProperties.getBoolean(m_server, "AllowAllEncodings"));
            m_mobilePartValue.setCaretPosition(0);
        }

        // Rows are numbered as they are added. HTML takes rows 0 to 2, the first separator row 3,
        // text rows 4 to 6 and the second separator row 7. AOL takes rows 8 to 10, leaving row at
        // 11 for mobile. Without AOL, the mobile rows start at 8.
        int row = 0;
        g.weightx = heavy;
        g.gridx = 0;
        g.gridy = row;
        g.gridwidth = 3;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        // The heading spans three columns. Its top inset of borderSize keeps the first section 25
        // pixels from the panel's top edge.
        g.insets = new Insets(borderSize, borderSize, 5, borderSize);
        m_panel.add(m_htmlContent, g);

        row++;
        // Labels sit in column 0 at their natural size, with fill NONE and almost no weight. The
        // left inset of borderSize lines them up with the headings.
        g.weightx = 0.1;
        g.gridx = 0;
        g.gridy = row;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.NONE;
        g.insets = new Insets(5, borderSize, 5, 0);
        m_panel.add(m_htmlPart, g);

        // Value fields sit in column 1 and stretch horizontally. The 10 pixel left gap separates
        // them from their label, and the right inset of borderSize matches the heading margin.
        g.weightx = heavy;
        g.gridx = 1;
        g.gridy = row;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(5, 10, 5, borderSize);
        m_panel.add(m_htmlPartValue, g);

        row++;
        g.weightx = 0.1;
        g.gridx = 0;
        g.gridy = row;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.NONE;
        g.insets = new Insets(5, borderSize, 5, 0);
        m_panel.add(m_htmlEncoding, g);

        g.weightx = heavy;
        g.gridx = 1;
        g.gridy = row;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(5, 10, 5, borderSize);
        m_panel.add(m_htmlEncodingValue, g);

        row++;

        // The separator spans the full three columns and stretches, to divide the HTML section
        // from the text section.
        g.weightx = heavy;
        g.gridx = 0;
        g.gridy = row;
        g.gridwidth = 3;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(5, borderSize, 5, borderSize);
        m_panel.add(m_separator, g);

        row++;

        g.weightx = heavy;
        g.gridx = 0;
        g.gridy = row;
        g.gridwidth = 3;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(5, borderSize, 5, borderSize);
        m_panel.add(m_textContent, g);

        row++;
        g.weightx = 0.1;
        g.gridx = 0;
        g.gridy = row;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.NONE;
        g.insets = new Insets(5, borderSize, 5, 0);
        m_panel.add(m_textPart, g);

        g.weightx = heavy;
        g.gridx = 1;
        g.gridy = row;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(5, 10, 5, borderSize);
        m_panel.add(m_textPartValue, g);

        row++;
        g.weightx = 0.1;
        g.gridx = 0;
        g.gridy = row;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.NONE;
        g.insets = new Insets(5, borderSize, 5, 0);
        m_panel.add(m_textEncoding, g);

        g.weightx = heavy;
        g.gridx = 1;
        g.gridy = row;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(5, 10, 5, borderSize);
        m_panel.add(m_textEncodingValue, g);

        row++;

        g.weightx = heavy;
        g.gridx = 0;
        g.gridy = row;
        g.gridwidth = 3;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
        g.weighty = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(5, borderSize, 5, borderSize);
        m_panel.add(m_separator2, g);

        row++;

        // m_aol5 is only read here. When it is false the AOL components stay off the panel and row
        // is not advanced, so the mobile rows take their place.
        if (m_aol5) {
            g.weightx = heavy;
            g.gridx = 0;
            g.gridy = row;
            g.gridwidth = 3;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.insets = new Insets(5, borderSize, 5, borderSize);
            m_panel.add(m_aolContent, g);

            row++;
            g.weightx = 0.1;
            g.gridx = 0;
            g.gridy = row;
            g.gridwidth = 1;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.NONE;
            g.insets = new Insets(5, borderSize, 5, 0);
            m_panel.add(m_aolPart, g);

            g.weightx = heavy;
            g.gridx = 1;
            g.gridy = row;
            g.gridwidth = 1;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.insets = new Insets(5, 10, 5, borderSize);
            m_panel.add(m_aolPartValue, g);

            row++;
            g.weightx = 0.1;
            g.gridx = 0;
            g.gridy = row;
            g.gridwidth = 1;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.NONE;
            // The AOL encoding row has a bottom inset of borderSize, giving a 25 pixel bottom
            // margin when AOL is the last section. The mobile encoding row does the same.
            g.insets = new Insets(5, borderSize, borderSize, 0);
            m_panel.add(m_aolEncoding, g);

            g.weightx = heavy;
            g.gridx = 1;
            g.gridy = row;
            g.gridwidth = 1;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.insets = new Insets(5, 10, borderSize, borderSize);
            m_panel.add(m_aolEncodingValue, g);

            row++;
        }

        // Tests the URL field created only for a MultiChannelBroadcast. Any other broadcast gets
        // no mobile rows.
        if (m_mobilePartValue != null) {
            g.weightx = heavy;
            g.gridx = 0;
            g.gridy = row;
            g.gridwidth = 3;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.insets = new Insets(5, borderSize, 5, borderSize);
            m_panel.add(m_mobileContent, g);

            row++;
            g.weightx = 0.1;
            g.gridx = 0;
            g.gridy = row;
            g.gridwidth = 1;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.NONE;
            g.insets = new Insets(5, borderSize, 5, 0);
            m_panel.add(m_mobilePart, g);

            g.weightx = heavy;
            g.gridx = 1;
            g.gridy = row;
            g.gridwidth = 1;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.insets = new Insets(5, 10, 5, borderSize);
            m_panel.add(m_mobilePartValue, g);

            row++;
            g.weightx = 0.1;
            g.gridx = 0;
            g.gridy = row;
            g.gridwidth = 1;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.NONE;
            g.insets = new Insets(5, borderSize, borderSize, 0);
            m_panel.add(m_mobileEncoding, g);

            g.weightx = heavy;
            g.gridx = 1;
            g.gridy = row;
            g.gridwidth = 1;
            g.gridheight = 1;
            g.anchor = GridBagConstraints.WEST;
            g.weighty = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.insets = new Insets(5, 10, borderSize, borderSize);
            m_panel.add(m_mobileEncodingValue, g);
        }

        // Every URL field is made non-editable and every encoding combo disabled, so the panel can
        // only display the broadcast's values. The mobile ones are null-checked because they exist
        // only for multi-channel broadcasts.
        m_htmlPartValue.setEditable(false);
        m_textPartValue.setEditable(false);
        m_aolPartValue.setEditable(false);
        if (m_mobilePartValue != null) {
            m_mobilePartValue.setEditable(false);
        }
        m_htmlEncodingValue.setEnabled(false);
        m_textEncodingValue.setEnabled(false);
        m_aolEncodingValue.setEnabled(false);
        if (m_mobileEncodingValue != null) {
            m_mobileEncodingValue.setEnabled(false);
        }
    }

    // The key handlers are empty, and the panel registers no key listener on its own components.
    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    // Nothing on the panel can be edited, so there is nothing to check and validation passes.
    public boolean verifyValid() {
        return true;
    }

    // Accepting the dialog changes nothing on the broadcast and reports success.
    public boolean doOK() {
        return true;
    }
}
