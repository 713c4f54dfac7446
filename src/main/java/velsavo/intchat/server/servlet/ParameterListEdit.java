/*
 * Handles an authenticated POST whose XML body is a parameter list and stores every parameter in
 * it for the session's user, then answers 200 with no body. The body is parsed before a pooled
 * JDBC connection is taken, so a malformed body fails without using the pool. All entries are
 * written through ParameterEdit.editParameter on that one connection, which the finally block
 * returns to the pool. Any other exception becomes a 500 error response.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.xml.IntChatParameter;
import velsavo.intchat.shared.xml.IntChatParameterList;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

public class ParameterListEdit extends _Auth {

  /**
   * Constructor.
   * 
   * @throws IllegalArgumentException
   */
  public ParameterListEdit(IntChatSessionManager iccsm)
      throws IllegalArgumentException {
    super(iccsm);
  }

  /**
   * Handles the POST method.
   * 
   * The request body should be an instance of IntChatParameterList in XML
   * format.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Check for authentication
    if (!doAuth(request, response)) {
      return;
    }

    Connection conn = null;

    try {
      // Get session object
      IntChatSession _session = icsm.getIntChatSession(request);

      // Get session data
      int UID = _session.getUID();

      // Parse request
      IntChatParameterList icpl = new IntChatParameterList(Tools
          .getRequestElement(request));

      // Get JDBC connection
      if ((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
          response, HttpServletResponse.SC_SERVICE_UNAVAILABLE)) == null) {
        return;
      }

      // Iterate over all parameters
      List<IntChatParameter> list = icpl.getParameters();
      // An empty list performs no writes and still answers 200; if one entry fails, the entries
      // written before it are not undone by this method.
      for (int i = 0; i < list.size(); i++) {

        // Update parameter
        ParameterEdit.editParameter(conn, UID, list.get(i));
      }

      // Set success
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (RetryRequest rr) {
      // Rethrown so Jetty receives it, instead of the generic handler below turning it into a 500
      // response.
      throw rr;
    } catch (Exception e) {
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      return;
    } finally {
      try {
        if (conn != null) {
          // Released only when a connection was obtained; failures while releasing are ignored so
          // they cannot replace the response already produced.
          icsm.getDatabaseConnectionPool().releaseConnection(conn);
        }
      } catch (Exception e) {
      }
    }
  }

}
