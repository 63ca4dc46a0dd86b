/*
 * Lets the user edit a broadcast's plain-text part in an external editor and sends the result back
 * to the server. The constructor fetches the broadcast, rejects SMS broadcasts, copies the text
 * part into a temp file, optionally turning markup into placeholder tokens, records the file's
 * timestamp and starts the thread. run() takes an edit lock, launches the configured editor and
 * waits for it, and only when the timestamp changed does it reverse the tokens, rewrite the file
 * and upload it. The lock is released on both the success and the failure path.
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
  /** Util used by other classes to update moniker text content
   *  outside the application.
   */
  private Component m_parent=null;
  private BulkEmailServer m_server=null;
  private BulkEmailBroadcast m_broadcast=null;
  private File m_temp_file=null;
  /**
   * Timestamp of the temp file after the copy; run() uploads only when the file's timestamp
   * differs from it.
   */
  private long m_last_modified=0;
  /**
   * Records whether the copy was token-encoded, so run() decodes only files that were encoded.
   */
  private boolean m_escaped=false;

  public EditTextThread(Component parent, BulkEmailServer server, String moniker) throws Exception {
    m_parent=parent;
    m_server=server;
    m_broadcast=m_server.getBroadcast(moniker);
    if (m_broadcast instanceof BulkEmailSMSBroadcast) {
      throw new Exception("External editing of SMS broadcasts not supported.");
    }
    m_temp_file=File.createTempFile("email_bes_copy_",".txt");
    // Opening and closing a stream leaves the temp file existing and empty, which is what the
    // editor gets when the copy below fails for a broadcast with no text part.
    FileOutputStream cstream=new FileOutputStream(m_temp_file);
    cstream.close();
    m_temp_file.deleteOnExit();
    // Copy failures are printed and stop the editor from opening, unless the broadcast has no
    // text part yet: the editor then opens an empty file for a new one.
    try {
      String name=m_broadcast.getTextPart();
      BulkEmailServerRemoteStream stream=m_server.getServerStream(name);
      ByteArrayOutputStream copy=new ByteArrayOutputStream();
      BulkEmailUtils.copyStream(
          new BulkEmailServerStreamAdapter(stream),copy);
      copy.close();
      stream.close();
      // Bytes are decoded with the broadcast's text encoding and re-encoded with the same one, so
      // the file on disk keeps the broadcast's charset.
      Reader reader=new InputStreamReader(
          new ByteArrayInputStream(copy.toByteArray()),
          m_broadcast.getTextEncoding());

      Writer writer = new OutputStreamWriter(
          new FileOutputStream(m_temp_file),m_broadcast.getTextEncoding());
      // The same placeholder escaping as the HTML editor; run() reverses it.
      m_escaped=ContentEditor.m_prefs.getBoolean("ce.xsl.escaping",true);
      if (m_escaped) {
        HtmlEncoder.edit_encode(reader, writer);
      } else {
        BulkEmailUtils.copyUtil(reader, writer);
      }
      writer.close();
      reader.close();          
    } catch (Exception eatit) {
      eatit.printStackTrace();
      String name=m_broadcast.getTextPart();
      // A missing or blank part name means there is nothing to copy yet; any other failure is
      // rethrown after printing, so the thread is never started.
      if (name!=null && name.trim().length()!=0) throw eatit;
    }
    m_last_modified=m_temp_file.lastModified();
    // Starting only after the file and timestamp are ready means run() never sees a partly written
    // copy; Thread rejects a second start, so callers must not start it again.
    start();
  }

  @Override
  public void run() {
    try {
      BulkEmailServerConnectionInfo cinfo=m_server.getConnectionInfo();
      // The lock owner is named in the form user@host from the connection info.
      String m_locked_user=cinfo.getClientUser()+"@"+cinfo.getClientHost();
      m_server.getEditLock(m_broadcast,m_locked_user);

      // command template
      String precmd=ContentEditorActions.getTextEditorCommand();
      // split on whitespace outside double quotes, then replace placeholder with actual filename
      String[] command = XslEditorActions.splitCommand(precmd);
      // Each token is formatted on its own, so a temp path containing spaces stays one argument,
      // since exec with an array does not split its elements again.
      for (int i=0; i<command.length; i++)
        command[i]=Message.format(command[i],
            new String[]{m_temp_file.getAbsolutePath()});

      Process p=Runtime.getRuntime().exec(command);
      // Blocks this thread, not the caller, until the editor process exits.
      p.waitFor();

      // With an unchanged timestamp nothing is uploaded, but the lock is still released below.
      if (m_temp_file.lastModified()!=m_last_modified) {
        // replace the substituted placeholder text
        // with actual symbols
        String text=BulkEmailUtils.getStreamString(
            new FileInputStream(m_temp_file),
            m_broadcast.getTextEncoding());
        // replaceAll takes a regex, but none of these tokens or replacements hold regex or
        // replacement metacharacters, so each is replaced literally, e.g. "a_lt_b_gt_" becomes
        // "a<b>".
        if (m_escaped) {
          // "_amp_" is handled after "_lt_" and "_gt_".
          text=text.replaceAll("_lt_","<");
          text=text.replaceAll("_gt_",">");
          text=text.replaceAll("_quot_","\"");
          text=text.replaceAll("_space_"," ");
          text=text.replaceAll("_amp_","&");
          text=text.replaceAll("_squot_","'");
          text=text.replaceAll("_not_","!");
        }
        // write-back substituted content
        OutputStreamWriter w=new OutputStreamWriter(
            new FileOutputStream(m_temp_file),
            m_broadcast.getTextEncoding());
        PrintWriter out=new PrintWriter(w);
        out.write(text);
        w.close();
        out.close();
        // update broadcast
        BulkEmailServerRemoteStream r=new BulkEmailServerRemoteStreamImpl(
            new FileInputStream(m_temp_file),m_broadcast.getTextEncoding());
        // The new stream reads the rewritten temp file, and updateBroadcast sends the broadcast
        // carrying it to the server.
        m_broadcast.setTextStream(r);
        m_server.updateBroadcast(m_broadcast);
      }
      // The broadcast is fetched again after any update, and the lock is released on that fresh
      // copy.
      m_broadcast=m_server.getBroadcast(m_broadcast.getMoniker());
      m_server.releaseEditLock(m_broadcast);
      // The temp file is deleted here only on success; after a failure, deleteOnExit removes it
      // when the JVM exits.
      m_temp_file.delete();
    } catch (Exception e) {
      // The error is shown against the parent component, then a release of the lock is still
      // tried, and any failure of that release is ignored.
      EmailServerClientUtils.postExceptionDialog(m_parent,e);
      try {
        m_broadcast=m_server.getBroadcast(m_broadcast.getMoniker());
        m_server.releaseEditLock(m_broadcast);
      } catch (Exception eatit) {}
    }
  }

}
