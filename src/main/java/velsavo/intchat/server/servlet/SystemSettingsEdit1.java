/*
 * Shows an HTML form for editing every runtime parameter, and the form posts to
 * SystemSettingsEdit2. After authentication it borrows a pooled connection only to read the
 * caller's module access. Without the first access flag the reply is a bare 403. Otherwise the
 * page is written with a header, one text field per parameter and a submit button. The connection
 * is returned to the pool whatever happens.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.RuntimeParameters;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Edit system settings (step 1: form).
 */
public class SystemSettingsEdit1 extends _Auth {

	// ***************************************************************************
	// STRUCTORS

	public SystemSettingsEdit1(final IntChatSessionManager icsm) throws IllegalArgumentException {
		super(icsm);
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
				// Appended to the form action and to the admin link so the session stays in the
				// URL.
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				if(conn!=null) {
					// Check if admin
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					// A forbidden request gets only the status code, with no body written here.
					if(!moduleAccess[0]) response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					else {
						// Load localized strings
						final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);
		
						// Make response
						response.setStatus(HttpServletResponse.SC_OK);
						response.setContentType("text/html");
						response.setCharacterEncoding("UTF-8");
						final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
						out.write(
							"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"+
							"<html>"+
							"<head>"+
								"<title>Internal Chat</title>"+
							"</head>"+
							"<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">"+
								"<table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC><tr><td width=50%><small>&nbsp;</small></td><td width=50% align=right><small><a href="+AdminTasks.class.getSimpleName()+_prefixedSessionId+">"+bundle.getString("systemsettingsedit1_toadmin")+"</a></small></td></tr></table>"+
								"<h1 align=center>"+bundle.getString("systemsettingsedit1_editsettings")+"</h1>"+
								"<form method=POST action="+SystemSettingsEdit2.class.getSimpleName()+_prefixedSessionId+">"+
								"<table cellspacing=8 cellpadding=0 border=0 width=100%>"
						);
			
						// Print all settings
						final RuntimeParameters.ParameterNames[] params = RuntimeParameters.ParameterNames.values();
						// Writes one row per ParameterNames constant in enum order. The input name
						// equals the row label, both being the constant's toString, and the
						// current string value is prefilled inside double quotes.
						for(int i=0; i<params.length; i++)
							out.write(HTMLMisc.addTwoColumnTableRow(params[i].toString()+":", "<input name="+params[i].toString()+" type=text value=\""+RuntimeParameters.getStringValue(params[i])+"\">", true));
	
						// The submit button, the closing tags and the end of output go out in one
						// final write.
						out.writeFinalizing(
								"<tr><td colspan=2><input type=submit value=\""+bundle.getString("systemsettingsedit1_submit")+"\"></td></tr>"+
								"</table>"+
								"</form>"+
							"</body>"+
							"</html>"
						);
					}
				}
			} catch(RetryRequest rr) {
				// Rethrown so that Jetty's retry signal escapes the generic catches below instead
				// of becoming an error page.
				throw rr;
			} catch(NumberFormatException nfe) {
				// A NumberFormatException from any step in the try is answered with 400 rather
				// than 500. This catch has to stay ahead of the Exception catch.
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
			} catch (final Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					// Release errors are ignored so they cannot overwrite the response.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch (final Exception e) {;}
			}
		}
	}

}
