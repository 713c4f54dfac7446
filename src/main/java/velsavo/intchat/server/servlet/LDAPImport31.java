package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatSequence;
import velsavo.intchat.server.ldap.LdapSource;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatUser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Creates a user for each directory entry chosen on LDAPImport2, in the chosen group, mapped to
 * the entry through ic_auth_external, and redirects to GroupsUsersView.
 */
public class LDAPImport31 extends _Auth
{
	/**
	 * Supplies the ids of the users created here.
	 */
	private IntChatSequence ic_users_id_seq;

	public LDAPImport31(IntChatSessionManager iccsm, IntChatSequence ic_users_id_seq) throws IllegalArgumentException
	{
		super(iccsm);
		this.ic_users_id_seq = ic_users_id_seq;
	}

	/**
	 * Takes id (the LDAP source), gid (the group) and for each chosen entry i: entry<i>=true,
	 * cn<i> (the user name) and mapping<i>.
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

			// Both id and gid are required. Missing or non-numeric values are answered 400 before
			// any connection is taken.
			int id = Integer.parseInt(request.getParameter("id"));
			int gid = Integer.parseInt(request.getParameter("gid"));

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

			PreparedStatement user = conn.prepareStatement("INSERT INTO ic_users (id, username, isvalid, gid, timezone) VALUES (?, ?, ?, ?, ?)");
			PreparedStatement auth = conn.prepareStatement("INSERT INTO ic_auth_external (uid, lid, ldapmapping) VALUES (?, ?, ?)");
			try
			{
				Enumeration<String> e = request.getParameterNames();
				while(e.hasMoreElements())
				{
					String key = e.nextElement();
					// Only entry fields with the value true (any case) count. Every other
					// parameter is passed over.
					if(!key.startsWith("entry") || !"true".equalsIgnoreCase(request.getParameter(key))) continue;

					// The suffix joins the fields of one entry: entry7 goes with cn7 and mapping7.
					String i = key.substring("entry".length());
					String cn = request.getParameter("cn" + i);
					String mapping = request.getParameter("mapping" + i);
					// An entry without its cn or mapping is skipped before a sequence value is
					// drawn.
					if(cn == null || mapping == null) continue;

					// One id per created user. The sequence value is narrowed to int.
					int uid = (int)ic_users_id_seq.nextval();
					user.setInt(1, uid);
					user.setString(2, cn);
					user.setBoolean(3, true);
					user.setInt(4, gid);
					// New users get the server's default time zone.
					user.setString(5, TimeZone.getDefault().getID());
					user.executeUpdate();

					auth.setInt(1, uid);
					auth.setInt(2, id);
					auth.setString(3, mapping);
					auth.executeUpdate();

					// Puts the user into the tree, so he can sign in at once
					icsm.onUserUpdated(new IntChatUser(uid, cn, true, gid, IntChatConstants.UserStates.USER_OFFLINE));
				}
			}
			finally
			{
				// Both statements are closed even when an insert throws.
				user.close();
				auth.close();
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
