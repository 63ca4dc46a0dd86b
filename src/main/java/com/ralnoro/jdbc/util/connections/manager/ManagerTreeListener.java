/*
 * Callbacks sent by ManagerTree as its selection moves, each deselect for the old selection
 * arriving before the select for the new one.
 */
package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;

import java.util.EventListener;

public interface ManagerTreeListener extends EventListener {  
    
    
    public void connectionSelected(JDBCNamedConnectionManager m, JDBCNamedConnection c);
    public void connectionDeselected(JDBCNamedConnectionManager m, JDBCNamedConnection c);
    public void managerSelected(JDBCNamedConnectionManager m);
    public void managerDeselected(JDBCNamedConnectionManager m);

}
