/*
 * Lets a user edit a broadcast's plain-text part in an external editor. The constructor fetches
 * the broadcast by moniker and copies its text part from a server stream into a temp file. The
 * copy goes through HtmlEncoder.edit_encode when the "ce.xsl.escaping" preference is on, which is
 * the default. It then records the file's timestamp and starts the thread. run() takes the server
 * edit lock, launches the configured editor and waits for it to exit. Only if the timestamp
 * changed does it turn the encoder tokens back, upload the file as the new text stream and update
 * the broadcast; the lock is released on both the success and failure paths.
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

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

public class EditTextThread extends Thread {
    private Component m_parent = null;
    private BulkEmailServer m_server = null;
    private BulkEmailBroadcast m_broadcast = null;
    /**
     * Temp copy the editor works on; it is deleted after a successful run, or at JVM exit.
     */
    private File m_temp_file = null;
    /**
     * Timestamp of the temp file right after the copy; once the editor exits, run() treats any
     * other value as an edit to upload.
     */
    private long m_last_modified = 0;

    public EditTextThread(Component parent, BulkEmailServer server,
            String moniker) throws Exception {
        m_parent = parent;
        m_server = server;
        m_broadcast = server.getBroadcast(moniker);


        // SMS broadcasts are refused before any temp file is made, with the message from the
        // "NoExternalEdit.txt" property.
        if ( m_broadcast instanceof BulkEmailSMSBroadcast  ) {
        	throw new Exception(EmailServerClientUtils.getProperties().getProperty("NoExternalEdit.txt"));
        }


        m_temp_file = File.createTempFile("email_bes_copy_", ".txt");
        // Opening and closing a stream leaves the temp file present and empty before the copy is
        // attempted, so a broadcast with no text part still gives the editor a real file.
        FileOutputStream cstream = new FileOutputStream(m_temp_file);
        cstream.close();
        m_temp_file.deleteOnExit();

        try {
            String name = m_broadcast.getTextPart();
            BulkEmailServerRemoteStream stream = m_server
                    .getServerStream(name);
            // The whole remote part is buffered in memory and the server stream closed before
            // decoding, so the decode with the broadcast's text encoding works on complete bytes.
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(stream),
                    copy);
            copy.close();
            stream.close();
            Reader reader = new InputStreamReader(new ByteArrayInputStream((copy
                    .toByteArray())), m_broadcast.getTextEncoding());
            Writer writer = new OutputStreamWriter(new FileOutputStream(
                    m_temp_file), m_broadcast.getTextEncoding());
            // With the preference off, the characters are copied as they are.
            if (ContentEditor.m_prefs.getBoolean("ce.xsl.escaping", true)) {
                HtmlEncoder.edit_encode(reader, writer);
            } else {
                BulkEmailUtils.copyUtil(reader, writer);
            }
            writer.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A broadcast without a text part opens an empty file for a new one.
            String name = m_broadcast.getTextPart();
            if (name != null && name.trim().length() != 0) throw e;
        }
        // The baseline timestamp is taken after the copy.
        m_last_modified = m_temp_file.lastModified();
        start();
    }

    public void run() {
        try {
            BulkEmailServerConnectionInfo cinfo = m_server.getConnectionInfo();
            // The lock owner is labelled in "user@host" form from this client's connection info.
            String m_locked_user = cinfo.getClientUser() + "@"
                    + cinfo.getClientHost();
            m_server.getEditLock(m_broadcast, m_locked_user);

            String precmd = ContentEditorActions.getTextEditorCommand();
            // The command is a Message pattern whose placeholder receives the temp file's absolute
            // path.
            String command = Message.format(precmd, m_temp_file
                    .getAbsolutePath());

            Process p = Runtime.getRuntime().exec(command);
            // waitFor blocks this thread, not the caller, until the editor process exits; the
            // timestamp is checked only after that.
            p.waitFor();

            // Leaving the editor without saving keeps the timestamp, so nothing is uploaded, but
            // the lock is still released below.
            if (m_temp_file.lastModified() != m_last_modified) {
                String text = BulkEmailUtils.getStreamString(
                        new FileInputStream(m_temp_file), m_broadcast
                                .getTextEncoding());
                // The encoder's tokens, including _squot_ and _not_, are restored here.
                text = text.replaceAll("_lt_", "<");
                // For example "_lt_b_gt_Hi_lt_/b_gt_" becomes "<b>Hi</b>".
                text = text.replaceAll("_gt_", ">");
                text = text.replaceAll("_quot_", "\"");
                text = text.replaceAll("_space_", " ");
                text = text.replaceAll("_squot_", "'");
                text = text.replaceAll("_not_", "!");
                text = text.replaceAll("_amp_", "&");

                // The restored text overwrites the temp file in the broadcast's text encoding, and
                // that file is then streamed to the server as the new text part.
                OutputStreamWriter w = new OutputStreamWriter(
                        new FileOutputStream(m_temp_file), m_broadcast
                                .getTextEncoding());
                PrintWriter out = new PrintWriter(w);
                out.write(text);
                w.close();
                out.close();

                BulkEmailServerRemoteStream r = new BulkEmailServerRemoteStreamImpl(
                        new FileInputStream(m_temp_file), m_broadcast
                                .getTextEncoding());
                m_broadcast.setTextStream(r);
                m_server.updateBroadcast(m_broadcast);
            }
            // The broadcast is fetched again by moniker after the update, and the lock is released
            // on that fresh copy.
            m_broadcast = m_server.getBroadcast(m_broadcast.getMoniker());
            m_server.releaseEditLock(m_broadcast);
            m_temp_file.delete();
        } catch (Exception e) {
            // Any failure, including a refused edit lock, is shown over the parent component; the
            // lock release is then attempted anyway and its own errors are ignored.
            EmailServerClientUtils.postExceptionDialog(m_parent, e);
            try {
                m_broadcast = m_server.getBroadcast(m_broadcast.getMoniker());
                m_server.releaseEditLock(m_broadcast);
            } catch (Exception eatit) {
            }
        }
    }
}
