package velsavo.intchat.server.servlet;

import velsavo.intchat.server.session.IntChatSessionManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sign-out: ends the HTTP session; the session manager's listener then writes the journal and
 * tells the others the user went offline.
 */
public class Logout extends _Auth {

	public Logout(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		super(iccsm);
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// When doAuth returns false, nothing more is written here.
		if(doAuth(request, response)) {
			// Not disconnected first: the manager drops state changes of disconnected sessions
			request.getSession(false).invalidate();
			// Success is an empty 200.
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}

}
