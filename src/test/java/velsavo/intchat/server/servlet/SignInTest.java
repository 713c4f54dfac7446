/*
 * Integration tests for signing in against a running server. start() brings up an in-memory LDAP
 * directory holding jdoe with employeeNumber 42, seeds bob, john and a disabled eve, links john to
 * that directory entry, grants bob a module and a read permission, adds one shared recipient list,
 * and only then launches the server. Each test signs in on its own through Login or NTLMLogin and
 * checks who it became by reading the uid back from SystemData. The last test reads the Web Start
 * descriptor, its properties and the client jar.
 */
package velsavo.intchat.server.servlet;

import static org.junit.Assert.*;

import velsavo.intchat.TestServer;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatApplicationData;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatSystemData;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/** Login, NTLMLogin, Logout, ApplicationData and ClientJNLP through the server as the README starts it. */
public class SignInTest
{
  private static TestServer server;
  private static InMemoryDirectoryServer ldap;
  /**
   * Database ids of the seeded users, compared against the uid each sign-in yields.
   */
  private static int bob, john;

  @BeforeClass
  public static void start() throws Exception
  {
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking, so entries with any object classes and attributes
    // are accepted as written.
    cfg.setSchema(null);
    ldap = new InMemoryDirectoryServer(cfg);
    ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    // jdoe's employeeNumber 42 is the value the ic_auth_external row below maps to john.
    ldap.add("dn: uid=jdoe,dc=example,dc=com", "objectClass: person", "uid: jdoe", "userPassword: secret", "employeeNumber: 42");
    // Listens on a free port, read back through getListenPort for the directory row.
    ldap.startListening();
    server = TestServer.create("postgresql");
    bob = server.addUser("Bob", "bob", "bobpw");
    john = server.addUser("John", "john", "johnpw");
    int eve = server.addUser("Eve", "eve", "evepw");
    try (Connection c = server.openConnection(); Statement st = c.createStatement())
    {
      // Eve keeps a valid password but is marked invalid, which login() expects to give 403 rather
      // than 401.
      st.executeUpdate("UPDATE ic_users SET isvalid=FALSE WHERE id=" + eve);
      // Points the directory configuration at the in-memory listener's port for the domain
      // example.com.
      st.executeUpdate("INSERT INTO ic_ldap (id, ldapdomain, ldapurl, ldapprincipalformat, ldapcnattribute, ldaploginattribute, ldapmappingattribute, ldapisbinaryattribute, ldapsearchbase, ldapfilter)"
          + " VALUES (1, 'example.com', 'ldap://127.0.0.1:" + ldap.getListenPort() + "', 'uid=%u,%D', 'cn', 'uid', 'employeeNumber', FALSE, '%D', '')");
      // Links john to directory 1 under mapping 42, so a directory sign-in as jdoe resolves to
      // john's account.
      st.executeUpdate("INSERT INTO ic_auth_external (uid, lid, ldapmapping) VALUES (" + john + ", 1, '42')");
      // These grants and the shared list are what applicationData() reads back.
      st.executeUpdate("INSERT INTO ic_moduleaccess (uid, module) VALUES (" + bob + ", 'IC_JOURNAL')");
      st.executeUpdate("INSERT INTO ic_permissions (tid, uid, permission) VALUES (2, " + bob + ", 'IC_READ')");
      st.executeUpdate("INSERT INTO ic_recipientlists (id, listname, uid, isshared) VALUES (1, 'All', 1, TRUE)");
    }
    server.launch();
  }

  @AfterClass
  public static void stop()
  {
    server.close();
    ldap.shutDown(true);
  }

  private static Element xml(String body) throws Exception
  {
    // The reply text is turned back into UTF-8 bytes so the parser sees one encoding.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8"))).getDocumentElement();
  }

  private static int uidOf(String sessionId) throws Exception
  {
    // SystemData answers for the session's own user, so the uid identifies who the session belongs
    // to.
    return new IntChatSystemData(xml(server.get(sessionId, "SystemData").body)).getUID();
  }

