/*
 * Runs administrative RSS actions against a bulk email server, driven by parsed command-line
 * properties. The single static entry point checks switch keys in a fixed order (add_feed,
 * remove_feed, regress, add_broadcast, add_item, remove_item, list_all, list, index_page) and runs
 * at most one matching action through remote server calls. Most item actions find the feed by
 * moniker first and fall back to a title lookup, then build an item with newRssFeedItem, fill it
 * in and store it with addRssFeedItem. Any exception from an action is caught at the end and
 * written to the output writer instead of propagating.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ebRssCommand implements ebCommandInterface
{
  /**
   * Only the first matching switch is run, so passing both add_feed and remove_feed adds and never
   * removes. If no switch matches, the method writes nothing and returns normally.
   */
  public static void doCommand( BulkEmailServer inServer, Properties inCmdLineArguments, boolean inDebug,
                                PrintWriter outOutput ) throws Exception
  {
    try
    {
			// Server-side properties supply the fallback response table base used when adding a
			// feed.
			Properties sprops = inServer.getServerProperties();

      // Grab the start and end times
      long stime = Long.parseLong( inCmdLineArguments.getProperty("stime", "-1") );
      // A value of -1 means no time was given, and the item start and end setters are then
      // skipped. A non-numeric value throws NumberFormatException, which the outer catch reports
      // as an error.
      long etime = Long.parseLong( inCmdLineArguments.getProperty("etime", "-1") );

      if( inCmdLineArguments.containsKey("add_feed") == true )
      {
        // Grab the name, description, and link
        String name = inCmdLineArguments.getProperty("feed_name", null);
        String link = inCmdLineArguments.getProperty("link", null);

        // The title is required because the feed is later found by name in remove_feed, list and
        // backup.
        if( name == null )
        {
          throw new Exception("New feed name must be specified");
        }

        String desc = inCmdLineArguments.getProperty("desc","New Feed Description");
        if( desc == null )
        {
          throw new Exception("New feed description must be specified");
        }

				String rtable   = inCmdLineArguments.getProperty("rtable",null);
				String rtablebase = inCmdLineArguments.getProperty("rtablebase",null);

				// An explicit rtable wins over rtablebase. With rtablebase "resp" and a clock
				// value of 1295, the suffix is Long.toString(1295, 36) = "zz", giving "resp_zz",
				// so each new feed gets its own table name.
				if( rtable == null && rtablebase != null )
				{
					rtable = rtablebase+"_"+Long.toString( System.currentTimeMillis(), 36 );
				}

				// Applies only if neither argument produced a table; the server's
				// ResponseTableBase is then used the same way.
				if( rtable == null && sprops.getProperty( "ResponseTableBase", null ) != null )
				{
					rtable = sprops.getProperty( "ResponseTableBase" )+"_"+Long.toString( System.currentTimeMillis(), 36 );
				}

        // The definition is filled in locally and only reaches the server through
        // addRssFeedDefinition at the end of this branch.
        RssFeedDefinition feed = inServer.newRssFeedDefinition();

        feed.setDesc( desc );
        feed.setTitle( name );
        if( link != null )
        {
          feed.setLink( link );
        }

				if( rtable != null )
				{
					feed.setResponseTable( rtable );
				}

        // Check to see if we should backup the feed
        if( inCmdLineArguments.containsKey("backup") == true )
        {
          // Backup renames an existing feed of the same name by appending the current millisecond
          // time to its title, so the new feed added next keeps the plain name.
          if( inServer.feedExists(name) == true )
          {
            RssFeedDefinition cfeed = inServer.getRssFeedByName(name);
            cfeed.setTitle( cfeed.getTitle() + " - " + System.currentTimeMillis() );
            inServer.updateRssFeedDefinition( cfeed );
          }
        }
        inServer.addRssFeedDefinition( feed );
      }
      else if( inCmdLineArguments.containsKey("remove_feed") == true )
      {
        String name = inCmdLineArguments.getProperty("feed_name", null);
        String moniker = inCmdLineArguments.getProperty("feed_moniker", null);

        if( name == null && moniker == null )
        {
          throw new Exception("A feed name or moniker must be specified.");
        }

        // With clean, the name becomes a case-insensitive substring match and every feed whose
        // title contains it is removed. For example, "news" matches "Daily News" and "NEWSLETTER".
        if( name != null && inCmdLineArguments.containsKey("clean") == true )
        {
          // The clean switch indicates that multiple feeds should be removed.  Feeds
          // whose title contains the name will be removed.
          name = name.toUpperCase();
          Vector v = inServer.getRssFeedDefinitions();
          for( int i = 0; i < v.size(); i++ )
          {
            RssFeedDefinition feed = (RssFeedDefinition)v.get(i);
            String tit = feed.getTitle().toUpperCase();
            if( tit.indexOf(name) != -1 )
            {
              inServer.removeRssFeedDefinition( feed );
            }
          }
        }
        else if( moniker != null )
        {
          // A moniker takes precedence over a name when clean is not given.
          RssFeedDefinition feed = inServer.getRssFeedDefinition( moniker );
          inServer.removeRssFeedDefinition( feed );
        }
        else if( name != null )
        {
          RssFeedDefinition feed = inServer.getRssFeedByName( name );
          inServer.removeRssFeedDefinition( feed );
        }
      }
      else if( inCmdLineArguments.containsKey("regress") == true )
      {
        String name = inCmdLineArguments.getProperty("feed_name", null);
        String moniker = inCmdLineArguments.getProperty("feed_moniker", null);
        // The path selects the broadcast group whose direct members are published. It defaults to
        // "//".
        String path = inCmdLineArguments.getProperty("path", "//");
        String pubcount = inCmdLineArguments.getProperty("pubcount", "1");

        if( name == null && moniker == null )
        {
          throw new Exception("A feed name or moniker must be specified.");
        }

				RssFeedDefinition feed = null;
				if( moniker != null )
				{
					feed = inServer.getRssFeedDefinition(moniker);
				}
				else
				{
	        feed = inServer.getRssFeedByName( name );
				}

        // The pubcount value n drives both loops. With n = 2 the feed URL is fetched 4 times, and
        // each broadcast link is clicked 2 times.
        int n = Integer.parseInt(pubcount);

				try
				{
					// Each pass opens and immediately closes the feed URL, so only the request
					// counts and the body is not read. A failure stops the remaining passes but
					// not the rest of the regression.
					for( int i = 0; i < (n*2); i++ )
					{
						URL url = new URL( feed.getFeedLink(inServer) );
	          System.out.println("NOTE: Simulating RSS feed request on \""+feed.getTitle()+"\"." );
		        InputStream s = url.openStream();
			      s.close();
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

        // Delete all of the feed items for regression
        if( inCmdLineArguments.containsKey("clean") == true )
        {
		      // With clean, all existing items are deleted before the group's broadcasts are
		      // re-added, so repeated runs do not pile up items.
		      Vector items = inServer.getRssFeedItems( feed.getMoniker() );
		      for( int i = 0; i < items.size(); i++)
		      {
		        inServer.deleteRssFeedItem( feed, (RssItem)items.get(i) );
		      }
        }

		    /// get the broadcast group
		    BulkEmailBroadcastGroup g = inServer.getBroadcastGroup( path );
		    Vector members = inServer.getGroupMembers( g );
		    for( int i = 0; i < members.size(); i++ )
		    {
		      Object o = members.get(i);
		      // Only broadcast members become items; other kinds of group members are skipped.
		      if( o instanceof BulkEmailBroadcast )
		      {
		        // Add it to the RSS feed
		        BulkEmailBroadcast b = (BulkEmailBroadcast)o;
						// Each broadcast is marked web-enabled and saved before its web URL is
						// requested for the item link.
						b.setProperty( "WebEnabled", "true" );
						inServer.updateBroadcast(b);
		        RssItem item = inServer.newRssFeedItem( feed.getMoniker(), b );
		        item.setTitle( b.getName()+" ("+b.getMoniker()+")" );
            String l = b.getWebUrl(inServer,1);
						// Every occurrence of "pub" becomes "rpub". For example, ".../pub?b=7"
						// becomes ".../rpub?b=7", which routes clicks through the RSS publishing
						// path.
						l = l.replaceAll("pub", "rpub");
            // The item moniker is known before the item is stored because newRssFeedItem assigns
            // it. This lets the link carry both feed and item identifiers.
            item.setLink( l+"&rss="+feed.getMoniker()+"&item="+item.getMoniker() );
		        item.setDescription( b.getDesc() );
		        item.setCategory("broadcast");
		        item.setAuthor("author.one@mail.example (Alex Sample)");
		        try
		        {
	            // A failure to store one item is printed, and the loop goes on with the click
	            // simulation and the next member.
	            inServer.addRssFeedItem( feed.getMoniker(), item );
		        }
		        catch( Exception e )
		        {
	            e.printStackTrace();
	            System.out.println("ERROR: "+e.getMessage() );
		        }

						// Now let's click on it a couple of times to simulate the action
						try
						{
							// The start time is taken before opening the connection, so the
							// printed duration covers connect plus full download.
							for( int ic = 0; ic < n; ic++ )
							{
								long rstime = System.currentTimeMillis();
		            System.out.println("NOTE: Simulating RSS click on \""+item.getLink()+"\"." );
								URL url = new URL( item.getLink() );
		            InputStream s = url.openStream();
		            try
		            {
		              // The stream is read to the end to count bytes. The finally block closes it
		              // even if reading fails.
		              long bytes = BulkEmailUtils.getStreamSize(s);
								  long retime = System.currentTimeMillis();

								  long difftime = (retime-rstime);
		              System.out.println("NOTE: RSS click returned "+bytes+" bytes in "+difftime+" milliseconds." );
		            }
		            finally
		            {
		              s.close();
		            }
							}
						}
						catch( Exception e )
						{
	            e.printStackTrace();
						}
		      }
				}

					// Now publish our indexed item...
	        RssItem item = inServer.newRssFeedItem( feed.getMoniker(), null );
	        // A second, non-broadcast item is published with an indexed link that passes through
	        // the server's link resolver.
	        item.setTitle( "The Hamster Dance" );
	        item.setDescription( "The Hamster Dance" );
	        item.setLink( "http://www.hamsterdance.com/" );
	        item.setAuthor( "author.two@mail.example (Jordan Example)" );
	        item.setCategory( "entertainment" );

					String servlet = inServer.getConfigObject().getLinkResolverHREF();
					// Only the last "get" in the resolver HREF, its path part, is replaced.
					servlet = servlet.replaceFirst("get(?!.*get)", "reglink");
			    // The feed moniker is passed without its first four characters, together with the
			    // feed's response table, to build the indexed link base.
			    String link = BulkEmailUtils.getIndexedLinkBase( "http://www.hamsterdance.com", servlet, feed.getMoniker().substring(4), feed.getResponseTable() );
					// The feed and item monikers are appended the same way as for broadcast items.
					link = link+"&rss="+feed.getMoniker()+"&item="+item.getMoniker();

          System.out.println("NOTE: Indexed RSS hamster is \""+link+"\"." );
          try
          {
            // The indexed link is fetched once before the item is stored. A fetch error is printed
            // and does not stop the item from being added.
            URL url = new URL( link );
				    InputStream s = url.openStream();
				    try
				    {
				      BulkEmailUtils.getStreamSize(s);
				    }
				    finally
				    {
				      s.close();
				    }
          }
          catch( Exception e )
          {
            e.printStackTrace();
          }
	        inServer.addRssFeedItem( feed.getMoniker(), item );

					// Now publish something inappropriate...
	        item = inServer.newRssFeedItem( feed.getMoniker(), null );
	        item.setTitle( "The Drudge Report" );
	        item.setDescription( "The Drudge Report" );
	        item.setLink( "http://www.drudgereport.com/" );
	        // The start and end offsets are 1000*60*60*24*7*10 = 6,048,000,000 ms (ten weeks) and
	        // twice that (twenty weeks), so this item's window lies entirely in the future.
	        item.setStartTime( System.currentTimeMillis() + (1000L*60*60*24*7*10) );
	        item.setEndTime( System.currentTimeMillis() + (1000L*60*60*24*7*20) );
	        item.setCategory( "news,entertainment" );
	        item.setAuthor( "author.three@mail.example (Taylor Placeholder)" );
	        // Unlike the earlier adds in this branch, an error here is not caught locally and goes
	        // to the outer error handler.
	        inServer.addRssFeedItem( feed.getMoniker(), item );
      }
      else if( inCmdLineArguments.containsKey("add_broadcast") == true )
      {
        String name = inCmdLineArguments.getProperty("feed_name", null);
        String moniker = inCmdLineArguments.getProperty("feed_moniker", null);
				String cat = inCmdLineArguments.getProperty("cat", null);

        if( name == null && moniker == null )
        {
          throw new Exception("A feed name or moniker must be specified.");
        }

				RssFeedDefinition feed = null;
        if( moniker != null )
        {
          feed = inServer.getRssFeedDefinition( moniker );
        }
        else
        {
          feed = inServer.getRssFeedByName( name );
        }

        // Now add the broadcast
        BulkEmailBroadcast b = ebTool.resolveBroadcast( inServer, inCmdLineArguments, outOutput );
				b.setProperty( "WebEnabled", "true" );
				inServer.updateBroadcast(b);

        RssItem item = inServer.newRssFeedItem( feed.getMoniker(), b );

        // Title and description default to the broadcast's own name and description when no
        // arguments are given.
        String tit = inCmdLineArguments.getProperty("title", b.getName() );
        String desc = inCmdLineArguments.getProperty("desc", b.getDesc() );
        String author = inCmdLineArguments.getProperty("author", null );
        if( author != null )
        {
          item.setAuthor( author );
        }

        item.setTitle( tit );
        item.setDescription( desc );
	      if( cat != null )
	      {
					item.setCategory( cat );
	      }

        if( stime != -1L )
        {
          item.setStartTime( stime );
        }

        if( etime != -1L )
        {
	        item.setEndTime( etime );
        }

        // Point the link at the RSS publishing path and tag it with the feed and item
        String l = b.getWebUrl(inServer,1);
				// The same pub-to-rpub rewrite and feed/item tagging as in the regression branch,
				// so both paths produce links of the same shape.
				l = l.replaceAll("pub", "rpub");
        item.setLink( l+"&rss="+feed.getMoniker()+"&item="+item.getMoniker() );

			  inServer.addRssFeedItem( feed.getMoniker(), item );

      }
      else if( inCmdLineArguments.containsKey("add_item") == true )
      {
        String name = inCmdLineArguments.getProperty("feed_name", null);
        String moniker = inCmdLineArguments.getProperty("feed_moniker", null);

        if( name == null && moniker == null )
        {
          throw new Exception("A feed name or moniker must be specified.");
        }

				RssFeedDefinition feed = null;
        if( moniker != null )
        {
          feed = inServer.getRssFeedDefinition( moniker );
        }
        else
        {
          feed = inServer.getRssFeedByName( name );
        }

        // Passing null instead of a broadcast creates a free-standing item whose link comes only
        // from the arguments.
        RssItem item = inServer.newRssFeedItem( feed.getMoniker(), null );
				String cat = inCmdLineArguments.getProperty("cat", null);
				String author = inCmdLineArguments.getProperty("author", null);
				String tit = inCmdLineArguments.getProperty("title", "New Feed Item" );
				String desc = inCmdLineArguments.getProperty("desc", "Description" );
				String link = inCmdLineArguments.getProperty("link", "http://www.hamsterdance.com/" );

        item.setTitle( tit );
        item.setDescription( desc );
        item.setLink( link );
        if( author != null )
        {
          item.setAuthor( author );
        }
        if( cat != null )
        {
          item.setCategory( cat );
        }

        if( stime != -1L )
        {
          item.setStartTime( stime );
        }

        if( etime != -1L )
        {
	        item.setEndTime( etime );
        }

			  inServer.addRssFeedItem( feed.getMoniker(), item );
      }
      else if( inCmdLineArguments.containsKey("remove_item") == true )
      {
        String name = inCmdLineArguments.getProperty("feed_name", null);
        String moniker = inCmdLineArguments.getProperty("feed_moniker", null);
        String iname = inCmdLineArguments.getProperty("item_name", null);
        String imoniker = inCmdLineArguments.getProperty("item_moniker", null);

        if( name == null && moniker == null )
        {
          throw new Exception("A feed name or moniker must be specified.");
        }

        if( iname == null && imoniker == null )
        {
          throw new Exception("A feed item name or moniker must be specified.");
        }

				RssFeedDefinition feed = null;
        if( moniker != null )
        {
          feed = inServer.getRssFeedDefinition( moniker );
        }
        else
        {
          feed = inServer.getRssFeedByName( name );
        }

        // Every item in the feed is checked against the title (ignoring case) and against the
        // moniker (ignoring case). All matches are deleted, so items with duplicate titles are all
        // removed.
        Vector v = inServer.getRssFeedItems( feed.getMoniker() );
        for( int i = 0; i < v.size(); i++ )
        {
          RssItem item = (RssItem)v.get(i);
          if( iname != null && item.getTitle().equalsIgnoreCase(iname) )
          {
            inServer.deleteRssFeedItem( feed, item );
          }

          if( imoniker != null && item.getMoniker().equalsIgnoreCase(imoniker) )
          {
            inServer.deleteRssFeedItem( feed, item );
          }
        }
      }
      else if( inCmdLineArguments.containsKey("list_all") == true )
      {
        Vector  feeds = inServer.getRssFeedDefinitions();
        outOutput.write("<feeds>\n");
        // details adds each feed's items and summary adds its summary. Either is fetched only when
        // requested, and null is passed otherwise.
        boolean details = inCmdLineArguments.containsKey("details");
        boolean history = inCmdLineArguments.containsKey("summary");

        for( int i=0; i < feeds.size(); i++ )
        {
          RssFeedDefinition rfd = (RssFeedDefinition)feeds.get(i);
          Vector items          = null;
          RssFeedSummary summary = null;

          if( details == true )
          {
            items = inServer.getRssFeedItems( rfd.getMoniker() );
          }

          if( history == true )
          {
            summary = inServer.getRssFeedSummary( rfd );
          }

          // Each feed is written inside one enclosing feeds element opened before the loop.
          BulkEmailUtils.serializeRssFeedDefinition( outOutput, rfd, false, items, summary, inServer);
        }

        outOutput.println("\n</feeds>\n");
      }
      else if( inCmdLineArguments.containsKey("list") == true )
      {
        String name = inCmdLineArguments.getProperty("feed_name", null);
        String moniker = inCmdLineArguments.getProperty("feed_moniker", null);

        if( name == null && moniker == null )
        {
          throw new Exception("A feed name or moniker must be specified.");
        }

				RssFeedDefinition feed = null;
        if( moniker != null )
        {
          feed = inServer.getRssFeedDefinition( moniker );
        }
        else
        {
          feed = inServer.getRssFeedByName( name );
        }

        outOutput.write("<feeds>\n");

        boolean details = inCmdLineArguments.containsKey("details");
        boolean history = inCmdLineArguments.containsKey("summary");

        Vector items = null;
        RssFeedSummary summary = null;

        // Same optional item and summary loading as list_all, but for a single feed found by
        // moniker or name.
        if( details == true )
        {
          items = inServer.getRssFeedItems( feed.getMoniker() );
        }

        if( history == true )
        {
          summary = inServer.getRssFeedSummary( feed );
        }

        BulkEmailUtils.serializeRssFeedDefinition( outOutput, feed, false, items, summary, inServer);

        outOutput.println("\n</feeds>\n");
      }
      else if( inCmdLineArguments.containsKey("index_page") == true )
      {
        PrintWriter outstream = null;

        // With out, the page is written as UTF-8 to that file path. Otherwise it goes to the
        // caller's writer.
        if( inCmdLineArguments.containsKey("out") == true )
        {
          String file = inCmdLineArguments.getProperty("out");
          FileOutputStream fs = new FileOutputStream(file);
          outstream = new PrintWriter( new OutputStreamWriter( fs, "UTF-8" ) );
        }
        else
        {
          outstream = outOutput;
        }

        BulkEmailServerRemoteStream stream = null;
        BulkEmailServerStreamAdapter adapter = null;
        try
        {
          // The servlet request may be absent when run from a command line. The locale is then
          // resolved by ebSummaryCommand from the arguments alone.
          HttpServletRequest request = (HttpServletRequest)inCmdLineArguments.get("HttpServletRequest");
          Locale l = Locale.getDefault();
          l = ebSummaryCommand.getLocale( inCmdLineArguments, request );

          stream = inServer.getFeedIndexPage( l, null );
          adapter = new BulkEmailServerStreamAdapter(stream);
          ebTool.streamDump( adapter, outstream );
        }
        finally
        {
          // The caller's writer is left open. Only a writer opened here for the out file is
          // closed, which also flushes it.
          if( outstream != outOutput )
          {
            outstream.close();
          }
          if( stream != null )
          {
            // The remote stream and its adapter are each closed if they were created, even when
            // dumping fails partway.
            stream.close();
          }
          if( adapter != null )
          {
            adapter.close();
          }
        }
      }
    }
    catch( Exception e )
    {
			// With xml, the error text is wrapped in error tags so callers parsing XML output
			// receive a well-formed element.
			if( inCmdLineArguments.containsKey("xml") )
			{
      	outOutput.println("<error>");
			}
      ebTool.postError( outOutput, e.getMessage() );
      if( inDebug == true )
      {
        // The stack trace goes to the same output writer as the message, not to standard error.
        e.printStackTrace( outOutput );
      }
			if( inCmdLineArguments.containsKey("xml") )
			{
      	outOutput.println("</error>");
			}
    }
  }


  /**
   * Prints a blank line followed by the usage text stored under RssUsage.txt in the tool's shared
   * properties.
   */
  public static void doCommandHelp( PrintWriter inOutput )
  {
    inOutput.println();

    Properties props = ebTool.getProperties();
    inOutput.println( props.getProperty("RssUsage.txt") );
  }
}
