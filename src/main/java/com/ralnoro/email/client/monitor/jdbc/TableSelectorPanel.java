/*
 * Wizard page that picks a JDBC connection and table as the data source for a new broadcast. It
 * extends JDBCTableSelectionPanel, seeded from static WizardPreferences with the last connection
 * manager, connection name and table. setWizard must be called before validateData, getSourceName
 * or onNewBroadcastUpdated, because it supplies the NewBroadcastInfo, the preferences and the
 * properties they use. validateData checks the provider, the open connection, the table name and
 * its columns, then copies the provider details and column list into the new broadcast and records
 * the choice in preferences. A broadcast update whose part names "appid_header" reloads the
 * provider and table from the broadcast.
 */
package com.ralnoro.email.client.monitor.jdbc;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.broadcast.wizard.BroadcastWizard;
import com.ralnoro.email.client.broadcast.wizard.DataSourcePanel;
import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfoChangeListener;
import com.ralnoro.email.client.broadcast.wizard.WizardPreferences;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.workspace.WAPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.Properties;

public class TableSelectorPanel extends JDBCTableSelectionPanel
implements ActionListener, DataSourcePanel, NewBroadcastInfoChangeListener {

	private static final long serialVersionUID = 1L;
	private WAPanel		m_panel;
	private Properties	m_props;
    private NewBroadcastInfo newBroadcast;
    private BroadcastWizard m_wizard;

    /**
     * This field is static so that the constructor's super call can read it before the instance
     * exists; setWizard then replaces it with the wizard's preferences, which also seed any later
     * instance.
     */
    private static WizardPreferences m_prefs= new WizardPreferences( );

    public TableSelectorPanel( java.awt.Dimension dim) {
    	super( null, dim , m_prefs.getLastJDBCConnectionManager(),
    		 m_prefs.getLastJDBCConnectionName(), m_prefs.getLastJDBCTable() );
    }

	@Override
	public String getSourceName( ) {
		return m_props.getProperty( "JDBCTableSource.txt" );
	}

    public BroadcastWizard getWizard( ) {
    	return m_wizard;
    }
    public void setWizard( final BroadcastWizard wizard ) {
        m_wizard = wizard;
        m_wizard.addNewBroadcastChangedListener( this );
        newBroadcast = wizard.getNewBroadcast( );
        // Overwrites the shared static preferences, so later constructions read the last-used
        // values from this wizard's preferences.
        m_prefs= wizard.getWizardPreferences( );
		m_props = EmailServerClientUtils.getProperties( );
        initialize();
        layoutWidgets( );
    }

	protected void initialize( ) {
		m_panel = new WAPanel( );

	}
	/**
	 * Must run after initialize, which creates m_panel; it gives that panel a GridBagLayout and
	 * adds it to this panel.
	 */
	protected void layoutWidgets( ) {
		GridBagConstraints c = new GridBagConstraints( );
		m_panel.setLayout(new GridBagLayout());
		c.weightx = 1.0;
		add( m_panel );
	}

	@Override
	public boolean validateData() {
		java.util.Vector v = null;
		JDBCDataProvider jp = super.getProvider();
		if (jp == null) {
			javax.swing.JOptionPane.showMessageDialog(this, m_props
					.getProperty("EnterJDBCProvider.txt"), m_props
					.getProperty("JDBCProviderRequired.txt"),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			// m_connection is inherited; a null connection is reported with an empty detail
			// message before the table is checked at all.
			if( m_connection == null ) {
				String msg = EmailServerClientUtils.formatMessage(
						"ConnectionError.txt", jp.getConnectionName(), "" );
				javax.swing.JOptionPane.showMessageDialog(this, msg,
						m_props.getProperty("InvalidJDBCConnect.txt"),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String tableName = super.getTable( );
			if( tableName == null || tableName.trim( ).length( ) == 0 ) {
				javax.swing.JOptionPane.showMessageDialog(this, m_props
						.getProperty("SpecifyTable.txt"),
						m_props.getProperty("TableRequired.txt"),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				return false;
			}
			v = JDBCUtils.getTableColumns( m_connection,
				super.getTable( ), true );
			// Both a null column list and an empty one are rejected as an empty table.
			if (v == null || v.size() < 1) {
				javax.swing.JOptionPane.showMessageDialog(this, m_props
						.getProperty("NoCols.txt"),
						m_props.getProperty("TableEmpty.txt"),
						javax.swing.JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} catch (Exception exception) {
			String msg = EmailServerClientUtils.formatMessage(
					"ConnectionError.txt", jp.getConnectionName(),
				exception.getMessage());
			javax.swing.JOptionPane.showMessageDialog(this, msg,
					m_props.getProperty("InvalidJDBCConnect.txt"),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
		//
		//	Set the various data provider fields.
		//
		newBroadcast.setConnectionName(jp.getConnectionName( ));
		newBroadcast.setJDBCURI(jp.getURI( ));
		newBroadcast.setJDBCdriver(jp.getDriver( ));
		newBroadcast.setUserID(jp.getUserID( ));
		newBroadcast.setPassword(jp.getPassword( ));
		newBroadcast.setEditingAddrVar(true);
		newBroadcast.setJDBCtable( super.getTable( ) );
		// The column list fetched above becomes the broadcast's table variable list, so it
		// reflects the table as it was at validation time.
		newBroadcast.setTableVariableList(v);
		// Remember the selection for the next wizard run.
		m_prefs.setLastJDBCConnectionName( jp.getConnectionName( ) );
		// A failure while reading the selected manager's name is ignored so that the remaining
		// preferences are still saved.
		try {
			m_prefs.setLastJDBCConnectionManager( getSelectedConnectionManager( )
				.getName( ) );
		} catch( Exception e ) {
		}
		m_prefs.setLastJDBCUri( jp.getURI() );
		m_prefs.setLastJDBCTable( super.getTable( ) );
		m_prefs.setLastJDBCDriver( jp.getDriver( ) );
		return true;
	}
	@Override
	public javax.swing.JPanel getPanel() {
		return this;
	}
	@Override
	public void setBusy(boolean busy) {
		// Picks the wait or default cursor and applies it to the enclosing dialog found by
		// getParentDialog, not to this panel alone.
		java.awt.Cursor c = null;
		if( busy )
			c = new java.awt.Cursor( java.awt.Cursor.WAIT_CURSOR );
		else
		c = new java.awt.Cursor( java.awt.Cursor.DEFAULT_CURSOR );
		invalidate( );
	 	repaint( );
	 	java.awt.Dialog d = EmailServerClientUtils.getParentDialog( this );
	 	EmailServerClientUtils.setCursor( d, c );
	}
    public void onNewBroadcastUpdated(String updatedPart) {
		// Acts only when the updated part contains "appid_header". It builds a provider from the
		// broadcast's stored driver, URI, user and password with null properties, selects it, and
		// puts the stored table name in the table entry. Any exception is printed and not
		// rethrown.
		if (updatedPart.indexOf( "appid_header" ) > -1) {
			try {
				JDBCDataProviderImpl p = new JDBCDataProviderImpl(
						newBroadcast.getJDBCdriver( ),
						newBroadcast.getJDBCURI( ),
						newBroadcast.getUserID( ),
						newBroadcast.getPassword( ),
						( Properties ) null);
				selectProvider( p );
				tableEntry.setText( newBroadcast.getJDBCtable( ) );
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
