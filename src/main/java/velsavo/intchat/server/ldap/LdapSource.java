package velsavo.intchat.server.ldap;

import velsavo.intchat.server.db.IntChatDatabaseOperations;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

/**
 * LDAP source settings, loaded from database
 */
public class LdapSource {
	// Constants
	public static final String ID = "id";
	public static final String DOMAIN = "ldapdomain";
	public static final String LDAP_URL = "ldapurl";
	public static final String PRINCIPAL_FORMAT = "ldapprincipalformat";
	public static final String CN_ATTRIBUTE = "ldapcnattribute";
	public static final String LOGIN_ATTRIBUTE = "ldaploginattribute";
	public static final String MAPPING_ATTRIBUTE = "ldapmappingattribute";
	public static final String IS_BINARY_ATTRIBUTE = "ldapisbinaryattribute";
	public static final String SEARCH_BASE = "ldapsearchbase";
	public static final String FILTER = "ldapfilter";

	// LDAP server basic information
	private HashMap<String, String> ldapInfo = null;
	private int id = -1;

	/**
	 * Constructs the LDAP source data
	 *
	 * @param conn Database connection
	 * @param id ID of the LDAP source
	 * @throws Exception
	 */
	public LdapSource(Connection conn, int id) throws Exception {
		String queryEnd = "id=" + id;

		getLDAPInfo(conn, queryEnd);
	}

	/**
	 * Constructs the LDAP source data
	 *
	 * @param conn Database connection
	 * @param domain LDAP source domain
	 * @throws Exception Wrong domain format
	 */
	public LdapSource(Connection conn, String domain) throws Exception {
		DomainNotations dn = new DomainNotations(domain);

		// Matches a row stored in either notation. Both values pass through toSqlLiteral because
		// they go into quoted literals.
		String queryEnd =
				"ldapdomain='" + toSqlLiteral(dn.getDnsNotation()) + "' OR " +
					LdapSource.DOMAIN + "='" + toSqlLiteral(dn.getLdapNotation()) + "'";

		getLDAPInfo(conn, queryEnd);
	}

	/**
	 * @return required LDAP source attributes does exist
	 */
	public boolean isValidLdapSource() {
		// Valid only when getLDAPInfo found a row; otherwise the getters below return empty
		// strings or false.
		return ldapInfo != null;
	}

	/**
	 * example: localhost.localdomain or dc=localhost,dc=localdomain
	 * @return LDAP domain, or empty string if the source is not valid
	 */
	public String getLdapDomain() {
		return isValidLdapSource() ? ldapInfo.get(LdapSource.DOMAIN) : "";
	}

	/**
	 * example: ldaps://localhost:363/
	 * @return ldap uri
	 */
	public String getLdapUrl() {
		return isValidLdapSource() ? ldapInfo.get(LdapSource.LDAP_URL) : "";
	}

	/**
	 * example: %u@%d
	 * example: "cn=%u,o=Users,dc=domain,dc=tld"
	 * @return rdn for bind
	 */
	public String getLdapPrincipalFormat() {
		return isValidLdapSource() ? ldapInfo.get(LdapSource.PRINCIPAL_FORMAT) : "";
	}

	/**
	 * example: cn
	 * @return how to get common name
	 */
	public String getLdapCommonNameAttribute() {
		return isValidLdapSource() ? ldapInfo.get(LdapSource.CN_ATTRIBUTE) : "";
	}

	/**
	 * example: uid or userPrincipalName
	 * @return how to generate ldap login string
	 */
	public String getLdapLoginAttribute() {
		return isValidLdapSource() ? ldapInfo.get(LdapSource.LOGIN_ATTRIBUTE) : "";
	}

	/**
	 * example: objectSid (binary is important sign)
	 * @return what is used as an identifier for user, must be uniq
	 */
	public String getLdapMappingAttribute() {
		return isValidLdapSource() ? ldapInfo.get(LdapSource.MAPPING_ATTRIBUTE) : "";
	}

	/**
	 * example: true
	 * @return is data on LDAP server binary to ensure corrensponding output
	 */
	public Boolean isBinaryMappingAttribute() {
		return isValidLdapSource() ? Boolean.parseBoolean(ldapInfo.get(LdapSource.IS_BINARY_ATTRIBUTE)) : false;
	}

	/**
	 * example: ou=Users,%D
	 * @return what LDAP part must be searched
	 */
	public String getLdapSearchBase() {
		return isValidLdapSource() ? ldapInfo.get(LdapSource.SEARCH_BASE) : "";
	}

