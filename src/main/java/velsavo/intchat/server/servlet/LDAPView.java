/*
 * Renders the admin page that lists every ic_ldap row by domain, each with links to edit, import
 * and delete. Header links create a source (LDAPEdit1 with id=-1) or start an import without a
 * preselected source. A request runs doAuth, takes a pooled connection and checks slot 0 of the
 * module access. It then streams the table row by row through IntChatServletWriter, ends with
 * writeFinalizing and releases the connection in finally.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Lists the LDAP sources with links to edit, delete and import from them.
 */
public class LDAPView extends _Auth
{
	public LDAPView(IntChatSessionManager iccsm) throws IllegalArgumentException
	{
		super(iccsm);
	}

	/**
	 * Shows the list of LDAP sources. Unknown parameters (DeleteObject repeats its own query
	 * string on the redirect to this page) are ignored.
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
			String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();

			// Establish JDBC connection
			conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
			// With no connection the method returns without writing a page.
			if(conn == null) return;

			// Only administrators (module slot 0) may see the LDAP sources
			if(!Tools.getModuleAccess(conn, UID)[0])
			{
				// The check comes before any output, so a refused user gets only the status and no
				// HTML.
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// Set content type etc.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");

			// Get locale resource
			ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

			IntChatServletWriter writer = new IntChatServletWriter(request, response, "UTF-8");
			// The import link here has no id, so LDAPImport1 opens with no source preselected. The
			// new-source link passes id=-1.
			writer.write(AdminTasks.pageHead(
							 "<a href=" + LDAPEdit1.class.getSimpleName() + _prefixedSessionId + "?id=-1>" + bundle.getString("ldapview_new") + "</a>&nbsp;&nbsp;" +
							 "<a href=" + LDAPImport1.class.getSimpleName() + _prefixedSessionId + ">" + bundle.getString("ldapview_import") + "</a>",
							 "<a href=" + AdminTasks.class.getSimpleName() + _prefixedSessionId + ">" + bundle.getString("ldapview_toadmin") + "</a>",
							 bundle.getString("ldapview_sources")) +
						 "<table cellspacing=4 cellpadding=0 border=0 width=100%>" +
						 "<tr><td><u>" + bundle.getString("ldapview_domain") + "</u></td><td colspan=4><u>" + bundle.getString("ldapview_url") + "</u></td></tr>");

			// The table header is already written, so with no sources the page shows only the
			// header row.
			ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT id, ldapdomain, ldapurl FROM ic_ldap ORDER BY ldapdomain");
			while(rs.next())
			{
				int id = rs.getInt("id");
				// Domain and URL are escaped as cell text. The import link carries the id so
				// LDAPImport1 preselects this source. Delete goes through DeleteConfirmation with
				// type=ic_ldap, which names the table to delete from.
				writer.write("<tr><td><b>" + AdminTasks.escapeHtml(rs.getString("ldapdomain")) + "</b></td><td>" + AdminTasks.escapeHtml(rs.getString("ldapurl")) + "</td>" +
							 "<td><a href=" + LDAPEdit1.class.getSimpleName() + _prefixedSessionId + "?id=" + id + ">" + bundle.getString("ldapview_edit") + "</a></td>" +
							 "<td><a href=" + LDAPImport1.class.getSimpleName() + _prefixedSessionId + "?id=" + id + ">" + bundle.getString("ldapview_import") + "</a></td>" +
							 "<td><a href=" + DeleteConfirmation.class.getSimpleName() + _prefixedSessionId + "?type=ic_ldap&id=" + id + ">" + bundle.getString("ldapview_delete") + "</a></td></tr>");
			}
			// Closing the statement also closes its ResultSet.
			rs.getStatement().close();
			rs = null;

			writer.writeFinalizing("</table></body></html>");
		}
		catch(RetryRequest rr)
		{
			// Cancel servlet response, throw exception again for jetty...
			throw rr;
		}
		catch(Exception e)
		{
			// No request parameter is parsed here, so there is no 400 branch: every failure,
			// including SQL errors, becomes 500.
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		finally
		{
			// Release JDBC connection
			try
			{
				// The connection is released on every path once assigned. Release errors are
				// ignored.
				if(conn != null)
					icsm.getDatabaseConnectionPool().releaseConnection(conn);
			}
			catch(Exception e)
			{
			}
		}
	}
}
