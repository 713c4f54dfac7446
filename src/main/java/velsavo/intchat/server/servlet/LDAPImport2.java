package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.ldap.LdapSource;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Second step of an import: binds to the directory with the given login and password, and lists
 * the entries that are not yet mapped to a user. The chosen entries go on as new users to
 * LDAPImport31, or as links to existing users to LDAPImport32.
 *
 * Each entry i travels in hidden fields cn<i>, mapping<i> (the mapping attribute, a binary one as
 * LdapSource.toHexString gives it); entry<i>=true chooses it for LDAPImport31, uid<i> names the
 * existing user for LDAPImport32.
 */
public class LDAPImport2 extends _Auth
{
	public LDAPImport2(IntChatSessionManager iccsm) throws IllegalArgumentException
	{
		super(iccsm);
	}

	/**
	 * Takes id (the LDAP source), login and password.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// When doAuth returns false, nothing more is written here.
		if(!doAuth(request, response)) return;
		Connection conn = null;

		try
		{
			// Get Session, User id, Session Id and locale
			IntChatSession _session = icsm.getIntChatSession(request);
			int UID = _session.getUID();
			Locale LOCALE = _session.getLocale();
			String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();

			// The id is required. A missing or non-numeric id throws NumberFormatException and is
			// answered 400 before any connection is taken.
			int id = Integer.parseInt(request.getParameter("id"));

			// Establish JDBC connection
			conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			if(conn == null) return;

			if(!Tools.getModuleAccess(conn, UID)[0])
			{
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			LdapSource ls = new LdapSource(conn, id);
			// An id that names no source gives 404 before any bind is tried.
			if(!ls.isValidLdapSource())
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			String login = HTMLMisc.getNotNullString(request.getParameter("login"));
			String password = HTMLMisc.getNotNullString(request.getParameter("password"));

			// Get locale resource
			ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

			// The source's filter, narrowed by the exclusions of the entries already mapped
			String filter = ls.getFilter(login);
			// An empty filter matches every entry. A bare one is wrapped, as LDAP filter syntax
			// needs: "objectClass=person" becomes "(objectClass=person)".
			if(filter == null || filter.trim().length() == 0)
				filter = "(objectClass=*)";
			else if(!filter.trim().startsWith("("))
				filter = "(" + filter.trim() + ")";
			// The exclusions are appended unchanged, so they must be complete parenthesised
			// filters. For example, "(objectClass=person)" with "(!(a=1))" gives
			// "(&(objectClass=person)(!(a=1)))". An empty string adds nothing.
			String exclusions = ls.getExclusions(conn);
			if(exclusions.length() > 0)
				filter = "(&" + filter + exclusions + ")";

			// Each entry: common name, login, mapping
			ArrayList<String[]> entries = new ArrayList<String[]>();
			// Stays null until the bind succeeds, so the finally only closes an opened context.
			LdapContext ctx = null;
			try
			{
				ctx = ls.getLdapContext(login, password);

				SearchControls sc = new SearchControls();
				// Subtree scope finds entries at any depth below the search base, not only its
				// direct children.
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// Only these three attributes are fetched, and getValue reads nothing else.
				sc.setReturningAttributes(new String[] {ls.getLdapCommonNameAttribute(), ls.getLdapLoginAttribute(), ls.getLdapMappingAttribute()});
				NamingEnumeration<SearchResult> ne = ctx.search(ls.getSearchBase(login), filter, sc);
				// hasMore and next may throw NamingException partway through. The catch then shows
				// the error page, and entries collected so far are dropped.
				while(ne.hasMore())
				{
					Attributes attrs = ne.next().getAttributes();
					String mapping = getValue(ls, attrs.get(ls.getLdapMappingAttribute()));
					// An entry without the mapping attribute cannot be mapped to a user
					if(mapping == null) continue;
					String userLogin = getValue(ls, attrs.get(ls.getLdapLoginAttribute()));
					String cn = getValue(ls, attrs.get(ls.getLdapCommonNameAttribute()));
					// The layout is [0] display name (cn, else the login), [1] login, [2] mapping.
					// The form rows below read these indexes.
					entries.add(new String[] {cn != null ? cn : HTMLMisc.getNotNullString(userLogin), HTMLMisc.getNotNullString(userLogin), mapping});
				}
				ne.close();
			}
			catch(NamingException ne)
			{
				// Failed bind, unreachable server, wrong search base or filter
				AdminTasks.writeErrorPage(request, response, bundle.getString("ldapimport2_erroroccured"), bundle.getString("ldapimport2_ldapfailed") + "<br>" + AdminTasks.escapeHtml(ne.getMessage()),
					LDAPImport1.class.getSimpleName() + _prefixedSessionId + "?id=" + id, bundle.getString("ldapimport2_back"));
				// The inner finally still closes the context, and the outer finally releases the
				// connection.
				return;
			}
			finally
			{
				// Close failures are swallowed so they cannot hide the error page or the result.
				try
				{
					if(ctx != null)
						ctx.close();
				}
				catch(NamingException e)
				{
				}
			}

			// Target groups for new users and existing users to link
			LinkedHashMap<String, String> groups = new LinkedHashMap<String, String>();
			GroupEdit1.groupOptions(groups, icsm.getUserGroupList().getGroups(), 0, Integer.MIN_VALUE);
			LinkedHashMap<String, String> users = new LinkedHashMap<String, String>();
			// The empty key comes first, so each select starts at "no user". LDAPImport32 skips a
			// blank uid.
			users.put("", "&nbsp;");
			ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT id, username FROM ic_users ORDER BY username");
			while(rs.next())
			{
				users.put(Integer.toString(rs.getInt("id")), AdminTasks.escapeHtml(rs.getString("username")));
			}
			rs.getStatement().close();
			rs = null;
			// Built once and repeated in every row's select.
			String userOptions = HTMLMisc.generateOptions(users, "");

			// Set content type etc.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");

			IntChatServletWriter writer = new IntChatServletWriter(request, response, "UTF-8");
			writer.write(AdminTasks.pageHead(
							 "<a href=" + LDAPImport1.class.getSimpleName() + _prefixedSessionId + "?id=" + id + ">" + bundle.getString("ldapimport2_back") + "</a>",
							 "<a href=" + LDAPView.class.getSimpleName() + _prefixedSessionId + ">" + bundle.getString("ldapimport2_toexisting") + "</a>",
							 bundle.getString("ldapimport2_entries") + " " + AdminTasks.escapeHtml(ls.getLdapDomain())));

			// With no unmapped entries, no forms are written.
			if(entries.isEmpty())
			{
				writer.writeFinalizing("<p align=center>" + bundle.getString("ldapimport2_noentries") + "</p></body></html>");
				return;
			}

			String head = "<tr><td><u>" + bundle.getString("ldapimport2_cn") + "</u></td><td><u>" + bundle.getString("ldapimport2_login") + "</u></td><td><u>" + bundle.getString("ldapimport2_mapping") + "</u></td><td>&nbsp;</td></tr>";
			StringBuilder newUsers = new StringBuilder();
			StringBuilder existingUsers = new StringBuilder();
			// The index i is the entry's position in this list. Both forms use it as the field
			// suffix, and the next steps join fields by that suffix only.
			for(int i = 0; i < entries.size(); i++)
			{
				String[] entry = entries.get(i);
				String columns = "<td>" + AdminTasks.escapeHtml(entry[0]) + "</td><td>" + AdminTasks.escapeHtml(entry[1]) + "</td><td>" + AdminTasks.escapeHtml(entry[2]) + "</td>";
				// Each form posts only its own fields, so the mapping goes into both.
				String mapping = "<input type=hidden name=mapping" + i + " value=\"" + AdminTasks.escapeHtml(entry[2]) + "\">";
				// Unchecked boxes are not sent, and LDAPImport31 takes only entry fields with the
				// value true.
				newUsers.append("<tr>" + columns + "<td><input type=checkbox name=entry" + i + " value=true>" +
								"<input type=hidden name=cn" + i + " value=\"" + AdminTasks.escapeHtml(entry[0]) + "\">" + mapping + "</td></tr>");
				existingUsers.append("<tr>" + columns + "<td><select name=uid" + i + ">" + userOptions + "</select>" + mapping + "</td></tr>");
			}

			// The source id goes along so the next step checks the source again.
			writer.write("<h2>" + bundle.getString("ldapimport2_newusers") + "</h2>" +
						 "<form method=POST action=" + LDAPImport31.class.getSimpleName() + _prefixedSessionId + "><input type=hidden name=id value=" + id + ">" +
						 "<table cellspacing=8 cellpadding=0 border=0 width=100%>" + head + newUsers +
						 "<tr><td colspan=3 align=right><u>" + bundle.getString("ldapimport2_group") + "</u></td><td><select name=gid>" + HTMLMisc.generateOptions(groups, null) + "</select></td></tr>" +
						 "<tr><td colspan=4><input type=submit value=\"" + bundle.getString("ldapimport2_create") + "\"></td></tr></table></form>");
			writer.writeFinalizing("<h2>" + bundle.getString("ldapimport2_existingusers") + "</h2>" +
						 "<form method=POST action=" + LDAPImport32.class.getSimpleName() + _prefixedSessionId + "><input type=hidden name=id value=" + id + ">" +
						 "<table cellspacing=8 cellpadding=0 border=0 width=100%>" + head + existingUsers +
						 "<tr><td colspan=4><input type=submit value=\"" + bundle.getString("ldapimport2_link") + "\"></td></tr></table></form>" +
						 "</body></html>");
		}
		catch(RetryRequest rr)
		{
			// Cancel servlet response, throw exception again for jetty...
			throw rr;
		}
		catch(NumberFormatException nfe)
		{
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
		}
		catch(Exception e)
		{
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		finally
		{
			// Release JDBC connection
			try
			{
				if(conn != null)
					icsm.getDatabaseConnectionPool().releaseConnection(conn);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * @return the first value of the attribute, a binary one as hex string (the form
	 * LdapSource.getExclusions expects in ic_auth_external), or null when it is absent
	 */
	private static String getValue(LdapSource ls, Attribute attr) throws NamingException
	{
		// A missing or empty attribute gives null. The caller skips an entry whose mapping is
		// null.
		if(attr == null || attr.size() == 0) return null;
		Object value = attr.get();
		// attr.get() gives the first value only. A binary value arrives as byte[] and is turned
		// into hex so it compares with stored mappings.
		return value instanceof byte[] ? ls.toHexString((byte[])value) : value.toString();
	}
}
