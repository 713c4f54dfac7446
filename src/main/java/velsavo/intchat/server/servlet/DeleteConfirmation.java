/*
 * Shows a localized yes/no page before an object is deleted, applying the same access rules as the
 * deletion itself. The request names the table through "type", which must match a row of TYPES,
 * and the row through "id". The object's name is looked up and escaped into the page. The "yes"
 * link carries the same type and id on to DeleteObject, and "no" leads to the view given in the
 * matching TYPES row. Nothing is deleted here.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Asks before deleting one of the objects DeleteObject deletes (type, id), with DeleteObject's
 * rights: "yes" is a link to DeleteObject, "no" goes back to the view that lists the object.
 */
public class DeleteConfirmation extends _Auth {

	/** The types DeleteObject accepts, the column naming an object of each, and the view listing it. */
	private static final String[][] TYPES = {
		{ "ic_users", "username", GroupsUsersView.class.getSimpleName() },
		{ "ic_groups", "groupname", GroupsUsersView.class.getSimpleName() },
		{ "ic_messagetypes", "typename", MessageTypesView.class.getSimpleName() },
		{ "ic_recipientlists", "listname", RecipientListsView.class.getSimpleName() },
		{ "ic_ldap", "ldapdomain", LDAPView.class.getSimpleName() }
	};

	// ***************************************************************************
	// STRUCTORS

	public DeleteConfirmation(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		super(iccsm);
	}

	// ***************************************************************************
	// METHODS

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if(doAuth(request, response)) {
			Connection conn = null;
			try {
				// Get session parameters
				final IntChatSession _session = icsm.getIntChatSession(request);
				final int UID = _session.getUID();
				final Locale LOCALE = _session.getLocale();
				// This suffix is appended to each link target built below.
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// A missing or non-numeric id throws NumberFormatException, which the catch below
				// answers with 400. This happens before the type is checked.
				final int id = Integer.parseInt(request.getParameter("id"));
				String[] type = null;
				for(int i=0; i<TYPES.length; i++)
					if(TYPES[i][0].equals(request.getParameter("type"))) type = TYPES[i];
				// An unknown or missing type gets a bare 400 with no body, before any connection
				// is taken.
				if(type == null) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				if(conn!=null) {
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					final boolean isList = "ic_recipientlists".equals(type[0]);
					// Every type except recipient lists needs module slot 0 up front. Lists are
					// judged after their row is read, because their rule depends on that row.
					if(!isList && !moduleAccess[0]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}

					// The table and column names come from TYPES, never from the request.
					String name;
					// Only TYPES supplies the SQL names; for example type ic_users gives "SELECT
					// username FROM ic_users WHERE id=?", and ic_recipientlists also adds uid and
					// isshared.
					final PreparedStatement ps = conn.prepareStatement("SELECT "+type[1]+(isList ? ", uid, isshared" : "")+" FROM "+type[0]+" WHERE id=?");
					try {
						ps.setInt(1, id);
						final ResultSet rs = ps.executeQuery();
						// This early return and the ones below still close ps in the inner finally
						// and release the connection in the outer one.
						if(!rs.next()) {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
						// A shared list needs slot 2, a private one must be the caller's own.
						if(isList && (rs.getBoolean("isshared") ? !moduleAccess[2] : rs.getInt("uid") != UID)) {
							response.setStatus(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
						// The name must be read here, because closing ps in the finally also
						// closes rs.
						name = rs.getString(type[1]);
					} finally {
						ps.close();
					}

					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/html");
					response.setCharacterEncoding("UTF-8");
					final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
					// The heading text is picked by the table name, for example
					// "deleteconfirmation_ic_users". Only the object's name is escaped, since the
					// other parts come from TYPES, the bundle and the parsed int id.
					out.writeFinalizing(
						AdminTasks.pageHead("&nbsp;", "&nbsp;", bundle.getString("deleteconfirmation_delete"))+
						"<p align=center>"+bundle.getString("deleteconfirmation_"+type[0])+" <b>"+AdminTasks.escapeHtml(name)+"</b></p>"+
						"<p align=center>"+bundle.getString("deleteconfirmation_question")+"</p>"+
						"<p align=center><a href="+DeleteObject.class.getSimpleName()+_prefixedSessionId+"?type="+type[0]+"&id="+id+">"+bundle.getString("deleteconfirmation_yes")+"</a>"+
						"&nbsp;&nbsp;&nbsp;&nbsp;<a href="+type[2]+_prefixedSessionId+">"+bundle.getString("deleteconfirmation_no")+"</a></p>"+
						"</body></html>"
					);
				}
			} catch(RetryRequest rr) {
				throw rr;
			} catch(NumberFormatException nfe) {
				// A bad id gets an error response with 400 rather than 500.
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

}
