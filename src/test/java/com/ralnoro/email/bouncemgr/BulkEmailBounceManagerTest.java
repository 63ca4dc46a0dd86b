package com.ralnoro.email.bouncemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.visuals.common.ProgressDialog;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The bounce manager in stand-alone mode (its main): it reads the mailbox settings and rules of
 * the home, tests the mailbox (GreenMail POP3 on localhost), and Refresh sorts the returned mail
 * into the rules' categories.
 */
public class BulkEmailBounceManagerTest {

  private String m_oldHome;
  private File m_home;

  @Before
  public void makeHome() throws Exception {
    m_oldHome = System.getProperty("bulkemail.home");
    m_home = Files.createTempDirectory("bouncemgr-home").toFile();
    TestServer.copy(new File("home/config").toPath(), new File(m_home, "config").toPath());
    System.setProperty("bulkemail.home", m_home.getAbsolutePath());
  }

  @After
  public void restoreHome() {
    if (m_oldHome == null)
      System.clearProperty("bulkemail.home");
    else
      System.setProperty("bulkemail.home", m_oldHome);
  }

  @Test
  public void standAloneManagerTestsTheMailboxAndSortsReturnedMail() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    // the manager's own start test, done first so that a missing mailbox fails here instead of
    // leaving the manager's question dialog open
    ReplyMgrConfigImpl config = new ReplyMgrConfigImpl();
    new Inbox(config).close(false);
    config.setEmailPassword("wrong");
    try {
      new Inbox(config).close(false);
      assertTrue("a wrong mailbox password is accepted", false);
    } catch (javax.mail.AuthenticationFailedException expected) {
    }

    String nonce = Long.toString(System.nanoTime(), 36);
    Properties p = new Properties();
    p.put("mail.smtp.host", "localhost");
    p.put("mail.smtp.port", "3025");
    Session session = Session.getInstance(p);
    MimeMessage m = new MimeMessage(session);
    m.setFrom(new InternetAddress("MAILER-DAEMON@localhost"));
    m.setRecipient(Message.RecipientType.TO, new InternetAddress("bounce@localhost"));
    m.setSubject("Undelivered mail " + nonce);
    m.setText("This is the mail system.\n\n<gone-" + nonce + "@localhost>: user unknown\n");
    Transport.send(m);

    BulkEmailBounceManager manager = new BulkEmailBounceManager();
    try {
      JTree tree = find(manager.panel);
      TreeNode root = (TreeNode) tree.getModel().getRoot();
      List<String> cats = new ArrayList<String>();
      for (int i = 0; i < root.getChildCount(); i++)
        cats.add(root.getChildAt(i).toString());
      assertEquals(3, cats.size());

      manager.processEmails(new ProgressDialog(manager, "test"));
      String[] hard = new File(m_home, "bounces/HardBounce").list();
      assertEquals(1, hard.length);
      assertEquals(0, new File(m_home, "bounces/Other").list().length);
    } finally {
      manager.panel.stopModelThread();
      manager.setVisible(false);
    }
  }

  private static JTree find(java.awt.Container c) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof JTree)
        return (JTree) k;
      if (k instanceof java.awt.Container) {
        JTree t = find((java.awt.Container) k);
        if (t != null)
          return t;
      }
    }
    return null;
  }
}
