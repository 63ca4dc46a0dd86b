// Stand-in for the maker's stored-process server (not available): the stored process SEM_EDITCONTENT that the
// recipient grid (RecipientDataGrid) runs. It reads the broadcast's own recipient table over JDBC, through the
// broadcast's data provider, and answers the grid's actions in the XML the grid reads from the stream cestmout.
// Edited cells (posted in cestmin) and column preferences are kept in this process per work table (worktbl, else
// the source table) until RESTORE or CLEARSESSION; the recipient table itself is never written.
package com.ralnoro.services.storedprocess;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.utils.XMLUtil;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.services.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EditContentStoredProcess implements StoredProcess2Interface {
    /** work table -> row id -> column -> edited value */
    private Hashtable m_edits = new Hashtable();
    /** work table -> the DISPLAYCOLS preferences last stored */
    private Hashtable m_prefs = new Hashtable();
    /** the parameters set by the calling thread for its next execute */
    private ThreadLocal m_params = new ThreadLocal();

    public void setParameterValue(String name, String value) {
        if (m_params.get() == null)
            m_params.set(new Properties());
        if (value != null)
            ((Properties) m_params.get()).setProperty(name, value);
    }

    public Execution2Interface execute(boolean synchronous, Object results, boolean debug, Object options) {
        Properties p = m_params.get() == null ? new Properties() : (Properties) m_params.get();
        m_params.remove();
        if ("CLEARSESSION".equals(p.getProperty("action"))) {
            String[] tables = p.getProperty("worktbl", "").split(" ");
            for (int i = 0; i < tables.length; i++) {
                m_edits.remove(tables[i]);
                m_prefs.remove(tables[i]);
            }
        }
        return new Execution(p);
    }

    public void destroy() {
        m_params.remove();
    }

    private class Execution implements Execution2Interface {
        private Properties m_p;
        private ByteArrayOutputStream m_in = new ByteArrayOutputStream();

        Execution(Properties p) {
            m_p = p;
        }

        public OutputStream getOutputStream(String name) {
            return m_in;
        }

        /** Runs the action on the input written so far and answers its XML. */
        public InputStream getInputStream(String name) throws ServiceException {
            try {
                return new ByteArrayInputStream(answer().getBytes("UTF-8"));
            } catch (Exception e) {
                throw new ServiceException("SEM_EDITCONTENT failed: " + e.getMessage(), e);
            }
        }

        public void waitForCompletion() {
        }

        public void destroy() {
        }

        private String answer() throws Exception {
            String action = m_p.getProperty("action", "");
            String source = m_p.getProperty("sourcetblnm");
            String work = m_p.getProperty("worktbl", "" + source);
            String in = m_in.toString("UTF-8");
            if (action.equals("SETTABPROPERTY")) {
                m_prefs.put(work, in);
                return "";
            }
            if (action.equals("GETTABPROPERTY") && m_prefs.containsKey(work))
                return (String) m_prefs.get(work);
            if (action.equals("RESTORE"))
                m_edits.remove(work);
            Hashtable edits = (Hashtable) m_edits.get(work);
            if (edits == null) {
                edits = new Hashtable();
                m_edits.put(work, edits);
            }
            if (in.trim().length() > 0)
                keepEdits(XMLUtil.newDocument(in), edits);

            Document doc = XMLUtil.newDocument();
            Element table = doc.createElement("TABLE");
            doc.appendChild(table);
            String columns = m_p.getProperty("columnnames", "").trim();
            try {
                BulkEmailDataProvider dp = ServerCore.getInternalConnection().getBroadcast(m_p.getProperty("moniker")).getProvider();
                try (Connection c = JDBCUtils.getDataConnection(dp.getDriver(), dp.getURI(), dp.getUserID(), dp.getPassword(), dp.getProperties());
                     ResultSet rs = c.createStatement().executeQuery("SELECT " + (columns.length() == 0 ? "*" : columns.replace(' ', ',')) + " FROM " + source)) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Element col = element(table, "DISPLAYCOLS", null);
                        element(col, "COLNAME", md.getColumnName(i));
                        if (action.equals("GETTABPROPERTY")) {
                            element(col, "DISPLAYINDEX", "" + i);
                            element(col, "DBINDEX", "" + i);
                            element(col, "DISPLAYSTATUS", "Y");
                        } else {
                            element(col, "TYPE", "" + md.getColumnType(i));
                            element(col, "LENGTH", "" + md.getColumnDisplaySize(i));
                        }
                    }
                    if (action.equals("GETTABPROPERTY"))
                        return XMLUtil.nodeToString(table, false);
                    int first = Integer.parseInt(m_p.getProperty("initrow", "1"));
                    int last = Integer.parseInt(m_p.getProperty("endrow", "" + Integer.MAX_VALUE));
                    int n = 0;
                    while (rs.next()) {
                        if (++n < first || n > last)
                            continue;
                        String id = "" + n;
                        Map rowEdits = (Map) edits.get(id);
                        Element row = element(table, "RECIPIENT", null);
                        element(row, "_S_ROWID_", id);
                        if (rowEdits != null)
                            element(row, "_EC_STATUS_", "M");
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            String name = md.getColumnName(i);
                            String value = rs.getString(i);
                            if (rowEdits != null && rowEdits.containsKey(name)) {
                                value = (String) rowEdits.get(name);
                                Element edited = doc.createElement("EDITEDCOLS");
                                element(edited, "_S_ROWID_", id);
                                element(edited, "COLNAME", name);
                                table.appendChild(edited);
                            }
                            element(row, name, value == null ? "" : value);
                        }
                    }
                    element(element(table, "TOTALRECIPIENTS", null), "TOTALROWS", "" + n);
                }
            } catch (Exception e) {
                // no recipient table to read: the grid shows its error
                e.printStackTrace();
                element(element(table, "ERRORTABLE", null), "ERRORFLAG", "true");
            }
            return XMLUtil.nodeToString(table, false);
        }
    }

    /** Keeps each edited cell (EDITEDCOLS) of the posted rows (RECIPIENT) under its row id and column. */
    private static void keepEdits(Document in, Hashtable edits) {
        Hashtable rows = new Hashtable();
        NodeList list = in.getElementsByTagName("RECIPIENT");
        for (int i = 0; i < list.getLength(); i++) {
            Map cells = XMLUtil.convertNodeToMap(list.item(i), true);
            rows.put(cells.get("_S_ROWID_"), cells);
        }
        list = in.getElementsByTagName("EDITEDCOLS");
        for (int i = 0; i < list.getLength(); i++) {
            Map edit = XMLUtil.convertNodeToMap(list.item(i), true);
            Map cells = (Map) rows.get(edit.get("_S_ROWID_"));
            if (cells == null || !cells.containsKey(edit.get("COLNAME")))
                continue;
            Map rowEdits = (Map) edits.get(edit.get("_S_ROWID_"));
            if (rowEdits == null) {
                rowEdits = new Hashtable();
                edits.put(edit.get("_S_ROWID_"), rowEdits);
            }
            Object value = cells.get(edit.get("COLNAME"));
            rowEdits.put(edit.get("COLNAME"), value == null ? "" : value);
        }
    }

    private static Element element(Node parent, String name, String text) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element e = doc.createElement(name);
        if (text != null)
            e.appendChild(doc.createTextNode(text));
        parent.appendChild(e);
        return e;
    }
}
