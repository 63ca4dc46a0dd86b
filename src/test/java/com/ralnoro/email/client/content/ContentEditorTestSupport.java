package com.ralnoro.email.client.content;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;

import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;

/**
 * Opens content editors as the monitor's edit content command does and drives their commands; one
 * monitor a test class, the editor a test opens closed after it. Needs a display.
 */
public abstract class ContentEditorTestSupport {

  static final String OK = javax.swing.UIManager.getString("OptionPane.okButtonText");

  static final String TABLE = "CONTENT_EDITOR";

  /** The sample rows of the broadcasts' table. */
  static final String ONE = address("ce-one"), TWO = address("ce-two");

  static BulkEmailServer s_server;
  static BulkEmailMonitor s_monitor;

  /** The editor the test opened. */
  ContentEditor m_editor;

  @BeforeClass
  public static void openMonitor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = com.ralnoro.email.server.TestServer.login("content-editor", "");
    s_monitor = open(s_server);
    table(TABLE, ONE, TWO);
  }

  @After
  public void closeEditor() throws Exception {
    if (m_editor != null)
      onEdt(() -> m_editor.close());
  }

  /** Closes the editors before the monitor: with no frame left the editor's close ends the JVM. */
  @AfterClass
  public static void closeMonitor() throws Exception {
    for (Frame f : Frame.getFrames())
      if (f instanceof ContentEditor && f.isShowing())
        onEdt(() -> ((ContentEditor) f).close());
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  static BulkEmailServerRemoteStreamImpl stream(String s) throws Exception {
    return new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream(s.getBytes("UTF-8")), "UTF-8");
  }

  /**
   * A broadcast of the type (content parts html, text, mobile; null for none) alone in a new group
   * selected in the monitor's explorer, opened by the monitor's edit content command.
   */
  static ContentEditor edit(String name, int type, String html, String text, String mobile) throws Exception {
    s_server.createGroup(null, name);
    selectGroup(s_monitor, name);
    BulkEmailBroadcast b = s_server.newEmailBroadcast(type);
    mailing(b, name, TABLE);
    if (html != null)
      b.setHtmlStream(stream(html));
    if (text != null)
      b.setTextStream(stream(text));
    if (mobile != null)
      ((MultiChannelBroadcast) b).setMobileStream(stream(mobile));
    String moniker = s_server.createEmailBroadcast(s_server.getBroadcastGroup("\\" + name), b);
    selectFirstBroadcast(s_monitor, name);
    command(s_monitor, "_content_");
    return poll(() -> {
      for (Frame f : Frame.getFrames())
        if (f instanceof ContentEditor && f.isShowing() && ((ContentEditor) f).getBroadcast().getMoniker().equals(moniker))
          return (ContentEditor) f;
      return null;
    }, "the content editor of " + name);
  }

  /** Sends the command as the editor's menu item or tool button does, without waiting. */
  static void send(ContentEditor e, String c) {
    SwingUtilities.invokeLater(() -> e.processCommand(new XMLCommandEvent(e, ActionEvent.ACTION_PERFORMED, c)));
  }

  static String text(JTextComponent c) throws Exception {
    String[] s = new String[1];
    onEdt(() -> s[0] = c.getText());
    return s[0];
  }

  /** Subject and body of the mail that came to the address, read over POP3 once it has come. */
  static String mail(String address) throws Exception {
    return poll(() -> {
      javax.mail.Store store = javax.mail.Session.getInstance(new java.util.Properties()).getStore("pop3");
      try {
        store.connect("localhost", 3110, address, address);
      } catch (javax.mail.AuthenticationFailedException e) {
        return null; // no mail yet
      }
      try {
        javax.mail.Folder f = store.getFolder("INBOX");
        f.open(javax.mail.Folder.READ_ONLY);
        javax.mail.Message[] m = f.getMessages();
        String s = m.length == 0 ? null : m[0].getSubject() + "\n" + BulkEmailUtils.getStreamString(m[0].getInputStream(), "UTF-8");
        f.close(false);
        return s;
      } finally {
        store.close();
      }
    }, "mail for " + address);
  }

  /** The content part the server holds for the broadcast now. */
  static String part(String moniker, String which) throws Exception {
    BulkEmailBroadcast b = s_server.getBroadcast(moniker);
    String name = which.equals("html") ? b.getHtmlPart() : which.equals("text") ? b.getTextPart()
        : which.equals("aol") ? b.getAolPart() : ((MultiChannelBroadcast) b).getMobilePart();
    return BulkEmailUtils.getStreamString(new BulkEmailServerStreamAdapter(s_server.getServerStream(name)), "UTF-8");
  }
}
