/*
 * Uploads and downloads files carried by IC_FILES messages, keeping each file on disk under the id
 * of its message. An upload draws that id from the shared sequence before anything is written. It
 * then streams the body to disk and only afterwards calls NewMessage.storeMessage to create the
 * message rows and notifies the session manager. Until that call succeeds, the finally block
 * deletes the partial file. A download checks that the id is an IC_FILES message whose sender or
 * recipient is the caller. It then releases the connection and streams the stored bytes.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.IntChatServer;
import velsavo.intchat.server.RuntimeParameters;
import velsavo.intchat.server.db.IntChatSequence;
import velsavo.intchat.server.io.IntChatServletOutputStream;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.io.IntChatHttpInputStream;
import velsavo.intchat.shared.xml.IntChatMessage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * File transfer of the IC_FILES message types.
 * 
 * POST File?name=&lt;file name&gt; with the file bytes as body and the headers
 * IC_FileLength and IC_FileRecipients ("3,8"): the file is stored as
 * &lt;server directory&gt;/files/&lt;message id&gt; and sent as an IC_FILES
 * message (head = file name, body = size); the answer is the stored message.
 * 
 * GET File?id=&lt;message id&gt;: the file bytes, with IC_FileLength, for a
 * recipient or the sender.
 */
public class File extends _Auth {

  /**
   * Source of message ids; the upload uses the drawn id both as the file name and as the id of the
   * stored message.
   */
  private final IntChatSequence ic_messages_id_seq;

  /**
   * Constructor.
   * 
   * @param iccsm -
   *          session manager.
   * @param seq -
   *          message id sequence.
   */
  public File(IntChatSessionManager iccsm, IntChatSequence seq)
      throws IllegalArgumentException {
    super(iccsm);
    ic_messages_id_seq = seq;
  }

  /**
   * The stored file of a message.
   */
  private static java.io.File getStoredFile(long id) {
    // The file name is the decimal id, so message 42 is stored as "42" in the "files" directory
    // under the server directory.
    return new java.io.File(IntChatServer.SERVER_DIR_ABSOLUTE_PATH
        + java.io.File.separator + "files", Long.toString(id));
  }

