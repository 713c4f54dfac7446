package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatSequence;
import velsavo.intchat.server.ldap.DomainNotations;
import velsavo.intchat.server.ldap.LdapSource;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;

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
 * Stores the form of LDAPEdit1: creates or updates an LDAP source and redirects to LDAPView.
 */
public class LDAPEdit2 extends _Auth
{
	/**
	 * This is static and is replaced by every construction, so all instances share the last
	 * sequence made.
	 */
	private static IntChatSequence ic_ldap_id_seq;

	public LDAPEdit2(IntChatSessionManager iccsm) throws IllegalArgumentException
	{
		super(iccsm);

		// Initialize sequence for LDAP source ID's
		ic_ldap_id_seq = new IntChatSequence(icsm.getDatabaseConnectionPool(), "ic_ldap");
	}

	/**
	 * Takes the LdapSource column names as parameters, ldapisbinaryattribute as true/false, and
	 * id (-1 = new source). A domain DomainNotations rejects gives the error page.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if(!doAuth(request, response)) return;
		Connection conn = null;

		try
		{
			// Get Session, User id, Session Id and locale
			IntChatSession _session = icsm.getIntChatSession(request);
			int UID = _session.getUID();
			Locale LOCALE = _session.getLocale();
			String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();

			// The id is parsed before a connection is taken. A missing or non-numeric id gives
			// 400.
			int id = Integer.parseInt(request.getParameter("id"));

			// Establish JDBC connection
			conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			if(conn == null) return;

			// The LDAP pages use module slot 0.
			if(!Tools.getModuleAccess(conn, UID)[0])
			{
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// Same id rule as LDAPEdit1: -1 is new, other ids must name an existing source
			if(!new LdapSource(conn, id).isValidLdapSource() && id > -1 || id < -1)
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// The domain is stored as DomainNotations normalizes it (lower case, no blanks), so
			// the lookup by domain at sign-in finds it
			String domain = request.getParameter(LdapSource.DOMAIN);
			try
			{
				// An empty domain goes to the same catch as one DomainNotations rejects, so both
				// end on the error page.
				if(domain == null || domain.trim().length() == 0)
					throw new Exception("Wrong domain format");
				domain = new DomainNotations(domain).getInputDomain();
			}
			catch(Exception e)
			{
				// The bundle is loaded only on this error path.
				ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);
				AdminTasks.writeErrorPage(request, response, bundle.getString("ldapedit2_erroroccured"), bundle.getString("ldapedit2_wrongdomain"),
					LDAPEdit1.class.getSimpleName() + _prefixedSessionId + "?id=" + id, bundle.getString("ldapedit2_back"));
				return;
			}

			PreparedStatement ps;
			if(id == -1)
			{
				ps = conn.prepareStatement("INSERT INTO ic_ldap (ldapdomain, ldapurl, ldapprincipalformat, ldapcnattribute, ldaploginattribute, ldapmappingattribute, ldapisbinaryattribute, ldapsearchbase, ldapfilter, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				// The insert and the update both keep id as parameter 10, so the shared setters
				// below fit both statements.
				id = (int)ic_ldap_id_seq.nextval();
			}
			else
			{
				ps = conn.prepareStatement("UPDATE ic_ldap SET ldapdomain=?, ldapurl=?, ldapprincipalformat=?, ldapcnattribute=?, ldaploginattribute=?, ldapmappingattribute=?, ldapisbinaryattribute=?, ldapsearchbase=?, ldapfilter=? WHERE id=?");
			}
			try
			{
				ps.setString(1, domain);
				ps.setString(2, request.getParameter(LdapSource.LDAP_URL));
				ps.setString(3, request.getParameter(LdapSource.PRINCIPAL_FORMAT));
				ps.setString(4, request.getParameter(LdapSource.CN_ATTRIBUTE));
				ps.setString(5, request.getParameter(LdapSource.LOGIN_ATTRIBUTE));
				ps.setString(6, request.getParameter(LdapSource.MAPPING_ATTRIBUTE));
				// Only "true" in any case counts as true. A missing parameter stores false.
				ps.setBoolean(7, Boolean.parseBoolean(request.getParameter(LdapSource.IS_BINARY_ATTRIBUTE)));
				ps.setString(8, request.getParameter(LdapSource.SEARCH_BASE));
				ps.setString(9, request.getParameter(LdapSource.FILTER));
				ps.setInt(10, id);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}

			// Redirect after POST
			response.sendRedirect(LDAPView.class.getSimpleName() + _prefixedSessionId);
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
				// This runs on every return after the connection is taken, the 403 and 404
				// included.
				if(conn != null)
					icsm.getDatabaseConnectionPool().releaseConnection(conn);
			}
			catch(Exception e)
			{
			}
		}
	}
}
