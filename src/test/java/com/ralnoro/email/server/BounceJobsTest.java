package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.bouncemgr.ClassificationRuleImpl;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** Bounces: the bounce config read and written, and returned mail read from the mailbox, classified and recorded. */
public class BounceJobsTest {

  public static void mailToBounceBox(String from, String subject, String body) throws Exception {
    Properties p = new Properties();
    p.put("mail.smtp.host", "localhost");
    p.put("mail.smtp.port", "3025");
    MimeMessage m = new MimeMessage(Session.getInstance(p));
    m.setFrom(from);
    m.setRecipients(Message.RecipientType.TO, "bounce@localhost");
    m.setSubject(subject);
    m.setText(body);
    Transport.send(m);
  }

  /** TYPE and EMBEDDED of the bounce rows recorded for a subject. */
  private static List<String> recorded(String subject) throws Exception {
    List<String> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection(Jobs2Support.H2, "sa", "");
         PreparedStatement ps = c.prepareStatement("SELECT TYPE, EMBEDDED FROM BOUNCES WHERE SUBJECT = ?")) {
      ps.setString(1, subject);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          rows.add(rs.getString(1) + " " + rs.getString(2).trim());
      }
    }
    return rows;
  }

  private static List<String> categories(BulkEmailBounceConfig config) throws Exception {
    List<String> names = new ArrayList<>();
    for (Object o : config.getCategoryList())
      names.add(((BounceCategory) o).getCategory());
    return names;
  }

  @Test
  public void bounceConfigIsReadAndWritten() throws Exception {
    BulkEmailServer server = TestServer.login("bounce-config", "");
    BulkEmailBounceConfig config = server.getBounceConfigObject();
    assertEquals("localhost:3110 bounce pop3", config.getEmailServer() + ":" + config.getEmailPort() + " " + config.getEmailUser() + " " + config.getEmailProtocol());
    assertTrue(categories(config).toString(), categories(config).containsAll(java.util.Arrays.asList("HardBounce", "SoftBounce", "Other")));

    config.setJDBCTable("BOUNCEJOBS_TABLE");
    server.setBounceConfigObject(config);
    try {
      assertEquals("BOUNCEJOBS_TABLE", server.getBounceConfigObject().getJDBCTable());
      String xml = new String(Files.readAllBytes(new File(TestServer.home(), "config/replymgr.xml").toPath()), "UTF-8");
      assertTrue(xml, xml.contains("<table>BOUNCEJOBS_TABLE</table>") && xml.contains("<Category Type=\"HardBounce\">"));
    } finally {
      config.setJDBCTable("BOUNCES");
      server.setBounceConfigObject(config);
    }
  }

  @Test
  public void returnedMailIsClassifiedByTheRulesAndRecorded() throws Exception {
    BulkEmailServer server = TestServer.login("bounce-process", "");
    BulkEmailBounceConfig config = server.getBounceConfigObject();
    // a category of our own, first in the list, whose rule matches the subject
    BounceCategory away = config.addCategory("BounceJobsAway");
    config.getCategoryList().remove(away);
    config.getCategoryList().add(0, away);
    config.addRule(new ClassificationRuleImpl("BounceJobsAway", "90", "*", "BounceJobs away", "*", "1"));
    server.setBounceConfigObject(config);
    try {
      assertEquals("BounceJobsAway", categories(server.getBounceConfigObject()).get(0));
      String nonce = Long.toString(System.currentTimeMillis(), 36);
      mailToBounceBox("MAILER-DAEMON@localhost", "BounceJobs returned " + nonce,
          "This is the mail system.\n\n<bouncejobs-gone@localhost>: user unknown\n");
      mailToBounceBox("someone@localhost", "BounceJobs away " + nonce, "I am away this week.");
      // no subject: the subject rule of our category passes it by
      mailToBounceBox("MAILER-DAEMON@localhost", null,
          "This is the mail system.\n\n<nosubj-" + nonce + "@localhost>: user unknown\n");
      server.processBounces(true);

      assertEquals("[HardBounce BOUNCEJOBS-GONE@LOCALHOST]", recorded("BounceJobs returned " + nonce).toString());
      assertEquals(1, recorded("BounceJobs away " + nonce).size());
      assertTrue(recorded("BounceJobs away " + nonce).get(0).startsWith("BounceJobsAway"));
      assertTrue(recorded("").contains("HardBounce NOSUBJ-" + nonce.toUpperCase() + "@LOCALHOST"));
      assertTrue(new File(TestServer.home(), "bounces/HardBounce").list().length > 0);
      assertTrue(new File(TestServer.home(), "bounces/BounceJobsAway").list().length > 0);
    } finally {
      BulkEmailBounceConfig restore = server.getBounceConfigObject();
      restore.removeCategory(restore.getCategory("BounceJobsAway"));
      server.setBounceConfigObject(restore);
    }
  }

  @Test
  public void mailboxPasswordWithAnAmpersandIsReadBackAsWritten() throws Exception {
    BulkEmailServer server = TestServer.login("bounce-password", "");
    BulkEmailBounceConfig config = server.getBounceConfigObject();
    String saved = config.getEmailPassword();
    config.setEmailPassword("b&unce<1>");
    server.setBounceConfigObject(config);
    try {
      assertEquals("b&unce<1>", server.getBounceConfigObject().getEmailPassword());
    } finally {
      config.setEmailPassword(saved);
      server.setBounceConfigObject(config);
    }
  }
}
