package velsavo.intchat.server.security;

import velsavo.intchat.server.db.IntChatDatabaseConnectionPool;
import velsavo.intchat.server.ldap.LdapSource;
import velsavo.intchat.server.misc.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Finds the IntChat user of a sign-in: internal logins from ic_auth_internal, directory logins
 * (user@domain) through the domain's LDAP source and ic_auth_external
 */
public class IntChatUserRealm {

	private final IntChatDatabaseConnectionPool _dbcs;

	public IntChatUserRealm(IntChatDatabaseConnectionPool dbcs) {
		_dbcs = dbcs;
	}

	/**
	 * @param login Internal login, or user@domain for a user of the domain's LDAP source
	 * @param password Password
	 * @return ID of the user, or -1 if the login is unknown or the password wrong
	 * @throws Exception
	 */
	public int authenticate(String login, String password) throws Exception {
		// Released in finally on every return path, including the early returns.
		Connection conn = _dbcs.getBlockingConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT uid, userpassword FROM ic_auth_internal WHERE userlogin=?");
			ps.setString(1, login);
			int uid = -1;
			try {
				ResultSet rs = ps.executeQuery();
				// Several rows may share a login; the first whose password matches wins.
				while (uid == -1 && rs.next()) {
					if (Tools.checkPassword(password, rs.getString("userpassword"))) uid = rs.getInt("uid");
				}
			}
			finally {
				ps.close();
			}
			// lastIndexOf splits at the last '@', so "a@b@dom" gives user "a@b" and domain "dom".
			// A matching internal login wins, and the directory is tried only when none matched.
			int at = login.lastIndexOf('@');
			// An empty password would make the directory bind an unauthenticated one
			if (uid != -1 || at < 0 || password.length() == 0) {
				return uid;
			}
			String user = login.substring(0, at);
			LdapSource ls = new LdapSource(conn, login.substring(at + 1));
			if (!ls.isValidLdapSource()) {
				return -1;
			}
			LdapContext ctx;
			try {
				// A wrong password makes the bind throw AuthenticationException, which answers -1.
				// Other naming errors go to the caller.
				ctx = ls.getLdapContext(user, password);
			}
			catch (AuthenticationException e) {
				return -1;
			}
			return getExternalUID(conn, ls, ctx, user);
		}
		finally {
			_dbcs.releaseConnection(conn);
		}
	}

	/**
	 * For a sign-on without password (NTLM): searches the domain's LDAP source for the login,
	 * binding anonymously, so the directory must allow that search
	 *
	 * @param user Login in the domain
	 * @param domain Domain of an LDAP source
	 * @return ID of the user mapped to the directory entry, or -1 if none is
	 * @throws Exception
	 */
	public int getUID(String user, String domain) throws Exception {
		Connection conn = _dbcs.getBlockingConnection();
		try {
			LdapSource ls = new LdapSource(conn, domain);
			if (!ls.isValidLdapSource()) {
				return -1;
			}
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, ls.getLdapUrl());
			// Anonymous bind; no principal or credentials are set.
			env.put(Context.SECURITY_AUTHENTICATION, "none");
			if (ls.isBinaryMappingAttribute()) {
				// Makes the directory return the mapping attribute as byte[], which getExternalUID
				// turns into hex text.
				env.put("java.naming.ldap.attributes.binary", ls.getLdapMappingAttribute());
			}
			return getExternalUID(conn, ls, new InitialLdapContext(env, null), user);
		}
		finally {
			_dbcs.releaseConnection(conn);
		}
	}

	/**
	 * @param uid User ID
	 * @param locale Locale of the user's client
	 * @return The user's principal, or null if the user is not valid
	 * @throws Exception
	 */
	public IntChatPrincipal getPrincipal(int uid, Locale locale) throws Exception {
		Connection conn = _dbcs.getBlockingConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT username, isvalid, timezone FROM ic_users WHERE id=?");
			ps.setInt(1, uid);
			ResultSet rs = ps.executeQuery();
			IntChatPrincipal principal = null;
			// An unknown id and isvalid false both give null.
			if (rs.next() && rs.getBoolean("isvalid")) {
				// TimeZone.getTimeZone returns GMT for an id it does not recognize.
				principal = new IntChatPrincipal(uid, rs.getString("username"), locale, TimeZone.getTimeZone(rs.getString("timezone")));
			}
			ps.close();
			return principal;
		}
		finally {
			_dbcs.releaseConnection(conn);
		}
	}

	/**
	 * Looks up the login's directory entry and the user mapped to its mapping attribute
	 */
	private int getExternalUID(Connection conn, LdapSource ls, LdapContext ctx, String user) throws Exception {
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] {ls.getLdapMappingAttribute()});
			// The login is passed as filter argument {0}, so JNDI escapes filter characters in it.
			NamingEnumeration<SearchResult> results = ctx.search(ls.getSearchBase(user), "(" + ls.getLdapLoginAttribute() + "={0})", new Object[] {user}, sc);
			// Only the first search result is used. An entry without the mapping attribute counts
			// as no user.
			Attribute mapping = results.hasMore() ? results.next().getAttributes().get(ls.getLdapMappingAttribute()) : null;
			if (mapping == null) {
				return -1;
			}
			Object value = mapping.get();
			PreparedStatement ps = conn.prepareStatement("SELECT uid FROM ic_auth_external WHERE lid=? AND ldapmapping=?");
			ps.setInt(1, ls.getId());
			// A binary value is compared as hex text, so ic_auth_external.ldapmapping must hold it
			// in that form.
			ps.setString(2, value instanceof byte[] ? ls.toHexString((byte[])value) : value.toString());
			return getUID(ps);
		}
		finally {
			// The context is closed on every path, including the -1 returns.
			ctx.close();
		}
	}

	/**
	 * @return uid of the statement's first row, or -1; the statement is closed
	 */
	private static int getUID(PreparedStatement ps) throws Exception {
		try {
			ResultSet rs = ps.executeQuery();
			// Only the first row is read; further matches are ignored.
			return rs.next() ? rs.getInt("uid") : -1;
		}
		finally {
			ps.close();
		}
	}
}
