package velsavo.intchat.server.servlet;

import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * The administrator's landing page: links to the administration pages and to the pages of the
 * other modules the caller has. Also holds the page frame shared by the administration pages.
 */
public class AdminTasks extends _Auth {

	// ***************************************************************************
	// STRUCTORS

	public AdminTasks(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		super(iccsm);
	}

	// ***************************************************************************
	// METHODS

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// doAuth returning false means the request has already been answered, so nothing is
		// written here.
		if(doAuth(request, response)) {
			Connection conn = null;
			try {
				// Get session parameters
				final IntChatSession _session = icsm.getIntChatSession(request);
				final int UID = _session.getUID();
				final Locale LOCALE = _session.getLocale();
				// Every link on the page is the target's simple class name followed by this prefix
				// and session id, so the session travels in the URL.
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				// A null connection ends the request without a page, and the finally block has
				// nothing to release.
				if(conn!=null) {
					// Slots 0 to 3 are read below, so the array must hold at least four entries.
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					// Every target of this page needs slot 0, so the page itself does too.
					if(!moduleAccess[0]) response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					else {
						final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

						response.setStatus(HttpServletResponse.SC_OK);
						response.setContentType("text/html");
						response.setCharacterEncoding("UTF-8");
						final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
						// The table opened here stays open until writeFinalizing closes it
						// together with body and html.
						out.write(pageHead("&nbsp;", "&nbsp;", bundle.getString("admintasks_administration"))+"<table cellspacing=8 cellpadding=0 border=0 width=100%>");
						out.write(taskRow(GroupsUsersView.class.getSimpleName()+_prefixedSessionId, bundle.getString("admintasks_groupsusers")));
						out.write(taskRow(MessageTypesView.class.getSimpleName()+_prefixedSessionId, bundle.getString("admintasks_messagetypes")));
						out.write(taskRow(LDAPView.class.getSimpleName()+_prefixedSessionId, bundle.getString("admintasks_ldap")));
						out.write(taskRow(SystemSettingsEdit1.class.getSimpleName()+_prefixedSessionId, bundle.getString("admintasks_systemsettings")));
						// The pages of the other modules, each only for a caller who has that module.
						if(moduleAccess[1]) out.write(taskRow(DirectoryView.class.getSimpleName()+_prefixedSessionId, bundle.getString("admintasks_directory")));
						if(moduleAccess[2]) out.write(taskRow(RecipientListsView.class.getSimpleName()+_prefixedSessionId, bundle.getString("admintasks_recipientlists")));
						if(moduleAccess[3]) out.write(taskRow(JournalEdit.class.getSimpleName()+_prefixedSessionId, bundle.getString("admintasks_journal")));
						// This is the last write of the page.
						out.writeFinalizing("</table></body></html>");
					}
				}
			} catch(RetryRequest rr) {
				// RetryRequest is Jetty's signal to suspend and retry the request. It must reach
				// the container, because the generic catch would turn it into a 500 error page.
				throw rr;
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					// The connection is released on every path, errors included. A failing release
					// is swallowed so it cannot replace the answer already given.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

	private static String taskRow(final String url, final String text) {
		// The url goes into an unquoted href, so it must hold no space or '>'. The text is
		// inserted as HTML.
		return "<tr><td><b>&nbsp;&nbsp;&nbsp;&nbsp;<a href="+url+">"+text+"</a></b></td></tr>";
	}

	/**
	 * The start of an administration page up to its title: the grey bar with the given left and
	 * right cell contents, then the centred heading.
	 */
	static String pageHead(final String left, final String right, final String title) {
		// The arguments are inserted as HTML unchanged, so callers escape any stored or user text.
		// The result leaves body and html open for the caller to close.
		return
			"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"+
			"<html><head><title>Internal Chat</title></head>"+
			"<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">"+
			"<table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC><tr><td width=50%><small>"+left+"</small></td><td width=50% align=right><small>"+right+"</small></td></tr></table>"+
			"<h1 align=center>"+title+"</h1>";
	}

	/**
	 * Answers with the error page (status 200) of GroupEdit2, UserAdmin2, MessageTypeEdit2, LDAPEdit2,
	 * LDAPImport2 and SystemSettingsEdit2: heading, message and a link back.
	 */
	static void writeErrorPage(final HttpServletRequest request, final HttpServletResponse response, final String head, final String message, final String url, final String urlText) throws IOException {
		// These values are placed into the page unescaped, so callers pass text that is already
		// HTML.
		final HashMap<String, String> replacements = new HashMap<String, String>();
		replacements.put("_HEAD_", head);
		replacements.put("_MESSAGE_", message);
		replacements.put("_URL_", url);
		replacements.put("_URLTEXT_", urlText);

		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");

		new IntChatServletWriter(request, response, "UTF-8").writeFinalizing(
			"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">"+
			HTMLMisc.loadReplacements(
				"<table cellspacing=0 cellpadding=0 border=0 width=100% height=100%><tr><td align=center valign=center width=100% height=100%><h1 align=center>_HEAD_</h1><p align=center>_MESSAGE_</p><p><a href=_URL_>_URLTEXT_</a></p></td></tr></table>",
				replacements)+
			"</body></html>");
	}

	/** Escapes the HTML special characters; null gives an empty string. */
	static String escapeHtml(final String s) {
		if(s==null) return "";
		// The '&' is replaced first so the entities made by the later replaces are not escaped
		// again: "<" gives "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
