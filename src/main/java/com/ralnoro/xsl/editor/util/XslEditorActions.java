/*
 * Runs XSLT through the javax.xml.transform API: stylesheets are compiled from URLs, an XML string
 * is transformed into an output file, and a stylesheet can be compiled only to check it.
 * openInBrowser starts the browser command from the "browser.cmd" preference, or an OS-based
 * default, on a file.
 */
package com.ralnoro.xsl.editor.util;

import com.ralnoro.text.Message;
import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XslEditorActions {

    public static boolean generateContent(File xslFile,  String xml, File outHtml) throws Exception {
        // use the TransformerFactory to create a new Transformer.
        Transformer t = compileContent("file:///" + xslFile.getAbsolutePath());
        return generateContent(t, xml, outHtml);
    }

    /**
     * Returns true whenever the transform completes, since failures arrive as exceptions. outHtml
     * is created or truncated before transforming, so a failed transform can leave it empty or
     * partial.
     */
    protected static  boolean generateContent(Transformer t, String xml, File outHtml) throws Exception {
        StringReader reader = new StringReader(xml);
        FileOutputStream outStream = new FileOutputStream(outHtml);
        try {
            t.transform(new StreamSource(reader), new StreamResult(outStream));
        } finally {
            reader.close();
            outStream.close();
        }

        return true;
    }

    public static Transformer compileContent(String xsl_template) throws Exception {
        // create a TransformerFactory
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // use the TransformerFactory to create a new Transformer
        URL url = new URL(xsl_template);
        // The stream is needed only while newTransformer reads the stylesheet, so it is closed as
        // soon as the Transformer exists.
        InputStream is = url.openStream();
        try {
            return tFactory.newTransformer(new StreamSource(is));
        } finally {
            is.close();
        }
    }
    
    /**
     * Takes a file path, not a URL; a stylesheet that cannot be compiled makes newTransformer
     * throw, which is the only result of the check.
     */
    public static void syntaxCheck(String xsl_template) throws Exception {
        // create a TransformerFactory
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // use the TransformerFactory to create a new Transformer
        URL url = new URL("file:///"+xsl_template);
        InputStream is = url.openStream();
        try {
            tFactory.newTransformer(new StreamSource(is));
        } finally {
            is.close();
        }
    }
    
    public static void openInBrowser(File f) throws Exception {
        try {
            // The command is split on whitespace outside double quotes first, then Message.format
            // puts the absolute path in place of {0}, so a path with spaces stays one argument.
            String[] command = splitCommand(getBrowserCommand());
            for (int i = 0; i < command.length; i++)
                command[i] = Message.format(command[i], f.getAbsolutePath());
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            // Any failure in splitting or exec becomes one exception naming the configured
            // command, with the original as its cause.
            String msg = Utils.formatMessage("BrowserCmdFailed.txt", getBrowserCommand());
            throw new Exception(msg, e);
        }   
    }

    /**
     * Splits a command line at whitespace outside double quotes, dropping the quotes, so
     * "/opt/web browser/run" "file:///{0}" gives two arguments.
     */
    public static String[] splitCommand(String cmd) {
        Vector parts = new Vector();
        StringBuffer part = new StringBuffer();
        boolean quoted = false;
        boolean inPart = false;
        // For a b"c d" the space after a ends "a", then b is appended, the quote opens, "c d" is
        // appended with its space, and the end yields "bc d". Empty quotes still give an empty
        // argument because inPart is set; an unmatched quote keeps the rest in one argument.
        for (int i = 0; i < cmd.length(); i++) {
            char ch = cmd.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
                inPart = true;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (inPart) {
                    parts.add(part.toString());
                    part.setLength(0);
                    inPart = false;
                }
            } else {
                part.append(ch);
                inPart = true;
            }
        }
        if (inPart) parts.add(part.toString());
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    public static String getBrowserCommand() {
        String cmd = MainPanel.m_prefs.get("browser.cmd", getDefaultBrowserCommand());
        // A missing key and a blank value both fall back to the default.
        if (cmd.trim().length() == 0) cmd = getDefaultBrowserCommand();
        return cmd;
    }
    
    public static String getDefaultBrowserCommand() {
        String os = System.getProperty("os.name");
        if (os.indexOf("Windows")>-1) 
            return "explorer \"{0}\"";
        return "netscape \"file:///{0}\""; 
    }


}
