/*
 * Provides the general property tab for one distribution list: its name, a fixed type label,
 * description, response table base name and which delivery channels (email, phone) it uses.
 * populate, called from both constructors, creates and lays out the widgets and fills them from
 * the DistributionList; the protected getters then hand trimmed field text back to the parent
 * DistributionEditor. validateData checks the input in a fixed order, probes the response database
 * with a throwaway table, rejects names already used by another list, and on success remembers the
 * response base name in the shared DistributionProperties preferences. Labels come from the static
 * DistributionProperties.m_props bundle.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class DistributionGeneralTab extends WAPropertyTab  implements ActionListener{

    private static final long serialVersionUID = 1L;
    private JPanel m_panel = null;
    protected java.sql.Connection m_jdbc_connection = null;
    
    /**
     * Copied from the shared DistributionProperties bundle when the tab is created, so that bundle
     * must be loaded before the first tab is built.
     */
    private Properties m_props = DistributionProperties.m_props;
    
    private JLabel m_top_label = null;
    private JSeparator m_sep1 = new JSeparator();
    private JLabel m_name_label = null;
    private JTextField m_name_field = null;
    private JLabel m_type_label = null;
    private JLabel m_type_field = null;
    private JLabel m_desc_label = null;
    private JTextField m_desc_field = null;
    
    private DistributionEditor m_parent = null;
    private DistributionList m_dlist = null;
    
	private JLabel m_response_label = null;
	private JTextField m_response_field = null;
	
	
	private JRadioButton m_asp_cb = null;
	private JRadioButton m_email_cb = null;
	private JPanel m_broadcast_fmts = null;

	
	/**
	 * Starts empty; validateData replaces it with the parent's current lists right before
	 * listExists reads it, so duplicate checks see lists added since the tab opened.
	 */
	private Vector m_lists = new Vector();
	
    public DistributionGeneralTab(DistributionEditor parent, DistributionList list, String top_text)
    {    	
		m_dlist = list;
		m_parent = parent;
        populate();

        // Must run after populate, which creates m_top_label; the custom text replaces the list
        // name, and the icon set there is removed along with its 25-pixel gap.
        m_top_label.setText(top_text);
        m_top_label.setIcon(null);
        m_top_label.setIconTextGap(0);        
    }
    public DistributionGeneralTab(DistributionEditor parent, DistributionList list)
    {    	
		m_dlist = list;
		m_parent = parent;
        populate();

    }
    
    private void populate( )
    {
        javax.swing.ImageIcon icon = null;
    	// A missing icon is ignored; the header then shows the list name with no image.
    	try {            
            icon = 
            	new javax.swing.ImageIcon( XMLUtility.urlFromFile("com/ralnoro/email/client/res/ContactGroupBig.gif"));
        } 
        catch (Exception e) {}                
    	
        // The tab itself is the layout target; m_panel is only another reference to this.
        m_panel = this;
        
        m_top_label = new JLabel(m_dlist.getName());
        if(icon != null)
        {
            m_top_label.setIcon(icon);
            m_top_label.setIconTextGap(25);        	
        }


        m_email_cb = new JRadioButton(m_props.getProperty("Email.txt"));
        m_asp_cb = new JRadioButton(m_props.getProperty("Phone.txt"));        
        // Grouping makes the two channels mutually exclusive, so at most one is selected at a
        // time.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_email_cb);
        bg.add(m_asp_cb );
        
        
        
        m_name_label = new JLabel(m_props.getProperty("DistributionListName.txt"));
        m_type_label = new JLabel(m_props.getProperty("DistributionListType.txt"));
        m_desc_label = new JLabel(m_props.getProperty("DistributionListDesc.txt"));
        m_name_field = new JTextField(30);
        m_desc_field = new JTextField(30);
        m_type_field= new JLabel(m_props.getProperty("DistributionList.txt")); 
                
		m_response_label = new JLabel(m_props.getProperty("ResponseTableBase.txt"));
		m_response_field = new JTextField(50);
		
        // The last saved base name is the default; a non-blank response table on the list
        // overrides it a few lines below, so this order decides which one wins.
        m_response_field.setText(DistributionProperties.m_prefs.get("response_base_name", ""));
        
		m_name_field.setEditable(true);
		m_desc_field.setEditable(true);
		
		m_broadcast_fmts = new JPanel ();
        Border etched = BorderFactory.createEtchedBorder( EtchedBorder.LOWERED );		
	    Border modeBorder = BorderFactory.createTitledBorder(etched,m_props.getProperty("Channels.txt") );
	    m_broadcast_fmts.setBorder(modeBorder);
        m_broadcast_fmts.add(m_email_cb);
        m_broadcast_fmts.add(m_asp_cb);
        
        
		 m_name_field.setText(m_dlist.getName());
		 m_desc_field.setText(m_dlist.getDescription());
		 
		 if(m_dlist.getResponseTable() != null && m_dlist.getResponseTable().trim().length() != 0)
		 	m_response_field.setText(m_dlist.getResponseTable());
		 
		// borderSize is the outer left and right margin in pixels; heavy is the horizontal weight
		// that lets value fields take extra width, while labels use 0.1.
		int borderSize = 25;
		int heavy = 2;
		try{
            // init GridBag layout manager.
            GridBagConstraints c = new GridBagConstraints();
            m_panel.setLayout(new GridBagLayout());
            // Rows: 0 header, 1 separator, 2 name, 3 type, 4 description, 5 response base, 6
            // channel panel; labels sit in column 0 and values span columns 1 and 2.
            int row = 0;
            
            c.weightx = .1;
            c.gridx = 0;
            c.gridy = row;            
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(20,borderSize,5,20);
            m_panel.add(m_top_label,c);
            ++row;
            
            c.weightx = heavy;            
            c.gridx = 0;
            c.gridy = row;            
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(5,borderSize,0,borderSize);
            m_panel.add(m_sep1,c);            
            ++row;
            
            c.weightx = .1;            
            c.gridx = 0;
            c.gridy = row;            
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_name_label,c);            

            c.weightx = heavy;            
            c.gridx = 1;
            c.gridy = row;            
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_name_field,c);            
            ++row;

            c.weightx = .1;            
            c.gridx = 0;
            c.gridy = row;            
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_type_label,c);            

            c.weightx = heavy;            
            c.gridx = 1;
            c.gridy = row;            
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_type_field,c);            
            ++row;
            
            c.weightx = .1;            
            c.gridx = 0;
            c.gridy = row;            
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_desc_label,c);            

            c.weightx = heavy;            
            c.gridx = 1;
            c.gridy = row;            
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_desc_field,c);            
            ++row;

           c.weightx = .1;            
            c.gridx = 0;
            c.gridy = row;            
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_response_label,c);            

            c.weightx = heavy;            
            c.gridx = 1;
            c.gridy = row;            
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_response_field,c);            
            ++row;
            
            c.weightx = heavy;            
            c.gridx = 0;
            c.gridy = row;            
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,borderSize,5,borderSize);
            m_panel.add(m_broadcast_fmts,c);
            
            long fmts = m_dlist.getBroadcastTypes();
            
            // bit 1 is e-mail; bits 2 and 4 are the phone channels
        	if((fmts & 1L) != 0)m_email_cb.setSelected(true);
        	else m_email_cb.setSelected(false);        	
        	// Phone is selected when either bit 2 or bit 4 is set. For a mask of 6 only phone is
        	// selected; for 7 email is selected first and then phone, and the button group leaves
        	// only phone selected.
        	if(((fmts & 2L) | (fmts & 4L)) != 0)m_asp_cb.setSelected(true);
        	else m_asp_cb.setSelected(false);        	
        }
        catch(Exception e)
        {
            // A layout failure is only printed, so the tab may appear partly built.
            e.printStackTrace();
        }
        
	}


	protected String getListName()
	{
		return m_name_field.getText().trim();
	}
	protected String getListDescription()
	{
		return m_desc_field.getText().trim();
	}
	/**
	 * Rebuilds the mask from the buttons: email gives 1, phone gives 6 (bits 2 and 4 together),
	 * and neither gives 0, which validateData rejects. Because the buttons are grouped, 7 is not
	 * produced here.
	 */
	public long getBroadcastTypes()
	{
		long fmts = 0;
		
    	if(m_email_cb.isSelected())fmts = 1L;
    	if(m_asp_cb.isSelected())
    	{
    		fmts = fmts | 2L;
    		fmts = fmts | 4L;    		
    	}
		
		return fmts;
	}
	
	public boolean doOK()
	{
		return true;
	}
	protected String getResponseTable()
	{
		return m_response_field.getText().trim();
	}
	
	public void actionPerformed(ActionEvent e) {}
	
	/**
	 * Compares by toString, ignoring case, and skips the entry that is the very list being edited
	 * (same reference), so keeping a list's own name passes, while renaming to "sales" when
	 * another list is "Sales" fails.
	 */
	private boolean listExists(Object name)
	{
		//verify that no other list already uses this name
		for(int i=0;i<m_lists.size();++i)
			if(m_lists.get(i) != m_dlist && m_lists.get(i).toString().equalsIgnoreCase(name.toString()))
				return true;
		
		return false;
	}
	@Override
	public boolean validateData()
	{
		// Checks run in this order: a channel, a response base name, the database probe, a
		// non-empty name, a unique name; the first failure shows a warning and returns false,
		// leaving the saved preference unchanged.
		long fmts = getBroadcastTypes();
		if(fmts == 0)
		{
			JOptionPane.showMessageDialog(this,m_props.getProperty("PickAChannel.txt"),
										Utils.errorString(),
										JOptionPane.WARNING_MESSAGE);	
			return false;			
		}
		
		String table_to_verify = "";
		java.sql.Connection c = null;
        // Refreshed before any check so listExists compares against the parent's current lists.
        m_lists = m_parent.getDistributionLists();
		if(getResponseTable().length() == 0)
		{
			JOptionPane.showMessageDialog(this,m_props.getProperty("NoResponseTableBase.txt"),
					Utils.errorString(),
					JOptionPane.WARNING_MESSAGE);			
			return false;
		}
		//verify that a response table can be created, then drop the test table
		try{
    		BulkEmailDataProvider p = m_parent.getServerInterface().getResponseProvider();
    		// The millisecond suffix gives a probe name unlikely to match a real table; for
    		// example base resp becomes resp_12345 when the clock reads 12345.
    		table_to_verify = getResponseTable() + "_" + System.currentTimeMillis();
    		BulkEmailUtils.validateTable(p,table_to_verify);
    		c = BulkEmailUtils.getDataConnection(p);
    		String sql = "DROP TABLE " + table_to_verify;
			// The probe table is dropped on the same connection right after validation; if
			// validation or the drop throws, the catch closes the connection instead.
			c.createStatement().execute(sql);
    		c.close(); 
		}
		catch(Exception e)
		{
	        try {if(c != null) c.close();}
	        catch(Exception ignore){}

			// On failure the user decides: Yes continues with the remaining checks even though the
			// table could not be verified, while No or closing the prompt rejects the data; No is
			// the preselected option.
			String Yes = m_props.getProperty("Yes.txt");
	        String No = m_props.getProperty("No.txt");		
			Object[] options = new Object[2];
			options[0] = new String(Yes);
			options[1] = new String(No);
	
			// wrap the error message at the first space after every 72 characters
			String emsg = e.getMessage() != null ? e.getMessage() : e.toString();
			StringBuffer b = new StringBuffer(emsg);
			for(int i=0;i<b.length();++i)
			{
				// At each index that is a multiple of 72 the inner loop skips ahead to the next
				// space and inserts a newline before it. For a 100-character message whose first
				// space after position 72 is at 75, the newline goes at 75 and that space starts
				// the next line; if no space follows, the newline is appended at the end.
				if(i>0 && i % 72 == 0)
				{
					for(;i<b.length() && b.charAt(i) != ' ';++i);
					b.insert(i,'\n');
				}
			}
			emsg = b.toString();
				
			String msg = EmailServerClientUtils.formatMessage("TableValidationError.txt",table_to_verify,emsg);
			int n = JOptionPane.showOptionDialog(this,
				msg,m_props.getProperty("TableValidationErrorTitle.txt"),
				JOptionPane.YES_NO_OPTION,		    	
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,	    	
				options[1]);
			if(n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION)
			{
				return false;
			}
		}			
		
		String name = getListName();
		// getListName already trims, so a name made only of spaces is rejected here.
		if(name == null || name.trim().length() == 0)
		{
			JOptionPane.showMessageDialog(this,m_props.getProperty("DistributionListNoName.txt"),
										Utils.errorString(),
										JOptionPane.WARNING_MESSAGE);			
			return false;
		}
		if(listExists(name))
		{
			JOptionPane.showMessageDialog(this,m_props.getProperty("DistributionListExists.txt"),
					Utils.errorString(),JOptionPane.WARNING_MESSAGE);
			return false;
		}    		
		
		// Saved only after every check passes; the next tab created reads it in populate as the
		// default response base name.
		DistributionProperties.m_prefs.put("response_base_name",m_response_field.getText().trim());
		return true;
	}
    
}
