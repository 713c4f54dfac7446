/*
 * Renders the HTML list of message types for users who hold the first module flag. A page head
 * links to creating a type and back to AdminTasks. Below it, one table row per ic_messagetypes
 * row, sorted by typename, carries edit and delete links with the session id prefix and the row
 * id.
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
 * Message types overview with links to create, edit and delete types. The type and id that
 * DeleteObject's redirect carries are ignored.
 */
public class MessageTypesView extends _Auth {

	// ***************************************************************************
	// STRUCTORS

	public MessageTypesView(final IntChatSessionManager iccsm) throws IllegalArgumentException {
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
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				if(conn!=null) {
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					// Without access the answer is a bare 403 and no page is written.
					if(!moduleAccess[0]) response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					else {
						final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

						// Status, content type and encoding are set before the writer is created
						// over the response.
						response.setStatus(HttpServletResponse.SC_OK);
						response.setContentType("text/html");
						response.setCharacterEncoding("UTF-8");
						final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
						// The new-type link passes id=-1, which MessageTypeEdit2 stores as a new
						// type.
						out.write(
							AdminTasks.pageHead(
								"<a href="+MessageTypeEdit1.class.getSimpleName()+_prefixedSessionId+"?id=-1>"+bundle.getString("messagetypesview_newtype")+"</a>",
								"<a href="+AdminTasks.class.getSimpleName()+_prefixedSessionId+">"+bundle.getString("messagetypesview_toadmin")+"</a>",
								bundle.getString("messagetypesview_messagetypes"))+
							"<table cellspacing=4 cellpadding=0 border=0 width=100%>"
						);

						// With no rows the page still has its head and an empty table.
						final ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT id, typename, templatename FROM ic_messagetypes ORDER BY typename");
						while(rs.next()) {
							final int id = rs.getInt("id");
							// Names come from the database and are escaped, while the int id goes
							// into the links as is; the delete link gives DeleteConfirmation the
							// table name ic_messagetypes as its type parameter.
							out.write("<tr><td width=45%><b>&nbsp;&nbsp;&nbsp;&nbsp;"+AdminTasks.escapeHtml(rs.getString("typename"))+"</b></td><td width=25%>"+AdminTasks.escapeHtml(rs.getString("templatename"))+"</td>"+
								"<td width=15%><a href="+MessageTypeEdit1.class.getSimpleName()+_prefixedSessionId+"?id="+id+">"+bundle.getString("messagetypesview_edit")+"</a></td>"+
								"<td width=15%><a href="+DeleteConfirmation.class.getSimpleName()+_prefixedSessionId+"?type=ic_messagetypes&id="+id+">"+bundle.getString("messagetypesview_delete")+"</a></td></tr>");
						}
						// Closing the statement also closes its result set, as JDBC specifies.
						rs.getStatement().close();

						// The page ends through writeFinalizing, which takes the closing tags.
						out.writeFinalizing("</table></body></html>");
					}
				}
			} catch(RetryRequest rr) {
				// Rethrown so the generic catch does not turn Jetty's retry signal into a 500.
				throw rr;
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					// Returns the connection on every path, the 403 case included; errors while
					// releasing are ignored.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

}
