/*
 * Serves the client's Java Web Start descriptor without any login, since the class is a plain
 * HttpServlet. The codebase is rebuilt from the request's scheme, server name, port and context
 * path. That way the descriptor, and the properties URL it embeds, always point back at the
 * address the caller used. A second call to the same servlet with the "properties" parameter
 * returns the connection settings the client reads at start.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.shared.IntChatConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Java Web Start document of the client, pointing it at the server it was requested from; with
 * "?properties" the client's server properties (the URL the document passes to the client).
 */
public class ClientJNLP extends HttpServlet {

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// The port is always written, even when it is the scheme's default.
		final String codebase = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		response.setStatus(HttpServletResponse.SC_OK);
		// Only the presence of the parameter counts, so a bare "?properties" with an empty value
		// also selects this branch.
		if(request.getParameter("properties") != null) {
			final Properties properties = new Properties();
			properties.setProperty("server.host", request.getServerName());
			properties.setProperty("server.port", Integer.toString(request.getServerPort()));
			properties.setProperty("server.scheme", request.getScheme());
			properties.setProperty("ntlm", "false");
			// Properties.store writes ISO-8859-1 with escapes, which is why that charset is
			// declared. The null comment still leaves the timestamp comment line that store always
			// writes.
			response.setContentType("text/plain; charset=ISO-8859-1");
			properties.store(response.getOutputStream(), null);
		} else {
			response.setContentType("application/x-java-jnlp-file; charset=UTF-8");
			// Texts follow the request's own locale, because this servlet has no session to read a
			// locale from.
			final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", request.getLocale());
			final PrintWriter out = response.getWriter();
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// escapeHtml also covers XML attribute values, since it escapes &, <, >, double and
			// single quotes.
			out.println("<jnlp spec=\"1.0+\" codebase=\"" + AdminTasks.escapeHtml(codebase) + "\" href=\"IntChatClient.jnlp\">");
			out.println("<information><title>" + AdminTasks.escapeHtml(bundle.getString("clientjnlp_title")) + "</title><vendor>" + AdminTasks.escapeHtml(bundle.getString("clientjnlp_vendor")) + "</vendor><offline-allowed/></information>");
			out.println("<security><all-permissions/></security>");
			out.println("<resources>");
			out.println("<j2se version=\"1.8+\"/>");
			out.println("<jar href=\"IntChatClient.jar\" main=\"true\"/>");
			// The client is told to fetch its settings from this same servlet with "?properties",
			// which lands in the first branch above.
			out.println("<property name=\"" + IntChatConstants.JNLP_APP_PROPS_PROPERTY + "\" value=\"" + AdminTasks.escapeHtml(codebase) + "/IntChatClient.jnlp?properties\"/>");
			out.println("</resources>");
			out.println("<application-desc main-class=\"velsavo.intchat.client.IntChatMainFrame\"/>");
			out.println("</jnlp>");
		}
	}

}
