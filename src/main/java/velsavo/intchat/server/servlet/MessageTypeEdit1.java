/*
 * Builds the edit form for one message type, or a blank one for id -1, after doAuth, a pooled
 * connection and the module-access check. It loads the stored typename, templatename and
 * defaultpermission, keeping the IC_MESSAGES template and IC_WRITE permission for a new type. It
 * writes selects for template and default permission, then one permission select per user taken
 * from a left join with ic_permissions. The form posts id and all fields to MessageTypeEdit2. A
 * missing or non-numeric id gives 400, an unknown id 404, other failures 500.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Edit form for a message type: name, template, default permission and one permission select per
 * user (user&lt;ID&gt;; empty means the default), posting to MessageTypeEdit2. An id of -1 opens an
 * empty form for a new type.
 */
public class MessageTypeEdit1 extends _Auth {

	// ***************************************************************************
	// STRUCTORS

	public MessageTypeEdit1(final IntChatSessionManager iccsm) throws IllegalArgumentException {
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
				// A null connection skips the whole page; only the finally block below still runs.
				if(conn!=null) {
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					// Access is checked before id is parsed, so a refused user gets 403 even when
					// id is malformed.
					if(!moduleAccess[0]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}

					// A missing id gives parseInt(null), which throws NumberFormatException and
					// leads to the 400 handler.
					final int id = Integer.parseInt(request.getParameter("id"));
					// These defaults are what a new type (id -1) shows.
					String typename = "";
					String templatename = IntChatConstants.MessageTemplates.IC_MESSAGES;
					String defaultpermission = IntChatConstants.PermissionType.IC_WRITE.name();
					PreparedStatement ps = conn.prepareStatement("SELECT typename, templatename, defaultpermission FROM ic_messagetypes WHERE id=?");
					try {
						ps.setInt(1, id);
						final ResultSet rs = ps.executeQuery();
						// && binds before ||, and rs.next() always runs first. Traces: id=-1
						// passes whether or not a row exists; id=5 with no row gives 404; id=-2
						// gives 404 whatever the query returns.
						if(!rs.next() && id > -1 || id < -1) {
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
						// The cursor was already moved onto the row by the rs.next() in the
						// condition above, so no second next() is needed.
						if(id > -1) {
							typename = rs.getString("typename");
							templatename = rs.getString("templatename");
							defaultpermission = rs.getString("defaultpermission");
						}
					} finally {
						// Closing the statement also closes rs, so the early 404 return leaks no
						// result set.
						ps.close();
					}

					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/html");
					response.setCharacterEncoding("UTF-8");
					final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
					out.write(
						AdminTasks.pageHead("&nbsp;", "<a href="+MessageTypesView.class.getSimpleName()+_prefixedSessionId+">"+bundle.getString("messagetypeedit1_toexisting")+"</a>", bundle.getString("messagetypeedit1_edit"))+
						"<form method=POST action="+MessageTypeEdit2.class.getSimpleName()+_prefixedSessionId+"><input type=hidden name=id value="+id+">"+
						"<table cellspacing=8 cellpadding=0 border=0 width=100%>"
					);
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("messagetypeedit1_typename"), "<input name=typename type=text value=\""+AdminTasks.escapeHtml(typename)+"\">", true));

					final LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
					// Only these two templates are offered. Their keys are the values stored in
					// templatename and matched against it for the preselection.
					lhm.put(IntChatConstants.MessageTemplates.IC_MESSAGES, bundle.getString("messagetypeedit1_ic_messages"));
					lhm.put(IntChatConstants.MessageTemplates.IC_FILES, bundle.getString("messagetypeedit1_ic_files"));
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("messagetypeedit1_template"), "<select name=templatename>"+HTMLMisc.generateOptions(lhm, templatename)+"</select>", true));
					// The map is reused for the permission options.
					lhm.clear();

					// One option per PermissionType in declaration order. The label key is the
					// prefix plus the lower-case name, for example IC_WRITE becomes
					// messagetypeedit1_ic_write.
					final IntChatConstants.PermissionType[] permissions = IntChatConstants.PermissionType.values();
					for(int i=0; i<permissions.length; i++)
						lhm.put(permissions[i].name(), bundle.getString("messagetypeedit1_"+permissions[i].name().toLowerCase()));
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("messagetypeedit1_defaultpermission"), "<select name=defaultpermission>"+HTMLMisc.generateOptions(lhm, defaultpermission)+"</select>", true));

					// Per-user selects offer the default (no row in ic_permissions) first.
					final LinkedHashMap<String, String> userOptions = new LinkedHashMap<String, String>();
					// The empty key is put first, so the per-user selects open with the default
					// option.
					userOptions.put("", bundle.getString("messagetypeedit1_default"));
					userOptions.putAll(lhm);
					// lhm can be cleared because its entries were already copied into userOptions.
					lhm.clear();

					out.write("<tr><td colspan=2 align=center><h2 align=center>"+bundle.getString("messagetypeedit1_permissions")+"</h2></td></tr>");
					// The LEFT OUTER JOIN gives one row per user, even without a permission. The
					// tid condition is in the ON clause, so only this type's permission fills the
					// column. For id -1 it is bound to -1.
					ps = conn.prepareStatement("SELECT ic_users.id, ic_users.username, ic_permissions.permission FROM ic_users LEFT OUTER JOIN ic_permissions ON ic_permissions.uid=ic_users.id AND ic_permissions.tid=? ORDER BY ic_users.username");
					try {
						ps.setInt(1, id);
						final ResultSet rs = ps.executeQuery();
						// Each select is named user plus the user's id. A null permission is
						// passed through getNotNullString before it is matched against the option
						// keys.
						while(rs.next())
							out.write(HTMLMisc.addTwoColumnTableRow(AdminTasks.escapeHtml(rs.getString("username")), "<select name=user"+rs.getInt("id")+">"+HTMLMisc.generateOptions(userOptions, HTMLMisc.getNotNullString(rs.getString("permission")))+"</select>", true));
					} finally {
						ps.close();
					}

					out.writeFinalizing(
						"<tr><td colspan=2><input type=submit value=\""+bundle.getString("messagetypeedit1_submit")+"\"></td></tr>"+
						"</table></form></body></html>"
					);
				}
			} catch(RetryRequest rr) {
				throw rr;
			} catch(NumberFormatException nfe) {
				// A non-numeric or missing id ends here as 400.
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					// The connection is released on every path once assigned, including the 403
					// and 404 returns. Release errors are ignored.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

}
