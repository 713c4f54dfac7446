/*
 * Renders an authenticated HTML directory of users from ic_users, sorted by username, as one table
 * row per user. Above the table sit a link that toggles disabled users and a save link. The
 * showDisabled parameter, with any value, both removes the isvalid filter from the query and turns
 * the toggle link into a hide link. Output is streamed through IntChatServletWriter as rows are
 * read and closed with writeFinalizing. The statement and the pooled connection are released in
 * finally.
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
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Shows the directory of users with their positions, phones, faxes and e-mails.
 */

public class DirectoryView extends _Auth {

  /**
   * Only the presence of this parameter is tested, so "?showDisabled=false" still shows disabled
   * users.
   */
  private static final String showDisabled = "showDisabled";

  /**
   * Constructor.
   * 
   * @param iccsm -
   *          session manager.
   */
  public DirectoryView(IntChatSessionManager iccsm) throws IllegalArgumentException {
    super(iccsm);
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    if (doAuth(request, response)) {

      Connection conn = null;
      ResultSet rs = null;

      try {

        final IntChatSession _session = icsm.getIntChatSession(request);
        final Locale LOCALE = _session.getLocale();
        // Appended to the toggle link and to every user link so they carry the current session.
        final String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();

        // A null connection skips the page entirely; this method then writes nothing itself.
        conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);

        if (conn != null) {

          final ResourceBundle bundle = ResourceBundle.getBundle(
              "avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

          // Status and headers are set before the writer is created and anything is written to the
          // body.
          response.setStatus(HttpServletResponse.SC_OK);
          response.setContentType("text/html");
          response.setCharacterEncoding("UTF-8");

          final IntChatServletWriter writer = new IntChatServletWriter(request, response, "UTF-8");

          // When disabled users are shown, the toggle links back without the parameter and reads
          // as hide. Otherwise it adds ?showDisabled=true and reads as show.
          writer.write(//
              "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\"><table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC><tr><td width=50%><small><a href="
                  +
                  // Link toggling whether disabled users are shown.
                  DirectoryView.class.getSimpleName()
                  + _prefixedSessionId
                  + ((request.getParameter(DirectoryView.showDisabled) != null) ? (">" + bundle
                      .getString("directoryview_hidedisabled")) : ("?" + DirectoryView.showDisabled
                      + "=true>" + bundle
                      .getString("directoryview_showdisabled"))) + "</a></small></td><td width=50% align=right><small>"
                  +
                  // Save link.
                  "<a href=" + IntChatConstants.SAVE + ">"
                  + bundle.getString("directoryview_save")
                  + "</a></small></td></tr></table><h1 align=center>"
                  + bundle.getString("directoryview_directory")
                  + "</h1><table cellspacing=0 cellpadding=4 border=1 width=100%><tr><th valign=top>"
                  + bundle.getString("directoryview_name")
                  + "</th><th valign=top>"
                  + bundle.getString("directoryview_position")
                  + "</th><th valign=top>"
                  + bundle.getString("directoryview_phonelocal")
                  + "</th><th valign=top>"
                  + bundle.getString("directoryview_phoneext")
                  + "</th><th valign=top>"
                  + bundle.getString("directoryview_phonemob")
                  + "</th><th valign=top>"
                  + bundle.getString("directoryview_fax")
                  + "</th><th valign=top>" + bundle.getString("directoryview_email") + "</th></tr>");

          // Without showDisabled only rows with isvalid=TRUE are listed; with it, every user is
          // listed.
          rs = IntChatDatabaseOperations
              .executeQuery(
                  conn,
                  "SELECT id, username, email, phonelocal, phoneext, phonemob, fax, userposition FROM ic_users"
                      + (request.getParameter(DirectoryView.showDisabled) != null ? "" : " WHERE isvalid=TRUE")
                      + " ORDER BY username");

          // Cells follow the header order. The username links to UserView in a new window by id,
          // and every text column goes through AdminTasks.escapeHtml and then getNotNullHTMLString
          // before output.
          while (rs.next()) {

            writer.write("<tr><td valign=top><b><a target=_blank href="
                + UserView.class.getSimpleName() + _prefixedSessionId + "?id=" + rs.getInt("id")
                + ">" + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("username"))) + "</a></b></td><td valign=top>"
                + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("userposition"))) + "</td><td valign=top>"
                + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("phonelocal"))) + "</td><td valign=top>"
                + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("phoneext"))) + "</td><td valign=top>"
                + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("phonemob"))) + "</td><td valign=top>"
                + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("fax"))) + "</td><td valign=top>"
                + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("email"))) + "</td></tr>");
          }

          // Closing and nulling rs here stops the finally block from closing the same statement a
          // second time.
          rs.getStatement().close();
          rs = null;

          // writeFinalizing writes the closing table and page tags as the last output.
          writer.writeFinalizing("</table></body></html>");
        }

      } catch (final RetryRequest rr) {
        throw rr;
      } catch (final Exception e) {
        // RetryRequest is handled above and rethrown. Any other failure, including one partway
        // through the rows, is passed to makeErrorResponse with status 500.
        Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      } finally {
        try {
          // Closes the statement only when the loop ended by an exception, since the normal path
          // already cleared rs.
          if (rs != null) rs.getStatement().close();
        } catch (final Exception e) {
        }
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
