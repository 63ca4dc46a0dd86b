/*
 * Describes one XSL stylesheet file as a summary view, deriving a bare name and a capitalised
 * printable name from the file name and keeping its URL and absolute path, all fixed in the
 * constructor.
 */
package com.ralnoro.email.server.history;

import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;

public class EmailSummaryViewImpl implements EmailSummaryView {

    private static final long serialVersionUID = 1L;

    private String m_xsl_url = null;
    private String m_xsl_file_path = null;
    private String m_name = null;
    private String m_printable = null;

    public EmailSummaryViewImpl(File file) throws Exception {
        String fileName = file.getName();
        // The regular expression matches only a trailing ".xsl", which becomes a space that trim()
        // removes: "summary.xsl" gives "summary".
        m_name = fileName.replaceAll("\\.xsl$", " ");
        m_name = m_name.trim();
        // First letter upper case, rest lower case, so "SUMMARY" gives "Summary"; an empty name
        // throws here.
        m_printable = m_name.substring(0, 1).toUpperCase() + m_name.substring(1).toLowerCase();
        m_xsl_url = file.toURL().toString();
        m_xsl_file_path = file.getAbsolutePath();
    }

    public String getXSLFilePath() {
        return m_xsl_file_path;
    }

    public String getXSLStreamURL() {
        return m_xsl_url;
    }

    public String getPrintableName() {
        return m_printable;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        // The display label comes from a property key such as "Summary.txt", falling back to the
        // bare name.
        return BulkEmailUtils.getProperties().getProperty(m_printable + ".txt", m_name);
    }
}
