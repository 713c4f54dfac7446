package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseConnectionPool;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Message history search: GET partyid (-1 = everyone), datefrom, dateto
 * (yyyy-mm-dd, both inclusive, days in the user's time zone), search (text in
 * head or body, may be empty). Answers with an IntChatMessageList of the
 * messages the caller sent or received, of the message types the caller may
 * read.
 */
public class History extends _Auth {

  /**
   * Constructor.
   * 
   * @param iccsm -
   *          session manager.
   */
  public History(IntChatSessionManager iccsm) throws IllegalArgumentException {
    super(iccsm);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Check for authentication
    if (!doAuth(request, response)) {
      return;
    }

    // Searches use the heavy pool. The finally must release to this same pool, not the default
    // one.
    final IntChatDatabaseConnectionPool pool = icsm.getHeavyDatabaseConnectionPool();
    Connection conn = null;

    try {
      // Get session data
      IntChatSession _session = icsm.getIntChatSession(request);
      int UID = _session.getUID();

      // Parse request
      int partyID = Integer.parseInt(request.getParameter("partyid"));
      // from is midnight starting datefrom, and to is midnight after dateto. With mdate<to this
      // makes dateto inclusive: equal dates give one day of 24 hours, or 23 or 25 on a
      // daylight-saving change.
      long from = getDayStart(request.getParameter("datefrom"), _session.getTimeZone(), 0);
      long to = getDayStart(request.getParameter("dateto"), _session.getTimeZone(), 1);
      String search = request.getParameter("search");
      // The search is lowercased to match the LOWER() applied to head and body in the query.
      search = search != null ? search.trim().toLowerCase() : "";

      // Get JDBC connection
      if ((conn = getJDBCConnection(pool, request, response,
          HttpServletResponse.SC_FOUND)) == null) {
        return;
      }

      // The first branch covers messages the caller sent, to partyid or to anyone if it is -1. The
      // second covers messages the caller received, from partyid or from anyone. A type with no
      // row for the caller falls back to its default permission, and IC_NONE hides it.
      PreparedStatement ps = conn.prepareStatement(
          "SELECT ic_messages.* " +
          "FROM ic_messages " +
          "INNER JOIN ic_messagetypes ON ic_messages.tid=ic_messagetypes.id " +
          "LEFT OUTER JOIN ic_permissions ON ic_permissions.tid=ic_messagetypes.id AND ic_permissions.uid=? " +
          "WHERE COALESCE(ic_permissions.permission, ic_messagetypes.defaultpermission)<>? " +
          "AND ic_messages.mdate>=? AND ic_messages.mdate<? " +
          "AND ((ic_messages.sid=? AND (?=-1 OR EXISTS (SELECT 1 FROM ic_recipients WHERE mid=ic_messages.id AND rid=?))) " +
          "OR ((?=-1 OR ic_messages.sid=?) AND EXISTS (SELECT 1 FROM ic_recipients WHERE mid=ic_messages.id AND rid=?))) " +
          (search.length() > 0 ? "AND (LOWER(ic_messages.mhead) LIKE ? OR LOWER(ic_messages.mbody) LIKE ?) " : "") +
          "ORDER BY ic_messages.id");
      // The binds must follow the order of the ? marks above: ten fixed, then two more only when
      // the search text is not empty.
      int i = 0;
      ps.setInt(++i, UID);
      ps.setString(++i, IntChatConstants.PermissionType.IC_NONE.name());
      ps.setLong(++i, from);
      ps.setLong(++i, to);
      ps.setInt(++i, UID);
      ps.setInt(++i, partyID);
      ps.setInt(++i, partyID);
      ps.setInt(++i, partyID);
      ps.setInt(++i, partyID);
      ps.setInt(++i, UID);
      if (search.length() > 0) {
        // Backslash is doubled first, so the backslashes added before % and _ are not doubled too.
        // For example, a_1% becomes %a\_1\%%.
        String pattern = "%" + search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        ps.setString(++i, pattern);
        ps.setString(++i, pattern);
      }
      IntChatMessageList icml = new IntChatMessageList();
      ArrayList<IntChatMessage> messages = OfflineMessages.getMessages(conn, ps);
      for (int j = 0; j < messages.size(); j++) {
        icml.addMessage(messages.get(j));
      }

      // Send XML object to client
      Tools.makeResponseWithElement(request, response, icml);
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
          pool.releaseConnection(conn);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * The start of the day (plus the given days) of a yyyy-mm-dd date in the
   * time zone, in milliseconds.
   * 
   * @throws NumberFormatException
   *           if the date is not of that form
   */
  private static long getDayStart(String date, TimeZone tz, int addDays) {
    // An unparsable date becomes NumberFormatException, which doGet answers with 400.
    String[] ymd = Tools.dateToArray(date);
    if (ymd == null) {
      throw new NumberFormatException("wrong date: " + date);
    }
    Calendar c = Calendar.getInstance(tz);
    // clear() zeroes the hour, minute, second and millisecond, which would otherwise hold the
    // current time.
    c.clear();
    // Calendar months are zero-based, so "05" becomes 4.
    c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
    // add carries across month and year ends, so the last day of a month plus 1 is the first of
    // the next.
    c.add(Calendar.DAY_OF_MONTH, addDays);
    return c.getTimeInMillis();
  }
}
