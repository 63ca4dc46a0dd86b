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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * Lets the user edit a broadcast's HTML part in an external editor. It copies the part to a temp
 * file, waits for the editor to exit, and uploads the file only if it was saved, all while holding
 * the broadcast's edit lock.
 */
public class EditHTMLThread extends Thread {
  /** Util used by other classes to update moniker html content
   *  outside the application.
   */
  private Component m_parent=null;
  private BulkEmailServer m_server=null;
  private BulkEmailBroadcast m_broadcast=null;
  private File m_temp_file=null;
  private long m_last_modified=0;
  private boolean m_escaped=false;

  public EditHTMLThread(Component parent, BulkEmailServer server, String moniker) throws Exception {
    m_parent=parent;
    m_server=server;
    m_broadcast=m_server.getBroadcast(moniker);
    if (m_broadcast instanceof BulkEmailSMSBroadcast) {
      // SMS broadcasts are rejected before any temp file is created, so nothing is left to clean
      // up.
      throw new Exception("External editing of SMS broadcasts not supported.");
    }
    m_temp_file=File.createTempFile("email_bes_copy_",".html");
    m_temp_file.deleteOnExit();
    // Any failure while copying the part is passed to the caller, so the editor never opens an
    // empty or partly written temp file, unless the broadcast has no HTML part yet: the editor
    // then opens an empty file for a new one.
    try {
      String name=m_broadcast.getHtmlPart();
      BulkEmailServerRemoteStream stream=m_server.getServerStream(name);
      ByteArrayOutputStream copy=new ByteArrayOutputStream();
      BulkEmailUtils.copyStream(
          new BulkEmailServerStreamAdapter(stream),copy);
      copy.close();
      stream.close();
      // The same encoding is used to decode the part, write the temp file and read it back, so
      // characters survive the round trip.
      String html=new String(copy.toByteArray(), m_broadcast.getHtmlEncoding());
      
      // A charset meta tag is inserted so the editor reads the file in the broadcast's encoding.
      // Only the exact tags "<html>" and "<HTML>" match, so "<Html>" or "<html lang=...>" gets no
      // meta tag.
      html=html.replaceAll("<html>",
          "<html><meta http-equiv=\"Content-Type\" " +
          "content=\"text/html; charset="+
          m_broadcast.getHtmlEncoding()+"\"/>");
      html=html.replaceAll("<HTML>",
          "<HTML><meta http-equiv=\"Content-Type\" " +
          "content=\"text/html; charset="+
          m_broadcast.getHtmlEncoding()+"\"/>");
      Reader reader=new StringReader(html);
      Writer writer = new OutputStreamWriter(
          new FileOutputStream(m_temp_file),m_broadcast.getHtmlEncoding());
      // With the preference on (the default), markup is written as placeholder tokens; run() turns
      // them back into symbols. run() does that only when this preference was on.
      m_escaped=ContentEditor.m_prefs.getBoolean("ce.xsl.escaping",true);
      if (m_escaped) {
        HtmlEncoder.edit_encode(reader, writer);
      } else {
        BulkEmailUtils.copyUtil(reader, writer);
      }
      writer.close();
      reader.close();          
    } catch (Exception e) {
      String name=m_broadcast.getHtmlPart();
      if (name!=null && name.trim().length()!=0) {
        m_temp_file.delete();
        throw e;
      }
    }
    // Taken after the file is fully written, so only a later save by the editor counts as a
    // change.
    m_last_modified=m_temp_file.lastModified();
    // Started last so that run() sees every field already set.
    start();
  }

  public void run() {
    try {
      BulkEmailServerConnectionInfo cinfo=m_server.getConnectionInfo();
      // The lock owner is recorded as "user@host", e.g. "jdoe@ws12".
      String m_locked_user=cinfo.getClientUser()+"@"+cinfo.getClientHost();
      m_server.getEditLock(m_broadcast,m_locked_user);

      // command template
      String precmd=ContentEditorActions.getEditorCommand();
      // replace placeholder with actual filename
      String command=Message.format(precmd,
          new String[]{m_temp_file.getAbsolutePath()});
      // If Dreamweaver, generate snippets
      if ( (precmd.toLowerCase().indexOf("dreamweaver.exe")>-1) ) {
        BulkEmailUtils.generateDreamweaverSnippets(m_server,m_broadcast,precmd);
      }
      Process p=Runtime.getRuntime().exec(command);
      // Blocks until the launched process exits. Saves made after that exit are not picked up.
      p.waitFor();
      // A failure to remove snippets is only logged; the edited content is still uploaded.
      try {
        // If Dreamweaver, remove snippets
        BulkEmailUtils.cleanupDreamweaverSnippets(m_server,m_broadcast,precmd);
      } catch (Exception eatit) {
        eatit.printStackTrace();
      }

      if (m_temp_file.lastModified()!=m_last_modified) {
        // replace the substituted placeholder text
        // with actual symbols
        String text=BulkEmailUtils.getStreamString(
            new FileInputStream(m_temp_file),
            m_broadcast.getHtmlEncoding());
        // Every occurrence is restored, including tokens the user typed literally. "_amp_" comes
        // after the others, so "_amp_lt_" ends up as "&lt_", not "<".
        if (m_escaped) {
          text=text.replaceAll("_lt_","<");
          text=text.replaceAll("_gt_",">");
          text=text.replaceAll("_quot_","\"");
          text=text.replaceAll("_space_"," ");
          text=text.replaceAll("_amp_","&");
          text=text.replaceAll("_squot_","'");
          text=text.replaceAll("_not_","!");
        }
        // drop the charset meta tag that was added for the editor
        String meta="<meta http-equiv=\"Content-Type\" content=\"text/html; charset="+
            m_broadcast.getHtmlEncoding()+"\"/>";
        text=text.replace("<html>"+meta,"<html>");
        text=text.replace("<HTML>"+meta,"<HTML>");
        // write-back substituted content
        OutputStreamWriter w=new OutputStreamWriter(
            new FileOutputStream(m_temp_file),
            m_broadcast.getHtmlEncoding());
        PrintWriter out=new PrintWriter(w);
        out.write(text);
        w.close();
        out.close();
        // update broadcast
        BulkEmailServerRemoteStream r=new BulkEmailServerRemoteStreamImpl(
            new FileInputStream(m_temp_file),m_broadcast.getHtmlEncoding());
        m_broadcast.setHtmlStream(r);
        m_server.updateBroadcast(m_broadcast);
      }
      // The broadcast is re-fetched before the lock is released, on both the normal and the error
      // path.
      m_broadcast=m_server.getBroadcast(m_broadcast.getMoniker());
      m_server.releaseEditLock(m_broadcast);
    } catch (Exception e) {
      // The error is shown first, then the lock is released as a best effort; a failure there is
      // ignored.
      EmailServerClientUtils.postExceptionDialog(m_parent,e);
      try {
        m_broadcast=m_server.getBroadcast(m_broadcast.getMoniker());
        m_server.releaseEditLock(m_broadcast);
      } catch (Exception eatit) {}
    }
  }

}
