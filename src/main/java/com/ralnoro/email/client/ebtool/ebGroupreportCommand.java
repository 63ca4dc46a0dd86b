/*
 * Produces a group's cumulative report, either as XML built locally or as HTML fetched from the
 * web application's cumulativeTable.jsp. For HTML, doCommand reads its options from the argument
 * properties and can first trigger a flush and wait. It then builds a query URL from URL-encoded
 * values and either streams the response to the output writer or rewrites it into a standalone
 * file. When mailto is given and no out file is named, a temporary file is created so the
 * rewritten HTML can be attached to a multipart message sent over SMTP. Help text and the HTML
 * init template come from ebTool's shared properties.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.webapps.BroadcastUtil;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ebGroupreportCommand implements ebCommandInterface {

	public static void doCommand(BulkEmailServer server,
			Properties cmdLineArguments, boolean debug, PrintWriter out)
			throws Exception {
		// The xml key takes priority; in that mode only period, subs, path, out, history and debug
		// are used.
		if (cmdLineArguments.containsKey("xml")) {
			doXmlReport(server, cmdLineArguments, debug, out);
			return;
		}
		Properties props = ebTool.getProperties();

		String group = cmdLineArguments.getProperty("path", "//");
		String webapp = server.getServerProperties().getProperty("WebAppURL",
				null);
		String rname = cmdLineArguments.getProperty("report", "com");
		String title = cmdLineArguments.getProperty("title", null);
		boolean per = cmdLineArguments.containsKey("percents");
		boolean subs = cmdLineArguments.containsKey("subs");

		String mailto = cmdLineArguments.getProperty("mailto", null);
		String subject = cmdLineArguments.getProperty("subject",
				"Group Report");

		long period = Long.parseLong(cmdLineArguments.getProperty("period",
				"30"));
		// Period is in days and one day is 86,400,000 ms, so the default of 30 gives 2,592,000,000
		// ms; multiplying by the long period keeps the product from overflowing int.
		long calcperiod = 86400000 * period;

		boolean excel = cmdLineArguments.containsKey("excel");
		String wait = cmdLineArguments.getProperty("wait", null);
		// This optional settle step asks the web app to flush through the crumb URL, with
		// "crumblet" swapped for "operate?action=flush". It then waits the given number of
		// seconds, flushes again and waits a further 10 s. Any failure is printed and the report
		// still runs.
		try {
			if (wait != null) {
				BulkEmailServerConfig c = server.getConfigObject();
				String crumblet = c.getCrumbHREF();
				String flusher = crumblet.replaceAll("crumblet",
						"operate?action=flush");
				URL flushUrl = new URL(flusher);
				try {
					// Reading the stream to its end drives the request; the size is discarded and
					// flush errors are ignored.
					BulkEmailUtils.getStreamSize(flushUrl.openStream());
				} catch (Exception ignore) {
				}
				long waitL = Long.parseLong(wait);
				Object waitObject = new Object();
				System.out.println(new StringBuilder().append("NOTE: Waiting ")
						.append(waitL).append(" seconds for stragglers.")
						.toString());
				// wait needs the monitor held, and no other code can notify this local object, so
				// the pause runs its full length, e.g. wait=60 gives 60,000 ms.
				synchronized (waitObject) {
					waitObject.wait(waitL * 1000);
				}
				flushUrl = new URL(flusher);
				try {
					BulkEmailUtils.getStreamSize(flushUrl.openStream());
				} catch (Exception ignore) {
				}
				synchronized (waitObject) {
					waitObject.wait(10000);
				}
			}
		} catch (Exception ouch) {
			ouch.printStackTrace();
		}

		// This check comes after the wait, so the flush and pause still run when WebAppURL is
		// missing.
		if (webapp == null)
			throw new Exception("WebAppURL server property has not been set.");
		// Email needs a file to attach, so a temporary .html path is stored back into the
		// arguments, which sends the code below into the file-writing branch.
		if ((mailto != null) && (!cmdLineArguments.containsKey("out"))) {
			File tempFile = File.createTempFile("bes_report", ".html");
			cmdLineArguments.setProperty("out", tempFile.getAbsolutePath());
		}

		try {
			// Sets the JDK's default URL read timeout to 7,200,000 ms (two hours) so a slow report
			// does not time out mid-read.
			System.setProperty("sun.net.client.defaultReadTimeout",
					Long.toString(7200000L));
		} catch (Exception e) {
			e.printStackTrace();
		}

		BulkEmailBroadcastGroup g = server.getBroadcastGroup(group);
		String gpath = g.getGroupPath();
		gpath = URLEncoder.encode(gpath, "UTF-8");
		String s = cmdLineArguments.getProperty("server", "localhost");
		s = URLEncoder.encode(s, "UTF-8");
		String u = cmdLineArguments.getProperty("user", "");
		u = URLEncoder.encode(u, "UTF-8");
		String p = cmdLineArguments.getProperty("password", "");
		p = URLEncoder.encode(p, "UTF-8");
		// from is the current time and to is one period earlier, both as Timestamp strings encoded
		// for the query.
		String start = new Timestamp(System.currentTimeMillis()).toString();
		start = URLEncoder.encode(start, "UTF-8");
		String end = new Timestamp(System.currentTimeMillis() - calcperiod)
				.toString();
		end = URLEncoder.encode(end, "UTF-8");
		rname = URLEncoder.encode(rname, "UTF-8");
		if (title != null)
			title = URLEncoder.encode(title, "UTF-8");
		// Every value appended is already URL-encoded; percentReport and subs are sent as true or
		// false.
		String url = new StringBuilder().append(webapp)
				.append("cumulativeTable.jsp").toString();
		url = new StringBuilder().append(url).append("?server=").append(s)
				.toString();
		url = new StringBuilder().append(url).append("&user=").append(u)
				.toString();
		url = new StringBuilder().append(url).append("&password=").append(p)
				.toString();
		url = new StringBuilder().append(url).append("&group=").append(gpath)
				.toString();
		url = new StringBuilder().append(url).append("&from=").append(start)
				.toString();
		url = new StringBuilder().append(url).append("&to=").append(end)
				.toString();
		url = new StringBuilder().append(url).append("&reportName=")
				.append(rname).toString();
		url = new StringBuilder().append(url).append("&percentReport=")
				.append(per).toString();
		url = new StringBuilder().append(url).append("&subs=").append(subs)
				.toString();
		if (title != null) {
			url = new StringBuilder().append(url).append("&t=").append(title)
					.toString();
		}
		if (debug) {
			// the password is masked so it does not end up in the output
			System.out.println(new StringBuilder()
					.append("NOTE: Post url - ")
					.append(url.replace("&password=" + p, "&password=****"))
					.toString());
		}
		URL c = new URL(url);
		InputStream i = c.openStream();
		// With out set, the whole response is read into memory and rewritten before being written,
		// rather than streamed.
		if (cmdLineArguments.containsKey("out")) {
			String file = cmdLineArguments.getProperty("out");
			FileOutputStream fs = new FileOutputStream(file);
			OutputStreamWriter w = new OutputStreamWriter(new PrintStream(fs),
					"UTF-8");

			String html = BulkEmailUtils.getStreamString(i, "UTF-8");

			// Relative links to the progress pages are made absolute by prefixing webapp, so the
			// saved file works when opened away from the server; replaceAll treats each page name
			// as a regex, so its dot matches any character.
			html = html.replaceAll("responseProgress.jsp", new StringBuilder()
					.append(webapp).append("responseProgress.jsp").toString());
			html = html.replaceAll("successProgress.jsp", new StringBuilder()
					.append(webapp).append("successProgress.jsp").toString());
			html = html.replaceAll("failureProgress.jsp", new StringBuilder()
					.append(webapp).append("failureProgress.jsp").toString());
			html = html.replaceAll("eventGroupProgress.jsp",
					new StringBuilder().append(webapp)
							.append("eventGroupProgress.jsp").toString());
			html = html.replaceAll("eventProgress.jsp", new StringBuilder()
					.append(webapp).append("eventProgress.jsp").toString());
			html = html.replaceAll("passGroupProgress.jsp",
					new StringBuilder().append(webapp)
							.append("passGroupProgress.jsp").toString());
			html = html.replaceAll("passProgress.jsp", new StringBuilder()
					.append(webapp).append("passProgress.jsp").toString());

			// Unless excel is set, the two marker comments become an opening and a closing HTML
			// comment, which hides whatever the page holds between them.
			if (!excel) {
				html = html.replaceAll(
						"<!-- BA7B9D060CC4AA0C0E12438722457A9E -->", "<!--");
				html = html.replaceAll(
						"<!-- BA7B9D060CC4AA0C0E12438708202508 -->", "-->");
			}

			// Uses the same encoded server, user and password values as the report query.
			String magicCrumb = new StringBuilder().append(webapp)
					.append("ebtool?action=magic").toString();
			magicCrumb = new StringBuilder().append(magicCrumb)
					.append("&server=").append(s).toString();
			magicCrumb = new StringBuilder().append(magicCrumb)
					.append("&user=").append(u).toString();
			magicCrumb = new StringBuilder().append(magicCrumb)
					.append("&password=").append(p).toString();

			String t = props.getProperty("GroupInit.html.txt");

			// Each {0} in the template becomes the magic URL.
			t = t.replaceAll("\\{0\\}", magicCrumb);

			html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E1243871430A71F -->",
					t);

			// Only a lowercase <body> tag gets the onload handler; the next marker is replaced by
			// an image that loads the magic URL, followed by the closing body and HTML tags.
			html = html.replaceAll("<body>", "<body onload=\"init()\">");
			html = html.replaceAll("<!-- BA7B9D060CC4AA0C0E1243871CDE6AEA -->",
					new StringBuilder().append("<img src=\"")
							.append(magicCrumb).append("\"/></body></HTML>")
							.toString());

			// The charset META goes in front of everything so a viewer reads the file as UTF-8,
			// matching the writer's encoding.
			html = new StringBuilder().append(
					"<META http-equiv=\"Content-Type\" "
							+ "content=\"text/html; charset=UTF-8\">").append(
					html).toString();

			w.write(html);
			// Closing the writer flushes the text before the file is attached below.
			w.close();
			fs.close();

			if (mailto != null) { // send via email
				BulkEmailServerConfig cfg = server.getConfigObject();
				Session mailSession = BulkEmailUtils.getPreviewSession(cfg);

				String fa = EmailServerClientUtils.formatMessage(
						"EmailFrom.txt", server.getConnectionInfo()
								.getClientUser());
				InternetAddress from = null;

				// If the sender formatted for the client user is not a valid address, the same
				// template is retried with admin@localhost; a second failure propagates.
				try {
					from = new InternetAddress(fa);
				} catch (Exception e) {
					fa = EmailServerClientUtils.formatMessage("EmailFrom.txt",
							"admin@localhost");
					from = new InternetAddress(fa);
				}
				MimeMessage message;
				message = new MimeMessage(mailSession);
				// Re-sets the display name with UTF-8 encoding so non-ASCII names survive in the
				// header.
				from.setPersonal(from.getPersonal(), "UTF-8");
				message.setFrom(from);

				// mailto is a comma-separated list; each entry is parsed as one TO address, and an
				// invalid one throws before anything is sent.
				String tos[] = mailto.split(",");
				for (int j = 0; j < tos.length; j++) {
					InternetAddress to = new InternetAddress(tos[j]);
					message.addRecipient(Message.RecipientType.TO, to);
				}

				message.setSubject(subject, "UTF-8");
				MimeMultipart mp = new MimeMultipart();
				// The message is multipart/related: an empty text part followed by the report
				// file, attached under the name report.html.
				mp.setSubType("related");

				MimeBodyPart mbp1 = new MimeBodyPart();
				mbp1.setText("");

				MimeBodyPart mbp2 = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(file);
				mbp2.setDataHandler(new DataHandler(fds));
				mbp2.setFileName("report.html");

				mp.addBodyPart(mbp1);
				mp.addBodyPart(mbp2);

				message.setContent(mp);
				SMTPTransport.send(message);
			}
		} else {
			// Without an out file, the raw response is copied unchanged to the writer, with no
			// link rewriting and no META prefix.
			ebTool.streamDump(i, out);
		}
	}

	/**
	 * Prints a blank line, then the usage text held under GroupreportUsage.txt.
	 */
	public static void doCommandHelp(PrintWriter out) {
		out.println();
		Properties props = ebTool.getProperties();
		out.println(props.getProperty("GroupreportUsage.txt"));
	}

	private static void doXmlReport(BulkEmailServer server,
			Properties cmdLineArguments, boolean debug, PrintWriter out)
			throws Exception {
		PrintWriter outstream;
		long period = Long.parseLong(cmdLineArguments.getProperty("period",
				"30"));
		boolean subs = cmdLineArguments.containsKey("subs");

		String group = cmdLineArguments.getProperty("path", "//");
		if (cmdLineArguments.containsKey("out")) {
			String file = cmdLineArguments.getProperty("out");
			FileOutputStream fs = new FileOutputStream(file);
			outstream = new PrintWriter(new OutputStreamWriter(fs, "UTF-8"));
			outstream.println("<?xml version=\'1.0\' encoding=\'utf-8\'?>");
			BroadcastUtil.generateCumXML(server, group, subs, period,
					debug ? 3L : 0L, true, true, true,
					cmdLineArguments.containsKey("history"), outstream);

			outstream.flush();
			outstream.close();

			out.println(new StringBuilder().append(
					"<file>" + file + "</file>").toString());
		} else {
			BroadcastUtil.generateCumXML(server, group, subs, period,
					debug ? 3L : 0L, true, true, true,
					cmdLineArguments.containsKey("history"), out);
		}
	}
}
