package com.ralnoro.email.client.config;

import static com.ralnoro.email.client.monitor.MonitorTestSupport.asking;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.find;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.onEdt;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.poll;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.pressLater;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.prop;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.texts;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.type;
import static com.ralnoro.email.client.monitor.MonitorTestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ralnoro.email.client.monitor.MonitorTestSupport.Home;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WizardTabInfo;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** The wizard's main by its arguments: the service modes, -internal, the licence page; and the jar collection. */
public class BulkEmailConfigWizardMainTest {

  @Rule
  public Home m_home = new Home();

  private Thread m_main;
  private BulkEmailConfigWizard m_wiz;

  @After
  public void close() throws Exception {
    System.clearProperty("service.debug");
    System.clearProperty("sas.app.repository.path");
    if (m_wiz != null)
      onEdt(() -> {
        m_wiz.dispose(); // show() in main returns
        ((Window) m_wiz.getParent()).dispose();
      });
    if (m_main != null)
      m_main.join(10000);
  }

  private File file(String path, String text) throws Exception {
    File f = new File(m_home.dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  private String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(m_home.dir, path).toPath()), "UTF-8");
  }

  private BulkEmailConfigWizard start(String... args) throws Exception {
    m_main = new Thread(() -> BulkEmailConfigWizard.main(args));
    m_main.start();
    m_wiz = window(BulkEmailConfigWizard.class);
    return m_wiz;
  }

  private WAPropertyTab page() {
    return ((WizardTabInfo) m_wiz.getWizardModel().getCurrent()).getTab();
  }

  /** Runs main with the arguments to its end; returns the service warnings it printed. */
  private int serviceMode(String... args) throws Exception {
    file("mid/sdm.war", "old");
    file("config/sem.conf", "set.SDM_HOME=old\r\n");
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      m_main = new Thread(() -> BulkEmailConfigWizard.main(args));
      m_main.start();
      m_main.join(10000);
    } finally {
      System.setOut(out);
    }
    assertFalse("main ended without a wizard", m_main.isAlive());
    // no wizard was built: it would delete the stale war and point sem.conf at the home
    assertTrue(new File(m_home.dir, "mid/sdm.war").exists());
    assertEquals("set.SDM_HOME=old\r\n", read("config/sem.conf"));
    return buf.toString().split("only applicable to Windows", -1).length - 1;
  }

  @Test
  public void uninstallOnlyStopsAndRemovesTheService() throws Exception {
    assertEquals(2, serviceMode("-uninstall", "-debug"));
  }

  @Test
  public void registerReinstallsAndStartsTheService() throws Exception {
    assertEquals(4, serviceMode("-uninstall", "-register", "-debug"));
  }

  @Test
  public void internalOpensOnTheJdbcPageAndPointsTheServiceFilesAtTheHome() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    file("mid/sdm.war", "old");
    file("config/sem.conf", "set.SDM_HOME=old\r\n");
    file("config/gridnode.conf", "set.SDM_HOME=old\r\n");
    System.setProperty("sas.app.repository.path", new File(m_home.dir, "vjr").getAbsolutePath());
    start("-internal");
    assertTrue(page() instanceof JDBCPanel);
    String home = "set.SDM_HOME=" + m_home.dir.getAbsolutePath() + "\r\n# Old SDM Home Path - old";
    poll(() -> read("config/gridnode.conf").contains(home), "gridnode.conf pointed at the home");
    assertTrue(read("config/sem.conf").contains(home));
    assertFalse(new File(m_home.dir, "mid/sdm.war").exists());
  }

  @Test
  public void licencePageShowsTheRefusalAndKeepsTheWizardOnIt() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    File sid = file("licence.txt", "PROC SETINIT RELEASE='9.2';\r\n SITEINFO NAME='TEST';\r\nSAVE; RUN;\r\n");
    start();
    pressLater(m_wiz, "Next >");
    poll(() -> page() instanceof LicensePanel, "the licence page");

    // a missing file, a file with no setinit, a setinit the verifier refuses
    String[][] cases = {{new File(m_home.dir, "none.txt").getPath(), "none.txt"},
        {file("plain.txt", "no licence here\r\n").getPath(), prop("LicenseInvalid.txt")},
        {sid.getPath(), prop("NoSEMLicense.txt")}};
    for (String[] c : cases) {
      poll(() -> m_wiz.isShowing() && page() instanceof LicensePanel, "the licence page");
      type(page(), 0, c[0]);
      pressLater(m_wiz, "Next >");
      JDialog d = asking("OK", m_wiz);
      assertTrue(texts(d), texts(d).contains(c[1]));
      onEdt(() -> d.dispose());
      assertTrue(page() instanceof LicensePanel);
    }
    assertFalse(new File(m_home.dir, "config/sid.txt").exists());
  }

  @Test
  public void jarsPageCopiesTheListedJarsIntoLibAndRemovesThem() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    file("jars/new.jar", "n");
    file("jars/old.jar", "o");
    file("lib/old.jar", "o");
    start("-internal"); // on the jdbc page, Back enabled once a page has been left
    pressLater(m_wiz, "Next >");
    poll(() -> page() instanceof SendTabPanel, "the send page");
    pressLater(m_wiz, "< Back");
    poll(() -> page() instanceof JDBCPanel, "the jdbc page");
    pressLater(m_wiz, "< Back");
    poll(() -> page() instanceof AdditionalJarsPanel, "the jars page");
    JList list = find(page(), JList.class);
    onEdt(() -> list.setSelectedIndex(1));
    pressLater(page(), prop("Remove.txt"));
    poll(() -> list.getModel().getSize() == 1, "old.jar off the list");
    assertFalse(new File(m_home.dir, "jars/old.jar").exists());
    assertFalse(new File(m_home.dir, "lib/old.jar").exists());

    pressLater(m_wiz, "Next >");
    JDialog d = asking(prop("No.txt"), m_wiz); // the restart question: not now
    assertTrue(texts(d).contains(prop("Config.NewJars.txt")));
    assertEquals("n", read("lib/new.jar"));
    pressLater(d, prop("No.txt"));
    poll(() -> page() instanceof JDBCPanel, "the jdbc page");
  }

  @Test
  public void jarCollectionGathersTheJarsOfEveryPicklistEntry() throws Exception {
    file("picklist", "# PickList\nname=com.a\nversion=1.0\nname=com.b\nversion=2.0\n");
    file("vjr/plugins/com.a_1.0/a.jar", "a");
    file("vjr/plugins/com.a_1.0/a.txt", "not a jar");
    file("vjr/plugins/com.b_2.0/b.jar", "b");
    System.setProperty("sas.app.repository.path", new File(m_home.dir, "vjr").getAbsolutePath());
    // as Finish collects them for the war files
    File[] jars = new BulkEmailConfigSetup().getFileList();
    assertEquals(2, jars.length);
    assertEquals("a.jar", jars[0].getName());
    assertEquals("b.jar", jars[1].getName());
  }

  @Test
  public void jarCollectionReadsAPicklistOfManyPlugins() throws Exception {
    StringBuilder list = new StringBuilder();
    for (int i = 0; i < 600; i++)
      list.append("name=com.p").append(i).append("\nversion=1.0\n");
    file("picklist", list.toString());
    file("vjr/plugins/com.p599_1.0/p.jar", "p");
    System.setProperty("sas.app.repository.path", new File(m_home.dir, "vjr").getAbsolutePath());
    assertEquals(1, new BulkEmailConfigSetup().getFileList().length);
  }
}
