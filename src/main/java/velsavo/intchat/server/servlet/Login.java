package velsavo.intchat.server.servlet;

import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.security.IntChatPrincipal;
import velsavo.intchat.server.security.IntChatUserRealm;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.RetryRequest;

/**
 * Sign-in with login and password (form fields IntChatConstants.AuthFields). Answers the HTTP
 * session id as text, 401 for an unknown login or a wrong password, 403 for a user not valid.
 */
public class Login extends HttpServlet {

	private final IntChatSessionManager icsm;
	private final IntChatUserRealm realm;

	public Login(final IntChatSessionManager iccsm, final IntChatUserRealm realm) {
		this.icsm = iccsm;
		this.realm = realm;
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		try {
			final String login = request.getParameter(IntChatConstants.AuthFields.LOGIN);
			final String password = request.getParameter(IntChatConstants.AuthFields.PASSWORD);
			// A missing login or password gives -1 without asking the realm, so it gets the same
			// 401 as a wrong password.
			final int uid = login != null && password != null ? realm.authenticate(login, password) : -1;
			if(uid == -1) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			} else {
				// The principal is built with the client's request locale.
				signIn(icsm, realm.getPrincipal(uid, request.getLocale()), request, response);
			}
		} catch(RetryRequest rr) {
			// Rethrown so Jetty can suspend the request and run it again.
			throw rr;
		} catch(Exception e) {
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	/**
	 * Stores the client's host data, creates the IntChat session and answers its HTTP session id;
	 * 403 when the user is not valid (no principal).
	 */
	static void signIn(final IntChatSessionManager icsm, final IntChatPrincipal principal, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// getPrincipal gave null for this uid.
		if(principal == null) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// A blocking connection, as the realm's: a sign-in is never suspended and run again halfway
		Connection conn = icsm.getDatabaseConnectionPool().getBlockingConnection();
		try {
			// The host fields are stored as the client sends them. Only ipext comes from the
			// connection itself.
			PreparedStatement ps = conn.prepareStatement("UPDATE ic_users SET ipint=?, ipext=?, hostname=?, dnsname=?, clientversion=? WHERE id=?");
			ps.setString(1, request.getParameter(IntChatConstants.AuthFields.IC_HOSTADDRESS));
			ps.setString(2, request.getRemoteAddr());
			ps.setString(3, request.getParameter(IntChatConstants.AuthFields.IC_HOSTNAME));
			ps.setString(4, request.getParameter(IntChatConstants.AuthFields.IC_DNSNAME));
			ps.setString(5, request.getParameter(IntChatConstants.AuthFields.IC_CLIENTVERSION));
			ps.setInt(6, principal.getUID());
			ps.executeUpdate();
			ps.close();
		} finally {
			// The connection goes back to the pool even when the update throws.
			icsm.getDatabaseConnectionPool().releaseConnection(conn);
		}
		// There is no security handler: the principal goes on the request for the session manager
		Request.getRequest(request).setUserPrincipal(principal);
		// Must follow setUserPrincipal, because the session manager reads the principal from the
		// request.
		icsm.createIntChatSession(request);
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/plain");
		// This relies on createIntChatSession having made the HTTP session. Otherwise
		// getSession(false) is null.
		response.getWriter().print(request.getSession(false).getId());
	}

}
