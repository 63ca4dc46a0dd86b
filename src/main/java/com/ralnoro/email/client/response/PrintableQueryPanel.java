/*
 * The operations a QueryWindow calls on a panel showing query results: printing, file and
 * clipboard output, busy state, reloading, and access to the panel's JTable. OptOutPanel fulfils
 * most of them by forwarding to its table.
 */
package com.ralnoro.email.client.response;

import java.awt.print.Printable;

import javax.swing.JTable;

public interface PrintableQueryPanel extends Printable {
    public abstract void printDlg(QueryWindow parent);

    public abstract void pageSetupDlg(QueryWindow parent);

    public abstract void printPreviewDlg(QueryWindow parent);

    public abstract void saveAs(QueryWindow parent, boolean all);

    public abstract void selectAll(QueryWindow parent);

    public abstract void copy(QueryWindow parent);

    public abstract void export(QueryWindow parent, boolean all);
    
    public abstract JTable getTable();

    public abstract void setBusy(boolean busy);
    
    public abstract void refresh();
}
