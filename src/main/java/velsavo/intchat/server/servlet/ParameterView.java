package velsavo.intchat.server.servlet;

import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.xml.IntChatParameter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Servlet that looks up one parameter for the session's user and returns it as XML.
 */
public class ParameterView extends _Auth {

  /**
   * Constructor.
   * 
   * @throws IllegalArgumentException
   */
  public ParameterView(IntChatSessionManager iccsm)
      throws IllegalArgumentException {
    super(iccsm);
  }

  /**
   * Handles the POST method.
   * 
   * The request body should be an instance of IntChatParameter in XML format.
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
      IntChatParameter icp = new IntChatParameter(Tools
          .getRequestElement(request));

      // Get JDBC connection
      if ((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
          response, HttpServletResponse.SC_SERVICE_UNAVAILABLE)) == null) {
        return;
      }

      // Select parameter
      viewParameter(conn, UID, icp);

      // Send XML object to client
      Tools.makeResponseWithElement(request, response, icp);
    } catch (RetryRequest rr) {
      // RetryRequest is rethrown so Jetty can retry the request instead of it becoming a 500.
      throw rr;
    } catch (Exception e) {
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      return;
    } finally {
      try {
        if (conn != null) {
          icsm.getDatabaseConnectionPool().releaseConnection(conn);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Selects the given parameter. If it was not found, the value of the
   * IntChatParameter object is left unchanged.
   * 
   * @param conn
   *          a valid database connection
   * @param UID
   *          users' ID
   * @param icp
   *          IntChatParameter object to hold the parameter information
   * @throws InterruptedException
   * @throws SQLException
   */
  public static void viewParameter(Connection conn, int UID,
      IntChatParameter icp) throws SQLException, InterruptedException {

    // Get parameter
    PreparedStatement ps = conn.prepareStatement(
        "SELECT paramval FROM ic_parameters WHERE uid=? AND paramname=?");
    ps.setInt(1, UID);
    // String.valueOf turns a null name into the text "null", so the lookup searches for a
    // parameter literally named "null" rather than binding SQL NULL.
    ps.setString(2, String.valueOf(icp.getName()));
    ResultSet rs = ps.executeQuery();

    // Only the first matching row is used. With no row, the value already in icp stays, so callers
    // can preset a default.
    if (rs.next()) {
      // Set value of parameter
      icp.setValue(rs.getString("paramval"));
    }

    // Closing the statement also closes its result set.
    rs.getStatement().close();
    rs = null;
  }

}
