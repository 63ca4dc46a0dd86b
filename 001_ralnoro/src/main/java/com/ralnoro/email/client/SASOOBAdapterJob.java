/*
 * Holds a job's name, path and type, plus a description looked up in the client properties that
 * falls back to the name. Both constructors build the lookup key the same way, and toString and
 * compareTo use the description, so jobs display and sort by their localised text.
 */
package com.ralnoro.email.client;

import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;

public class SASOOBAdapterJob implements Comparable, Serializable {

    private static final long serialVersionUID = 1L;
    private String m_job = "";
    private String m_job_path = "";
    private String m_job_desc = "";
    private String m_type = "Broadcast";

    public SASOOBAdapterJob(String job, String path, String type) {
        m_job = job;
        m_job_path = path;
        // The key is the name plus .txt with spaces and parentheses turned into underscores, e.g.
        // "Daily (EU)" gives "Daily__EU_.txt".
        String key = m_job + ".txt";
        key = key.replace(' ', '_');
        key = key.replace('(', '_');
        key = key.replace(')', '_');
        Properties m_props = EmailServerClientUtils.getProperties();
        m_job_desc = m_props.getProperty(key, m_job);
        m_type = type;
    }

    public SASOOBAdapterJob(String job, String path, String type, Locale lcl) {
        m_job = job;
        m_job_path = path;
        String key = m_job + ".txt";
        key = key.replace(' ', '_');
        key = key.replace('(', '_');
        key = key.replace(')', '_');
        // Uses the per-locale properties, cached by locale string, which fall back to the default
        // set if loading fails.
        Properties m_props = EmailServerClientUtils.getProperties(lcl);
        m_job_desc = m_props.getProperty(key, m_job);
        m_type = type;
    }

    public String getJob() {
        return m_job;
    }

    public String getJobType() {
        return m_type;
    }

    public String getJobPath() {
        return m_job_path;
    }

    public String getJobDesc() {
        return m_job_desc;
    }

    @Override
    public String toString() {
        return m_job_desc;
    }

    /**
     * Orders by description text; an argument of any other class fails the cast with
     * ClassCastException.
     */
    public int compareTo(Object o) {
        SASOOBAdapterJob jo = (SASOOBAdapterJob) o;
        return this.m_job_desc.compareTo(jo.getJobDesc());
    }
}