  /**
   * Handles the upload.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Check for authentication
    if (!doAuth(request, response)) {
      return;
    }

    Connection conn = null;
    // Holds the file to delete on failure; it is set only once the bytes start being stored and is
    // cleared once the message rows exist.
    java.io.File f = null;

    try {
      // Get session data
      IntChatSession _session = icsm.getIntChatSession(request);
      int UID = _session.getUID();

      String name = request.getParameter("name");

      // Recipients
      LinkedHashSet<Integer> recipients = new LinkedHashSet<Integer>();
      String to = request.getHeader(IntChatConstants.HEADER_FILERECIPIENTS);
      if (to != null) {
        String[] ids = to.split(",");
        for (int i = 0; i < ids.length; i++) {
          if (ids[i].trim().length() > 0) {
            recipients.add(Integer.parseInt(ids[i].trim()));
          }
        }
      }
      // A missing or empty name, or no usable recipient, gives a bare 400 before any connection or
      // file is used.
      if (name == null || name.length() == 0 || recipients.isEmpty()) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      // Size limit, first as announced
      long max = RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.MAX_FILE_SIZE);
      String length = request.getHeader(IntChatConstants.HEADER_FILELENGTH);
      // A declared length over the limit is refused before the body is read. Without the header,
      // only the byte count taken during the copy below applies.
      if (length != null && Long.parseLong(length.trim()) > max) {
        response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
        return;
      }

      // Get JDBC connection
      if ((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
          response, HttpServletResponse.SC_SERVICE_UNAVAILABLE)) == null) {
        return;
      }

      // The first IC_FILES message type the caller may write
      PreparedStatement ps = conn.prepareStatement(
          "SELECT ic_messagetypes.id " +
          "FROM ic_messagetypes LEFT OUTER JOIN ic_permissions " +
          "ON ic_permissions.tid=ic_messagetypes.id AND ic_permissions.uid=? " +
          "WHERE ic_messagetypes.templatename=? " +
          "AND COALESCE(ic_permissions.permission, ic_messagetypes.defaultpermission)=? " +
          "ORDER BY ic_messagetypes.id");
      // The outer join keeps types for which the caller has no permission row, and COALESCE then
      // falls back to the type's default permission. ORDER BY id makes the lowest matching id the
      // one chosen.
      ps.setInt(1, UID);
      ps.setString(2, IntChatConstants.MessageTemplates.IC_FILES);
      ps.setString(3, IntChatConstants.PermissionType.IC_WRITE.name());
      ResultSet rs = ps.executeQuery();
      // -1 marks that no IC_FILES type is writable for the caller, which gives 403.
      int tid = rs.next() ? rs.getInt(1) : -1;
      ps.close();
      if (tid == -1) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // Store the bytes, counting them against the limit
      long id = ic_messages_id_seq.nextval();
      f = getStoredFile(id);
      // Creates the files directory on the first upload; the result of mkdirs is not checked, so a
      // failure shows up when FileOutputStream opens.
      f.getParentFile().mkdirs();
      long size = 0;
      InputStream in = new IntChatHttpInputStream(request.getInputStream(),
          request.getHeader("Content-Encoding"));
      OutputStream out = new FileOutputStream(f);
      try {
        byte[] buffer = new byte[8192];
        // The loop ends at the end of the stream or once size has passed max. The chunk that
        // crosses the limit is still written: with max 10000 and two full 8192-byte reads, size is
        // 16384 when the loop stops.
        for (int n; (n = in.read(buffer)) > 0 && size <= max;) {
          out.write(buffer, 0, n);
          size += n;
        }
      } finally {
        out.close();
      }
      // A body over the limit gives 413 and an empty body gives 400. In both cases f is still set,
      // so the finally block deletes the file.
      if (size > max || size == 0) {
        response.setStatus(size > max ? HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE
            : HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      // Store and send the message
      IntChatMessage icm = NewMessage.storeMessage(conn, id, tid, UID, recipients,
          name, Long.toString(size));
      // From here on the message rows refer to the file, so the finally block must no longer
      // delete it.
      f = null;
      // Listeners are told only after the rows are stored, with the message object that is also
      // sent back.
      icsm.onClientSentMessage(icm);

      // Send XML object to client
      Tools.makeResponseWithElement(request, response, icm);
    } catch (RetryRequest rr) {
      throw rr;
    } catch (NumberFormatException nfe) {
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_BAD_REQUEST, nfe);
    } catch (Exception e) {
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
    } finally {
      // A file without its message rows is dropped
      if (f != null) {
        f.delete();
      }
      try {
        if (conn != null) {
          icsm.getDatabaseConnectionPool().releaseConnection(conn);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Handles the download.
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Check for authentication
    if (!doAuth(request, response)) {
      return;
    }

    Connection conn = null;

    try {
      // Get session data
      int UID = icsm.getIntChatSession(request).getUID();

      // A missing or non-numeric id throws NumberFormatException and gets 400.
      long id = Long.parseLong(request.getParameter("id"));

      // Get JDBC connection
      if ((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
          response, HttpServletResponse.SC_FOUND)) == null) {
        return;
      }

      // The file message, and whether the caller is its sender or a recipient
      PreparedStatement ps = conn.prepareStatement(
          "SELECT ic_messages.sid, ic_recipients.rid " +
          "FROM ic_messages " +
          "INNER JOIN ic_messagetypes ON ic_messages.tid=ic_messagetypes.id " +
          "LEFT OUTER JOIN ic_recipients ON ic_recipients.mid=ic_messages.id AND ic_recipients.rid=? " +
          "WHERE ic_messages.id=? AND ic_messagetypes.templatename=?");
      // The inner join limits matches to IC_FILES messages, so any other message id gets 404. The
      // outer join yields a non-null rid only when the caller is listed as a recipient.
      ps.setInt(1, UID);
      ps.setLong(2, id);
      ps.setString(3, IntChatConstants.MessageTemplates.IC_FILES);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        ps.close();
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      // getObject is used because getInt would read a missing outer-join match as 0 rather than
      // null.
      boolean recipient = rs.getObject("rid") != null;
      boolean sender = rs.getInt("sid") == UID;
      ps.close();
      if (!recipient && !sender) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      java.io.File f = getStoredFile(id);
      // When the file is missing, a recipient's row is marked processed with the current time and
      // the FILE_NOT_FOUND comment. The sender only gets 404.
      if (!f.isFile()) {
        // The stored file is gone, which FileDetails shows
        if (recipient) {
          ps = conn.prepareStatement("UPDATE ic_recipients SET processed=TRUE, pdate=?, pcomment=? WHERE mid=? AND rid=?");
          ps.setLong(1, System.currentTimeMillis());
          ps.setString(2, IntChatConstants.FileOperations.FILE_NOT_FOUND);
          ps.setLong(3, id);
          ps.setInt(4, UID);
          ps.executeUpdate();
          ps.close();
        }
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      // The connection is not needed while the bytes go out
      icsm.getDatabaseConnectionPool().releaseConnection(conn);
      conn = null;

      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/octet-stream");
      // The length header is the file's size when this line runs.
      response.setHeader(IntChatConstants.HEADER_FILELENGTH, Long.toString(f.length()));
      InputStream in = new FileInputStream(f);
      try {
        IntChatServletOutputStream out = new IntChatServletOutputStream(request, response);
        byte[] buffer = new byte[8192];
        // Bytes are copied in 8192-byte chunks until read reports the end of the file. flush and
        // then finish are called on the writer, and only the file stream is closed in the finally
        // block.
        for (int n; (n = in.read(buffer)) > 0;) {
          out.write(buffer, 0, n);
        }
        out.flush();
        out.finish();
      } finally {
        in.close();
      }
    } catch (RetryRequest rr) {
      // Jetty's RetryRequest goes on to the container instead of becoming a 500 answer.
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
}
