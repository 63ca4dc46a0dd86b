/*
 * Fills a table with the stored procedures of one entity, passed as the catalog when has_catalogs
 * is true and as the schema otherwise. The constructor lays out the table in a scroll pane and
 * starts a PopulateThread that calls DatabaseMetaData.getProcedures off the event thread and
 * installs the rows on it. A mouse release that completes a double click on a row opens a
 * ProcParmsDialog for that row's catalog, schema and procedure name. doOK accepts, since
 * verifyValid returns true.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.viewer.JDBCTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class ProceduresTab extends JPanel implements ActionListener, MouseListener
{
    private static final long serialVersionUID = 1L;

    private JPanel m_panel = null;
    private JDBCTable m_table = null;
    private JDBCNamedConnection m_connection = null;
    protected Connection m_jdbc_connection = null;
    /**
     * Stays null if the connection is null or getMetaData fails; PopulateThread then throws,
     * prints the error and leaves the table empty.
     */
    private DatabaseMetaData m_metadata = null;
    private String m_entity = "";
    private boolean m_has_catalogs = false;

    public ProceduresTab(JDBCNamedConnection connection, String entity, boolean has_catalogs, Connection jdbc_connection)
    {
        m_connection = connection;
        m_entity = entity;
        m_has_catalogs = has_catalogs;
        m_jdbc_connection = jdbc_connection;

        populate();
    }

    private void populate()
    {
        m_panel = this;
        m_table = new JDBCTable("getTables");
        m_table.addMouseListener(this);

        try
        {
            if (m_jdbc_connection != null)
                m_metadata = m_jdbc_connection.getMetaData();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        m_panel.setLayout(new BorderLayout());
        JScrollPane sp = new JScrollPane(m_table);

        // The table already exists, so the thread may start before the scroll pane is added; rows
        // arrive later on the event thread.
        PopulateThread pt = new PopulateThread();
        pt.start();

        m_panel.add(sp, BorderLayout.CENTER);
    }

    public boolean doOK()
    {
        if (verifyValid())
            return true;
        return false;
    }

    public boolean verifyValid()
    {
        return true;
    }
    
    public class PopulateThread extends Thread
    {
        public void run()
        {
            try
            {
                ResultSet rs = null;
                // Catalog-based databases pass the entity as the catalog and others as the schema;
                // the null patterns match every procedure.
                if (m_has_catalogs)
                    rs = m_metadata.getProcedures(m_entity, null, null);
                else
                    rs = m_metadata.getProcedures(null, m_entity, null);

                // The table is changed on the event thread. Waiting here keeps an error from it in
                // the catch below.
                final ResultSet procs = rs;
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        m_table.setResultSet(procs);

                        TableColumn column = null;
                        // Columns 0 and 1, catalog and schema in getProcedures order, get 100
                        // pixels; every other column gets 200.
                        for (int i=0; i<m_table.getColumnModel().getColumnCount(); i++)
                        {
                            column = m_table.getColumnModel().getColumn(i);
                            switch (i)
                            {
                                case 0:
                                    column.setPreferredWidth(100);
                                    break;
                                case 1:
                                    column.setPreferredWidth(100);
                                    break;
                                default:
                                    column.setPreferredWidth(200);
                                    break;
                            }
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void actionPerformed(ActionEvent e)
	{
	}

    public void mouseClicked(MouseEvent arg0)
    {
    }

    public void mouseEntered(MouseEvent arg0)
    {
    }

    public void mouseExited(MouseEvent arg0)
    {
    }

    public void mousePressed(MouseEvent arg0)
    {
    }

    public void mouseReleased(MouseEvent arg0)
    {
        // The click count is 2 on the release that completes a double click.
        if (arg0.getClickCount() == 2)
        {
            try
            {
                int pos = m_table.getSelectedRow();
                if (pos != -1)
                {
                    // Columns 0 to 2 are read as catalog, schema and name, the getProcedures
                    // column order; a null cell makes toString throw, the empty catch swallows it,
                    // and no dialog opens.
                    String cat = m_table.getModel().getValueAt(pos,0).toString();
                    String schema = m_table.getModel().getValueAt(pos,1).toString();
                    String proc = m_table.getModel().getValueAt(pos,2).toString();

                    // The dialog's owner is the dialog that JDBCUtils.getParentDialog finds for
                    // this panel, and the dialog opens its own connection from m_connection.
                    ProcParmsDialog pdlg = new ProcParmsDialog( JDBCUtils.getParentDialog(this), m_connection, cat, schema, proc);
                    pdlg.post();
                }
            }
            catch(Exception e)
            {}
        }
    }
}
