/*
 * Returns the version numbers and four runtime parameter values, together with the caller's user
 * ID, as an XML element to an authenticated GET. It uses no database connection, so it has no
 * pooled connection to release and no RetryRequest handling.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.IntChatServer;
import velsavo.intchat.server.RuntimeParameters;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.xml.IntChatSystemData;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Return misc. additional system data
 */
public class SystemData extends _Auth {
	
	// ***************************************************************************
	// STRUCTORS
	
	public SystemData(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		super(iccsm);
	}
	
	// ***************************************************************************
	// METHODS
	
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if(doAuth(request, response)) {
			try {
				final int UID = icsm.getIntChatSession(request).getUID();
				final IntChatSystemData icss = new IntChatSystemData(
					IntChatServer.MAJOR_VERSION,
					IntChatServer.MINOR_VERSION,
					RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.AWAY_TIME_PERIOD),
					RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.NA_TIME_PERIOD),
					RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.SESSION_READ_TIMEOUT),
					RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.MAX_FILE_SIZE)
				);
				// The user ID is set separately because the constructor takes only the version and
				// parameter values.
				icss.setUID(UID);
				Tools.makeResponseWithElement(request, response, icss);
			} catch (final Exception e) {
				// Any exception while building or writing the data yields a 500 error response.
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
		}
	}

}
