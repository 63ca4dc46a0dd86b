package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.monitor.MonitorTestSupport;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.asp.AspParameterImpl;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.history.HistoryRecord;

import java.net.Authenticator;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;

import org.junit.Test;

import stubs.gateway.Air2WebGateway;
import stubs.gateway.ClickatellGateway;
import stubs.gateway.GatewayRequest;

/** ASP/SMS/WAP provider sends: a provider whose URL points at the gateway stand-in, a send, the decoder. */
public class AspJobsTest {

  @Test
  public void anAspBroadcastIsSentThroughTheProviderAndItsAnswerDecoded() throws Exception {
    int port = TestServer.freePort();
    new Air2WebGateway().start(port);
    BulkEmailServer server = TestServer.login("asp-jobs", "");

    AspProviderManager mgr = server.getAspProviderManager();
    AspProvider provider = mgr.newAspProvider();
    provider.setName("AspJobs gateway");
    provider.setUrl("http://localhost:" + port + "/send");
    provider.setDecoderClass("Air2WebDecoder");
    AspParameterImpl to = new AspParameterImpl();
    to.setName("to");
    to.setIsAddressVar(true);
    AspParameterImpl body = new AspParameterImpl();
    body.setName("body");
    Vector parms = new Vector();
    parms.add(to);
    parms.add(body);
    provider.setParms(parms);
    assertTrue(mgr.addAspProvider(provider));
    assertFalse("a second provider of the same name was accepted", mgr.addAspProvider(provider));
    assertEquals("Air2WebDecoder", mgr.getAspProviderDecoder("AspJobs gateway"));

    Jobs2Support.recipients("ASPJOBS_TO", "5550001");
    BulkEmailBroadcastGroup group = server.createGroup(null, "AspJobs");
    AspBroadcast b = (AspBroadcast) server.newEmailBroadcast(8);
    b.setName("AspJobs send");
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", Jobs2Support.H2, "sa", ""));
    b.setTable("ASPJOBS_TO");
    b.setAddrVar("EMAIL");
    b.setAspTypeName("AspJobs gateway");
    b.setUrl(mgr.getAspProvider("AspJobs gateway").getUrl());
    // the request parameters as the broadcast wizard writes them, the address one from asp_to
    b.setTextStream(Jobs2Support.stream("<xsl:variable name=\"asp_to\"><xsl:choose>"
        + "<xsl:when test=\"$asp_preview=''\"><xsl:value-of select=\"EMAIL\"/></xsl:when>"
        + "<xsl:otherwise><xsl:value-of select=\"$asp_preview\"/></xsl:otherwise></xsl:choose></xsl:variable>\n"
        + "!EM_ASP_AUTHENTICATION! 2\nusername:aspuser\npassword:asppass\n"
        + "to:<xsl:value-of select='$asp_to'/>\nbody:Hello from the ASP test\n"));
    String id = server.createEmailBroadcast(group, b);

    HistoryRecord record = Jobs2Support.send(server, id);
    assertEquals("1", record.getNumberSent());
    String audit = Jobs2Support.text(server.getBroadcastAuditStream(id));
    assertTrue(audit, audit.contains(",sent,5550001,") && audit.contains("<code>100</code>"));
    assertNull("the provider's login answers another host",
        Authenticator.requestPasswordAuthentication("elsewhere", null, 80, "http", "", "basic"));
    String answer = audit.substring(audit.indexOf("<response>"), audit.indexOf("</response>") + 11);
    assertEquals("100 - Successful", server.decodeAspResponse(answer, id));
    assertEquals("998 Invalid request", server.decodeAspResponse("<response><code>998</code></response>", id));
  }

  /** An SMS broadcast in a new group to the numbers of an H2 table's EMAIL column through the gateway; returns its moniker. */
  private static String smsBroadcast(BulkEmailServer server, String name, String table, String gateway, String text) throws Exception {
    BulkEmailSMSBroadcast b = (BulkEmailSMSBroadcast) server.newEmailBroadcast(6);
    b.setName(name);
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", Jobs2Support.H2, "sa", ""));
    b.setTable(table);
    b.setAddrVar("EMAIL");
    b.setPhoneNumberVariable("EMAIL");
    b.setSMSGateway(gateway);
    b.setSubject(name);
    b.setFrom("bulkemail@localhost");
    b.setTextStream(Jobs2Support.stream(text));
    return server.createEmailBroadcast(server.createGroup(null, name), b);
  }

  @Test
  public void anSmsBroadcastIsPostedToItsGateway() throws Exception {
    int port = TestServer.freePort();
    new ClickatellGateway().start(port);
    BulkEmailServer server = TestServer.login("sms-jobs", "");
    Jobs2Support.recipients("SMSJOBS_TO", "5557777");
    String id = smsBroadcast(server, "SmsJobs send", "SMSJOBS_TO", "http://localhost:" + port + "/http/sendmsg",
        "user:smsjobs\npassword:secret\napi_id:1\nto:<xsl:value-of select='EMAIL'/>\ntext:Hello from the SMS test\n");

    assertEquals("1", Jobs2Support.send(server, id).getNumberSent());
    String audit = Jobs2Support.text(server.getBroadcastAuditStream(id));
    assertTrue(audit, audit.contains(",sent,5557777,,ID: "));
  }

