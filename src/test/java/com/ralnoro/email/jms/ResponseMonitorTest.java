package com.ralnoro.email.jms;

import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;

import java.awt.GraphicsEnvironment;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMS queue and topic monitors against the ActiveMQ broker on localhost: the window connects as
 * its Connect button does, a response record is posted through the product's own response channel,
 * and the record's event and properties show in the monitor's log. Needs a display.
 */
public class ResponseMonitorTest {

  private static final String CONTEXT = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
  private static final String URI = "tcp://localhost:61616";
  /** The monitors' JVM trusts the record classes: surefire sets org.apache.activemq.SERIALIZABLE_PACKAGES. */
  private static final String MONITOR_URI = URI;

  @BeforeClass
  public static void needsDisplay() {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
  }

  private static BulkEmailResponseRecord record(String name, boolean topic) {
    BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
    r.setJndiContext(CONTEXT);
    r.setJMSUri(URI);
    r.setJMSFactory("ConnectionFactory");
    if (topic)
      r.setJMSTopic("dynamicTopics/" + name);
    else
      r.setJMSQueue("dynamicQueues/" + name);
    r.setEvent("click");
    Properties p = new Properties();
    p.setProperty("recipient", name + "@localhost");
    r.setProperties(p);
    return r;
  }

  private static void connect(QueueMonitor m) throws Exception {
    SwingUtilities.invokeAndWait(() -> m.m_connect_button.doClick());
    long end = System.currentTimeMillis() + 15000;
    while (!m.m_disconnect_button.isEnabled() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertTrue("monitor connected", m.m_disconnect_button.isEnabled());
  }

  private static void post(QueueMonitor m, BulkEmailResponseChannel channel, BulkEmailResponseRecord r, String name) throws Exception {
    try {
      connect(m);
      channel.postResponseRecord(r);
      channel.flush();
      long end = System.currentTimeMillis() + 15000;
      while (!m.m_log.getText().contains(name + "@localhost") && System.currentTimeMillis() < end)
        Thread.sleep(50);
      String log = m.m_log.getText();
      assertTrue(log, log.contains("CLICK") && log.contains("recipient=" + name + "@localhost"));
    } finally {
      channel.close();
      SwingUtilities.invokeAndWait(() -> {
        if (m.m_disconnect_button.isEnabled())
          m.m_disconnect_button.doClick();
        m.dispose();
      });
    }
  }

  @Test
  public void queueMonitorShowsPostedRecord() throws Exception {
    String name = "dt2q" + System.currentTimeMillis();
    QueueMonitor[] m = new QueueMonitor[1];
    SwingUtilities.invokeAndWait(() -> {
      m[0] = new QueueMonitor();
      m[0].setContext(CONTEXT);
      m[0].setUri(MONITOR_URI);
      m[0].setFactory("ConnectionFactory");
      m[0].setQueue("dynamicQueues/" + name);
      m[0].setVisible(true);
    });
    post(m[0], new QueueResponseChannel(false), record(name, false), name);
  }

  @Test
  public void topicMonitorShowsPublishedRecord() throws Exception {
    String name = "dt2t" + System.currentTimeMillis();
    TopicMonitor[] m = new TopicMonitor[1];
    SwingUtilities.invokeAndWait(() -> {
      m[0] = new TopicMonitor();
      m[0].setContext(CONTEXT);
      m[0].setUri(MONITOR_URI);
      m[0].setFactory("ConnectionFactory");
      m[0].setTopic("dynamicTopics/" + name);
      m[0].setVisible(true);
    });
    post(m[0], new TopicResponseChannel(false), record(name, true), name);
  }

  @Test
  public void queueChannelSendsEachRecordToItsOwnQueue() throws Exception {
    String name = "dt2r" + System.currentTimeMillis();
    QueueMonitor[] m = new QueueMonitor[1];
    SwingUtilities.invokeAndWait(() -> {
      m[0] = new QueueMonitor();
      m[0].setContext(CONTEXT);
      m[0].setUri(MONITOR_URI);
      m[0].setFactory("ConnectionFactory");
      m[0].setQueue("dynamicQueues/" + name);
      m[0].setVisible(true);
    });
    QueueResponseChannel channel = new QueueResponseChannel(false);
    channel.postResponseRecord(record(name + "x", false));
    post(m[0], channel, record(name, false), name);
  }

  @Test
  public void topicChannelPublishesEachRecordToItsOwnTopic() throws Exception {
    String name = "dt2s" + System.currentTimeMillis();
    TopicMonitor[] m = new TopicMonitor[1];
    SwingUtilities.invokeAndWait(() -> {
      m[0] = new TopicMonitor();
      m[0].setContext(CONTEXT);
      m[0].setUri(MONITOR_URI);
      m[0].setFactory("ConnectionFactory");
      m[0].setTopic("dynamicTopics/" + name);
      m[0].setVisible(true);
    });
    TopicResponseChannel channel = new TopicResponseChannel(false);
    channel.postResponseRecord(record(name + "x", true));
    post(m[0], channel, record(name, true), name);
  }
}
