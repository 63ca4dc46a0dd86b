/*
 * Builds the wizard panel where the user picks a business context and an MA export definition that
 * will feed a broadcast. The constructor lays out the controls disabled, then starts a background
 * thread that loads business contexts from the server. That thread preselects the context and
 * export passed in, or the last ones saved in preferences, fills the export table and enables the
 * controls. validateData checks that the chosen export has email, subject and response-tracking
 * columns, then writes the derived variable lists into the wizard's broadcast. setVariables
 * applies the same column mapping directly to a BulkEmailBroadcast.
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

/**
 * Data source panel that lets the user pick an MA export
 * definition within a business context.
 */

public class MAExportDefSourcePanel extends JPanel
                                    implements ActionListener,
                                               ListSelectionListener,
                                               DataSourcePanel,
                                               NewBroadcastInfoChangeListener
{
    private static final long serialVersionUID = 1L;

    protected static Preferences m_prefs = Preferences.userNodeForPackage( MAExportDefSourcePanel.class );

	private BulkEmailServer m_server=null;
    private JScrollPane m_sp=null;
    /**
     * Business contexts returned by the server; each element is matched and displayed through its
     * toString.
     */
    private Vector m_bc_list=null;
    private JTable m_export_table = null;
    private JLabel m_bc_label = null;
    private JComboBox m_bc_cbox = null;
    private JLabel m_loading = null;
    private JLabel m_name_label = null;
    private JTextField m_name_field = null;
    private JButton m_viewExportFieldsBtn = null;
    private JProgressBar m_progress = new JProgressBar();
    /**
     * Every user-visible string in this panel is looked up by key in these properties.
     */
    protected Properties m_props = EmailServerClientUtils.getProperties();
    private MAExportDefinitionModel m_export_model = null;

    /**
     * Inner panel holding the name label, read-only name field and fields button as one row of the
     * outer grid.
     */
    private JPanel m_bagtricker = new JPanel();
    /**
     * Stays false until InitThread finishes its first load; refresh uses it to choose between
     * loading on the calling thread and loading behind a progress dialog.
     */
    private boolean m_inited=false;
    /**
     * Lets the inner thread and the anonymous Runnable hand this panel on as a listener or call
     * target, since 'this' there means the inner object.
     */
    MAExportDefSourcePanel m_self = null;
    /**
     * Context and export names to preselect; null means fall back to the names last saved in
     * WizardPreferences.
     */
    private String m_selected_context = null;
    private String m_selected_export = null;

    /**
     * The GUI is built first so that InitThread only fills and enables components that already
     * exist.
     */
    public MAExportDefSourcePanel(BulkEmailServer server,String selectedBc, String selectedExp)
    {
    	super();
        m_self = this;
    	m_server = server;
    	m_selected_context = selectedBc;
    	m_selected_export = selectedExp;
        initGUI();

        InitThread it = new InitThread();
        it.start();
    }

    /**
     * Loads the contexts and the first export list off the caller's thread, then unlocks the
     * panel; on any failure the controls stay disabled and m_inited stays false.
     */
    private class InitThread extends Thread
    {
        public void run()
        {
            try
            {
                m_bc_list = m_server.getMABusinessContexts();

                // An empty preference default matches no context name, so nothing is preselected
                // in that case.
                String lastBc = m_selected_context;
                if (lastBc == null)
                {
                    lastBc = WizardPreferences.m_prefs.get("LastMABusinessContext" , "");
                }

                // The comparison ignores case; if several names match, the last matching index
                // wins.
                int selpos = -1;
                if (m_bc_list!=null)
                {
                    for (int i = 0; i < m_bc_list.size(); i++)
                    {
                        m_bc_cbox.addItem(m_bc_list.get(i));
                        if (m_bc_list.get(i).toString().equalsIgnoreCase(lastBc))
                        {
                            selpos = i;
                        }
                    }
                }
                if (selpos!=-1)
                {
                    m_bc_cbox.setSelectedIndex(selpos);
                }

                // With no contexts there is nothing to list exports for, so the panel shows a
                // message with an icon and stops, leaving every control disabled.
                if ((m_bc_list==null)||(m_bc_list.size()==0))
                {
                    try
                    {
                        ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Interrupt.gif"));
                        m_loading.setIcon(ic);
                    }
                    catch (Exception e)
                    {
                    }
                    m_loading.setText(m_props.getProperty("NoBusinessContexts.txt"));
                    m_progress.setVisible(false);
                    return;
                }


                m_loading.setText(m_props.getProperty("RetExpDef.txt"));
                // m_inited is still false here, so refresh loads synchronously on this thread; a
                // load failure comes back as a RuntimeException and lands in the catch below.
                refresh();
                m_export_table.setEnabled(true);
                m_bc_cbox.setEnabled(true);
                m_sp.setEnabled(true);
                m_name_label.setEnabled(true);
                m_bc_label.setEnabled(true);
                m_sp.setVisible(true);
                m_progress.setVisible(false);
                m_loading.setVisible(false);
                m_inited=true;

                // The listener is added only after the combo is filled and preselected, so the
                // addItem and setSelectedIndex calls above do not trigger extra refreshes.
                m_bc_cbox.addActionListener(m_self);

                String lastExp = m_selected_export;
                if (lastExp == null)
                {
                    lastExp = WizardPreferences.m_prefs.get("LastMAExport" , "");
                }

                // Selects the export whose name matches, ignoring case; setSelectionInterval
                // replaces the previous selection, so the last match wins, and the selection
                // listener then fills the name field.
                for (int j = 0; j < m_export_model.getRowCount(); j++)
                {
                    Object o = m_export_model.getValueAt(j);
                    if (o.toString().equalsIgnoreCase(lastExp))
                    {
                        m_export_table.getSelectionModel().setSelectionInterval(j , j);
                        m_export_table.scrollRectToVisible(m_export_table.getCellRect(j , 0, true));
                    }                    
                }



            }
            catch (Exception e)
            {
                // Shows the exception message, or a generic text when it has none, in place of the
                // loading label.
                e.printStackTrace();
                try
                {
                    ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Interrupt.gif"));
                    m_loading.setIcon(ic);
                }
                catch (Exception e2)
                {
                }
                if (e.getMessage()!=null)
                {
                    m_loading.setText(e.getMessage());
                }
                else
                {
                    m_loading.setText(m_props.getProperty("FatalErrorBC.txt"));
                }
                m_progress.setVisible(false);
            }
        }
    }


    /**
     * Creates every component disabled or hidden; InitThread turns them on once data has arrived.
     */
    private void initGUI()
    {
        m_bc_label = new JLabel(m_props.getProperty("MABusinessContext.txt"));

        m_name_label = new JLabel(m_props.getProperty("NameColumnLabel.txt"));
        m_loading = new JLabel(m_props.getProperty("RetBusinessCon.txt"));
        m_name_field = new JTextField(100);
        m_name_field.setEditable(false);

        m_export_table = new JTable();
        // With auto-resize off, columns keep the preferred widths set below and the scroll pane
        // scrolls sideways when they overflow 480 pixels.
        m_export_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        m_sp = new JScrollPane(m_export_table);
        m_sp.setPreferredSize(new Dimension(480, 100));
        m_sp.setMinimumSize(new Dimension(480, 100));
        m_progress.setPreferredSize(new Dimension(480, 20));
        m_progress.setMinimumSize(new Dimension(480, 20));
        m_bc_cbox = new JComboBox();
        m_progress.setIndeterminate(true);
        m_viewExportFieldsBtn = new JButton(m_props.getProperty("MAViewExportFields.txt"));
        m_viewExportFieldsBtn.addActionListener(this);


        m_export_model = new MAExportDefinitionModel();
        m_export_table.setModel(m_export_model);
        m_export_table.getSelectionModel().addListSelectionListener(this);


        // set up the column widths
        TableColumn column = null;
        // Sets preferred widths of 280, 100 and 150 for the first three model columns; any further
        // columns keep their defaults.
        for (int i = 0; i < m_export_table.getColumnModel().getColumnCount(); i++)
        {
            column = m_export_table.getColumnModel().getColumn(i);
            switch(i)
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
                default:
                    break;
            }
        }
        // If the icon resource cannot be loaded, the first column keeps the default renderer.
        try
        {
            ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ExportTable.gif"));
            IconTableCellRenderer r = new IconTableCellRenderer(ic);
            m_export_table.getColumnModel().getColumn(0).setCellRenderer(r);
        }
        catch (Exception e)
        {
        }
        m_export_table.setEnabled(false);
        m_bc_cbox.setEnabled(false);
        m_sp.setEnabled(false);
        m_name_label.setEnabled(false);
        m_bc_label.setEnabled(false);
        m_sp.setVisible(false);


        // The outer grid has one column triple per row: label and combo, then the table, the
        // loading label, the progress bar and the name row, each spanning three cells.
        GridBagConstraints c = new GridBagConstraints();
        setLayout(new GridBagLayout());
        m_bagtricker.setLayout(new GridBagLayout());

        int row = 0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.NONE;
        add(m_bc_label, c);

        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.HORIZONTAL;
        add(m_bc_cbox, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.BOTH;
        add(m_sp, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.BOTH;
        add(m_loading, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.HORIZONTAL;
        add(m_progress, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.BOTH;
        add(m_bagtricker, c);


        row = 0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.weightx = 1;
        c.insets = new Insets(5, 0, 5, 10);
        c.fill = GridBagConstraints.NONE;
        m_bagtricker.add(m_name_label, c);

        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        // A weightx of 100 against 1 for its neighbours gives the name field almost all the extra
        // width of the row.
        c.weightx = 100;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.HORIZONTAL;
        m_bagtricker.add(m_name_field, c);

        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 0, 5, 0);
        m_bagtricker.add(m_viewExportFieldsBtn,c);
        // Stays disabled until valueChanged sees a selected export.
        m_viewExportFieldsBtn.setEnabled(false);


    }


	public void setSelectionMode(int mode)
	{
        // no selection
	}


    /**
     * Combo changes reload the export list; the button opens a dialog for the selected export, and
     * any exception is shown in an error dialog.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // business context
            if (e.getSource() == m_bc_cbox)
            {
                refresh();
            }
            else if(e.getSource() == m_viewExportFieldsBtn)
            {
                // show the MA Export fields dialog
                Frame f = null;
                f = EmailServerClientUtils.getParentFrame(this);
                // The button is only enabled while a row is selected, so mae is normally non-null
                // here.
                MAExport mae = getSelectedExportDefinition();
                MAExportFieldsDialog maefd = new MAExportFieldsDialog(f , mae);

                maefd.show();

            }



        }
        catch (Exception ex)
        {
            EmailServerClientUtils.postExceptionDialog(this , ex);
        }


    }


    /**
     * Reloads the export table for the context currently selected in the combo; before
     * initialization a failure is rethrown, afterwards it is only printed.
     */
    public void refresh()
    {
        try
        {
            // This branch expects the combo to have a selected item; with an empty combo
            // getSelectedItem returns null and the toString call throws.
            if(!m_inited)
            {
                // populate immediately
                m_export_model.refresh(m_server,m_bc_cbox.getSelectedItem().toString());
                // A null event is fine because valueChanged reads the table selection directly and
                // never uses its argument.
                valueChanged(null);

            }
            else
            {
                

                // populate in separate thread
                // invoke later runs this in Swing EDT

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {

                        // dialog that pops up during refresh
                        String msg = m_props.getProperty("RetrievingExpDef.txt");
                        String tit = m_props.getProperty("PleaseWait.txt");

                        // The progress dialog is parented to the dialog that contains the table's
                        // scroll pane.
                        ProgressDialog m_OpRequestUI = new ProgressDialog(EmailServerClientUtils.getParentDialog(m_sp), msg);
                        m_OpRequestUI.setTitle(tit);
                        m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
                        Object plist[] = new Object[1];
                        plist[0]=m_OpRequestUI;
                        // The method to run is passed by name as a string together with its
                        // argument array, so it must stay in step with populateImmediate's name
                        // and parameter list.
                        m_OpRequestUI.exec(m_self,"populateImmediate",plist);

                    }

                });

            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Rethrowing only during initialization lets InitThread show the error, while later
            // failures leave the current table in place.
            if (!m_inited)
            {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }


    /**
     * Keeps the name field and the fields button in step with the table selection; also called
     * with null after each reload.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // show the selected export's name and enable the fields button if one is selected
        if(getSelectedExportDefinition() != null)
        {
            MAExport mae = getSelectedExportDefinition();
            m_name_field.setText(mae.getName());

            m_viewExportFieldsBtn.setEnabled(true);
        }
        else
        {
            m_name_field.setText("");
            m_viewExportFieldsBtn.setEnabled(false);
        }

    }
    public void onNewBroadcastUpdated(String updatedPart)
    {
       
        if(updatedPart.equalsIgnoreCase("ContentType"))
        {
        }
    }


    /**
     * No row sorter is installed on the table, so the selected view row is used directly as the
     * model row; returns null when nothing is selected.
     */
    public MAExport getSelectedExportDefinition()
    {
        int row=m_export_table.getSelectedRow();
        if(row!=-1)
        {
            return (MAExport)m_export_model.getValueAt(row);
        }
        else
        {
            return null;
        }

    }



    /**
     * Set by the wizard; when it is null validateData still checks the export but writes nothing
     * back.
     */
    private BroadcastWizard m_broadcast_wizard = null;

    public void setWizard(BroadcastWizard wizard)
    {
        m_broadcast_wizard = wizard;
    }

    public BroadcastWizard getWizard()
    {
        return m_broadcast_wizard;
    }

    /**
     * Rejects a missing selection or an export lacking any of EMAIL, SUBJECT_ID1 and
     * RESPTRACKING_CD, with a warning dialog in each case, before recording the choice.
     */
    public boolean validateData()
    {
        MAExport mae = getSelectedExportDefinition();

        if(mae==null)
        {
            // popup a warning
            JOptionPane.showMessageDialog(this,m_props.getProperty("MANoSelection.txt"),Utils.warningString(),JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // validate export definition
        Vector lineItems = mae.getLineItems();
        boolean subjectFound = false;
        boolean emailFound = false;
        boolean cpsFound = false;

        Vector allVars = new Vector();
        Vector trkVars = new Vector();

        Vector rtcTrkVars = new Vector();

        MALineItem maexp;
        String name ="";

        // Maps export columns to broadcast variables, comparing names without regard to case. For
        // EMAIL, SUBJECT_ID1, SUBJECT_ID2, RESPTRACKING_CD and FIRST_NAME the variables are EMAIL,
        // S1, S2, RTC and FIRST_NAME, and the tracked ones are RTC, S1 and S2.
        for(int i=0;i<lineItems.size();i++)
        {
            maexp = (MALineItem)lineItems.get(i);
            name = maexp.getName();
            if(name.equalsIgnoreCase("EMAIL"))
            {
                emailFound = true;
                allVars.add(name);
            }

            else if( name.toUpperCase().equalsIgnoreCase("SUBJECT_ID1"))
            {
                subjectFound = true;
                allVars.add("S1");
                trkVars.add("S1");
            }

            else if( name.toUpperCase().startsWith("SUBJECT_ID"))
            {
                if(name.length()>7)
                {

                    // Drops the ten-character SUBJECT_ID prefix, so SUBJECT_ID12 becomes S12.
                    allVars.add("S" + name.substring(10));
                    trkVars.add("S" + name.substring(10));
                }
                else
                {
                    allVars.add(name);
                }


            }

            else if( name.equalsIgnoreCase("RESPTRACKING_CD"))
            {
                cpsFound = true;
                allVars.add("RTC");
                rtcTrkVars.add("RTC");

            }
            else
            {
                allVars.add(name);
            }

        }

        // Moves the response-tracking variable to the front of the tracked list, ahead of the
        // subject variables in column order.
        trkVars.addAll(0,rtcTrkVars);


        if(!(emailFound&&subjectFound&&cpsFound))
        {
            // popup a warning
            JOptionPane.showMessageDialog(this,m_props.getProperty("MAInvalidExport.txt"),Utils.warningString(),JOptionPane.WARNING_MESSAGE);
            return false;
        }

        try
        {
          	// The email variable name is fixed to EMAIL because the check above required a column
          	// of that name.
          	if (m_broadcast_wizard != null)
           	{
           	    NewBroadcastInfo newBroadcast = m_broadcast_wizard.getNewBroadcast();

              	newBroadcast.setEmailAddressVar("EMAIL");
              	newBroadcast.setTableVariableList(allVars);
              	newBroadcast.setTrackColumns(trkVars);

              	newBroadcast.setEditingAddrVar(false);
              	newBroadcast.setIncludeCrumb(true);
              
              	// Saves the export and context names in the broadcast properties so the broadcast
              	// can later find its data source.
              	newBroadcast.getBroadcastProperties().setProperty("MAExport", mae.getName());
              	newBroadcast.getBroadcastProperties().setProperty("MABusinessContext", m_bc_cbox.getSelectedItem().toString());


                // Remembered as the defaults InitThread preselects the next time this panel opens
                // without explicit names.
                WizardPreferences.m_prefs.put("LastMAExport" , mae.getName());
                WizardPreferences.m_prefs.put("LastMABusinessContext" , m_bc_cbox.getSelectedItem().toString());


              	// Tells other wizard listeners that the broadcast's data part has changed.
              	m_broadcast_wizard.fireNewBroadcastChangedListener("data");
            }

        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this,e);
        }
        // Reached after the checks have passed even if writing to the broadcast threw; that
        // exception has already been shown to the user.
        return true;

    }

    /**
     * Uses the same column-to-variable mapping as validateData but without its checks or dialogs;
     * it requires a selected export, since a null selection fails at getLineItems.
     */
    public void setVariables(BulkEmailBroadcast broadcast)
    {
        MAExport mae = getSelectedExportDefinition();
        Vector lineItems = mae.getLineItems();

        Vector allVars = new Vector();
        Vector trkVars = new Vector();
        Vector rtcTrkVars = new Vector();

        MALineItem maexp;
        String name ="";

        for(int i=0;i<lineItems.size();i++)
        {
            maexp = (MALineItem)lineItems.get(i);
            name = maexp.getName();
            if(name.equalsIgnoreCase("EMAIL"))
            {
                allVars.add(name);
            }

            else if( name.toUpperCase().equalsIgnoreCase("SUBJECT_ID1"))
            {
                allVars.add("S1");
                trkVars.add("S1");
            }

            else if( name.toUpperCase().startsWith("SUBJECT_ID"))
            {
                if(name.length()>7)
                {

                    allVars.add("S" + name.substring(10));
                    trkVars.add("S" + name.substring(10));
                }
                else
                {
                    allVars.add(name);
                }


            }

            else if( name.equalsIgnoreCase("RESPTRACKING_CD"))
            {
                allVars.add("RTC");
                rtcTrkVars.add("RTC");

            }
            else
            {
                allVars.add(name);
            }

        }
        // Same ordering as in validateData: the RTC entry comes first among tracked variables.
        trkVars.addAll(0,rtcTrkVars);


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
     * Runs the reload requested through the progress dialog in refresh; pdlg is only used to close
     * the dialog when loading fails.
     */
    public void populateImmediate(ProgressDialog pdlg)
    {

        try
        {
            m_export_model.refresh(m_server,m_bc_cbox.getSelectedItem().toString());
            valueChanged(null);

        }
        catch (Exception e)
        {
            // The dialog is closed before the error dialog is shown so the two do not overlap.
            pdlg.dispose();
            e.printStackTrace();
            EmailServerClientUtils.postExceptionDialog(this,e);
        }
    }




}
