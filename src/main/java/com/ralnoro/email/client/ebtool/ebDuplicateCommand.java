/*
 * Copies a broadcast chosen on the command line into a target group, either on the same server or
 * on a second server reached with its own credentials, and then lists that target group. doCommand
 * works out the source and target group paths: an explicit path wins, then a group moniker, then
 * the source broadcast's own group. It has the target server build an empty broadcast of the same
 * type, fills it through copyBroadcast, renames it and creates it. copyBroadcast reads content
 * streams from the source server. Errors go through ebTool.postError, and any second connection
 * this method opened is closed on both the success and failure paths.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspBroadcast;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class ebDuplicateCommand implements ebCommandInterface {

    /**
     * Static method to execute the duplicate command
     */
    public static void doCommand( BulkEmailServer server,
            Properties cmdLineArguments,
            boolean debug,
            PrintWriter out ) throws Exception {
        // Declared outside the try so the catch block can still close a second connection that was
        // opened before the failure.
        BulkEmailServer server2 = null;
        try {


            //look for servers
            String host2 = cmdLineArguments.getProperty("server2",null);
            String user2 = cmdLineArguments.getProperty("user2",null);
            String pass2 = cmdLineArguments.getProperty("password2",null);

            String name = cmdLineArguments.getProperty("newname",null);




            String ingroup = cmdLineArguments.getProperty("path",null);
            String outgroup = cmdLineArguments.getProperty("outpath",null);

            String outgid = cmdLineArguments.getProperty("outgid",null);
            String ingid = cmdLineArguments.getProperty("ingid",null);

            // An explicit path takes precedence, so the moniker is looked up only when path is
            // absent; for example, with no path and ingid=G1, the input path becomes the group
            // path of moniker G1.
            if ( ingroup==null && ingid!=null ) {
                BulkEmailBroadcastGroup g = server.getGroupByMoniker(ingid);
                ingroup = g.getGroupPath();
            }

            if ( outgroup==null && outgid!=null ) {
                BulkEmailBroadcastGroup g = server.getGroupByMoniker(outgid);
                outgroup = g.getGroupPath();
            }

            BulkEmailBroadcast broadcast = null;

            // The broadcast selected by the same arguments is the source of the copy.
            broadcast = ebTool.resolveBroadcast( server, cmdLineArguments, out );

            // For example, a source named "Weekly" gives a copy named "Copy of Weekly".
            if ( name == null )
                name = "Copy of " + broadcast.getName();

            // With neither path nor ingid, the source broadcast's own group is used, and the
            // target then falls back to it too, so by default the copy lands beside the original.
            if(ingroup == null)
                ingroup = broadcast.getGroupPath();

            if ( outgroup == null )
                outgroup = ingroup;

            // A new connection is made only when server2 is given; otherwise server2 is the
            // caller's connection, and the identity checks below rely on that to decide whether to
            // close it.
            if ( host2 != null ) {
                server2 = BulkEmailClientConnectionFactory.getServerConnection(host2,
                        user2,
                        pass2,
                        false);
            }
            else {
                server2 = server;
            }

            BulkEmailBroadcastGroup g1 = server.getBroadcastGroup( ingroup );
            BulkEmailBroadcastGroup g2 = null;

            // The target group is looked up on server2 because the new broadcast is created there,
            // while g1 comes from the source server.
            if ( outgroup != null )
                g2 = server2.getBroadcastGroup( outgroup );
            else {
                g2 = g1;
                outgroup = ingroup;
            }


            // The target server creates the empty broadcast from the source's type, so the
            // type-specific branches in copyBroadcast see a copy of the same kind; the source
            // server is passed because the content streams live where the original does.
            BulkEmailBroadcast nb = server2.newEmailBroadcast(broadcast.getType());
            copyBroadcast(broadcast,nb,server);
            // Must come after copyBroadcast, which first copies the original's name onto the copy.
            nb.setName(name);

            server2.createEmailBroadcast(g2, nb);

            // Overwrites "path" in the caller's Properties so the listing shows the target group;
            // the change stays visible to the caller afterwards.
            cmdLineArguments.setProperty("path",outgroup);
            ebListCommand.doCommand(server2, cmdLineArguments, debug, out);

            // Only a connection opened here is closed; the caller's server connection stays open.
            if ( server2 != server )
                server2.close();

        } catch ( Exception e ) {
            if ( cmdLineArguments.containsKey("xml") )
                out.println("<error>");

            if ( debug )
                e.printStackTrace( out );
            ebTool.postError( out, e.getMessage() );

            if ( cmdLineArguments.containsKey("xml") )
                out.println("</error>");

            // This follows the same rule as the success path, and a failure to close is ignored so
            // the error already printed is the one the user sees.
            if ( server2 != null && server2 != server ) {
                try {
                    server2.close();
                } catch ( Exception ce ) {
                    // the original error has already been reported
                }
            }
        }

    }



    /**
     * Static method to print help for the duplicate command
     */
    public static void doCommandHelp( PrintWriter out ) {
        // The help text is the DuplicateUsage.txt entry of ebTool's property bundle.
        out.println();
        java.util.Properties props = ebTool.getProperties();
        out.println( props.getProperty("DuplicateUsage.txt" ) );
    }

    /**
     * Copies the common fields first, then every property, then the type-specific fields. Each
     * non-blank content part is re-read from emailServer as a stream by its part name and attached
     * with its encoding.
     */
    private static void copyBroadcast( BulkEmailBroadcast broadcast, BulkEmailBroadcast copy,
            BulkEmailServer emailServer ) throws Exception {
        copy.setName( broadcast.getName() );
        copy.setAddrVar( broadcast.getAddrVar() );
        copy.setAppId( broadcast.getAppId() );
        copy.setBroadcastVariables( broadcast.getBroadcastVariables() );
        copy.setDesc( broadcast.getDesc() );
        copy.setFrom( broadcast.getFrom() );
        copy.setMailFrom( broadcast.getMailFrom() );
        copy.setProvider( broadcast.getProvider() );
        copy.setReplyTo( broadcast.getReplyTo() );
        copy.setSubject( broadcast.getSubject() );

        // The BlankDuplicatedTable setting is read from the source server; when true, the copy
        // starts with an empty table name instead of the original's.
        if ( ServerProperties.getBooleanDirect( emailServer, "BlankDuplicatedTable" ) )
            copy.setTable( "" );
        else
            copy.setTable( broadcast.getTable() );

        copy.setAolSource( broadcast.getAolSource() );
        copy.setAolSourceEncoding( broadcast.getAolSourceEncoding() );

        copy.setTextSource( broadcast.getTextSource() );
        copy.setTextSourceEncoding( broadcast.getTextSourceEncoding() );

        copy.setHtmlSource( broadcast.getHtmlSource() );
        copy.setHtmlSourceEncoding( broadcast.getHtmlSourceEncoding() );

        copy.setTrackedLinks( broadcast.getTrackedLinks() );
        copy.setTrackedVariables( broadcast.getTrackedVariables() );
        copy.setTrackedTextLinks( broadcast.getTrackedTextLinks() );
        copy.setTrackedHtmlLinks( broadcast.getTrackedHtmlLinks() );
        copy.setTrackedAolLinks( broadcast.getTrackedAolLinks() );
        copy.setAppId( broadcast.getAppId() );

        // Each key of the original's properties is copied using getProperty with an empty default.
        Enumeration e = broadcast.getProperties().keys();
        while ( e.hasMoreElements() ) {
            String key = e.nextElement().toString();
            String v = broadcast.getProperty(key, "");
            copy.setProperty(key, v);
        }

        // The cast of the source relies on it being the same type as the copy, which holds when
        // the copy was made from broadcast.getType().
        if ( copy instanceof MultiChannelBroadcast ) {

            MultiChannelBroadcast mccopy = (MultiChannelBroadcast)copy;
            MultiChannelBroadcast mc = (MultiChannelBroadcast)broadcast;

            mccopy.setTrackedMobileLinks( mc.getTrackedMobileLinks() );

            mccopy.setMobileSource( mc.getMobileSource() );
            mccopy.setMobileSourceEncoding( mc.getMobileSourceEncoding() );

            // A null or whitespace-only part name means there is no mobile part to copy; otherwise
            // the mobile encoding is set on both the copy and the fetched stream.
            if ( mc.getMobilePart() != null &&
                    mc.getMobilePart().trim().length() != 0 ) {

                mccopy.setMobileEncoding( mc.getMobileEncoding() );

                BulkEmailServerRemoteStream r = emailServer.getServerStream( mc.getMobilePart() );
                r.setEncoding( mc.getMobileEncoding() );
                mccopy.setMobileStream( r );
            }
        }

        // The HTML, text and AOL parts follow the same blank check, fetching a stream only for a
        // non-blank part name.
        if ( broadcast.getHtmlPart() != null && broadcast.getHtmlPart().trim().length() != 0 ) {
            copy.setHtmlEncoding( broadcast.getHtmlEncoding() );
            copy.setHtmlStream( emailServer.getServerStream( broadcast.getHtmlPart() ) );
        }

        if ( broadcast.getTextPart() != null && broadcast.getTextPart().trim().length() != 0 ) {
            copy.setTextEncoding( broadcast.getTextEncoding() );
            copy.setTextStream( emailServer.getServerStream( broadcast.getTextPart() ) );
        }

        if ( broadcast.getAolPart() != null && broadcast.getAolPart().trim().length() != 0 ) {
            copy.setAolEncoding( broadcast.getAolEncoding() );
            copy.setAolStream( emailServer.getServerStream( broadcast.getAolPart() ) );
        }

        // broadcast types 4 and 6 carry a response table
        if ( copy.getType()==BulkEmailConstants.DYNAMIC ||
                copy.getType()==BulkEmailConstants.SMS ) {
            BulkEmailDynamicBroadcast dbcopy = (BulkEmailDynamicBroadcast)copy;
            BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
            dbcopy.setResponseTable( db.getResponseTable() );
        }

        // The SMS gateway and the ASP type name are copied only for copies of those subclasses.
        if ( copy instanceof BulkEmailSMSBroadcast ) {
            BulkEmailSMSBroadcast sbcopy = (BulkEmailSMSBroadcast)copy;
            BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast)broadcast;
            sbcopy.setSMSGateway( sb.getSMSGateway() );
        }


        if ( copy instanceof AspBroadcast ) {
            AspBroadcast apcopy = (AspBroadcast)copy;
            AspBroadcast sb = (AspBroadcast)broadcast;
            apcopy.setAspTypeName( sb.getAspTypeName() );
        }




    }
}
