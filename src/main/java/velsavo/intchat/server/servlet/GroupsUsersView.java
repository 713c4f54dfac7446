/*
 * Renders the admin page listing every group with its users as an indented HTML table. The data
 * comes from the session manager's in-memory tree, and the database connection is used only for
 * the module slot 0 access check. The page head carries create links (id -1) to GroupEdit1 and
 * UserAdmin1 and a link back to AdminTasks. writeGroups then recurses through the tree, giving
 * each group and user edit and delete links. Delete links pass DeleteConfirmation a type naming
 * the table and the row id.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.xml.IntChatGroup;
import velsavo.intchat.shared.xml.IntChatUser;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * The group tree with its users, as the session manager holds it, with links to edit, create and
 * delete groups and users. The type and id that DeleteObject's redirect carries are ignored.
 */
public class GroupsUsersView extends _Auth {

	// ***************************************************************************
	// STRUCTORS

	public GroupsUsersView(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		// The session manager passed in becomes the inherited icsm, which this page reads for
		// sessions, the connection pool and the group tree.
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
					// A caller without slot 0 access gets a bare 403 with no body.
					if(!moduleAccess[0]) response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					else {
						final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

						response.setStatus(HttpServletResponse.SC_OK);
						response.setContentType("text/html");
						response.setCharacterEncoding("UTF-8");
						final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
						// The id=-1 links open GroupEdit1 and UserAdmin1 in create mode.
						out.write(
							AdminTasks.pageHead(
								"<a href="+GroupEdit1.class.getSimpleName()+_prefixedSessionId+"?id=-1>"+bundle.getString("groupsusersview_newgroup")+"</a>&nbsp;&nbsp;"+
								"<a href="+UserAdmin1.class.getSimpleName()+_prefixedSessionId+"?id=-1>"+bundle.getString("groupsusersview_newuser")+"</a>",
								"<a href="+AdminTasks.class.getSimpleName()+_prefixedSessionId+">"+bundle.getString("groupsusersview_toadmin")+"</a>",
								bundle.getString("groupsusersview_groupsusers"))+
							"<table cellspacing=4 cellpadding=0 border=0 width=100%>"
						);
						// Listing starts at depth 0 with the top-level groups. Deeper levels are
						// reached only through the recursion in writeGroups.
						writeGroups(out, icsm.getUserGroupList().getGroups(), 0, bundle, _prefixedSessionId);
						// writeFinalizing closes the table and the page, ending the output started
						// above.
						out.writeFinalizing("</table></body></html>");
					}
				}
			} catch(RetryRequest rr) {
				throw rr;
			} catch(Exception e) {
				// Unlike the other pages this one parses no parameters, so there is no separate
				// 400 branch.
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

	/**
	 * One row per group, followed by its users and then its subgroups, each level indented further.
	 * getGroups and getUsers return direct children only.
	 */
	private static void writeGroups(final IntChatServletWriter out, final List<IntChatGroup> groups, final int depth, final ResourceBundle bundle, final String _prefixedSessionId) throws IOException {
		// The indent is four non-breaking spaces per level. For example, a group at depth 1 is
		// shifted by four spaces.
		String indent = "";
		for(int i=0; i<depth; i++) indent += "&nbsp;&nbsp;&nbsp;&nbsp;";
		for(int i=0; i<groups.size(); i++) {
			final IntChatGroup group = groups.get(i);
			final int gid = group.getID();
			// Group names are escaped before output. The delete link's type=ic_groups tells
			// DeleteConfirmation which table the id belongs to.
			out.write("<tr><td width=70%>"+indent+"<b>"+AdminTasks.escapeHtml(group.getGroupName())+"</b></td>"+
				"<td width=15%><a href="+GroupEdit1.class.getSimpleName()+_prefixedSessionId+"?id="+gid+">"+bundle.getString("groupsusersview_edit")+"</a></td>"+
				"<td width=15%><a href="+DeleteConfirmation.class.getSimpleName()+_prefixedSessionId+"?type=ic_groups&id="+gid+">"+bundle.getString("groupsusersview_delete")+"</a></td></tr>");
			// The users follow their group's row before any subgroups, because the recursion comes
			// only after this loop.
			final List<IntChatUser> users = group.getUsers();
			for(int j=0; j<users.size(); j++) {
				final IntChatUser user = users.get(j);
				final int uid = user.getID();
				// A user gets one extra level of indent beyond its group, which lines it up with
				// the group's subgroups.
				out.write("<tr><td width=70%>"+indent+"&nbsp;&nbsp;&nbsp;&nbsp;<a href="+UserView.class.getSimpleName()+_prefixedSessionId+"?id="+uid+">"+AdminTasks.escapeHtml(user.getUserName())+"</a>"+
					(user.getValid() ? "" : " <i>("+bundle.getString("groupsusersview_disabled")+")</i>")+"</td>"+
					"<td width=15%><a href="+UserAdmin1.class.getSimpleName()+_prefixedSessionId+"?id="+uid+">"+bundle.getString("groupsusersview_edit")+"</a></td>"+
					"<td width=15%><a href="+DeleteConfirmation.class.getSimpleName()+_prefixedSessionId+"?type=ic_users&id="+uid+">"+bundle.getString("groupsusersview_delete")+"</a></td></tr>");
			}
			// Recursing last yields pre-order: a group, then its users, then each subgroup with
			// its own users.
			writeGroups(out, group.getGroups(), depth+1, bundle, _prefixedSessionId);
		}
	}

}
