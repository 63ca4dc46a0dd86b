package com.ralnoro.email.client.report.sas;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.editor.CodeEditor;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The SAS code editor against the test server: a new adapter job opens with the server's starting
 * code, and Save installs the edited code on the server; Submit runs the code on the workspace
 * stand-in and shows its log and results. Needs a display.
 */
public class SASCodeEditorTest {

  /** Opens the editor on the job, as the report manager does. */
  private static SASCodeEditor open(BulkEmailServer server, SASOOBAdapterJob job) throws Exception {
    return onEdtGet(() -> {
      SASCodeEditor e = new SASCodeEditor(server, job, null);
      e.setVisible(true);
      e.init();
      return e;
    });
  }

  /** Runs main as a calling process does, closing its error dialog when it opens. */
  public static class Caller {
    public static void main(String[] args) {
      Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
        if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog)
          ((Dialog) e.getSource()).dispose();
      }, AWTEvent.WINDOW_EVENT_MASK);
      SASCodeEditor.main(args);
    }
  }

  @Test
  public void mainReportsAJobThatMatchesNothingAsAParsableStatus() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.security.policy=" + new File("home/config/java.policy").getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
        Caller.class.getName(), "-server", "localhost:" + TestServer.start(), "-user", "dt2sasmain", "-type", "batch", "-job", "NoSuchJob")
        .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
    String status = out.substring(out.indexOf("<status>"), out.indexOf("</status>") + 9);
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(status)));
    assertEquals("-1", d.getElementsByTagName("rc").item(0).getTextContent());
    assertTrue(status, d.getElementsByTagName("exception").item(0).getTextContent().contains("No job specified."));
  }

  @Test
  public void newJobOpensWithServerCodeAndSaveInstallsEdits() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2sas", "");
    String name = "Dt2Job" + System.currentTimeMillis();
    SASOOBAdapterJob job = SASOOBAdapter.newAdapterJob(server, name, "batch");
    File file = new File(job.getJobPath());
    String initial = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    SASCodeEditor e = open(server, job);
    try {
      CodeEditor editor = field(e, "m_editor");
      long end = System.currentTimeMillis() + 15000;
      while (!editor.getText().equals(initial) && System.currentTimeMillis() < end)
        Thread.sleep(50);
      assertEquals("server code shown", initial, editor.getText());

      // the log rebuilt on its shown tab, as a change of preferences does, is laid out again
      LogPanel log = field(e, "m_log");
      onEdt(() -> {
        ((JTabbedPane) field(e, "m_tabbed_pane")).setSelectedComponent(log);
        log.refresh();
      });
      poll(() -> log.getEditor().getWidth() > 0, "the new log viewer laid out");
      // and so is the compiled code editor, rebuilt after its tab is shown
      EditorPanel compiled = field(e, "m_compiled_tab");
      onEdt(() -> ((JTabbedPane) field(e, "m_tabbed_pane")).setSelectedComponent(compiled));
      onEdt(() -> compiled.refresh());
      poll(() -> compiled.getEditor().getWidth() > 0, "the new compiled code editor laid out");
      // the run properties table has its headers from the resource bundle
      JTable props = field(field(e, "m_prop_tab"), "m_table");
      assertEquals(prop("SMTP.Property.txt"), props.getColumnName(0));

      String code = "data _null_; put 'dt2 " + name + "'; run;";
      onEdt(() -> {
        editor.setText(code);
        e.processCommand(new XMLCommandEvent(e, ActionEvent.ACTION_PERFORMED, "_save_"));
      });
      poll(() -> new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(code), "the edited code saved");
    } finally {
      onEdt(() -> e.setVisible(false));
    }
  }

  @Test
  public void submitShowsLogAndResults() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2sasrun", "");
    String name = "Dt2Run" + System.currentTimeMillis();
    SASOOBAdapterJob job = SASOOBAdapter.newAdapterJob(server, name, "batch");
    // the adapter runs on a workspace host (the IOM stand-in) with its macros and web application
    System.setProperty("WorkspaceHost", "localhost");
    System.setProperty("AdapterMacrosPath", File.createTempFile("sem", ".sas").getAbsolutePath());
    System.setProperty("WebAppURL", "http://localhost/sdm/");
    SASCodeEditor[] e = new SASCodeEditor[1];
    try {
      e[0] = open(server, job);
      CodeEditor editor = field(e[0], "m_editor");
      EditorPanel compiled = field(e[0], "m_compiled_tab");
      poll(() -> compiled.getEditor().getText().contains("%sem_init();"), "editor ready");
      LogPanel log = field(e[0], "m_log");
      JEditorPane result = field(field(e[0], "m_basic_panel"), "m_html_pane");
      String code = "data _null_; file _webmeta; put 'SysRC=0'; put 'MimeType=text/html'; run;\n"
          + "data _null_; file _webout; put '<p>dt2 " + name + "</p>'; run;\n"
          + "data _null_; put 'NOTE: dt2 " + name + " done'; run;";
      onEdt(() -> {
        editor.setText(code);
        e[0].processCommand(new XMLCommandEvent(e[0], ActionEvent.ACTION_PERFORMED, "_refresh_"));
      });
      poll(() -> log.getEditor().getText().contains("NOTE: dt2 " + name + " done"), "log shown");
      poll(() -> result.getText().contains("dt2 " + name), "results shown");

      // a run that sets no return code shows the error page instead of its results
      onEdt(() -> {
        editor.setText("data _null_; file _webout; put 'dt2 lost'; run;");
        e[0].processCommand(new XMLCommandEvent(e[0], ActionEvent.ACTION_PERFORMED, "_refresh_"));
      });
      poll(() -> result.getText().contains("The SAS job failed."), "error page shown");
    } finally {
      System.clearProperty("WorkspaceHost");
      System.clearProperty("AdapterMacrosPath");
      System.clearProperty("WebAppURL");
      onEdt(() -> {
        if (e[0] != null)
          e[0].dispose();
      });
    }
  }

  @Test
  public void previewShowsTheLastFileSetAndOnTheEventThread() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    // a pipe is read only once written to, so its load ends after the newer one
    File slow = new File(Files.createTempDirectory("sem").toFile(), "slow.html");
    assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
    File quick = File.createTempFile("sem", ".html");
    Files.write(quick.toPath(), "<p>newer</p>".getBytes(StandardCharsets.UTF_8));
    BasicWebPanel panel = onEdtGet(() -> new BasicWebPanel());
    JEditorPane pane = field(panel, "m_html_pane");
    List<Boolean> onEventThread = new Vector<Boolean>();
    pane.addPropertyChangeListener("editorKit", e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
    onEdt(() -> {
      panel.setContent(slow, "text/html");
      panel.setContent(quick, "text/html");
    });
    poll(() -> pane.getText().contains("newer"), "the newer file shown");
    // opened read-write, the pipe does not wait for its reader
    try (RandomAccessFile w = new RandomAccessFile(slow, "rw")) {
      w.write("<p>older</p>".getBytes(StandardCharsets.UTF_8));
    }
    Thread.sleep(1000);
    onEdt(() -> {});
    assertTrue(pane.getText(), pane.getText().contains("newer"));
    assertFalse(onEventThread.toString(), onEventThread.contains(false));
  }
}
