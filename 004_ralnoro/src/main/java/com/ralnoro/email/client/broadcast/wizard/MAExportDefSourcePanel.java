/*
 * Builds a wizard panel that lets the user pick a business context and one of its export
 * definitions, then checks that export and turns its line items into the broadcast's variable
 * lists. The constructor lays out a disabled GUI and starts InitThread, which loads the contexts
 * from the server, fills the combo box, loads the matching exports through refresh and only then
 * enables the controls and sets m_inited. After that, choosing another context runs refresh behind
 * a progress dialog that calls populateImmediate, and table selection drives valueChanged. The
 * wizard calls validateData, which writes variables, tracking columns and properties into the
 * NewBroadcastInfo and saves the last choices in WizardPreferences.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ma.MAExport;
import com.ralnoro.email.rmi.ma.MALineItem;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class MAExportDefSourcePanel extends JPanel implements ActionListener, ListSelectionListener, DataSourcePanel, NewBroadcastInfoChangeListener {

	private static final long serialVersionUID = 1L;

	protected static Preferences m_prefs = Preferences.userNodeForPackage(MAExportDefSourcePanel.class);
    
	private BulkEmailServer m_server = null;
    private JScrollPane m_sp = null;
    private Vector m_bc_list = null;
    private JTable m_export_table = null;
    private JLabel m_bc_label = null;
    private JComboBox m_bc_cbox = null;
    private JLabel m_loading = null;
    private JLabel	m_name_label = null;
    private JTextField m_name_field = null;
    
    private JButton	m_viewExportFieldsBtn = null;
    
    private JProgressBar m_progress = new JProgressBar();
    protected Properties m_props = EmailServerClientUtils.getProperties();
    
    private MAExportDefinitionModel m_export_model = null;
    private JPanel m_bagtricker = new JPanel();
    private boolean m_inited = false;

    /**
     * Same object as this; the anonymous Runnable in refresh and InitThread use it where this
     * would mean the inner object, as the combo box listener and as the target handed to
     * ProgressDialog.exec.
     */
    MAExportDefSourcePanel m_self = null;

    /**
     * Context and export to preselect; when null, InitThread falls back to the names saved in
     * WizardPreferences by validateData.
     */
    private String m_selected_context = null;
    private String m_selected_export = null;

    public MAExportDefSourcePanel(BulkEmailServer server, String selectedBc, String selectedExp)
    {
        m_self = this;
        m_server = server;
        m_selected_context = selectedBc;
        m_selected_export = selectedExp;

        initGUI();

        // Server calls run on this thread so the constructor returns with the placeholder
        // "loading" label and indeterminate progress bar already shown.
        InitThread it = new InitThread();
        it.start();
        
    }

    private class InitThread extends Thread
    {
        public void run()
        {
            try
            {
                //
                // Get the MA Business contexts 
                //
                m_bc_list = m_server.getMABusinessContexts();
                // The context passed to the constructor wins over the saved one; names are
                // compared case-insensitively, and if several match, the last one is selected.
                String lastBc = m_selected_context;
                if( lastBc == null )
                {
                    lastBc = WizardPreferences.m_prefs.get("LastMABusinessContext", "");
                }
                int selpos = -1;
                
                if( m_bc_list != null )
                {
                    for (int i=0; i < m_bc_list.size(); i++)
                    {
                        m_bc_cbox.addItem( m_bc_list.get(i) );
                        if( m_bc_list.get(i).toString().equalsIgnoreCase(lastBc) )
                            selpos = i;
                    }
                    
                }
                // When no name matches, the combo box keeps the item it selected on its own when
                // the first item was added.
                if( selpos != -1 )
                    m_bc_cbox.setSelectedIndex( selpos );
                
                
                // Check to see if we got any BCs
                if( m_bc_list == null || m_bc_list.size() == 0 )
                {
                    try
                    {
                        ImageIcon ic = new ImageIcon( XMLUtility.urlFromFile("com/ralnoro/email/client/res/Interrupt.gif") );
                        m_loading.setIcon( ic );
                    }
                    catch(Exception e2) { }
                    // With no contexts the method stops here, so the table and combo box stay
                    // disabled, m_inited stays false and only the icon and message remain.
                    m_loading.setText( m_props.getProperty("NoBusinessContexts.txt"));
                    m_progress.setVisible(false);

                    return;
                }


                m_loading.setText(m_props.getProperty("RetExpDef.txt" ));
                // Still runs with m_inited false, so the exports for the selected context load
                // synchronously on this thread and no progress dialog opens; a failure is rethrown
                // and ends up in the catch below.
                refresh();
                
                m_export_table.setEnabled(true);
                m_bc_cbox.setEnabled(true);
                m_sp.setEnabled(true);
                m_name_label.setEnabled(true);
                m_bc_label.setEnabled(true);
                m_sp.setVisible(true);
                
                m_progress.setVisible(false);
                m_loading.setVisible(false);

                m_inited = true;
                // The listener is attached only now, so the addItem and setSelectedIndex calls
                // above do not trigger a second refresh; later selections take the progress-dialog
                // path in refresh.
                m_bc_cbox.addActionListener( m_self );
                
                // Reselect the last exported, if possible
                String lastExp = m_selected_export;
                if( lastExp == null )
                {
                    lastExp = WizardPreferences.m_prefs.get("LastMAExport", "");
                }
               

                // Matches rows by the export's toString against the saved name; there is no break,
                // so with duplicate names the last matching row stays selected.
                for( int j = 0; j < m_export_model.getRowCount(); j++ )
                {
                    Object o = m_export_model.getValueAt( j );
                    if( o.toString().equalsIgnoreCase( lastExp ) )
                    {
                        m_export_table.getSelectionModel().setSelectionInterval(j,j);
                        m_export_table.scrollRectToVisible( m_export_table.getCellRect(j,0,true) );
                    }
                }
                
            }
            catch( Exception e )
            {
                // Any failure, including a RuntimeException from refresh, leaves the panel
                // disabled and shows the exception message, or a generic text when the message is
                // null.
                e.printStackTrace();

                  try
                {
                    ImageIcon ic = new ImageIcon( XMLUtility.urlFromFile("com/ralnoro/email/client/res/Interrupt.gif") );
                    m_loading.setIcon( ic );
                }
                catch(Exception e2) { }
                if( e.getMessage() != null )
                {
                    m_loading.setText( e.getMessage() );
                }
                else
                {
                    m_loading.setText( m_props.getProperty("FatalErrorBC.txt" ));
                }
                m_progress.setVisible(false);

                  
            }
        }
        
    }


    /**
     * Creates every control in a disabled or hidden state and places them in a GridBagLayout. The
     * rows are the context label and combo box, the table, the loading label, the progress bar,
     * and a nested panel holding the name label, the read-only name field and the view-fields
     * button.
     */
    private void initGUI()
    {

        m_bc_label = new JLabel( m_props.getProperty("MABusinessContext.txt" ));
        m_name_label = new JLabel( m_props.getProperty("NameColumnLabel.txt"));
        
        m_loading = new JLabel( m_props.getProperty("RetBusinessCon.txt" ));
        
        m_name_field = new JTextField(100);
        m_name_field.setEditable(false);
        
        m_export_table = new JTable();
        // With resizing off, the column widths below (280 + 100 + 150 = 530) exceed the 480-pixel
        // scroll pane, so the table scrolls horizontally instead of squeezing the columns.
        m_export_table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        
        
        m_sp = new JScrollPane( m_export_table );
        m_sp.setPreferredSize( new Dimension(480,100) );
        m_sp.setMinimumSize( new Dimension(480,100) );
        
        m_progress.setPreferredSize( new Dimension(480,20) );
        m_progress.setMinimumSize( new Dimension(480,20) );
        m_bc_cbox = new JComboBox();
        
        m_progress.setIndeterminate(true);
        
        m_viewExportFieldsBtn = new JButton( m_props.getProperty( "MAViewExportFields.txt"));
        m_viewExportFieldsBtn.addActionListener(this);

        m_export_model = new MAExportDefinitionModel();
        m_export_table.setModel( m_export_model );
        m_export_table.getSelectionModel().addListSelectionListener( this );
        TableColumn column = null;
        for( int i=0; i < m_export_table.getColumnModel().getColumnCount(); i++)
        {
            column = m_export_table.getColumnModel().getColumn( i );
            switch( i )
            {
                case 0:
                    column.setPreferredWidth(280);
                    break;
                case 1:
                    column.setPreferredWidth(100);
                    break;
                case 2:
                    column.setPreferredWidth(150);
                    break;
            }
                   
        }
        
        //
        // Assign the icon rendered to the "Name" table col
        //
        try
        {
            ImageIcon ic = new ImageIcon( XMLUtility.urlFromFile("com/ralnoro/email/client/res/ExportTable.gif") );
            IconTableCellRenderer r = new IconTableCellRenderer(ic);
            // Column 0 holds the MAExport object itself, so the icon renderer is set on that
            // column; if the image cannot be loaded, the default renderer stays.
            m_export_table.getColumnModel().getColumn( 0).setCellRenderer( r );
        }
        catch( Exception e )
        {
        }
        
        // set the table to not enabled until we have finished initting
        m_export_table.setEnabled(false);
        // All of these stay disabled until InitThread has loaded both the contexts and the first
        // export list.
        m_bc_cbox.setEnabled(false);
        m_sp.setEnabled(false);
        m_name_label.setEnabled(false);
        m_bc_label.setEnabled(false);
        m_sp.setVisible(false);
        
        // One constraints object is reused for every cell, so each field that matters is set again
        // before each add; weightx set for the nested panel stays set afterwards.
        GridBagConstraints c = new GridBagConstraints();


        setLayout( new GridBagLayout() );
        m_bagtricker.setLayout(new GridBagLayout() );
        
        int row = 0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.insets = new Insets(5,10,5,10);
        c.fill = GridBagConstraints.NONE;
        add( m_bc_label, c);

        
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.insets = new Insets(5,10,5,10);
        c.fill = GridBagConstraints.HORIZONTAL;
        add( m_bc_cbox, c);
        
        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.insets = new Insets(5,10,5,10);
        c.fill = GridBagConstraints.BOTH;
        add( m_sp, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.insets = new Insets(5,10,5,10);
        c.fill = GridBagConstraints.BOTH;
        add( m_loading, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.insets = new Insets(5,10,5,10);
        c.fill = GridBagConstraints.HORIZONTAL;
        add( m_progress, c );

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.insets = new Insets(5,10,5,10);
        c.fill = GridBagConstraints.BOTH;
        add( m_bagtricker, c );


      // row for bag tricker panel
        row = 0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.insets = new Insets(5,0,5,10);
        c.fill = GridBagConstraints.NONE;
        m_bagtricker.add( m_name_label, c);
        
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        // A weight of 100 against 1 for the label and button gives the name field about 100/102 of
        // any extra width in the nested panel.
        c.weightx = 100.0;
        c.insets = new Insets(5,10,5,10);
        c.fill = GridBagConstraints.HORIZONTAL;
        m_bagtricker.add( m_name_field, c);

        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5,0,5,0);
        m_bagtricker.add( m_viewExportFieldsBtn, c );
        
        // Enabled only by valueChanged once an export row is selected, which keeps the dialog
        // below from getting a null export.
        m_viewExportFieldsBtn.setEnabled(false);

    }

    
    public void setSelectionMode(int mode ) 
    {
    }

    public void actionPerformed( ActionEvent e )
    {
        try
        {
            // Combo box events arrive only after initialisation, because the listener is added at
            // the end of InitThread.
            if( e.getSource() == m_bc_cbox )
            {
               refresh();
            }
            else if( e.getSource() == m_viewExportFieldsBtn )
            {
                //
                // Create the dialog that will show the export fields
                //
                Frame f = null;
                f = EmailServerClientUtils.getParentFrame( this );
                MAExport mae = getSelectedExportDefinition();

                MAExportFieldsDialog maefd = new MAExportFieldsDialog(f,mae);
                maefd.show();
            }
        }
        catch( Exception ex )
        {
            EmailServerClientUtils.postExceptionDialog(this,ex);
        }
    }

    /**
     * Reloads the export list for the selected context. Before initialisation it loads directly
     * and reports errors by throwing. Afterwards it schedules a progress dialog on the event
     * thread that runs populateImmediate, so the server call is shown with a wait message.
     */
    public void refresh()
    {
        try
	    {
           
           // With m_inited false, InitThread is the caller and the panel is still hidden, so no
           // dialog is opened.
           if( !m_inited )
           {
               // don't "populate immediate" it's probably the first time called so we can't yet POP UP a dialog
                m_export_model.refresh( m_server, m_bc_cbox.getSelectedItem().toString() );
	           valueChanged(null);
           }
           else
           {
               SwingUtilities.invokeLater(new Runnable()
               {
                   public void run()
                   {
                       String msg = m_props.getProperty("RetrievingExpDef.txt" );
                       String tit = m_props.getProperty("PleaseWait.txt" );
                       ProgressDialog m_OpRequestUI = new ProgressDialog(EmailServerClientUtils.getParentDialog(m_sp), msg);
                       m_OpRequestUI.setTitle( tit );
                       m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
                       Object[] plist = new Object[1];
                       plist[0] = m_OpRequestUI;
                       // The method is named here by a string, so populateImmediate must keep that
                       // name and its ProgressDialog parameter.
                       m_OpRequestUI.exec( m_self, "populateImmediate", plist );
                   }
               });
           }
        }
        catch( Exception e )
        {
         e.printStackTrace();
         // Only the initial load rethrows; later failures are printed here, and populateImmediate
         // handles its own errors.
         if( !m_inited )
             throw new RuntimeException( e.getMessage(), e );
        }
    }

    /**
     * Also called directly with a null event after each reload, because replacing the model's rows
     * does not fire a selection event. It copies the selected export's name into the field and
     * enables the button only while a row is selected.
     */
    public void valueChanged( ListSelectionEvent e )
    {
        if( (MAExport)getSelectedExportDefinition() != null )
        {
            MAExport mae = getSelectedExportDefinition();
            m_name_field.setText( mae.getName() );
            m_viewExportFieldsBtn.setEnabled(true);
        }
        else
        {
            m_name_field.setText(""); 
            m_viewExportFieldsBtn.setEnabled(false);
        }
    }

    public void onNewBroadcastUpdated( String updatedPart )
    {
        if( updatedPart.equalsIgnoreCase("ContentType") )
        {
        }
    }

    /**
     * Uses the view row as the model row; returns null when nothing is selected, which
     * validateData reports to the user.
     */
    public MAExport getSelectedExportDefinition()
    {
        int row = m_export_table.getSelectedRow();
        if( row != -1 )
        {
            return (MAExport)m_export_model.getValueAt( row );
        }
        return null;
    }

    private BroadcastWizard m_broadcast_wizard = null;
    public void setWizard(BroadcastWizard wizard )
    {
        m_broadcast_wizard = wizard;
    }
    public BroadcastWizard getWizard()
    {
        return m_broadcast_wizard;
    }
    
    /**
     * Requires a selected export whose line items include EMAIL, SUBJECT_ID1 and RESPTRACKING_CD
     * (case-insensitive), and shows a warning and returns false otherwise. On success it renames
     * the line items for the broadcast and stores them with the chosen names in the wizard's
     * NewBroadcastInfo. If that update throws, the error is shown in a dialog and true is still
     * returned.
     */
    public boolean validateData()
    {
        MAExport mae = getSelectedExportDefinition();
        if( mae == null )
        {
            JOptionPane.showMessageDialog( this, m_props.getProperty("MANoSelection.txt" ), Utils.warningString(), JOptionPane.WARNING_MESSAGE );
            return false;
        }
        
        
        Vector lineItems = mae.getLineItems();
        
        // SUBJECT_ID fields are aliased to S# for tracking, in the order
        // the line items come in
        
        boolean required_fields_found = false;
        boolean subjectFound = false;
        boolean emailFound = false;
        boolean cpsFound = false;
        Vector allVars = new Vector();
        Vector trkVars = new Vector();
        String name = "";
        // Example: items EMAIL, FIRST_NAME, SUBJECT_ID1, SUBJECT_ID2, RESPTRACKING_CD give allVars
        // EMAIL, FIRST_NAME, S1, S2, RTC and trkVars S1, S2, RTC, keeping the line item order.
        for( int i = 0; i < lineItems.size(); i++ )
        {
            MALineItem maexp = (MALineItem)lineItems.get( i );
            name = maexp.getName();
            if( name.equalsIgnoreCase("EMAIL") )
            {
                emailFound = true;
                allVars.add( name );
            }
            else if( name.toUpperCase().equalsIgnoreCase("SUBJECT_ID1") ) 
            {
                // Checked before the general SUBJECT_ID prefix case because only SUBJECT_ID1
                // counts toward the required fields.
                subjectFound = true;
                // add the S1 field to tracking immediately
                allVars.add( "S1" );
                trkVars.add( "S1" );
            }
            else if( name.toUpperCase().startsWith("SUBJECT_ID") )
            {
                // MA uses values like SUBJECT_ID10, while we still want to track S10
                if( name.length() > 7 )
                {
                    // The 10 characters of SUBJECT_ID are dropped, so SUBJECT_ID10 becomes S10 and
                    // SUBJECT_ID2 becomes S2.
                    allVars.add("S" + name.substring(10));
                    trkVars.add("S" + name.substring(10));
                }
                else
                {
                    allVars.add( name );
                }
            }
            else if( name.equalsIgnoreCase("RESPTRACKING_CD") )
            {
                // for the customer response add RTC as a replaced variable
                cpsFound = true;
                
                // RESPTRACKING_CD is stored under the name RTC in both lists.
                allVars.add("RTC");
                trkVars.add("RTC");
            }
            else
                allVars.add( name );
        }

        // All three are needed; any other items are passed through under their own names.
        required_fields_found = (emailFound && subjectFound && cpsFound);
        if( !required_fields_found )
        {
            JOptionPane.showMessageDialog( this, m_props.getProperty("MAInvalidExport.txt" ), Utils.warningString(), JOptionPane.WARNING_MESSAGE );
            return false;
        }

        try
        {
            // Without a wizard the export is still checked, but nothing is stored and no
            // preferences are saved.
            if( m_broadcast_wizard != null )
            {
                NewBroadcastInfo newBroadcast = m_broadcast_wizard.getNewBroadcast();
                newBroadcast.setEmailAddressVar("EMAIL");          // required for MA!
                newBroadcast.setTableVariableList( allVars );
                newBroadcast.setTrackColumns(trkVars);
                newBroadcast.setEditingAddrVar(false);
                newBroadcast.setIncludeCrumb(true);
                // The export and context names are kept in the broadcast properties and also saved
                // as the defaults that InitThread reads on the next run.
                newBroadcast.getBroadcastProperties().setProperty( "MAExport", mae.getName() );
                newBroadcast.getBroadcastProperties().setProperty( "MABusinessContext", m_bc_cbox.getSelectedItem().toString() );
                
                // remember these settings for the next wizard run
                WizardPreferences.m_prefs.put( "LastMAExport", mae.getName() );
                WizardPreferences.m_prefs.put( "LastMABusinessContext", m_bc_cbox.getSelectedItem().toString() );
                
            }
        }
        catch( Exception e )
        {
            EmailServerClientUtils.postExceptionDialog(this,e);
        }
        return true;
    }

    /**
     * Produces an ordered updated vector for allVariables
     */
    public void setVariables( BulkEmailBroadcast broadcast )
    {
        // Applies the same renaming as validateData without the required-field checks; it expects
        // a selected export, so it belongs after a successful validateData.
        MAExport mae = getSelectedExportDefinition();
        Vector lineItems = mae.getLineItems();
        Vector allVars = new Vector();
        Vector trkVars = new Vector();
        String name = "";
        for( int i = 0; i < lineItems.size(); i++ )
        {
            MALineItem maexp = (MALineItem)lineItems.get( i );
            name = maexp.getName();
            if( name.equalsIgnoreCase("EMAIL") )
            {
                allVars.add( name );
            }
            else if( name.toUpperCase().equalsIgnoreCase("SUBJECT_ID1") ) 
            {
                // add the S1 field to tracking immediately
                allVars.add( "S1" );
                trkVars.add( "S1" );
            }
            else if( name.toUpperCase().startsWith("SUBJECT_ID") )
            {
                // MA uses values like SUBJECT_ID10, while we still want to track S10
                if( name.length() > 7 )
                {
                    allVars.add("S" + name.substring(10));
                    trkVars.add("S" + name.substring(10));
                }
                else
                {
                    allVars.add( name );
                }
            }
            else if( name.equalsIgnoreCase("RESPTRACKING_CD") )
            {
                allVars.add("RTC");
                trkVars.add("RTC");
            }
            else
                allVars.add( name);
        }
        
        // Tracked variables are a subset of the broadcast variables: only the S-numbered subject
        // fields and RTC.
        broadcast.setTrackedVariables(trkVars);
        broadcast.setBroadcastVariables(allVars);
    }
    
    
    public String getSourceName()
    {
        return m_props.getProperty("MAExportDef.txt");
    }

    public JPanel getPanel()
    {
        return this;
    }
    
    /**
     * Runs the reload inside the progress dialog started by refresh. On failure it disposes the
     * progress dialog, prints the exception and shows it in an error dialog instead of throwing.
     */
    public void populateImmediate(ProgressDialog pdlg)
    {
       try
        {
            m_export_model.refresh( m_server, m_bc_cbox.getSelectedItem().toString() );
            valueChanged(null);
        }
        catch( Exception e )
        {
            pdlg.dispose();
            e.printStackTrace();
            EmailServerClientUtils.postExceptionDialog(this, e);
        }

    }
}
