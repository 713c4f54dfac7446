/*
 * Handles the POST from GroupEdit1 and writes one group row. It checks auth and module slot 0,
 * parses id and pid, and rejects ids below -1. A blank name or an invalid parent gives a localized
 * error page with a link back to the form. Otherwise it either inserts a row under a fresh
 * sequence id or updates the existing row. It then hands the new group to the session manager so
 * the in-memory tree matches the table, and redirects to GroupsUsersView.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatSequence;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.xml.IntChatGroup;
import velsavo.intchat.shared.xml.IntChatGroupList;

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
 * Stores the group form of GroupEdit1 (id -1 makes a new group), updates the session manager's
 * tree and redirects to GroupsUsersView.
 */
public class GroupEdit2 extends _Auth {

	/**
	 * The field is static and reassigned by each constructor call, so every instance uses the
	 * sequence made by the most recent construction.
	 */
	private static IntChatSequence ic_groups_id_seq;

	// ***************************************************************************
	// STRUCTORS

	public GroupEdit2(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		// The session manager must be set up before the sequence line below, because that line
		// reads the connection pool from icsm.
		super(iccsm);

		// Initialize sequence for group ID's
		ic_groups_id_seq = new IntChatSequence(icsm.getDatabaseConnectionPool(), "ic_groups");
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

				// Both numbers are parsed before a connection is taken. A missing or malformed id
				// or pid therefore fails with 400 and no database work.
				int id = Integer.parseInt(request.getParameter("id"));
				final int pid = Integer.parseInt(request.getParameter("pid"));

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				if(conn!=null) {
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					if(!moduleAccess[0]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					if(id < -1) {
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						return;
					}

					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);
					final String groupname = request.getParameter("groupname");
					String message = null;
					// An all-blank name is rejected, but the name is stored untrimmed further
					// down.
					if(groupname == null || groupname.trim().length() == 0) message = bundle.getString("groupedit2_emptygroupname");
					else {
						// The parent must be the top level or a group of the tree, and neither the
						// group itself nor one below it (the tree is loaded recursively by pid).
						final IntChatGroupList tree = icsm.getUserGroupList();
						final IntChatGroup self = tree.getGroup(id);
						// Top level (-1) is always accepted. Any other pid must exist in the tree.
						// For an existing group, it must also not be found by self.getGroup. For a
						// new group (id -1), only the existence check applies.
						if(pid != -1 && (tree.getGroup(pid) == null || id > -1 && self != null && self.getGroup(pid) != null))
							message = bundle.getString("groupedit2_wrongparent");
					}
					if(message != null) {
						AdminTasks.writeErrorPage(request, response, bundle.getString("groupedit2_erroroccured"), message,
							GroupEdit1.class.getSimpleName()+_prefixedSessionId+"?id="+id, bundle.getString("groupedit2_back"));
						return;
					}

					final PreparedStatement ps;
					if(id == -1) {
						// The new id is taken from the sequence before the insert, so the same
						// value is used both for the row and for the tree update below.
						id = (int)ic_groups_id_seq.nextval();
						ps = conn.prepareStatement("INSERT INTO ic_groups (groupname, pid, id) VALUES (?, ?, ?)");
					}
					else ps = conn.prepareStatement("UPDATE ic_groups SET groupname=?, pid=? WHERE id=?");
					try {
						ps.setString(1, groupname);
						// The parameter order (name, pid, id) matches both statements, so one set
						// of bindings serves either the insert or the update.
						ps.setInt(2, pid);
						ps.setInt(3, id);
						// Zero rows affected can only come from an update whose id no longer
						// exists, and that is answered with 404.
						if(ps.executeUpdate() == 0) {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
					} finally {
						ps.close();
					}

					// GroupEdit1 and GroupsUsersView read the session manager's tree, not the
					// table, so this call is what makes the change show up there.
					icsm.onGroupUpdated(new IntChatGroup(id, groupname, pid));
					// Redirecting after the POST keeps a browser reload from submitting the form
					// again.
					response.sendRedirect(GroupsUsersView.class.getSimpleName()+_prefixedSessionId);
				}
			} catch(RetryRequest rr) {
				throw rr;
			} catch(NumberFormatException nfe) {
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
