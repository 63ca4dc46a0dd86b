/*
 * Serves as the mouse listener for the properties table. On a platform popup trigger it records
 * the table row under the pointer and shows a popup menu loaded from an XML resource. It then
 * carries out the chosen delete, find or add command against the PropertiesPanel. The row recorded
 * in showPopup is the one processCommand later deletes, so a delete acts on the row that was under
 * the pointer when the menu opened. Dialog texts are looked up by key in the client properties,
 * and any exception raised while handling a command ends in one error dialog.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Provides a Popup menu for the properties table
 */

public class PropertiesPopup extends MouseAdapter implements XMLCommandListener
{
    /**
     * DEBUG is false and is never changed in this class, so the trace prints stay off.
     */
    private static boolean DEBUG = false;
    XMLPopupMenu           popup;
    PropertiesPanel        m_properties_panel = null;
    JTable                 m_properties_table = null;
    Properties             m_props = EmailServerClientUtils.getProperties();
    /**
     * Stays -1 until a popup trigger lands on a JTable; rowAtPoint also yields -1 when the pointer
     * is below the last row.
     */
    private int            m_selected_row = -1;
    
  
    /**
    * Create the popup menu.
    */
    public PropertiesPopup( JTable table, PropertiesPanel propertiesPanel )
    {
	m_properties_panel = propertiesPanel;
	m_properties_table = table;

	try
	{
	    popup = MuteXMLPopupMenu.create( "com/ralnoro/email/client/res/PropertiesPopup.xml",
					"com/ralnoro/email/client/res/",
					"com/ralnoro/email/client/res/", 1 );
	    // Registers this object so that menu picks arrive in processCommand as the command strings
	    // _delete_, _find_ or _add_.
	    popup.addCommandListener( this );
	}
	catch( Exception e )
	{
	    e.printStackTrace();
	}
	

	EmailServerClientUtils.setLookAndFeel( popup );
    }

    /**
     * Both press and release are forwarded because Swing reports the popup trigger on press on
     * some platforms and on release on others; showPopup ignores the event unless isPopupTrigger
     * is true.
     */
    @Override
    public void mousePressed( MouseEvent e )
    {
	if ( DEBUG ) System.out.println( "In PropertiesPopup.mousePressed" );
	showPopup( e );
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
	if ( DEBUG ) System.out.println( "In PropertiesPopup.mouseReleased" );
	showPopup( e );
    }
    
