/*
 * Modal dialog that builds a tracked-link markup snippet and inserts it into a content editor
 * pane. The constructor takes the pane, its parent editor and the parent's broadcast. init then
 * lays out the URL, description, variable list and pass-variables checkbox, and fills the URL from
 * the pane's selection or the last stored link. On OK, actionPerformed validates the input,
 * removes any selection and inserts the text from makeLinkXML, which picks the plain-text or HTML
 * form from the pane's type. Both builders add the URL to the parent's tracked-links list and
 * embed xsl:value-of expressions for the selected variables.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class TrackedLinkDialog extends ClientDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

	/**
	 * Message strings for labels, titles and errors, looked up by key.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();

    private ContentSourceEditorPane m_EditorPane;

    private ContentEditor m_Parent;

    private BulkEmailBroadcast m_Broadcast;

    private JLabel m_LinkLabel = new JLabel();

    private JLabel m_LinkDescLabel = new JLabel();

    private JLabel m_VarLabel = new JLabel();

    private JTextField m_URL = new JTextField(55);

    private JTextField m_Desc = new JTextField(55);

    private JList m_VarList = null;

    private JScrollPane m_ScrollPane = null;

    private JCheckBox m_PassVars = new JCheckBox();

    private JButton okBtn = null;

    private JButton cancelBtn = null;

    /**
     * Set by init when the pane had a selection; m_start then holds its start offset, where
     * actionPerformed inserts the link after deleting the selected text.
     */
    private boolean hasSelection = false;

    private int m_start = 0;

    public TrackedLinkDialog(ContentEditor parent, ContentSourceEditorPane pane) {
        super(parent);
        setTitle(m_props.getProperty("InsertTrackedLink.txt"));
        setModal(true);
        setResizable(false);
        m_EditorPane = pane;
        m_Parent = parent;
        m_Broadcast = parent.getBroadcast();
        init();
        setLocationRelativeTo(parent);
        // The dialog is modal, so show() blocks until it is disposed and the constructor returns
        // only after OK, cancel or Escape has run.
        show();
    }

    public void init() {

        m_LinkLabel.setText(m_props.getProperty("LinkLabel.txt"));
        m_LinkDescLabel.setText(m_props.getProperty("LinkText.txt"));
        m_VarLabel.setText(m_props.getProperty("Variables2Track.txt"));
        m_PassVars.setText(m_props.getProperty("PassVariablesToTarget.txt"));

        JPanel topPanel = new JPanel();
        JPanel buttonPanel = new JPanel();
        okBtn = new JButton(EmailServerClientUtils.okString());
        cancelBtn = new JButton(EmailServerClientUtils.cancelString());
        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);

        // A selection fills the URL field with the selected text, with newlines turned into spaces
        // so it fits one line; with no selection the field gets the last URL saved under
        // ce.insert.lastlink, or empty text.
        int start = m_EditorPane.getSelectionStart();
        int end = m_EditorPane.getSelectionEnd();
        if (start != end) {
            m_start = start;
            hasSelection = true;
            Document doc = m_EditorPane.getDocument();
            try {
                String value = doc.getText(start, end - start);
                value = value.replace('\n', ' ');
                m_URL.setText(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            m_URL.setText(m_Parent.getPreferences().get("ce.insert.lastlink", ""));
        }
        // Selecting the whole prefilled URL lets typing replace it at once.
        selectAll(m_URL);

        // The narrower button takes the wider one's preferred size so both match.
        Dimension ok_dim = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();
        if (ok_dim.getWidth() > cancel_dim.getWidth())
            cancelBtn.setPreferredSize(ok_dim);
        else
            okBtn.setPreferredSize(cancel_dim);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);

        GridBagConstraints gbc = new GridBagConstraints();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                dispose();
            }
        });

        topPanel.setLayout(new GridBagLayout());

        // Rows are 0 URL, 1 description, 2 variable label, 3 variable list, 4 checkbox; labels sit
        // in column 0 with weight 0, so the fields spanning columns 1 and 2 take the extra width.
        int row = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(10, 10, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = row;
        topPanel.add(m_LinkLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 1.0; // request max horizon
        gbc.insets = new Insets(10, 10, 5, 15);
        gbc.gridx = 1;
        gbc.gridy = row;
        topPanel.add(m_URL, gbc);

        row++; // start next row
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(10, 10, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = row;
        topPanel.add(m_LinkDescLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 1.0; // request max horizon
        gbc.insets = new Insets(10, 10, 5, 15);
        gbc.gridx = 1;
        gbc.gridy = row;
        topPanel.add(m_Desc, gbc);

        row++; // start next row
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(10, 10, 0, 5);
        gbc.gridx = 0;
        gbc.gridy = row;
        topPanel.add(m_VarLabel, gbc);

        row++;
        // The list spans all three columns and, with weighty 1.0, takes any extra height.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 1.0; // request any extra vertical or horizontal space
        gbc.weighty = 1.0; // request any extra vertical or horizontal space
        gbc.insets = new Insets(5, 10, 10, 10);
        gbc.gridx = 0;
        gbc.gridy = row;

        m_VarList = new JList(m_Broadcast.getBroadcastVariables());
        m_ScrollPane = new JScrollPane(m_VarList);
        m_ScrollPane.setPreferredSize(new Dimension(200, 140));
        m_ScrollPane.setMinimumSize(new Dimension(200, 140));
        topPanel.add(m_ScrollPane, gbc);

        row++;
        // Preselects the first variable so OK passes the at-least-one-variable check by default;
        // any exception from this call is ignored.
        try {
            m_VarList.setSelectedIndex(0);
        } catch (Exception e) {
        };

        // weighty is not reset here, so the checkbox row keeps the 1.0 set for the list row.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 1.0; // request any extra vertical or horizontal space
        gbc.insets = new Insets(5, 10, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = row;
        topPanel.add(m_PassVars, gbc);

        setSize(new Dimension(400, 350));
        setResizable(false);

        Container contentPane = getContentPane();
        contentPane.add(topPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        getRootPane().setDefaultButton(okBtn);
        // Must run after all components are added, because the handler is attached only to
        // components that exist now; this lets Escape close the dialog whichever one has focus.
        addKeyListeners(this, new cKeyHandler());
        // Plain-text panes take a bare URL with no anchor text, so the description field is
        // disabled.
        if (m_EditorPane.getType().indexOf("plain") > -1) {
            m_LinkDescLabel.setEnabled(false);
            m_Desc.setEnabled(false);
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okBtn) {

            // Checks run in order, and each failure shows a message and returns with the dialog
            // still open: a selected variable, a parseable URL, an http or https scheme, then a
            // reachability test.
            if (m_VarList.getModel().getSize() == 0
                    || m_VarList.getSelectedValues().length == 0) {
                String msg = m_props.getProperty("OneVariableRequired.txt");
                JOptionPane.showMessageDialog(m_Parent, msg,
                        EmailServerClientUtils.errorString(),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Check link first
            String urlString = m_URL.getText();
            URL url = null;
            try {
                url = new URL(urlString);
            } catch (Exception e1) {
                String msg = EmailServerClientUtils.formatMessage(
                        "BadLink.txt",
                        EmailServerClientUtils.getOriginatingException(e1));
                JOptionPane.showMessageDialog(m_Parent, msg,
                        EmailServerClientUtils.errorString(),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (!url.getProtocol().equalsIgnoreCase("http")
                    && !url.getProtocol().equalsIgnoreCase("https")) {
                JOptionPane.showMessageDialog(m_Parent, m_props
                        .getProperty("BadProtocol.txt"),
                        EmailServerClientUtils.errorString(),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            try {
                // Opens and closes a connection to test that the URL is reachable; this runs on
                // the calling thread until the connection opens or fails.
                url.openStream().close();
            } catch (Exception e2) {
                Object[] options = new Object[2];
                options[0] = new String(m_props.getProperty("Yes.txt"));
                options[1] = new String(m_props.getProperty("No.txt"));
                String msg = EmailServerClientUtils.formatMessage(
                        "BadLink2.txt",
                        EmailServerClientUtils.getOriginatingException(e2));
                int n = JOptionPane.showOptionDialog(this, msg,
                        EmailServerClientUtils.warningString(),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, options, options[0]);

                // Only the No button, index 1, aborts; Yes, or closing the warning, which returns
                // -1, goes on to insert the link.
                if (n == 1)
                    return;
            }

            int curpos = m_EditorPane.getCaretPosition();
            // The selected text is deleted first and the link goes in at the old start. This
            // replaces the selection instead of placing the link beside it.
            if (hasSelection) {
                m_EditorPane.replaceSelection("");
                curpos = m_start;
            }

            // Built after the selection is removed; the builders read the dialog's fields and the
            // pane's type, not the pane text.
            String xml = makeLinkXML();
            try {
                m_EditorPane.getDocument().insertString(curpos, xml, null);
                // The caret lands at the start of the inserted markup.
                m_EditorPane.setCaretPosition(curpos);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            // Saved for the next dialog opened with no selection.
            m_Parent.getPreferences().put("ce.insert.lastlink", m_URL.getText());
            dispose();
        } else if (e.getSource() == cancelBtn) {
            dispose();
        }
    }

    /**
     * Escape disposes the dialog without inserting anything; other keys are ignored.
     */
    protected class cKeyHandler extends KeyAdapter {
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
     * Walks the component tree depth-first, adding the same handler to every component and
     * recursing into each child that is a container.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
        Component[] aComps = container.getComponents();
    Component   oComp;
    int         nComps = aComps.length;
        for (int iComp = 0; iComp < nComps; iComp++) {
            oComp = aComps[iComp];
            oComp.addKeyListener(keyHandler);
            if (oComp instanceof Container)
                addKeyListeners((Container) oComp, keyHandler);
        }
    }

    /**
     * Null text leaves the selection unchanged.
     */
    private void selectAll(JTextComponent c) {
        String v = c.getText();
        if (v != null) {
            c.setSelectionStart(0);
            c.setSelectionEnd(v.length());
        }
    }

    /**
     * Pane types containing "plain" get the bare tracked URL; all other types go to the HTML
     * builder, which still returns a bare URL when the type lacks "html".
     */
    protected String makeLinkXML() {
        if (m_EditorPane.getType().indexOf("plain") > -1)
            return makeTextLinkXML();
        else
            return makeHtmlLinkXML();
    }

    /**
     * Builds a tracked URL of the form getlink?id=[-]linkId.-1:moniker-from-char-11:rtable_s13
     * followed by &var=value pairs and two spaces. With link id 42, the checkbox off and variable
     * email selected, the id part is 42.-1: and the tail is &email=<xsl:value-of select='email'/>.
     */
    protected String makeTextLinkXML() {

        String newLink = "";

        int linkId = 0;
        //get linkId
        String link = m_URL.getText();
        m_Parent.getTrackedLinks().add(link); //keep a list of tracked links
        BulkEmailServer besIface = m_Parent.getServer();
        // Single quotes become double quotes before the link is registered.
        link = link.replaceAll("'", "\"");

        try {
            // The link-resolver address, with every "get" replaced by "reglink", is used to
            // register the link and obtain its id; on any exception the id stays 0.
            String servlet = besIface.getConfigObject().getLinkResolverHREF();
            servlet = servlet.replaceAll("get", "reglink"); //link to track
            linkId = BulkEmailUtils.getLinkIdFromServlet(link, servlet);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        
        // The instance part of the id is always -1.
        int linkInstance = -1; //assume no other instances
        String vars = "";
        Object track_columns[] = m_VarList.getSelectedValues();
        for (int k = 0; k < track_columns.length; k++) {
        	String var = (String) track_columns[k];
        	vars += "&" + var + "="
                  + "<xsl:value-of select='" + var + "'/>";
        }

        newLink = "<xsl:value-of select='$getlink'/>" + "?id=";
        if (m_PassVars.isSelected())
        	newLink+="-"; //special logic for mailer to pass variables
        newLink += linkId + "." + linkInstance + ":"
            + "<xsl:value-of select='substring($moniker,11)'/>" + ":"
            + "<xsl:value-of select='$rtable_s13'/>"  
            + vars
            + "  ";

        return newLink;
    }

    /**
     * Builds a link routed through $tracker. The target URL, double URL-encoded, goes in the link
     * parameter, followed by _lid_, table, the selected variables, _mid_ and an optional _id_. For
     * html panes the result is wrapped in an anchor with the description as text; for other types
     * it is returned bare.
     */
    protected String makeHtmlLinkXML() {

        // With system property IndexedLinks true and ResolveIndexLinkAtRuntime false, the
        // registered text form from makeTextLinkXML is wrapped in an anchor that opens in a new
        // window instead.
        if (Boolean.getBoolean("IndexedLinks") && !Boolean.getBoolean("ResolveIndexLinkAtRuntime"))
        {
        	String nl = makeTextLinkXML();
        	String link = "<a target=\"_blank\" href=\"" + nl + "\">\n"
            + m_Desc.getText() + "</a>\n";

        	return link; //don't need the rest of this method
        }

        String response_table_xsl = "<xsl:value-of select='$rtable'/>";
        String link = m_URL.getText();
        m_Parent.getTrackedLinks().add(link); //keep a list of tracked links
        ArrayList varNames = new ArrayList();
        String testLink = link.toLowerCase();
        
        boolean start_vars = true;
        Object track_columns[] = m_VarList.getSelectedValues();

        // A question mark in the target means appended parameters start with an ampersand rather
        // than a question mark.
        if (link.indexOf('?') != -1) //if string contains a ? then a params already exist
        	start_vars = false;
        
        // Each <xsl:value-of select='name'/> in the target becomes a {{name}} marker, so the name
        // survives encoding; frmIndex moves past the inserted marker, which is 4 characters longer
        // than the name.
        if (testLink.contains("xsl:value-of")) {
	        int frmIndex=0;
	        while(frmIndex < link.length() && link.toLowerCase().indexOf("xsl:value-of select=", frmIndex) != -1) {
	            
	        	int i = link.toLowerCase().indexOf("<xsl:value-of select=", frmIndex);  //get starting position
	            int j = link.toLowerCase().indexOf("/>", frmIndex);                //get ending position
	
	            // 22 is the length of "<xsl:value-of select=" plus the opening quote, and j - 1
	            // drops the closing quote. For example, <xsl:value-of select='city'/> gives city.
	            // Indices come from a lower-cased copy of the current link but are applied to the
	            // original-case link.
	            String var = link.substring(i + 22, j - 1);
	            String sub = link.substring(i, j + 2);
	            link = link.substring(0, i) + "{{" + var + "}}" + link.substring(i + sub.length());
	            frmIndex = i + var.length() + 4;
	        }
        }        
        
        //url-encode the link twice
        try {
            link = URLEncoder.encode(link, "UTF-8");
            link = URLEncoder.encode(link, "UTF-8");
        } catch(Exception e) {}
        	
        link = link.replaceAll("%257B%257B", "{{");
        link = link.replaceAll("%257D%257D", "}}");
        
        // Collects each name between {{ and }} in order; in the example above varNames becomes
        // [city].
        if (link.contains("{{")) {
	        int frmIndex=0;
	        while(frmIndex < link.length() && link.indexOf("{{", frmIndex) != -1) {
	            
	        	int i = link.indexOf("{{", frmIndex);  //get starting position
	            int j = link.indexOf("}}", frmIndex);                //get ending position
	
	            String sub = link.substring(i + 2, j);
	            varNames.add(sub);
	            frmIndex = j+2;
	        }
        }

        // Appended parameters use %253F and %2526, the double-encoded ? and &, to match the
        // encoded target; the first one gets ? only when the target had none.
        if(m_PassVars.isSelected()) {
        	for (int c = 0; c < track_columns.length; c++) {
        		if (c == 0 && start_vars)
        			link += "%253F"; //question mark
        		else
        			link += "%2526"; //ampersand
        		
        		link += track_columns[c].toString() + "" + "=" + "<xsl:value-of select='" + track_columns[c].toString() + "'/>";
        	}
        }
        // Each name found in the target is also appended as name=value; the first uses ? only if
        // the target had none and no tracked variables were appended just before.
        if (testLink.contains("{{") || testLink.contains("xsl:value-of")) { //only pass along variables used in link
	        for (int c = 0; c < varNames.size(); c++) {
	    		if (c == 0 && start_vars && !(m_PassVars.isSelected() && track_columns.length > 0))
	    			link += "%253F"; //question mark
	    		else
	    			link += "%2526"; //ampersand
	    		
	    		link += varNames.get(c).toString() + "" + "=" + "<xsl:value-of select='" + varNames.get(c).toString() + "'/>";
	    	}
        }

        //finally, construct the link
        String nl = "<xsl:value-of select='$tracker'/>?link=" + link + "&_lid_=-1";
        // After the encoded target come _lid_=-1, the response table, each selected variable again
        // as a plain parameter, the moniker as _mid_, and _id_ only when $appid is a non-empty
        // string.
        nl = nl + "&table=" + response_table_xsl;

        for (int c = 0; c < track_columns.length; c++)
            nl = nl + "&" + track_columns[c] + "="
                    + "<xsl:value-of select='" + track_columns[c] + "'/>";
        nl = nl + "&_mid_=" + "<xsl:value-of select='$moniker'/>";
        nl = nl
                + "<xsl:if test='string($appid)'>&_id_="
                + "<xsl:value-of select='$appid'/></xsl:if>";

        // Only types containing "html" get the anchor wrapper.
        if (m_EditorPane.getType().indexOf("html") != -1)
            link = "<a href=\"" + nl + "\">\n" + m_Desc.getText() + "</a>\n";
        else
            link = nl;
        return link;
    }
    
}
