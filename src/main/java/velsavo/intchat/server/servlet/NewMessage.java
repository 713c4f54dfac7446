package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatSequence;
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Messages posted by the client (IntChatMessage XML).
 * 
 * An ordinary message is stored and forwarded to its recipients; the answer is
 * the stored message. System messages: CLIENT_STATE_CHANGED (body = state),
 * MSG_OK (head = id of a received message), FILE_OK (head = id of a received
 * file, body = path where it was saved), CLI_SRV_UNSUBSCRIBE_FILES (body =
 * comma-separated ids of received files the user deletes); the answer is 200
 * with no body.
 */
public class NewMessage extends _Auth {

  private final IntChatSequence ic_messages_id_seq;

  /**
   * Constructor.
   * 
   * @param iccsm -
   *          session manager.
   * @param seq -
   *          message id sequence.
   */
  public NewMessage(IntChatSessionManager iccsm, IntChatSequence seq)
      throws IllegalArgumentException {
    super(iccsm);
    ic_messages_id_seq = seq;
  }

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
      IntChatMessage icm = new IntChatMessage(Tools.getRequestElement(request));
      // The head is trimmed because the system messages parse it as a message id. The body is kept
      // as sent.
      String head = icm.getHeadText() != null ? icm.getHeadText().trim() : "";
      String body = icm.getBodyText() != null ? icm.getBodyText() : "";

      // The state change needs no database
      if (icm.getSystem() && icm.getType() == IntChatConstants.CLIENT_STATE_CHANGED) {
        // The head is replaced by the caller's uid, and the state is re-parsed so only a plain
        // number is forwarded. A non-number gives 400.
        icm = new IntChatMessage(true, IntChatConstants.CLIENT_STATE_CHANGED,
            Integer.toString(UID),
            Integer.toString(Integer.parseInt(body.trim())));
        icsm.onClientStateChanged(_session, icm);
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }

