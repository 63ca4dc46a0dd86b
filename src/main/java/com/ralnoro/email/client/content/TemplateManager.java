/*
 * Loads and saves expression templates kept as XML. On load, system templates are fetched through
 * the remote server with a locale fallback and marked read-only. User templates are then read from
 * the home directory and marked editable, and the combined list is sorted. On save, the editable
 * templates go to the user's file. The read-only templates are written to a temporary file and
 * sent to the server by a remote method call. getTemplates(BulkEmailServer) must run before
 * storeSystemTemplates, because it records the server and the system file name that the store
 * uses.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.ExpressionTemplate;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Expression manager class for reading and writing out templates
 */
public class TemplateManager
{
    /**
     * The base name; a locale suffix and ".xml" are added to it.
     */
    private static final String templatesFileName = "templates";

    /**
     * Handle to remote server
     */
    private BulkEmailServer server = null;

    /**
     * Set by each getTemplates(BulkEmailServer) call to the last system file name it tried.
     * storeSystemTemplates writes to that name in the config directory, and it is null before the
     * first load.
     */
    private String sysfile = null;

    /**
     * Method to get templates
     */
    public Vector getTemplates(BulkEmailServer server)
    {
        // Kept for storeSystemTemplates, which makes its remote call through this server.
        this.server = server;
        Vector templates = new Vector();
        // read in defaults from here
        String path = null;
        Locale l = Locale.getDefault();
        boolean loaded = false;
        // For locale en_US the lookup tries templates_en_US.xml, then templates_en.xml, then
        // templates.xml. These paths go to the server stream and are not opened locally.
        path = "file:///!BULK_HOME\\config\\"+ templatesFileName + "_" + l.getLanguage()+ "_"
              + l.getCountry() + ".xml";
        sysfile = templatesFileName + "_" + l.getLanguage()+ "_"
              + l.getCountry() + ".xml";
        // false marks the system templates as non-editable.
        loaded = getTemplates(path, server, templates, false);
        if (!loaded)
        {
           path = "file:///!BULK_HOME\\config\\"+ templatesFileName + "_" + l.getLanguage()+ ".xml";
           loaded = getTemplates(path, server, templates, false);
           sysfile = templatesFileName + "_" + l.getLanguage() + ".xml";
        }
        if (!loaded)
        {
           path = "file:///!BULK_HOME\\config\\"+ templatesFileName + ".xml";
           sysfile = templatesFileName + ".xml";
           // The result is ignored; if even the plain file fails, the list just has no system
           // templates.
           getTemplates(path, server, templates, false);
        }

        // read in any user defaults
        path = "file:///"+ BulkEmailUtils.joinPath(System.getProperty("user.home"), templatesFileName + ".xml"); 
        // A null server makes the helper open the path as a local URL. A missing user file returns
        // false and adds nothing.
        getTemplates(path, null, templates, true);

        // Sorting a raw Vector needs Comparable elements; a non-Comparable element makes
        // Collections.sort throw ClassCastException.
        Collections.sort(templates);
        return templates;
    }

    /**
     * Appends each parsed template to templates and returns true once a templateList element has
     * been read. Any failure returns false, which lets the caller try the next fallback path.
     */
    private boolean getTemplates(String path, BulkEmailServer server, Vector templates, boolean editable)
    {
       // parse the XML doc
       try
       {
          Document doc = null; 
          InputStream inStream = null;
          if (server != null)
          {
             // The remote file is copied to a local temporary file, and the copy is parsed.
             BulkEmailServerRemoteStream in = server.getServerStream(path);
             File f = EmailServerClientUtils.createTemporaryFile(in);
             inStream = new FileInputStream(f);
          }
          else
          {
             try
             {
                URL url = new URL(path);
                inStream = url.openStream();
             }
             catch (Exception e)
             {
                // An unreadable URL, such as a missing user file, returns false without output.
                return false;
             }
          }
          try
          {
             doc = BulkEmailUtils.parseXML(inStream);
          }
          finally
          {
             // Closed in finally, so the stream is released even when parsing throws.
             inStream.close();
          }

          if (doc == null)
          {
             System.out.println("Error reading in " + templatesFileName + ".xml");
             return false;
          }

          NodeList myNodeList = null;
          Node n;

          // retrieve nodes from the doc
          NodeList pNodeList = doc.getChildNodes();
          // Only top-level elements are checked, ignoring case. If several templateList elements
          // exist, the last one is used.
          for (int i = 0; i < pNodeList.getLength(); i++)
          {
             n = pNodeList.item(i);
             switch (n.getNodeType())
             {
             case Node.ELEMENT_NODE:
                if (n.getNodeName().equalsIgnoreCase("templateList"))
                {
                   myNodeList = n.getChildNodes();
                }
                break;
             }
          }

          // This exception is caught below and becomes a false return; its message is not shown.
          if (myNodeList == null)
             throw new Exception(EmailServerClientUtils.getProperties()
                   .getProperty("TemplatesNotFound.txt"));

          // Only direct template children are parsed; any other child is skipped.
          for (int i = 0; i < myNodeList.getLength(); i++)
          {
             n = myNodeList.item(i);
             switch (n.getNodeType())
             {
             case Node.ELEMENT_NODE:
                if (n.getNodeName().equalsIgnoreCase("template"))
                { // search for template elements
                   parseTemplate(n, templates, editable);
                }
                break;
             }
          }
       }
       catch (Exception e)
       {
          return false;
       }
       return true;
    }

