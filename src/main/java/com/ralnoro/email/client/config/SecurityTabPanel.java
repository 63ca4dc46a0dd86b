/*
 * Wraps a SecurityPanel as a wizard property tab and chooses the security manager that panel uses
 * from the server config's security level. The constructor takes the shared NewConfigInfo from the
 * wizard, builds the panel in initialize and adds it in layoutWidgets. validateData lets the panel
 * check its input and, on success, store its values into that shared object.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.security.BasicSecurityMgr;
import com.ralnoro.email.security.NoSecurityMgr;
import com.ralnoro.email.security.OMASecurityMgr;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.workspace.WAPropertyTab;

public class SecurityTabPanel extends WAPropertyTab
{
    private static final long serialVersionUID = 1L;

    private SecurityPanel m_panel;
    private NewConfigInfo newConfig;
    private BulkEmailConfigWizard m_wizard;


    public SecurityTabPanel(BulkEmailConfigWizard wizard)
    {
        m_wizard = wizard;
        newConfig = wizard.getNewConfig();
        // initialize must run first because layoutWidgets adds the panel it creates.
        initialize();
        layoutWidgets();
    }

    protected void initialize()
    {
        BulkEmailServerConfig c = m_wizard.getServerConfigObject();

        int slevel = c.getSecurityLevel();      

        BulkEmailServerSecurityMgr mgr = null;
        try {
            switch (slevel)
            {
                case 12: // basic security
                    String users_xml_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "users.xml");
                    mgr = new BasicSecurityMgr(users_xml_file);
                    break;
                case 13: // OMA security
                    mgr = new OMASecurityMgr();
                    break;
                default:
                    mgr = new NoSecurityMgr();
                    break;
            }
        }
        catch (Exception e)
        {
            // If creating the manager throws, mgr stays null and the panel below is still built
            // with it.
            e.printStackTrace();
        }

        m_panel = new SecurityPanel(null, m_wizard.getServerConfigObject(), mgr);
    }

    protected void layoutWidgets()
    {
        // Add Security panel to this tab
        add(m_panel);

    }

    @Override
    public boolean validateData()
    {
        // Values are stored only after the panel's checks pass; a failure returns false before
        // anything is written.
        if (!m_panel.validateData())
            return false;

        m_panel.storeValues(newConfig);
        return true;
    }

    @Override
    public String getHelpTopic()
    {
        return this.getClass().getName();
    }
}
