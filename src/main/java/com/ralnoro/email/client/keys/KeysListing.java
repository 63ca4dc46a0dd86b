/*
 * Top part of the key manager: a table of registered keys, with Add and Remove buttons that
 * register or remove a key on the server at once. On construction a background thread fetches all
 * key ids, builds a KeyItem for each (one more server call per key) and sorts them newest first.
 * Selecting a row passes its KeyItem to the explorer so its properties show below, and doOK later
 * writes back the properties of modified items. The m_items vector is shared by the model, the
 * button handlers and doOK.
 */
package com.ralnoro.email.client.keys;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class KeysListing
	extends JPanel 
	implements 
		ActionListener,
		ListSelectionListener 
{
    private static final long serialVersionUID = 1L;

    private BulkEmailServer	m_server = null;
	private KeysExplorer		m_explorer = null;

    private JTable m_table = null;
	private KeysModel m_model = new KeysModel();

    private JButton m_add_button = null;
	private JButton m_remove_button = null;
	
	private ImageIcon m_key_icon = null;

    /**
     * Rows of the table, newest first; read and changed by KeysModel, the handlers and doOK.
     */
    protected Vector m_items = new Vector();

    Properties m_props = EmailServerClientUtils.getProperties();

    // Loads the registered keys in the background
    private class 
    InitThread extends Thread
    {
    	public void
    	run()
    	{
			// Keeps the server calls in refresh off the thread that builds the window.
			m_model.refresh();
    	}
    }

    public
	KeysListing( KeysExplorer explorer, BulkEmailServer server )
    {
    	try
    	{
        	// If the icon cannot be found, m_key_icon stays null and the renderer gets null.
        	m_key_icon = new ImageIcon( XMLUtility.urlFromFile( "com/ralnoro/email/client/res/Key.gif" ) );
    	}
    	catch( Exception e )
    	{
    	}

    	m_explorer = explorer;
    	m_server = server;
    	
		m_table = new JTable();

        JScrollPane sp= new JScrollPane( m_table );

        m_table.setModel( m_model );

		m_add_button = new JButton( m_props.getProperty( "AddButton.txt" ) );
        m_remove_button = new JButton( m_props.getProperty( "SMTP.Remove.txt" ) );

        Border etched = BorderFactory.createEtchedBorder( EtchedBorder.LOWERED );
        Border modeBorder = BorderFactory.createTitledBorder( etched, "Registered Integration Keys" );
        sp.setBorder( modeBorder );

        GridBagConstraints c = new GridBagConstraints();

        setLayout( new BorderLayout() );

        sp.setPreferredSize( new Dimension( 300, 180 ) );
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new GridBagLayout() );
        
       	int row = 0;

        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets( 5, 0, 5, 5 );
        buttonPanel.add( m_add_button, c );

        row++;

        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets( 5, 0, 5, 5 );
        
        buttonPanel.add( m_remove_button, c );
        
        this.add( sp, BorderLayout.CENTER );
        this.add( buttonPanel, BorderLayout.EAST );

        m_table.getSelectionModel().addListSelectionListener( this );
        m_add_button.addActionListener( this );
        m_remove_button.addActionListener( this );

        // Stays disabled until valueChanged sees a selected row.
        m_remove_button.setEnabled( false );
        
        m_table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        // Column 0 holds the KeyItem itself, shown with the key icon next to its toString, the key
        // id.
        IconTableCellRenderer r = new IconTableCellRenderer( m_key_icon );
		m_table.getColumnModel().getColumn( 0 ).setCellRenderer( r );

        // Started last, once the model is attached to the table, so the fired change reaches it.
        InitThread it = new InitThread();
        it.start();
    }

	/**
	 * Read-only table model over the outer m_items; it keeps no rows of its own.
	 */
	class
	KeysModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		
		public void
		removeItem( KeyItem item )
		{
			m_items.remove( item );
			fireTableDataChanged();
		}
		
		public void
		addItem( KeyItem item )
		{
			// Inserted at index 0 to keep the newest-first order of refresh; actionPerformed
			// relies on this when it selects row 0.
			m_items.add( 0, item );
			fireTableDataChanged();
		}
		
		public void
		refresh()
		{
			// Cleared first so a reload does not duplicate rows. If a server call fails partway
			// through, the items loaded so far stay, unsorted.
			m_items.clear();
			
			try
			{
		        Vector list = m_server.getRegisteredAppIds();
				
		        for ( int i = 0; i < list.size(); ++i )
		        {
		        	String k = list.get( i ).toString();
		        	KeyItem item = new KeyItem( m_server, k );
		        	m_items.add( item );
		        }
		        
		        // newest keys first
		        Collections.sort( m_items ); 
		        // Sort uses KeyItem.compareTo (oldest first), then the reverse gives newest first;
		        // e.g. created at 100, 300, 200 sorts to 100, 200, 300 and ends as 300, 200, 100.
		        Collections.reverse( m_items );
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			fireTableDataChanged();
		}
		
		public int
		getColumnCount()
		{
			return 3;
		}
	
		public int
		getRowCount()
		{
			return m_items.size();
		}
		
		public String
		getColumnName( int col )
		{
		    switch ( col )
		    {
		        case 0 :
		            return "Key";
		        case 1 :
		            return "Description";
		        case 2 :
		            return "Creation Date";
		        default :
		            return "";
		    }
		}

		public Object
		getValueAt( int row, int col )
		{
	        KeyItem item = (KeyItem)m_items.get( row );
		    
	        switch (col)
	        {
	            case 0 :
	                // The item itself is returned so valueChanged and the remove handler can cast
	                // it back.
	                return item;
	            case 1 :
		            return item.getDescription();
	            case 2 :
		            return item.getCreatedDate();
	            default :
	                return "";
	        }
		}

		public void
		setValueAt
		(
			Object aValue,
			int row,
			int col
		)
		{
		    // Edits are ignored; isCellEditable already rules them out.
		    return;
		}

		public boolean
		isCellEditable
		(
			int row,
			int col
		)
		{
		    return false;
		}
	}

	public void 
	valueChanged(ListSelectionEvent e)
	{
		// Also runs when a data change clears the selection, which then empties the details panel.
		int pos = m_table.getSelectedRow();
		
		if ( pos == -1 )
		{
			m_explorer.setProperties( null );
			m_remove_button.setEnabled( false );
		}
		else
		{
			KeyItem item = (KeyItem)m_model.getValueAt( pos, 0 );
			m_explorer.setProperties( item );
			m_remove_button.setEnabled( true );
		}
	}

	public void 
	actionPerformed(ActionEvent e)
	{
		if ( e.getSource() == m_add_button )
		{
	String seed = "Key Description";
		    Object[] possibilities = null;
		    String desc = (String)JOptionPane.showInputDialog(
		            m_explorer,
		            "Enter the new key description",
		            "Add Key",
		            JOptionPane.PLAIN_MESSAGE,
		            null,
		            possibilities,
		            seed);
	
		    // Null means the dialog was cancelled.
		    if (desc != null)
		    {
		        try
		        {
		            Properties l = new Properties();
		        	l.setProperty( "Description", desc.trim() );
		        	// The server returns the new key id; the KeyItem built from it fetches the
		        	// stored properties again, including "Created".
		        	String appid = m_server.registerAppId( l );
		            KeyItem item = new KeyItem( m_server, appid );
		            m_model.addItem( item );
		            // Selecting row 0, the new key, fires valueChanged, so its details are shown.
		            m_table.getSelectionModel().setSelectionInterval(0,0);
		        }
		        catch (Exception ex)
		        {
		        	EmailServerClientUtils.postExceptionDialog( this, ex );
		        }
		    }
		}
		else if ( e.getSource() == m_remove_button )
		{
		    int pos = m_table.getSelectedRow();
		    if (pos != -1)
		    {
		        // No is the default button, so Enter does not delete.
		        Object[] options = {new String(m_props.getProperty("Yes.txt")), new String(m_props.getProperty("No.txt"))};
		        int n = JOptionPane.showOptionDialog(m_explorer,
		            "Are you sure you want to delete the selected key?",
		            "Delete Confirmation",
		            JOptionPane.YES_NO_OPTION,
		            JOptionPane.QUESTION_MESSAGE,
		            null,     //don't use a custom Icon
		            options,  //the titles of buttons
		            options[1]); //default button title
	
		        if (n == JOptionPane.YES_OPTION)
		        {
		            try
		            {
		                KeyItem item = (KeyItem)m_model.getValueAt(pos,0);
		            	// The server call comes first, so if it throws the row stays in the table.
		            	m_server.removeRegisteredAppId( item.getKey() );
		                m_model.removeItem( item );
		                // Selects the top row if any remain; otherwise the selection is gone and
		                // the details panel is cleared.
		                if (m_model.getRowCount() != 0)
		                    m_table.getSelectionModel().setSelectionInterval(0,0);
		            }
		            catch (Exception ex)
		            {
		            	EmailServerClientUtils.postExceptionDialog( this, ex );
		            }
		        }
		    }
		}
	}

	// Saves the properties of every modified key to the server
	public boolean 
	doOK() throws Exception
	{
		if ( m_server != null )
		{
			for ( int i = 0; i < m_items.size(); ++i )
			{
				KeyItem item = (KeyItem)m_items.get( i );
				
				// Only edited items cost a server call; an exception stops the loop and reaches
				// KeysDialog.doOK.
				if ( item.isModified() )
				{
					m_server.setRegisteredAppIdProperties( item.getKey(), item.getProperties() );
				}
			}
			
			return true;
		}
		
		// Without a server nothing can be saved, so the dialog stays open.
		return false;
	}
}
