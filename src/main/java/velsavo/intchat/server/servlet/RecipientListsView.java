/*
 * Renders an HTML page of the recipient lists the caller may edit, each with edit and delete
 * links, plus a link for creating a new list. After authentication it reads the user ID, locale
 * and session ID, borrows a pooled connection and checks module access. It then writes the page in
 * three parts: a header, one table row per list and a finalizing footer. escapeHtml guards list
 * names inserted into the markup.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;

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
 * Recipient lists overview with links to create, edit and delete lists.
 */
public class RecipientListsView extends _Auth {
	
	// ***************************************************************************
	// STRUCTORS
	
	public RecipientListsView(final IntChatSessionManager iccsm) throws IllegalArgumentException {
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
				// Appended to every link target so the session travels in the URL.
				// getSession(false) never creates a session, so an HTTP session must already
				// exist.
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				if(conn!=null) {
					// Get module access
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					// Load localized strings
					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);
	
					// Make response
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/html");
					response.setCharacterEncoding("UTF-8");
					final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
					// The new-list link passes id=-1 to RecipientListEdit1, whereas the links for
					// existing lists pass their real id.
					out.write(
						"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"+
						"<html>"+
						"<head>"+
							"<title>Internal Chat</title>"+
						"</head>"+
						"<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">"+
							"<table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC><tr><td width=100%><small><a href="+RecipientListEdit1.class.getSimpleName()+_prefixedSessionId+"?id=-1>"+bundle.getString("recipientlistsview_newlist")+"</a></td><td width=50% align=right><small>&nbsp;</small></td></tr></table>"+
							"<h1 align=center>"+bundle.getString("recipientlistsview_editexisting")+"</h1>"+
							"<table cellspacing=4 cellpadding=0 border=0 width=100%>"
					);

					// Shared lists first if visible, then private ones
					final ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT id, listname, isshared FROM ic_recipientlists WHERE uid="+UID+(moduleAccess[2] ? " OR isshared=TRUE" : "")+" ORDER BY isshared DESC, listname");
					// Shared lists are included only when moduleAccess[2] is true. Rows arrive
					// shared first, so this flag, starting false, flips at most twice. For
					// example, rows shared, shared, private get a shared heading before row one
					// and a private heading before row three. With no shared rows the flag never
					// changes, so the private rows get no heading.
					boolean sharedSection = false;
					while(rs.next())
					{
						final boolean isShared = rs.getBoolean("isshared");
						if(isShared!=sharedSection){
							out.write("<tr><td colspan=3><h2>"+(isShared ? bundle.getString("recipientlistsview_shared") : bundle.getString("recipientlistsview_private"))+"</h2></td></tr>");
							sharedSection = !sharedSection;
						}
						final int id = rs.getInt("id");
						// Only the list name is escaped; the id and the localized strings go into
						// the markup as they are.
						out.write("<tr><td width=70%><b>&nbsp;&nbsp;&nbsp;&nbsp;"+escapeHtml(rs.getString("listname"))+"</b></td><td width=15%><a href="+RecipientListEdit1.class.getSimpleName()+_prefixedSessionId+"?id="+id+">"+bundle.getString("recipientlistsview_edit")+"</a></td><td width=15%><a href="+DeleteConfirmation.class.getSimpleName()+_prefixedSessionId+"?type=ic_recipientlists&id="+id+">"+bundle.getString("recipientlistsview_delete")+"</a></td></tr>");
					}
					rs.getStatement().close();
					
					out.writeFinalizing(
								"</table>"+
						"</body>"+
						"</html>"
					);
				}
			} catch(RetryRequest rr) {
				throw rr;
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					// Only a connection that was actually borrowed is returned, and release errors
					// are ignored.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

	/** Escapes HTML special characters; null stays null. */
	private static String escapeHtml(final String s) {
		if(s==null) return null;
		// & is replaced first, because doing it later would turn the &lt;, &gt; and &quot;
		// produced by the other replacements into &amp;lt; and so on. Example: Tom & "Jo" <x>
		// becomes Tom &amp; &quot;Jo&quot; &lt;x&gt;. Single quotes are left unchanged.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
