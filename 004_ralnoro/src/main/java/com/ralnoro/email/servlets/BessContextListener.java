/*
 * Reads the context init parameter prevent_ddl at startup, logs it and passes its inverse to
 * DataManager.setAllowDDL, so DDL stays allowed unless the parameter says otherwise.
 */
package com.ralnoro.email.servlets;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class BessContextListener implements ServletContextListener {

	
    public void contextInitialized(ServletContextEvent contextEvent) {
            
        ServletContext servletContext = contextEvent.getServletContext();
        String preventString = (String) (servletContext.getInitParameter("prevent_ddl"));
        
        System.out.println("NOTE: Proeperty prevent_ddl = " + preventString);
        
        // A missing parameter (null) or any text other than "true" in any case parses to false, so
        // DDL is then allowed.
        boolean preventDDL = new Boolean(preventString).booleanValue();
        
        DataManager.setAllowDDL(!preventDDL);
        
    }

    public void contextDestroyed(ServletContextEvent contextEvent) {
    }

}
