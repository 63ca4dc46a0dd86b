package com.ralnoro.email.client.report;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.visuals.common.PrintPreview;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.util.ContentParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.PlainDocument;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report viewer as the monitor's summarize command opens it on a broadcast that has been sent:
 * its summary view commands, the XSL editor, e-mail and save. Needs a display (skipped when headless).
 */
public class ReportViewerTest {

  private static BulkEmailServer s_server;
  private static BulkEmailMonitor s_monitor;
  private static ReportViewer s_viewer;

  @BeforeClass
  public static void openViewer() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    s_server = TestServer.login("report-viewer", "");
    s_monitor = open(s_server);
    String name = "Report viewer " + RUN;
    table("REPORT_VIEWER", address("report-row"));
    BulkEmailBroadcastGroup group = s_server.createGroup(null, name);
    // the group selected in the explorer tree, the broadcast made in it, then selected in the list, as clicks do
    selectGroup(s_monitor, name);
    BulkEmailBroadcast b = s_server.newEmailBroadcast(5);
    b.setName(name);
    b.setProvider(new BulkEmailDataProviderImpl("org.h2.Driver", H2, "sa", ""));
    b.setTable("REPORT_VIEWER");
    b.setAddrVar("EMAIL");
    b.setSubject(name);
    b.setFrom("bulkemail@localhost");
    b.setTextStream(new BulkEmailServerRemoteStreamImpl(new ByteArrayInputStream("Report text".getBytes("UTF-8")), "UTF-8"));
    String moniker = s_server.createEmailBroadcast(group, b);
    JTable list = all(s_monitor.getBroadcastExplorerView(), JTable.class).get(0);
    poll(() -> list.getRowCount() == 1, "the broadcast in the list");
    s_server.executeEmailBroadcast(s_server.getBroadcast(moniker));
    poll(() -> {
      Vector v = s_server.getHistoryRecords(moniker);
      return !v.isEmpty() && "Completed".equals(((HistoryRecord) v.get(0)).getStatus());
    }, "the completed send");
    // the list may be redrawn (selection cleared) by the send's late events: select and summarize again then
    s_viewer = poll(() -> {
      onEdt(() -> {
        list.setRowSelectionInterval(0, 0);
        list.dispatchEvent(new FocusEvent(list, FocusEvent.FOCUS_GAINED));
      });
      command(s_monitor, "_summarize_");
      for (int i = 0; i < 40; i++, Thread.sleep(100))
        for (Window w : Window.getWindows())
          if (w instanceof ReportViewer && w.isShowing() && ((ReportViewer) w).getBroadcast().getName().equals(name))
            return (ReportViewer) w;
      return null;
    }, "a report viewer");
  }

  @AfterClass
  public static void close() throws Exception {
    if (s_viewer != null)
      onEdt(() -> s_viewer.close());
    if (s_monitor != null)
      onEdt(() -> s_monitor.dispose());
  }

  private static final String XSL = "<?xml version=\"1.0\"?>\n"
      + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
      + "<xsl:template match=\"/HistorySummary\"><html><body>sent=<xsl:value-of select=\"totalEmailsSent\"/></body></html></xsl:template>\n"
      + "</xsl:stylesheet>";

  /** Sends the command as the viewer's menu does, without waiting for the dialogs it opens. */
  private static void viewer(Object frame, String c) {
    SwingUtilities.invokeLater(() -> ((XMLCommandListener) frame).processCommand(new XMLCommandEvent(frame, ActionEvent.ACTION_PERFORMED, c)));
  }

  private static String text(BulkEmailServerRemoteStream s) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] b = s.read(8192); b != null; b = s.read(8192))
      out.write(b);
    s.close();
    return out.toString("UTF-8");
  }

  private static boolean hasView(String name) throws Exception {
    for (Object v : s_server.getSummaryViews())
      if (name.equalsIgnoreCase(((EmailSummaryView) v).getName()))
        return true;
    return false;
  }

  /** The menu item under c that matches. */
  private static JMenuItem menuItem(Component c, Predicate<JMenuItem> p) {
    if (c instanceof JMenuItem && !(c instanceof JMenu) && p.test((JMenuItem) c))
      return (JMenuItem) c;
    for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents()) {
      JMenuItem m = menuItem(k, p);
      if (m != null)
        return m;
    }
    return null;
  }

  /**
   * Chooses the view in the viewer's view menu, once the menu lists it and is rebuilt (after a
   * change the viewer reloads the views and marks the current one again).
   */
  private static void select(String name) throws Exception {
    JMenuItem item = poll(() -> {
      JMenuItem i = menuItem(s_viewer.getJMenuBar(), x -> name.equalsIgnoreCase(x.getText()));
      return i != null && menuItem(s_viewer.getJMenuBar(), x -> x.isSelected() && String.valueOf(x.getActionCommand()).startsWith("dynamicMenu")) != null ? i : null;
    }, "the view " + name + " in the menu");
    if (name.equalsIgnoreCase(s_viewer.getTabber().getLastSelectedReport()))
      return; // shown already
    // no cached page: the view's report is fetched; the choice is kept once it has been
    onEdt(() -> s_viewer.getTabber().html = null);
    SwingUtilities.invokeLater(() -> item.doClick());
    poll(() -> name.equalsIgnoreCase(s_viewer.getTabber().getLastSelectedReport()) && s_viewer.getTabber().html != null, "the view shown");
  }

  /** Picks the file in the save dialog the command opens. */
  private static void saveTo(Object frame, File f) throws Exception {
    Set<Window> before = windows();
    viewer(frame, "_save_as_");
    Window w = window(null, before);
    JFileChooser fc = poll(() -> all(w, JFileChooser.class).get(0), "the file chooser");
    onEdt(() -> {
      fc.setSelectedFile(f);
      fc.approveSelection();
    });
  }

  /** The editor the viewer's edit command opens on the view. */
  private static SummaryEditorFrame edit(String name) throws Exception {
    select(name);
    viewer(s_viewer, "_edit_summary_");
    return window(SummaryEditorFrame.class);
  }

  @Test
  public void addSummaryViewCopiesTheModelAndOpensTheEditor() throws Exception {
    String name = "rvaddxsl" + RUN; // "xsl" in a name stays in the view's name
    viewer(s_viewer, "_add_summary_");
    AddSummaryDialog d = window(AddSummaryDialog.class);
    type(d, 0, name);
    choose(d, "summary");
    press(d, "OK");
    poll(() -> hasView(name), "the new view on the server");
    assertEquals(text(s_server.getSummaryTemplate("summary")), text(s_server.getSummaryTemplate(name)));
    SummaryEditorFrame editor = window(SummaryEditorFrame.class);
    assertTrue(editor.getTitle(), editor.getTitle().contains("Rvaddxsl"));
    onEdt(() -> editor.dispose());
  }

  @Test
  public void xslEditedInTheEditorIsSavedAndApplied() throws Exception {
    String name = "rvedit" + RUN;
    s_server.createSummaryView(name, s_server.getSummaryTemplate("summary"));
    SummaryEditorFrame editor = edit(name);
    MainPanel panel = all(editor, MainPanel.class).get(0);
    onEdt(() -> panel.getTabber().getXslTabEditorPane().setSource(XSL));
    viewer(editor, "_transform_");
    poll(() -> panel.getTabber().getHtmlTabEditorPane().getText().contains("sent=1"), "the transformed HTML");
    viewer(editor, "_save_");
    poll(() -> text(s_server.getSummaryTemplate(name)).contains("sent=<xsl:value-of"), "the XSL on the server");
    onEdt(() -> editor.dispose());
    select("summary");
    select(name);
    assertTrue(s_viewer.getTabber().html, s_viewer.getTabber().html.contains("sent=1"));
  }

  @Test
  public void selfClosingBreakInTheOutputRendersAsABreak() throws Exception {
    String name = "rvbreak" + RUN;
    s_server.createSummaryView(name, s_server.getSummaryTemplate("summary"));
    SummaryEditorFrame editor = edit(name);
    MainPanel panel = all(editor, MainPanel.class).get(0);
    // xml output writes the line break as <br/>
    String xsl = XSL.replace("<xsl:template", "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>\n<xsl:template")
        .replace("sent=", "one<br/>sent=");
    onEdt(() -> panel.getTabber().getXslTabEditorPane().setSource(xsl));
    viewer(editor, "_transform_");
    String rendered = poll(() -> {
      String t = panel.getTabber().getRenderedHtmlTabRenderedPane().getText();
      return t.contains("sent=1") ? t : null;
    }, "the rendered HTML");
    Set<Window> before = windows();
    SwingUtilities.invokeLater(() -> editor.dispose());
    press(window("Save the changes", before), "No");
    poll(() -> !editor.isShowing(), "the editor closed");
    assertTrue(rendered, rendered.contains("<br>") && !rendered.contains("<b>"));
  }

  @Test
  public void preferencesClosedByTheWindowLeaveTheViewerOpen() throws Exception {
    viewer(s_viewer, "_prefs_");
    ReportViewerPreferences p = window(ReportViewerPreferences.class);
    onEdt(() -> p.dispatchEvent(new WindowEvent(p, WindowEvent.WINDOW_CLOSING)));
    poll(() -> !p.isDisplayable(), "the preferences disposed");
    assertTrue(s_viewer.isShowing());
  }

  @Test
  public void renameSummaryViewRenamesItOnTheServer() throws Exception {
    String name = "rvrename" + RUN;
    s_server.createSummaryView(name, s_server.getSummaryTemplate("summary"));
    select(name);
    viewer(s_viewer, "_rename_summary_");
    RenameSummaryDialog d = window(RenameSummaryDialog.class);
    type(d, 0, "RvRenamed" + RUN);
    press(d, "OK");
    poll(() -> hasView("rvrenamed" + RUN) && !hasView(name), "the renamed view on the server");
    // the renamed view still renders the report
    select("rvrenamed" + RUN);
    assertTrue(s_viewer.getTabber().html, s_viewer.getTabber().html.contains("Broadcast summary"));
  }

  @Test
  public void removeSummaryViewDeletesItsFile() throws Exception {
    String name = "rvremove" + RUN;
    s_server.createSummaryView(name, s_server.getSummaryTemplate("summary"));
    select(name);
    Set<Window> before = windows();
    viewer(s_viewer, "_remove_summary_");
    Window ask = window("Delete the summary view", before);
    press(ask, "Yes");
    poll(() -> !hasView(name), "the view removed on the server");
    assertFalse(new File(TestServer.home(), "reports/" + name + ".xsl").exists());
    poll(() -> !s_viewer.reportExists(name), "the view gone from the viewer");
  }

  @Test
  public void emailSendsTheReportToEachAddress() throws Exception {
    select("default");
    Set<Window> before = windows();
    viewer(s_viewer, "_email_");
    Window ask = window("Send summary list", before);
    type(ask, 0, address("report-mail1") + "," + address("report-mail2"));
    press(ask, "OK");
    assertEquals(Arrays.asList("Summary of Report viewer " + RUN), mailbox(address("report-mail1")));
    assertEquals(1, mailbox(address("report-mail2")).size());
  }

  @Test
  public void saveAsWritesTheReportFile() throws Exception {
    select("default");
    File f = new File(System.getProperty("java.io.tmpdir"), "report-" + RUN + ".html");
    saveTo(s_viewer, f);
    poll(() -> f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("<td>REPORT_VIEWER</td>"), "the saved report");
    f.delete();
  }

  @Test
  public void editorSaveAsWritesTheXslFile() throws Exception {
    String name = "rvsaveas" + RUN;
    s_server.createSummaryView(name, s_server.getSummaryTemplate("summary"));
    SummaryEditorFrame editor = edit(name);
    File f = new File(System.getProperty("java.io.tmpdir"), name + ".xsl");
    saveTo(editor, f);
    poll(() -> f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("Broadcast summary"), "the saved XSL");
    assertFalse(new File(f.getPath() + ".xsl").exists());
    f.delete();
    onEdt(() -> editor.dispose());
  }

  @Test
  public void printPreviewRendersTheReportPagesWithoutAPrinter() throws Exception {
    select("default");
    viewer(s_viewer, "_preview_");
    PrintPreview pp = window(PrintPreview.class);
    long pages = all(pp, JLabel.class).stream().filter(l -> l.getIcon() != null).count();
    onEdt(() -> pp.dispose());
    assertTrue("pages " + pages, pages >= 1);
  }

  @Test
  public void refusedNamesNoAnswerAndEmptyAddressesChangeNothing() throws Exception {
    String name = "rvrules" + RUN;
    s_server.createSummaryView(name, s_server.getSummaryTemplate("summary"));
    select(name);
    Set<Window> before = windows();
    viewer(s_viewer, "_add_summary_");
    AddSummaryDialog add = window(AddSummaryDialog.class);
    type(add, 0, name);
    pressLater(add, "OK");
    Window refused = window("Unique report", before);
    onEdt(() -> refused.dispose());
    assertTrue(add.isShowing());
    press(add, "Cancel");
    assertEquals(null, add.getSummaryView());

    viewer(s_viewer, "_rename_summary_");
    RenameSummaryDialog rename = window(RenameSummaryDialog.class);
    type(rename, 0, "summary");
    pressLater(rename, "OK");
    Window refused2 = window("Unique report", before);
    onEdt(() -> refused2.dispose());
    press(rename, "Cancel");
    assertTrue(hasView(name) && hasView("summary"));

    viewer(s_viewer, "_remove_summary_");
    Window ask = window("Delete the summary view", before);
    press(ask, "No");
    assertTrue(new File(TestServer.home(), "reports/" + name + ".xsl").exists());

    // the default view can be neither renamed nor removed
    select("default");
    for (String c : new String[] {"_rename_summary_", "_remove_summary_"})
      assertFalse(c, menuItem(s_viewer.getJMenuBar(), i -> c.equals(i.getActionCommand())).isEnabled());

    // an empty address list sends nothing
    viewer(s_viewer, "_email_");
    Window mail = window("Send summary list", before);
    type(mail, 0, "  ");
    pressLater(mail, "OK");
    Window notSent = window("Not sent", before);
    onEdt(() -> notSent.dispose());
  }

  @Test
  public void xslThatDoesNotTransformIsNotSavedAndClosingAsksToSave() throws Exception {
    String name = "rvbroken" + RUN;
    s_server.createSummaryView(name, s_server.getSummaryTemplate("summary"));
    SummaryEditorFrame editor = edit(name);
    MainPanel panel = all(editor, MainPanel.class).get(0);
    Set<Window> before = windows();
    onEdt(() -> panel.getTabber().getXslTabEditorPane().setSource("<xsl:stylesheet"));
    viewer(editor, "_save_");
    Window error = window(null, before);
    onEdt(() -> error.dispose());
    assertTrue(text(s_server.getSummaryTemplate(name)).contains("Broadcast summary"));

    // an edited XSL is saved when closing is answered with yes
    onEdt(() -> panel.getTabber().getXslTabEditorPane().setSource(XSL));
    viewer(editor, "_close_");
    Window ask = window("Save the changes", before);
    press(ask, "Yes");
    poll(() -> text(s_server.getSummaryTemplate(name)).contains("sent=<xsl:value-of"), "the XSL saved on closing");
    poll(() -> !editor.isShowing(), "the editor closed");
  }

  @Test
  public void xslHighlightingKeepsAGreaterThanSignInsideAnAttributeValue() throws Exception {
    // split into tokens as the editor's ContentView draws them
    String tag = "<xsl:if test=\"$n > 2\" name=\"x\">";
    PlainDocument doc = new PlainDocument();
    doc.insertString(0, tag, null);
    ContentParser parser = new ContentParser(doc);
    parser.setRange(0, tag.length());
    Vector<String> tokens = new Vector<>();
    for (int mark = 0, i = 0; mark < tag.length() && parser.token != -1 && i < 50; i++, parser.parse()) {
      int end = Math.min(parser.getEndOffset(), tag.length());
      if (end > mark) {
        tokens.add(tag.substring(mark, end).trim());
        mark = end;
      }
    }
    assertTrue(tokens.toString(), tokens.contains("\"$n > 2\""));
  }
}
