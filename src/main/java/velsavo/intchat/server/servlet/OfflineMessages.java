package velsavo.intchat.server.servlet;

import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatMessage;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.mortbay.jetty.RetryRequest;

/**
 * The client's receive channel: one message per answer (200 and IntChatMessage
 * XML), or 204 when the wait ends with nothing.
 * 
 * The first call of an HTTP session queues the user's stored unprocessed
 * messages (sent while the user was offline, or never acknowledged) ahead of
 * everything else; then the IntChatSession queue is polled.
 */
public class OfflineMessages extends _Auth {

  /** HTTP session attribute: the stored messages have been queued */
  private static final String _BACKLOG = OfflineMessages.class.getName() + ".backlog";

  /** Request attribute: the poll has suspended this request once */
  private static final String _POLLING = OfflineMessages.class.getName() + ".polling";

  /**
   * Constructor.
   * 
   * @param iccsm -
   *          session manager.
   */
  public OfflineMessages(IntChatSessionManager iccsm) throws IllegalArgumentException {
    super(iccsm);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Check for authentication
    if (!doAuth(request, response)) {
      return;
    }

    Connection conn = null;

    try {
      // Get session object
      IntChatSession _session = icsm.getIntChatSession(request);
      HttpSession httpSession = request.getSession(false);

      // A poll that suspended is dispatched again from the start when a message
      // arrives or the wait ends; the steps before the poll already ran then, and
      // the database must not be asked, since the pool reads the same continuation.
      if (request.getAttribute(_POLLING) == null) {
        // The stored messages are loaded once per HTTP session, so a new session loads them again.
        boolean backlog = httpSession.getAttribute(_BACKLOG) == null;
        // Other calls skip the database entirely and go straight to the poll.
        if (backlog || _session.getState() == 0) {

          // Get JDBC connection
          if ((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
              response, HttpServletResponse.SC_FOUND)) == null) {
            return;
          }

          // The scan suspended the session: online again, with a new journal row
          // whose _in is the moment of restoring, as the manager's updates match
          if (_session.restore()) {
            // _in and _out both start at the restore time.
            PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO ic_journal (uid, _in, _out) VALUES (?, ?, ?)");
            ps.setInt(1, _session.getUID());
            ps.setLong(2, _session.getLastOnline());
            ps.setLong(3, _session.getLastOnline());
            ps.executeUpdate();
            ps.close();
            icsm.onClientStateChanged(_session, new IntChatMessage(true,
                IntChatConstants.CLIENT_STATE_CHANGED,
                Integer.toString(_session.getUID()),
                Integer.toString(IntChatConstants.UserStates.USER_ONLINE)));
          }

          if (backlog) {
            // In reverse order to the head of the queue, so the oldest comes first
            ArrayList<IntChatMessage> messages = getStoredMessages(conn, _session.getUID());
            // Ids 3, 5, 8 are pushed as 8, 5, 3, which leaves 3 at the head.
            for (int i = messages.size() - 1; i >= 0; i--) {
              _session.push(messages.get(i));
            }
            // Set only after every push. If loading throws, the next call tries again.
            httpSession.setAttribute(_BACKLOG, Boolean.TRUE);
          }

          // Released before the poll so a suspended request holds no connection. Nulling it keeps
          // finally from releasing it twice.
          icsm.getDatabaseConnectionPool().releaseConnection(conn);
          conn = null;
        }
        // Set after the preceding steps succeed. A redispatched request then goes straight to the
        // poll.
        request.setAttribute(_POLLING, Boolean.TRUE);
      }

      // Wait for a message; RetryRequest suspends the request
      IntChatMessage icm = _session.poll(request, icsm.getWaitTime(), TimeUnit.SECONDS);

      if (icm != null) {
        // Send XML object to client
        Tools.makeResponseWithElement(request, response, icm);
      } else {
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
    } catch (RetryRequest rr) {
      // Rethrown so the container can suspend the request; the general catch must not turn it into
      // a 500.
      throw rr;
    } catch (Exception e) {
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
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
   * The user's unprocessed messages, oldest first.
   */
  private static ArrayList<IntChatMessage> getStoredMessages(Connection conn, int UID)
      throws Exception {
    PreparedStatement ps = conn.prepareStatement(
        "SELECT ic_messages.* " +
        "FROM ic_messages " +
        "INNER JOIN ic_recipients ON ic_messages.id=ic_recipients.mid " +
        "WHERE ic_recipients.processed=FALSE AND ic_recipients.rid=? " +
        "ORDER BY ic_messages.id");
    ps.setInt(1, UID);
    return getMessages(conn, ps);
  }

  /**
   * The messages of a query of ic_messages rows, built as the session
   * manager's scan builds the messages it resends; closes the statement.
   */
  static ArrayList<IntChatMessage> getMessages(Connection conn, PreparedStatement ps)
      throws SQLException {
    ArrayList<IntChatMessage> messages = new ArrayList<IntChatMessage>();
    ResultSet rs = ps.executeQuery();
    // One statement is reused for all messages. It lists every recipient of a message, not only
    // the caller.
    PreparedStatement ps1 = conn.prepareStatement("SELECT rid FROM ic_recipients WHERE mid=?");
    while (rs.next()) {
      IntChatMessage icm = new IntChatMessage();
      long mid = rs.getLong("id");
      icm.setSystem(false);
      icm.setType(rs.getInt("tid"));
      icm.setID(mid);
      long mdate = rs.getLong("mdate");
      icm.setDate(new Timestamp(mdate - TimeZone.getDefault().getOffset(mdate)));
      icm.setFrom(rs.getInt("sid"));
      // add all message recipients
      ps1.setLong(1, mid);
      ResultSet rs1 = ps1.executeQuery();
      while (rs1.next()) {
        icm.addTo(rs1.getInt("rid"));
      }
      // The inner result set is closed before the statement is executed again.
      rs1.close();
      icm.setHeadText(rs.getString("mhead"));
      icm.setBodyText(rs.getString("mbody"));
      messages.add(icm);
    }
    ps1.close();
    ps.close();
    return messages;
  }
}