	/**
	 * example: (member:1.2.840.113556.1.4.1941:=cn=%u,ou=Groups,dc=domain,dc=tld)
	 * @return what filter to apply for search query
	 */
	public String getLdapFilter() {
		return isValidLdapSource() ? ldapInfo.get(LdapSource.FILTER) : "";
	}

	/**
	 * Creating LDAP context by binddn
	 *
	 * @param binddn RDN
	 * @param bindpw RDN password
	 *
	 * @return Initial LDAP context
	 * @throws Exception
	 */
	public LdapContext getLdapContext(String binddn, String bindpw) throws Exception {
		LdapContext ctx = null;

		if (isValidLdapSource()) {
			// Set up environment for creating initial context
			Hashtable<String, String> env = new Hashtable<String, String>();

			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.STATE_FACTORIES, "PersonStateFactory");
			env.put(Context.OBJECT_FACTORIES, "PersonObjectFactory");
			env.put(Context.PROVIDER_URL, getLdapUrl());
			env.put(Context.SECURITY_PRINCIPAL, getExpandedString(getLdapPrincipalFormat(), getLdapDomain(), Rdn.escapeValue(binddn)));
			env.put(Context.SECURITY_CREDENTIALS, bindpw);

			// Referrals are followed
			env.put(Context.REFERRAL,   "follow");
			env.put(LdapContext.CONTROL_FACTORIES, "com.sun.jndi.ldap.ControlFactory");

			// Declare the mapping attribute as binary
			if (isBinaryMappingAttribute()) {
				// This JNDI property makes the named attribute come back as byte[] rather than
				// String.
				env.put("java.naming.ldap.attributes.binary", getLdapMappingAttribute());
			}

			// Create the initial context (no init controls)
			ctx = new InitialLdapContext(env, null);
		}

