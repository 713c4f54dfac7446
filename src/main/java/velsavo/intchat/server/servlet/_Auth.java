package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseConnectionPool;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class of the servlets that serve signed in users only.
 */
public abstract class _Auth extends HttpServlet {
	
	/**
	 * Set once by the constructor and never null.
	 */
	protected IntChatSessionManager icsm;
	
	// ***************************************************************************
	// STRUCTORS
	
	public _Auth(final IntChatSessionManager icsm) throws IllegalArgumentException {
		if(icsm == null) throw new IllegalArgumentException("session manager can not be null");
		this.icsm = icsm;
	}
	
	// ***************************************************************************
	// METHODS
	
	/**
	 * Checks that the request belongs to an HTTP session holding an IntChat session. It writes
	 * nothing on success, so a request that Jetty dispatches again passes the same way; a session
	 * that was disconnected still passes, so its client can fetch the messages left for it.
	 *
	 * @return <code>true</code> if the request may be served; otherwise 403 has been answered
	 */
	protected boolean doAuth(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		if(icsm.getIntChatSession(request) != null) return true;
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		return false;
	}
	
	/**
	 * Gets a database connection, suspending the request (org.mortbay.jetty.RetryRequest, which
	 * passes through) while the pool is exhausted, for at most the session manager's wait time.
	 * When no connection is got the request is answered with <code>status</code>: 302 sends the
	 * client to the same URI and query again, any other status is set as it is.
	 *
	 * @param status 302 for GET requests, which may be repeated, 503 for POST requests
	 * @return The connection, or <code>null</code> if the request has been answered
	 */
	protected Connection getJDBCConnection(final IntChatDatabaseConnectionPool pool, final HttpServletRequest request, final HttpServletResponse response, final int status) throws Exception {
		Connection conn = null;
		try {
			// 1000L makes the product a long, so a large wait time cannot overflow int; 30 gives
			// 30000 ms.
			conn = pool.getContinuationConnection(request, icsm.getWaitTime() * 1000L);
		} catch(SQLException e) {
			// A failed attempt is only logged and then treated like an exhausted pool;
			// RetryRequest is not caught here.
			System.err.println(IntChatConstants.getCurrentTimeString() + "error getting database connection");
			e.printStackTrace(System.err);
		}
		if(conn == null) {
			if(status == HttpServletResponse.SC_FOUND) {
				final String query = request.getQueryString();
				// The query is appended only when present, so the retry repeats exactly the same
				// request.
				response.sendRedirect(request.getRequestURI() + (query != null ? "?" + query : ""));
			} else {
				response.setStatus(status);
			}
		}
		return conn;
	}

}
