package velsavo.intchat.server.servlet;

import static org.junit.Assert.*;

import velsavo.intchat.TestServer;
import velsavo.intchat.TestServer.Reply;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.ElementWrapper;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatSystemData;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administration pages through the running server, signed in as the seeded administrator;
 * Dave is a signed-in user without modules.
 */
public class AdminPagesTest
{
  private static TestServer server;
  private static String admin, daveSession;
  private static int dave;

  @BeforeClass
  public static void start() throws Exception
  {
    server = TestServer.create("postgresql");
    dave = server.addUser("Dave Dunn", "dave", "davepw");
    server.launch();
    admin = server.login(TestServer.ADMIN_LOGIN, TestServer.ADMIN_PASSWORD);
    daveSession = server.login("dave", "davepw");
  }

  @AfterClass
  public static void stop()
  {
    if (server != null) server.close();
  }

  private static String query(String sql) throws Exception
  {
    try (Connection c = server.openConnection(); ResultSet rs = c.createStatement().executeQuery(sql))
    {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private static Reply settings(String awayTimePeriod) throws Exception
  {
    return server.post(admin, "SystemSettingsEdit2", "AWAY_TIME_PERIOD", awayTimePeriod, "NA_TIME_PERIOD", "20", "SESSION_READ_TIMEOUT", "30",
        "SESSION_LIFE_TIMEOUT", "600", "WAIT_FACTOR", "0.75", "CONNECTION_MAX_IDLE_TIME", "30", "MAX_FILE_SIZE", "10485760");
  }

  @Test
  public void groupAndUserMadeThroughThePagesCanSignIn() throws Exception
  {
    assertTrue(server.post(admin, "GroupEdit2", "id", "-1", "groupname", " ", "pid", "-1").body.contains("The group name must not be empty."));
    assertEquals(302, server.post(admin, "GroupEdit2", "id", "-1", "groupname", "Sales", "pid", "-1").status);
    String gid = query("SELECT id FROM ic_groups WHERE groupname='Sales'");
    // a group cannot become its own parent
    assertTrue(server.post(admin, "GroupEdit2", "id", gid, "groupname", "Sales", "pid", gid).body.contains("must not be the group itself"));

    Reply r = server.post(admin, "UserAdmin2", "id", "-1", "username", "Carol", "isvalid", "true", "gid", gid, "timezone", "Europe/Berlin", "IC_JOURNAL", "true");
    assertEquals(302, r.status);
    Matcher m = Pattern.compile("UserChangeCredentials1;jsessionid=[^?]*\\?id=(\\d+)").matcher(r.header("Location"));
    assertTrue(m.find());
    String carol = m.group(1);
    assertEquals("IC_JOURNAL", query("SELECT module FROM ic_moduleaccess WHERE uid=" + carol));
    assertTrue(server.get(admin, "GroupsUsersView").body.contains("UserAdmin1;jsessionid=" + admin + "?id=" + carol + ">"));
    assertEquals(302, server.post(admin, "UserChangeCredentials2?id=" + carol, "login", "carol", "password", "pw", "password_confirm", "pw").status);
    String carolSession = server.login("carol", "pw");

    // made invalid: signed out at once and refused at the next sign-in
    assertEquals(302, server.post(admin, "UserAdmin2", "id", carol, "username", "Carol", "isvalid", "false", "gid", gid, "timezone", "Europe/Berlin").status);
    assertEquals(403, server.get(carolSession, "SystemData").status);
    assertEquals(403, server.post(null, "Login", "LOGIN", "carol", "PASSWORD", "pw").status);
  }

  @Test
  public void messageTypePermissionReachesSignedInClient() throws Exception
  {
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
    assertEquals("5", query("SELECT paramval FROM ic_systemsettings WHERE paramname='AWAY_TIME_PERIOD'"));

    r = settings("7");
    assertEquals(302, r.status);
    assertTrue(r.header("Location").contains("/AdminTasks;jsessionid="));
    IntChatSystemData data = new IntChatSystemData(ElementWrapper.loadElementFromStream(new ByteArrayInputStream(server.get(admin, "SystemData").bytes), "UTF-8"));
    assertEquals(7, data.getAwayTimePeriod());
  }

  @Test
  public void journalReportListsSignedInUser() throws Exception
  {
    assertTrue(server.get(admin, "JournalEdit").body.contains("name=user" + dave + " value=true"));
    LocalDate from = LocalDate.now(ZoneOffset.UTC).minusDays(1), to = from.plusDays(2);
    String[] fields = { "from_year", "" + from.getYear(), "from_month", "" + from.getMonthValue(), "from_day", "" + from.getDayOfMonth(),
        "to_year", "" + to.getYear(), "to_month", "" + to.getMonthValue(), "to_day", "" + to.getDayOfMonth(), "user" + dave, "true", "saveselection", "true" };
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

  @Test
  public void deleteThroughConfirmation() throws Exception
  {
    assertEquals(302, server.post(admin, "MessageTypeEdit2", "id", "-1", "typename", "Temporary", "templatename", "IC_FILES", "defaultpermission", "IC_NONE").status);
    String tid = query("SELECT id FROM ic_messagetypes WHERE typename='Temporary'");
    Reply r = server.get(admin, "DeleteConfirmation?type=ic_messagetypes&id=" + tid);
    assertEquals(200, r.status);
    Matcher m = Pattern.compile("<a href=(DeleteObject;jsessionid=[^ >]*)>").matcher(r.body);
    assertTrue(m.find());
    assertTrue(m.group(1).endsWith("?type=ic_messagetypes&id=" + tid));
    assertEquals(302, server.get(null, m.group(1)).status);
    assertNull(query("SELECT id FROM ic_messagetypes WHERE id=" + tid));
    assertEquals(404, server.get(admin, "DeleteConfirmation?type=ic_messagetypes&id=" + tid).status);
  }

  @Test
  public void refusedWithoutModule() throws Exception
  {
    assertEquals(403, server.get(daveSession, "AdminTasks").status);
    assertEquals(403, server.get(daveSession, "JournalEdit").status);
    assertEquals(403, server.get(daveSession, "DeleteConfirmation?type=ic_messagetypes&id=2").status);
    assertEquals(403, server.post(daveSession, "UserAdmin2", "id", "" + dave, "username", "Dave", "isvalid", "true", "gid", "1", "timezone", "GMT", "IC_ADMINISTRATION", "true").status);
  }
}
