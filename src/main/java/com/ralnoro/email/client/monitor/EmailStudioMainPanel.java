/*
 * Wraps a StudioSplitPane in a BorderLayout panel and forwards nearly every call to it through the
 * StudioPanel type, so callers deal with this panel while the split pane does the work. The
 * constructor must finish before any other method is used, since each forwarding method
 * dereferences the pane it creates. Besides the pane, it keeps the monitor, returned by
 * getMonitor(), and a mode value.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerThread;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class EmailStudioMainPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Mode values; the field defaults to SERVER_MONITOR and the constructor replaces it with its
	 * argument.
	 */
	public static final int SERVER_MONITOR = 1;

    public static final int EMAIL_STUDIO = 2;
  
    /**
     * The delegate, set once in the constructor and used by every forwarding method.
     */
    StudioPanel  panel = null;
   

    BulkEmailMonitor monitor;

    int mode = SERVER_MONITOR;

    public EmailStudioMainPanel(int m, BulkEmailServer emailServer, BulkEmailMonitor emailMonitor)
            throws Exception {
        super(new BorderLayout());
        mode = m;
        monitor = emailMonitor;

        panel = new StudioSplitPane(emailServer, emailMonitor);
        
       // The cast lets the delegate be added through its StudioPanel type; it succeeds only while
       // the implementation is a Component. Placed at CENTER, it takes all of this panel's space.
       add((Component)panel, BorderLayout.CENTER);        
    }


    public BroadcastExplorerView getBroadcastExplorerView(){
        return panel.getBroadcastExplorerView();
    }
    
    public JTextArea getEventTextArea() {
        return panel.getEventTextArea();
    }

    public EventTab getSourceTab() {
        return panel.getSourceTab();
    }

    public void refreshServerLogTab() {
    }

    public void refreshBroadcastTab(BulkEmailBroadcast b) {
        panel.refreshBroadcastTab(b);
    }

    public void refreshBroadcastGroups(BulkEmailBroadcastGroup g) {
        panel.refreshBroadcastGroups(g); 
    }

    public void refreshJobTab() {
        panel.refreshJobTab();
    }

  

    public void initEventTab() {
       panel.initEventTab();
    }

    public EventTab getEventTab() {
        return panel.getEventTab();
    }

    public BulkEmailMonitor getMonitor() {
        return monitor;
    }

    public void threadStarted(BulkEmailServerThread thread) {
       panel.threadStarted(thread);     
    }

    public void threadFinished(BulkEmailServerThread thread) {
        panel.threadFinished(thread);
    }

    public void threadRefresh() {
        panel.threadRefresh();
    }

    public void init() {
        panel.init();
    }

    public void clear() {
        panel.clear();    }

    public void setExplorerView(boolean expView){
        panel.setExplorerView(expView);
    }
    

    public void newGroup(){
        panel.newGroup();
    }

    public void duplicateBroadcast(){
        panel.duplicateBroadcast();
    }

    public void replicateBroadcast(){
        panel.replicateBroadcast();
    }

    public void editBroadcastContent(){
        panel.editBroadcastContent();
    }

    public void changeResponseTable(){
        panel.changeResponseTable();
    }

    public void showBroadcastProperties(){
        panel.showBroadcastProperties();
    }

    public void executeBroadcast(){
        panel.executeBroadcast();
    }

    public void previewBroadcast(){
        panel.previewBroadcast();
    }

    /**
     * The availability and selection queries return whatever the split pane reports at the time of
     * the call.
     */
    public boolean cancelAvailable(){
        return  panel.cancelAvailable();
    }

    public void cancelJob(){
        panel.cancelJob();
    }

    public BulkEmailBroadcastGroup getCurrentGroup(){
        return panel.getCurrentGroup();
    }

    public boolean deleteAvailable(){
        return panel.deleteAvailable();
    }

    public boolean renameAvailable(){
        return panel.renameAvailable();
    }

    public boolean newGroupAvailable(){
        return panel.newGroupAvailable();
    }

    public boolean listHasSelection(){
        return panel.listHasSelection();
    }

    public boolean listHasDynamicSelection(){
        return panel.listHasSelection();
    }
    
    /**
     * Exposes the delegate itself for calls this class does not forward.
     */
    public StudioPanel getMainPanel(){
        return panel;
    }
    
    public void  processPreferences(){
        panel.processPreferences();
    }
    
    public void savePreferences(){
        panel.savePreferences();
    }

}
