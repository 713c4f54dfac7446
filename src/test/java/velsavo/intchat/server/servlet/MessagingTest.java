/*
 * Integration tests that drive a running chat server over HTTP. start() seeds bob and carol, gives
 * carol only IC_READ on message type 1, launches the server and signs in admin and bob; every test
 * reuses those two session ids. Messages are posted as XML to NewMessage and collected by polling
 * OfflineMessages, where receive skips anything with another head so tests sharing bob's queue do
 * not disturb each other. Files go up through a raw POST with length and recipient headers and
 * come down through the shared server helper. History and ParameterEdit are checked against both
 * their replies and the database.
 */
package velsavo.intchat.server.servlet;

import static org.junit.Assert.*;

import velsavo.intchat.TestServer;
import velsavo.intchat.TestServer.Reply;
import velsavo.intchat.server.IntChatServer;
import velsavo.intchat.shared.IntChatConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * NewMessage, OfflineMessages, File, History and ParameterEdit through the running server:
 * admin sends, bob receives; carol may only read chat messages.
 */
public class MessagingTest
{
  private static TestServer server;
  /**
   * Session ids returned by login, passed as the sid of every request made as that user.
   */
  private static String admin, bob;
  /**
   * Database user ids, used as the To value of messages and as IC_FileRecipients of uploads.
   */
  private static int bobId, carolId;

  @BeforeClass
  public static void start() throws Exception
  {
    server = TestServer.create("postgresql");
    bobId = server.addUser("Bob", "bob", "bobpw");
    carolId = server.addUser("Carol", "carol", "carolpw");
    try (Connection c = server.openConnection())
    {
      // Carol gets read-only rights on type 1, the type every send here uses, which is why her own
      // send in the first test must come back 403; the row is written before launch().
      c.createStatement().executeUpdate("INSERT INTO ic_permissions (tid, uid, permission) VALUES (1, " + carolId + ", 'IC_READ')");
    }
    server.launch();
    admin = server.login(TestServer.ADMIN_LOGIN, TestServer.ADMIN_PASSWORD);
    bob = server.login("bob", "bobpw");
  }

  @AfterClass
  public static void stop()
  {
    // If create() threw, server is still null, and closing it would hide the real failure behind a
    // NullPointerException.
    if (server != null) server.close();
  }

  private static Element xml(Reply r) throws Exception
  {
    // The whole reply body is parsed as one XML document and its root returned, so a reply that is
    // not XML makes the test fail with a parse exception.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.bytes)).getDocumentElement();
  }

  private static String field(Element message, String name)
  {
    // Takes the first descendant with that tag at any depth; a missing tag gives null from item(0)
    // and so a NullPointerException.
    return message.getElementsByTagName(name).item(0).getTextContent();
  }

  private static Reply send(String sid, boolean system, int type, String to, String head, String body) throws Exception
  {
    // Head and body are concatenated without escaping, so callers pass plain text with no markup
    // characters; a null recipient leaves out the To element, which the 400 case below relies on.
    return server.postXml(sid, "NewMessage", "<Message><System>" + system + "</System><Type>" + type + "</Type>"
        + (to != null ? "<To>" + to + "</To>" : "") + "<Head>" + head + "</Head><Body>" + body + "</Body></Message>");
  }

  /** The next chat or file message from OfflineMessages, skipping system messages and those of other tests. */
  private static Element receive(String sid, String about) throws Exception
  {
    // No bound of its own: it keeps polling until a matching message arrives, so only the caller's
    // timeout, such as the 30 seconds in sendWhilePolling, stops it.
    while (true)
    {
      Reply r = server.get(sid, "OfflineMessages");
      assertEquals(200, r.status);
      Element m = xml(r);
      if (!Boolean.parseBoolean(field(m, "System")) && field(m, "Head").equals(about)) return m;
    }
  }

