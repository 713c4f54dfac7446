/*
 * Tests the pages that manage LDAP sources and import users from a directory, using an in-memory
 * LDAP server loaded from LDIF and a running chat server. Setup starts the directory on a free
 * local port, adds Dave, launches the server, signs in the administrator and registers one source
 * for example.com. Its id is kept in a field for the import tests. The tests post form fields,
 * then check the reply pages, the database rows and whether imported or linked users can sign in
 * through the directory.
 */
package velsavo.intchat.server.servlet;

import static org.junit.Assert.*;

import velsavo.intchat.TestServer;
import velsavo.intchat.TestServer.Reply;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * LDAP sources and the import from a directory (src/test/resources/directory.ldif, mapping
 * attribute employeeNumber declared binary, so 1001 is mapped as hex 31303031), signed in as admin.
 */
public class LdapPagesTest
{
  /**
   * Holds the in-memory LDAP server, which setup starts on a free port and which is shut down
   * after the chat server.
   */
  private static InMemoryDirectoryServer directory;
  private static TestServer server;
  private static String admin;
  private static int dave;
  private static String source;

  @BeforeClass
  public static void start() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 lets the system choose a free port; the real port is read back with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    directory = new InMemoryDirectoryServer(config);
    // The import clears existing entries first, then loads the test directory.
    directory.importFromLDIF(true, new LDIFReader(LdapPagesTest.class.getResourceAsStream("/directory.ldif")));
    directory.startListening();
    server = TestServer.create("postgresql");
    dave = server.addUser("Dave Dunn", "dave", "davepw");
    server.launch();
    admin = server.login(TestServer.ADMIN_LOGIN, TestServer.ADMIN_PASSWORD);
    assertEquals(302, addSource("-1", "example.com").status);
    // The id of the example.com source, used by every import test.
    source = query("SELECT id FROM ic_ldap WHERE ldapdomain='example.com'");
  }

  @AfterClass
  public static void stop()
  {
    if (server != null) server.close();
    if (directory != null) directory.shutDown(true);
  }

  /**
   * %u and %D in the principal format and the search base are placeholders, filled in by the
   * server.
   */
  private static Reply addSource(String id, String domain) throws Exception
  {
    return server.post(admin, "LDAPEdit2", "id", id, "ldapdomain", domain, "ldapurl", "ldap://127.0.0.1:" + directory.getListenPort(),
        "ldapprincipalformat", "uid=%u,ou=People,%D", "ldapcnattribute", "cn", "ldaploginattribute", "uid",
        "ldapmappingattribute", "employeeNumber", "ldapisbinaryattribute", "true", "ldapsearchbase", "ou=People,%D",
        "ldapfilter", "(objectClass=inetOrgPerson)");
  }

  private static String query(String sql) throws Exception
  {
    try (Connection c = server.openConnection(); ResultSet rs = c.createStatement().executeQuery(sql))
    {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @Test
  public void addSourceAndRefuseBadDomain() throws Exception
  {
    // The leading space and upper case are removed, and the view lists the domain as example.org.
    Reply r = addSource("-1", " Example.ORG");
    assertEquals(302, r.status);
    assertTrue(r.header("Location").contains("/LDAPView;jsessionid="));
    assertTrue(server.get(admin, "LDAPView").body.contains("<b>example.org</b>"));

    // The row count is kept so that the refused source can be shown to add nothing.
    String count = query("SELECT COUNT(*) FROM ic_ldap");
    r = addSource("-1", "dc=example,org");
    // A bad domain returns an error page with status 200 and a link back to the new-source form.
    assertEquals(200, r.status);
    assertTrue(r.body.contains("<a href=LDAPEdit1;jsessionid=" + admin + "?id=-1>"));
    assertEquals(count, query("SELECT COUNT(*) FROM ic_ldap"));
    // Editing an id with no row returns 404.
    assertEquals(404, addSource("999", "example.net").status);
  }

  @Test
  public void importTwoUsersIntoGroupAndSignIn() throws Exception
  {
    // Binding as alice lists the directory entries with their mapping values as form fields.
    Reply r = server.post(admin, "LDAPImport2", "id", source, "login", "alice", "password", "alicepw");
    assertTrue(r.body.contains("Alice Archer") && r.body.contains("value=\"31303032\""));

    // Entries are numbered; each checked entryN with its cnN and mappingN becomes a new user in
    // group 1.
    r = server.post(admin, "LDAPImport31", "id", source, "gid", "1", "entry0", "true", "cn0", "Alice Archer", "mapping0", "31303031",
        "entry1", "true", "cn1", "Bob Baker", "mapping1", "31303032");
    assertEquals(302, r.status);
    assertEquals("1", query("SELECT gid FROM ic_users u, ic_auth_external a WHERE u.id=a.uid AND a.ldapmapping='31303032'"));

    // Mapped entries are not offered again; the new user signs in with the directory password
    r = server.post(admin, "LDAPImport2", "id", source, "login", "alice", "password", "alicepw");
    // Both mapped entries are now left out of the list.
    assertFalse(r.body.contains("value=\"31303031\"") || r.body.contains("value=\"31303032\""));
    // A directory user signs in with the login and domain joined by "@".
    assertNotNull(server.login("bob@example.com", "bobpw"));
  }

  @Test
  public void linkEntryToExistingUser() throws Exception
  {
    // uid0 links entry 0 to Dave's account; the new row in ic_auth_external holds that mapping.
    Reply r = server.post(admin, "LDAPImport32", "id", source, "uid0", Integer.toString(dave), "mapping0", "31303033", "uid1", "", "mapping1", "31303031");
    assertEquals(302, r.status);
    assertEquals(Integer.toString(dave), query("SELECT uid FROM ic_auth_external WHERE ldapmapping='31303033'"));
    // The directory sign-in now succeeds for the entry linked to Dave.
    assertNotNull(server.login("carol@example.com", "carolpw"));
  }

  @Test
  public void importAsUserNamedLastCommaFirst() throws Exception
  {
    // a source that binds by common name and leaves the importer out of the list
    directory.add("dn: cn=Archer\\, Alice (Sales),ou=People,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Archer, Alice (Sales)", "sn: Archer", "userPassword: salespw");
    try (Connection c = server.openConnection())
    {
      // A source inserted directly with id 100: it binds by cn, its mapping is not binary, and its
      // filter leaves out the entry whose cn is the login.
      c.createStatement().executeUpdate("INSERT INTO ic_ldap (id, ldapdomain, ldapurl, ldapprincipalformat, ldapcnattribute, ldaploginattribute, ldapmappingattribute, ldapisbinaryattribute, ldapsearchbase, ldapfilter)"
          + " VALUES (100, 'sales.example.com', 'ldap://127.0.0.1:" + directory.getListenPort() + "', 'cn=%u,ou=People,dc=example,dc=com', 'cn', 'uid', 'employeeNumber', FALSE,"
          + " 'ou=People,dc=example,dc=com', '(&(objectClass=inetOrgPerson)(!(cn=%u)))')");
    }
    Reply r = server.post(admin, "LDAPImport2", "id", "100", "login", "Archer, Alice (Sales)", "password", "salespw");
    // The mapping value appears unconverted, since the source does not treat it as binary, and the
    // importer's own entry is filtered out.
    assertTrue(r.body, r.body.contains("LDAPImport31") && r.body.contains("Alice Archer") && r.body.contains("value=\"1002\""));
  }

  @Test
  public void wrongBindPasswordShowsErrorPage() throws Exception
  {
    Reply r = server.post(admin, "LDAPImport2", "id", source, "login", "alice", "password", "wrong");
    assertEquals(200, r.status);
    // A failed bind returns an error page that links back to the first import page.
    assertTrue(r.body.contains("<a href=LDAPImport1;jsessionid=" + admin + "?id=" + source + ">"));
    assertFalse(r.body.contains("LDAPImport31"));
  }
}
