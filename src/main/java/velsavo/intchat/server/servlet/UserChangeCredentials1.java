/*
 * Serves the admin form for setting a user's internal login and password. After doAuth passes and
 * the first flag from Tools.getModuleAccess is set, it looks up the user's name and any stored
 * internal login for the id parameter, then writes an HTML page. The form posts login, password
 * and password_confirm to UserChangeCredentials2 with the same id. Every link and the form action
 * carry the session URL prefix plus the session id. The pooled connection is released in finally
 * on every path.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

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
 * Relies on doAuth, getJDBCConnection and the icsm session manager from _Auth, and handles only
 * GET.
 */
public class UserChangeCredentials1 extends _Auth {

	public UserChangeCredentials1(IntChatSessionManager iccsm)
			throws IllegalArgumentException {
		super(iccsm);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// When doAuth returns false this method writes nothing at all.
		if (doAuth(request, response)) {
			Connection conn = null;
			try {
				IntChatSession _session = icsm.getIntChatSession(request);
				int UID = _session.getUID();
				Locale LOCALE = _session.getLocale();
				String _prefixedSessionId = icsm.getSessionURLPrefix()
						+ request.getSession(false).getId();
				// SC_FOUND is the status handed to getJDBCConnection; a null result skips all
				// further output here.
				conn = getJDBCConnection(
						icsm.getDatabaseConnectionPool(),
						request, response, HttpServletResponse.SC_FOUND);
				if (conn != null) {
					boolean[] moduleAccess = Tools.getModuleAccess(conn,
							UID);
					// Without the first access flag the reply is a bare 403 and the id is never
					// read.
					if (moduleAccess[0]) {
						// A missing or non-numeric id makes parseInt throw NumberFormatException,
						// which ends in a 400 response.
						int id = Integer.parseInt(request
								.getParameter("id"));

						ResultSet rs = IntChatDatabaseOperations
								.executeQuery(conn,
										"SELECT username FROM ic_users WHERE id="
												+ id);
						String username = "";
						String userlogin = "";

						// A user row must exist, or the request gets 404. The internal login is
						// optional: without an ic_auth_internal row the login field stays an empty
						// string.
						if (rs.next()) {
							username = rs.getString("username");
							// The first statement is closed before rs is reused for the login
							// query, so it does not stay open for the rest of the request.
							rs.getStatement().close();
							rs = null;
							rs = IntChatDatabaseOperations
									.executeQuery(
											conn,
											"SELECT userlogin FROM ic_auth_internal WHERE uid="
													+ id);
							if (rs.next()) {
								userlogin = rs.getString("userlogin");
							}
							rs.getStatement().close();
							rs = null;

							// One bundle, chosen by the session locale, supplies every visible
							// label on the page.
							ResourceBundle bundle = ResourceBundle
									.getBundle(
											"avoware/intchat/server/i18n/IntChatServerIntPack",
											LOCALE);

							response.setStatus(HttpServletResponse.SC_OK);
							response.setContentType("text/html");
							response.setCharacterEncoding("UTF-8");

							IntChatServletWriter writer = new IntChatServletWriter(
									request, response,
									"UTF-8");

							writer.write(new StringBuilder()
									.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">")
									.append("<table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC>")
									.append("<tr>")
									.append("<td width=50%>")
									.append("<small>")
									.toString());

							// For id -1 the header shows a blank cell instead of the view and edit
							// links.
							if (id == -1) {
								writer.write("&nbsp;");
							} else {
								writer.write(new StringBuilder()
										.append("<a href=")
										.append(UserView.class.getSimpleName())
										.append(_prefixedSessionId)
										.append("?id=").append(id)
										.append(">")
										.append(bundle.getString("userchangecredentials_view"))
										.append("</a>")
										.append("&nbsp;&nbsp;")
										.append("<a href=")
										.append(UserEdit1.class.getSimpleName())
										.append(_prefixedSessionId)
										.append("?id=").append(id)
										.append(">")
										.append(bundle.getString("userchangecredentials_edit"))
										.append("</a>")
										.toString());
							}

							// The form action targets UserChangeCredentials2 with the same id in
							// its query string. The input names written below (login, password,
							// password_confirm) are the parameters its checkAdminFields reads.
							writer.write(new StringBuilder()
									.append("</small>")
									.append("</td>")
									.append("<td width=50% align=right>")
									.append("<small>")
									.append("<a href=")
									.append(GroupsUsersView.class.getSimpleName())
									.append(_prefixedSessionId)
									.append(">")
									.append(bundle.getString("userchangecredentials_toexisting"))
									.append("</a>")
									.append("</small>")
									.append("</td>")
									.append("</tr>")
									.append("</table>")
									.append("<h1 align=center>")
									.append(bundle.getString("userchangecredentials_change"))
									.append("</h1>")
									.append("<form method=POST action=" + UserChangeCredentials2.class.getSimpleName())
									.append(_prefixedSessionId)
									.append("?id=" + id)
									.append(">")
									.append("<table cellspacing=8 cellpadding=0 border=0 width=100%>")
									.toString()
									);

							// The user name goes through AdminTasks.escapeHtml before it is placed
							// in the table cell.
							writer.write(HTMLMisc
									.addTwoColumnTableRow(
											bundle.getString("userchangecredentials_name"),
											AdminTasks.escapeHtml(username), true));

							// the login is placed in a quoted attribute, so its markup characters are escaped
							String escapedUserlogin = userlogin == null ? null : userlogin
									.replace("&", "&amp;").replace("\"", "&quot;")
									.replace("<", "&lt;").replace(">", "&gt;");

							// In the escaping above, & is replaced first so the entities added
							// afterwards are not escaped again. For example, a"<b becomes
							// a&quot;&lt;b inside value="...".
							writer.write(HTMLMisc
									.addTwoColumnTableRow(
											bundle.getString("userchangecredentials_login"),
											new StringBuilder()
													.append("<input ")
													.append("name=login type=text value=\"")
													.append(escapedUserlogin)
													.append("\">")
													.toString(), true));

							writer.write(HTMLMisc
									.addTwoColumnTableRow(
											bundle.getString("userchangecredentials_password"),
											new StringBuilder()
													.append("<input ")
													.append("name=password type=password value=>")
													.toString(),// no value
																// given
																// on
																// purpose
											true));

							// The confirmation field, like the password field, starts empty.
							writer.write(HTMLMisc
									.addTwoColumnTableRow(
											bundle.getString("userchangecredentials_passwordconfirm"),
											new StringBuilder()
													.append("<input ")
													.append("name=password_confirm type=password>")
													.toString(), true));

							// The last chunk, which closes the form and the document, goes through
							// writeFinalizing rather than write.
							writer.writeFinalizing(new StringBuilder()
									.append("<tr>")
									.append("<td colspan=2>")
									.append("<input type=submit value=\"")
									.append(bundle.getString("userchangecredentials_submit"))
									.append("\">")
									.append("</td>")
									.append("</tr>")
									.append("</table>")
									.append("</form>")
									.append("</body>")
									.append("</html>")
									.toString());
						} else {
							// On the not-found path the statement of the user query still gets
							// closed before the 404 is set.
							rs.getStatement().close();
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						}
					} else {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					}
				}
			} catch (RetryRequest rr) {
				// RetryRequest is rethrown before the generic catch so Jetty can retry the request
				// instead of it becoming a 500 page.
				throw rr;
			} catch (NumberFormatException nfe) {
				Tools.makeErrorResponse(request, response,
						HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch (Exception e) {
				Tools.makeErrorResponse(request, response,
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				// This runs on every path, including a rethrown RetryRequest, so the connection
				// goes back to the pool before any retry.
				try {
					if (conn != null) {
						icsm.getDatabaseConnectionPool().releaseConnection(
								conn);
					}
				} catch (Exception e) {
					// closing failed, ignore
				}
			}
		}
	}
}
