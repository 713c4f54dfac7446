package velsavo.intchat.server.servlet;

import velsavo.intchat.server.ldap.LdapSource;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Links directory entries chosen on LDAPImport2 to existing users through ic_auth_external, and
 * redirects to GroupsUsersView.
 */
public class LDAPImport32 extends _Auth
{
	public LDAPImport32(IntChatSessionManager iccsm) throws IllegalArgumentException
	{
		super(iccsm);
	}

	/**
	 * Takes id (the LDAP source) and for each entry i: uid<i> (the user to link, empty for none)
	 * and mapping<i>. A user has one external mapping, so an earlier one of the user is replaced.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// When doAuth returns false, nothing more is written here.
		if(!doAuth(request, response)) return;
		Connection conn = null;

		try
		{
			// Get Session, User id and Session Id
			IntChatSession _session = icsm.getIntChatSession(request);
			int UID = _session.getUID();
			String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();

			// A missing or non-numeric id is answered 400 before any connection is taken.
			int id = Integer.parseInt(request.getParameter("id"));

			// Establish JDBC connection
			conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			if(conn == null) return;

			if(!Tools.getModuleAccess(conn, UID)[0])
			{
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			if(!new LdapSource(conn, id).isValidLdapSource())
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			PreparedStatement unlink = conn.prepareStatement("DELETE FROM ic_auth_external WHERE uid=?");
			PreparedStatement link = conn.prepareStatement("INSERT INTO ic_auth_external (uid, lid, ldapmapping) VALUES (?, ?, ?)");
			try
			{
				Enumeration<String> e = request.getParameterNames();
				while(e.hasMoreElements())
				{
					String key = e.nextElement();
					String value = request.getParameter(key);
					// Only uid fields count. A blank value is the "no user" option from
					// LDAPImport2.
					if(!key.startsWith("uid") || value.trim().length() == 0) continue;

					// A non-numeric uid throws NumberFormatException and is answered 400, which
					// ends the loop.
					int uid = Integer.parseInt(value.trim());
					// The suffix joins the fields: uid3 goes with mapping3.
					String mapping = request.getParameter("mapping" + key.substring("uid".length()));
					if(mapping == null) continue;

					// Deleting first leaves the user with exactly this one mapping. If two entries
					// name the same user, the one handled last stays.
					unlink.setInt(1, uid);
					unlink.executeUpdate();

					link.setInt(1, uid);
					link.setInt(2, id);
					link.setString(3, mapping);
					link.executeUpdate();
				}
			}
			finally
			{
				// Both statements are closed even when a statement throws.
				unlink.close();
				link.close();
			}

			// Redirect after POST
			response.sendRedirect(GroupsUsersView.class.getSimpleName() + _prefixedSessionId);
		}
		catch(RetryRequest rr)
		{
			// Cancel servlet response, throw exception again for jetty...
			throw rr;
		}
		catch(NumberFormatException nfe)
		{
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
				if(conn != null)
					icsm.getDatabaseConnectionPool().releaseConnection(conn);
			}
			catch(Exception e)
			{
			}
		}
	}
}