		// null when the source is not valid.
		return ctx;
	}

	/**
	 * @return Expanded search base
	 * @param binddn
	 * @throws Exception
	 */
	public String getSearchBase(String binddn) throws Exception {
		// The search base uses RDN escaping, unlike getFilter, which uses LDAP filter escaping.
		return getExpandedString(getLdapSearchBase(), getLdapDomain(), Rdn.escapeValue(binddn));
	}

	/**
	 * @return The full search base
	 * @throws Exception
	 */
	public String getFullSearchBase() throws Exception {
		DomainNotations dn = new DomainNotations(getLdapDomain());
		return dn.getLdapNotation();
	}

	/**
	 * @return Expanded search filter
	 * @param binddn
	 * @throws Exception
	 */
	public String getFilter(String binddn) throws Exception {
		return getExpandedString(getLdapFilter(), getLdapDomain(), toFilterValue(binddn));
	}

	/**
	 * @return Ldap source id
	 * @throws Exception
	 */
	public int getId() throws Exception {
		// -1 when no source row was found.
		return id;
	}

	/**
	 * Converting a byte array to a hexadecimal string like used in GUID strings
	 *
	 * @param bytes - the object GUID or SID as binary array
	 * @return String - the GUID/SID value
	 */
	public String toHexString(byte[] bytes) {
		StringBuffer retVal = new StringBuffer();

		for (int i = 0; i < bytes.length; ++i) {
			// Masking turns the signed byte into 0..255, and single digits get a leading zero, so
			// 10 gives 0a and -1 gives ff.
			int n = bytes[i] & 0x00FF;
			retVal.append((n <= 0x0F) ? "0" + java.lang.Integer.toHexString(n) : java.lang.Integer.toHexString(n));
		}

		return retVal.toString();
	}

	/**
	 * @param conn Database connection
	 * @return LDAP filter excluding users already mapped to this source, or empty string if there are none
	 * @throws InterruptedException
	 * @throws SQLException
	 */
	public String getExclusions(Connection conn) throws InterruptedException, SQLException {
		StringBuffer retVal = new StringBuffer();

		if (isValidLdapSource()) {
			// id is an int, so it is placed in the SQL unquoted.
			ResultSet rs = IntChatDatabaseOperations.executeQuery(conn,
					"SELECT ldapmapping FROM ic_auth_external WHERE lid=" + id);
			while (rs.next()) {
				// Each mapped user adds a negated term. Mappings a and b with attribute uid give
				// (&(!(uid=a))(!(uid=b))).
				retVal.append("(!(" + getLdapMappingAttribute() + "=" + toEscapedString(rs.getString("ldapmapping")) + "))");
			}
			// Closing the statement also closes its result set.
			rs.getStatement().close();

			// With no mappings the result stays empty rather than an empty (&).
			if (retVal.length() > 0) {
				retVal.insert(0, "(&");
				retVal.append(")");
			}
		}

		return retVal.toString();
	}

	/**
	 * An escaped string can have character with their hex code escaped, which is for instance good for binary attributes (objectSid)
	 *
	 * @param str The string to convert
	 * @return the converted string
	 */
	private String toEscapedString(String str) {
		StringBuffer retVal = new StringBuffer();

		if (isBinaryMappingAttribute()) {
			// Binary mappings are stored as hex, the way toHexString makes them, and each pair
			// becomes an escape, so 0a1f gives \0a\1f. An odd length throws
			// StringIndexOutOfBoundsException.
			for (int i = 0; i < str.length(); i += 2) {
				retVal.append("\\" + str.substring(i, i + 2));
			}
		}
		else {
			retVal.append(toFilterValue(str));
		}

		return retVal.toString();
	}

	/**
	 * Escapes a value to be placed inside a quoted SQL string literal
	 *
	 * @param str The value
	 * @return the escaped value
	 */
	private static String toSqlLiteral(String str) {
		// Quotes are doubled for every dialect. MySQL also treats backslash as an escape in string
		// literals, so backslashes are doubled there as well.
		String escaped = str.replace("'", "''");
		if (IntChatDatabaseOperations.getDialect() == IntChatDatabaseOperations.DIALECT_MYSQL) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped;
	}

	/**
	 * Escapes a value to be placed in an LDAP search filter (RFC 4515)
	 *
	 * @param str The value
	 * @return the escaped value
	 */
	private static String toFilterValue(String str) {
		// Backslash goes first; otherwise the backslashes added by later replacements would be
		// escaped again, turning a* into a\5c2a instead of a\2a.
		return str.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
	}

	/**
	 * @param stringToExpand
	 * @param domain
	 * @param login
	 * @return Expanded string with references on target DNS notation, target LDAP notation, target login
	 * @throws Exception
	 */
	private String getExpandedString(String stringToExpand, String domain, String login) throws Exception {
		DomainNotations dn = new DomainNotations(domain);
		// The login is substituted last, so %d or %D inside a login stays literal.
		return stringToExpand
				.replace("%d", dn.getDnsNotation())
				.replace("%D", dn.getLdapNotation())
				.replace("%u", login);
	}

	/**
	 * Loads LDAP info
	 *
	 * @param conn Database connection
	 * @param queryEnd The end of SQL query to be executed, where it is searched for LDAP sources
	 * @throws InterruptedException
	 * @throws SQLException
	 */
	private void getLDAPInfo(Connection conn, String queryEnd) throws InterruptedException, SQLException {
		ResultSet rs = null;
		try {
			rs = IntChatDatabaseOperations.executeQuery(conn,
					"SELECT * FROM ic_ldap WHERE " + queryEnd);

			// Only the first matching row is used, for example when the two notations match
			// different rows.
			if (rs.next()) {
				id = rs.getInt(LdapSource.ID);

				ldapInfo = new HashMap<String, String>();
				ldapInfo.put(LdapSource.DOMAIN, rs.getString(LdapSource.DOMAIN));
				ldapInfo.put(LdapSource.LDAP_URL, rs.getString(LdapSource.LDAP_URL));
				ldapInfo.put(LdapSource.PRINCIPAL_FORMAT, rs.getString(LdapSource.PRINCIPAL_FORMAT));
				ldapInfo.put(LdapSource.CN_ATTRIBUTE, rs.getString(LdapSource.CN_ATTRIBUTE));
				ldapInfo.put(LdapSource.LOGIN_ATTRIBUTE, rs.getString(LdapSource.LOGIN_ATTRIBUTE));
				ldapInfo.put(LdapSource.MAPPING_ATTRIBUTE, rs.getString(LdapSource.MAPPING_ATTRIBUTE));
				// getBoolean reads SQL NULL as false, so the stored flag is always true or false.
				ldapInfo.put(LdapSource.IS_BINARY_ATTRIBUTE, Boolean.toString(rs.getBoolean(LdapSource.IS_BINARY_ATTRIBUTE)));
				ldapInfo.put(LdapSource.SEARCH_BASE, rs.getString(LdapSource.SEARCH_BASE));
				ldapInfo.put(LdapSource.FILTER, rs.getString(LdapSource.FILTER));
			}
		}
		finally {
			if (rs != null) {
				rs.getStatement().close();
			}
			rs = null;
		}
	}
}
