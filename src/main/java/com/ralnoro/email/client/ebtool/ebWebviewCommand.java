package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * This class implements the -webview command of ebTool.
 *
 *
 */

public class ebWebviewCommand implements ebCommandInterface {

    /** 
     * This method is the command execution method for this command class.
     *
     * @param server - pointer the the Bulk Email Server object.
     * @param commandLine - the full command line of this ebTool command. 
     * @param debug - if debugging is on
     * @param out - the "Printwriter" object for console output.
     */
    public static void doCommand(BulkEmailServer server, Properties commandLine, boolean debug, PrintWriter out)
        throws Exception
    {
        // A format naming html, aol or mobile, including the default "text/html", skips the
        // wrapping below and gets the view output unchanged.
        String format = commandLine.getProperty("format", "text/html");
        boolean doHtml = false;

        //
        // check to see if html format is needed
        //
        if ((format.indexOf("html") == -1) && (format.indexOf("aol") == -1) && (format.indexOf("mobile") == -1)) {
            // Only formats naming none of those three get the text wrapped in an HTML page.
            doHtml = true;
        }

        //
        // if HTML format is not specified, prepend and postpend proper html syntax...
        //
        if (doHtml) {

            //
            // Get broadcast, collect summary and message detail data, 
            // switch to html and convert to html form...
            // 

            BulkEmailBroadcast beb = ebTool.resolveBroadcast(server, commandLine, out);

            // create an outputstream to a temp file so Console output can be redirected...
            File tempOutputFile = File.createTempFile("bes", ".txt");
            String viewOutput;
            try {

            // The view command writes to a temp file as UTF-8, so its whole output can be read
            // back and escaped before anything reaches out.
            FileOutputStream fileOutputStream = new FileOutputStream( tempOutputFile );
            PrintStream ps = new PrintStream( fileOutputStream );
            PrintWriter  pw = new PrintWriter( new OutputStreamWriter( ps, "UTF-8" ) );

            try {
                // Same command line and debug flag as -view; only the destination writer differs.
                ebViewCommand.doCommand(server, commandLine, debug, pw);
            } finally {
                // close outpusteamd to force flush...
                pw.close();
                // The writer must be closed before the file is read back, or buffered text would be
                // missing from viewOutput.
                ps.close();
            }

            // get string of output so we can "clean" it for html display
            // getStreamString closes the file stream itself.
            viewOutput = BulkEmailUtils.getStreamString( new FileInputStream (tempOutputFile), "UTF-8");
            } finally {
                tempOutputFile.delete();
            }

            // 
            // replace special html characters (&, > and <) with valid html escape synax.
            // 
            viewOutput = viewOutput.replaceAll("&", "&amp;");
            // This runs after the & pass. Escaping & later would turn "&lt;" into "&amp;lt;".
            viewOutput = viewOutput.replaceAll("<", "&lt;");
            viewOutput = viewOutput.replaceAll(">", "&gt;");

            // escape the broadcast name the same way before putting it in the title
            String title = String.valueOf(beb.getName());
            // String.valueOf turns a null name into "null" instead of failing. The escaping
            // follows the same &-first order as the body.
            title = title.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");

            // "prepend" html header, title and pre tags...
            out.println("<html><title>"+title+ "</title><pre>");

            // dump converted text...
            out.println(viewOutput);

            // "postpend" proper closing /pre and /html tags...
            out.println("</pre></html>");

        }
        else{
            // will already be in html format. No html craziness required...
            ebViewCommand.doCommand(server, commandLine, debug, out);
        }


    }

    
    /** 
     * This method outputs the "usage" information for this ebTool command.
     *
     * @param out - the "Printwriter" object for console output.
     */
    public static void doCommandHelp(PrintWriter out)
    {
        out.println();
        Properties prop = ebTool.getProperties();
        // Prints the -view usage text, because this command hands its command line on to the view
        // command.
        out.println(prop.getProperty("ViewUsage.txt"));
    }

    /** 
     * This method returns the MIME type of the output created by this class.
     *
     * @return - MIME type of the output created by this class.
     */
    public static String getContentType() { return "text/html;charset=utf-8"; }
}
