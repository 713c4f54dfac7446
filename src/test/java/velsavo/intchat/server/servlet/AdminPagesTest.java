/*
 * Tests the administration and user pages of a running server by sending plain HTTP form posts and
 * reading the replies. It also reads the database directly to confirm each change. The setup adds
 * two users, Dave and Toru, and gives Toru the journal module, the Tokyo timezone and two journal
 * rows. Only after that does it start the server and sign in the administrator, Dave and Toru.
 * Every test uses these shared sessions. Some tests also create objects of their own, which stay
 * in the database. So the checks use names unique to each test, or they tolerate messages from
 * other tests.
 */
package velsavo.intchat.server.servlet;

import static org.junit.Assert.*;

import velsavo.intchat.TestServer;
import velsavo.intchat.TestServer.Reply;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.ElementWrapper;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatRecipientList;
import velsavo.intchat.shared.xml.IntChatRecipientLists;
import velsavo.intchat.shared.xml.IntChatSystemData;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administration pages through the running server, signed in as the seeded administrator;
 * Dave is a signed-in user without modules, who keeps his own recipient lists; Toru views the
 * journal from Tokyo.
 */
public class AdminPagesTest
{
  private static TestServer server;
  /**
   * Session ids returned by login; each post or get is made as the user who owns the session.
   */
  private static String admin, daveSession, toruSession;
  private static int dave, toru;

  @BeforeClass
  public static void start() throws Exception
  {
    server = TestServer.create("postgresql");
    dave = server.addUser("Dave Dunn", "dave", "davepw");
    toru = server.addUser("Toru Tanaka", "toru", "torupw");
    try (Connection c = server.openConnection())
    {
      // The server is not launched yet, so the timezone and module rows are in the database from
      // the start.
      c.createStatement().executeUpdate("UPDATE ic_users SET timezone='Asia/Tokyo' WHERE id=" + toru);
      c.createStatement().executeUpdate("INSERT INTO ic_moduleaccess (uid, module) VALUES (" + toru + ", 'IC_JOURNAL')");
      // Dec 5, 19:00-19:01 and Dec 6, 05:00-05:07:14 in Tokyo
      c.createStatement().executeUpdate("INSERT INTO ic_journal (uid, _in, _out) VALUES (" + toru + ", " + Instant.parse("2026-12-05T10:00:00Z").toEpochMilli()
          + ", " + Instant.parse("2026-12-05T10:01:00Z").toEpochMilli() + "), (" + toru + ", " + Instant.parse("2026-12-05T20:00:00Z").toEpochMilli()
          + ", " + Instant.parse("2026-12-05T20:07:14Z").toEpochMilli() + ")");
    }
    // The server is launched after the direct database changes.
    server.launch();
    admin = server.login(TestServer.ADMIN_LOGIN, TestServer.ADMIN_PASSWORD);
    daveSession = server.login("dave", "davepw");
    toruSession = server.login("toru", "torupw");
  }

  @AfterClass
  public static void stop()
  {
    if (server != null) server.close();
  }

