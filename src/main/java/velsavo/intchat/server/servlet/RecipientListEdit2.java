/*
 * Handles the POST of the recipient list form. It checks the requested visibility against the
 * user's access rights and requires a non-blank list name. If either check fails, it renders a
 * localized HTML message that links back to the form. Otherwise it inserts or updates one
 * ic_recipientlists row through an updatable ResultSet, replaces all member rows of that list, and
 * passes the result to the session manager. It then redirects to RecipientListsView. A
 * non-negative id with no visible row gets 404, unparsable numbers get 400, and other failures get
 * 500.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.db.IntChatSequence;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;
import velsavo.intchat.shared.xml.IntChatRecipientList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

public class RecipientListEdit2 extends _Auth {

  /**
   * Static, yet reassigned by every constructor call, so all instances use the sequence built most
   * recently; it supplies IDs for new lists.
   */
  private static IntChatSequence ic_recipientlists_id_seq;

  /**
   * Constructor.
   * 
   * @throws IllegalArgumentException
   */
  public RecipientListEdit2(IntChatSessionManager iccsm)
  throws IllegalArgumentException {
    super(iccsm);

    // Initialize sequence for recipient list ID's
    ic_recipientlists_id_seq = new IntChatSequence(icsm
        .getDatabaseConnectionPool(), "ic_recipientlists");
  }

  /**
   * Handles the POST method.
   * 
   * The following parameters are used:
   * <table>
   * <tr>
   * <td><code>id</code></td>
   * <td>ID</td>
   * </tr>
   * <tr>
   * <td><code>isshared</code></td>
   * <td>visibility</td>
   * </tr>
   * <tr>
   * <td><code>listname</code></td>
   * <td>name of the list</td>
   * </tr>
   * <tr>
   * <td><code>user<i>[UID]</i></code></td>
   * <td>user with the given <i>[UID]</i> shall be added to the list, if set to
   * "true"</td>
   * </tr>
   * </table>
   * If there exists a recipient list with the given ID, that list will be
   * edited. Otherwise, if the passed ID is negative, a new list will be
   * created with a new available ID; if it is not negative, 404 is sent.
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
      Locale LOCALE = _session.getLocale();
      String _prefixedSessionId = icsm.getSessionURLPrefix()
      + request.getSession(false).getId();

      // Check parameters
      int id = Integer.parseInt(request.getParameter("id"));

      // Get JDBC connection
      if ((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
          response, HttpServletResponse.SC_SERVICE_UNAVAILABLE)) == null) {
        return;
      }

      // Get module access rights
      boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);

      // Get list name and check access rights
      String message = null;

      ResourceBundle bundle = ResourceBundle.getBundle(
          "avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

      // Check access rights
      String str;
      // Sharing counts as requested when isshared is present and is anything but "false" (ignoring
      // case and surrounding blanks). It is refused unless moduleAccess[2] is set. Example:
      // isshared=" True " with moduleAccess[2] false yields the shared-list message.
      if (((str = request.getParameter("isshared")) != null)
          && (str.trim().compareToIgnoreCase("false") != 0)
          && (!moduleAccess[2])) {
        message = bundle.getString("recipientlistedit2_sharedlist");
      }

      // Runs only when the access check passed, so the first failing check decides the message; a
      // missing name and a name of only blanks such as "  " both give the empty-name message.
      if (message == null) {
        if ((str = request.getParameter("listname")) != null) {
          if (str.trim().length() == 0) {
            message = bundle.getString("recipientlistedit2_emptylistname");
          }
        } else {
          message = bundle.getString("recipientlistedit2_emptylistname");
        }
      }

      if (message != null) {
        // Prepare replacements
        HashMap<String, String> replacements = new HashMap<String, String>();
        replacements.put("_HEAD_", bundle
            .getString("recipientlistedit2_erroroccured"));
        replacements.put("_MESSAGE_", message);
        // Reuses the posted id, so after a failed attempt to create a list (id -1) the link
        // reopens the empty form.
        replacements.put("_URL_", RecipientListEdit1.class.getSimpleName()
            + _prefixedSessionId + "?id=" + id);
        replacements.put("_URLTEXT_", bundle
            .getString("recipientlistedit2_back"));

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");

        // The page is sent with status 200; loadReplacements fills the _HEAD_, _MESSAGE_, _URL_
        // and _URLTEXT_ placeholders from the map above.
        new IntChatServletWriter(request, response,
            "UTF-8")
        .writeFinalizing("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"
            + "<html><head>"
            + "<title>Internal Chat</title></head>"
            + "<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">"
            + HTMLMisc
            .loadReplacements(
                "<table cellspacing=0 cellpadding=0 border=0 width=100% height=100%><tr><td align=center valign=center width=100% height=100%>"
                + "<h1 align=center>_HEAD_</h1><p align=center>_MESSAGE_</p><p><a href=_URL_>_URLTEXT_</a></p>"
                + "</td></tr></table>", replacements) + "</body></html>");

        return;
      }

      // Uses the same visibility filter as the edit form. With moduleAccess[2] set, a list matches
      // if it is shared or owned by UID; without it, only the user's own unshared lists match. The
      // result set is updatable so that the row can be changed or inserted directly.
      ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT * FROM ic_recipientlists WHERE id=" + id
          + (moduleAccess[2] ? " AND (isshared=TRUE OR uid=" + UID + ")"
              : " AND isshared=FALSE AND uid=" + UID),
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

      boolean sharedStateChanged = false;
      // Boolean.parseBoolean yields true only for "true" in any case; an absent parameter or any
      // other text gives false.
      boolean newSharedState = (request.getParameter("isshared") != null) ? Boolean
          .parseBoolean(request.getParameter("isshared"))
          : false;
      boolean isNew = false;

      // No row means the list is new or is not visible to this user. A non-negative id gets 404,
      // including for lists hidden by the filter. A negative id starts an insert under the next
      // sequence value, and id is reassigned so the member rows below use that new value.
      if (!rs.next()) {
        if (id >= 0) {
          // List does not exist
          rs.getStatement().close();
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          return;
        } else {
          rs.moveToInsertRow();
          rs.updateInt("id", id = (int)ic_recipientlists_id_seq
              .nextval());
          isNew = true;
        }
      } else if (rs.getBoolean("isshared") != newSharedState) {
        // Set only for an existing list whose visibility flips; a new list keeps false.
        sharedStateChanged = true;
      }

      rs.updateString("listname", request.getParameter("listname"));
      // The owner is overwritten with the current user on both insert and update, so saving
      // another user's shared list makes the editor its owner.
      rs.updateInt("uid", UID);
      rs.updateBoolean("isshared", newSharedState);

      if (isNew) {
        rs.insertRow();
      } else {
        rs.updateRow();
      }

      // Create new list object
      IntChatRecipientList icrl = new IntChatRecipientList(rs.getInt("id"),
          request.getParameter("listname"), rs.getInt("uid"), rs
          .getBoolean("isshared"));

      // Closed only after icrl has read id, uid and isshared from the row just written.
      rs.getStatement().close();
      rs = null;

      // Delete users from list
      IntChatDatabaseOperations.executeUpdate(conn,
          "DELETE FROM ic_recipientlistmembers WHERE lid=" + id);

      // Add users to list
      Enumeration<String> e = request.getParameterNames();

      // The DELETE above removed all members first, so the list ends up with exactly the users
      // posted as user<UID>=true (ignoring case). Example: user17=true inserts (id, 17). A
      // non-numeric suffix throws NumberFormatException and gives a 400, but only after the list
      // row and the deletion have already run.
      while (e.hasMoreElements()) {
        String key = e.nextElement();

        if (key.startsWith("user")) {
          // Get UID
          int uid = Integer.parseInt(key.substring("user".length()));

          if (request.getParameter(key).compareToIgnoreCase("true") == 0) {
            IntChatDatabaseOperations.executeUpdate(conn,
                "INSERT INTO ic_recipientlistmembers (lid, uid) VALUES ('"
                + id + "', '" + uid + "')");

            icrl.addMember(uid);
          }
        }
      }

      // Receives the complete list, members included, and whether its shared state changed.
      icsm.onRecipientListUpdated(icrl, sharedStateChanged);

      response.sendRedirect(RecipientListsView.class.getSimpleName()
          + _prefixedSessionId);
    } catch (RetryRequest rr) {
      throw rr;
    } catch (NumberFormatException nfe) {
      // Reached when id or a user<UID> suffix is not a number.
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_BAD_REQUEST, nfe);
      return;
    } catch (Exception e) {
      Tools.makeErrorResponse(request, response,
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      return;
    } finally {
      try {
        if (conn != null) {
          // Runs for every path, including the early returns, and ignores release failures so they
          // do not override the response.
          icsm.getDatabaseConnectionPool().releaseConnection(conn);
        }
      } catch (Exception e) {
      }
    }
  }

}
