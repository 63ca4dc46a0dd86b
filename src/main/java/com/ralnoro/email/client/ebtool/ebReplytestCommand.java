/*
 * Simulates replies to every dynamic broadcast in one group and then makes the server process
 * bounces. For each broadcast, replyMatrix sends test messages through the preview mail session,
 * from addr to the broadcast's moniker at the reply domain. Subjects and bodies come from the
 * server's bounce configuration: one rule per category, repeated replies times. Progress goes to
 * System.out rather than out, and -exit closes the server and ends the JVM.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BounceClassificationRule;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.sun.mail.smtp.SMTPMessage;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

public class ebReplytestCommand implements ebCommandInterface {

    public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
        throws Exception
      {
      String domain=cmdLineArguments.getProperty("domain","replies.example");
      String addr=cmdLineArguments.getProperty("addr",null);

      if (domain==null)
        throw new Exception("Reply domain must be specified. (-domain)");
      if (addr==null)
        throw new Exception("Reply address must be specified. (-addr)");

      // replies sets how many copies are sent per category; an unparsable value keeps the count at
      // 1 after printing the stack trace.
      String pc=cmdLineArguments.getProperty("replies","1");
      int replies=1;
      try
        {
        replies=Integer.parseInt(pc);
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }

      Session session=BulkEmailUtils.getPreviewSession(server.getConfigObject());
      
      // Without -path a fixed test group path is used.
      String group=cmdLineArguments.getProperty("path","\\Common_Model_Testing\\Regress\\Base");
      BulkEmailBroadcastGroup g=server.getBroadcastGroup(group);
  
      Vector broadcasts=server.getGroupMembers(g); 

      BulkEmailUtils.getPreviewSession(server.getConfigObject());
      for (int i=0;i<broadcasts.size();i++)
        {
        Object o=broadcasts.get(i);
        // Only dynamic broadcasts receive replies, and other members are skipped.
        if (o instanceof BulkEmailDynamicBroadcast)
          {
          BulkEmailDynamicBroadcast db=(BulkEmailDynamicBroadcast)o;

          System.out.println("NOTE: Simulating replies for \"" + db.getName() + "\" from " + addr);
          replyMatrix(server,session,addr,db.getMoniker()+"@"+domain,replies);
          }
        }

      //Process bounces. Called twice.
      server.processBounces(true);
      server.processBounces(true);

      System.out.println("NOTE: Test replies completed.");
      // With -exit the JVM ends here; otherwise the connection stays open for the caller.
      if (cmdLineArguments.containsKey("exit"))
        { 
        server.close();
        System.exit(0);
        }
  }

  public static void doCommandHelp(PrintWriter out)
    {
    out.println();
    }

  /**
   * Reuses one SMTPMessage whose sender and recipient are set once, and rewrites only its subject
   * and body before each send. The number of messages is nreplies times the number of categories
   * that have a rule with sender "*", e.g. 3 categories, 2 of them with such a rule, and nreplies
   * 2 give 4 messages.
   */
  private static void replyMatrix(BulkEmailServer iface,Session s,String from,String to,int nreplies)
    throws Exception
    {
    SMTPMessage m=new SMTPMessage(s);

    Address[] a=new Address[1];

    InternetAddress ia=new InternetAddress(from);
    a[0]=ia;
    m.setFrom(ia);

    ia=new InternetAddress(to);
    System.out.println("NOTE: To address is " + to);
    System.out.println("NOTE: From address is " + from);
    m.setRecipient(Message.RecipientType.TO,ia);

    BulkEmailBounceConfig bc=iface.getBounceConfigObject(); 

    Vector cats=bc.getCategoryList();
    for (int i=0;i<cats.size();i++)
      {
      BounceCategory cat=(BounceCategory) cats.get(i);
      Vector rules=cat.getBounceRuleList();
      boolean sent=false;

      //Send replies for the first rule of each category that matches any sender
      for (int j=0;j<rules.size() && !sent;j++)
        {
        BounceClassificationRule rule=(BounceClassificationRule) rules.get(j);

        // Only a sender of exactly "*", compared ignoring case, qualifies; rules with any other
        // sender are passed over.
        if (rule.getSender().equalsIgnoreCase("*"))
          {
          sent=true;
          for (int z=0;z<nreplies;z++)
            {
            m.setSubject(cat.getCategory()+" - "+rule.getSubjectMatch());
            // The body is the rule's body match followed by a newline and the sender address, so
            // each reply carries the text its rule looks for.
            m.setContent(rule.getBodyMatch()+"\n"+from, "text/plain");

            // Each call to Transport.send delivers the message on its own, using the session the
            // message was built with.
            Transport.send(m);
            }
          }
        }
      }
    }
  }