  /**
   * Returns the first column of the first row, or null when the query finds nothing.
   */
  private static String query(String sql) throws Exception
  {
    try (Connection c = server.openConnection(); ResultSet rs = c.createStatement().executeQuery(sql))
    {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /**
   * Posts every system setting, with only the away time changing from call to call.
   */
  private static Reply settings(String awayTimePeriod) throws Exception
  {
    return server.post(admin, "SystemSettingsEdit2", "AWAY_TIME_PERIOD", awayTimePeriod, "NA_TIME_PERIOD", "20", "SESSION_READ_TIMEOUT", "30",
        "SESSION_LIFE_TIMEOUT", "600", "WAIT_FACTOR", "0.75", "CONNECTION_MAX_IDLE_TIME", "30", "MAX_FILE_SIZE", "10485760");
  }

  @Test
  public void groupAndUserMadeThroughThePagesCanSignIn() throws Exception
  {
    // A name made only of a space counts as empty.
    assertTrue(server.post(admin, "GroupEdit2", "id", "-1", "groupname", " ", "pid", "-1").body.contains("The group name must not be empty."));
    // A valid group redirects with 302; its id is then read from the database.
    assertEquals(302, server.post(admin, "GroupEdit2", "id", "-1", "groupname", "Sales", "pid", "-1").status);
    String gid = query("SELECT id FROM ic_groups WHERE groupname='Sales'");
    // a group cannot become its own parent
    assertTrue(server.post(admin, "GroupEdit2", "id", gid, "groupname", "Sales", "pid", gid).body.contains("must not be the group itself"));

    // The checked module field IC_JOURNAL is stored as a module grant for the new user.
    Reply r = server.post(admin, "UserAdmin2", "id", "-1", "username", "Carol", "isvalid", "true", "gid", gid, "timezone", "Europe/Berlin", "IC_JOURNAL", "true");
    assertEquals(302, r.status);
    // The redirect to the credentials page carries the new user's id, which the pattern captures.
    Matcher m = Pattern.compile("UserChangeCredentials1;jsessionid=[^?]*\\?id=(\\d+)").matcher(r.header("Location"));
    assertTrue(m.find());
    String carol = m.group(1);
    assertEquals("IC_JOURNAL", query("SELECT module FROM ic_moduleaccess WHERE uid=" + carol));
    assertTrue(server.get(admin, "GroupsUsersView").body.contains("UserAdmin1;jsessionid=" + admin + "?id=" + carol + ">"));
    // The id is passed in the query string, and the login fields in the form body.
    assertEquals(302, server.post(admin, "UserChangeCredentials2?id=" + carol, "login", "carol", "password", "pw", "password_confirm", "pw").status);
    // The stored password must not be a bare 32-digit hex string, that is, not a plain MD5 value.
    assertFalse(query("SELECT userpassword FROM ic_auth_internal WHERE uid=" + carol).matches("[0-9a-fA-F]{32}"));
    String carolSession = server.login("carol", "pw");

    // made invalid: signed out at once and refused at the next sign-in
    assertEquals(302, server.post(admin, "UserAdmin2", "id", carol, "username", "Carol", "isvalid", "false", "gid", gid, "timezone", "Europe/Berlin").status);
    // The session that was open before the user was made invalid is refused at once.
    assertEquals(403, server.get(carolSession, "SystemData").status);
    assertEquals(403, server.post(null, "Login", "LOGIN", "carol", "PASSWORD", "pw").status);
  }

  @Test
  public void messageTypePermissionReachesSignedInClient() throws Exception
  {
    // Sets Dave's permission on type 1 to IC_READ; user1 is left empty, so that user falls back to
    // the default.
    assertEquals(302, server.post(admin, "MessageTypeEdit2", "id", "1", "typename", "Messages", "templatename", "IC_MESSAGES",
        "defaultpermission", "IC_WRITE", "user" + dave, "IC_READ", "user1", "").status);
    assertEquals("IC_READ", query("SELECT permission FROM ic_permissions WHERE tid=1 AND uid=" + dave));
    // other tests' broadcasts may come first
    for (int i = 0; i < 50; i++)
    {
      Reply r = server.get(daveSession, "OfflineMessages");
      assertEquals(200, r.status);
      IntChatMessage icm = new IntChatMessage(ElementWrapper.loadElementFromStream(new ByteArrayInputStream(r.bytes), "UTF-8"));
      if (icm.getSystem() && icm.getType() == IntChatConstants.MESSAGETYPE_UPDATED)
      {
        IntChatMessageType type = new IntChatMessageType(icm.getBodyElement());
        if (type.getID() != 1) continue;
        assertEquals(IntChatConstants.PermissionType.IC_READ, type.getPermission(dave));
        // User 1 has no entry of its own, so the update reports the default permission IC_WRITE.
        assertEquals(IntChatConstants.PermissionType.IC_WRITE, type.getPermission(1));
        return;
      }
    }
    fail("no MESSAGETYPE_UPDATED");
  }

  @Test
  public void settingsRefuseNonNumberAndApplyNumber() throws Exception
  {
    Reply r = settings("5x");
    assertEquals(200, r.status);
    assertTrue(r.body.contains("Not a number: AWAY_TIME_PERIOD = 5x"));
    // The rejected value leaves the stored setting at 5.
    assertEquals("5", query("SELECT paramval FROM ic_systemsettings WHERE paramname='AWAY_TIME_PERIOD'"));

    r = settings("7");
    // A number is accepted, and the reply redirects to the administration tasks page.
    assertEquals(302, r.status);
    assertTrue(r.header("Location").contains("/AdminTasks;jsessionid="));
    // The system data a client downloads carries the new value.
    IntChatSystemData data = new IntChatSystemData(ElementWrapper.loadElementFromStream(new ByteArrayInputStream(server.get(admin, "SystemData").bytes), "UTF-8"));
    assertEquals(7, data.getAwayTimePeriod());
  }

  @Test
  public void journalReportListsSignedInUser() throws Exception
  {
    // Dave signed in during setup, so the journal form offers him as a user.
    assertTrue(server.get(admin, "JournalEdit").body.contains("name=user" + dave + " value=true"));
    // The range runs from yesterday to tomorrow in UTC, so today's sign-in by Dave falls within it
    // in any timezone.
    LocalDate from = LocalDate.now(ZoneOffset.UTC).minusDays(1), to = from.plusDays(2);
    String[] fields = { "from_year", "" + from.getYear(), "from_month", "" + from.getMonthValue(), "from_day", "" + from.getDayOfMonth(),
        "to_year", "" + to.getYear(), "to_month", "" + to.getMonthValue(), "to_day", "" + to.getDayOfMonth(), "user" + dave, "true", "saveselection", "true" };
    // saveselection stores the chosen users, which the next JournalEdit shows as checked.
    Reply r = server.post(admin, "JournalView", fields);
    assertEquals(200, r.status);
    assertTrue(r.body.contains("<h2>Dave Dunn</h2>"));
    assertTrue(server.get(admin, "JournalEdit").body.contains("name=user" + dave + " value=true checked>"));

    // a missing date field gives the journal's error page, not a 500
    fields[2] = "from_mon";
    r = server.post(admin, "JournalView", fields);
    assertEquals(200, r.status);
    assertTrue(r.body.contains("The start month is missing."));
  }

  /**
   * Asks for one day, with the same start and end, as Toru, whose timezone is Tokyo.
   */
  private static Reply journalDay(int day) throws Exception
  {
    return server.post(toruSession, "JournalView", "from_year", "2026", "from_month", "12", "from_day", "" + day,
        "to_year", "2026", "to_month", "12", "to_day", "" + day, "user" + toru, "true");
  }

  @Test
  public void journalDaysAreTheViewersDays() throws Exception
  {
    // Tokyo is UTC+9: the 10:00Z session becomes 19:00 on Dec 5, and the 20:00Z session becomes
    // 05:00 on Dec 6, so each day lists one session.
    String body = journalDay(5).body;
    assertTrue(body, body.contains("Dec 5, 2026") && body.contains("0:01:00"));
    assertFalse(body, body.contains("Dec 6, 2026"));
    body = journalDay(6).body;
    assertTrue(body, body.contains("Dec 6, 2026") && body.contains("0:07:14"));
    assertFalse(body, body.contains("Dec 5, 2026"));
  }

  @Test
  public void groupWithUsersIsNotDeleted() throws Exception
  {
    assertEquals(302, server.post(admin, "GroupEdit2", "id", "-1", "groupname", "Support", "pid", "-1").status);
    assertEquals(302, server.post(admin, "GroupEdit2", "id", "-1", "groupname", "Empty", "pid", "-1").status);
    String support = query("SELECT id FROM ic_groups WHERE groupname='Support'");
    assertEquals(302, server.post(admin, "UserAdmin2", "id", "-1", "username", "Erin", "isvalid", "true", "gid", support, "timezone", "GMT").status);

    // Support still holds Erin, so the delete fails and returns an error page with status 200, not
    // a redirect.
    Reply r = server.get(admin, "DeleteObject?type=ic_groups&id=" + support);
    assertEquals(200, r.status);
    assertTrue(r.body.contains("Error deleting object"));
    assertTrue(server.get(admin, "GroupsUsersView").body.contains("Erin"));
    // The group with no users is deleted and its row is gone.
    assertEquals(302, server.get(admin, "DeleteObject?type=ic_groups&id=" + query("SELECT id FROM ic_groups WHERE groupname='Empty'")).status);
    assertNull(query("SELECT id FROM ic_groups WHERE groupname='Empty'"));
  }

  @Test
  public void recipientListMadeThroughThePages() throws Exception
  {
    assertTrue(server.get(daveSession, "RecipientListsView").body.contains("RecipientListEdit1;jsessionid=" + daveSession + "?id=-1>"));
    // The new-list form offers user 1 as a member checkbox.
    assertTrue(server.get(daveSession, "RecipientListEdit1?id=-1").body.contains("name=user1 "));
    // Dave, who has no modules, builds a private list of user 1 and himself.
    Reply r = server.post(daveSession, "RecipientListEdit2", "id", "-1", "listname", "Team", "isshared", "false", "user1", "true", "user" + dave, "true");
    assertEquals(302, r.status);
    assertTrue(r.header("Location").contains("/RecipientListsView;jsessionid="));
    assertTrue(server.get(daveSession, "RecipientListsView").body.contains("Team"));

    IntChatRecipientLists lists = new IntChatRecipientLists(ElementWrapper.loadElementFromStream(new ByteArrayInputStream(server.get(daveSession, "RecipientLists").bytes), "UTF-8"));
    assertEquals(1, lists.getRecipientLists().size());
    IntChatRecipientList list = lists.getRecipientLists().get(0);
    assertEquals("Team", list.toString());
    int[] members = list.getMembers();
    // The members are sorted before comparing, so the order in the XML does not matter.
    Arrays.sort(members);
    assertArrayEquals(new int[] { 1, dave }, members);

    // Dave can delete his own list through DeleteObject.
    assertEquals(302, server.get(daveSession, "DeleteObject?type=ic_recipientlists&id=" + list.getID()).status);
    assertNull(query("SELECT id FROM ic_recipientlists WHERE id=" + list.getID()));
  }

  @Test
  public void namesWithMarkupAreEscaped() throws Exception
  {
    // The greedy ".*id=" removes everything up to the last "id=" in the redirect, leaving the new
    // user's id.
    String bea = server.post(admin, "UserAdmin2", "id", "-1", "username", "<b>Bea</b>", "isvalid", "true", "gid", "1", "timezone", "GMT").header("Location").replaceAll(".*id=", "");
    assertTrue(server.get(admin, "UserChangeCredentials1?id=" + bea).body.contains(">&lt;b&gt;Bea&lt;/b&gt;</td>"));
    assertTrue(server.get(admin, "DirectoryView").body.contains(">&lt;b&gt;Bea&lt;/b&gt;</a>"));
    // Quotes and an ampersand in the list name test escaping inside an attribute value.
    assertEquals(302, server.post(admin, "RecipientListEdit2", "id", "-1", "listname", "\"Q&A\"", "isshared", "false").status);
    // Finds the list by uid 1, the owner under which the administrator's session created it.
    String body = server.get(admin, "RecipientListEdit1?id=" + query("SELECT id FROM ic_recipientlists WHERE uid=1")).body;
    // The list name is escaped inside the value attribute, and Bea's name is escaped in the member
    // label.
    assertTrue(body, body.contains("value=\"&quot;Q&amp;A&quot;\"") && body.contains("value=true>&lt;b&gt;Bea&lt;/b&gt;"));
  }

  @Test
  public void deleteThroughConfirmation() throws Exception
  {
    assertEquals(302, server.post(admin, "MessageTypeEdit2", "id", "-1", "typename", "Temporary", "templatename", "IC_FILES", "defaultpermission", "IC_NONE").status);
    String tid = query("SELECT id FROM ic_messagetypes WHERE typename='Temporary'");
    Reply r = server.get(admin, "DeleteConfirmation?type=ic_messagetypes&id=" + tid);
    assertEquals(200, r.status);
    // The confirmation page links to DeleteObject with the session id in the path.
    Matcher m = Pattern.compile("<a href=(DeleteObject;jsessionid=[^ >]*)>").matcher(r.body);
    assertTrue(m.find());
    assertTrue(m.group(1).endsWith("?type=ic_messagetypes&id=" + tid));
    // The link is followed with no session of its own; the jsessionid in the link path identifies
    // the administrator.
    assertEquals(302, server.get(null, m.group(1)).status);
    assertNull(query("SELECT id FROM ic_messagetypes WHERE id=" + tid));
    // After the delete, a confirmation request for the same id gets 404.
    assertEquals(404, server.get(admin, "DeleteConfirmation?type=ic_messagetypes&id=" + tid).status);
  }

  @Test
  public void refusedWithoutModule() throws Exception
  {
    // Dave has no modules, so every administration page refuses him with 403.
    assertEquals(403, server.get(daveSession, "AdminTasks").status);
    assertEquals(403, server.get(daveSession, "JournalEdit").status);
    assertEquals(403, server.get(daveSession, "DeleteConfirmation?type=ic_messagetypes&id=2").status);
    // A user cannot grant himself IC_ADMINISTRATION through the user form.
    assertEquals(403, server.post(daveSession, "UserAdmin2", "id", "" + dave, "username", "Dave", "isvalid", "true", "gid", "1", "timezone", "GMT", "IC_ADMINISTRATION", "true").status);
  }
}
