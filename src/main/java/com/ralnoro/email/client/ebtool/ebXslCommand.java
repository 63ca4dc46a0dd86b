package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 *  This class implements the -xsl command of ebTool. 
 */
public class ebXslCommand implements ebCommandInterface {
    
  /**
   * This method is the command execution method for this command class.
   * @param server  pointer the the Bulk Email Server object.
   * @param commandLine  the full command line of this ebTool command.
   * @param debug  if debugging is on
   * @param out  the "Printwriter" object for the transformed output.
   * @throws Exception declared by the command interface
   */
    public static void doCommand(BulkEmailServer server, Properties commandLine, boolean debug, PrintWriter out)
        throws Exception
    {
        InputStream is1 = null;
        InputStream is2 = null;
        try {
            String xmlUrl = commandLine.getProperty ("in", null);
            String xslUrl = commandLine.getProperty ("xsl", null);
            // Both URLs are required. Without them the method prints an error line to out and
            // produces no output.
            if ((xmlUrl == null) || (xslUrl == null)) {
                out.println("ERROR: Input data (-in) and XSL (-xsl) must be specified.");            
                return;                
            }
            // create instance of a TransformerFactory
            Transformer transformer = null;
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // Secure processing is enabled before the stylesheet is compiled, so it applies to
            // that stylesheet.
            tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            try {
                // Not every factory supports this attribute. The IllegalArgumentException is
                // ignored so the transform still runs.
                tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            } catch (IllegalArgumentException iae) {
                // attribute not supported by this transformer implementation
            }
            
            // create a transformer for the given stylesheet
            URL u = new URL(xslUrl);
            // Both streams are opened before the transformer is built. A bad input URL fails here,
            // before the stylesheet is compiled.
            is1 = u.openStream();
            
            u = new URL(xmlUrl);
            is2 = u.openStream();

            transformer = tFactory.newTransformer(new StreamSource(is1));
            
            // loop and add parameters from the comand
            Enumeration en = commandLine.keys();
            while (en.hasMoreElements()) {
                // Every command-line property, including in and xsl, becomes a stylesheet
                // parameter under its own key.
                String Key = en.nextElement().toString();
                transformer.setParameter (Key,  commandLine.getProperty (Key));
            }

            // pipe the output to the "output" writer
            transformer.transform(new StreamSource(is2), new StreamResult(out));

        } catch(Exception e) {
            // Exceptions are printed to out, so they appear in the output instead of reaching the
            // caller.
            e.printStackTrace (out);
        } finally {
            try { if (is1 != null) is1.close (); } catch (Exception ce) { ce.printStackTrace (out); }
            try { if (is2 != null) is2.close (); } catch (Exception ce) { ce.printStackTrace (out); }
        }
    }

    /**
     * This method outputs the "usage" information for this ebTool command.
     * @param out  the "Printwriter" object for console output.
     */
    public static void doCommandHelp(PrintWriter out)
    {
    }
    
}
