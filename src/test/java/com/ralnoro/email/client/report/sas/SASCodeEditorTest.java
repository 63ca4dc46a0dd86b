package com.ralnoro.email.client.report.sas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.editor.CodeEditor;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.TestServer;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The SAS code editor against the test server: a new adapter job opens with the server's starting
 * code, and Save installs the edited code on the server; Submit runs the code on the workspace
 * stand-in and shows its log and results. Needs a display.
 */
public class SASCodeEditorTest {

  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static boolean poll(java.util.concurrent.Callable<Boolean> c) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (!c.call() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    return c.call();
  }

  @Test
  public void newJobOpensWithServerCodeAndSaveInstallsEdits() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    BulkEmailServer server = TestServer.login("dt2sas", "");
    String name = "Dt2Job" + System.currentTimeMillis();
    SASOOBAdapterJob job = SASOOBAdapter.newAdapterJob(server, name, "batch");
    File file = new File(job.getJobPath());
    String initial = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    SASCodeEditor[] e = new SASCodeEditor[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        e[0] = new SASCodeEditor(server, job, null);
        e[0].setVisible(true);
        e[0].init();
      } catch (Exception x) {
        throw new RuntimeException(x);
      }
    });
    try {
      Field f = SASCodeEditor.class.getDeclaredField("m_editor");
      f.setAccessible(true);
      CodeEditor editor = (CodeEditor) f.get(e[0]);
      long end = System.currentTimeMillis() + 15000;
      while (!editor.getText().equals(initial) && System.currentTimeMillis() < end)
        Thread.sleep(50);
      assertEquals("server code shown", initial, editor.getText());

      String code = "data _null_; put 'dt2 " + name + "'; run;";
      SwingUtilities.invokeAndWait(() -> {
        editor.setText(code);
        e[0].processCommand(new XMLCommandEvent(e[0], ActionEvent.ACTION_PERFORMED, "_save_"));
      });
      end = System.currentTimeMillis() + 15000;
      String saved = "";
      while (!saved.contains(code) && System.currentTimeMillis() < end) {
        saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Thread.sleep(50);
      }
      assertTrue(saved, saved.contains(code));
    } finally {
      SwingUtilities.invokeAndWait(() -> e[0].setVisible(false));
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
      SwingUtilities.invokeAndWait(() -> {
        try {
          e[0] = new SASCodeEditor(server, job, null);
          e[0].setVisible(true);
          e[0].init();
        } catch (Exception x) {
          throw new RuntimeException(x);
        }
      });
      CodeEditor editor = (CodeEditor) field(e[0], "m_editor");
      EditorPanel compiled = (EditorPanel) field(e[0], "m_compiled_tab");
      assertTrue("editor ready", poll(() -> compiled.getEditor().getText().contains("%sem_init();")));
      LogPanel log = (LogPanel) field(e[0], "m_log");
      JEditorPane result = (JEditorPane) field(field(e[0], "m_basic_panel"), "m_html_pane");
      String code = "data _null_; file _webmeta; put 'SysRC=0'; put 'MimeType=text/html'; run;\n"
          + "data _null_; file _webout; put '<p>dt2 " + name + "</p>'; run;\n"
          + "data _null_; put 'NOTE: dt2 " + name + " done'; run;";
      SwingUtilities.invokeAndWait(() -> {
        editor.setText(code);
        e[0].processCommand(new XMLCommandEvent(e[0], ActionEvent.ACTION_PERFORMED, "_refresh_"));
      });
      assertTrue("log shown", poll(() -> log.getEditor().getText().contains("NOTE: dt2 " + name + " done")));
      assertTrue("results shown", poll(() -> result.getText().contains("dt2 " + name)));

      // a run that sets no return code shows the error page instead of its results
      SwingUtilities.invokeAndWait(() -> {
        editor.setText("data _null_; file _webout; put 'dt2 lost'; run;");
        e[0].processCommand(new XMLCommandEvent(e[0], ActionEvent.ACTION_PERFORMED, "_refresh_"));
      });
      assertTrue("error page shown", poll(() -> result.getText().contains("The SAS job failed.")));
    } finally {
      System.clearProperty("WorkspaceHost");
      System.clearProperty("AdapterMacrosPath");
      System.clearProperty("WebAppURL");
      SwingUtilities.invokeAndWait(() -> {
        if (e[0] != null)
          e[0].dispose();
      });
    }
  }
}