      // Get JDBC connection
      if ((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
          response, HttpServletResponse.SC_SERVICE_UNAVAILABLE)) == null) {
        return;
      }

      if (icm.getSystem()) {
        PreparedStatement ps;
        switch (icm.getType()) {
        case IntChatConstants.MSG_OK:
          // A received chat message is processed
          ps = conn.prepareStatement("UPDATE ic_recipients SET processed=TRUE, pdate=? WHERE mid=? AND rid=?");
          ps.setLong(1, System.currentTimeMillis());
          // A non-numeric head gives 400. The rid condition limits the update to the caller's own
          // row. Matching no row is not an error.
          ps.setLong(2, Long.parseLong(head));
          ps.setInt(3, UID);
          ps.executeUpdate();
          ps.close();
          break;
        case IntChatConstants.FILE_OK:
          // A received file was saved at the given path, which FileDetails shows
          ps = conn.prepareStatement("UPDATE ic_recipients SET processed=TRUE, pdate=?, pcomment=? WHERE mid=? AND rid=?");
          ps.setLong(1, System.currentTimeMillis());
          ps.setString(2, body);
          ps.setLong(3, Long.parseLong(head));
          ps.setInt(4, UID);
          ps.executeUpdate();
          ps.close();
          break;
        case IntChatConstants.CLI_SRV_UNSUBSCRIBE_FILES:
          // Received files the user deletes: processed without a comment, which
          // FileDetails shows as deleted
          String[] ids = body.split(",");
          long now = System.currentTimeMillis();
          // The processed=FALSE condition keeps files already saved (FILE_OK) from losing their
          // path.
          ps = conn.prepareStatement("UPDATE ic_recipients SET processed=TRUE, pdate=?, pcomment=NULL WHERE mid=? AND rid=? AND processed=FALSE");
          for (int i = 0; i < ids.length; i++) {
            ps.setLong(1, now);
            ps.setLong(2, Long.parseLong(ids[i].trim()));
            ps.setInt(3, UID);
            ps.executeUpdate();
          }
          ps.close();
          break;
        default:
          // An unknown system type gets 400. The connection is still released in finally.
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }

      // Ordinary message: recipients required
      int[] to = icm.getTo();
      // Duplicates collapse while the first order is kept: [5, 5, 7] gives recipients 5 and 7.
      LinkedHashSet<Integer> recipients = new LinkedHashSet<Integer>();
      if (to != null) {
        for (int i = 0; i < to.length; i++) {
          recipients.add(to[i]);
        }
      }
      if (recipients.isEmpty()) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      // The caller needs IC_WRITE on the message type
      int tid = icm.getType();
      String permission = getPermission(conn, UID, tid);
      // Null means the type does not exist. That is a bad request rather than a forbidden one.
      if (permission == null) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      // Only IC_WRITE may send. Every other permission gets 403.
      if (!IntChatConstants.PermissionType.IC_WRITE.name().equals(permission)) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // Store and send
      IntChatMessage stored = storeMessage(conn, ic_messages_id_seq.nextval(),
          tid, UID, recipients, icm.getHeadText(), icm.getBodyText());
      icsm.onClientSentMessage(stored);

      // Send XML object to client
      Tools.makeResponseWithElement(request, response, stored);
    } catch (RetryRequest rr) {
      throw rr;
    } catch (NumberFormatException nfe) {
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_BAD_REQUEST, nfe);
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
   * The user's permission on a message type: the ic_permissions row, else the
   * type's default permission.
   * 
   * @return the PermissionType name, or null for an unknown type
   */
  static String getPermission(Connection conn, int UID, int tid)
      throws SQLException {
    PreparedStatement ps = conn.prepareStatement(
        "SELECT ic_permissions.permission, ic_messagetypes.defaultpermission "
            + "FROM ic_messagetypes LEFT OUTER JOIN ic_permissions "
            + "ON ic_permissions.tid=ic_messagetypes.id AND ic_permissions.uid=? "
            + "WHERE ic_messagetypes.id=?");
    ps.setInt(1, UID);
    ps.setInt(2, tid);
    ResultSet rs = ps.executeQuery();
    String permission = null;
    if (rs.next()) {
      // The user's own row wins over the type default. With no type row the result stays null.
      permission = rs.getString(1) != null ? rs.getString(1) : rs.getString(2);
    }
    ps.close();
    return permission;
  }

  /**
   * Writes the rows of a new message (ic_messages, one unprocessed
   * ic_recipients row per recipient) and gives it as it is sent out.
   */
  static IntChatMessage storeMessage(Connection conn, long id, int tid, int UID,
      Iterable<Integer> recipients, String head, String body)
      throws SQLException {
    long now = System.currentTimeMillis();

    PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO ic_messages (id, tid, sid, mdate, mhead, mbody) VALUES (?, ?, ?, ?, ?, ?)");
    ps.setLong(1, id);
    ps.setInt(2, tid);
    ps.setInt(3, UID);
    ps.setLong(4, now);
    ps.setString(5, head);
    ps.setString(6, body);
    ps.executeUpdate();
    ps.close();

    // Built as the session manager builds stored messages
    IntChatMessage icm = new IntChatMessage();
    icm.setSystem(false);
    icm.setType(tid);
    icm.setID(id);
    // Shifted back by the default zone offset, as getMessages does. At UTC+2 the timestamp is
    // 7,200,000 ms before the instant.
    icm.setDate(new Timestamp(now - TimeZone.getDefault().getOffset(now)));
    icm.setFrom(UID);

    ps = conn.prepareStatement(
        "INSERT INTO ic_recipients (mid, rid, processed) VALUES (?, ?, FALSE)");
    // The recipients are read once, in the set's order, which is also the order of the message's
    // addressees.
    for (Iterator<Integer> iter = recipients.iterator(); iter.hasNext(); ) {
      Integer rid = iter.next();
      ps.setLong(1, id);
      ps.setInt(2, rid);
      ps.executeUpdate();
      icm.addTo(rid);
    }
    ps.close();

    icm.setHeadText(head);
    icm.setBodyText(body);
    return icm;
  }
}
