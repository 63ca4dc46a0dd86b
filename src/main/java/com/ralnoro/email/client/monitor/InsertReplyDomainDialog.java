/*
 * Modal dialog that asks for a domain name and, on OK, writes a reply address built from it into
 * the caller's text field. The constructor stores the target field and builds the layout through
 * initWindow. post shows the dialog, which blocks until OK, Cancel or Escape disposes it. OK trims
 * the typed domain and puts an XSL moniker expression in front of it, while Cancel and Escape
 * close without touching the field.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InsertReplyDomainDialog extends JDialog
    implements ActionListener
{

    public InsertReplyDomainDialog(Dialog parent, JTextField addressField)
    {
        super(parent);
        m_parent = parent;
        m_addressField = null;
        okBtn = null;
        cancelBtn = null;
        directions = null;
        domainLabel = null;
        domainValue = null;
        m_props = EmailServerClientUtils.getProperties();
        m_addressField = addressField;
        setResizable(false);
        // Modality is set before post calls show, so show blocks until the dialog is disposed.
        setModal(true);
        initWindow();
    }

    private void initWindow()
    {
        GridBagConstraints c = new GridBagConstraints();
        JPanel buttonPanel = new JPanel();
        JPanel offsetPanel = new JPanel();
        okBtn = new JButton(m_props.getProperty("OK.txt"));
        cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
        directions = new JLabel(m_props.getProperty("EnterDomainName.txt"));
        domainLabel = new JLabel(m_props.getProperty("Domain.txt"));
        domainValue = new JTextField("domain.com");
        domainValue.selectAll();
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        int row = 0;
        int sideMargins = 25;
        c.weightx = 1.0D;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        // Anchor 17 is GridBagConstraints.WEST and fill 2 is HORIZONTAL; the directions label
        // spans both grid columns of row 0.
        c.anchor = 17;
        c.weighty = 1.0D;
        c.fill = 2;
        c.insets = new Insets(10, sideMargins, 0, 0);
        mainPanel.add(directions, c);
        row++;
        c.weightx = 1.0D;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = 17;
        c.weighty = 1.0D;
        c.fill = 2;
        c.insets = new Insets(0, sideMargins, 0, 0);
        mainPanel.add(domainLabel, c);
        // The field gets weightx 10 against the label's 1, so nearly all extra width goes to the
        // field.
        c.weightx = 10D;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = 17;
        c.weighty = 1.0D;
        c.fill = 2;
        c.insets = new Insets(0, 0, 0, sideMargins);
        mainPanel.add(domainValue, c);
        c.weightx = 1.0D;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = 17;
        c.weighty = 1.0D;
        c.fill = 2;
        c.insets = new Insets(10, sideMargins, 5, sideMargins);
        // A fresh constraints object is used for the outer panel so that no setting from the main
        // panel carries over.
        c = new GridBagConstraints();
        offsetPanel.setLayout(new GridBagLayout());
        c.weightx = 1.0D;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = 17;
        c.weighty = 1.0D;
        c.fill = 2;
        // The 20-pixel right inset keeps the buttons off the dialog's right edge.
        c.insets = new Insets(0, 0, 0, 20);
        offsetPanel.add(buttonPanel, c);
        Dimension ok_dim = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();
        // Both buttons get the wider button's preferred size, so OK and Cancel match whichever
        // label is longer in the loaded properties.
        if(ok_dim.getWidth() > cancel_dim.getWidth())
            cancelBtn.setPreferredSize(ok_dim);
        else
            okBtn.setPreferredSize(cancel_dim);
        // FlowLayout(2) is FlowLayout.RIGHT, which right-aligns the buttons.
        buttonPanel.setLayout(new FlowLayout(2));
        buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);
        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);
        Container contentPane = getContentPane();
        contentPane.add(mainPanel, "Center");
        contentPane.add(offsetPanel, "South");
        setWindowTitle(m_props.getProperty("InsertDomain.txt"));
        setSize(280, 180);
        setLocationRelativeTo(m_parent);
        // Key listeners are added only after all components exist, because addKeyListeners reaches
        // only the children present when it is called.
        addKeyListeners(this, new cKeyHandler());
        // Enter triggers OK through the root pane's default button.
        getRootPane().setDefaultButton(okBtn);
    }

    private void setWindowTitle(String title)
    {
        setTitle(title);
    }

    public void setWindowMessage(String msg)
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if(source == okBtn)
            doOK();
        else
        if(source == cancelBtn)
        {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Recurses into nested containers so the Escape handler fires whichever component has focus.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        Component aComps[] = container.getComponents();
        int nComps = aComps.length;
        for(int iComp = 0; iComp < nComps; iComp++)
        {
            aComps[iComp].addKeyListener(keyHandler);
            if(aComps[iComp] instanceof Container)
                addKeyListeners((Container)aComps[iComp], keyHandler);
        }

    }

    private void doOK()
    {
        // Example: typing " example.org " gives the field text "<xsl:value-of
        // select='$moniker'/>@example.org". An empty entry gives the prefix followed by a bare
        // "@".
        String domain = domainValue.getText().trim();
        // The local part is filled in later by the XSL template
        domain = "<xsl:value-of select='$moniker'/>@" + domain;
        m_addressField.setText(domain);
        setVisible(false);
        dispose();
    }

    /**
     * show blocks here because the dialog is modal; the result is true whether the user pressed
     * OK, Cancel or Escape.
     */
    public boolean post()
    {
        boolean execute = true;
        show();
        return execute;
    }

    private static final long serialVersionUID = 1L;
    protected Component m_parent;
    protected JButton okBtn;
    protected JButton cancelBtn;
    protected JLabel directions;
    protected JLabel domainLabel;
    protected JTextField domainValue;
    private JTextField m_addressField;
    protected Properties m_props;

    protected class cKeyHandler extends KeyAdapter
    {

        /**
         * Escape closes the dialog in the same way as Cancel and leaves the address field
         * unchanged.
         */
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();
            switch(eKeyCode)
            {
            case 27: // Escape
                setVisible(false);
                dispose();
                break;
            }
        }

        protected cKeyHandler()
        {
        }
    }

}
