package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Servlet that renders the HTML form for creating or editing a recipient list, with one checkbox
 * per valid user.
 */
public class RecipientListEdit1 extends _Auth {

  /**
   * Constructor.
   * 
   * @throws IllegalArgumentException
   */
  public RecipientListEdit1(IntChatSessionManager iccsm)
  throws IllegalArgumentException {
    super(iccsm);
  }

  /**
   * Handles the GET method.
   * 
   * The request should have a parameter <code>id</code>. If the parameter equals
   * -1, an empty form will be displayed for adding a new public or personal
   * recipient list. Otherwise, a form pre-filled with the data of the
   * recipient list with the specified ID will be displayed.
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
      // Get session object
      IntChatSession _session = icsm.getIntChatSession(request);

      // Get session data
      int UID = _session.getUID();
      Locale LOCALE = _session.getLocale();
      String _prefixedSessionId = icsm.getSessionURLPrefix()
      + request.getSession(false).getId();

      // Get JDBC connection
      if ((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
          response, HttpServletResponse.SC_FOUND)) == null) {
        // Unlike the POST handlers, the status passed for a missing connection here is 302
        // (SC_FOUND).
        return;
      }

      // Get module access rights
      boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);

      // Get parameters
      int id = Integer.parseInt(request.getParameter("id"));

      // Get name and visibility of the list to be edited
      ResultSet rs = IntChatDatabaseOperations.executeQuery(conn,
          "SELECT listname, isshared FROM ic_recipientlists WHERE id=" + id
          + (moduleAccess[2] ? " AND (isshared=TRUE OR uid=" + UID + ")"
              : " AND isshared=FALSE AND uid=" + UID));

      // These defaults are what the form shows for id -1, the new-list case.
      String listname = "";
      boolean isshared = false;

      // && binds tighter than ||, so this reads (no row and id >= 0) or id < -1. Example: id -5
      // gives 404, while id -1 gives an empty form even though nothing matched. With
      // moduleAccess[2] set, the lookup matches shared lists or the user's own; without it, only
      // the user's own non-shared lists.
      if (!rs.next() && id > -1 || id < -1) {
        // List not found
        rs.getStatement().close();
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      // For id -1 the cursor is not on a row, so reading columns here would throw.
      if (id > -1) {
        listname = rs.getString("listname");
        isshared = rs.getBoolean("isshared");
      }

      rs.getStatement().close();
      rs = null;

      // Get locale info
      ResourceBundle bundle = ResourceBundle.getBundle(
          "avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

      // Send response
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("text/html");
      response.setCharacterEncoding("UTF-8");

      IntChatServletWriter writer = new IntChatServletWriter(request, response,
          "UTF-8");

      // Send head of page
      writer
      .write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"
          + "<html><head>"
          + "<title>Internal Chat</title></head>"
          + "<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">"
          + "<table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC><tr><td width=50%><small>&nbsp;</small></td><td width=50% align=right><small><a href="
          + RecipientListsView.class.getSimpleName()
          + _prefixedSessionId
          + ">"
          + bundle.getString("recipientlistedit1_toexisting")
          + "</a></small></td></tr></table>"
          + "<h1 align=center>"
          + bundle.getString("recipientlistedit1_editlist")
          + "</h1>"
          + "<form method=POST action="
          + RecipientListEdit2.class.getSimpleName()
          + _prefixedSessionId
          + "><input type=hidden name="
          + "id" + " value=" + id + ">"
          + "<table cellspacing=8 cellpadding=0 border=0 width=100%>");

      // Send input for listname
      writer.write(HTMLMisc.addTwoColumnTableRow(bundle
          .getString("recipientlistedit1_listname"),
          "<input name=listname type=text value=\""
          + AdminTasks.escapeHtml(listname) + "\">", true));

      // The keys "true" and "false" are the submitted values that RecipientListEdit2 parses. The
      // linked map keeps Yes before No in the options.
      LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
      lhm.put("true", bundle.getString("recipientlistedit1_yes"));
      lhm.put("false", bundle.getString("recipientlistedit1_no"));

      // Send input for visibility
      writer.write(HTMLMisc.addTwoColumnTableRow(bundle
          .getString("recipientlistedit1_isshared"),
          "<select name=isshared>"
          + HTMLMisc.generateOptions(lhm, isshared ? "true" : "false")
          + "</select>", true));

      lhm.clear();

      // Get all users
      writer.write("<tr><td colspan=2 align=center><h2 align=center>"
          + bundle.getString("recipientlistedit1_listmembers")
          + "</h2></td></tr>");

      // The LEFT OUTER JOIN keeps every valid user. ismember is true only where a membership row
      // for this list exists, so for id -1 every box is unchecked.
      rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT id, username, uid IS NOT NULL AS ismember FROM"
          + " (SELECT id, username FROM ic_users WHERE isvalid=TRUE) AS t1"
          + " LEFT OUTER JOIN (SELECT uid FROM ic_recipientlistmembers WHERE lid="
          + id
          + ") AS t2 ON t1.id=t2.uid ORDER BY username");

      // Print a checkbox for each user, two per row
      while (rs.next()) {
        writer.write("<tr><td>");
        printBox(writer, rs);
        writer.write("</td><td>");
        // The second next() moves the next user into the right-hand cell. With an odd count, for
        // example 5 users, the third row has one box and a blank cell.
        if (rs.next()) {
          printBox(writer, rs);
        } else {
          writer.write("&nbsp;");
        }
        writer.write("</td></tr>");
      }

      rs.getStatement().close();
      rs = null;

      lhm = null;

      // Send foot of page
      writer.writeFinalizing("<tr><td colspan=2><input type=submit value=\""
          + bundle.getString("recipientlistedit1_submit")
          + "\"></td></tr></table>"
          + "</form>" + "</body></html>");
    } catch (RetryRequest rr) {
      throw rr;
    } catch (NumberFormatException nfe) {
      // A missing or non-numeric id becomes 400, because Integer.parseInt also throws
      // NumberFormatException on null.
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
          icsm.getDatabaseConnectionPool().releaseConnection(conn);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Prints a checkbox for the user in the current row, checked if the user
   * is a member of the list.
   * 
   * @param writer
   * @param rs
   * @throws SQLException
   * @throws IOException 
   */
  private void printBox(IntChatServletWriter writer, ResultSet rs)
  throws SQLException, IOException {
    // The name user<id> with value true is what RecipientListEdit2 reads. Unchecked boxes are not
    // submitted, so an absent key means the user is not a member.
    writer.write("<input type=checkbox name=user" + rs.getString("id")
        + " value=" + "true"
        + (rs.getBoolean("ismember") ? " checked" : "") + ">"
        + AdminTasks.escapeHtml(rs.getString("username")));
  }

}
