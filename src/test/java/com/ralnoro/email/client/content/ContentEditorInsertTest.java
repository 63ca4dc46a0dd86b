package com.ralnoro.email.client.content;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.Test;

/**
 * The content editor's insert commands on a dynamic broadcast opened by the monitor's edit content
 * command: what their dialogs put into the HTML source and how it renders for the sample rows.
 * Needs a display (skipped when headless).
 */
public class ContentEditorInsertTest extends ContentEditorTestSupport {

  /** A dynamic broadcast's editor whose HTML source is the text, the caret at the marker | (removed). */
  private ContentSourceEditorPane html(String test, String source) throws Exception {
    m_editor = edit("CE " + test + " " + RUN, 4, source.replace("|", ""), null, null);
    ContentSourceEditorPane p = m_editor.getTabber().getHtmlTabEditorPane();
    poll(() -> m_editor.getVariables() != null && m_editor.getVariables().contains("NAME"), "the table's variables");
    onEdt(() -> p.setCaretPosition(source.indexOf('|')));
    return p;
  }

  /** The rendered HTML after the refresh command, for the sample row shown. */
  private String rendered() throws Exception {
    send(m_editor, "_refresh_");
    String[] s = new String[1];
    onEdt(() -> s[0] = m_editor.getTabber().getHtmlTabRenderedPane().getText());
    return s[0];
  }

  private static String local(String address) {
    return address.substring(0, address.indexOf('@'));
  }

  @Test
  public void variableRendersTheRowValue() throws Exception {
    ContentSourceEditorPane p = html("variable", "<html><body>Hi |</body></html>");
    send(m_editor, "_insert_var_");
    Window d = window(InsertDialog.class);
    choose(d, "NAME");
    press(d, OK);
    assertTrue(text(p), text(p).startsWith("<html><body>Hi <xsl:value-of select='NAME'"));
    poll(() -> rendered().contains("Hi " + local(ONE)), "the row value rendered");
  }

  @Test
  public void conditionalShowsItsTextForTheMatchingRowOnly() throws Exception {
    ContentSourceEditorPane p = html("conditional", "<html><body>Hi |VIP</body></html>");
    onEdt(() -> p.select(15, 18));
    send(m_editor, "_insert_conditional_");
    Window d = window(IfDialog.class);
    choose(d, "NAME");
    type(d, 0, local(TWO));
    press(d, OK);
    assertEquals("<html><body>Hi <xsl:if test=\"NAME='" + local(TWO) + "'\">\nVIP</xsl:if>\n</body></html>", text(p));
    String first = rendered();
    assertTrue(first, first.contains("Hi") && !first.contains("VIP"));
    send(m_editor, "_next_");
    poll(() -> rendered().contains("VIP"), "the text for the second row");
  }

  @Test
  public void elementCommandsInsertTheirSkeletonsAtTheCaret() throws Exception {
    ContentSourceEditorPane p = html("elements", "<html><body>|</body></html>");
    for (String c : new String[] { "_insert_for_each_element_", "_insert_if_element_", "_insert_value_of_element_", "_insert_variable_element_" })
      send(m_editor, c);
    poll(() -> text(p).contains("xsl:variable"), "the four elements");
    assertEquals("<html><body><xsl:for-each select=\"\">\n</xsl:for-each>\n<xsl:if test=\"\">\n</xsl:if>\n"
        + "<xsl:value-of select=\"\"/><xsl:variable name=\"\"></xsl:variable></body></html>", text(p));
  }