  @Test
  public void anSmsBroadcastInNullSendModePostsNothing() throws Exception {
    int port = TestServer.freePort();
    new ClickatellGateway().start(port);
    BulkEmailServer server = TestServer.login("sms-null", "");
    Jobs2Support.recipients("SMSNULL_TO", "5557778");
    BulkEmailBroadcast b = server.getBroadcast(smsBroadcast(server, "SmsNull send", "SMSNULL_TO",
        "http://localhost:" + port + "/http/sendmsg", "user:smsnull\npassword:secret\napi_id:1\nto:<xsl:value-of select='EMAIL'/>\ntext:Hi\n"));
    b.setSendModeOverride(2); // build each item, send none
    server.executeEmailBroadcast(b);
    assertEquals("0", Jobs2Support.firstRecord(server, b.getMoniker()).getNumberSent());
  }

  @Test
  public void anSmsBroadcastThroughAMailGatewayIsMailedToTheNumberThere() throws Exception {
    BulkEmailServer server = TestServer.login("sms-mail", "");
    String number = "555" + System.currentTimeMillis() % 10000000;
    Jobs2Support.recipients("SMSMAIL_TO", number.substring(0, 3) + "-" + number.substring(3));
    // the shipped gateway (config/gateways.xml)
    String id = smsBroadcast(server, "SmsMail send", "SMSMAIL_TO", "localhost", "Hello from the SMS mail test");

    assertEquals("1", Jobs2Support.send(server, id).getNumberSent());
    List<Message> mail = MonitorTestSupport.mailbox(number + "@localhost", 1);
    assertEquals(1, mail.size());
    assertEquals("Hello from the SMS mail test", mail.get(0).getContent().toString().trim());
  }

  /** A new gateway provider of the name posting to the url, its one parameter "to" the address. */
  public static AspProvider gateway(AspProviderManager mgr, String name, String url) throws Exception {
    AspProvider provider = mgr.newAspProvider();
    provider.setName(name);
    provider.setUrl(url);
    AspParameterImpl to = new AspParameterImpl();
    to.setName("to");
    to.setIsAddressVar(true);
    Vector parms = new Vector();
    parms.add(to);
    provider.setParms(parms);
    return provider;
  }

  @Test
  public void aWapPushCarriesTheMobilePageOfTheBroadcast() throws Exception {
    int port = TestServer.freePort();
    Air2WebGateway gateway = new Air2WebGateway();
    gateway.start(port);
    BulkEmailServer server = TestServer.login("wap-jobs", "");
    AspProviderManager mgr = server.getAspProviderManager();
    AspProvider provider = gateway(mgr, "WapJobs gateway", "http://localhost:" + port + "/wap_push");
    mgr.addAspProvider(provider);

    Jobs2Support.recipients("WAPJOBS_TO", "5550009");
    BulkEmailBroadcastGroup group = server.createGroup(null, "WapJobs");
    AspBroadcast driver = (AspBroadcast) server.newEmailBroadcast(8);
    driver.setName("WapJobs driver");
    driver.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", Jobs2Support.H2, "sa", ""));
    driver.setTable("WAPJOBS_TO");
    driver.setAddrVar("EMAIL");
    driver.setAspTypeName("WapJobs gateway");
    driver.setUrl(provider.getUrl());
    driver.setTextStream(Jobs2Support.stream("to:<xsl:value-of select='EMAIL'/>\nbody:<xsl:value-of select='$subject'/>\n"
        + "url:<xsl:value-of select='$asp_wapurl'/>\n"));
    AspBroadcast companion = (AspBroadcast) server.getBroadcast(server.createEmailBroadcast(group, driver));
    String page = Jobs2Support.staticBroadcast(server, "WapJobs page", "WAPJOBS_TO", "page text");
    BulkEmailBroadcast broadcast = server.getBroadcast(page);

    // as the execute wizard runs a broadcast to mobiles: through its WAP driver, pointed at its mobile page
    companion.setSubject("WapJobs news");
    companion.setWapUrl(broadcast.getWebUrl(server, 4));
    companion.setAppId(broadcast.getMoniker());
    server.executeEmailBroadcast(companion);
    for (long end = System.currentTimeMillis() + 20000; gateway.getReceived().isEmpty() && System.currentTimeMillis() < end; )
      Thread.sleep(100);
    assertEquals(1, gateway.getReceived().size());
    GatewayRequest r = gateway.getReceived().get(0);
    assertEquals("5550009", r.get("to"));
    assertEquals("WapJobs news", r.get("body"));
    assertTrue(r.get("url"), r.get("url").matches("http://.*/m\\?id=-?\\d+:" + page.substring(10) + ":4")); // -1 without the tracking tier
  }
}
