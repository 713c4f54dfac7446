/*
 * Shows one file message, selected by the numeric id parameter: its file name, sender and send
 * time, then a table of each recipient and what they did with it. The first query matches only a
 * message whose type uses the files template, so any other id yields 404. The second query lists
 * that message's recipients by username. Each status cell is picked from the processed flag and
 * the pcomment text, and a saved-to path is shown only to the recipient who saved it. Dates use
 * the session's locale and time zone.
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
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

public class FileDetails extends _Auth {

  /**
   * Constructor.
   * 
   * @param iccsm -
   *          session manager.
   */
  public FileDetails(IntChatSessionManager iccsm) throws IllegalArgumentException {
    super(iccsm);
  }

  /**
   * Processes file details request.
   * 
   * @param request -
   *          HttpServletRequest object.
   * @param response -
   *          HttpServletResponse object.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    if (doAuth(request, response)) {

      Connection conn = null;
      ResultSet rs = null;

      try {

        // Parsed before any connection is taken. A missing id makes parseLong throw
        // NumberFormatException, and so does "12abc"; both end in the 400 handler.
        final long id = Long.parseLong(request.getParameter("id"));

        conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);

        if (conn != null) {

          // Joins the message to its sender and its type. The templatename filter limits matches
          // to file messages.
          rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT " +
          		"ic_users.username, ic_messages.mhead, ic_messages.mbody, ic_messages.mdate " +
          		"FROM ic_users, ic_messages, ic_messagetypes " +
          		"WHERE ic_messages.id=" + id + " " +
          		"AND ic_messages.tid=ic_messagetypes.id " +
          		"AND ic_users.id=ic_messages.sid " +
          		"AND ic_messagetypes.templatename='" + IntChatConstants.MessageTemplates.IC_FILES + "'");

          // No matching file message gives 404 with no body.
          if (rs.next()) {

            final IntChatSession _session = icsm.getIntChatSession(request);
            final Locale LOCALE = _session.getLocale();
            // mdate and pdate are read as epoch milliseconds and formatted at MEDIUM date and time
            // length in the viewer's locale and time zone.
            final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LOCALE);
            df.setTimeZone(_session.getTimeZone());

            final ResourceBundle bundle = ResourceBundle.getBundle(
                "avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");

            final IntChatServletWriter writer = new IntChatServletWriter(request, response, "UTF-8");

            writer.write(//
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\"><table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC><tr><td width=100%><small>&nbsp;</small></td></tr></table><h1 align=center>"
                    +
                    bundle.getString("filedetails_title")
                    + "</h1>" +
                    "<p>" +
                    "<b>" + bundle.getString("filedetails_filename") + ":</b> " + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("mhead"))) + "<br>" +
                    "<b>" + bundle.getString("filedetails_sender") + ":</b> " + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("username"))) + "<br>" +
                    "<b>" + bundle.getString("filedetails_senddate") + ":</b> " + df.format(new Date(rs.getLong("mdate"))) +
                    "</p>");

            // The first statement is closed before rs is reused for the recipient query.
            rs.getStatement().close();
            rs = null;

            // Show details of this file activity.
            rs = IntChatDatabaseOperations
                .executeQuery(
                    conn,
                    "SELECT ic_users.username, ic_recipients.rid, ic_recipients.processed, ic_recipients.pcomment, ic_recipients.pdate " +
                    "FROM ic_users, ic_recipients " +
                    "WHERE ic_users.id=ic_recipients.rid " +
                    "AND ic_recipients.mid=" + id + " " +
                    "ORDER BY username");


            writer.write("<table cellspacing=0 cellpadding=4 border=1 width=100%><tr><th>"
                + bundle.getString("filedetails_recipient")
                + "</th>" +
                "<th>"
                + bundle.getString("filedetails_status")
                + "</th>" +
                "</tr>");


            while (rs.next()) {

              // A null pcomment is mapped to an empty string so the status checks below can call
              // equals and length on it.
              String savedTo = rs.getString("pcomment"); 
              if (savedTo == null) {
                savedTo = ""; 
              }

              // Status chain: unprocessed shows no action; pcomment equal to FILE_NOT_FOUND shows
              // not found; an empty pcomment shows deleted with pdate; otherwise saved with pdate.
              // For example, if recipient 5 saved the file, the path is shown only when the
              // viewer's UID is also 5; other viewers see just the date.
              writer
                  .write("<tr>" +
                  		"<td valign=top>" +
                  		"<nobr>" + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(rs.getString("username"))) + "</nobr>" +
                  		"</td>" +
                  		"<td valign=top>" +

                  		       (!rs.getBoolean("processed") ?  
                  		    		   
                  		    		   bundle.getString("filedetails_noaction") // No action yet
                  		    		   
                  		    		   : IntChatConstants.FileOperations.FILE_NOT_FOUND.equals(savedTo) ?
                  		    				   
                  		    				   bundle.getString("filedetails_notfound") // Not found
                  		    				   
                  		    				   : savedTo.length() == 0 ?
                  		    						   
                  		    						   bundle.getString("filedetails_deleted") + df.format(new Date(rs.getLong("pdate"))) // Deleted
                  		    						   
                  		    						   : bundle.getString("filedetails_saved") +
                  		    						   
                  		    						df.format(new Date(rs.getLong("pdate"))) +
                  		    				          (rs.getInt("rid") == _session.getUID() ? "<br>" + "<nobr>" +
                  		    				          		   bundle.getString("filedetails_to") + HTMLMisc.getNotNullHTMLString(AdminTasks.escapeHtml(savedTo)) + "</nobr>" : "") 
                  		    								   
                  		       ) + 
                  		 "</td>" +
                  		 "</tr>");
            }

            // Cleared so the check below and the finally block do not close this statement again.
            rs.getStatement().close();
            rs = null;

            writer.writeFinalizing("</table></body></html>");
            
          } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          }

          // Reached with a live rs only on the 404 path, where the first query's result set is
          // still open.
          if (rs != null) {
            rs.getStatement().close();
            rs = null;
          }
        }

      } catch (final RetryRequest rr) {
        throw rr;
      } catch (final NumberFormatException nfe) {
        // Covers a missing or malformed id parameter, answered with 400.
        Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
      } catch (final Exception e) {
        Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      } finally {
        try {
          // Closes any statement left open when an exception interrupted the normal closes.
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
