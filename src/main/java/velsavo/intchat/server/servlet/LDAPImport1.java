/*
 * Shows the first page of a directory import. After doAuth, a pooled connection and the
 * module-access check, it checks the optional preselected source id. It then reads every ic_ldap
 * row into an ordered map of id to domain and writes a form with a source select and login and
 * password fields, posting to LDAPImport2. Failures become 403, 404, 400 for a non-numeric id and
 * 500 otherwise, and the connection goes back to the pool in finally.
 */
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
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * First step of an import from a directory: choose the LDAP source and give a bind login and
 * password. Posts to LDAPImport2.
 */
public class LDAPImport1 extends _Auth
{
	public LDAPImport1(IntChatSessionManager iccsm) throws IllegalArgumentException
	{
		super(iccsm);
	}

	/**
	 * Shows the form. The optional parameter id preselects a source and must name an existing one.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if(!doAuth(request, response)) return;
		Connection conn = null;

		try
		{
			// Get Session, User id, Session Id and locale
			IntChatSession _session = icsm.getIntChatSession(request);
			int UID = _session.getUID();
			Locale LOCALE = _session.getLocale();
			// The prefix plus HTTP session id is appended to each link and form action built
			// below, so the next step runs in the same session.
			String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();

			// Establish JDBC connection
			conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
			// On a null connection nothing more is written here; LDAPImport2 passes
			// SC_SERVICE_UNAVAILABLE to the same helper for its POST.
			if(conn == null) return;

			if(!Tools.getModuleAccess(conn, UID)[0])
			{
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			String selected = request.getParameter("id");
			// parseInt runs before the lookup. With id=abc a NumberFormatException goes to the 400
			// handler, and with id=7 and no such source the answer is 404.
			if(selected != null && !new LdapSource(conn, Integer.parseInt(selected)).isValidLdapSource())
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// Set content type etc.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");

			// Get locale resource
			ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

			// The LinkedHashMap keeps the ORDER BY ldapdomain order, and its keys are the id
			// strings that generateOptions compares with selected.
			LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
			ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT id, ldapdomain FROM ic_ldap ORDER BY ldapdomain");
			while(rs.next())
			{
				// The domain is escaped because it becomes option text inside HTML.
				lhm.put(Integer.toString(rs.getInt("id")), AdminTasks.escapeHtml(rs.getString("ldapdomain")));
			}
			// Closing the statement also closes the ResultSet it produced, under the JDBC rules.
			rs.getStatement().close();
			rs = null;

			IntChatServletWriter writer = new IntChatServletWriter(request, response, "UTF-8");
			writer.write(AdminTasks.pageHead("&nbsp;", "<a href=" + LDAPView.class.getSimpleName() + _prefixedSessionId + ">" + bundle.getString("ldapimport1_toexisting") + "</a>", bundle.getString("ldapimport1_import")) +
						 "<form method=POST action=" + LDAPImport2.class.getSimpleName() + _prefixedSessionId + ">" +
						 "<table cellspacing=8 cellpadding=0 border=0 width=100%>");
			// The select is named id, the parameter LDAPImport2 parses as the source.
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapimport1_source"), "<select name=id>" + HTMLMisc.generateOptions(lhm, selected) + "</select>", true));
			// login and password are the field names LDAPImport2 reads with getNotNullString.
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapimport1_login"), "<input name=login type=text>", true));
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapimport1_password"), "<input name=password type=password>", true));
			writer.writeFinalizing("<tr><td colspan=2><input type=submit value=\"" + bundle.getString("ldapimport1_submit") + "\"></td></tr></table></form><small>" + bundle.getString("ldapimport1_legend") + "</small></body></html>");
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
			// SQL errors and all other failures end here as 500.
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		finally
		{
			// Release JDBC connection
			try
			{
				// Runs on every path after the assignment, including the early 403 and 404
				// returns. Errors while releasing are swallowed so they cannot replace the
				// response already sent.
				if(conn != null)
					icsm.getDatabaseConnectionPool().releaseConnection(conn);
			}
			catch(Exception e)
			{
			}
		}
	}
}
