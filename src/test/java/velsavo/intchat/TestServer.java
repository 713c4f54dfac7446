/*
 * Runs the server under test in a child JVM against a throwaway database. Calls follow a fixed
 * order. create makes the database and runs the conversion process to its end, and openConnection
 * or addUser may then add rows. launch starts the server process and waits for its port, the
 * request helpers talk to it over HTTP, and close stops the process and drops the database. The
 * process field holds the conversion process first and the server process after it; dir, conf and
 * port are set once by the constructor and shared by both runs.
 */
package velsavo.intchat;

import velsavo.intchat.server.IntChatServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Test harness: a fresh database, the server converted with --dbconvert (answering y) and then started
 * as the README starts it (java -cp classes:classpath.txt -Dintchatserver.conffile=... IntChatServer),
 * with a conf file of its own (database name, port) made from the shipped conf/Server.xml.
 */
public class TestServer implements Closeable
{
  public static final String ADMIN_LOGIN = "admin", ADMIN_PASSWORD = "admin";

  /**
   * Picks the JDBC URLs, the driver settings written to the conf file and the DROP syntax.
   */
  private final boolean mysql;
  /**
   * Built from System.nanoTime in hex. It goes unquoted into CREATE and DROP DATABASE, where
   * letters, digits and underscore need no quoting.
   */
  private final String dbName = "ictest_" + Long.toHexString(System.nanoTime());
  private final File dir;
  private final File conf;
  /**
   * Found by binding port 0 and closing the socket again, so the server can bind the same number
   * later.
   */
  private final int port;
  private Process process;

  /** The reply of one request: status, body and headers. */
  public static class Reply
  {
    public int status;
    public String body;
    /**
     * The raw body; body holds the same bytes decoded as UTF-8.
     */
    public byte[] bytes;
    public HttpURLConnection connection;

    public String header(String name) { return connection.getHeaderField(name); }
  }

  /** The database made and converted, the server not started yet (rows can be added first). */
  public static TestServer create(String dialect) throws Exception
  {
    // Any dialect other than "mysql", null included, selects PostgreSQL.
    TestServer ts = new TestServer("mysql".equals(dialect));
    // Connects to the server's default database, because the test database does not exist yet.
    try (Connection c = ts.adminConnection(); Statement st = c.createStatement())
    {
      st.executeUpdate("CREATE DATABASE " + ts.dbName);
    }
    // Returns only after the conversion process has ended.
    ts.run(true);
    return ts;
  }

  private TestServer(boolean mysql) throws Exception
  {
    this.mysql = mysql;
    dir = Files.createTempDirectory("intchat").toFile();
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Properties p = new Properties();
    // The path is relative, so tests must run with the project root as the working directory.
    try (InputStream in = new FileInputStream("conf/Server.xml")) { p.loadFromXML(in); }
    p.setProperty("DBName", dbName);
    p.setProperty("Port", Integer.toString(port));
    // For PostgreSQL the values from the shipped file are kept.
    if (mysql)
    {
      p.setProperty("JDBCDriver", "com.mysql.cj.jdbc.Driver");
      p.setProperty("DBPort", "3306");
      p.setProperty("DBUser", "root");
    }
    conf = new File(dir, "Server.xml");
    try (OutputStream out = new FileOutputStream(conf)) { p.storeToXML(out, null); }
  }

