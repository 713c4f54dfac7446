/*
 * Handles the POST from UserChangeCredentials1. After doAuth and the first Tools.getModuleAccess
 * flag, checkAdminFields validates the submitted login and passwords. The login is then stored
 * with a hashed password in ic_auth_internal for the given id, inserting a row or updating the
 * existing one. Next, the ic_auth_external rows for that uid are deleted and the browser is
 * redirected to UserView. A failed check yields an HTML error page linking back to the form; an
 * unknown id gets 404 and missing access gets 403.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

public class UserChangeCredentials2 extends _Auth {

	public UserChangeCredentials2(IntChatSessionManager iccsm)
			throws IllegalArgumentException {
		super(iccsm);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		if (doAuth(request, response)) {
			Connection conn = null;
			try {
				IntChatSession _session = icsm.getIntChatSession(request);
				int UID = _session.getUID();
				Locale LOCALE = _session.getLocale();
				String _prefixedSessionId = icsm.getSessionURLPrefix()
						+ request.getSession(false).getId();

				// The id is parsed before a connection is requested, so a missing or non-numeric
				// id leads to a 400 without touching the pool.
				int id = Integer.parseInt(request.getParameter("id"));

				// Here the status passed to getJDBCConnection is SC_SERVICE_UNAVAILABLE; a null
				// connection ends the request without further output.
				conn = getJDBCConnection(
						icsm.getDatabaseConnectionPool(),
						request, response,
						HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				if (conn != null) {
					boolean[] moduleAccess = Tools.getModuleAccess(conn,
							UID);
					if (moduleAccess[0]) {
						// Validation runs before the user lookup, so bad input gets the error page
						// even for an id with no user. When this returns false the page is already
						// written.
						if (checkAdminFields(request, response, id, LOCALE,
								_prefixedSessionId)) {
							ResultSet rs = IntChatDatabaseOperations
									.executeQuery(conn,
											"SELECT username FROM ic_users WHERE id="
													+ id);
							// This query only tests that the user exists; the username itself is
							// not read.
							if (rs.next()) {
								rs.getStatement().close();
								rs = null;
								rs = IntChatDatabaseOperations
										.executeQuery(
												conn,
												"SELECT userlogin FROM ic_auth_internal WHERE uid="
														+ id);

								// no internal login stored yet: create one
								if (!rs.next()) {
									// The login is stored exactly as submitted, without trimming.
									// Only the Tools.hashPassword result of the password is
									// written.
									PreparedStatement ps = conn.prepareStatement(
											"INSERT INTO ic_auth_internal (uid, userlogin, userpassword) VALUES (?, ?, ?)");
									try {
										ps.setInt(1, id);
										ps.setString(2, request.getParameter("login"));
										ps.setString(3, Tools.hashPassword(request.getParameter("password")));
										ps.executeUpdate();
									} finally {
										ps.close();
									}
								} else {
									// an internal login exists already: overwrite it
									PreparedStatement ps = conn.prepareStatement(
											"UPDATE ic_auth_internal SET userlogin=?, userpassword=? WHERE uid=?");
									try {
										ps.setString(1, request.getParameter("login"));
										ps.setString(2, Tools.hashPassword(request.getParameter("password")));
										ps.setInt(3, id);
										ps.executeUpdate();
									} finally {
										ps.close();
									}
								}
								// The ic_auth_internal lookup statement stays open through the
								// insert or update and is closed only here.
								rs.getStatement().close();
								rs = null;

								// delete
								// existent
								// configuration for external
								// authentication
								// (this operation will be made also if it
								// doesnt exists)
								IntChatDatabaseOperations.executeUpdate(
										conn,
										"DELETE FROM ic_auth_external WHERE uid="
												+ id);

								// This is a relative redirect to the user's view page, carrying
								// the session prefix and the id.
								response.sendRedirect(UserView.class.getSimpleName()
										+ _prefixedSessionId + "?id=" + id);

							} else {
								rs.getStatement().close();
								response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							}
						}
					} else {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					}
				}
			} catch (RetryRequest rr) {
				throw rr;
			} catch (NumberFormatException nfe) {
				Tools.makeErrorResponse(request, response,
						HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch (Exception e) {
				Tools.makeErrorResponse(request, response,
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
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

	/**
	 * Returns true when all checks pass. Otherwise it writes a complete error page and returns
	 * false. Only the first failing rule sets the message, because each later check requires
	 * message == null. For example, an empty login combined with mismatched passwords reports only
	 * the empty-login text.
	 */
	private boolean checkAdminFields(HttpServletRequest request,
			HttpServletResponse response, int id, Locale LOCALE,
			String _prefixedSessionId)
			throws IOException {

		String message = null;

		ResourceBundle bundle = ResourceBundle.getBundle(
				"avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

		String additional = null;
		String value = request.getParameter("login");
		if (value != null) {
			// A login of only blanks, such as "   ", counts as empty.
			if (value.trim().length() == 0) {
				message = bundle.getString("userchangecredentials_emptyuserlogin");
			}
		} else {
			message = bundle.getString("userchangecredentials_emptyuserlogin");
		}

		value = request.getParameter("password");
		additional = request.getParameter("password_confirm");
		// A missing or blank password or confirmation fails here, before the two values are
		// compared.
		if (message == null &&
				(value == null || additional == null ||
				 value.trim().length() == 0 ||
				 additional.trim().length() == 0)) {
			message = bundle.getString("userchangecredentials_emptypassword");
		}

		// The comparison is exact, with no trimming, so "abc" against "abc " gives the not-equal
		// message.
		if (message == null && value != null
				&& additional != null &&
				value.length() > 0 &&
				value.compareTo(additional) != 0) {
			message = bundle.getString("userchangecredentials_notequalpass");
		}

		// The error page is sent with status 200, not an error code.
		if (message != null) {
			HashMap<String, String> replacements = new HashMap<String, String>();
			replacements.put("_HEAD_",
					bundle.getString("userchangecredentials_erroroccured"));
			replacements.put("_MESSAGE_",
					message);
			// The back link returns to the form for the same user id and session.
			replacements.put("_URL_",
					UserChangeCredentials1.class.getSimpleName()
							+ _prefixedSessionId + "?id=" + id);
			replacements.put("_URLTEXT_",
					bundle.getString("userchangecredentials_back"));

			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");

			// loadReplacements fills the _HEAD_, _MESSAGE_, _URL_ and _URLTEXT_ placeholders of
			// the template from the map built above.
			new IntChatServletWriter(request, response,
					"UTF-8")
					.writeFinalizing(new StringBuilder()
							.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">")
							.append(HTMLMisc
									.loadReplacements(
											new StringBuilder()
													.append("<table cellspacing=0 cellpadding=0 border=0 width=100% height=100%>")
													.append("<tr><td align=center valign=center width=100% height=100%>")
													.append("<h1 align=center>"
															+ "_HEAD_"
															+ "</h1>")
													.append("<p align=center>"
															+ "_MESSAGE_"
															+ "</p>")
													.append("<p>"
															+ "<a href="
															+ "_URL_"
															+ ">"
															+ "_URLTEXT_"
															+ "</a>"
															+ "</p>")
													.append("</td></tr>")
													.append("</table>")
													.toString(), replacements))
							.append("</body>")
							.append("</html>")
							.toString());

			// On false, doPost writes nothing more, so this page is the whole response.
			return false;
		}
		return true;
	}
}
