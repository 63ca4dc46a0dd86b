/*
 * Loads expression templates from XML files into a sorted Vector and writes them back out.
 * getTemplates reads system templates through the server, trying the locale's language_country
 * file, then the language file, then the plain file, and stops at the first that loads. It then
 * adds the user's own file from the home directory and marks those templates editable. It stores
 * the server and the system file name last tried, and storeSystemTemplates later uses both, so
 * getTemplates must run first. Both store methods write through generateTemplateFileContents,
 * which keeps editable templates for the user file and the rest for the server file.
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

// handles loading templates
public class TemplateManager {
    // name of the file to be read in
    private static final String templatesFileName = "templates";

    /**
     * Null until getTemplates(BulkEmailServer) sets it; storeSystemTemplates calls it.
     */
    private BulkEmailServer server = null;
    /**
     * Name of the system file that was loaded, or the last one tried if none loaded.
     */
    private String sysfile = null;

    // responsible for getting a vector of Expression Templates
    public Vector getTemplates(BulkEmailServer server) {
        this.server = server;
        Vector templates = new Vector();
        String path = null;
        
        // For example, an en_US locale tries templates_en_US.xml, then templates_en.xml, then
        // templates.xml.
        Locale l = Locale.getDefault();
        boolean loaded=false;
        path="file:///!BULK_HOME\\config\\" + templatesFileName +
                "_"+l.getLanguage()+"_"+l.getCountry()+".xml";
        sysfile = templatesFileName+"_"+l.getLanguage()+"_"+l.getCountry()+
                ".xml";
        loaded=getTemplates(path, server, templates,false);

        if (!loaded){
            path="file:///!BULK_HOME\\config\\" + templatesFileName +
            "_"+l.getLanguage()+".xml";
            loaded=getTemplates(path, server, templates,false);
            sysfile=templatesFileName+"_"+l.getLanguage()+".xml";
        }
        if (!loaded){
            path="file:///!BULK_HOME\\config\\" + templatesFileName+".xml";
            sysfile=templatesFileName+".xml";
            loaded=getTemplates(path, server, templates,false);
        }
        path = "file:///"
                + BulkEmailUtils.joinPath(System.getProperty("user.home"),
                        templatesFileName + ".xml");
        // The user file is read with a null server, so it is opened as a local URL. If it is
        // missing, nothing is added and no error is raised.
        getTemplates(path, null, templates, true);
        // Sorting uses the templates' natural ordering, so every element must be Comparable.
        Collections.sort(templates);
        return templates;
    }

    // reads all templates
    private boolean getTemplates(String path, BulkEmailServer server,
            Vector templates, boolean editable) {
        try {
            Document doc = null;
            InputStream inStream = null;
            // grab the input stream
            if (server != null) {
                // The remote stream is copied into a temporary local file, which is then read.
                BulkEmailServerRemoteStream in = server.getServerStream(path);
                File f = EmailServerClientUtils.createTemporaryFile(in);
                inStream = new FileInputStream(f);
            } else {
                try{
                URL url = new URL(path);
                inStream = url.openStream();
                }catch(Exception e){
                    return false;
                }
            }

            
            try {
                doc = BulkEmailUtils.parseXML(inStream);
            } finally {
                // The stream is closed even when parsing throws.
                inStream.close();
            }

            if (doc == null) {
                System.out.println("Error reading in " + templatesFileName
                        + ".xml");
                return false;
            }

            // start looking for the template list
            NodeList myNodeList = null;
            // Only the document's top-level children are checked for a templateList element, with
            // case ignored.
            NodeList pNodeList = doc.getChildNodes();
            for (int i = 0; i < pNodeList.getLength(); i++) {
                Node n = pNodeList.item(i);

                switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if (n.getNodeName().equalsIgnoreCase("templateList"))
                        myNodeList = n.getChildNodes();

                    break;
                }
            }

            // error if no list
            if (myNodeList == null)
                throw new Exception("templateList element not found in "
                        + templatesFileName + ".xml");

            // get each template
            for (int i = 0; i < myNodeList.getLength(); i++) {
                Node n = myNodeList.item(i);

                switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    // Text and comment nodes and elements other than template are skipped.
                    if (n.getNodeName().equalsIgnoreCase("template"))
                        parseTemplate(n, templates, editable);

                    break;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    // parse a template
    private void parseTemplate(Node n, Vector templates, boolean editable) {
        String name = "";
        String content = "";
        long id = 0;

        try {
            NodeList myNodeList = n.getChildNodes();
            for (int i = 0; i < myNodeList.getLength(); i++) {
                Node cn = myNodeList.item(i);

                switch (cn.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if (cn.getChildNodes().item(0) == null)
                        break;
                    if (cn.getNodeName().equalsIgnoreCase("name"))
                        name = cn.getChildNodes().item(0).getNodeValue().trim();
                    else if (cn.getNodeName().equalsIgnoreCase("contents"))
                        content = cn.getChildNodes().item(0).getNodeValue();
                    else if (cn.getNodeName().equalsIgnoreCase("id"))
                        id = Long.parseLong(cn.getChildNodes().item(0)
                                .getNodeValue().trim());
                    break;
                }
            }
            // add the built up template
            ExpressionTemplateImpl tp = new ExpressionTemplateImpl(name,
                    content, id);
            tp.setEditable(editable);
            templates.add(tp);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // freeze the templates
    public void storeTemplates(Vector templates) {
        try {
            String destinationPath = BulkEmailUtils
                    .joinPath(System.getProperty("user.home"),
                            templatesFileName + ".xml");

            OutputStreamWriter w = new OutputStreamWriter(
                    new FileOutputStream(destinationPath), "UTF-8");
            PrintWriter fstream = new PrintWriter(w);
            try {
                generateTemplateFileContents(fstream, templates, true);
            } finally {
                // Close the output stream
                fstream.close();
            }
        } catch (Exception e) {// Catch exception if any

            e.printStackTrace();
        }

    }

    /**
     * Writes the non-editable templates to a temporary file, deleted when the JVM exits, then asks
     * the server to replace sysfile with it.
     */
    public void storeSystemTemplates(Vector templates){
        try {
            String file = "!BULK_HOME\\config\\" + sysfile;
            File tf = File.createTempFile(templatesFileName, ".xml");
            tf.deleteOnExit();
            OutputStreamWriter w = new OutputStreamWriter(
                    new FileOutputStream(tf), "UTF-8");
            PrintWriter fstream = new PrintWriter(w);
            try {
                generateTemplateFileContents(fstream, templates, false);
            } finally {
                // Close the output stream
                fstream.close();
            }
            String method = "updateServerFile";
            // The types in sig must match, in order, the values in parms: the file name, then the
            // stream.
            Vector sig = new Vector();
            sig.add(String.class);
            sig.add(BulkEmailServerRemoteStream.class);
            Vector parms = new Vector();
            parms.add(file);

            parms.add(new BulkEmailServerRemoteStreamImpl(
                    new FileInputStream(tf)));
            server.invokeRemoteMethod("com.ralnoro.email.server.BulkEmailUtils", method,
                    sig, parms);

        } catch (Exception e) {// Catch exception if any

            e.printStackTrace();
        }
    }

    public void generateTemplateFileContents(PrintWriter fstream,
            Vector templates, boolean writingUserTemplates) {

        fstream.println("<?xml version='1.0' encoding='utf-8'?>");
        fstream.write("<!-- \n");
        fstream.write("\n");
        fstream.write("Content Editor Custom Expression Templates \n");
        fstream.write("\n");
        fstream.write("--> \n");
        fstream.write(" \n ");
        fstream.write("<templateList> \n");
        fstream.write("\n");

        for (int i = 0; i < templates.size(); i++) {
            ExpressionTemplate template = (ExpressionTemplate) templates.get(i);
            // Same as isEditable() == writingUserTemplates, which splits one Vector between the
            // user file and the system file.
            if ((template.isEditable() && writingUserTemplates)
                    || (!template.isEditable() && !writingUserTemplates)) {
                fstream.write("\t<template> \n");

                fstream.write("\t\t<name>" + escapeContents(template.getName()) + "</name>\n");
                // Names and contents are both escaped.
                String escapedContents = escapeContents(template.getContents());
                fstream.write("\t\t<contents>" + escapedContents
                        + "</contents>\n");
                // The id is a number, so it is written without escaping.
                fstream.write("\t\t<id>" + template.getId() + "</id>\n");

                fstream.write("\t</template> \n");
            }
        }

        fstream.write("</templateList> \n");
        fstream.write("\n");
    }

    /**
     * Quotes are left unchanged, since values are written only as element text. The patterns are
     * regular expressions, but none of these characters is special in one. A null value would
     * throw.
     */
    public String escapeContents(String value) {
        // & must be replaced first, or the ampersands added for < and > would be escaped again.
        // For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        value = value.replaceAll("&", "&amp;");
        value = value.replaceAll("<", "&lt;");
        value = value.replaceAll(">", "&gt;");
        return value;
    }

}
