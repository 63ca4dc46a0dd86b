/*
 * Shows a dialog where the user picks a variable from a VariableSource and inserts an XSLT
 * expression for it into a ContentSourceEditorPane. Both constructors run setup, then center the
 * dialog on its parent and show it. setup builds the widgets, sizes the dialog, hooks Escape on
 * every child and makes OK the default button. The widgets start from the last variable, default
 * text, default flag and escaping flag stored in ContentEditor.m_prefs. These are written back
 * only when OK inserts something. On OK, composeXml builds the markup and makeXmlUpdate puts it at
 * the caret or over the selection.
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

// used to insert a variable into the template
public class InsertDialog extends ClientDialog implements ActionListener {
    private static final long serialVersionUID = 1;

    /**
     * Source of the localized titles and labels, looked up by key in initComponents.
     */
    Properties m_props = EmailServerClientUtils.getProperties();
    private JLabel insertLabel = null;
    private JComboBox varCombo = null;
    private JRadioButton defaultBtn = null;
    private JTextField defaultEntry = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JPanel buttonPanel = null;
    private JCheckBox outputEscaping = null;

    /**
     * Both fields are set in setup before initComponents runs, because populateCombo reads
     * varSource and makeXmlUpdate writes into pane.
     */
    VariableSource varSource = null;
    ContentSourceEditorPane pane = null;

    public InsertDialog(Dialog parent, VariableSource varSrc,
            ContentSourceEditorPane pane) {
        super(parent, true);

        setup(varSrc, pane); // contstruct the base GUI

        // setup has already called pack(), so getSize() here is the dialog's real size.
        Point start = parent.getLocation();
        Dimension screenSize = parent.getSize();
        Dimension size = getSize();

        // Centers the dialog on the parent. For example, a parent at x=100 with width 600 and a
        // dialog 200 wide gives x = 100 + 300 - 100 = 300.
        setLocation(start.x + ((screenSize.width) / 2) - (size.width / 2),
                (start.y + (screenSize.height / 2)) - (size.height / 2));

        // Shown from the constructor, so creating the dialog is enough to display it.
        show();

    }

    /**
     * Same steps as the Dialog-parent constructor, for a Frame parent.
     */
    public InsertDialog(Frame parent, VariableSource varSrc,
            ContentSourceEditorPane pane) {
        super(parent, true);

        setup(varSrc, pane); // contstruct the base GUI

        Point start = parent.getLocation();
        Dimension screenSize = parent.getSize();
        Dimension size = getSize();

        setLocation(start.x + ((screenSize.width) / 2) - (size.width / 2),
                (start.y + (screenSize.height / 2)) - (size.height / 2));

        show();
    }

    /**
     * The order matters: components must exist before pack() can size them, and key listeners are
     * added last so they reach every child component.
     */
    private void setup(VariableSource varSrc, ContentSourceEditorPane pane) {
        varSource = varSrc;
        this.pane = pane;
        initComponents(); // construct the base GUI

        setResizable(false);
        pack();

        addKeyListeners(this, new cKeyHandler()); // Trap key events

        // Pressing Enter anywhere in the dialog fires the OK button.
        getRootPane().setDefaultButton(okButton);
    }

    private void initComponents() {
        GridBagConstraints gbc = new GridBagConstraints();

        setTitle(m_props.getProperty("InsertVariable.txt"));
        // Closing the window frame disposes without inserting or saving preferences.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent event) {
                dispose(); // Close dialog
            }
        });

        // Create each dialog element
        insertLabel = new JLabel(m_props.getProperty("VariableLabel2.txt"));
        varCombo = new JComboBox();
        defaultBtn = new JRadioButton(m_props
                .getProperty("ProvideDefaultValue.txt"));
        defaultEntry = new JTextField();
        okButton = new JButton(EmailServerClientUtils.okString());
        cancelButton = new JButton(EmailServerClientUtils.cancelString());
        buttonPanel = new JPanel();
        
        outputEscaping=new JCheckBox(m_props.getProperty("OutputEscapingOption.txt"));

        /*
         * Set the prefered size of the largest button (OK or Cancel) This should
         * be the height and width for all buttons.
         */
        Dimension ok_dim = okButton.getPreferredSize();
        Dimension cancel_dim = cancelButton.getPreferredSize();
        // Only widths are compared. The wider button's whole preferred size, height included, goes
        // to the other button, and on a tie OK takes Cancel's size.
        if (ok_dim.getWidth() > cancel_dim.getWidth()) {
            cancelButton.setPreferredSize(ok_dim);
        } else {
            okButton.setPreferredSize(cancel_dim);
        }

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        getAccessibleContext().setAccessibleDescription(
                m_props.getProperty("InsertVariable.txt"));
        getContentPane().setLayout(new GridBagLayout());

        // Add the label
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        getContentPane().add(insertLabel, gbc);

        // add the var combo
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 1;
        gbc.gridy = 0;
        getContentPane().add(varCombo, gbc);

        // add the radio button
        gbc.fill = GridBagConstraints.NONE;
        // gbc is reused, so this NORTHWEST anchor also applies to every component added after it;
        // the first two cells keep the default anchor.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 1;
        getContentPane().add(defaultBtn, gbc);

        // Add the default text box
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 2;
        getContentPane().add(defaultEntry, gbc);
        
        // add the output escaping option if it exists
        int y=3;
        // outputEscaping is created just above, so the check box takes row 3 and the button panel
        // row 4.
        if(outputEscaping!=null){
            // add the output escaping check box
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets = new Insets(0, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = y;
            getContentPane().add(outputEscaping, gbc);
            y++;
        }
        
        // add the button panel
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = y;
        getContentPane().add(buttonPanel, gbc);

        defaultBtn.addActionListener(this);

        // Restores the last default text, or the localized DefaultValue text when nothing is
        // stored yet.
        defaultEntry.setText(ContentEditor.m_prefs.get("ce.vardlg.default", m_props
          .getProperty("DefaultValue.txt")));
        defaultBtn.setSelected(ContentEditor.m_prefs.getBoolean("ce.vardlg.usedefault",false));
        if(outputEscaping!=null){
            outputEscaping.setSelected(ContentEditor.m_prefs.getBoolean("ce.vardlg.escaping",false));
        }
        
        // Makes the text field match the radio button when the dialog opens; actionPerformed keeps
        // them in step afterwards.
        defaultEntry.setEnabled(defaultBtn.isSelected());
        defaultEntry.setEditable(defaultBtn.isSelected());

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        populateCombo();

    }

    /**
     * With no variables (null or empty), the combo is made editable so the user can type a name.
     * Otherwise every variable is added, and the one equal to the stored ce.vardlg.var is
     * selected. If several match, the last match wins; if none match, index 0 is selected.
     */
    private void populateCombo() {
        if (varSource.getVariables() == null
                || varSource.getVariables().size() == 0) {
            varCombo.setEditable(true);
        } else {
            String lastVar = ContentEditor.m_prefs.get("ce.vardlg.var","");
            Vector vars = varSource.getVariables();
            int selpos = 0;
            for (int i = 0; i < vars.size(); i++) {
                if (vars.get(i).equals(lastVar))
                    selpos = i;
                varCombo.addItem(vars.get(i));
            }
            varCombo.setSelectedIndex(selpos);

        }
    }

    /**
     * Handles the radio button, OK and Cancel. Only OK inserts text and saves preferences; Cancel
     * just closes.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == defaultBtn) {
            defaultEntry.setEnabled(defaultBtn.isSelected());
            defaultEntry.setEditable(defaultBtn.isSelected());
        } else if (e.getSource() == okButton) {
            // An editable, empty combo has no selection until the user types. OK then does nothing
            // and the dialog stays open.
            if (varCombo.getSelectedItem() == null) {
                return;
            }
            // do the work
            makeXmlUpdate();
            // Preferences are saved only after the insert, so Cancel, Escape or closing the window
            // leave the stored values unchanged.
            ContentEditor.m_prefs.put("ce.vardlg.default", defaultEntry.getText());
            ContentEditor.m_prefs.put("ce.vardlg.var", varCombo.getSelectedItem().toString());
            ContentEditor.m_prefs.putBoolean("ce.vardlg.usedefault", defaultBtn.isSelected());
            
            if(outputEscaping!=null){
                ContentEditor.m_prefs.putBoolean("ce.vardlg.escaping", outputEscaping.isSelected());
            }
            setVisible(false);
            dispose();
        } else if (e.getSource() == cancelButton) {
            setVisible(false);
            dispose();
        }

    }

    /**
     * Replaces a non-empty selection, or inserts at the caret, and leaves the caret at the start
     * of the inserted text, not after it.
     */
    private void makeXmlUpdate() {
        String xml = composeXml();
        int pos = pane.getCaretPosition();
        int s = pane.getSelectionStart();
        int e = pane.getSelectionEnd();

        // A non-empty selection is replaced. It is deleted, not cut, and the text goes in
        // where the selection began.
        if (s != e) {
            pane.replaceSelection("");
            pos = s;
        }

        try {
            // Any failure, such as a bad position, is only printed; the caret is still moved to
            // pos.
            pane.getDocument().insertString(pos, xml, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pane.setCaretPosition(pos);

    }

    /**
     * The selected item's text goes verbatim into test and select, and the default text goes
     * verbatim into xsl:otherwise, with no escaping. For example, variable $name without a default
     * and without escaping gives <xsl:value-of select="$name"/>.
     */
    private String composeXml() {
        // <xsl:choose>
        // <xsl:when test="$someVar!=''">
        // <xsl:value-of select="$someVar"/>
        // </xsl:when>
        // <xsl:otherwise>
        // default
        // </xsl:otherwise>
        // </xsl:choose>
        String xml = "";
        String oe="";
        // The trailing space keeps the attribute apart from the select attribute that follows it.
        if(outputEscaping!=null && outputEscaping.isSelected()) oe="disable-output-escaping=\"yes\" ";

        if (defaultBtn.isSelected()) {
            xml = "<xsl:choose>\n" + "<xsl:when test=\""
                    + varCombo.getSelectedItem().toString() + "!=''\">\n"
                    + "     <xsl:value-of " +oe+ "select=\""
                    + varCombo.getSelectedItem().toString() + "\"/>\n"
                    + "</xsl:when>\n" + "     <xsl:otherwise>"
                    + defaultEntry.getText() + "</xsl:otherwise>\n"
                    + "</xsl:choose>";
        } else {
            xml = "<xsl:value-of " +oe+ "select=\""
                    + varCombo.getSelectedItem().toString() + "\"/>";
        }

        return xml;
    }

    // These handle key events
    protected class cKeyHandler extends KeyAdapter {
        /**
         * Escape disposes the dialog the same way as Cancel, with no insert and no saved
         * preferences.
         */
        public void keyPressed(KeyEvent e) {
            int eKeyCode = e.getKeyCode();

            switch (eKeyCode) {
            case KeyEvent.VK_ESCAPE:
                dispose();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Walks the component tree recursively, so Escape works whichever nested component has focus.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
        Component[] aComps = container.getComponents();

        int nComps = aComps.length;

        for (int iComp = 0; iComp < nComps; ++iComp) {
            aComps[iComp].addKeyListener(keyHandler);

            if (aComps[iComp] instanceof Container) {
                addKeyListeners((Container) aComps[iComp], keyHandler);
            }
        }
    }

}
