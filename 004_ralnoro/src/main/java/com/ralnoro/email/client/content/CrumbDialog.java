/*
 * Modal dialog that lets the user pick broadcast variables and inserts an XSL-templated img tag
 * for a tracking request into the content source editor. The constructor builds the layout through
 * init and then shows itself, blocking until the dialog is disposed. On OK, any selected editor
 * text is removed and the text from makeLinkXML is inserted at the caret or where the selection
 * began. Cancel, Escape on any component, or closing the window disposes the dialog without
 * changing the editor.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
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
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CrumbDialog extends ClientDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private Properties m_props = EmailServerClientUtils.getProperties();
	private ContentSourceEditorPane m_EditorPane;
	private ContentEditor m_Parent;
	private BulkEmailBroadcast m_Broadcast;
	private JLabel m_VarLabel = new JLabel();
	private JList m_VarList = null;
	private JScrollPane m_ScrollPane = null;
	private JButton okBtn = null;
	private JButton cancelBtn = null;
	/**
	 * Captured in init before the dialog takes focus, from the editor's selection at that moment.
	 */
	private boolean hasSelection = false;
	private int m_start = 0;

	public CrumbDialog(ContentEditor parent, ContentSourceEditorPane pane)
	{
	   super(parent);
       setTitle(m_props.getProperty("InsertTrackingCrumb.txt"));
       setModal(true);
       setResizable(false);
	   m_EditorPane = pane;
	   m_Parent = parent;
	   m_Broadcast = parent.getBroadcast();
	   init();
       setLocationRelativeTo(parent);
	   // show on a modal dialog blocks, so the constructor returns only after OK, Cancel or Escape
	   // has disposed it.
	   show();
	}


	public void init()
	{
		m_VarLabel.setText(m_props.getProperty("VariablesWithCrumb.txt"));
		
		JPanel topPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		
		okBtn = new JButton(EmailServerClientUtils.okString());
		cancelBtn = new JButton(EmailServerClientUtils.cancelString());		
		
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

        // The selection start is kept because the selected text is removed before insertion, and
        // the new text goes where the selection began.
        int start = m_EditorPane.getSelectionStart();
        int end = m_EditorPane.getSelectionEnd();


        if(start != end)
        {
          m_start = start;
          hasSelection = true;
        }

		Dimension ok_dim = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();

        // Both buttons get the wider preferred size so they render with equal width.
        if(ok_dim.getWidth()>cancel_dim.getWidth())
          cancelBtn.setPreferredSize(ok_dim);
        else
          okBtn.setPreferredSize(cancel_dim);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      	buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);

		GridBagConstraints gbc = new GridBagConstraints();

		addWindowListener(new WindowAdapter()
		{
            public void windowClosing(WindowEvent event) 
			{
				dispose();
            }
        });

        topPanel.setLayout(new GridBagLayout());
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.insets = new Insets(10, 10, 10, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		topPanel.add(m_VarLabel, gbc);
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 6;
		gbc.gridheight = 6;
		gbc.weightx = 1.0;
		gbc.weighty = 10.0;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.gridx = 0;
		gbc.gridy = 1;

		// The list shows the broadcast's stored variables; the try around setSelectedIndex guards
		// preselecting the first entry.
		m_VarList = new JList(m_Broadcast.getBroadcastVariables());
		m_ScrollPane = new JScrollPane(m_VarList);
		topPanel.add(m_ScrollPane, gbc);
		
        try
        {
          m_VarList.setSelectedIndex(0);
        }
        catch(Exception e){} 

        setSize(new Dimension(400,300));
        setResizable(false);
        Container contentPane = getContentPane();
        contentPane.add(topPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        // Enter triggers OK.
        getRootPane().setDefaultButton(okBtn);
        // Called after all components are added, since addKeyListeners only reaches components
        // already present.
        addKeyListeners(this, new cKeyHandler());	
	}


    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == okBtn)
        {
		   // An empty list or no selected item shows an error and leaves the dialog open.
		   if((m_VarList.getModel().getSize() == 0)||(m_VarList.getSelectedValues() == null)
		      ||(m_VarList.getSelectedValues().length == 0))
		   {
               String msg = m_props.getProperty("OneVariableRequired.txt");
               JOptionPane.showMessageDialog(m_Parent,msg,EmailServerClientUtils.errorString(),JOptionPane.ERROR_MESSAGE);
			   return;
		   }
           int curpos = m_EditorPane.getCaretPosition();
           if(hasSelection)
           {
             m_EditorPane.replaceSelection("");
             curpos = m_start;
           }

           String xml = makeLinkXML();

          try
          {
            // The caret is set to the insertion point, so it sits just before the inserted tag.
            m_EditorPane.getDocument().insertString(curpos, xml, null);
            m_EditorPane.setCaretPosition(curpos);
          }
          catch(Exception e3)
          {
            e3.printStackTrace();
          }
		  dispose();
        }
        if(e.getSource() == cancelBtn)
        {
		  dispose();
        }
    }
	


	protected class cKeyHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent e) {
            int eKeyCode = e.getKeyCode();

            switch (eKeyCode) {
                case KeyEvent.VK_ESCAPE:
                    dispose();
                    break;
            }
        }
    }

    /**
     * Walks the tree recursively so every nested component, not just top-level children, passes
     * Escape to the handler.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;

        for (int iComp = 0; iComp < nComps; ++iComp) {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container) {
                // Handle a container contained within another container
                addKeyListeners((Container)aComps[iComp], keyHandler);
            }
        }
    }

    protected String makeLinkXML()
    {
      // For a selected EMAIL, the src reads "$crumblet?table=$rtable&EMAIL=<value of
      // EMAIL>&_mid_=$moniker", each value written as an xsl:value-of, and _id_ is appended only
      // when $appid is a non-empty string.
      Object[] track_columns = m_VarList.getSelectedValues();
      String response_table_xsl = "<xsl:value-of select=\'$rtable\'/>";
      String nl = "<xsl:value-of select=\'$crumblet\'/>?table=" + response_table_xsl;
      for(int c = 0; c < track_columns.length; c++)
      {
        nl+= "&" + track_columns[c] + "=<xsl:value-of select=\'" + track_columns[c] + "\'/>";
      }
      nl+= "&_mid_=<xsl:value-of select=\'$moniker\'/>";
      nl+= "<xsl:if test=\'string($appid)\'>&_id_=<xsl:value-of select=\'$appid\'/></xsl:if>";
      nl = "<img src=\"" + nl + "\">\n";
      return nl;
    }
}
