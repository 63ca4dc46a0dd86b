package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;

import java.rmi.RemoteException;

import org.junit.Test;

/** Scheduling: the cron schedule manager adds, lists and removes a scheduled broadcast (needs the crontab command). */
public class ScheduleJobsTest {

  private static ScheduledBroadcast find(ScheduleManager mgr, String id) throws Exception {
    for (Object o : mgr.getScheduledBroadcasts())
      if (id.equals(((ScheduledBroadcast) o).getId()))
        return (ScheduledBroadcast) o;
    return null;
  }

  @Test
  public void aScheduledBroadcastIsAddedListedAndRemoved() throws Exception {
    BulkEmailServer server = TestServer.login("schedule-add", "");
    ScheduleManager mgr = server.getScheduleManager();
    assertEquals("crontab", mgr.getProperties().getProperty("CronTabCommand"));
    ScheduledBroadcast sb = mgr.newScheduledBroadcast();
    assertEquals("schedule-add", sb.getUser());
    sb.setServer("localhost:" + TestServer.start());
    sb.setMoniker("Broadcast_schedjobs");
    sb.setTable("SCHEDJOBS_TO");
    sb.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", Jobs2Support.H2, "sa", ""));
    sb.setDescription("ScheduleJobs once-only");
    sb.setStartTime(System.currentTimeMillis() + 3L * 24 * 3600 * 1000);
    sb.setType(0);
    mgr.addScheduledBroadcast(sb);
    try {
      ScheduledBroadcast listed = find(mgr, sb.getId());
      assertEquals("Broadcast_schedjobs", listed.getMoniker());
      assertEquals("SCHEDJOBS_TO", listed.getTable());
      assertEquals("ScheduleJobs once-only", listed.getDescription());
      assertEquals(sb.getStartTime(), listed.getStartTime());
      assertEquals(Jobs2Support.H2, listed.getProvider().getURI());
    } finally {
      mgr.removeScheduledBroadcast(sb);
    }
    assertEquals(null, find(mgr, sb.getId()));

    sb.setType(1);
    try {
      mgr.addScheduledBroadcast(sb);
      fail("cron took a repeating schedule");
    } catch (RemoteException e) {
      assertEquals(null, find(mgr, sb.getId()));
    }
  }

  @Test
  public void listedSettingsKeepTheirDashesAndPercentSigns() throws Exception {
    BulkEmailServer server = TestServer.login("schedule-dash", "");
    ScheduleManager mgr = server.getScheduleManager();
    ScheduledBroadcast sb = mgr.newScheduledBroadcast();
    sb.setServer("localhost:" + TestServer.start());
    sb.setMoniker("Broadcast_scheddash");
    sb.setTable("SCHEDDASH_TO");
    sb.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", "jdbc:h2:tcp://localhost:9092/./bulk-email", "sa", ""));
    sb.setSubject("Don't miss - 20% off");
    sb.setDescription("ScheduleJobs dashes");
    sb.setStartTime(System.currentTimeMillis() + 3L * 24 * 3600 * 1000);
    sb.setType(0);
    mgr.addScheduledBroadcast(sb);
    try {
      ScheduledBroadcast listed = find(mgr, sb.getId());
      assertEquals("jdbc:h2:tcp://localhost:9092/./bulk-email", listed.getProvider().getURI());
      assertEquals("Don't miss - 20% off", listed.getSubject());
      String crontab = new String(new ProcessBuilder("crontab", "-l").start().getInputStream().readAllBytes(), "UTF-8");
      String line = crontab.lines().filter(l -> l.contains(sb.getId())).findFirst().get();
      // cron ends the command at a % that no backslash escapes
      assertFalse(line, line.matches(".*[^\\\\]%.*"));
    } finally {
      mgr.removeScheduledBroadcast(sb);
    }
  }
}