  @Test
  public void login() throws Exception
  {
    // Parameters come in name and value pairs; the host address sent is the one the client reports
    // about itself.
    TestServer.Reply r = server.post(null, "Login", "LOGIN", "bob", "PASSWORD", "bobpw", "IC_HOSTADDRESS", "10.0.0.5", "IC_HOSTNAME", "bobpc", "IC_CLIENTVERSION", "5.7");
    assertEquals(200, r.status);
    assertEquals(bob, uidOf(r.body.trim()));
    try (Connection c = server.openConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT ipint, ipext, hostname, clientversion FROM ic_users WHERE id=" + bob))
    {
      assertTrue(rs.next());
      assertEquals("10.0.0.5 127.0.0.1 bobpc 5.7", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
    }
    assertEquals(401, server.post(null, "Login", "LOGIN", "bob", "PASSWORD", "wrong").status);
    // The right password for a disabled user is forbidden, not unauthorized.
    assertEquals(403, server.post(null, "Login", "LOGIN", "eve", "PASSWORD", "evepw").status);
    // a directory user whose bind fails
    assertEquals(401, server.post(null, "Login", "LOGIN", "jdoe@example.com", "PASSWORD", "wrong").status);
  }

  @Test
  public void ntlmLogin() throws Exception
  {
    // Java's own NTLM client plays the Windows side of the handshake
    Authenticator.setDefault(new Authenticator()
    {
      @Override
      protected PasswordAuthentication getPasswordAuthentication()
      {
        // The domain-qualified name names jdoe, whose directory mapping leads to john, which the
        // test then checks.
        return new PasswordAuthentication("EXAMPLE.COM\\jdoe", "any".toCharArray());
      }
    });
    try
    {
      TestServer.Reply r = server.get(null, "NTLMLogin?IC_HOSTNAME=johnpc");
      assertEquals(200, r.status);
      assertEquals(john, uidOf(r.body.trim()));
    }
    finally
    {
      // Clears the default so requests made later in this JVM do not answer authentication
      // challenges with these credentials.
      Authenticator.setDefault(null);
    }
  }

  @Test
  public void logoutTellsOthers() throws Exception
  {
    String admin = server.login(TestServer.ADMIN_LOGIN, TestServer.ADMIN_PASSWORD);
    String bobSession = server.login("bob", "bobpw");
    assertEquals(200, server.get(bobSession, "Logout").status);
    // The logged-out session id is rejected afterwards.
    assertEquals(403, server.get(bobSession, "SystemData").status);
    // Skips up to ten unrelated messages in the admin's queue while waiting for the notice that
    // bob's state went to 0; an eleventh non-matching message fails the test.
    for (int i = 0; ; i++)
    {
      TestServer.Reply r = server.get(admin, "OfflineMessages");
      assertEquals(200, r.status);
      IntChatMessage m = new IntChatMessage(xml(r.body));
      if (m.getSystem() && m.getType() == IntChatConstants.CLIENT_STATE_CHANGED && m.getHeadText().equals(Integer.toString(bob)) && m.getBodyText().equals("0"))
        break;
      assertTrue(i < 10);
    }
  }

  @Test
  public void applicationData() throws Exception
  {
    IntChatApplicationData d = new IntChatApplicationData(xml(server.get(server.login("bob", "bobpw"), "ApplicationData").body));
    // Bob's IC_READ on type 2 comes from the seeded permission row.
    assertEquals(IntChatConstants.PermissionType.IC_READ, d.getMessageTypeList().getMessageTypeByID(2).getPermission(bob));
    // User 1, the admin, holds write permission on the same type.
    assertEquals(IntChatConstants.PermissionType.IC_WRITE, d.getMessageTypeList().getMessageTypeByID(2).getPermission(1));
    assertTrue(d.getUserSettings().getModuleAccess(IntChatConstants.Modules.IC_JOURNAL));
    assertFalse(d.getUserSettings().getModuleAccess(IntChatConstants.Modules.IC_ADMINISTRATION));
    // Only the one shared list seeded in start() is expected.
    assertEquals(1, d.getRecipientLists().getRecipientLists().size());
  }

  @Test
  public void jnlpNamesThisServer() throws Exception
  {
    TestServer.Reply r = server.get(null, "webstart/IntChatClient.jnlp");
    assertTrue(r.header("Content-Type").startsWith("application/x-java-jnlp-file"));
    // The codebase must name the host and port this request reached, not a fixed address.
    String codebase = "http://127.0.0.1:" + server.getPort() + "/webstart";
    assertTrue(r.body, r.body.contains("codebase=\"" + codebase + "\""));
    assertTrue(r.body.contains("value=\"" + codebase + "/IntChatClient.jnlp?properties\""));
    Properties p = new Properties();
    p.load(new StringReader(server.get(null, "webstart/IntChatClient.jnlp?properties").body));
    // All four properties are joined into one string so a single assertion shows every value on
    // failure.
    assertEquals("127.0.0.1 " + server.getPort() + " http false", p.getProperty("server.host") + " " + p.getProperty("server.port") + " " + p.getProperty("server.scheme") + " " + p.getProperty("ntlm"));
    // Web Start grants <all-permissions/> only to a signed jar: every class it hands out has a signer
    int classes = 0;
    try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(server.get(null, "webstart/IntChatClient.jar").bytes)))
    {
      for (JarEntry e; (e = jar.getNextJarEntry()) != null; )
        if (e.getName().endsWith(".class"))
        {
          while (jar.read(new byte[8192]) > 0) ; // the signers are known once the entry is read
          assertNotNull("unsigned " + e.getName(), e.getCodeSigners());
          classes++;
        }
    }
    // More than 100 classes keeps a near-empty jar from passing the signer check with almost
    // nothing to check.
    assertTrue(classes > 100);
  }
}
