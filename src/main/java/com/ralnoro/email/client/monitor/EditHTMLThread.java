/*
 * Copies a broadcast's HTML part into a temp file, opens it in an external editor on this thread,
 * and uploads it only if the file's timestamp changed. The server edit lock is held meanwhile.
 * Before writing, the constructor inserts a charset meta tag after a literal <html> or <HTML> tag
 * and records whether escaping was on. run() undoes the escaping only in that case and strips the
 * meta tag before upload. When the editor command names one particular executable, snippet files
 * are generated before launch and cleaned up after it exits.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.html.HtmlEncoder;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;
import com.ralnoro.xsl.editor.util.XslEditorActions;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public class EditHTMLThread extends Thread {
    private Component m_parent = null;
    private BulkEmailServer m_server = null;
    private BulkEmailBroadcast m_broadcast = null;
    private File m_temp_file = null;
    private long m_last_modified = 0;
    /**
     * The escaping preference as it was when the file was written; run() reads this rather than
     * the live preference, so changing the preference during editing does not change how the text
     * is restored.
     */
    private boolean m_escaped = false;

    public EditHTMLThread(Component parent, BulkEmailServer server,
            String moniker) throws Exception {
        m_parent = parent;
        m_server = server;
        m_broadcast = server.getBroadcast(moniker);

        if ( m_broadcast instanceof BulkEmailSMSBroadcast  ) {
        	throw new Exception(EmailServerClientUtils.getProperties().getProperty("NoExternalEdit.txt"));
        }

        // createTempFile leaves an empty file, which is what the editor opens when the broadcast
        // has no HTML part.
        m_temp_file = File.createTempFile("email_bes_copy_", ".html");
        m_temp_file.deleteOnExit();

        try {
            String name = m_broadcast.getHtmlPart();
            BulkEmailServerRemoteStream stream = m_server
                    .getServerStream(name);
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(stream),
                    copy);
            copy.close();
            stream.close();
            
            // Declare the content charset so the external editor reads the file correctly.
            String html = new String(copy.toByteArray(), m_broadcast.getHtmlEncoding());
            // Only the exact lowercase and uppercase tags match, so "<html lang=\"en\">" or
            // "<Html>" gets no meta tag. With encoding UTF-8, "<html>" becomes "<html><meta
            // http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>".
            html = html.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +  m_broadcast.getHtmlEncoding() + "\"/>");
            html = html.replaceAll("<HTML>", "<HTML><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +  m_broadcast.getHtmlEncoding() + "\"/>");

            Reader reader = new StringReader(html);
            Writer writer = new OutputStreamWriter(new FileOutputStream(m_temp_file), m_broadcast.getHtmlEncoding());
            // With escaping on (the default), markup is written through edit_encode. run() turns
            // the _lt_-style tokens back after editing, only when escaping was on.
            m_escaped = ContentEditor.m_prefs.getBoolean("ce.xsl.escaping", true);
            if (m_escaped) {
                HtmlEncoder.edit_encode(reader, writer);
            } else {
                BulkEmailUtils.copyUtil(reader, writer);
            }
            writer.close();
            reader.close();
        } catch (Exception e) {
            // A failed copy of an existing part is passed to the caller, so the editor never
            // opens an empty or partly written file; a broadcast without an HTML part opens an
            // empty file for a new one.
            String name = m_broadcast.getHtmlPart();
            if (name != null && name.trim().length() != 0) {
                m_temp_file.delete();
                throw e;
            }
        }
        m_last_modified = m_temp_file.lastModified();
        start();
    }

    public void run() {
        try {
            BulkEmailServerConnectionInfo cinfo = m_server.getConnectionInfo();
            String m_locked_user = cinfo.getClientUser() + "@"
                    + cinfo.getClientHost();
            // The lock owner is named in "user@host" form; a refused lock throws into the dialog
            // path below before any editor starts.
            m_server.getEditLock(m_broadcast, m_locked_user);

            String precmd = ContentEditorActions.getEditorCommand();
            // The editor command is a Message pattern; its placeholder receives the temp file's
            // absolute path. The command is split on whitespace outside double quotes before the path
            // is substituted, so a path with spaces stays one argument.
            String[] command = XslEditorActions.splitCommand(precmd);
            for (int i = 0; i < command.length; i++)
                command[i] = Message.format(command[i], m_temp_file
                        .getAbsolutePath());


            // This is a case-insensitive substring test on the raw command; a failure while
            // generating snippets aborts the run before the editor starts.
            if (precmd.toLowerCase().indexOf(
                    "dreamweaver.exe") > -1) {
                BulkEmailUtils.generateDreamweaverSnippets(m_server,
                        m_broadcast, precmd);
            }

            Process p = Runtime.getRuntime().exec(command);
            p.waitFor();

            // Cleanup failures are only printed, so the edited file is still uploaded.
            try {
                BulkEmailUtils.cleanupDreamweaverSnippets(m_server,
                        m_broadcast, precmd);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An unchanged timestamp means nothing is uploaded, but the lock is still released
            // below.
            if (m_temp_file.lastModified() != m_last_modified) {
                String text = BulkEmailUtils.getStreamString(
                        new FileInputStream(m_temp_file), m_broadcast
                                .getHtmlEncoding());
                // Reverses the tokens produced by edit_encode, only when escaping was on when
                // the file was written.
                if (m_escaped) {
                    text = text.replaceAll("_lt_", "<");
                    text = text.replaceAll("_gt_", ">");
                    text = text.replaceAll("_quot_", "\"");
                    text = text.replaceAll("_space_", " ");
                    text = text.replaceAll("_amp_", "&");
                    text = text.replaceAll("_squot_", "'");
                    text = text.replaceAll("_not_", "!");
                }
                // Drop the charset meta tag that was added for the editor.
                String meta = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + m_broadcast.getHtmlEncoding() + "\"/>";
                // replace matches literally, so the meta tag is removed only where it still
                // directly follows the tag with the same encoding text; if the editor moved or
                // reformatted it, it stays in the uploaded HTML.
                text = text.replace("<html>" + meta, "<html>");
                text = text.replace("<HTML>" + meta, "<HTML>");

                // The restored text overwrites the temp file in the HTML encoding, and that file
                // is then streamed to the server as the new HTML part.
                OutputStreamWriter w = new OutputStreamWriter(
                        new FileOutputStream(m_temp_file), m_broadcast
                                .getHtmlEncoding());
                PrintWriter out = new PrintWriter(w);
                out.write(text);
                w.close();
                out.close();

                BulkEmailServerRemoteStream r = new BulkEmailServerRemoteStreamImpl(
                        new FileInputStream(m_temp_file), m_broadcast
                                .getHtmlEncoding());
                m_broadcast.setHtmlStream(r);
                m_server.updateBroadcast(m_broadcast);
            }
            // The broadcast is fetched again by moniker after the update, and the lock is released
            // on that fresh copy.
            m_broadcast = m_server.getBroadcast(m_broadcast.getMoniker());
            m_server.releaseEditLock(m_broadcast);
        } catch (Exception e) {
            // Any failure is shown over the parent component; the lock release is then attempted
            // anyway and its own errors are ignored.
            EmailServerClientUtils.postExceptionDialog(m_parent, e);
            try {
                m_broadcast = m_server.getBroadcast(m_broadcast.getMoniker());
                m_server.releaseEditLock(m_broadcast);
            } catch (Exception eatit) {
            }
        }
    }
}
