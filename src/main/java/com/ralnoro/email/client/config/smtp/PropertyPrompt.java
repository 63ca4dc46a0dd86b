/*
 * Asks the user for a property name and value in a modal dialog and blocks until the dialog
 * closes. The two-argument constructor picks "add" or "modify" texts depending on whether a name
 * was given; in the modify case the name becomes read-only. The frame constructor takes the
 * caller's texts and starts with both fields empty. Both constructors end in post, which builds
 * the widgets, lays them out and shows the dialog. When the constructor returns, the caller reads
 * getProperty, getValue and wasCancelled.
 */
package com.ralnoro.email.client.config.smtp;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PropertyPrompt
    implements ActionListener
{
    private JDialog         m_dialog;
    private JLabel          m_header;
    private JLabel          m_property_label;
    private JTextField      property_entry;
    private JLabel          m_value_label;
    private JTextField      value_entry;
    private JButton         ok_button;
    private JButton         cancel_button;
    private JPanel          button_panel;
    private JPanel          m_panel;
    private Properties      m_props;
    private String          m_title = null;
    private String          m_msg = null;
    private JFrame          m_frame = null;
    /**
     * False only in the modify case; it decides whether the name field is editable.
     */
    private boolean newProperty = true;
    /**
     * Starts true and is cleared only by a successful OK, so closing through Cancel or Escape
     * reports cancelled.
     */
    private boolean cancelled = true;

    public PropertyPrompt( String property, String value )
     {
        m_props = EmailServerClientUtils.getProperties();
        // A null, empty or all-blank name such as "  " is treated as a new property.
        if(property == null || property.trim().equals("")) {
            m_msg = m_props.getProperty("SMTP.AddNewProperty.txt");
            m_title = m_props.getProperty("SMTP.NewProperty.txt");
        } else {
            m_msg = m_props.getProperty("SMTP.ModifyProperty.txt");
            m_title = m_props.getProperty("SMTP.ModProperty.txt");
            newProperty = false;
        }
        // Runs the whole modal dialog inside the constructor.
        post(property,value);
    }

    private void post(String property, String value)
    {
        m_props = EmailServerClientUtils.getProperties();
        initialize(property, value);
        layoutWidgets();
        EmailServerClientUtils.setLookAndFeel(m_panel);
        // Captured before any frame is created, so only a frame made here is disposed afterwards
        // and a caller's frame is left alone.
        boolean ownFrame = (m_frame == null);
        if(m_frame == null) {
            m_frame = new JFrame(m_title);
            // With no owner frame, a 5 by 5 frame is shown far off screen to act as the dialog's
            // owner.
            m_frame.setBounds(-1000, -1000, 5, 5);
            m_frame.setVisible(true);
        }
        m_dialog = new JDialog(m_frame, true);
        m_dialog.setTitle(m_title);
        m_dialog.setModal(true);
        m_dialog.getContentPane().add(m_panel);
        m_dialog.setSize(new Dimension(450, 260));
        m_dialog.getRootPane().setDefaultButton(ok_button);
        m_dialog.setResizable(false);
        // Registered after the panel is in the content pane, so the recursive walk reaches every
        // widget.
        addKeyListeners(m_dialog, new cKeyHandler());
        EmailServerClientUtils.centerDialog(m_dialog);
        property_entry.selectAll();
        value_entry.selectAll();
        // Blocks here because the dialog is modal, until OK, Cancel or Escape disposes it.
        m_dialog.setVisible(true);
        if(ownFrame) {
            m_frame.setVisible(false);
            m_frame.dispose();
        }
    }

    public PropertyPrompt( JFrame frame, String title, String msg)
     {
        m_title = title;
        m_frame = frame;
        m_msg = msg;
        m_props = EmailServerClientUtils.getProperties();
        // Null name and value leave both fields empty. newProperty keeps its initial true, so the
        // name stays editable.
        post(null, null);
    }

    /**
     * Builds fresh widgets on each call from m_msg and the localized texts. Both buttons report to
     * actionPerformed.
     */
    protected void initialize(String property, String value)
    {
        m_panel = new JPanel();
        m_header = new JLabel(m_msg);
        m_property_label = new JLabel(m_props.getProperty("SMTP.PropertyLabel.txt"));
        property_entry  = new JTextField();
        m_value_label = new JLabel(m_props.getProperty("SMTP.ValueLabel.txt"));
        value_entry = new JTextField();
        ok_button       = new JButton(m_props.getProperty("OK.txt"));
        ok_button.addActionListener(this);
        cancel_button   = new JButton(m_props.getProperty("Cancel.txt"));
        cancel_button.addActionListener(this);
        button_panel    = new JPanel();
        if(property != null) {
            property_entry.setText(property);
        }
        if(value != null) {
            value_entry.setText(value);
        }
        if(!newProperty) {
            property_entry.setEditable(false);
        }
    }

        public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if ( source==ok_button )
        {
            doOK();
        }
        else
        if ( source==cancel_button )
        {
            cancelled = true;
            m_dialog.setVisible( false );
            m_dialog.dispose();
        }
    }


    protected void doOK()
    {
        // The name is checked before the value, so with both blank only the name error appears. In
        // either error case the dialog stays open for another try.
        if ( property_entry.getText().trim().length() == 0 )
        {
            JOptionPane.showMessageDialog( null,
                m_props.getProperty("SMTP.PropertyRequired.txt"),
                m_props.getProperty("SMTP.PropReq.txt"),
                JOptionPane.ERROR_MESSAGE );
        }
        else
        if ( value_entry.getText().trim().length() == 0 )
        {
            JOptionPane.showMessageDialog( null,
                m_props.getProperty("SMTP.ValueRequired.txt"),
                m_props.getProperty("SMTP.ValueReq.txt"),
                JOptionPane.ERROR_MESSAGE );
        }
        else
        {
            cancelled = false;
            // Disposing the modal dialog lets setVisible in post return.
            m_dialog.dispose();
        }
    }


    protected void layoutWidgets()
     {

        int sideBorder = 15;

        GridBagConstraints c = new GridBagConstraints();

        // Gives both buttons the wider of the two preferred sizes. For example, OK at 60 pixels
        // and Cancel at 80 both become 80 wide.
        Dimension ok_dim = ok_button.getPreferredSize();
        Dimension cancel_dim = cancel_button.getPreferredSize();
        if ( ok_dim.getWidth() > cancel_dim.getWidth() )
        {
            cancel_button.setPreferredSize( ok_dim );
        }
        else
        {
            ok_button.setPreferredSize( cancel_dim );
        }

        button_panel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
        button_panel.add( ok_button );
        button_panel.add( cancel_button );

        m_panel.setLayout( new GridBagLayout() );

        int row = 0;

         //Header message
         c.weightx   =   1.0;
         // The header spans three columns, so it sits above both the label column and the entry
         // column.
         c.gridx     =   0;
         c.gridy     =   row;
         c.gridwidth =   3;
         c.gridheight=   1;
         c.anchor    =   GridBagConstraints.WEST;
         c.weighty   =   1.0;
         c.fill      =   GridBagConstraints.NONE;
         c.insets    =   new Insets( 5, sideBorder, 5, sideBorder );

         m_panel.add(m_header, c);

         row++;

        // property_label
        c.weightx   =   1.0;
        c.gridx     =   0;
        c.gridy     =   row;
        c.gridwidth =   1;
        c.gridheight=   1;
        c.anchor    =   GridBagConstraints.WEST;
        c.weighty   =   1.0;
        c.fill      =   GridBagConstraints.NONE;
        c.insets    =   new Insets( 5, sideBorder, 5, 0 );

        m_panel.add( m_property_label, c );

        // property text entry
        c.weightx   =    10;
        // Entries weigh 10 against 1 for labels, so most spare width goes to the text fields.
        c.gridx     =   1;
        c.gridy     =   row;
        c.gridwidth =   1;
        c.gridheight=   1;
        c.anchor    =   GridBagConstraints.WEST;
        c.weighty   =   1.0;
        c.fill      =   GridBagConstraints.HORIZONTAL;
        c.insets    =   new Insets( 5, 0, 5, sideBorder );

        m_panel.add( property_entry, c );

        row++;

        // value label
        c.weightx   =   1.0;
        c.gridx     =   0;
        c.gridy     =   row;
        c.gridwidth =   1;
        c.gridheight=   1;
        c.anchor    =   GridBagConstraints.WEST;
        c.weighty   =   1.0;
        c.fill      =   GridBagConstraints.NONE;
        c.insets    =   new Insets( 5, sideBorder, 5, 0 );

        m_panel.add( m_value_label, c );

        // value text entry
        c.weightx   =    10;
        c.gridx     =   1;
        c.gridy     =   row;
        c.gridwidth =   1;
        c.gridheight=   1;
        c.anchor    =   GridBagConstraints.WEST;
        c.weighty   =   1.0;
        c.fill      =   GridBagConstraints.HORIZONTAL;
        c.insets    =   new Insets( 5, 0, 5, sideBorder );

        m_panel.add( value_entry, c );

        row++;

        c.weightx   =   1;
        // The button panel starts in the entry column and is anchored east, and its FlowLayout
        // right-aligns the buttons.
        c.gridx     =   1;
        c.gridy     =   row;
        c.gridwidth =   2;
        c.gridheight=   1;
        c.anchor    =   GridBagConstraints.EAST;
        c.weighty   =   1.0;
        c.fill      =   GridBagConstraints.HORIZONTAL;
        c.insets    =   new Insets( 5, sideBorder, 5, sideBorder );

        m_panel.add( button_panel, c );
        m_panel.validate();
       }

    // closes the dialog when Escape is pressed
    protected class cKeyHandler extends KeyAdapter
     {

        /**
             Listen to keyPressed events.
        */
        public void keyPressed( KeyEvent e )
         {
            // Escape closes the dialog without touching cancelled, so wasCancelled keeps returning
            // true.
            int eKeyCode = e.getKeyCode();
            switch (eKeyCode) {
                case KeyEvent.VK_ESCAPE :
                    m_dialog.setVisible( false );
                    m_dialog.dispose();
                break;
            }
        }
    }
        // traverse the entire component tree rooted at container and
    // add the key handler as a key listener to each component

    protected void addKeyListeners( Container container, cKeyHandler keyHandler ) {

        // Every child gets the listener before the check. Since Swing components are Containers,
        // the walk also reaches nested text fields and buttons.
        Component [] aComps = container.getComponents();

        int nComps = aComps.length;
        for (int iComp=0; iComp < nComps; iComp++) {

            // recurse into all containers
            aComps[iComp].addKeyListener( keyHandler );
            if ( aComps[iComp] instanceof Container )
                addKeyListeners( (Container)aComps[iComp], keyHandler );
        }
    }

    public String getProperty()
    {
        // Returns the raw text, untrimmed. doOK only checked that its trimmed form is non-empty.
        return property_entry.getText();
    }

    public String getValue() {
        return value_entry.getText();
    }

    public boolean wasCancelled()
    {
        return cancelled;
    }
}
