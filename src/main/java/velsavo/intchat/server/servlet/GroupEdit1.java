/*
 * Renders the HTML form that creates or edits one group. After the shared auth check and a check
 * of module slot 0, it reads the group's name and parent from ic_groups by the id parameter. It
 * then lists the possible parents from the session manager's in-memory group tree through
 * groupOptions. The form posts id, groupname and pid to GroupEdit2, which uses the same -1
 * convention. A malformed id answers 400, an unknown id 404, and other failures 500.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;
import velsavo.intchat.shared.xml.IntChatGroup;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Edit form for a group (name and parent group), posting to GroupEdit2. An id of -1 opens an
 * empty form for a new group.
 */
public class GroupEdit1 extends _Auth {

	// ***************************************************************************
	// STRUCTORS

	public GroupEdit1(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		// The session manager passed in becomes the inherited icsm, which every request below
		// reads for sessions, the connection pool and the group tree.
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
					// Slot 0 of the module access array gates this page, as it does in GroupEdit2
					// and GroupsUsersView.
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					if(!moduleAccess[0]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}

					// A missing or non-numeric id makes parseInt throw NumberFormatException,
					// which the catch below turns into a 400 response.
					final int id = Integer.parseInt(request.getParameter("id"));
					// These defaults stay in place for a new group, so the form shows an empty
					// name with the top level selected.
					String groupname = "";
					int pid = -1;
					// The query still runs for id -1. In that case its row, if any, is ignored
					// because only ids above -1 copy fields below.
					final PreparedStatement ps = conn.prepareStatement("SELECT groupname, pid FROM ic_groups WHERE id=?");
					try {
						ps.setInt(1, id);
						final ResultSet rs = ps.executeQuery();
						// -1 is a new group; any other id must name an existing group.
						if(!rs.next() && id > -1 || id < -1) {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
						if(id > -1) {
							groupname = rs.getString("groupname");
							pid = rs.getInt("pid");
						}
					} finally {
						// Closing the statement in finally also closes its result set, including
						// on the early 404 return.
						ps.close();
					}

					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/html");
					response.setCharacterEncoding("UTF-8");
					// The writer is ended by writeFinalizing further down, and the page markup
					// goes out in several write calls between.
					final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
					out.write(
						AdminTasks.pageHead("&nbsp;", "<a href="+GroupsUsersView.class.getSimpleName()+_prefixedSessionId+">"+bundle.getString("groupedit1_toexisting")+"</a>", bundle.getString("groupedit1_edit"))+
						"<form method=POST action="+GroupEdit2.class.getSimpleName()+_prefixedSessionId+"><input type=hidden name=id value="+id+">"+
						"<table cellspacing=8 cellpadding=0 border=0 width=100%>"
					);
					// The stored name is escaped before it goes into the quoted value attribute,
					// so quotes or angle brackets in a name cannot break the input tag.
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("groupedit1_groupname"), "<input name=groupname type=text value=\""+AdminTasks.escapeHtml(groupname)+"\">", true));

					// The group itself and the groups below it are left out: as a parent they would
					// make a cycle, which the recursive tree loading never leaves.
					final LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
					// The "-1" key must be inserted first because LinkedHashMap keeps insertion
					// order, which puts the top-level choice at the head of the select.
					lhm.put("-1", bundle.getString("groupedit1_toplevel"));
					groupOptions(lhm, icsm.getUserGroupList().getGroups(), 0, id);
					// The current pid is preselected. For example, a new group has pid -1, so the
					// top-level entry is chosen.
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("groupedit1_parent"), "<select name=pid>"+HTMLMisc.generateOptions(lhm, Integer.toString(pid))+"</select>", true));

					out.writeFinalizing(
						"<tr><td colspan=2><input type=submit value=\""+bundle.getString("groupedit1_submit")+"\"></td></tr>"+
						"</table></form></body></html>"
					);
				}
			} catch(RetryRequest rr) {
				// Jetty's RetryRequest is rethrown so it reaches the container instead of being
				// turned into a 500 page by the catch-all below.
				throw rr;
			} catch(NumberFormatException nfe) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					// Any exception from releasing is swallowed so it cannot replace the response
					// that was already produced.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

	/**
	 * Adds an option per group of the tree (id to name, indented by depth) in tree order, leaving
	 * out the group with id skip and everything below it.
	 */
	static void groupOptions(final LinkedHashMap<String, String> lhm, final List<IntChatGroup> groups, final int depth, final int skip) {
		// Each depth level adds four non-breaking spaces. For example, depth 2 gives eight spaces
		// before the name.
		String indent = "";
		for(int i=0; i<depth; i++) indent += "&nbsp;&nbsp;&nbsp;&nbsp;";
		for(int i=0; i<groups.size(); i++) {
			final IntChatGroup group = groups.get(i);
			// The continue comes before the recursive call, so the skipped group's whole subtree
			// is left out with it.
			if(group.getID() == skip) continue;
			// Map keys are group ids as strings, and they become the option values posted as pid.
			// Insertion order gives the tree in pre-order.
			lhm.put(Integer.toString(group.getID()), indent+AdminTasks.escapeHtml(group.getGroupName()));
			groupOptions(lhm, group.getGroups(), depth+1, skip);
		}
	}

}
