/*
 * Answers a GET with an HTML form for one user. It first checks the session with doAuth, then
 * takes a pooled connection and checks that slot 0 of the caller's module access is set. The id
 * parameter picks the ic_users row and the user's own module access; an id of -1 keeps the
 * defaults set before the query. The id travels in a hidden field, so UserAdmin2 can tell an
 * insert (-1) from an update. The connection is held until the page is written and is released in
 * the finally block.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Administration form for a user: what UserEdit1 does not edit (name, valid flag, group, time zone,
 * module access), posting to UserAdmin2. An id of -1 opens an empty form for a new user.
 */
public class UserAdmin1 extends _Auth {

	// ***************************************************************************
	// STRUCTORS

	public UserAdmin1(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		super(iccsm);
	}

	// ***************************************************************************
	// METHODS

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// When false, doAuth has already answered 403 and nothing else is written.
		if(doAuth(request, response)) {
			Connection conn = null;
			try {
				// Get session parameters
				final IntChatSession _session = icsm.getIntChatSession(request);
				final int UID = _session.getUID();
				final Locale LOCALE = _session.getLocale();
				// Appended to every servlet name in the links and the form action, so the session
				// travels in the URL.
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				// Null means getJDBCConnection has already answered 302 to this same URI and
				// query, so the browser asks again.
				if(conn!=null) {
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					if(!moduleAccess[0]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}

					// A missing or non-numeric id throws NumberFormatException, which the handler
					// below answers with 400.
					final int id = Integer.parseInt(request.getParameter("id"));
					// A new user starts valid, in no chosen group, in the administrator's time zone.
					String username = "";
					boolean isvalid = true;
					int gid = -1;
					String timezone = _session.getTimeZone().getID();
					final PreparedStatement ps = conn.prepareStatement("SELECT username, isvalid, gid, timezone FROM ic_users WHERE id=?");
					try {
						ps.setInt(1, id);
						final ResultSet rs = ps.executeQuery();
						// This reads as (!rs.next() && id > -1) || id < -1, and rs.next() runs in
						// every case. Id 7 with no row gives 404, id -3 gives 404 whatever the
						// query found, and id -1 goes on with the defaults.
						if(!rs.next() && id > -1 || id < -1) {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
						// The cursor already sits on the row because of the rs.next() above, so
						// the columns are read without another call.
						if(id > -1) {
							username = rs.getString("username");
							isvalid = rs.getBoolean("isvalid");
							gid = rs.getInt("gid");
							timezone = rs.getString("timezone");
						}
					} finally {
						ps.close();
					}
					// Slots in the order of Tools.MODULES; a new user has none.
					final boolean[] userModules = id > -1 ? Tools.getModuleAccess(conn, id) : new boolean[Tools.MODULES.length];

					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

					// Status, type and encoding are set before the writer is made and anything is
					// written.
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/html");
					response.setCharacterEncoding("UTF-8");
					final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
					// Credentials can only be given to a user who exists; no other page links there.
					out.write(
						AdminTasks.pageHead(
							id > -1 ?
								"<a href="+UserView.class.getSimpleName()+_prefixedSessionId+"?id="+id+">"+bundle.getString("useradmin1_view")+"</a>&nbsp;&nbsp;"+
								"<a href="+UserChangeCredentials1.class.getSimpleName()+_prefixedSessionId+"?id="+id+">"+bundle.getString("useradmin1_credentials")+"</a>" :
								"&nbsp;",
							"<a href="+GroupsUsersView.class.getSimpleName()+_prefixedSessionId+">"+bundle.getString("useradmin1_toexisting")+"</a>",
							bundle.getString("useradmin1_edit"))+
						"<form method=POST action="+UserAdmin2.class.getSimpleName()+_prefixedSessionId+"><input type=hidden name=id value="+id+">"+
						"<table cellspacing=8 cellpadding=0 border=0 width=100%>"
					);
					// The stored name is escaped and quoted, so quotes or angle brackets in it
					// stay inside the value attribute.
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useradmin1_username"), "<input name=username type=text value=\""+AdminTasks.escapeHtml(username)+"\">", true));

					// The map keeps insertion order, which becomes the order of the options. It is
					// reused for each select and cleared in between.
					final LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
					lhm.put("true", bundle.getString("useradmin1_yes"));
					lhm.put("false", bundle.getString("useradmin1_no"));
					// The option whose key equals Boolean.toString(isvalid) is selected, so a new
					// user shows "true".
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useradmin1_isvalid"), "<select name=isvalid>"+HTMLMisc.generateOptions(lhm, Boolean.toString(isvalid))+"</select>", true));
					lhm.clear();

					GroupEdit1.groupOptions(lhm, icsm.getUserGroupList().getGroups(), 0, Integer.MIN_VALUE);
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useradmin1_group"), "<select name=gid>"+HTMLMisc.generateOptions(lhm, Integer.toString(gid))+"</select>", true));
					lhm.clear();

					// Each ID is both key and label, and the sorted array gives an alphabetical
					// list.
					final String[] ids = TimeZone.getAvailableIDs();
					Arrays.sort(ids);
					for(int i=0; i<ids.length; i++) lhm.put(ids[i], ids[i]);
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useradmin1_timezone"), "<select name=timezone>"+HTMLMisc.generateOptions(lhm, timezone)+"</select>", true));

					// One box per module, named by the module's name.
					final StringBuilder boxes = new StringBuilder();
					// A box sends value true only when ticked. Each module needs a bundle key made
					// of "useradmin1_" plus its lower-cased name.
					for(int i=0; i<Tools.MODULES.length; i++)
						boxes.append("<input type=checkbox name="+Tools.MODULES[i]+" value=true"+(userModules[i] ? " checked" : "")+">"+bundle.getString("useradmin1_"+Tools.MODULES[i].toLowerCase())+"<br>");
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useradmin1_modules"), boxes.toString(), true));

					out.writeFinalizing(
						"<tr><td colspan=2><input type=submit value=\""+bundle.getString("useradmin1_submit")+"\"></td></tr>"+
						"</table></form></body></html>"
					);
				}
			} catch(RetryRequest rr) {
				// RetryRequest from a suspended pool wait must reach Jetty, so it is caught before
				// the general handler.
				throw rr;
			} catch(NumberFormatException nfe) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				// The connection returns to the pool on every path, early returns included. A
				// failure while releasing it is ignored.
				try {
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

}
