/*
 * Handles an authenticated GET that deletes one row from one of five tables, chosen by the "type"
 * parameter and keyed by the integer "id" parameter. Checks run in a fixed order: type, then id,
 * then an ownership check for recipient lists. The first failure is kept in message and turns the
 * response into an HTML error page with a back link. If nothing fails, the row is deleted and the
 * session manager is told through onObjectDeleted. The client is then redirected to the listing
 * page for that type, carrying the original query string. The pooled JDBC connection, if one was
 * obtained, is handed back in the finally block.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Deletes users, groups, message types, recipient lists and LDAP entries.
 */

public class DeleteObject extends _Auth {

  /**
   * Constructor.
   * 
   * @param iccsm -
   *          session manager.
   */
  public DeleteObject(IntChatSessionManager iccsm) throws IllegalArgumentException {
    super(iccsm);
  }

  /**
   * Processes objects removal request.
   * 
   * @param request -
   *          HttpServletRequest object.
   * @param response -
   *          HttpServletResponse object.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // Everything below runs only when doAuth accepts the request; otherwise this method itself
    // writes nothing further.
    if (doAuth(request, response)) {

      Connection conn = null;

      try {
        final IntChatSession _session = icsm.getIntChatSession(request);
        final int UID = _session.getUID();
        final Locale LOCALE = _session.getLocale();
        // This prefix plus session id is appended to every link and redirect target built below.
        // getSession(false) creates no session, so a request without one throws here and ends in
        // the 500 handler.
        final String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();

        // When this yields null, the conn check below skips all remaining work, and this method
        // writes nothing more.
        conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);

        if (conn != null) {

          // Index 0 gates deleting every type other than recipient lists. Index 2 is consulted
          // only for shared recipient lists.
          final boolean[] _modAccess = Tools.getModuleAccess(conn, UID);
          final boolean canAdminUsers = _modAccess[0];

          // back points to the AdminTasks page by default and is switched to RecipientListsView
          // only when the recipient-list rights check fails.
          String type = null, message = null, back = AdminTasks.class.getSimpleName() + _prefixedSessionId;
          int id = -1;

          final ResourceBundle bundle = ResourceBundle.getBundle(
              "avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

          String str = request.getParameter("type");
          if (str != null) {
            str = str.trim();
            type = str;
            if (str.length() == 0) {
              message = bundle.getString("deleteobject_emptyobjecttype");
            } else {
              // Only these five table names pass, and the trimmed value is later used as the table
              // name in the DELETE statement and to pick the redirect. For example, " ic_users "
              // trims to "ic_users" and passes, while "users" yields the wrong-type message with
              // the value appended through getNotNullHTMLString.
              if (str.compareTo("ic_users") != 0 &&
                  str.compareTo("ic_groups") != 0 &&
                  str.compareTo("ic_messagetypes") != 0 &&
                  str.compareTo("ic_recipientlists") != 0 &&
                  str.compareTo("ic_ldap") != 0) {
                message = bundle.getString("deleteobject_wrongobjecttype") + HTMLMisc.getNotNullHTMLString(str);
              }
            }
          } else {
            message = bundle.getString("deleteobject_emptyobjecttype");
          }

          // The id is examined only when the type was accepted, so at most one error message is
          // ever reported.
          if (message == null) {
            str = request.getParameter("id");
            if (str != null) {
              str = str.trim();
              if (str.length() == 0) {
                message = bundle.getString("deleteobject_emptyid");
              } else {
                try {
                  // For example, "42" gives id 42. "4x", or a value outside int range such as
                  // "3000000000", throws NumberFormatException and sets the wrong-id message
                  // instead.
                  id = Integer.parseInt(str);
                } catch (final NumberFormatException nfe) {
                  message = bundle.getString("deleteobject_wrongid") + HTMLMisc.getNotNullHTMLString(str);
                }
              }
            } else {
              message = bundle.getString("deleteobject_emptyid");
            }
          }
          
          // Rights rule for recipient lists: a shared list needs module flag 2, and a private list
          // must belong to the current UID. For example, UID 7 deleting an unshared list owned by
          // uid 9 is refused. If no row matches the id, no message is set and the flow goes on to
          // the delete.
          if (message == null &&
              "ic_recipientlists".equals(type)) {
            ResultSet rs = IntChatDatabaseOperations.executeQuery(conn,
                "SELECT uid, isshared FROM ic_recipientlists WHERE id=" + id);
            if (rs.next()) {
              if ((!_modAccess[2] && rs.getBoolean("isshared"))
                  || (!rs.getBoolean("isshared") && rs.getInt("uid") != UID)) {
                message = bundle.getString("deleteobject_insufficientrights");
                back = RecipientListsView.class.getSimpleName() + _prefixedSessionId;
              }
            }
            // Closes the statement behind this result set; the connection itself stays open until
            // finally.
            rs.getStatement().close();
            rs = null;
          }

          // Display error message if some parameter is missing or wrong.
          if (message != null) {

            // These keys fill the placeholders in the fixed HTML template passed to
            // loadReplacements below.
            final HashMap<String, String> replacements = new HashMap<String, String>();
            replacements.put("_HEAD_", bundle.getString("deleteobject_erroroccured"));
            replacements.put("_MESSAGE_", message);
            replacements.put("_URL_", back);
            replacements.put("_URLTEXT_", bundle.getString("deleteobject_back"));

            // Validation errors are sent with status 200; the failure is conveyed only by the page
            // text.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");

            new IntChatServletWriter(request, response, "UTF-8")
                .writeFinalizing("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">"
                    + HTMLMisc
                        .loadReplacements(
                            "<table cellspacing=0 cellpadding=0 border=0 width=100% height=100%><tr><td align=center valign=center width=100% height=100%><h1 align=center>_HEAD_</h1><p align=center>_MESSAGE_</p><p><a href=_URL_>_URLTEXT_</a></p></td></tr></table>",
                            replacements) + "</body></html>");

            // Returning here skips the delete; the finally block still releases the connection.
            return;
          }
          
          // Non-privileged users can delete recipient lists. Admins can do it too.
          if ("ic_recipientlists".equals(type) ||
              canAdminUsers) {
            
            try {
              // onObjectDeleted runs only if executeUpdate returns without an SQLException. The
              // redirect likewise follows only a successful statement.
              IntChatDatabaseOperations.executeUpdate(conn, "DELETE FROM " + type + " WHERE id=" + id);
              icsm.onObjectDeleted(type, id);

              // Forward to corresponding page.
              final String queryString = request.getQueryString() != null ? "?"
                  + request.getQueryString() : "";

              // Redirect target per type: message types, recipient lists, groups and users (both
              // share one view), and LDAP entries each return to their own listing page.
              if (type.compareTo("ic_messagetypes") == 0) {
                response.sendRedirect(MessageTypesView.class.getSimpleName()
                    + _prefixedSessionId + queryString);
              } else if (type.compareTo("ic_recipientlists") == 0) {
                response.sendRedirect(RecipientListsView.class.getSimpleName()
                    + _prefixedSessionId + queryString);
              } else if (type.compareTo("ic_users") == 0 || type.compareTo("ic_groups") == 0) {
                response.sendRedirect(GroupsUsersView.class.getSimpleName()
                    + _prefixedSessionId + queryString);
              } else if (type.compareTo("ic_ldap") == 0) {
                response.sendRedirect(LDAPView.class.getSimpleName()
                    + _prefixedSessionId + queryString);
              } else {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
              }
              
            } catch (final SQLException se) {
              // Print to log file.
              System.err
                  .println(IntChatConstants.getCurrentTimeString() +
                      "error deleting object from " + type + " with id=" + request.getParameter("id"));
              // After logging, the user gets an error page. back still holds the AdminTasks target
              // here, because its only reassignment happens on a path that has already returned.
              se.printStackTrace(System.err);

              // Explain error to user.
              final HashMap<String, String> replacements = new HashMap<String, String>();
              replacements.put("_HEAD_", bundle.getString("deleteobject_errordeleting"));
              replacements.put("_MESSAGE_", bundle.getString("deleteobject_text") + "<br><br>");
              replacements.put("_URL_", back);
              replacements.put("_URLTEXT_", bundle.getString("deleteobject_toadmin"));

              response.setStatus(HttpServletResponse.SC_OK);
              response.setContentType("text/html");
              response.setCharacterEncoding("UTF-8");

              new IntChatServletWriter(request, response, "UTF-8")
                  .writeFinalizing("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">"
                      + HTMLMisc
                          .loadReplacements(
                              "<table cellspacing=0 cellpadding=0 border=0 width=100% height=100%><tr><td align=center valign=center width=100% height=100%><h1 align=center>_HEAD_</h1><p align=center>_MESSAGE_</p><p><a href=_URL_>_URLTEXT_</a></p></td></tr></table>",
                              replacements) + "</body></html>");
            }
            
          } else {
            // A user without the user-administration flag who asks to delete anything other than a
            // recipient list gets 403 with no body.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
          }
        }

      } catch (final RetryRequest rr) {
        // RetryRequest is rethrown unchanged so Jetty can handle it, instead of the generic
        // handler turning it into a 500.
        throw rr;
      } catch (final NumberFormatException nfe) {
        // The id parse handles its own NumberFormatException, so this handler only sees ones
        // thrown elsewhere in the block; they become 400.
        Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
      } catch (final Exception e) {
        Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      } finally {
        // A failure while returning the connection to the pool is ignored, so it cannot replace
        // the response already produced.
        try {
          if (conn != null) {
            icsm
                .getDatabaseConnectionPool()
                .releaseConnection(conn);
          }
        } catch (final Exception e) {
          // Don't care about these errors.
        }
      }
    }
  }
}