    private void showPopup( MouseEvent e )
    { 
	if ( DEBUG ) System.out.println( "PropertiesPopup.maybeShowPopup" );
	if ( e.isPopupTrigger() )
	{
	    if ( DEBUG ) System.out.println( "Selected item class is " + e.getSource().getClass() );
	    if ( e.getSource() instanceof JTable )
	    {
		if ( DEBUG ) System.out.println( "Its a JTable" );
		JTable table = (JTable) e.getSource();
		m_properties_table.getSelectedRow();
		if ( DEBUG ) System.out.println( "getSelecteRow returns: " + m_properties_table.getSelectedRow() );
		
		// Uses the row under the pointer rather than the current selection, so right-clicking an
		// unselected row still targets that row.
		m_selected_row = table.rowAtPoint( e.getPoint() );
		if ( DEBUG ) System.out.println( "rowAtPoint returns: " + m_selected_row );
	    }
	    // The menu is shown even when the source is not a JTable, in which case m_selected_row
	    // keeps its previous value.
	    popup.show( e.getComponent(), e.getX(), e.getY() );
	}
    }

    
    public void processCommand( XMLCommandEvent e )
    {
	try
	{
	    if ( e.getCommand().equals( "_delete_" ) )
	    {
		if ( DEBUG ) System.out.println( "In PropertiesPopup.processCommand - delete" );
		
		// A row of -1 (below the last row) deletes nothing.
		int row = m_selected_row;
		if ( row < 0 ) return;
		// Column 0 holds the property name; a null name there means there is nothing to delete.
		String prop_name = (String) m_properties_panel.getTable().getValueAt( row, 0 );
		if ( prop_name == null ) return;
		
		if ( DEBUG ) System.out.println( "Delete property: " + prop_name );
		
		int answer =
		    JOptionPane.showConfirmDialog( m_properties_panel,
						   EmailServerClientUtils.formatMessage( "DeletePropertyConfirm.txt", prop_name.trim() ),
						   m_props.getProperty( "PropertiesPopupDeleteTitle.txt" ),
						   JOptionPane.YES_NO_OPTION );
		boolean deleted = false;
		// Only a Yes answer deletes; No or closing the dialog leaves the table unchanged.
		if ( answer == JOptionPane.YES_OPTION )
		{
		    deleted = m_properties_panel.getTable().deleteProperty( prop_name, row );
		    if ( DEBUG ) System.out.println( "property as deleted: " + deleted );
		}
		else
		{
		    if ( DEBUG ) System.out.println( "property as deleted: " + deleted );
		}
	    }
	    else if ( e.getCommand().equals( "_find_" ) )
	    {
		if ( DEBUG ) System.out.println( "In PropertiesPopup.processCommand - find" );
		
		//
		// Ask for the property name to find
		//
		String prop_name =
		    (String) JOptionPane.showInputDialog( m_properties_panel,
						m_props.getProperty( "PropertiesPopupPropertyName.txt" ), 
						m_props.getProperty( "PropertiesPopupFindTitle.txt" ),
						JOptionPane.PLAIN_MESSAGE, 
						null, null, "" );
		boolean found = false;
		// Cancel yields null and a blank entry is skipped without a message; the name goes to
		// selectProperty untrimmed, while the error text shows it trimmed.
		if ( prop_name != null && prop_name.trim().length() != 0 )
		{
		    found = m_properties_panel.selectProperty( prop_name );
		    if ( ! found )
			JOptionPane.showMessageDialog( m_properties_panel,
						       EmailServerClientUtils.formatMessage( "PropertiesPopupPropertyNotFound.txt", prop_name.trim() ),
						       m_props.getProperty( "PropertyPopupFindErrorTitle.txt" ),
						       JOptionPane.ERROR_MESSAGE );
		}
	    }
	    else if ( e.getCommand().equals( "_add_" ) )
	    {
		boolean added = false;
		if ( DEBUG ) System.out.println( "In PropertiesPopup.processCommand - add" );


		//
		// Ask for the property name to add
		//
		String s = (String) JOptionPane.showInputDialog
		    ( m_properties_panel,
		    m_props.getProperty( "PropertiesPopupText.txt" ), 
		    m_props.getProperty( "PropertiesPopupDialogTitle.txt" ),
		    JOptionPane.PLAIN_MESSAGE, 
		    null,
		    null,
		    m_props.getProperty( "PropertiesPopupDefault.txt" ) );

		// Cancel returns null and does nothing; a blank name gets the error.
		if ( s != null && s.trim().length() != 0 )
		{
		    // The DisableJDBCExplorer property cannot be added here
		    if ( s.equalsIgnoreCase( "DisableJDBCExplorer" ) )
			throw new Exception( "No you didn't." );
		    
		    // A false result from addProperty is reported to the user as an existing property of
		    // that name.
		    added = m_properties_panel.getTable().addProperty( s );
		    if ( ! added )
		    {
			JOptionPane.showMessageDialog( m_properties_panel,
			    EmailServerClientUtils.formatMessage( "PropertyAlreadyExists.txt", s.trim() ),
			    m_props.getProperty( "PropertyPopupErrorTitle.txt" ),
			    JOptionPane.ERROR_MESSAGE );
		    }
		    else if ( added )
		    {
			// We added the property, now scroll to it
			m_properties_panel.selectProperty( s );
		    }
		}
		else if ( s != null )
		{
	    	    JOptionPane.showMessageDialog( m_properties_panel,
		    m_props.getProperty( "BlankPropertyString.txt" ),
		    m_props.getProperty( "PropertyPopupErrorTitle.txt" ),
		    JOptionPane.ERROR_MESSAGE );
		}
		
		if ( DEBUG ) System.out.println( "In PropertiesPopup.processCommand - property to add is " + s );
	    }
	}
	catch( Exception ex )
	{
	    // Catches everything thrown inside the command branches, including the exception raised
	    // for the DisableJDBCExplorer name, and reports it in the panel's exception dialog.
	    EmailServerClientUtils.postExceptionDialog( m_properties_panel, ex );
	}
    }
}
