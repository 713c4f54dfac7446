package velsavo.intchat.server.servlet;

import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.security.DomainControllerStandIn;
import velsavo.intchat.server.security.IntChatUserRealm;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.Base64;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.RetryRequest;

/**
 * Windows sign-on: the NTLM handshake over HTTP (Type 1, Type 2 challenge, Type 3 answer), the
 * answer checked by the domain controller, the Type 3 user and domain resolved to the IntChat user
 * through the domain's LDAP source; then as Login (the host data come as request parameters).
 */
public class NTLMLogin extends HttpServlet {

	private static final String NTLM = "NTLM";

	private final IntChatSessionManager icsm;
	private final IntChatUserRealm realm;

	// The challenge given on each HTTP connection, as NTLM authenticates a connection
	private final Map<HttpConnection, byte[]> challenges = Collections.synchronizedMap(new WeakHashMap<HttpConnection, byte[]>());

	public NTLMLogin(final IntChatSessionManager iccsm, final IntChatUserRealm realm) {
		this.icsm = iccsm;
		this.realm = realm;
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		try {
			final String authorization = request.getHeader("Authorization");
			// Only an "NTLM <base64>" header is decoded. Anything else, including no header, gets
			// a bare NTLM 401, which starts the handshake.
			final byte[] message = authorization != null && authorization.startsWith(NTLM + " ") ? Base64.decode(authorization.substring(NTLM.length() + 1).trim()) : null;
			// Bytes 0-7 are the NTLMSSP signature and byte 8 is the message type: 1 for negotiate,
			// 3 for authenticate.
			if(message != null && message.length > 8 && message[8] == 1) {
				final byte[] challenge = DomainControllerStandIn.getChallenge();
				// The challenge is stored before the Type 2 goes out, so the Type 3 on the same
				// connection is checked against it.
				challenges.put(HttpConnection.getCurrentConnection(), challenge);
				final Type2Message type2 = new Type2Message(new Type1Message(message), challenge, null);
				unauthorized(response, NTLM + " " + Base64.encode(type2.toByteArray()));
			} else if(message != null && message.length > 8 && message[8] == 3) {
				final Type3Message type3 = new Type3Message(message);
				// Removing the challenge makes each one usable once. Uid -1 stands for a failed
				// logon or a user the realm does not resolve.
				final int uid = DomainControllerStandIn.logon(challenges.remove(HttpConnection.getCurrentConnection()), type3) ? realm.getUID(type3.getUser(), type3.getDomain()) : -1;
				if(uid == -1) {
					unauthorized(response, NTLM);
				} else {
					Login.signIn(icsm, realm.getPrincipal(uid, request.getLocale()), request, response);
				}
			} else {
				unauthorized(response, NTLM);
			}
		} catch(RetryRequest rr) {
			throw rr;
		} catch(Exception e) {
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	private static void unauthorized(final HttpServletResponse response, final String authenticate) {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.setHeader("WWW-Authenticate", authenticate);
		// Empty body, so the connection stays open for the next step of the handshake
		response.setContentLength(0);
	}

}
