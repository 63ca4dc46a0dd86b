package com.ralnoro.email.client.content;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.client.content.preferences.PrintingTab;

import java.awt.Window;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JSpinner;

import org.junit.Test;

/**
 * The content editor opened by the monitor's edit content command: its sources edited and saved
 * to the server, previewed to a mailbox. Needs a display (skipped when headless).
 */
public class ContentEditorJobsTest extends ContentEditorTestSupport {

  @Test
  public void editedHtmlAndTextSavedToTheServer() throws Exception {
    String name = "CE save " + RUN;
    ContentEditor e = m_editor = edit(name, 5, "<html><body>Old html</body></html>", "Old text", null);
    ContentTabber t = e.getTabber();
    assertEquals("<html><body>Old html</body></html>", text(t.getHtmlTabEditorPane()));
    onEdt(() -> {
      t.getHtmlTabEditorPane().setText("<html><body>New <b>html</b></body></html>");
      t.getTextTabEditorPane().setText("New text");
    });
    send(e, "_save_");
    String m = e.getBroadcast().getMoniker();
    poll(() -> part(m, "text").equals("New text"), "the text saved");
    assertEquals("<html><body>New <b>html</b></body></html>", part(m, "html"));
  }

  @Test
  public void previewMailsTheEditedContent() throws Exception {
    String name = "CE preview " + RUN;
    ContentEditor e = m_editor = edit(name, 5, "<html><body>Saved html</body></html>", null, null);
    onEdt(() -> e.getTabber().getHtmlTabEditorPane().setText("<html><body>Edited html</body></html>"));
    send(e, "_preview_");
    Window d = window(PreviewDialog.class);
    onEdt(() -> all(d, javax.swing.JComboBox.class).stream().filter(c -> c.isEditable()).findFirst().get().setSelectedItem(address("ce-preview")));
    press(d, OK);
    String mail = mail(address("ce-preview"));
    assertTrue(mail, mail.contains(name) && mail.contains("Edited html"));
  }

  @Test
  public void printedSourceKeepsEveryLine() throws Exception {
    StringBuilder source = new StringBuilder("<html><body>\n");
    for (int i = 1001; i <= 1150; i++)
      source.append("line").append(i).append('\n');
    ContentEditor e = m_editor = edit("CE print " + RUN, 5, source + "</body></html>", null, null);
    // cups-pdf, the default printer, writes each job of this user to ~/PDF
    File pdfs = new File(System.getProperty("user.home"), "PDF");
    List<File> before = pdfs.exists() ? Arrays.asList(pdfs.listFiles()) : List.of();
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setPrintable(e.getTabber().getHtmlTabEditorPane());
    job.print();
    String text = poll(() -> {
      for (File f : pdfs.listFiles())
        if (!before.contains(f) && f.getName().endsWith(".pdf")) {
          Process p = new ProcessBuilder("pdftotext", f.getPath(), "-").redirectErrorStream(true).start();
          String t = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
          if (p.waitFor() == 0 && t.contains("line1001") && (t.contains("line1149") || t.contains("line1150")))
            return t;
        }
      return null;
    }, "the printed PDF");
    for (int i = 1001; i <= 1150; i++)
      assertTrue("line" + i + " missing:\n" + text, text.contains("line" + i));
  }

  @Test
  public void findReplaceAndGoToLineInTheSource() throws Exception {
    String source = "<html>\n<body>\nred apple, red pear\n</body>\n</html>";
    ContentEditor e = m_editor = edit("CE find " + RUN, 5, source, null, null);
    ContentSourceEditorPane p = e.getTabber().getHtmlTabEditorPane();
    onEdt(() -> p.setCaretPosition(0));
    send(e, "_find_");
    Window f = window(FindDialog.class);
    type(f, 0, "pear");
    onEdt(() -> { // the key's release enables Find next, as typing does
      java.awt.Component c = all(f, javax.swing.JTextField.class).get(0);
      c.dispatchEvent(new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_R, 'r'));
    });
    press(f, "Find next");
    poll(() -> p.getSelectionStart() == source.indexOf("pear") && "pear".equals(p.getSelectedText()), "pear found");
    press(f, "Close");

    send(e, "_replace_");
    Window r = window(FindReplaceDialog.class);
    assertTrue(button(r, "Replace/Find") != null);
    onEdt(() -> {
      all(r, javax.swing.JComboBox.class).get(0).setSelectedItem("red");
      all(r, javax.swing.JComboBox.class).get(1).setSelectedItem("green");
    });
    Set<Window> before = windows();
    pressLater(r, "Replace all");
    press(window("Finished searching.", before), OK);
    assertEquals(source.replace("red", "green"), text(p));
    onEdt(() -> { // upward, the find text inside its replacement
      button(r, "Search up").setSelected(true);
      all(r, javax.swing.JComboBox.class).get(0).setSelectedItem("green");
      all(r, javax.swing.JComboBox.class).get(1).setSelectedItem("light green");
    });
    Set<Window> before2 = windows();
    pressLater(r, "Replace all");
    press(window("Finished searching.", before2), OK);
    assertEquals(source.replace("red", "light green"), text(p));
    press(r, "Close");

