/*
 * Shows the properties of one key in a two-column table and lets the user add or delete properties
 * through a right-click popup menu. KeysExplorer calls setProperties whenever the selection in the
 * key list changes, and the item is handed to a PropertiesModel. Popup commands arrive in
 * processCommand, which edits the KeyItem through the model and then calls setKey again so that
 * the sorted row list is rebuilt. The edits stay in the KeyItem until KeysListing.doOK sends
 * modified items to the server when the dialog's OK is pressed.
 */
package com.ralnoro.email.client.keys;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class
KeyDetails
extends JPanel
implements
XMLCommandListener,
MouseListener
{
    private static final long serialVersionUID = 1L;
    private JTable		m_table = null;
    private JScrollPane m_sp = null;
    /**
     * Shared by the table and the command handlers; its current KeyItem is the target of every add
     * and delete.
     */
    private PropertiesModel m_model = new PropertiesModel();
    protected XMLPopupMenu m_popup = null;

    /**
     * Localised strings, used here for the Yes/No button labels.
     */
    Properties m_props = EmailServerClientUtils.getProperties();

    public
    KeyDetails()
    {
        m_table = new JTable();
        m_sp = new JScrollPane( m_table );
        // Starts disabled because no key is shown until setProperties receives a non-null item.
        m_sp.setEnabled( false );
        m_table.setEnabled( false );
        m_table.setModel( m_model );

        this.setLayout( new BorderLayout() );
        this.add( m_sp, BorderLayout.CENTER );
        m_table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        try
        {
        	// If building the menu throws, the next lines are skipped, so no mouse listener is
        	// added and displayMenu is never reached with a null m_popup.
        	m_popup = MuteXMLPopupMenu.create( "com/ralnoro/email/client/res/KeyPopup.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1 );
        	m_popup.addCommandListener( this );
        	m_table.addMouseListener( this );
        	// The scroll pane also listens so that a right-click on the empty area below the rows
        	// opens the menu too.
        	m_sp.addMouseListener( this );

        	EmailServerClientUtils.setLookAndFeel( m_popup );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
 
    public void
    setProperties( KeyItem item )
	{
    	// A disabled table accepts no selection or editing, which keeps the popup handlers away
    	// from a missing key.
    	if ( item == null )
    	{
        	m_sp.setEnabled( false );
        	m_table.setEnabled( false );
    	}
    	else
    	{
        	m_sp.setEnabled( true );
        	m_table.setEnabled( true );
    	}
    	
       	// Null gives zero rows, which clears the table.
       	m_model.setKey( item );
	}

    public void
	processCommand(XMLCommandEvent e)
    {
        // Commands are matched without regard to case.
        if ( e.getCommand().equalsIgnoreCase("_add_") )
        {
            String seed = "NewProperty";
            Object[] possibilities = null;
            String p = (String)JOptionPane.showInputDialog(
                this,
                "Enter the new key property",
                "Add Property",
                JOptionPane.PLAIN_MESSAGE,
                null,
                possibilities,
                seed);

            // Null means the dialog was cancelled. A name that already exists keeps its row but
            // has its value replaced by an empty string.
            if (p != null)
            {
                // getKey is not null here because displayMenu returns early when no key is set, so
                // the menu cannot be opened.
                m_model.getKey().setProperty( p, "" );
                // Calling setKey again rebuilds the sorted name list so the new row appears.
                m_model.setKey( m_model.getKey() );
            }
        }        
        else if ( e.getCommand().equalsIgnoreCase("_delete_") )
        {
            int pos = m_table.getSelectedRow();
            if (pos != -1)
            {
    			// Options[1] (No) is the default button, so pressing Enter does not delete.
    			Object[] options = {new String(m_props.getProperty("Yes.txt")), new String(m_props.getProperty("No.txt"))};
    			
                int n = JOptionPane.showOptionDialog(this,
                    "Are you sure you want to delete the selected property?",
                    "Delete Confirmation",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,     //don't use a custom Icon
                    options,  //the titles of buttons
                    options[1]); //default button title

                // YES_OPTION is 0, the index of the first option, Yes.
                if (n == JOptionPane.YES_OPTION)
                {
                    try
                    {
                        // Column 0 holds the property name for this row.
                        String p = m_model.getValueAt(pos,0).toString();
                        m_model.getKey().clearProperty( p );
                        m_model.setKey( m_model.getKey() );
                    }
                    catch (Exception ex)
                    {
                    	EmailServerClientUtils.postExceptionDialog( this, ex );
                    }
                }
            }
        }
    }

	public void
	mouseClicked(MouseEvent e)
	{
	}

	public void
	mouseEntered(MouseEvent e)
	{
	}

	public void
	mousePressed(MouseEvent e)
	{
        // Depending on the platform the popup trigger arrives on press or on release, so both
        // handlers check it.
        if ( e.isPopupTrigger() )
        {
        	displayMenu( e );
        }
	}

	public void
	mouseReleased(MouseEvent e)
	{
        if ( e.isPopupTrigger() )
        {
        	displayMenu( e );
        }
	}
	
	public void
	mouseExited(MouseEvent e)
	{
	}
	
    public void 
    displayMenu( MouseEvent e )
    {
    	// With no key shown there is nothing to edit, so no menu appears.
    	if ( m_model.getKey() == null )
    		return;

    	int pos = m_table.getSelectedRow();
        if ( pos == -1 )
        {
        	m_popup.setItemsState( "delete", false );
        }
        else
        {
        	// the creation date property cannot be deleted
        	m_popup.setItemsState( "delete", ! m_model.getValueAt( pos, 0 ).toString().equalsIgnoreCase( "Created" ) );
        }
        
        m_popup.setItemsState( "add", true );
        
        // Coordinates are relative to the component that received the click, either the table or
        // the scroll pane.
        m_popup.show( e.getComponent(), e.getX(), e.getY() );
    }
}
