package velsavo.intchat.server.servlet;

import velsavo.intchat.server.RuntimeParameters;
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

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.RetryRequest;

/**
 * Edit system settings (step 2: store). Refuses values that are not numbers, stores and reloads the
 * runtime parameters, applies them to the running server, tells the clients and redirects to
 * AdminTasks.
 */
public class SystemSettingsEdit2 extends _Auth {

	/**
	 * The server connector whose max idle time follows the stored setting.
	 */
	private final Connector connector;

	// ***************************************************************************
	// STRUCTORS

	public SystemSettingsEdit2(final Connector connector, final IntChatSessionManager icsm) throws IllegalArgumentException {
		super(icsm);
		this.connector = connector;
	}

	// ***************************************************************************
	// METHODS

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if(doAuth(request, response)) {
			Connection conn = null;
			try {
				// Get session parameters
				final IntChatSession _session = icsm.getIntChatSession(request);
				final int UID = _session.getUID();
				final Locale LOCALE = _session.getLocale();
				// doAuth has passed, so the HTTP session exists and getSession(false) returns it.
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				if(conn!=null) {
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					// Only users with access to the first entry of Tools.MODULES may store
					// settings; others get 403.
					if(!moduleAccess[0]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}

					// Every field must be a number (WAIT_FACTOR a decimal one) before anything is stored.
					final RuntimeParameters.ParameterNames[] params = RuntimeParameters.ParameterNames.values();
					// All values are checked before any row is written, so one bad field leaves
					// every setting as it was.
					final String[] values = new String[params.length];
					for(int i=0; i<params.length; i++) {
						values[i] = request.getParameter(params[i].toString());
						try {
							// A missing field is null, and the NullPointerException from trim
							// lands in the same not-a-number page.
							values[i] = values[i].trim();
							if(params[i] == RuntimeParameters.ParameterNames.WAIT_FACTOR) Float.parseFloat(values[i]);
							else Integer.parseInt(values[i]);
						} catch(Exception e) {
							final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);
							// The rejected value is echoed into HTML, hence escapeHtml; the back
							// link returns to step 1.
							AdminTasks.writeErrorPage(request, response, bundle.getString("systemsettingsedit2_erroroccured"),
								bundle.getString("systemsettingsedit2_notanumber")+params[i].toString()+" = "+AdminTasks.escapeHtml(values[i]),
								SystemSettingsEdit1.class.getSimpleName()+_prefixedSessionId, bundle.getString("systemsettingsedit2_back"));
							return;
						}
					}

					// The database conversion made a row for every parameter.
					final PreparedStatement ps = conn.prepareStatement("UPDATE ic_systemsettings SET paramval=? WHERE paramname=?");
					try {
						for(int i=0; i<params.length; i++) {
							ps.setString(1, values[i]);
							ps.setString(2, params[i].name());
							ps.executeUpdate();
						}
					} finally {
						// Closed even when an update fails part way.
						ps.close();
					}
					// Reloaded from the database so the getIntValue calls below see the stored
					// values.
					RuntimeParameters.load(conn);

					// Minutes to milliseconds, as at server start. The session life time (seconds)
					// is the default for sessions created from now on.
					connector.setMaxIdleTime(RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.CONNECTION_MAX_IDLE_TIME) * 60 * 1000);
					icsm.setMaxInactiveInterval(RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.SESSION_LIFE_TIMEOUT));
					// Called only after the connector and session manager carry the new values.
					icsm.onSystemSettingsUpdated();

					response.sendRedirect(AdminTasks.class.getSimpleName()+_prefixedSessionId);
				}
			} catch(RetryRequest rr) {
				// Rethrown so Jetty can suspend and redispatch the request.
				throw rr;
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

}
