package com.ralnoro.email.bouncemgr;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.answer;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.asking;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.field;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.find;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.onEdt;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.onEdtGet;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.poll;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ralnoro.email.bouncemgr.category.CategoryImpl;
import com.ralnoro.email.bouncemgr.category.CategoryProperties;
import com.ralnoro.email.bouncemgr.category.ForwardingTab;
import com.ralnoro.email.bouncemgr.category.GeneralTab;
import com.ralnoro.email.bouncemgr.category.PropertiesTabber;
import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.client.monitor.MonitorTestSupport.Home;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ProgressDialog;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.Rule;
import org.junit.Test;

/**
 * The bounce manager in stand-alone mode (its main): it reads the mailbox settings and rules of
 * the home, tests the mailbox (GreenMail POP3 on localhost), and Refresh sorts the returned mail
 * into the rules' categories.
 */
public class BulkEmailBounceManagerTest {

  @Rule
  public Home m_home = new Home();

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
      JTree tree = find(manager.panel, JTree.class);
      TreeNode root = (TreeNode) tree.getModel().getRoot();
      List<String> cats = new ArrayList<String>();
      for (int i = 0; i < root.getChildCount(); i++)
        cats.add(root.getChildAt(i).toString());
      assertEquals(3, cats.size());

      manager.processEmails(new ProgressDialog(manager, "test"));
      String[] hard = new File(m_home.dir, "bounces/HardBounce").list();
      assertEquals(1, hard.length);
      assertEquals(0, new File(m_home.dir, "bounces/Other").list().length);
    } finally {
      manager.panel.stopModelThread();
      manager.setVisible(false);
    }
  }

  @Test
  public void aMessageFileStillBeingWrittenIsNotDeletedWhenTheCategoryIsListed() throws Exception {
    ReplyMgrConfigImpl config = new ReplyMgrConfigImpl();
    // the filter creates the message file first and writes the message into it afterwards
    File f = File.createTempFile("bounce_", ".m", new File(m_home.dir, "bounces/Other"));
    assertEquals(0, config.getCategory("Other").getBouncedMessages().size());
    assertTrue(f.exists());
  }

  @Test
  public void aNonNumericThresholdIsReportedAndNothingIsSaved() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    ReplyMgrConfigImpl config = new ReplyMgrConfigImpl();
    PropertiesTabber tabber = new PropertiesTabber(new NodeInfo(config, config.getCategory("Other")), null);
    JTextField threshold = field(find(tabber, GeneralTab.class), "m_auto_value");
    onEdt(() -> threshold.setText("ten"));
    Boolean[] saved = new Boolean[1];
    SwingUtilities.invokeLater(() -> saved[0] = tabber.doOK());
    answer("OK", null);
    poll(() -> saved[0] != null, "doOK");
    assertEquals(Boolean.FALSE, saved[0]);
  }

  @Test
  public void aCategoryChangeThatCannotBeWrittenBackIsReported() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    CategoryImpl lost = new CategoryImpl("Other") {
      public void setForwardList(Vector list) throws RemoteException {
        throw new RemoteException("connection refused");
      }
    };
    lost.getForwardList().add("postmaster@localhost");
    ForwardingTab tab = new ForwardingTab(lost, new ReplyMgrConfigImpl());
    onEdt(() -> ((JList) field(tab, "forward_table")).setSelectedIndex(0));
    onEdt(() -> ((JButton) field(tab, "deleteButton")).doClick());
    SwingUtilities.invokeLater(() -> tab.doOK());
    assertTrue(texts(asking("OK", null)).contains("connection refused"));
    answer("OK", null);
    CategoryImpl renamed = new CategoryImpl("Other") {
      public void setDescription(String d) throws RemoteException {
        throw new RemoteException("connection refused");
      }
    };
    GeneralTab general = new GeneralTab(new NodeInfo(new ReplyMgrConfigImpl(), renamed), null);
    onEdt(() -> ((JTextField) field(general, "m_descValue")).setText("changed"));
    SwingUtilities.invokeLater(() -> general.doOK());
    assertTrue(texts(asking("OK", null)).contains("connection refused"));
    answer("OK", null);
    // OK in the category's dialog when the config cannot be written: the error shows, the dialog stays
    ReplyMgrConfigImpl config = new ReplyMgrConfigImpl();
    File xml = new File(m_home.dir, "config/replymgr.xml");
    assertTrue(xml.delete() && xml.mkdir());
    boolean[] refreshed = new boolean[1];
    CategoryProperties dlg = onEdtGet(() -> new CategoryProperties((JFrame) null, new NodeInfo(config, config.getCategory("Other")), new NewCategoryParentInterface() {
      public void newCategoryRefresh(NodeInfo info) { refreshed[0] = true; }
      public BulkEmailServer getServer() { return null; }
    }));
    JFrame keep = new JFrame(); // a showing frame, so that closing the dialog does not end the JVM
    onEdt(() -> { keep.setVisible(true); dlg.setVisible(true); });
    try {
      SwingUtilities.invokeLater(() -> ((JButton) field(dlg, "okBtn")).doClick());
      assertTrue(texts(asking("OK", dlg)).contains("replymgr.xml"));
      answer("OK", dlg);
      assertTrue(onEdtGet(() -> dlg.isShowing()) && !refreshed[0]);
    } finally {
      onEdt(() -> { dlg.dispose(); keep.dispose(); });
    }
  }
}
