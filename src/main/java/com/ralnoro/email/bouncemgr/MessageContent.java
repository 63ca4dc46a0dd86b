/*
 * Shows one bounced message in a dialog: a menu bar on top, a grid of header labels and values
 * (from, to, subject, reply-to, sent and received dates) in the middle, and the body in a
 * scrolling text area at the bottom. The constructor stores the message proxy and calls
 * initWindow. initWindow first calls populatePanel to build every component, then places them,
 * sets the title and size, and attaches one Escape handler to the child components. The dialog is
 * closed by the menu's _close_ command, by Escape, or by any ActionEvent passed to
 * actionPerformed.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceMessageProxy;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLMenuBar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MessageContent 
    extends ClientDialog
    implements Serializable, ActionListener, XMLCommandListener {

	private static final long serialVersionUID = 1L;
    /**
     * Source of every header value, the body and the title; it is read only in populatePanel and
     * setWindowTitle.
     */
    private BulkEmailBounceMessageProxy m_message;
    private XMLMenuBar menuBar;
    /**
     * Created during field initialisation, so it already exists when populatePanel fills it and
     * initWindow adds it to the content pane.
     */
    private JPanel m_panel = new JPanel();
    private JLabel  m_from;
    private JLabel  m_fromValue;
    private JLabel  m_to;
    private JLabel  m_toValue;
    private JLabel  m_subject;
    private JLabel  m_subjectValue;
    private JLabel  m_replyTo;
    private JLabel  m_replyToValue;
    private JLabel  m_dateSent;
    private JLabel  m_dateSentValue;
    private JLabel  m_dateReceived;
    private JLabel  m_dateReceivedValue;
    private JTextArea m_content;
    private JScrollPane m_scrollPane;

    /**
     * Field initialisers run after super(parent) returns but before the rest of the constructor
     * body, so these label texts are loaded before initWindow reaches populatePanel.
     */
    Properties m_props = ReplyManagerUtils.getProperties();

    public MessageContent(JFrame parent,
                          BulkEmailBounceMessageProxy message) {
        super(parent);
        m_message = message;
        initWindow();
    }

    private void initWindow() {

        int sideBorderSize = 5;

        ReplyManagerUtils.setLookAndFeel(this);  

        // This must come before the add calls below, because it creates menuBar, m_scrollPane and
        // the header components that they place.
        populatePanel();
        Container contentPane = getContentPane();

        GridBagConstraints c = new GridBagConstraints(); 
        contentPane.setLayout(new GridBagLayout());

        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        // Row weights 5, 1 and 100 decide how extra height is shared out. With 106 spare pixels,
        // the menu bar row gets 5, the header row 1 and the text area row 100, so the body takes
        // almost all the growth.
        c.weighty = 5.0;
        c.insets = new Insets(0,sideBorderSize,0,sideBorderSize);
        c.anchor = GridBagConstraints.WEST;
        contentPane.add(menuBar, c);

        c.gridx = 0;
        c.gridy = 1;
        // NONE keeps the header panel at its preferred size, anchored to the west edge, instead of
        // stretching it to the row.
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(8,sideBorderSize,0,sideBorderSize);
        c.anchor = GridBagConstraints.WEST;
        contentPane.add(m_panel, c);

        c.gridx = 0;
        c.gridy = 2;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        // Together with fill BOTH, this weight makes the scroll pane absorb resizing of the
        // dialog.
        c.weighty = 100.0;
        c.insets = new Insets(0,sideBorderSize,0,sideBorderSize);
        c.anchor = GridBagConstraints.WEST;
        contentPane.add(m_scrollPane, c);

        setWindowTitle();

        setSize(520,700);
        ReplyManagerUtils.centerDialog(this);

        // ------- KEYBOARD SHORTCUTS ---------------------------------------------
        // set up single listener for all keys
        addKeyListeners(this,new cKeyHandler());
    }

    /**
     * Builds every child component from m_message and m_props, then lays out six label and value
     * pairs in m_panel. Labels go in column 0 and values in column 1, one pair per grid row.
     */
    private void populatePanel() {
        int row = 0;
        // Weight of the value column. Extra width inside the panel goes 10 to 1 to values, so 110
        // spare pixels would give 100 to the value column and 10 to the label column.
        int heavy = 10;
        int bottomInsetSize = 2;
        int labelRightInset = 8;

        // --------- MENU BAR -------------------------------------------------
        try {
            menuBar = MuteXMLMenuBar.create("com/ralnoro/email/bouncemgr/res/BounceMessageMB.xml",
                    		"com/ralnoro/email/client/res/","com/ralnoro/email/client/res/",0);
            // Registering this dialog as command listener is what routes menu commands to
            // processCommand.
            menuBar.addCommandListener(this);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // ----------- CONTENT PANEL -----------------------------------------
        try {
            // The proxy getters declare RemoteException, so a failure can stop this block part way
            // through. Components built before the failing call keep their text.
            m_fromValue = new JLabel(m_message.getFrom());
            m_from = new JLabel(m_props.getProperty("FromLabel.txt"));
            m_toValue = new JLabel(m_message.getRecipient());
            m_to = new JLabel(m_props.getProperty("ToLabel.txt"));
            m_subjectValue = new JLabel(m_message.getSubject());
            m_subject = new JLabel(m_props.getProperty("SubjectLabel.txt"));
            m_replyToValue = new JLabel(m_message.getReplyTo());
            m_replyTo = new JLabel(m_props.getProperty("ReplyToLabel.txt"));
            // A null date gives a blank label. Otherwise only the date part is formatted, in the
            // default style and locale, with no time.
            if(m_message.getSentDate() != null) {
                String d = DateFormat.getDateInstance().format(m_message.getSentDate());
                m_dateSentValue = new JLabel(d);
            }
            else {
                m_dateSentValue = new JLabel();
            }
            m_dateSent = new JLabel(m_props.getProperty("DateSentLabel.txt"));
            if(m_message.getReceivedDate() != null) {
                String d = DateFormat.getDateInstance().format(m_message.getReceivedDate());
                m_dateReceivedValue = new JLabel(d);
            }
            else {
                m_dateReceivedValue = new JLabel();
            }
            m_dateReceived = new JLabel(m_props.getProperty("DateReceivedLabel.txt"));
            m_scrollPane = new JScrollPane();
            m_content = new JTextArea(m_message.getContent());
        }
        catch (Exception e) {
            // Replaces only the components the try block did not reach with blank ones. For
            // example, if getRecipient throws, the From pair keeps its text while To and every
            // later pair are blank, so the layout code below never adds a null component.
            e.printStackTrace();
            m_fromValue = orEmpty(m_fromValue);
            m_from = orEmpty(m_from);
            m_toValue = orEmpty(m_toValue);
            m_to = orEmpty(m_to);
            m_subjectValue = orEmpty(m_subjectValue);
            m_subject = orEmpty(m_subject);
            m_replyToValue = orEmpty(m_replyToValue);
            m_replyTo = orEmpty(m_replyTo);
            m_dateSentValue = orEmpty(m_dateSentValue);
            m_dateSent = orEmpty(m_dateSent);
            m_dateReceivedValue = orEmpty(m_dateReceivedValue);
            m_dateReceived = orEmpty(m_dateReceived);
            if (m_scrollPane == null) {
                m_scrollPane = new JScrollPane();
            }
            if (m_content == null) {
                m_content = new JTextArea();
            }
        }

        // The text area is attached here, after both branches, so it is shown whichever branch
        // created it. The preferred size of 400 by 550 sets the starting size of the body area.
        m_scrollPane.setViewportView(m_content);
        m_scrollPane.setPreferredSize(new Dimension(400,550));

        GridBagConstraints c = new GridBagConstraints(); 
        m_panel.setLayout(new GridBagLayout());

        c.gridx = 0;
        c.gridy = row;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // The right inset of 8 separates each label from its value, and the bottom inset of 2
        // spaces the rows. Every pair below repeats these settings.
        c.insets = new Insets(0,0,bottomInsetSize,labelRightInset);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_from, c);

        c.gridx = 1;
        c.gridy = row;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = heavy;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,0);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_fromValue, c);

        // Each following pair increments row, so its label and value land on a new grid row in the
        // same two columns.
        row++;
        c.gridx = 0;
        c.gridy = row;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,labelRightInset);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_to, c);

        c.gridx = 1;
        c.gridy = row;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = heavy;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,0);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_toValue, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,labelRightInset);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_subject, c);

        c.gridx = 1;
        c.gridy = row;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = heavy;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,0);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_subjectValue, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,labelRightInset);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_replyTo, c);

        c.gridx = 1;
        c.gridy = row;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = heavy;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,0);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_replyToValue, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,labelRightInset);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_dateSent, c);

        c.gridx = 1;
        c.gridy = row;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = heavy;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,0);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_dateSentValue, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,labelRightInset);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_dateReceived, c);

        c.gridx = 1;
        c.gridy = row;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = heavy;
        c.weighty = 1.0;
        c.insets = new Insets(0,0,bottomInsetSize,0);
        c.anchor = GridBagConstraints.WEST;
        m_panel.add(m_dateReceivedValue, c);

    }

    /**
     * Returns the given label, or a new blank label when it is null.
     */
    private static JLabel orEmpty(JLabel label) {
        return label != null ? label : new JLabel();
    }

    /**
     * getSubject declares RemoteException. Any exception is ignored and the title stays as it was
     * before.
     */
    private void setWindowTitle() {
        try {
            setTitle(m_message.getSubject());
        }
        catch(Exception e) {
            // Do nothing.
        }
    }

    /**
     * Hides and disposes the dialog for every action event, whatever its source or command. Unlike
     * the Escape and close paths, it does not call exitCheck.
     */
    public void actionPerformed(ActionEvent e) {
        this.setVisible(false);
        this.dispose();
    }

    public void processCommand(XMLCommandEvent evt) {
        String command = null;
        command = evt.getCommand();

        // Only _close_ is handled; a null or any other command does nothing. Testing for null
        // first keeps equals from being called on a null reference.
        if(command != null && command.equals("_close_")) {
            dispose();
            EmailServerClientUtils.exitCheck();
        }
    }

    /**
     * One instance is shared by every component reached by addKeyListeners. Only Escape acts: it
     * hides and disposes the dialog, then calls exitCheck, while every other key falls through to
     * the default case.
     */
    protected class cKeyHandler extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            int eKeyCode = e.getKeyCode();

            switch (eKeyCode) {
            case KeyEvent.VK_ESCAPE:
                MessageContent.this.setVisible(false);
                MessageContent.this.dispose();
                EmailServerClientUtils.exitCheck();
                break;

            default:
                break;
            }
        }

    }

    /**
     * Walks the component tree depth first and adds the same handler to every component and to all
     * of its descendants. Swing components are Containers, so the recursion also reaches labels
     * and the text area. Components added after this call get no handler, which is why initWindow
     * calls it last.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;

        for(int iComp = 0; iComp < nComps; iComp++) {
            aComps[iComp].addKeyListener(keyHandler);

            if(aComps[iComp] instanceof Container) {
                addKeyListeners((Container)aComps[iComp], keyHandler);
            }
        }
    }

}
