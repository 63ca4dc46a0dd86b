package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/** Opt-out: provider and table from optoutconnection.properties; remove an address. */
public class OptOutJobsTest {

  private static int rows(Connection c, String table, String address) throws Exception {
    PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE ADDRESS = ?");
    p.setString(1, address);
    ResultSet r = p.executeQuery();
    r.next();
    return r.getInt(1);
  }

  @Test
  public void providerTableAndRemoveAnAddress() throws Exception {
    BulkEmailServer server = TestServer.login("optout", "");
    BulkEmailDataProvider p = server.getOptOutProvider();
    assertEquals("org.h2.Driver", p.getDriver());
    assertEquals(SendJobsTest.URI, p.getURI());
    assertEquals("OPTOUTS", server.getOptOutTable());
    assertEquals(SendJobsTest.URI, server.getResponseProvider().getURI());

    String address = SendJobsTest.address("remove-me");
    try (Connection c = DriverManager.getConnection(p.getURI(), p.getUserID(), p.getPassword())) {
      c.createStatement().execute("CREATE TABLE IF NOT EXISTS OPTOUTS (ADDRESS VARCHAR(200))");
      PreparedStatement ins = c.prepareStatement("INSERT INTO OPTOUTS (ADDRESS) VALUES (?)");
      ins.setString(1, address.toUpperCase());
      ins.executeUpdate();
      ins.setString(1, SendJobsTest.address("keep-me").toUpperCase());
      ins.executeUpdate();
      // the address as the recipient typed it: the table holds it upper-cased
      assertEquals("OPTOUTS", server.removeFromOptOutTable(address));
      assertEquals(0, rows(c, "OPTOUTS", address.toUpperCase()));
      assertEquals(1, rows(c, "OPTOUTS", SendJobsTest.address("keep-me").toUpperCase()));
    }
  }
}
