/*
 * Saves the form posted from MessageTypeEdit1. After the access and input checks it inserts a new
 * message type, or updates an existing one, and then rewrites that type's ic_permissions rows from
 * the user-numbered parameters. A single IntChatMessageType collects the stored values and
 * permissions and is handed to the session manager once every write is done. The browser is then
 * redirected to MessageTypesView, and one pooled connection serves every statement.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatSequence;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatMessageType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Stores the form of MessageTypeEdit1 (id -1 makes a new type) with its per-user permissions,
 * sends the whole type to the clients and redirects to MessageTypesView.
 */
public class MessageTypeEdit2 extends _Auth {

	/**
	 * Hands out ids for new ic_messagetypes rows; being static, each construction of this servlet
	 * replaces it for every instance.
	 */
	private static IntChatSequence ic_messagetypes_id_seq;

	// ***************************************************************************
	// STRUCTORS

	public MessageTypeEdit2(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		super(iccsm);

		// Initialize sequence for message type ID's
		ic_messagetypes_id_seq = new IntChatSequence(icsm.getDatabaseConnectionPool(), "ic_messagetypes");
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

				// A missing or non-numeric id throws NumberFormatException, which the catch below
				// answers with 400.
				int id = Integer.parseInt(request.getParameter("id"));

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				if(conn!=null) {
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					// Only the first module flag is checked; without it the answer is a bare 403.
					if(!moduleAccess[0]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					// An id of -1 asks for a new type; any smaller id is refused with 404 before
					// the form is read.
					if(id < -1) {
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						return;
					}

					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);
					final String typename = request.getParameter("typename");
					final String templatename = request.getParameter("templatename");
					// A blank or whitespace-only name shows an error page whose back link reopens
					// MessageTypeEdit1 with the same id, so a new type returns to the empty form.
					if(typename == null || typename.trim().length() == 0) {
						AdminTasks.writeErrorPage(request, response, bundle.getString("messagetypeedit2_erroroccured"), bundle.getString("messagetypeedit2_emptytypename"),
							MessageTypeEdit1.class.getSimpleName()+_prefixedSessionId+"?id="+id, bundle.getString("messagetypeedit2_back"));
						return;
					}
					// Enum.valueOf throws NullPointerException when the parameter is absent and
					// IllegalArgumentException for an unknown name; both reach the generic catch
					// as 500.
					final IntChatConstants.PermissionType defaultpermission = IntChatConstants.PermissionType.valueOf(request.getParameter("defaultpermission"));
					// Explicit per-user permissions; a user sent with an empty value keeps the default.
					final LinkedHashMap<Integer, IntChatConstants.PermissionType> permissions = new LinkedHashMap<Integer, IntChatConstants.PermissionType>();
					final Enumeration<String> e = request.getParameterNames();
					while(e.hasMoreElements()) {
						final String key = e.nextElement();
						// A parameter such as user17=IC_WRITE maps user 17 to IC_WRITE; any name
						// starting with user must be followed by a number, or the
						// NumberFormatException gives 400.
						if(key.startsWith("user") && request.getParameter(key).length() > 0)
							permissions.put(Integer.valueOf(key.substring("user".length())), IntChatConstants.PermissionType.valueOf(request.getParameter(key)));
					}

					PreparedStatement ps;
					// Both statements take the id in the fourth placeholder, so the shared binding
					// below fits either one.
					if(id == -1) {
						id = (int)ic_messagetypes_id_seq.nextval();
						ps = conn.prepareStatement("INSERT INTO ic_messagetypes (typename, templatename, defaultpermission, id) VALUES (?, ?, ?, ?)");
					}
					else ps = conn.prepareStatement("UPDATE ic_messagetypes SET typename=?, templatename=?, defaultpermission=? WHERE id=?");
					try {
						ps.setString(1, typename);
						ps.setString(2, templatename);
						ps.setString(3, defaultpermission.name());
						ps.setInt(4, id);
						// An update that matches no row means the type does not exist; the answer
						// is 404 and its permissions are left untouched.
						if(ps.executeUpdate() == 0) {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
					} finally {
						ps.close();
					}

					final IntChatMessageType icmt = new IntChatMessageType(id, typename, templatename, defaultpermission);
					// The per-user permissions are replaced by the ones sent.
					ps = conn.prepareStatement("DELETE FROM ic_permissions WHERE tid=?");
					try {
						ps.setInt(1, id);
						ps.executeUpdate();
					} finally {
						ps.close();
					}
					ps = conn.prepareStatement("INSERT INTO ic_permissions (tid, uid, permission) VALUES (?, ?, ?)");
					try {
						// Rows go in the order the parameters were enumerated, one per user since
						// map keys are unique, and each is also set on icmt so the object passed
						// on matches the stored rows.
						for(Iterator<Map.Entry<Integer, IntChatConstants.PermissionType>> iter = permissions.entrySet().iterator(); iter.hasNext(); ) {
							final Map.Entry<Integer, IntChatConstants.PermissionType> entry = iter.next();
							ps.setInt(1, id);
							ps.setInt(2, entry.getKey());
							ps.setString(3, entry.getValue().name());
							ps.executeUpdate();
							icmt.setPermission(entry.getKey(), entry.getValue());
						}
					} finally {
						ps.close();
					}

					// Called only after the type row and all its permission rows are written.
					icsm.onMessageTypeUpdated(icmt);
					response.sendRedirect(MessageTypesView.class.getSimpleName()+_prefixedSessionId);
				}
			} catch(RetryRequest rr) {
				throw rr;
			} catch(NumberFormatException nfe) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					// Runs on every path, early returns included; a failure while releasing is
					// ignored.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

}
