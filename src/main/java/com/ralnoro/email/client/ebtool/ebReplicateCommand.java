/*
 * Copies every broadcast of group ingroup into group outgroup, either on the same server or on a
 * second one reached with server2, user2 and password2. For each source broadcast the target
 * server makes a new broadcast of the same type, or of type 9 with -multi. copyBroadcast fills it,
 * and createEmailBroadcast files it in the target group. Message parts are read as streams from
 * the source server. Afterwards the target group is listed through ebListCommand, and a connection
 * opened here is closed in finally.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import com.ralnoro.email.rmi.BulkEmailConstants;

/**
 *
 * Replicate. Creates new broadcasts in group.
 *
 *
 */
public class ebReplicateCommand implements ebCommandInterface {

  public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
    throws Exception
    {
    BulkEmailServer server2=null;
    try
      {
      String host2=cmdLineArguments.getProperty("server2",null);
      String user2=cmdLineArguments.getProperty("user2",null);
      String pass2=cmdLineArguments.getProperty("password2",null);

      boolean hasMulti=cmdLineArguments.containsKey("multi");

      String ingroup=cmdLineArguments.getProperty("ingroup",null);
  
      String outgroup=cmdLineArguments.getProperty("outgroup",null);

      // Without server2 the target is the same connection, so copies land on the source server;
      // user2 and password2 are passed on even when null.
      if (host2!=null)
        server2=BulkEmailClientConnectionFactory.getServerConnection(host2,user2,pass2,false);
      else
        server2=server;

      // The input group is resolved on the source server and the output group on the target
      // server.
      BulkEmailBroadcastGroup g1=server.getBroadcastGroup(ingroup);
      BulkEmailBroadcastGroup g2=server2.getBroadcastGroup(outgroup);

      //Get all prototypes. Reproduce them.
      Vector members=server.getGroupMembers(g1);
      for (int i=0;i<members.size();i++)
        {
        Object o=members.get(i);
        // Members that are not broadcasts are skipped.
        if (o instanceof BulkEmailBroadcast)
          {
          BulkEmailBroadcast b=(BulkEmailBroadcast)o;

          //Type 9 is used for every copy when -multi is given
          int type=b.getType();
          if (hasMulti) type=9;

          // The target server creates the empty broadcast, so its class matches the requested type
          // there.
          BulkEmailBroadcast nb=server2.newEmailBroadcast(type);

          // The source server is passed because the part streams must be read from where the parts
          // are stored.
          copyBroadcast(b,nb,server);
          server2.createEmailBroadcast(g2,nb); 
          }
        }
      // Writing path into the shared argument map makes ebListCommand list the output group, and
      // it runs on server2 before finally can close it.
      cmdLineArguments.setProperty("path",outgroup);
      ebListCommand.doCommand(server2,cmdLineArguments,debug,out);
      }
    catch (Exception e)
      {
      if (cmdLineArguments.containsKey("xml"))
        out.println("<error>");

      if (debug)
        e.printStackTrace(out);

      ebTool.postError(out,e.getMessage());

      if (cmdLineArguments.containsKey("xml"))
        out.println("</error>");
      }
    finally
      {
      // Only a connection opened by this method is closed; closing the caller's server would break
      // the caller's later use.
      if (server2!=null && server2!=server)
        server2.close();
      }
    }
  
  
  public static void doCommandHelp(PrintWriter out)
    {
    out.println();

    Properties props=ebTool.getProperties();

    out.println(props.getProperty("ReplicateUsage.txt"));
    }

