/*
 * Holds three tabs, general, contents and procedures, each built from the same named connection,
 * entity name, catalog flag and JDBC connection. Tab titles come from m_props, which it copies
 * from LibraryProperties when constructed, so that bundle must already be loaded.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;

import java.sql.Connection;
import java.util.ResourceBundle;

import javax.swing.JTabbedPane;

public class LibraryTabber extends JTabbedPane
{
    private static final long serialVersionUID = 1L;

    /**
     * If this is still null, the first getString throws, the catch below prints it, and no tab is
     * added.
     */
    private ResourceBundle m_props = LibraryProperties.m_props;

    private JDBCNamedConnection m_connection = null;
    private LibraryGeneralTab generalTab = null;
    private LibraryContentsTab contentsTab = null;
    private ProceduresTab proceduresTab = null;

    protected Connection m_jdbc_connection = null;

    public LibraryTabber(JDBCNamedConnection connection, String entity, boolean has_cats, Connection jdbc_connection)
    {
        super();

        try
        {
            m_connection = connection;
            m_jdbc_connection = jdbc_connection;

            generalTab = new LibraryGeneralTab(m_connection, entity, has_cats, m_jdbc_connection);
            contentsTab = new LibraryContentsTab(m_connection, entity, has_cats, m_jdbc_connection);
            proceduresTab = new ProceduresTab(m_connection, entity, has_cats, m_jdbc_connection);

            addTab(m_props.getString("General.txt"), generalTab);
            addTab(m_props.getString("Contents.txt"), contentsTab);
            addTab(m_props.getString("Procedures.txt"), proceduresTab);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Accepts without consulting the tabs.
     */
    public boolean doOK()
    {
        return true;
    }

}
