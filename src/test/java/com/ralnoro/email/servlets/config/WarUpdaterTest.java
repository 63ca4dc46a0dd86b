package com.ralnoro.email.servlets.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebDescriptor;
import org.junit.Test;

/** The WAR rewrite of the servlet configuration wizard: web.xml of mid/tracking rewritten and still accepted by Jetty. */
public class WarUpdaterTest {

  @Test
  public void rewrittenWebXmlHasNoEmptyDoctypeAndJettyReadsIt() throws Exception {
    Path src = Paths.get("home/mid/tracking");
    File war = File.createTempFile("bess-src", ".war");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war)); Stream<Path> files = Files.walk(src)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        if (Files.isDirectory(p))
          continue;
        zip.putNextEntry(new ZipEntry(src.relativize(p).toString().replace('\\', '/')));
        zip.write(Files.readAllBytes(p));
        zip.closeEntry();
      }
    }
    File out = File.createTempFile("bess", ".war");
    ConfigurationInfo info = new ConfigurationInfo();
    info.setAdditionalJars(new Vector());
    info.setPersistOptOutConnectionFile(false); // as the wizard does: the test home's opt-out settings stay
    WarUpdater updater = new WarUpdater(info);
    updater.validateAndParseWar(war.getAbsolutePath());
    JDBCDataProvider h2 = new JDBCDataProviderImpl("org.h2.Driver", "jdbc:h2:tcp://localhost:9092/./bulkemail", "sa", "");
    info.setProvider(h2);
    info.setOptOutProvider(h2);
    info.setLinkProvider(h2);
    info.setLinkTable("LINKS_REWRITTEN");
    updater.updateNodes();
    updater.populateZipList(war.getAbsolutePath());
    updater.dumpDocument();
    updater.CopyZip(war.getAbsolutePath(), out.getAbsolutePath());

    File webXml = File.createTempFile("web", ".xml");
    WarUpdater.GetFile(out.getAbsolutePath(), "WEB-INF/web.xml", webXml);
    String xml = new String(Files.readAllBytes(webXml.toPath()), "UTF-8");
    assertFalse(xml, xml.contains("<!DOCTYPE"));
    assertTrue(xml.contains("LINKS_REWRITTEN"));
    WebDescriptor d = new WebDescriptor(Resource.newResource(webXml));
    d.parse();
    assertTrue(d.getRoot().getTag().equals("web-app") && d.getMajorVersion() == 3 && d.getMinorVersion() == 1);
  }
}