    send(e, "_goto_");
    Window g = window(GoToLineDialog.class);
    type(g, 0, "three");
    press(g, "OK");
    assertEquals("Enter a number.", text(e.getStatusLine()));
    type(g, 0, "6");
    press(g, "OK");
    assertEquals("Enter a line number from 1 to 5.", text(e.getStatusLine()));
    type(g, 0, "3");
    press(g, "OK");
    assertEquals(source.indexOf("red"), p.getCaretPosition());
    onEdt(() -> p.setText("\nfirst\nsecond"));
    type(g, 0, "3");
    press(g, "OK");
    assertEquals(7, p.getCaretPosition());
    onEdt(() -> g.dispose());
  }

  @Test
  public void replaceAllFromMidDocumentAlsoReplacesTheMatchesAbove() throws Exception {
    String source = "<html>\n<body>\nred apple, red pear\n</body>\n</html>";
    ContentEditor e = m_editor = edit("CE replace mid " + RUN, 5, source, null, null);
    ContentSourceEditorPane p = e.getTabber().getHtmlTabEditorPane();
    send(e, "_replace_");
    Window r = window(FindReplaceDialog.class);
    onEdt(() -> {
      all(r, javax.swing.JComboBox.class).get(0).setSelectedItem("red");
      all(r, javax.swing.JComboBox.class).get(1).setSelectedItem("green");
      p.setCaretPosition(source.indexOf("pear"));
    });
    Set<Window> before = windows();
    pressLater(r, "Replace all");
    press(window("Finished searching.", before), OK);
    assertEquals(source.replace("red", "green"), text(p));
    press(r, "Close");
  }

  @Test
  public void editedMobileContentSavedToTheServer() throws Exception {
    ContentEditor e = m_editor = edit("CE mobile " + RUN, 9, "<html><body>Html</body></html>", null, "<html><body>Old mobile</body></html>");
    ContentTabber t = e.getTabber();
    assertEquals("Mobile", t.getTitleAt(3));
    assertEquals("<html><body>Old mobile</body></html>", text(t.getMobileTabEditorPane()));
    onEdt(() -> t.getMobileTabEditorPane().setText("<html><body>New <xsl:value-of select='NAME'/></body></html>"));
    send(e, "_save_");
    String m = e.getBroadcast().getMoniker();
    poll(() -> part(m, "mobile").contains("New"), "the mobile content saved");
    assertEquals("<html><body>New <xsl:value-of select='NAME'/></body></html>", part(m, "mobile"));
  }

  @Test
  public void editedAolContentSavedToTheServerWhenAolIsSupported() throws Exception {
    // the server's Aol5Supported as the client reads it (setting it on the shared server would
    // reach every test of this JVM through the system properties the server copies it into)
    com.ralnoro.email.rmi.ServerProperties.getProperties(s_server).setProperty("Aol5Supported", "true");
    try {
      ContentEditor e = m_editor = edit("CE aol " + RUN, 5, "<html><body>Html</body></html>", null, null);
      ContentTabber t = e.getTabber();
      assertEquals(3, t.getTabCount());
      onEdt(() -> t.getAolTabEditorPane().setText("<b>Aol</b> text"));
      send(e, "_save_");
      String m = e.getBroadcast().getMoniker();
      poll(() -> part(m, "aol").equals("<b>Aol</b> text"), "the AOL content saved");
    } finally {
      com.ralnoro.email.rmi.ServerProperties.reset(s_server);
    }
  }

  @Test
  public void htmlEditedExternallyComesBackToTheSourceAndBlocksSavingMeanwhile() throws Exception {
    java.io.File script = java.io.File.createTempFile("ce-editor", ".sh");
    script.deleteOnExit();
    java.nio.file.Files.write(script.toPath(), "#!/bin/sh\nsleep 2\nprintf '<html><body>External</body></html>' > \"$1\"\n".getBytes());
    script.setExecutable(true);
    System.setProperty("HTMLEditorCommand", script.getPath() + " {0}");
    try {
      ContentEditor e = m_editor = edit("CE external " + RUN, 5, "<html><body>Inside</body></html>", null, null);
      Set<Window> before = windows();
      send(e, "_edit_html_");
      send(e, "_save_");
      Window w = window("The content is open in an external editor.", before);
      press(w, OK);
      ContentSourceEditorPane p = e.getTabber().getHtmlTabEditorPane();
      poll(() -> text(p).equals("<html><body>External</body></html>"), "the externally edited HTML");
      assertEquals("<html><body>Inside</body></html>", part(e.getBroadcast().getMoniker(), "html"));
      poll(() -> !e.getExternalEditing(), "the external editor done");
    } finally {
      System.clearProperty("HTMLEditorCommand");
    }
  }

  @Test
  public void closingTheSavePromptKeepsTheEditorOpen() throws Exception {
    ContentEditor e = m_editor = edit("CE prompt " + RUN, 5, "<html><body>Saved</body></html>", null, null);
    onEdt(() -> e.getTabber().getHtmlTabEditorPane().setText("<html><body>Edited</body></html>"));
    Set<Window> before = windows();
    javax.swing.SwingUtilities.invokeLater(() -> e.dispatchEvent(new java.awt.event.WindowEvent(e, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    Window ask = window(prop("SaveContentChanges.txt"), before);
    onEdt(() -> ask.dispatchEvent(new java.awt.event.WindowEvent(ask, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    poll(() -> !ask.isShowing(), "the prompt closed");
    onEdt(() -> { }); // the close handler done
    assertTrue(e.isShowing());
    assertEquals("<html><body>Edited</body></html>", text(e.getTabber().getHtmlTabEditorPane()));
  }

  @Test
  public void saveRefusesContentWhenAllSourcesAreEmpty() throws Exception {
    ContentEditor e = m_editor = edit("CE empty " + RUN, 5, "<html><body>Kept</body></html>", "Kept text", null);
    onEdt(() -> {
      e.getTabber().getHtmlTabEditorPane().setText("");
      e.getTabber().getTextTabEditorPane().setText("  ");
    });
    Set<Window> before = windows();
    send(e, "_save_");
    press(window("The broadcast must have content.", before), OK);
    assertEquals("<html><body>Kept</body></html>", part(e.getBroadcast().getMoniker(), "html"));
    assertEquals("Kept text", part(e.getBroadcast().getMoniker(), "text"));
  }

  @Test
  public void dynamicPreviewMailsTheEditedContentMergedWithASampleRow() throws Exception {
    ContentEditor e = m_editor = edit("CE dynamic preview " + RUN, 4, "<html><body>Saved</body></html>", null, null);
    onEdt(() -> e.getTabber().getHtmlTabEditorPane().setText("<html><body>Edited for <xsl:value-of select='NAME'/></body></html>"));
    send(e, "_preview_");
    Window d = window(com.ralnoro.email.client.execute.ClientPreviewDialog.class);
    onEdt(() -> all(d, javax.swing.JComboBox.class).stream().filter(c -> c.isEditable()).findFirst().get().setSelectedItem(address("ce-dynpreview")));
    press(d, OK);
    String mail = mail(address("ce-dynpreview"));
    assertTrue(mail, mail.contains("Edited for " + ONE.substring(0, ONE.indexOf('@'))));
  }

  @Test
  public void printingScaleReadsBackAsSaved() throws Exception {
    ContentEditor e = m_editor = edit("CE scale " + RUN, 5, "<html><body>Html</body></html>", null, null);
    java.util.prefs.Preferences prefs = e.getPreferences();
    double old = prefs.getDouble("ce.printing.text.scaling", 1.0);
    try {
      onEdt(() -> {
        PrintingTab tab = new PrintingTab(e);
        ((JSpinner) field(tab, "textScalingVal")).setValue(29);
        tab.doOK();
      });
      assertEquals(29, (int) onEdtGet(() -> ((JSpinner) field(new PrintingTab(e), "textScalingVal")).getValue()));
    } finally {
      prefs.putDouble("ce.printing.text.scaling", old);
    }
  }

  @Test
  public void expressionValuesTableDropsTheRowsOfAnUnselectedExpression() throws Exception {
    m_editor = edit("CE expression rows " + RUN, 4, "<html><body></body></html>", null, null);
    send(m_editor, "_custom_expression_");
    Window d = window(CustomExpressionDialog.class);
    int row = onEdtGet(() -> {
      javax.swing.JList l = all(d, javax.swing.JList.class).get(0);
      for (int i = 0; i < l.getModel().getSize(); i++)
        if (l.getModel().getElementAt(i).toString().equals("Upper-case value"))
          l.setSelectedIndex(i);
      javax.swing.JTable t = all(d, javax.swing.JTable.class).get(0);
      t.setRowSelectionInterval(0, 0);
      l.clearSelection();
      return t.getSelectedRow();
    });
    onEdt(() -> d.dispose());
    assertEquals(-1, row);
  }
}
