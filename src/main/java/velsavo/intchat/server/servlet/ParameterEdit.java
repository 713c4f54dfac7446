package velsavo.intchat.server.servlet;

import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.xml.IntChatParameter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Stores one parameter of the signed-in user, posted as an IntChatParameter XML body. The row is
 * keyed by the session's own UID, so a request only changes its own user's parameters.
 */
public class ParameterEdit extends _Auth {

  /**
   * Constructor.
   * 
   * @throws IllegalArgumentException
   */
  public ParameterEdit(IntChatSessionManager iccsm)
      throws IllegalArgumentException {
    super(iccsm);
  }

  /**
   * Handles the POST method.
   * 
   * The request body should be an instance of IntChatParameter in XML format.
   * The answer is 200 with no body.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Check for authentication
    if (!doAuth(request, response)) {
      return;
    }

    // Stays null until a connection is got, so the finally block releases only a connection that
    // was taken.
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
        // getJDBCConnection has already answered 503.
        return;
      }

      // Update parameter
      editParameter(conn, UID, icp);

      // Set success
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (RetryRequest rr) {
      // Rethrown so Jetty can suspend and redispatch the request while the pool is exhausted; the
      // catch below would otherwise turn it into a 500.
      throw rr;
    } catch (Exception e) {
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      return;
    } finally {
      try {
        if (conn != null) {
          // Release errors are ignored so the status already set is kept.
          icsm.getDatabaseConnectionPool().releaseConnection(conn);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Stores the given parameter of the user: the existing row is updated, or a
   * new one is inserted.
   * 
   * @param conn
   *          a valid database connection
   * @param UID
   *          users' ID
   * @param icp
   *          IntChatParameter object holding name and value
   * @throws InterruptedException
   * @throws SQLException
   */
  public static void editParameter(Connection conn, int UID,
      IntChatParameter icp) throws SQLException, InterruptedException {

    // Update parameter
    PreparedStatement ps = conn.prepareStatement(
        "UPDATE ic_parameters SET paramval=? WHERE uid=? AND paramname=?");
    ps.setString(1, icp.getValue());
    ps.setInt(2, UID);
    ps.setString(3, String.valueOf(icp.getName()));
    // UPDATE first: a count of 0 means no row for this uid and name yet, and only then is one
    // inserted.
    int count = ps.executeUpdate();
    ps.close();

    if (count == 0) {
      // Insert parameter
      ps = conn.prepareStatement(
          "INSERT INTO ic_parameters (uid, paramname, paramval) VALUES (?, ?, ?)");
      ps.setInt(1, UID);
      ps.setString(2, String.valueOf(icp.getName()));
      ps.setString(3, icp.getValue());
      ps.executeUpdate();
      ps.close();
    }
  }

}
