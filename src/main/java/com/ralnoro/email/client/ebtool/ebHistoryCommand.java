package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Implementation of history command where the contents of history file is
 * extracted from the server and displayed as XML
 * 
 */
public class ebHistoryCommand implements ebCommandInterface {
	/**
	 * Method doCommand implementation of broadcast history command
	 * 
	 * @param server
	 *            instance to the BulkEmailServer instance
	 * @param cmdLineArguments
	 *            command line arguments
	 * @param debug
	 *            whether or not to debug i.e. print stack traces
	 * @param out
	 *            reference to the printwriter instance
	 * @throws Exception
	 */
	public static void doCommand(BulkEmailServer server,
			Properties cmdLineArguments, boolean debug, PrintWriter out)
			throws Exception {
		// Declared outside the try so the catch block can log it; it stays null if the failure
		// happens before the summary is built.
		String summary = null;

		PrintWriter outstream = null;
		boolean hasFile = false;
		BulkEmailServerRemoteStream stream = null;

		try {
			BulkEmailBroadcast broadcast = null;

			if (cmdLineArguments.containsKey("out")) {
				hasFile = true;
				String file = cmdLineArguments
						.getProperty("out");
				FileOutputStream fs = new FileOutputStream(file);
				outstream = new PrintWriter(new OutputStreamWriter(fs,
						"UTF-8"));
			} else {
				outstream = out;
			}

			broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);

			// Retrieve the broadcast history data from the server.

			stream = server.getHistoryXML(broadcast.getMoniker());

			System.out.println("History data of broadcast "
					+ broadcast.getName() + " retrieved successfully.");

			BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(
					stream);
			if (!cmdLineArguments.containsKey("replies")) {
				// Write the data into the output stream
				ebTool.streamDump(adapter, outstream);
			} else {
				// With replies, the whole history is read into memory as one string so the summary
				// can be inserted.
				String xml = BulkEmailUtils.getStreamString(adapter, "UTF-8");

				Properties rargs = new Properties();
				rargs.setProperty("moniker", broadcast.getMoniker());
				if (cmdLineArguments.containsKey("details")) {
					rargs.setProperty("details", "true");
				}
				rargs.setProperty("replies", "true");
				if (cmdLineArguments.containsKey("period")) {
					rargs.setProperty("period", cmdLineArguments.getProperty(
							"period", "0"));
				}

				StringWriter swriter = new StringWriter();
				PrintWriter rout = new PrintWriter(swriter);
				// The summary command writes into an in-memory buffer so its output can be spliced
				// into the history XML instead of going to the caller's writer.
				ebSummaryCommand.doCommand(server, rargs, debug, rout);
				rout.close();
				summary = swriter.getBuffer().toString();

				// Literal replacement so that '$' or '\' in the summary are kept as-is
				xml = xml.replace("</HistorySummary>", summary
						+ "</HistorySummary>");

				System.out.println("Summary is inserted into the history xml.");

				// This is read as a JVM system property. The parse only logs diagnostics, and the
				// XML is still printed if parsing fails.
				if (!Boolean.getBoolean("DisableExtraLogInReports")) {
					try {
						ByteArrayInputStream inputStream = new ByteArrayInputStream(
								xml.getBytes());
						BulkEmailUtils.parseXML(inputStream);
					} catch (Exception exp) {
						System.out
								.println("Exception occurred while parsing the history data of broadcast "
										+ broadcast.getName());
						exp.printStackTrace();

						System.out.println("Following is the xml returned:");
						System.out.println(xml);
					}
				}

				outstream.println(xml);
			}

			// Only the file writer opened here is closed; the caller's writer is left open.
			if (hasFile) {
				outstream.close();
			}
			stream.close();
			adapter.close();
		} catch (Exception e) {
			// With the xml option, the error output is wrapped in error tags so it stays
			// well-formed XML.
			if (cmdLineArguments.containsKey("xml")) {
				out.println("<error>");
			}

			System.out.println("An exception has occurred. Summary xml:");
			System.out.println(summary);

			String msg = e.getMessage();
			if (msg != null) {
				// Messages already prefixed with "ERROR:" are printed unchanged; others go through
				// postError. A null message prints nothing.
				if (!msg.startsWith("ERROR:")) {
					ebTool.postError(out, msg);
				} else {
					out.println(msg);
				}
			}
			e.printStackTrace();
			if (debug) {
				e.printStackTrace(out);
			}
			if (cmdLineArguments.containsKey("xml")) {
				out.println("</error>");
			}
			if (hasFile && outstream != null) {
				outstream.close();
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}
	}

	/**
	 * doCommandHelp - Method implementation of history command help.
	 * 
	 * @param out
	 *            reference to the printwriter instance.
	 */
	public static void doCommandHelp(PrintWriter out) {
		out.println();

		Properties props = ebTool.getProperties();

		out.println(props.getProperty("HistoryUsage.txt"));
	}
}
