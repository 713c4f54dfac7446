/*
 * Serves a form for editing or creating an LDAP source. After authentication, a pooled JDBC
 * connection and a module-access check, it loads the LdapSource named by the id parameter and
 * writes an HTML form prefilled from it, which posts to LDAPEdit2. Parse errors give 400, and
 * other failures give 500. The connection is returned to the pool in the finally block whenever
 * one was obtained.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.ldap.LdapSource;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Erstellt ein Formular für bearbeiten und anlegen einer LDAP-Verbindung.
 */
public class LDAPEdit1 extends _Auth
{
	public LDAPEdit1(IntChatSessionManager iccsm) throws IllegalArgumentException
	{
		super(iccsm);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Authentication is checked before anything else; on false the method returns without
		// writing anything here.
		if(!doAuth(request, response)) return;
		Connection conn = null;

		try
		{
			// Get Session, User id, Session Id and locale
			IntChatSession _session = icsm.getIntChatSession(request);
			int UID = _session.getUID();
			Locale LOCALE = _session.getLocale();
			String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();

			// Establish JDBC connection
			conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
			// A null connection ends the request; the status passed to getJDBCConnection here is
			// 302, where JournalView passes 503.
			if(conn == null) return;
			
			// Check if the user has this function
			boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
			// This form requires the flag at index 0 of the module access array; without it only a
			// 403 status is set.
			if(!moduleAccess[0])
			{
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			
			// Get the id and open the LDAP source
			int id = Integer.parseInt(request.getParameter("id"));
			// A missing or non-numeric id makes the parse above throw NumberFormatException, which
			// is answered with 400.
			LdapSource ls = new LdapSource(conn, id);
			// Read as (!valid && id > -1) || id < -1: id -1 always passes and the form shows
			// whatever ls holds, an id of 0 or more needs a valid source, and anything below -1 is
			// refused. Examples: id=7 with no valid source gives 404, id=-2 gives 404, and id=-1
			// gives the form.
			if(!ls.isValidLdapSource() && id > -1 || id < -1)
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// Set content type etc.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			
			// Get locale resource
			ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

			// Create form
			IntChatServletWriter writer = new IntChatServletWriter(request, response, "UTF-8");
			// The form posts to LDAPEdit2 and carries the id, including -1, in a hidden field
			// named by LdapSource.ID; the header links to the list in LDAPView.
			writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" +
						 "<html>" +
						 "<head>" +
						 "<title>Internal Chat</title>" +
						 "</head>" +
						 "<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">" +
						 "<table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC>" +
						 "<tr><td width=50%><small>&nbsp;</small></td><td width=50% align=right><small>" +
						 "<a href=" + LDAPView.class.getSimpleName() + _prefixedSessionId + ">" + bundle.getString("ldapedit1_toexisting") + "</a></small></td></tr>" +
						 "</table>" +
						 "<h1 align=center>" + bundle.getString("ldapedit1_edit") + "</h1>" +
						 "<p><small>" + bundle.getString("ldapedit1_warning") + "<br><br></small></p>" +
						 "<form method=POST action=" + LDAPEdit2.class.getSimpleName() + _prefixedSessionId + "><input type=hidden name=" + LdapSource.ID + " value=" + id + ">" +
						 "<table cellspacing=8 cellpadding=0 border=0 width=100%>");
			// Each stored value is escaped before going into a double-quoted value attribute, so
			// quotes or angle brackets in it cannot end the attribute.
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_domain"), "<input name=ldapdomain type=text value=\"" + escapeHtml(ls.getLdapDomain()) + "\">", true));
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_url"), "<input name=ldapurl type=text value=\"" + escapeHtml(ls.getLdapUrl()) + "\">", true));
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_principalformat"), "<input name=ldapprincipalformat type=text value=\"" + escapeHtml(ls.getLdapPrincipalFormat()) + "\">", true));
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_cnattribute"), "<input name=ldapcnattribute type=text value=\"" + escapeHtml(ls.getLdapCommonNameAttribute()) + "\">", true));
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_loginattribute"), "<input name=ldaploginattribute type=text value=\"" + escapeHtml(ls.getLdapLoginAttribute()) + "\">", true));
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_mappingattribute"), "<input name=ldapmappingattribute type=text value=\"" + escapeHtml(ls.getLdapMappingAttribute()) + "\">", true));
			
			// LinkedHashMap keeps insertion order, so the true option is listed before false; the
			// preselected one follows isBinaryMappingAttribute.
			LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
			lhm.put("true", bundle.getString("ldapedit1_true"));
			lhm.put("false", bundle.getString("ldapedit1_false"));
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_isbinaryattribute"), "<select name=ldapisbinaryattribute>" + HTMLMisc.generateOptions(lhm, ls.isBinaryMappingAttribute() ? "true" : "false") + "</select>", true));
			lhm.clear();
			
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_searchbase"), "<input name=ldapsearchbase type=text value=\"" + escapeHtml(ls.getLdapSearchBase()) + "\">", true));
			writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("ldapedit1_filter"), "<input name=ldapfilter type=text value=\"" + escapeHtml(ls.getLdapFilter()) + "\">", true));
			
			// Last write of the page, closing the form, table, body and html through
			// writeFinalizing.
			writer.writeFinalizing("<tr><td colspan=2><input type=submit value=\"" + bundle.getString("ldapedit1_submit") + "\"></td></tr></table></form><small>" + bundle.getString("ldapedit1_legend") + "</small>" + "</body></html>");
		}
		catch(RetryRequest rr)
		{
			// Cancel servlet response, throw exception again for jetty...
			throw rr;
		}
		catch(NumberFormatException nfe)
		{
			// Raised by a missing or non-numeric id parameter and answered with 400.
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
		}
		catch(Exception e)
		{
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		finally
		{
			// Release JDBC connection
			try
			{
				// Released in finally so the pooled connection goes back whether the form was
				// written, refused or failed; errors during release are ignored.
				if(conn != null)
					icsm.getDatabaseConnectionPool().releaseConnection(conn);
			}
			catch(Exception e) 
			{
			}
		}
	}
	
	/**
	 * The same five-character HTML escaping as in JournalView, applied to every prefilled value;
	 * null is returned unchanged.
	 */
	private static String escapeHtml(String s)
	{
		if(s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