  /** Inserts a tracked link "the offer" to url that tracks EMAIL and, when asked, passes the variables on; the link is
   *  kept when its probe fails. */
  private ContentSourceEditorPane trackedLink(String name, String url, boolean passVariables) throws Exception {
    ContentSourceEditorPane p = html(name, "<html><body>See |</body></html>");
    send(m_editor, "_tracked_link_");
    Window d = window(TrackedLinkDialog.class);
    type(d, 0, url);
    type(d, 1, "the offer");
    onEdt(() -> {
      all(d, JList.class).get(0).setSelectedValue("EMAIL", false);
      if (passVariables)
        all(d, JCheckBox.class).get(0).setSelected(true);
    });
    Set<Window> before = windows();
    pressLater(d, OK);
    Window ask = window("Keep this link anyway?", before);
    press(ask, "Yes");
    poll(() -> text(p).contains("the offer</a>"), "the link in the source");
    return p;
  }

  @Test
  public void trackedLinkIsSavedWithTheBroadcast() throws Exception {
    trackedLink("link", "http://localhost:1/offer", false);
    send(m_editor, "_save_");
    String m = m_editor.getBroadcast().getMoniker();
    poll(() -> s_server.getBroadcast(m).getTrackedLinks().contains("http://localhost:1/offer"), "the link saved");
    assertTrue(part(m, "html"), part(m, "html").contains("the offer"));
  }

  @Test
  public void trackedLinkWithAVariableInItsUrlPassesTheVariablesAfterOneQueryStart() throws Exception {
    ContentSourceEditorPane p = trackedLink("link vars", "http://localhost:1/offer/<xsl:value-of select='NAME'/>", true);
    assertTrue(text(p), text(p).contains("%253FEMAIL=<xsl:value-of select='EMAIL'/>%2526NAME=<xsl:value-of select='NAME'/>"));
  }

  @Test
  public void crumbRendersTheOpenTrackingImage() throws Exception {
    ContentSourceEditorPane p = html("crumb", "<html><body>Hi|</body></html>");
    send(m_editor, "_tracking_crumb_");
    Window d = window(CrumbDialog.class);
    onEdt(() -> all(d, JList.class).get(0).clearSelection());
    Set<Window> before = windows();
    pressLater(d, OK);
    press(window("At least one variable is required.", before), OK);
    assertEquals("<html><body>Hi</body></html>", text(p));
    onEdt(() -> all(d, JList.class).get(0).setSelectedValue("EMAIL", false));
    press(d, OK);
    assertTrue(text(p), text(p).contains("<img src=\"<xsl:value-of select=\"$crumblet\"/>?table="));
    String[] r = new String[1];
    poll(() -> {
      rendered();
      r[0] = com.ralnoro.email.server.BulkEmailUtils.getStreamString(new java.io.FileInputStream(m_editor.getTabber().getRenderedHtmlFile()), "UTF-8");
      return r[0].contains("crumblet");
    }, "the rendered image");
    assertTrue(r[0], r[0].contains("EMAIL=" + ONE));
  }

  @Test
  public void expressionUsingTheAolTrackerPassesTheSyntaxCheck() throws Exception {
    ContentEditorActions.syntaxCheckSource("<a href=\"<xsl:value-of select='$atracker'/>\">offer</a>");
  }

  @Test
  public void expressionFromTheServerTemplatesRendersForTheRow() throws Exception {
    ContentSourceEditorPane p = html("expression", "<html><body>Hi |</body></html>");
    send(m_editor, "_custom_expression_");
    Window d = window(CustomExpressionDialog.class);
    onEdt(() -> {
      JList l = all(d, JList.class).get(0);
      for (int i = 0; i < l.getModel().getSize(); i++)
        if (l.getModel().getElementAt(i).toString().equals("Upper-case value"))
          l.setSelectedIndex(i);
    });
    onEdt(() -> all(d, JTable.class).get(0).setValueAt("NAME", 0, 1));
    assertEquals("Name Value", all(d, JTable.class).get(0).getColumnName(0) + " " + all(d, JTable.class).get(0).getColumnName(1));
    press(d, OK);
    assertTrue(text(p), text(p).contains("translate(NAME"));
    poll(() -> rendered().contains("Hi " + local(ONE).toUpperCase()), "the upper-case value rendered");
  }
}