    /**
     * Reads the first child value of the name, contents and id elements. Any that are missing stay
     * "", "" and 0. A non-numeric id throws NumberFormatException, so that template is skipped
     * with a stack trace and the others still load.
     */
    private void parseTemplate(Node n, Vector templates, boolean editable)
    {
        String name = "";
        String content = "";
        long id = 0;

        // get expression information
        try
        {
           Node cn;
           NodeList myNodeList = n.getChildNodes();
           for (int i = 0; i < myNodeList.getLength(); i++)
           {
              cn = myNodeList.item(i);
              switch (cn.getNodeType())
              {
              case Node.ELEMENT_NODE:
                 // Empty elements have no text child, so they are skipped to avoid a null
                 // dereference.
                 if (cn.getChildNodes().item(0) == null)
                    break;

                 if (cn.getNodeName().equalsIgnoreCase("name"))
                 {
                    name = cn.getChildNodes().item(0).getNodeValue().trim();
                 }
                 else if (cn.getNodeName().equalsIgnoreCase("contents"))
                 {
                    // Contents are kept as read, including whitespace, while name and id are
                    // trimmed.
                    content = cn.getChildNodes().item(0).getNodeValue();
                 }
                 else if (cn.getNodeName().equalsIgnoreCase("id"))
                 {
                   id = Long.parseLong(cn.getChildNodes().item(0).getNodeValue().trim());
                 }
                 break;
              }
           }

           ExpressionTemplateImpl tp = new ExpressionTemplateImpl(name,
                                                                  content,
                                                                  id);
           // The editable flag later decides which file generateTemplateFileContents writes this
           // template to.
           tp.setEditable(editable);
           templates.add(tp);
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Method to store templates
     */
    public void storeTemplates(Vector templates)
    {
        try
        {
           // This is the same home-directory file that getTemplates reads user templates from, and
           // it is overwritten.
           String destinationPath = BulkEmailUtils.joinPath(System.getProperty("user.home"), "templates.xml"); 
           OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(destinationPath), "UTF-8");
           PrintWriter fstream = new PrintWriter(w);
           try
           {
              // true selects only the editable, user templates.
              generateTemplateFileContents(fstream, templates, true);
           }
           finally
           {
              fstream.close();
           }
        } 
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Method to store system templates on the server
     */
    public void storeSystemTemplates(Vector templates)
    {
        try
        {
           // Uses the name saved by the most recent getTemplates call.
           String file = "!BULK_HOME\\config\\" + sysfile;
           // The temporary copy is removed when the JVM exits.
           File tf = File.createTempFile(templatesFileName, ".xml");
           tf.deleteOnExit();
           OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tf), "UTF-8"); 
           PrintWriter fstream = new PrintWriter(w);
           try
           {
              // false selects only the non-editable, system templates.
              generateTemplateFileContents(fstream, templates, false);
           }
           finally
           {
              fstream.close();
           }

           // The remote call takes a class name, a method name, a list of parameter types and a
           // list of arguments; sig and parms must stay in the same order.
           String method = "updateServerFile";
           Vector sig = new Vector();
           sig.add(String.class);
           sig.add(BulkEmailServerRemoteStream.class);
           Vector parms = new Vector();
           parms.add(file);
           // Reads the temporary file, which has already been completely written and closed above.
           parms.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(tf)));
           server.invokeRemoteMethod("com.ralnoro.email.server.BulkEmailUtils", method, sig, parms);
        } 
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Writes the same structure the parser reads: templateList containing template elements, each
     * with name, contents and id. Only templates whose editable flag equals writingUserTemplates
     * are written, so user and system sets never mix.
     */
    public void generateTemplateFileContents(PrintWriter fstream,
                                             Vector templates,
                                             boolean writingUserTemplates)
    {
       fstream.println("<?xml version='1.0' encoding='utf-8'?>");
       fstream.write("<!-- \n");
       fstream.write("\n");
       fstream.write("Content Editor Custom Expression Templates \n");
       fstream.write("\n");
       fstream.write("--> \n");
       fstream.write(" \n ");
       fstream.write("<templateList> \n");
       fstream.write("\n");

       for (int i = 0; i < templates.size(); i++)
       {
          ExpressionTemplate template = (ExpressionTemplate) templates.get(i);
          // True exactly when isEditable() equals writingUserTemplates.
          if ((template.isEditable() && writingUserTemplates) || 
              (!template.isEditable() && !writingUserTemplates))
          {
             fstream.write("\t<template> \n");
             String escapedName = (template.getName() == null) ? null
                   : escapeContents(template.getName());
             fstream.write("\t\t<name>" + escapedName + "</name>\n");
             String escapedContents = escapeContents(template.getContents());
             fstream.write("\t\t<contents>" + escapedContents
                   + "</contents>\n");
             fstream.write("\t\t<id>" + template.getId() + "</id>\n");
             fstream.write("\t</template> \n");
          }
       }

       fstream.write("</templateList> \n");
       fstream.write("\n");
    }

    /**
     * & is replaced first so that the entities added afterwards are not escaped twice, e.g.
     * "a<b&c" becomes "a&lt;b&amp;c". The value must not be null.
     */
    public String escapeContents(String value)
    {
       // replaceAll takes regular expressions, but &, < and > have no special meaning in them, so
       // each is replaced as a plain character.
       value = value.replaceAll("&", "&amp;");
       value = value.replaceAll("<", "&lt;");
       value = value.replaceAll(">", "&gt;");

       return value;
    }
}
