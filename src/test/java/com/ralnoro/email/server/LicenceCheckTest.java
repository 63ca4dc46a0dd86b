package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LicenceCheckTest {

  /** The server's own start reaches the licence check, prints the refusal and exits with -3. */
  @Test
  public void startRefusesWithoutAValidLicence() throws Exception {
    TestServer.start();
    File home = TestServer.home();
    File licence = new File(home, "config/bes.sss");
    for (boolean withFile : new boolean[] { false, true }) {
      if (withFile)
        Files.write(licence.toPath(), "licence".getBytes(StandardCharsets.US_ASCII));
      ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"), "-Dbulkemail.home=" + home.getAbsolutePath(),
          "com.ralnoro.email.server.ServerCore", "-rmiserver", "-nomonitor", "-port", "0");
      pb.redirectErrorStream(true);
      Process p = pb.start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(out, 253, p.exitValue());
      if (withFile)
        assertTrue(out, out.contains("license is not valid"));
      else
        assertTrue(out, out.contains(BulkEmailUtils.getProperties().getProperty("NoLicenseFile.txt")));
    }
  }
}
