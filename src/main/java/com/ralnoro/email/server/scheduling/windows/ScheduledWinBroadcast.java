package com.ralnoro.email.server.scheduling.windows;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;

/**
 *  MS Windows implementation of a scheduled broadcast.
 */
public class ScheduledWinBroadcast implements ScheduledBroadcast, Comparable {

    private static final long serialVersionUID = 1L;

	// all the data we need to exec the package to be broadcasted
    private String m_rtable=null;
    private String m_name = "";
    private String m_desc = "";
    private long m_stime = 0;
    private int m_type = 0;
    private String m_moniker = "";
    private String m_table = "";
    private String m_server = "";
    private String m_user = "";
    private String m_password = "";
    protected long m_id = System.currentTimeMillis();
    private BulkEmailDataProvider m_provider = null;
    private boolean m_temp_table = false;
    private String m_subject = null;
    private String m_wap_url = null;
    private String m_appid = null;

    /** {@inheritDoc} **/
    public String getUser() {
        return m_user;
    }

    /** {@inheritDoc} **/
    public String getPassword() {
        return m_password;
    }

    /** {@inheritDoc} **/
    public String getServer() {
        return m_server;
    }

    /** {@inheritDoc} **/
    public String getName() {
        return m_name;
    }

    /** {@inheritDoc} **/
    public String getDescription() {
        return m_desc;
    }


    /** {@inheritDoc} **/
    public long getStartTime() {
        return m_stime;
    }

    /** {@inheritDoc} **/
    public int getType() {
        return m_type;
    }

    /** {@inheritDoc} **/
    public String getMoniker() {
        return m_moniker;
    }
    
    /** {@inheritDoc} **/
    public String getResponseTable() {
        return m_rtable;
    }

    public void setResponseTable(String rtable)
    {
        m_rtable = rtable;
    }

    /** {@inheritDoc} **/
    public String getTable() {
        return m_table;
    }

    /** {@inheritDoc} **/
    public BulkEmailDataProvider getProvider() {
        return m_provider;
    }

    /** {@inheritDoc} **/
    public String getParameters() {
        String parms = " -server " + quote(m_server);
        parms += " -user " + quote(m_user);
        parms += " -password " + quote(m_password);
        // specify we are doing an execute
        parms += " -action execute";

        parms += " -moniker " + quote(m_moniker);
        parms += " -table " + quote(m_table);

        parms += " -jdbc_driver " + quote(m_provider.getDriver());
        parms += " -jdbc_uri " + quote(m_provider.getURI());
        parms += " -jdbc_userid " + quote(m_provider.getUserID());
        parms += " -jdbc_password " + quote(m_provider.getPassword());

        // specify the ID of the newly scheduled broadcast
        parms += " -schedule_id " + getId();

        // if the appid is specified, add it into the parameters
        if (this.getAppId() != null)
            parms += " -appid " + quote(this.getAppId());

        // add the wap_url parameter if specified
        if (m_wap_url != null)
        {
            parms += " -wap_url "+quote(m_wap_url);
        }

        // add in the optional Subject parameter
        if (m_subject != null)
        {
            parms += " -subject "+quote(m_subject);
        }

        // add the rtable parameter if specified
        if (m_rtable != null)
        {
            parms += " -rtable "+quote(m_rtable);
        }

        if (m_temp_table)
        {
            parms += " -temp_table";
        }

        return parms;
    }

    /** Wraps a value in double quotes so it stays a single command line argument. **/
    private static String quote(String value) {
        String v = String.valueOf(value).replaceAll("(\\\\+)$", "$1$1");
        v = v.replaceAll("(\\\\*)\"", "$1$1\"\"");
        return "\"" + v + "\"";
    }

    /** {@inheritDoc} **/
    public String getCommandLine() {
        File app_home = BulkEmailUtils.getAppHome();
        String cmd = BulkEmailUtils.joinPath(app_home.getAbsolutePath(), "ebtool.cmd");
        return cmd;
    }

    public void setStartTime(long stime)
    {
        m_stime = stime;
    }

    public void setType(int type)
    {
        m_type = type;
    }

    public void setMoniker(String moniker)
    {
        m_moniker = moniker;
    }

    public void setTable(String table)
    {
        m_table = table;
    }

    public void setProvider(BulkEmailDataProvider p)
    {
        m_provider = p;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public void setPassword(String pass)
    {
        m_password = pass;
    }

    public void setServer(String server)
    {
        m_server = server;
    }

    public void setDescription(String desc)
    {
        m_desc = desc;
    }

    public String toString()
    {
        return m_name;
    }

    public String getId()
    {
        return Long.toString(m_id);
    }

    public boolean isUsingTempTable()
    {
        return m_temp_table;
    }

    public void setUsingTempTable(boolean n)
    {
        m_temp_table = n;
    }

    public int compareTo(Object o)
    {
        if (o instanceof ScheduledWinBroadcast)
        {
            ScheduledWinBroadcast sb = (ScheduledWinBroadcast) o;
            Long l2 = sb.getStartTime();
            Long l1 = new Long(m_stime);
            return l1.compareTo(l2);
        }
        return 0;
    }

    /** @return the wap_url parameter for sending WAP messages. **/
    public String getWapUrl()
    {
        return m_wap_url;
    }

    /** @return the subject for this broadcast. **/
    public String getSubject()
    {
        return m_subject;
    }

    /** Sets the WAP URL for this scheduled broadcast. **/
    public void setWapUrl(String wap_url)
    {
        m_wap_url=wap_url;
    }

    /** Sets the subject for this scheduled broadcast. **/
    public void setSubject(String subject)
    {
        m_subject=subject;
    }

    /** Sets the appid for this scheduled broadcast. */
    public void setAppId(String appid)
    {
        m_appid=appid;
    }

    /** @return appid for this scheduled broadcast. **/
    public String getAppId()
    {
        return m_appid;
    }
}
