package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerLogin;
import com.ralnoro.email.security.metadata.PlatformServicesUtility;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: does what ServerCore.main does besides its licence check (platform services; registry, new
 * ServerCore, LoginImpl, bind BulkEmailServerLogin and BulkEmailVersionDeamon), on a free local port, over a
 * copy of the shipped install home. One server a test JVM.
 */
public class TestServer {

  private static int s_port = 0;
  private static File s_home;

  public static synchronized int start() throws Exception {
    return start(0, 1);
  }

  /**
   * For tries: starts the server behind the licence check on the port given (9221 when none); with -gridnode after
   * the port, a grid node (mode 2) as ServerCore -gridnode starts it.
   */
  public static void main(String[] args) throws Exception {
    int mode = args.length > 1 && args[1].equalsIgnoreCase("-gridnode") ? 2 : 1;
    System.out.println("Server on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 9221, mode) + ", home " + s_home);
  }

  private static synchronized int start(int port, int mode) throws Exception {
    if (s_port != 0)
      return s_port;
    s_home = Files.createTempDirectory("bulkemail-home").toFile();
    copy(new File("home").toPath(), s_home.toPath());
    System.setProperty("bulkemail.home", s_home.getAbsolutePath());
    System.setProperty("java.rmi.server.hostname", "localhost");
    try (ServerSocket s = new ServerSocket(port)) {
      s_port = s.getLocalPort();
    }
    // as main does before its licence check: the platform services of the home's omasec.properties
    PlatformServicesUtility.startServices(new File(s_home, "config/omasec.properties"));
    PlatformServicesUtility.loginToFoundationService();
    LocateRegistry.createRegistry(s_port);
    ServerCore server = new ServerCore(mode, s_port);
    LoginImpl login = new LoginImpl(server);
    UserWrapper.initializeBulkEmailServerUsers();
    Naming.rebind("//localhost:" + s_port + "/BulkEmailServerLogin", login);
    Naming.rebind("//localhost:" + s_port + "/BulkEmailVersionDeamon", new VersionDeamon());
    return s_port;
  }

  public static File home() {
    return s_home;
  }

  /** Logs in over RMI as a client does. */
  public static BulkEmailServer login(String user, String password) throws Exception {
    BulkEmailServerLogin login = (BulkEmailServerLogin) Naming.lookup("//localhost:" + start() + "/BulkEmailServerLogin");
    return login.getServerInterface(user, password, "localhost", user);
  }

  /** A free local port. */
  public static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * For the jobs that stop the server (the shared one must not stop) or need a server of their own: starts main
   * in a child JVM with the install's policy (as README's start lines) on the port, the arguments after it
   * (-gridnode), its output in the log, and returns it once it listens there.
   */
  public static Process child(int port, File log, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.rmi.server.hostname=localhost", "-Djava.security.policy=" + new File("home/config/java.policy").getAbsolutePath(),
        "-cp", System.getProperty("java.class.path"), TestServer.class.getName(), Integer.toString(port)));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    for (int i = 0; i < 400 && p.isAlive() && !new String(Files.readAllBytes(log.toPath())).contains("Server on port " + port); i++)
      Thread.sleep(50);
    if (!p.isAlive())
      throw new IOException(new String(Files.readAllBytes(log.toPath())));
    return p;
  }

  /** Copies a folder tree (tests copy parts of the shipped home). */
  public static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(t);
        else
          Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