  private Connection adminConnection() throws Exception
  {
    return mysql ? DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "")
        : DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
  }

  /** A JDBC connection to this server's database. */
  public Connection openConnection() throws Exception
  {
    return mysql ? DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + dbName, "root", "")
        : DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + dbName, "postgres", "");
  }

  /** Adds a valid user with internal credentials to group 1; before launch, since the tree loads at start. */
  public int addUser(String name, String login, String password) throws Exception
  {
    try (Connection c = openConnection())
    {
      // On an empty table MAX is SQL NULL and getInt gives 0, so the first id is 1. Ids 1, 2 and 5
      // give 6.
      ResultSet rs = c.createStatement().executeQuery("SELECT MAX(id) FROM ic_users");
      rs.next();
      int id = rs.getInt(1) + 1;
      PreparedStatement ps = c.prepareStatement("INSERT INTO ic_users (id, username, isvalid, gid, timezone) VALUES (?, ?, ?, 1, 'GMT')");
      ps.setInt(1, id);
      ps.setString(2, name);
      ps.setBoolean(3, true);
      ps.executeUpdate();
      ps = c.prepareStatement("INSERT INTO ic_auth_internal (uid, userlogin, userpassword) VALUES (?, ?, ?)");
      ps.setInt(1, id);
      ps.setString(2, login);
      // Each digest byte becomes two lowercase hex digits, so (byte)-1 gives "ff" and 10 gives
      // "0a", 32 digits in all.
      StringBuilder md5 = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)))
        md5.append(String.format("%02x", b));
      ps.setString(3, md5.toString());
      ps.executeUpdate();
      return id;
    }
  }

  public void launch() throws Exception
  {
    run(false);
    // Polls every 200 ms for up to 60 s. It returns on the first accepted connection and throws,
    // with the logs, if the process has ended or time runs out.
    long end = System.currentTimeMillis() + 60000;
    while (true)
    {
      try (Socket s = new Socket("127.0.0.1", port)) { return; }
      catch (Exception e)
      {
        if (!process.isAlive() || System.currentTimeMillis() > end)
          throw new IllegalStateException("server did not start:\n" + log());
        Thread.sleep(200);
      }
    }
  }

  private void run(boolean dbconvert) throws Exception
  {
    // The classes directory comes from where IntChatServer was loaded. classpath.txt is read from
    // that directory's parent, so .../classes pairs with .../classpath.txt.
    File classes = new File(IntChatServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    String cp = new String(Files.readAllBytes(new File(classes.getParentFile(), "classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", classes + File.pathSeparator + cp,
        "-Dintchatserver.conffile=" + conf, "-Dintchatserver.logfile=" + new File(dir, "server.log"),
        IntChatServer.class.getName());
    // Added after the class name, so it reaches the server as a program argument.
    if (dbconvert)
      pb.command().add("--dbconvert");
    // Output and errors are merged and appended, so the conversion and server runs share one
    // console.log.
    pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "console.log")));
    process = pb.start();
    if (dbconvert)
    {
      // Answers the conversion prompt. The flush sends it to the child now instead of leaving it
      // in the buffer.
      process.getOutputStream().write("y\n".getBytes());
      process.getOutputStream().flush();
      if (!process.waitFor(120, TimeUnit.SECONDS))
        throw new IllegalStateException("--dbconvert did not end:\n" + log());
    }
  }

  /** What the server wrote to its log file and console. */
  public String log() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    // Files that do not exist yet are skipped.
    for (String f : new String[] { "console.log", "server.log" })
      if (new File(dir, f).exists())
        sb.append(new String(Files.readAllBytes(new File(dir, f).toPath()), StandardCharsets.UTF_8));
    return sb.toString();
  }

  public int getPort() { return port; }

  /** "http://127.0.0.1:port/" + servletAndQuery, with ";jsessionid=" after the servlet when sessionId is set. */
  public String url(String sessionId, String servletAndQuery)
  {
    // The session goes in as a path parameter before any query. url("abc", "UserAdmin1?id=-1")
    // gives ".../UserAdmin1;jsessionid=abc?id=-1".
    if (sessionId != null)
    {
      int q = servletAndQuery.indexOf('?');
      servletAndQuery = q < 0 ? servletAndQuery + ";jsessionid=" + sessionId
          : servletAndQuery.substring(0, q) + ";jsessionid=" + sessionId + servletAndQuery.substring(q);
    }
    return "http://127.0.0.1:" + port + "/" + servletAndQuery;
  }

  /** One request; redirects are not followed. */
  public Reply request(String method, String sessionId, String servletAndQuery, String contentType, byte[] body) throws Exception
  {
    Reply r = new Reply();
    HttpURLConnection c = (HttpURLConnection) new URL(url(sessionId, servletAndQuery)).openConnection();
    r.connection = c;
    // Tests see the 302 status and its Location header themselves.
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod(method);
    c.setReadTimeout(120000);
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = c.getOutputStream()) { out.write(body); }
    }
    r.status = c.getResponseCode();
    // Statuses from 400 up are read from the error stream. That stream can be null, which leaves
    // the body empty.
    InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null)
      try (InputStream i = in)
      {
        byte[] buf = new byte[8192];
        for (int n; (n = i.read(buf)) > 0; )
          bytes.write(buf, 0, n);
      }
    r.bytes = bytes.toByteArray();
    r.body = new String(r.bytes, StandardCharsets.UTF_8);
    return r;
  }

  public Reply get(String sessionId, String servletAndQuery) throws Exception
  {
    return request("GET", sessionId, servletAndQuery, null, null);
  }

  /** A form POST; fields are name, value, name, value... */
  public Reply post(String sessionId, String servlet, String... fields) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    // The fields must come in pairs, or fields[i + 1] is out of bounds. "a b" and "x" under LOGIN
    // and PASSWORD give "LOGIN=a+b&PASSWORD=x".
    for (int i = 0; i < fields.length; i += 2)
      sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
    return request("POST", sessionId, servlet, "application/x-www-form-urlencoded", sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** An XML POST, as the client sends XML bodies. */
  public Reply postXml(String sessionId, String servletAndQuery, String xml) throws Exception
  {
    return request("POST", sessionId, servletAndQuery, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
  }

  /** Signs in through Login and gives the HTTP session id. */
  public String login(String login, String password) throws Exception
  {
    // Sent without a session, and any status other than 200 throws.
    Reply r = post(null, "Login", "LOGIN", login, "PASSWORD", password);
    if (r.status != 200)
      throw new IllegalStateException("Login " + login + ": " + r.status);
    return r.body.trim();
  }

  @Override
  public void close()
  {
    try
    {
      if (process != null)
      {
        // Asks the process to stop, waits up to 20 s, then forces it and waits without limit.
        process.destroy();
        process.waitFor(20, TimeUnit.SECONDS);
        process.destroyForcibly().waitFor();
      }
      try (Connection c = adminConnection(); Statement st = c.createStatement())
      {
        // PostgreSQL's FORCE option ends any connections still open to the database. Errors are
        // only printed, so close never throws.
        st.executeUpdate("DROP DATABASE " + dbName + (mysql ? "" : " WITH (FORCE)"));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
