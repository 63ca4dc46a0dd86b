/*
 * Static helpers for an editor: path cleanup and joining, XML parsing with external entities
 * turned off, localized message text, fatal-error dialogs, stream and reader copying, and
 * look-and-feel selection. Message text comes from one Properties object loaded on the first
 * getProperties() call and cached; formatMessage and postFatalMessage both read it. Most helpers
 * catch their own exceptions and return null, an empty string or a fallback instead of throwing.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.text.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class StaticUtils {

	/**
	 * Replaced on every parseXML call, so it holds the builder from the latest parse.
	 */
	private static DocumentBuilder docBuilder =null;


	/**
	 * When the first character is a double quote and the length exceeds one, the first and last
	 * characters are both dropped, so "\"C:\\My Dir\"" becomes C:\My Dir; null and other strings
	 * come back unchanged.
	 */
	public static String fixupPath(String inpath) {
		if (inpath == null) {
			return null;
		}
		if (inpath.length() > 1 && inpath.charAt(0) == '"') {
			inpath = inpath.substring(1, inpath.length() - 1);
		}
		return inpath;
	}

	/**
	 * Strips every trailing separator from path1 and every leading separator from path2, then
	 * joins them with exactly one; with "/" as separator, "a//" and "/b" give "a/b".
	 */
	public static String joinPath(String path1, String path2) {
		String sPath = "";

		String sTemp1 = path1;
		String sTemp2 = path2;

		while (sTemp1.endsWith(java.io.File.separator)) {
			sTemp1 = sTemp1.substring(0, sTemp1.length() - 1);
		}

		while (sTemp2.startsWith(java.io.File.separator)) {
			sTemp2 = sTemp2.substring(1, sTemp2.length());
		}

		sPath = sTemp1 + java.io.File.separator + sTemp2;
		return sPath;
	}

	public static String joinPath(String path1, String path2, String path3) {
		return joinPath(joinPath(path1, path2), path3);
	}
	

	
	/**
	 * Turns off external general and parameter entities before building the parser, then parses
	 * the stream opened from the URL.
	 */
	public static Document parseXML(URL inStream) throws ParserConfigurationException, SAXException,
	IOException {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilder = dbf.newDocumentBuilder();
		doc = docBuilder.parse(inStream.openStream());
		return doc;
	}	
	

	public static Document parseXML(InputStream inStream) throws ParserConfigurationException, SAXException,
	IOException {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilder = dbf.newDocumentBuilder();
		doc = docBuilder.parse(inStream);
		return doc;
	}


	/**
	 * Cached resource text shared by getProperties() and every method that reads messages.
	 */
	private static Properties m_serverprops = null;

	/**
	 * Loaded once, on the first call, for this class and the default locale; later calls return
	 * the cached object.
	 */
	public static Properties getProperties() {
		try {
			if (m_serverprops == null) {
				StaticUtils utils = new StaticUtils();
				m_serverprops = getProperties(utils.getClass());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_serverprops;
	}
	
	/**
	 * Looks up the pattern under key and fills in the argument; any exception during lookup or
	 * formatting yields an empty string.
	 */
	public static String formatMessage(String key, String arg1) { 
		try{
			Properties props = getProperties();
			return Message.format(props.getProperty(key), arg1);
		} catch( Exception e) { 
			return ""; 
		}
	}
	
	public static String formatMessage(String key, String arg1, String arg2) { 
		try{
			Properties props = getProperties();
			return Message.format(props.getProperty(key), arg1, arg2);
		} catch( Exception e) { return ""; }
		
	}
	
	public static String formatMessage(String key, String arg1, String arg2, String arg3) { 
		try { 
			Properties props = getProperties();
			return Message.format(props.getProperty(key), arg1, arg2, arg3);
		} catch( Exception e) { return ""; }
	}
	
	
	
	/**
	 * Tries the Windows look and feel, falls back to Motif, and ignores failure of both; the
	 * dialog title is the FatalError.txt resource.
	 */
	public static void postFatalMessage(String message) { 
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch( Exception e) {
			try {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
			} catch( Exception eatit) {}				
		}
		
		JOptionPane.showMessageDialog(null, message, getProperties().getProperty("FatalError.txt"), JOptionPane.ERROR_MESSAGE);
	}
	
	 /**
	  * Decodes with the platform default charset and returns null if reading fails.
	  */
	 public static String getStreamString(InputStream in) { 
		try { 
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			return new String(out.toByteArray());
		} catch (Exception e) { 
		}
		return null;
	} 
	 
	 /**
	  * Joins lines with "\n" and no trailing newline, so "a\r\nb\n" becomes "a\nb"; a null reader
	  * gives "".
	  */
	 public static String getReaderString(Reader reader){ 
		 String text="";
		 if(reader != null){ 
			 try{ 
				 BufferedReader bufReader = new BufferedReader(reader);
				 String input;
				 String sep = "";
				 while((input = bufReader.readLine())!=null){ 
					 text += sep + input;
					 sep = "\n";
				 }
			 }catch(Exception e){ 
				 e.printStackTrace();
			 }
		 }
		 
		
		 return text;
	 }
	 
	 /**
	  * Each line is rewritten with the platform line separator; closing the BufferedWriter also
	  * closes the wrapped writer.
	  */
	 public static void copyUtil(Reader reader, Writer writer) throws Exception{ 
		 BufferedReader bufReader = new BufferedReader(reader);
		 BufferedWriter bw = new BufferedWriter(writer);
		 String input;
		 while((input = bufReader.readLine())!=null){ 
			 bw.write(input);
			 bw.newLine();
		 }
		 bw.flush();
		 bw.close();
	 }
	 
    public static String getStreamString(InputStream in, String encoding) { 
		try { 
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			return new String(out.toByteArray(), encoding);
		} catch (Exception e) { e.printStackTrace();
		 }
		return null;
	}    
	
	/**
	 * Copies in 2048-byte chunks until read returns -1.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws Exception { 
		byte buffer[] = new byte[2048];
		int count = 0;
		// This first read sits outside the try, so a failure here propagates to the caller and
		// neither stream is closed.
		count = in.read(buffer);
		try {			
			while (count != -1) { 
				out.write(buffer, 0, count);
				count = in.read(buffer);
			}
		} catch( Exception e) { e.printStackTrace(); }
		// Both streams are closed after copying, so callers must not reuse them.
		in.close();
		out.close();
	} 
		
	/**
	 * Builds a NODE line with the canonical local host name, a blank line, then the exception
	 * message; any failure yields "".
	 */
	public static String exceptionString(Exception e) { 
		try { 
			StringWriter swriter = new StringWriter();
			PrintWriter pwriter = new PrintWriter(swriter);
			String localhost  = java.net.InetAddress.getLocalHost().getCanonicalHostName();
			pwriter.write("NODE=\""+localhost+"\"\n\n");
			pwriter.write(e.getMessage() + "\n");
			pwriter.close();
			swriter.close();
			return swriter.getBuffer().toString();
		} catch(Exception ex){
		}
		return "";
	}
	 

	/**
	 * Order of choice: the xsleditor.laf system property, then the system look and feel, then the
	 * cross-platform one.
	 */
	public static String getLAF() {
		// Look and feel can be specified as an argument XSLEditor
		String laf = System.getProperty("xsleditor.laf", null);
		if( laf != null ) {
			try {
				UIManager.setLookAndFeel(laf);
				UIManager.setLookAndFeel(laf);
				return laf;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			laf=UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(laf);
			UIManager.setLookAndFeel(laf);
			return laf;
		} catch (Exception eatit) {     
			// Only the name is returned here; this look and feel is not installed.
			return UIManager.getCrossPlatformLookAndFeelClassName();
		}
	}
	
	
	
	/**
	 * Wraps the TextResources for the default locale and the given class; on failure the trace is
	 * printed and an empty Properties is returned.
	 */
	public static Properties getProperties(Class cls) throws Exception {
		try {
			java.util.Locale locale = java.util.Locale.getDefault();
			return new com.ralnoro.visuals.common.TextResources(locale,cls);
		} catch (Exception e) {
			e.printStackTrace();
			return new Properties();				
		}
	}
	
}