  /**
   * Copies fields, properties and message parts from broadcast onto copy, fetching part contents
   * from emailServer as streams. Properties are copied key by key through getProperty with an
   * empty default. Each subtype block casts broadcast to the same subtype as copy, so those fields
   * are copied only when copy has that subtype.
   */
  private static void copyBroadcast(BulkEmailBroadcast broadcast,BulkEmailBroadcast copy,BulkEmailServer emailServer)
    throws Exception
      {
      //Set broadcast props
      copy.setName(broadcast.getName());

      copy.setAddrVar(broadcast.getAddrVar());
      copy.setAppId(broadcast.getAppId());
      copy.setBroadcastVariables(broadcast.getBroadcastVariables());
      copy.setDesc(broadcast.getDesc());
      copy.setFrom(broadcast.getFrom());
      copy.setMailFrom(broadcast.getMailFrom());
      copy.setProvider(broadcast.getProvider());
      copy.setReplyTo(broadcast.getReplyTo());
      copy.setSubject(broadcast.getSubject());

      copy.setTable(broadcast.getTable());
      copy.setAolSource(broadcast.getAolSource());
      copy.setAolSourceEncoding(broadcast.getAolSourceEncoding());
      copy.setTextSource(broadcast.getTextSource());
      copy.setTextSourceEncoding(broadcast.getTextSourceEncoding());
      copy.setHtmlSource(broadcast.getHtmlSource());
      copy.setHtmlSourceEncoding(broadcast.getHtmlSourceEncoding());
      copy.setTrackedLinks(broadcast.getTrackedLinks());
      copy.setTrackedVariables(broadcast.getTrackedVariables());
      copy.setTrackedTextLinks(broadcast.getTrackedTextLinks());
      copy.setTrackedHtmlLinks(broadcast.getTrackedHtmlLinks());
      copy.setTrackedAolLinks(broadcast.getTrackedAolLinks());
      copy.setAppId(broadcast.getAppId());

      //Set broadcast properties
      java.util.Properties map=broadcast.getProperties();
      Enumeration e=map.keys();
      while (e.hasMoreElements())
        {
        String key=e.nextElement().toString();
        String v=broadcast.getProperty(key,"");
        copy.setProperty(key,v);
        }

      // A null or blank part name means the part is absent, so no encoding or stream is set for
      // it.
      if (broadcast.getHtmlPart()!=null && broadcast.getHtmlPart().trim().length()!=0)
        {
        copy.setHtmlEncoding(broadcast.getHtmlEncoding());
        copy.setHtmlStream(emailServer.getServerStream(broadcast.getHtmlPart()));
        }
      if (broadcast.getTextPart()!=null && broadcast.getTextPart().trim().length()!=0)
        {
        copy.setTextEncoding(broadcast.getTextEncoding());
        copy.setTextStream(emailServer.getServerStream(broadcast.getTextPart()));
        }
      if (broadcast.getAolPart()!=null && broadcast.getAolPart().trim().length()!=0)
        {
        copy.setAolEncoding(broadcast.getAolEncoding());
        copy.setAolStream(emailServer.getServerStream(broadcast.getAolPart()));
        }

      if (copy instanceof BulkEmailDynamicBroadcast)
        {
        BulkEmailDynamicBroadcast dbcopy=(BulkEmailDynamicBroadcast)copy;
        BulkEmailDynamicBroadcast db=(BulkEmailDynamicBroadcast)broadcast;

        dbcopy.setResponseTable(db.getResponseTable());
        }

      if (copy instanceof BulkEmailSMSBroadcast)
        {
        BulkEmailSMSBroadcast sbcopy=(BulkEmailSMSBroadcast)copy;
        BulkEmailSMSBroadcast sb=(BulkEmailSMSBroadcast)broadcast;

        sbcopy.setSMSGateway(sb.getSMSGateway());
        }

      if (copy instanceof AspBroadcast)
        {
        AspBroadcast apcopy=(AspBroadcast)copy;
        AspBroadcast sb=(AspBroadcast)broadcast;

        apcopy.setAspTypeName(sb.getAspTypeName());
        }

      // A dynamic source copied into a multichannel broadcast also gets WebEnabled set to true,
      // and its HTML part is reused as the mobile content with the HTML encoding, fetched through
      // its own getServerStream call.
      if (broadcast.getType()==BulkEmailConstants.DYNAMIC && copy.getType()==BulkEmailConstants.MULTICHANNEL)
        {
        MultiChannelBroadcast mc=(MultiChannelBroadcast)copy;

        mc.setProperty("WebEnabled","true");

        if (broadcast.getHtmlPart()!=null
          && broadcast.getHtmlPart().trim().length()!=0)
          {
          mc.setMobileEncoding(broadcast.getHtmlEncoding());
          mc.setMobileStream(emailServer.getServerStream(broadcast.getHtmlPart()));
          }
        }
      }
  }