  private static Reply upload(String sid, String name, String recipients, String length, byte[] data) throws Exception
  {
    // The name goes into the query as given and must already be URL-encoded, e.g. report%201.txt
    // is stored as "report 1.txt".
    HttpURLConnection c = (HttpURLConnection) new URL(server.url(sid, "File?name=" + name)).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/octet-stream");
    // The declared length is separate from the body, so the 413 case can claim 10485761 bytes
    // while sending one.
    c.setRequestProperty("IC_FileLength", length);
    if (recipients != null) c.setRequestProperty("IC_FileRecipients", recipients);
    // The server may refuse and close before reading the body; the write error is ignored so the
    // status code can still be read below.
    try (OutputStream out = c.getOutputStream()) { out.write(data); }
    catch (IOException e) { /* refused before the body was read */ }
    Reply r = new Reply();
    r.status = c.getResponseCode();
    // Only a 200 body is read, because HttpURLConnection throws from getInputStream on error
    // statuses.
    r.bytes = r.status == 200 ? readAll(c) : new byte[0];
    return r;
  }

  private static byte[] readAll(HttpURLConnection c) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    try (InputStream in = c.getInputStream()) { for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n); }
    return out.toByteArray();
  }

  /** Sends while the receiver's poll waits, and checks that the poll gets the message. */
  private static Element sendWhilePolling(String receiver, String sender, int to, String head, String body) throws Exception
  {
    // One worker thread runs the poll so this thread can send while it waits.
    ExecutorService pool = Executors.newSingleThreadExecutor();
    try
    {
      Future<Element> polled = pool.submit(() -> receive(receiver, head));
      // The one-second pause lets the poll reach the server and wait before the message exists, so
      // the live delivery path is exercised rather than the backlog.
      Thread.sleep(1000);
      Reply sent = send(sender, false, 1, Integer.toString(to), head, body);
      assertEquals(200, sent.status);
      // Bounds the otherwise endless receive loop; the matching ID proves the poll got this exact
      // message.
      Element got = polled.get(30, TimeUnit.SECONDS);
      assertEquals(field(xml(sent), "ID"), field(got, "ID"));
      assertEquals(body, field(got, "Body"));
      return xml(sent);
    }
    finally
    {
      // Interrupts the poller if it is still looping after a failed assertion or timeout.
      pool.shutdownNow();
    }
  }

  @Test
  public void messagesReachTheRecipientLiveAndFromTheBacklog() throws Exception
  {
    // The sender seen by bob is user 1, the admin account that sent it.
    assertEquals("1", field(sendWhilePolling(bob, admin, bobId, "Greeting", "hello bob"), "From"));

    // Offline: carol gets it at sign-in, and after MSG_OK not again (her second sign-in polls first)
    String first = field(xml(send(admin, false, 1, Integer.toString(carolId), "Note", "while you were out")), "ID");
    // Carol signs in only after the note was sent, so it must come from her backlog.
    String carol = server.login("carol", "carolpw");
    assertEquals(first, field(receive(carol, "Note"), "ID"));
    // A system MSG_OK whose head is the message id acknowledges it; if the note were delivered
    // again, the next poll for head "Note" would return the old ID and the ID check in
    // sendWhilePolling would fail.
    assertEquals(200, send(carol, true, IntChatConstants.MSG_OK, null, first, "").status);
    // signed in again many times: the sessions she replaced stay in the session map, in any order
    for (int i = 0; i < 20; i++)
      carol = server.login("carol", "carolpw");
    // Only the newest of the 21 sessions is polled, and it must get the new "again" message live
    // despite all the replaced sessions.
    sendWhilePolling(carol, admin, carolId, "Note", "again");

    // carol may only read chat messages
    assertEquals(403, send(carol, false, 1, "1", "x", "y").status);
    // A message without a To element is rejected as a bad request.
    assertEquals(400, send(admin, false, 1, null, "x", "no recipient").status);
  }

  @Test
  public void fileGoesUpAndComesDown() throws Exception
  {
    // é takes two bytes in UTF-8, so the 14-character text is 15 bytes and the length checks below
    // count bytes, not characters.
    byte[] data = "file content \u00e9".getBytes(StandardCharsets.UTF_8);
    Reply up = upload(admin, "report%201.txt", Integer.toString(bobId), Integer.toString(data.length), data);
    assertEquals(200, up.status);
    Element stored = xml(up);
    assertEquals("report 1.txt", field(stored, "Head"));
    // The stored file message carries its byte count as Body, here "15".
    assertEquals(Integer.toString(data.length), field(stored, "Body"));
    String id = field(stored, "ID");

    Reply down = server.get(bob, "File?id=" + id);
    assertEquals(200, down.status);
    assertArrayEquals(data, down.bytes);
    assertEquals(Integer.toString(data.length), down.header("IC_FileLength"));

    // gone from the server directory
    String gone = field(xml(upload(admin, "c.txt", Integer.toString(bobId), "1", new byte[] { 2 })), "ID");
    // The files directory sits next to the server's code location, a jar or classes folder, and is
    // named by the message ID.
    File dir = new File(IntChatServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    // Deleting the stored file behind the server's back tests the download and details paths for a
    // file whose record exists but whose data is gone.
    assertTrue(new File(dir, "files/" + gone).delete());
    assertEquals(404, server.get(bob, "File?id=" + gone).status);
    assertTrue(server.get(admin, "FileDetails?id=" + gone).body.contains("File not found"));

    // refused: too big, no recipient, a stranger downloading
    assertEquals(413, upload(admin, "big", Integer.toString(bobId), "10485761", new byte[] { 1 }).status);
    // Without IC_FileRecipients the upload is refused as a bad request.
    assertEquals(400, upload(admin, "x", null, "1", new byte[] { 1 }).status);
    // Carol was never a recipient of this file, so she is forbidden from downloading it.
    assertEquals(403, server.get(server.login("carol", "carolpw"), "File?id=" + id).status);
  }

  @Test
  public void historyFindsTheMessageAndNotAnother() throws Exception
  {
    String apple = field(xml(send(admin, false, 1, Integer.toString(bobId), "Fruit", "apple pie")), "ID");
    String banana = field(xml(send(admin, false, 1, Integer.toString(bobId), "Fruit", "banana split")), "ID");
    // Today is taken in UTC, so the range covers the messages sent just above.
    String today = LocalDate.now(ZoneOffset.UTC).toString();
    // The upper-case search term still finds "apple pie", so the search ignores case; partyid=1 is
    // the admin who sent both.
    Reply r = server.get(bob, "History?partyid=1&datefrom=" + today + "&dateto=" + today + "&search=APPLE");
    assertEquals(200, r.status);
    assertTrue(r.body.contains("<ID>" + apple + "</ID>"));
    assertFalse(r.body.contains("<ID>" + banana + "</ID>"));
    String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();
    // A day before any message of this run returns no ID element at all.
    assertFalse(server.get(bob, "History?partyid=-1&datefrom=" + yesterday + "&dateto=" + yesterday + "&search=").body.contains("<ID>"));
  }

  @Test
  public void parameterSetIsReadBack() throws Exception
  {
    // FOLDER is set twice so the read-back and row count can tell replacing from adding.
    for (String value : new String[] { "/tmp/in", "/tmp/other" })
      assertEquals(200, server.postXml(bob, "ParameterEdit", "<Parameter><Name>FOLDER</Name><Value>" + value + "</Value></Parameter>").status);
    Reply r = server.postXml(bob, "ParameterView", "<Parameter><Name>FOLDER</Name></Parameter>");
    assertEquals("/tmp/other", field(xml(r), "Value"));
    try (Connection c = server.openConnection())
    {
      // Exactly one row proves the second edit overwrote the first instead of inserting another.
      ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM ic_parameters WHERE paramname='FOLDER'");
      rs.next();
      assertEquals(1, rs.getInt(1));
    }
  }
}
