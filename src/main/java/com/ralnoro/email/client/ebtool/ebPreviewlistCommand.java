/*
 * Shows and edits the server's preview lists, each a named set of addresses. When addr is given,
 * the whole list vector is fetched and the named list is found by case-insensitive name. That list
 * is then replaced, merged, trimmed or dropped, and the vector is written back with
 * setPreviewLists and read again. Every list is then printed, either as XML elements or as
 * name=address-string lines. getAddresses and removeAddresses convert a list's address vector into
 * that comma-separated string.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.PreviewList;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * Define and assign preview lists
 *
 *
 */
public class ebPreviewlistCommand implements ebCommandInterface {

    public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out)
        throws Exception
      {
      try
        {
        String addr=cmdLineArguments.getProperty("addr",null);
        // Without -list the name defaults to empty, and that empty name is matched or created like
        // any other.
        String list=cmdLineArguments.getProperty("list","");

        Vector lists=server.getPreviewLists();

        // Without addr nothing is changed, and the command only prints the current lists.
        if (addr!=null)
          {
          if (cmdLineArguments.containsKey("xml"))
            {
            out.print("<address>");
            out.print(ebTool.escape(addr));
            out.println("</address>");

            out.print("<list>");
            out.print(ebTool.escape(list));
            out.println("</list>");
            }

          if (lists==null)
            lists= new Vector();

          PreviewList hit=null; 
          // A matching list is taken out and, unless removelist is given, a new PreviewList built
          // from addr is inserted at the same index, so list order is kept. With remove, addr
          // becomes the remaining addresses; with concat the old addresses are prepended, e.g.
          // "a@x,b@x" plus addr "c@x" gives "a@x,b@x,c@x".
          for (int i=0;i<lists.size();i++)
            {
            if (lists.get(i).toString().equalsIgnoreCase(list))
              {
              //Hit found
              hit=(PreviewList)lists.get(i);
              lists.remove(hit);

              if (cmdLineArguments.containsKey("remove"))
                {
                // removeAddresses deletes entries from hit's own address vector and returns what
                // is left, which becomes the replacement list's addresses.
                addr=removeAddresses(hit,addr);
                }
              else if (cmdLineArguments.containsKey("concat"))
                {
                String c=getAddresses(hit);
                // An empty existing list keeps addr alone, so no leading comma is produced.
                if (c!=null && c.trim().length()!=0)
                  addr=c+","+addr;
                }
              if (!cmdLineArguments.containsKey("removelist"))
                {
                PreviewList n=new PreviewList(list,addr);
                lists.add(i,n);
                }
              } 
            }
            // A new list is appended only when no name matched and neither removelist nor remove
            // was given, so removing from an unknown list only rewrites the unchanged vector.
            if (hit==null && !cmdLineArguments.containsKey("removelist")
                          && !cmdLineArguments.containsKey("remove"))
              {
              PreviewList n=new PreviewList(list,addr);
              lists.add(n);
              }
            // The list is read back after the write so the printout shows what the server stored.
            server.setPreviewLists(lists);
            lists=server.getPreviewLists();
            }
        if (lists==null)
          lists= new Vector();

        if (cmdLineArguments.containsKey("xml"))
          {
          for (int i=0;i<lists.size();i++)
            {
            PreviewList l=(PreviewList)lists.get(i);
            out.println("<PreviewList name=\""+ebTool.escape(l.toString())+"\">");
            for (int j=0;j<l.getAddresses().size();j++)
              {
              String a=l.getAddresses().get(j).toString(); 
              out.println("<Address>"+ebTool.escape(a)+"</Address>"); 
              }
            out.println("</PreviewList>");
            }
          }
        else
          {
          for (int i=0;i<lists.size();i++)
            {
            PreviewList l=(PreviewList)lists.get(i);
            // getAddresses returns null for a list with no addresses, so plain output shows such a
            // list as "name=null".
            String a=getAddresses(l);
            out.println(l + "=" + a);
            }
          }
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
    }
  
  
  public static void doCommandHelp(PrintWriter out)
    {
    out.println();

    Properties props=ebTool.getProperties();
    out.println(props.getProperty("PreviewListUsage.txt"));
    }
    

  /**
   * Joins the addresses with commas and no spaces, e.g. [a@x, b@x] gives "a@x,b@x"; returns null
   * when the vector is empty.
   */
  private static String getAddresses(PreviewList p)
    {
    String value=null;

    Vector alist=p.getAddresses();
    if (alist.size()>0)
      {
      value=alist.get(0).toString();
      for (int j=1;j<alist.size();j++)
        {
        value+=","+alist.get(j).toString();
        }
      }

    return(value);
    }

  /**
   * Splits addr on commas without trimming, then removes every address from p's vector that equals
   * a part ignoring case; p itself is modified.
   */
  private static String removeAddresses(PreviewList p,String addr)
    {
    String value=null;

    Vector alist=p.getAddresses();
    String[] addr_list=addr.split(",");

    if (addr_list!=null)
      {
      for (int i=0;i< addr_list.length;i++)
        { 
        String v=addr_list[i];
   
        // Iterating from the end means a removal never shifts an index that is still to be
        // checked.
        for (int j=alist.size()-1;j>=0;j--)
          {
          if (alist.get(j).toString().equalsIgnoreCase(v))
            {
            alist.remove(alist.get(j));
            }
          } 
        }
      }
    value=getAddresses(p);
    // An empty result becomes "" rather than null, so the rebuilt PreviewList receives an empty
    // address string.
    if (value==null) value="";

    return(value);
    }
  }
