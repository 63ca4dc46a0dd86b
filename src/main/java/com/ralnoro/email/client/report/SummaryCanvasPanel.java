/*
 * Displays an HTML summary report by writing it to a temporary UTF-8 file and loading that file
 * into the inherited browser canvas. refresh swaps in new HTML and repeats the write and load.
 * Selection, copying, saving and printing delegate to the canvas, ie opens a fresh temporary copy
 * in an external browser, and email sends the same HTML to a comma-separated list of addresses
 * typed by the user. Sending fetches the broadcast by moniker for the subject line and builds each
 * message from the server configuration.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.browser.ExplorerPanel;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Shows a summary report (HTML) in an embedded browser canvas.
 */
public class SummaryCanvasPanel extends ExplorerPanel{
	private static final long serialVersionUID = 1L;
	private Properties m_props = null;
	/**
	 * Current report HTML; it is both the content of each temporary file and the body of emailed
	 * summaries.
	 */
	private String html = null;
	private BulkEmailServer server = null;
	/**
	 * Identifies the broadcast whose name goes into the email subject.
	 */
	private String moniker = "";
	/**
	 * Temporary file most recently loaded into the canvas, replaced on every populate.
	 */
	File temporary_file = null;
    
    public SummaryCanvasPanel(ReportViewer rv, 
    		            String html,
    		            BulkEmailServer emailServer, 
    		            String moniker){
		super();
		// Fields are assigned before populate because populate writes this html to disk.
		this.html = html;
		this.server = emailServer;
		this.moniker = moniker;
		m_props = EmailServerClientUtils.getProperties();
    	populate();
    }
    
    private void populate(){
		// Failures while writing or loading are only printed, so neither the constructor nor
		// refresh reports an error to its caller.
		try{
			File fTempFile4Report = putHtmlInTempFile();
		    temporary_file = fTempFile4Report;
		    loadit(fTempFile4Report.getAbsolutePath());
		}catch (Exception e){
			e.printStackTrace();
		}
    }

	public void savePreferences(){}
	public void reinit(){}
	public void selectAll(){
		this.getCanvas().selectAll();
	}
	public void copy(){
		this.getCanvas().copy();
	}
	public void saveAsHtml(){
		this.getCanvas().saveAs();
	}
	public void find(){}
	
	/**
	 * Each refresh creates a new temporary file rather than overwriting the previous one.
	 */
	public void refresh(String html){
		this.html = html;
		this.populate();
	}
	public void printDlg(){
		this.getCanvas().print();
	}
	public void pageSetupDlg(){
		this.getCanvas().pagesetup();
	}
	public void doPrintPreviewDlg(JFrame parent){
		this.getCanvas().printpreview();
	}
	public File putHtmlInTempFile()throws Exception{
    	try{
    		// Creates a unique file with this prefix and suffix in the system temp directory;
    		// deleteOnExit removes it when the JVM ends normally.
    		File fTempFile4Report = File.createTempFile("bes_tempReport", ".html");
    		fTempFile4Report.deleteOnExit();
        	//now write out to the file.
        	OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(fTempFile4Report.getAbsolutePath()), "UTF-8");
	        PrintWriter out = new PrintWriter(w);
	        // PrintWriter.print writes the text null when html is null.
	        out.print(html);
		    out.close();
		    return fTempFile4Report;
	    }catch (Exception e){
	    	throw e;
	    }
    }
	public void ie(){
    	try{
    		// A new temporary copy is written on each call, so the external browser always gets a
    		// file of its own.
    		ContentEditorActions.openInBrowser(putHtmlInTempFile());
    	}catch (Exception e){
    		EmailServerClientUtils.postExceptionDialog(SummaryCanvasPanel.this, e);
    	}
    }
	public void email(){
    	InternetAddress dest = null;
    	Object[] possibilities = null;
    	BulkEmailBroadcast broadcast = null;
    	try{
    		// If fetching the broadcast fails, an error dialog is shown and no address prompt
    		// appears.
    		broadcast = server.getBroadcast(moniker);
    	}catch (Exception e){
    		EmailServerClientUtils.postExceptionDialog(SummaryCanvasPanel.this, e);
    		return;
    	}
    	// With null selection values, this shows a free-text field with an empty default and
    	// returns null on Cancel.
    	String emailAddresses = (String)JOptionPane.showInputDialog(
                SummaryCanvasPanel.this,
                m_props.getProperty("SendSummaryList.txt"),
                m_props.getProperty("SendSummary.txt"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                possibilities,
                "");

		if (emailAddresses == null)
			return;
		// Blank input shows the not-sent error instead of attempting delivery.
		if (emailAddresses.trim().length()==0){
			JOptionPane.showMessageDialog(SummaryCanvasPanel.this, m_props.getProperty("NotSent.txt"), m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
		    return;
		}
		emailAddresses = emailAddresses.trim();
		String[] addressList = emailAddresses.split(",");
		// One try surrounds the whole loop, so the first failing address stops all later sends and
		// shows a single error dialog.
		try{
			for (int i = 0; i < addressList.length; i++){
				//send an email.
				BulkEmailServerConfig config = server.getConfigObject();
				// The configuration and mail session are fetched again for each address.
				Session session = BulkEmailUtils.getPreviewSession(config);
				dest = new InternetAddress(addressList[i]);
				MimeMessage msg = new MimeMessage(session);
				msg.setRecipient(Message.RecipientType.TO, 
						         dest);
				msg.setSubject(EmailServerClientUtils.formatMessage("SummaryEmailTit.txt", 
						                                             broadcast.getName()),
							    "UTF-8");
				// The sender is built from the connected user through the EmailFrom.txt format; if
				// that does not parse, admin@localhost is used instead.
				String userid = server.getConnectionInfo().getClientUser();
				String retAdd = EmailServerClientUtils.formatMessage("EmailFrom.txt",
							                                          userid);
				javax.mail.internet.InternetAddress from = null;
				try{
					from = new javax.mail.internet.InternetAddress(retAdd);
				}catch(Exception e2){
					retAdd = EmailServerClientUtils.formatMessage("EmailFrom.txt",
                            											  "admin@localhost");
					from = new javax.mail.internet.InternetAddress(retAdd);
					}
				msg.setFrom(from);
				// Replies go to the same address as the sender.
				Address[] replyTo = new Address[1];    
				replyTo[0]=from;
				msg.setReplyTo(replyTo);    
				msg.setContent(html, "text/html; charset=UTF-8");
				// This is the static Transport.send, which connects using the settings of the
				// message's own session.
				SMTPTransport.send(msg);
			}
		}catch(Exception se){
			EmailServerClientUtils.postExceptionDialog(SummaryCanvasPanel.this, se);
		}
    }
}
