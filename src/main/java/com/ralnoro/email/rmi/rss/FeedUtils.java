/*
 * Builds an HTML index page of all RSS feeds in two stages. getFeedListXML asks the server for
 * every feed definition plus its summary and writes them as UTF-8 XML into a temp file, and
 * getFeedIndexPage then runs an XSL template over that file into a second temp HTML file.
 * getFeedIndexTemplate picks the template, and it must resolve inside the config directory. The
 * caller owns the returned HTML file, while the intermediate XML file is always deleted. Any
 * failure is rethrown as a RemoteException after the partial output file is removed.
 */
package com.ralnoro.email.rmi.rss;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A feed utilities class
*/
public class FeedUtils {
  /**
   * Generate a master feed file
   */
  public static File getFeedListXML(BulkEmailServer p_ifc) throws RemoteException {
    File t = null;
    FileOutputStream fout = null;
    PrintWriter out = null;
    try {
      // The base-36 timestamp only tags the name; createTempFile still adds its own unique part,
      // so two calls in the same millisecond do not collide.
      t = File.createTempFile("bes_feeds_"+Long.toString( System.currentTimeMillis(), 36), ".xml");
      fout = new FileOutputStream(t);
      OutputStreamWriter w = new OutputStreamWriter(fout, "UTF-8");
      out = new PrintWriter(w);
      Vector feeds = p_ifc.getRssFeedDefinitions();

      out.println("<?xml version='1.0' encoding='utf-8'?>");
      out.write("<feeds>\n");
      for (int i = 0; i < feeds.size(); i++) {
        RssFeedDefinition rfd = (RssFeedDefinition) feeds.get(i);
        Vector items = null;
        RssFeedSummary summary = null;
        summary = p_ifc.getRssFeedSummary(rfd);
        BulkEmailUtils.serializeRssFeedDefinition(out, rfd, false, items, summary, p_ifc);
      }
			out.println("\n</feeds>\n");
			out.flush();
			out.close();
			return t;
		} catch (Exception ex) {
			// Closing the PrintWriter also closes the writer chain down to fout; if the
			// PrintWriter was never built, only the raw stream can be open.
			if (out != null) out.close(); else closeQuietly(fout);
			if (t != null) t.delete();
			throw new RemoteException(ex.getMessage());
		}
	}

	public static File getFeedIndexTemplate(String p_layout) {
		String p = "";
		if (p_layout != null && p_layout.trim().length() != 0) {
			// For example, "Weekly" becomes "weekly.xsl", while null or blank input falls back to
			// "feedindex.xsl".
			p_layout = p_layout.toLowerCase(Locale.ROOT)+".xsl";
		} else {
			p_layout = "feedindex.xsl";
		}

		File configDir = BulkEmailUtils.getConfigDir();
		p = BulkEmailUtils.joinPath(configDir.getAbsolutePath(), p_layout);
		File f = new File(p);
		// A layout such as "../other" canonicalizes to a path outside the config directory and is
		// rejected here instead of being read.
		if (!isWithinDir(configDir, f)) {
			throw new IllegalArgumentException("Invalid layout: " + p_layout);
		}
		return f;
	}

	private static boolean isWithinDir(File p_dir, File p_file) {
		try {
			String dir = p_dir.getCanonicalPath();
			String file = p_file.getCanonicalPath();
			// The trailing separator keeps a sibling directory such as "config2" from passing as
			// inside "config".
			String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
			return file.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside the directory, so the
			// layout is refused.
			return false;
		}
	}

	private static void closeQuietly(Closeable p_c) {
		if (p_c == null) return;
		try {
			p_c.close();
		} catch (IOException e) {
		}
	}

	public static File getFeedIndexPage(Locale p_lcl, BulkEmailServer p_ifc, String p_layout) throws RemoteException {
		Locale dl = Locale.getDefault();
		InputStream xslStream = null;
		InputStream dataStream = null;
		OutputStreamWriter w = null;
		File xmlFile = null;
		File tt = null;
		try {
		  // The default locale is JVM-wide, so other threads see p_lcl until the finally block
		  // restores the saved value.
		  if (p_lcl != null) Locale.setDefault(p_lcl);
			Transformer t = null;
			TransformerFactory tFactory = TransformerFactory.newInstance();
			File xslFile = getFeedIndexTemplate(p_layout);
			xslStream = xslFile.toURL().openStream();
			// set up the xslt transform
			t = tFactory.newTransformer(new StreamSource(xslStream));
			// now get the feeds
			xmlFile = getFeedListXML(p_ifc);
			dataStream = xmlFile.toURL().openStream();

			tt = File.createTempFile("bes_feed_"+Long.toString( System.currentTimeMillis(), 36), ".html");
			w = new OutputStreamWriter(new FileOutputStream(tt), "UTF-8");
		
			String bessURL = p_ifc.getConfigObject().getTrackerHREF();
			if (bessURL == null) bessURL = "";
			if (bessURL.endsWith("redir")) bessURL = bessURL.substring(0, bessURL.length() - "redir".length());
			t.setParameter("bessURL", bessURL);
			
			// transform the data
			t.transform(new StreamSource(dataStream), new StreamResult(w));
			// close the streams
			w.close();
			xslStream.close();
			dataStream.close();
			return tt;
		} catch (Exception ex) {
			// The writer is closed before the partial HTML file is deleted; the finally block
			// closes it again harmlessly.
			closeQuietly(w);
			if (tt != null) tt.delete();
			throw new RemoteException(ex.getMessage());
		} finally {
		  // turn the locale back
		  Locale.setDefault(dl);
		  closeQuietly(w);
		  closeQuietly(xslStream);
		  closeQuietly(dataStream);
		  // The feed-list XML exists only as transform input, so it is removed on both success and
		  // failure.
		  if (xmlFile != null) xmlFile.delete();
		}
	}
	
	public static void main(String[] args) {
		try {
      // Manual run that builds the default index page and ignores the returned file.
      BulkEmailServer besIface = BulkEmailClientConnectionFactory.getServerConnection("besserver.example", "admin", "<password>", false);
      getFeedIndexPage(null, besIface , null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
