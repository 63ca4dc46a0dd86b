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

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The SAS code editor against the test server: a new adapter job opens with the server's starting
 * code, and Save installs the edited code on the server. Needs a display.
 */
public class SASCodeEditorTest {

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
}
