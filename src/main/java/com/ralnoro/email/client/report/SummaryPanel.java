/*
 * Shows a broadcast summary report, given as an HTML string, in a read-only HTML editor pane, and
 * offers copy, find, print, save, open-in-browser and email actions on it. The constructor stores
 * the HTML, builds the pane and renders it, and refresh replaces the HTML and renders it again.
 * Only the copy shown on screen passes through fixupHtml, which strips style and meta tags and
 * self-closing slashes; saveAsHtml, ie and email all use the stored HTML unchanged. Caret moves
 * are reported to the owning ReportViewer so it can turn its copy action on or off.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.sun.mail.smtp.SMTPTransport;

import java.awt.BorderLayout;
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
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class SummaryPanel extends JPanel implements CaretListener {
	private static final long serialVersionUID = 1L;
	private PrintableEditorPane pane;
	private JScrollPane scrollPane;
	private Properties m_props;
	/**
	 * Unaltered report HTML. This is what gets saved, opened and mailed, while the pane shows a
	 * filtered copy.
	 */
	private String html = null;
	/**
	 * Viewer that receives copy-state changes and supplies the find dialog's parent and status
	 * line.
	 */
	private ReportViewer rv = null;
	private BulkEmailServer server = null;
	/**
	 * Broadcast moniker that email() uses to look up the broadcast whose name goes into the
	 * subject.
	 */
	private String moniker = "";

	public SummaryPanel(ReportViewer rv, String html,
			BulkEmailServer emailServer, String moniker) {
		this.html = html;
		this.rv = rv;
		server = emailServer;
		this.moniker = moniker;
		// Localized text is read from these properties by key, for example "Yes.txt" and
		// "SendSummary.txt".
		m_props = EmailServerClientUtils.getProperties();
		// init must run first, since populate writes into the pane that init creates.
		init();
		populate();
	}

	private void init() {
		pane = new PrintableEditorPane();
		pane.setEditable(false);
		pane.setContentType("text/html");
		scrollPane = new JScrollPane(pane);
		try {
			setLayout(new BorderLayout());
			add(scrollPane, BorderLayout.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is registered after setup, so every later caret move, including the reset
		// in populate, updates the viewer's copy state.
		pane.addCaretListener(this);
	}

	private void populate() {
		pane.setText(fixupHtml(html));
		// Moving the caret to 0 after setText keeps the view at the top of the new report.
		pane.setCaretPosition(0);
	}

	/**
	 * Returns a copy of the HTML edited in this order: style blocks removed, trailing slash
	 * removed from area, img and br tags, then meta tags removed. Lower-case and upper-case tag
	 * names are handled by separate passes, so a mixed-case name such as "<Style" is left alone.
	 * If any step throws, the exception is printed and the original HTML is returned.
	 */
	private String fixupHtml(String html) {
		StringBuffer sbuffer = new StringBuffer(html);
		int pos = 0;
		try {
			pos = sbuffer.indexOf("<style");
			while (pos != -1 && pos < sbuffer.length()) {
				// "</style>" is 8 characters long, so deleting up to endpos + 8 removes the
				// closing tag as well. For "<style>p{}</style><p>", pos is 0, endpos is 10, and
				// delete(0, 18) leaves "<p>". A block with no closing tag ends the pass.
				int endpos = sbuffer.indexOf("</style>");

				if (endpos != -1) {
					sbuffer.delete(pos, endpos + 8);
				} else {
					break;
				}

				pos = sbuffer.indexOf("<style");
			}

			pos = 0;
			pos = sbuffer.indexOf("<STYLE");
			while (pos != -1 && pos < sbuffer.length()) {
				int endpos = sbuffer.indexOf("</STYLE>");

				if (endpos != -1) {
					sbuffer.delete(pos, endpos + 8);
				} else {
					break;
				}

				pos = sbuffer.indexOf("<STYLE");
			}

			pos = 0;
			pos = sbuffer.indexOf("<area", pos);

			while (pos != -1 && pos < sbuffer.length()) {
				while (pos < sbuffer.length()) {
					// Scans forward from the tag start to its first '>'. It deletes the '/' and a
					// blank before it, so "<img src=x />" becomes "<img src=x>".
					if (sbuffer.charAt(pos) == '>') {
						if (sbuffer.charAt(pos - 1) == '/') {
							sbuffer.delete(sbuffer.charAt(pos - 2) == ' ' ? pos - 2 : pos - 1, pos);
							// Trace for "<img/>": '>' is at 5, the character before it is '/', and
							// charAt(3) is 'g', so delete(4, 5) gives "<img>". pos then drops to
							// 4, the new index of '>', and the next search starts from there.
							pos--;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<area", pos);
			}

			pos = 0;
			pos = sbuffer.indexOf("<AREA", pos);
			while (pos != -1 && pos < sbuffer.length()) {

				while (pos < sbuffer.length()) {
					if (sbuffer.charAt(pos) == '>') {
						if (sbuffer.charAt(pos - 1) == '/') {
							sbuffer.delete(sbuffer.charAt(pos - 2) == ' ' ? pos - 2 : pos - 1, pos);
							pos--;
						}

						break;
					}

					pos++;
				}

				pos = sbuffer.indexOf("<AREA", pos);
			}

			pos = 0;
			pos = sbuffer.indexOf("<img", pos);
			while (pos != -1 && pos < sbuffer.length()) {

				while (pos < sbuffer.length()) {
					if (sbuffer.charAt(pos) == '>') {
						if (sbuffer.charAt(pos - 1) == '/') {
							sbuffer.delete(sbuffer.charAt(pos - 2) == ' ' ? pos - 2 : pos - 1, pos);
							pos--;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<img", pos);
			}

			pos = 0;
			pos = sbuffer.indexOf("<IMG", pos);
			while (pos != -1 && pos < sbuffer.length()) {

				while (pos < sbuffer.length()) {
					if (sbuffer.charAt(pos) == '>') {
						if (sbuffer.charAt(pos - 1) == '/') {
							sbuffer.delete(sbuffer.charAt(pos - 2) == ' ' ? pos - 2 : pos - 1, pos);
							pos--;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<IMG", pos);
			}

			pos = 0;
			pos = sbuffer.indexOf("<br", pos);
			while (pos != -1 && pos < sbuffer.length()) {
				while (pos <= sbuffer.length()) {
					if (sbuffer.charAt(pos) == '>') {
						if (sbuffer.charAt(pos - 1) == '/') {
							sbuffer.delete(sbuffer.charAt(pos - 2) == ' ' ? pos - 2 : pos - 1, pos);
							pos--;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<br", pos);
			}

			pos = 0;
			pos = sbuffer.indexOf("<BR", pos);
			while (pos != -1 && pos < sbuffer.length()) {
				while (pos < sbuffer.length()) {
					if (sbuffer.charAt(pos) == '>') {
						if (sbuffer.charAt(pos - 1) == '/') {
							sbuffer.delete(sbuffer.charAt(pos - 2) == ' ' ? pos - 2 : pos - 1, pos);
							pos--;
						}
						break;
					}
					pos++;
				}
				pos = sbuffer.indexOf("<BR", pos);
			}

			pos = 0;
			pos = sbuffer.indexOf("<meta", pos);
			while (pos != -1 && pos < sbuffer.length()) {
				// Each meta tag is removed from its '<' through the first '>' after it. The next
				// search restarts at the same index because the following text has shifted into
				// the gap.
				int endpos = sbuffer.indexOf(">", pos);
				if (endpos != -1) {
					sbuffer.delete(pos, endpos + 1);
				} else {
					break;
				}
				pos = sbuffer.indexOf("<meta", pos);
			}

			pos = 0;
			pos = sbuffer.indexOf("<META", pos);
			while (pos != -1 && pos < sbuffer.length()) {
				int endpos = sbuffer.indexOf(">", pos);
				if (endpos != -1) {
					sbuffer.delete(pos, endpos + 1);
				} else {
					break;
				}
				pos = sbuffer.indexOf("<META", pos);
			}
			return sbuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}

	public void savePreferences() {
	}

	public void reinit() {
	}

	public void selectAll() {
		pane.selectAll();
		pane.requestFocus();
	}

	public void copy() {
		pane.copy();
	}

	public void saveAsHtml() {
		JFileChooser m_chooser = new ClientFileChooser(this);
		m_chooser.setAcceptAllFileFilterUsed(false);

		// With the all-files filter turned off, this html filter is the only one the dialog
		// offers.
		ReportFileTypeFilter filter = new ReportFileTypeFilter("html");

		m_chooser.addChoosableFileFilter(filter);
		int btn = m_chooser.showSaveDialog(this);

		if (btn == JFileChooser.APPROVE_OPTION) {
			try {
				File f = m_chooser.getSelectedFile();

				// Only the first option (index 0, "Yes") goes on to overwrite the file. Any other
				// result, including closing the dialog (-1), cancels.
				if (f.exists()) {
					Object[] options = new Object[2];
					options[0] = new String(m_props.getProperty("Yes.txt"));
					options[1] = new String(m_props.getProperty("No.txt"));

					String msg = EmailServerClientUtils.formatMessage(
							"ReplaceFileText.txt", f.getAbsolutePath());
					int n = JOptionPane.showOptionDialog(this, msg,
							m_props.getProperty("ReplaceConfirmation.txt"),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
							null, options, options[0]);

					if (n != JOptionPane.YES_OPTION) {
						return;
					}
				}

				// Writes the stored HTML as UTF-8, not the filtered display copy. Any failure,
				// including opening the file, shows the root exception in an error dialog.
				OutputStreamWriter w = new OutputStreamWriter(
						new FileOutputStream(f), "UTF-8");
				PrintWriter out = new PrintWriter(w);
				out.write(html);

				w.close();
				out.close();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,
						EmailServerClientUtils.getOriginatingException(e),
						EmailServerClientUtils.errorString(),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * A selection exists exactly when dot and mark differ, so the viewer's copy action is enabled
	 * only then.
	 */
	public void caretUpdate(CaretEvent ce) {
		int start = ce.getDot(), end = ce.getMark();

		if (ce.getSource() instanceof JEditorPane) {
		}

		if (start != end) {
			rv.setCopyState(true);
		} else {
			rv.setCopyState(false);
		}
	}

	public void find() {
		new FindDialog(rv, pane, rv.getStatusLine());
	}

	/**
	 * Replaces the stored HTML and renders it again; later saves, browser views and emails use the
	 * new text.
	 */
	public void refresh(String html) {
		this.html = html;
		populate();
	}

	public void printDlg() {
		pane.printDlg();
	}

	public void pageSetupDlg() {
		pane.pageSetupDlg();
	}

	public void doPrintPreviewDlg(JFrame parent) {
		pane.doPrintPreviewDlg(parent);
	}

	/**
	 * Writes the stored HTML as UTF-8 to a new temporary .html file, which is marked for deletion
	 * when the JVM exits, and hands that file to the browser opener. Failures go to an exception
	 * dialog.
	 */
	public void ie() {
		try {
			File t = File.createTempFile("bes_tempReport", ".html");
			t.deleteOnExit();
			OutputStreamWriter w = new OutputStreamWriter(
					new FileOutputStream(t.getAbsolutePath()), "UTF-8");
			PrintWriter out = new PrintWriter(w);
			out.print(html);
			out.close();
			ContentEditorActions.openInBrowser(t);
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}

	/**
	 * Asks for a comma-separated address list and sends the stored HTML to each entry as its own
	 * message, with the broadcast's name in the subject. The broadcast is fetched first, so a
	 * failed lookup stops before any prompt. A cancelled prompt returns silently, and blank input
	 * shows the not-sent error.
	 */
	public void email() {
		InternetAddress dest = null;
		Object[] possibilities = null;
		BulkEmailBroadcast broadcast = null;

		try {
			broadcast = server.getBroadcast(moniker);
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return;
		}

		// With no option list, the dialog takes free text, and cancelling it yields null.
		String emailAddresses = (String) JOptionPane.showInputDialog(this,
				m_props.getProperty("SendSummaryList.txt"),
				m_props.getProperty("SendSummary.txt"),
				JOptionPane.PLAIN_MESSAGE, null, possibilities, "");

		if ((emailAddresses == null)) {
			return;
		}

		if (emailAddresses.trim().length() == 0) {
			JOptionPane.showMessageDialog(this,
					m_props.getProperty("NotSent.txt"), m_props.getProperty("Error.txt"),
					JOptionPane.ERROR_MESSAGE);

			return;
		}

		emailAddresses = emailAddresses.trim();

		String[] addressList = emailAddresses.split(",");

		// A single exception ends the loop and shows a dialog, so messages already sent to earlier
		// addresses stay sent and later addresses are skipped.
		try {
			for (int i = 0; i < addressList.length; i++) {
				BulkEmailServerConfig c = server.getConfigObject();
				Session session = BulkEmailUtils.getPreviewSession(c);
				// Each comma-separated entry becomes the only TO recipient of its own message.
				dest = new InternetAddress(addressList[i]);

				MimeMessage msg = new MimeMessage(session);
				msg.setRecipient(Message.RecipientType.TO, dest);
				msg.setSubject(EmailServerClientUtils.formatMessage(
						"SummaryEmailTit.txt", broadcast.getName()),
						"UTF-8");

				String userid = server.getConnectionInfo().getClientUser();

				// The sender is built from the connected client user through the EmailFrom.txt
				// template. If that text does not parse as an address, the template is filled with
				// admin@localhost instead.
				String retAdd = EmailServerClientUtils.formatMessage(
						"EmailFrom.txt", userid);
				InternetAddress from = null;

				try {
					from = new InternetAddress(retAdd);
				} catch (Exception e) {
					retAdd = EmailServerClientUtils.formatMessage("EmailFrom.txt",
							"admin@localhost");
					from = new InternetAddress(retAdd);
				}

				// Sets the display name again with UTF-8 encoding, so a non-ASCII name from the
				// template is encoded in the header.
				from.setPersonal(from.getPersonal(), "UTF-8");
				msg.setFrom(from);

				// Replies go to the same address as the sender.
				Address[] replyTo = new Address[1];
				replyTo[0] = from;
				msg.setReplyTo(replyTo);
				msg.setContent(html, "text/html; charset=UTF-8");
				// The static send uses the session given to the MimeMessage, which here is the
				// preview session built from the server config.
				SMTPTransport.send(msg);
			}
		} catch (Exception se) {
			EmailServerClientUtils.postExceptionDialog(this, se);
		}
	}
}
