/*
 * Handles the POST of the UserAdmin1 form. It parses id and gid, takes a pooled connection and
 * checks slot 0 of the caller's module access. It then checks the name, writes the ic_users row,
 * rebuilds the user's ic_moduleaccess rows, passes the stored values to the session manager and
 * redirects. A step that fails answers the request and returns, so the later tables are left as
 * they were.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatSequence;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatUser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Stores the form of UserAdmin1 (id -1 makes a new user), replaces the user's module access and
 * tells the session manager, which puts a new user into the tree and signs out a user made
 * invalid. A new user goes on to UserChangeCredentials1, an existing one to UserView.
 */
public class UserAdmin2 extends _Auth {

	/**
	 * Gives the id for each new user. Its value is cast to int before the insert.
	 */
	private final IntChatSequence ic_users_id_seq;

	// ***************************************************************************
	// STRUCTORS

	public UserAdmin2(final IntChatSessionManager iccsm, final IntChatSequence ic_users_id_seq) throws IllegalArgumentException {
		super(iccsm);
		this.ic_users_id_seq = ic_users_id_seq;
	}

	// ***************************************************************************
	// METHODS

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if(doAuth(request, response)) {
			Connection conn = null;
			try {
				// Get session parameters
				final IntChatSession _session = icsm.getIntChatSession(request);
				final int UID = _session.getUID();
				final Locale LOCALE = _session.getLocale();
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// Both numbers are parsed before a connection is taken, so a missing or bad value
				// gives 400 without using the pool.
				int id = Integer.parseInt(request.getParameter("id"));
				final int gid = Integer.parseInt(request.getParameter("gid"));

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				// Null means 503 has been set, since a POST is not redirected to be repeated.
				if(conn!=null) {
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					if(!moduleAccess[0]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					// -1 asks for a new user, and any lower id matches no user.
					if(id < -1) {
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						return;
					}

					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);
					final String username = request.getParameter("username");
					// Any value other than "true" in any case, a missing field included, stores
					// the user as invalid.
					final boolean isvalid = Boolean.parseBoolean(request.getParameter("isvalid"));
					final String timezone = request.getParameter("timezone");
					// The blank check trims the name, but the name is stored as sent, spaces
					// included.
					if(username == null || username.trim().length() == 0) {
						AdminTasks.writeErrorPage(request, response, bundle.getString("useradmin2_erroroccured"), bundle.getString("useradmin2_emptyusername"),
							UserAdmin1.class.getSimpleName()+_prefixedSessionId+"?id="+id, bundle.getString("useradmin2_back"));
						return;
					}

					// Taken before id is overwritten with the sequence value.
					final boolean isNew = id == -1;
					PreparedStatement ps;
					if(isNew) {
						id = (int)ic_users_id_seq.nextval();
						// The INSERT lists id last, so both statements take the same five
						// parameters in the same order.
						ps = conn.prepareStatement("INSERT INTO ic_users (username, isvalid, gid, timezone, id) VALUES (?, ?, ?, ?, ?)");
					}
					else ps = conn.prepareStatement("UPDATE ic_users SET username=?, isvalid=?, gid=?, timezone=? WHERE id=?");
					try {
						ps.setString(1, username);
						ps.setBoolean(2, isvalid);
						ps.setInt(3, gid);
						ps.setString(4, timezone);
						ps.setInt(5, id);
						// For an update, 0 rows means no user has this id, so 404 is sent before
						// module access is touched.
						if(ps.executeUpdate() == 0) {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
					} finally {
						ps.close();
					}

					// Module access is replaced by the boxes sent.
					ps = conn.prepareStatement("DELETE FROM ic_moduleaccess WHERE uid=?");
					try {
						ps.setInt(1, id);
						ps.executeUpdate();
					} finally {
						ps.close();
					}
					ps = conn.prepareStatement("INSERT INTO ic_moduleaccess (uid, module) VALUES (?, ?)");
					try {
						for(int i=0; i<Tools.MODULES.length; i++) {
							// Browsers leave out unticked boxes, so null here means no row for
							// that module. Ticking two of the boxes gives two rows.
							if("true".equalsIgnoreCase(request.getParameter(Tools.MODULES[i]))) {
								ps.setInt(1, id);
								ps.setString(2, Tools.MODULES[i]);
								ps.executeUpdate();
							}
						}
					} finally {
						ps.close();
					}

					// The user is passed as offline and carries no time zone.
					icsm.onUserUpdated(new IntChatUser(id, username, isvalid, gid, IntChatConstants.UserStates.USER_OFFLINE));
					// A new user given id 42 goes to UserChangeCredentials1, with the session
					// prefix and then ?id=42.
					response.sendRedirect((isNew ? UserChangeCredentials1.class : UserView.class).getSimpleName()+_prefixedSessionId+"?id="+id);
				}
			} catch(RetryRequest rr) {
				throw rr;
			} catch(NumberFormatException nfe) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				// The connection returns to the pool on every path. A failure while releasing it
				// is ignored.
				try {
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

}
