/*
 * Renders a per-user work-time report from the journal table for the date range and users posted
 * by the JournalEdit form. The post is validated step by step, and each check runs only while no
 * message is set, so the first failure wins and is shown on an error page linking back to
 * JournalEdit. On success the selection may be stored in ic_journalselection. One query then
 * returns the matching journal rows sorted by user name and arrival, and a single pass writes one
 * table per user and one row per calendar day in that user's time zone.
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
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Visualisiert das Journal der gewählten Benutzer.
 */
public class JournalView extends _Auth
{
	public JournalView(IntChatSessionManager iccsm) throws IllegalArgumentException
	{
		super(iccsm);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// doAuth comes before any database work; on false the method returns without writing
		// anything of its own.
		if(!doAuth(request, response)) return;
		Connection conn = null;
		ResultSet rs = null;

		try
		{
			// Get Session, User id, Session Id and locale
			IntChatSession _session = icsm.getIntChatSession(request);
			int UID = _session.getUID();
			Locale LOCALE = _session.getLocale();
			// The manager's URL prefix plus the session id, appended to the JournalEdit links
			// written below.
			String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();
			
			// Establish JDBC connection
			conn = this.getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			// A null connection ends the request here without writing a page.
			if(conn == null) return;
			
			// Check if the user has this function
			boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
			// Access is decided by the flag at index 3 of the array from Tools.getModuleAccess;
			// without it only a 403 status is set, with no body.
			if(!moduleAccess[3])
			{
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			
			// Get locale resource
			ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

			// Holds the first error found; every later step runs only while it is still null, so
			// once one check fails the rest are skipped.
			String message = null;
			
			// Check values
			message = this.checkDateField(request.getParameter("from_year"), bundle.getString("journalview_nullfromyear"), bundle.getString("journalview_wrongfromyear"));
			if(message == null) message = this.checkDateField(request.getParameter("from_month"), bundle.getString("journalview_nullfrommonth"), bundle.getString("journalview_wrongfrommonth"));
			if(message == null) message = this.checkDateField(request.getParameter("from_day"), bundle.getString("journalview_nullfromday"), bundle.getString("journalview_wrongfromday"));
			if(message == null) message = this.checkDateField(request.getParameter("to_year"), bundle.getString("journalview_nulltoyear"), bundle.getString("journalview_wrongtoyear"));
			if(message == null) message = this.checkDateField(request.getParameter("to_month"), bundle.getString("journalview_nulltomonth"), bundle.getString("journalview_wrongtomonth"));
			if(message == null) message = this.checkDateField(request.getParameter("to_day"), bundle.getString("journalview_nulltoday"), bundle.getString("journalview_wrongtoday"));
			
			// Parsed only when every check above has passed, so a missing or wrong field ends on
			// the error page. A single digit gets a leading zero: month "3" and day "7" in year
			// 2024 become "2024-03-07 00:00:00". A number Timestamp cannot take, such as month
			// "13", throws an IllegalArgumentException and produces a 500 response.
			Timestamp from = message != null ? null : Timestamp.valueOf(request.getParameter("from_year") + "-" + (request.getParameter("from_month").length() > 1 ? request.getParameter("from_month") : "0" + request.getParameter("from_month")) + "-" + (request.getParameter("from_day").length() > 1 ? request.getParameter("from_day") : "0" + request.getParameter("from_day")) + " 00:00:00");
			Timestamp to = message != null ? null : Timestamp.valueOf(request.getParameter("to_year") + "-" + (request.getParameter("to_month").length() > 1 ? request.getParameter("to_month") : "0" + request.getParameter("to_month")) + "-" + (request.getParameter("to_day").length() > 1 ? request.getParameter("to_day") : "0" + request.getParameter("to_day")) + " 00:00:00");
			
			// From Date must be lower than To Date.
			if(message == null && from.compareTo(to) > 0) message = bundle.getString("journalview_wrongdateorder");
			
			// Collects the user condition as (ic_users.id=A OR ic_users.id=B ...); because it
			// starts with "(", a length of 1 later means no user was added.
			StringBuffer query = new StringBuffer("(");

            // Create userlist
			Enumeration<String> e;
			ArrayList<Integer> members = new ArrayList<Integer>();
			if(message == null)
			{
				e = request.getParameterNames();
				while(e.hasMoreElements())
				{
					String key = e.nextElement();
					if(key.startsWith("user"))
					{
						// Any parameter named "user" followed by a number selects that id; a
						// suffix that is not a number throws NumberFormatException and gives a 400
						// response. Only the value "true", in any case, counts: user12=TRUE adds
						// ic_users.id=12.
						int uid = Integer.parseInt(key.substring(4));
						
						if(request.getParameter(key).compareToIgnoreCase("true") == 0)
						{
                            // The separator goes before every term but the first, which is
                            // detected by the buffer still holding only "(".
                            if(query.length() > 1) query.append(" OR ");
							query.append("ic_users.id=" + uid);
							members.add(new Integer(uid));
						}
					}
				}
				// With no selected user the request ends on the error page; otherwise the clause
				// is closed so it can be joined with AND in the query.
				if(query.length() == 1)
					message = bundle.getString("journalview_nomembers");
				else
					query.append(")");
			}

			IntChatServletWriter writer = new IntChatServletWriter(request, response, "UTF-8");
			
			if(message != null)
			{
				HashMap<String, String> replacements = new HashMap<String, String>();
				
				replacements.put("_HEAD_", bundle.getString("journalview_erroroccured"));
				replacements.put("_MESSAGE_", message);
				// The back link leads to JournalEdit with the session suffix.
				replacements.put("_URL_", JournalEdit.class.getSimpleName() + _prefixedSessionId);
				replacements.put("_URLTEXT_", bundle.getString("journalview_back"));
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("text/html");
				response.setCharacterEncoding("UTF-8");
				
				// Only the inner table goes through HTMLMisc.loadReplacements with the map above;
				// writeFinalizing is used because this is the last output of the request.
				writer.writeFinalizing("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" +
									   "<html>" +
									   "<head>" +
									   "<title>Internal Chat</title>" +
									   "</head>" +
									   "<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">" +
									   HTMLMisc.loadReplacements("<table cellspacing=0 cellpadding=0 border=0 width=100% height=100%>" +
											   	   		   "<tr><td align=center valign=center width=100% height=100%>" +
											   	   		   "<h1 align=center>_HEAD_</h1>" +
											   	   		   "<p align=center>_MESSAGE_</p>" +
											   	   		   "<p><a href=_URL_>_URLTEXT_</a></p>" +
											   	   		   "</td></tr>" +
											   	   		   "</table>", replacements) +
									   "</body>" +
									   "</html>");
				
				return;
			}
						
            // Save journal selection
			String saveSelection = request.getParameter("saveselection");
			// With saveselection=true the current user's stored selection is replaced: all its
			// rows are deleted first, then one row is inserted per selected user.
			if(saveSelection != null && saveSelection.compareToIgnoreCase("true") == 0)
			{
				IntChatDatabaseOperations.executeUpdate(conn, "DELETE FROM ic_journalselection WHERE uid=" + UID);
				
				for(int i = 0; i < members.size(); i++)
					IntChatDatabaseOperations.executeUpdate(conn, "INSERT INTO ic_journalselection (uid, sid) VALUES ('" + UID + "', '" + Integer.toString(members.get(i)) + "')");
			}

			// Create report header
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			
			// The header bar links to a new report (JournalEdit) and to the save action.
			writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" +
						 "<html>" +
						 "<head>" +
						 "<title>Internal Chat</title>" +
						 "</head>" +
						 "<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">" +
						 "<table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC>" +
						 "<tr><td width=50%><small><a href=" + JournalEdit.class.getSimpleName() + _prefixedSessionId + ">" + bundle.getString("journalview_newreport") + "</a></small></td><td width=50% align=right><small>" +
						 "<a href=" + IntChatConstants.SAVE + ">" + bundle.getString("journalview_save") + "</a></small></td></tr>" +
						 "</table>" +
						 "<h1 align=center>" + bundle.getString("journalview_journal") + "</h1>");
			
			// The midnight values are in the server's default zone; moving them by that zone's
			// offset less the session time zone's gives midnight of the same days for the viewer.
			// The upper bound adds one more day (86400000 ms) so that entries made on the "to" day
			// are included.
			long fromMs =  from.getTime();
			fromMs =  fromMs + TimeZone.getDefault().getOffset(fromMs) - _session.getTimeZone().getOffset(fromMs);
			long toMs =  to.getTime();
			toMs =  toMs + TimeZone.getDefault().getOffset(toMs) - _session.getTimeZone().getOffset(toMs);
			
			// Rows come sorted by user name, then arrival, which the loop relies on, since it
			// finds user and day changes only by comparing each row with the previous one.
			// timediff is each entry's _out minus _in, and both columns are handled as epoch
			// milliseconds.
			rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT ic_users.id, ic_users.username, ic_users.timezone, ic_journal._in, ic_journal._out, (ic_journal._out - ic_journal._in) AS timediff FROM ic_users, ic_journal WHERE " + query.toString() + " AND ic_users.id=ic_journal.uid AND ic_journal._in>=" + fromMs + " AND ic_journal._in<=(" + toMs + " + 86400000) ORDER BY username, _in");
			
			// uid and year/month/day remember the previous row's user and day, with -1 meaning
			// none yet; found tells whether a table and an open day row exist that must be closed.
			int uid = -1;
			boolean found = false;
			
			GregorianCalendar cal = new GregorianCalendar();
			java.util.TimeZone tz = java.util.TimeZone.getDefault();
			int year = -1;
			int month = -1;
			int day = -1;
			// interval sums the current day's timediff values and _out keeps the last row's leave
			// time; together they fill the two cells that close a day row.
			long interval = 0;
			long _out = -1;
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, LOCALE);
            DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LOCALE);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, LOCALE);
			
			while(rs.next())
			{
				// At this point cal still uses the zone of the previous row's user; on a user
				// change the uid test below closes the open row regardless of the day fields.
				cal.setTimeInMillis(rs.getLong("_in"));
				
				// Once a row is open, a change of day or user closes it: the leave cell shows the
				// last _out as date and time, and the work-time cell shows the summed durations.
				if(found)
					if(cal.get(GregorianCalendar.YEAR) != year ||
					   cal.get(GregorianCalendar.MONTH) != month ||
					   cal.get(GregorianCalendar.DAY_OF_MONTH) != day ||
					   uid != rs.getInt("id"))
						writer.write(dateTimeFormat.format(new Date(_out)) + "</td><td valign=top>" + formatDuration(interval) + "</td></tr>");
				

				// A new user starts a new table with a heading and column titles, after closing
				// the previous user's table if there is one.
				if(uid != rs.getInt("id"))
				{
					uid = rs.getInt("id");
					
					if(found) writer.write("</table>");
					
					writer.write("<h2>" + escapeHtml(rs.getString("username")) + "</h2>" +
								 "<table cellspacing=0 cellpadding=4 border=1 width=100%>");
					writer.write("<tr>" +
								 "<th valign=top width=24%>" + bundle.getString("journalview_date") + "</th>" +
								 "<th valign=top width=18%>" + bundle.getString("journalview_arrive") + "</th>" +
								 "<th valign=top width=40%>" + bundle.getString("journalview_leave") + "</th>" +
								 "<th valign=top width=18%>" + bundle.getString("journalview_worktime") + "</th>" +
								 "</tr>");
					found = true;

					// The user's time zone id is read with a separate query, and its statement is
					// closed at once; if the user row is missing, the server default is used, and
					// an id TimeZone.getTimeZone does not know gives GMT.
					ResultSet rs1 = IntChatDatabaseOperations.executeQuery(conn, "SELECT timezone FROM ic_users WHERE id=" + uid);
					
					if(rs1.next())
						tz = java.util.TimeZone.getTimeZone(rs1.getString("timezone"));
					else
						tz = java.util.TimeZone.getDefault();
					
	            	rs1.getStatement().close();
	            	rs1 = null;
					
					// After setTimeZone, the get calls on cal return the fields of the same
					// instant in this user's zone, and the three formats print in that zone too.
					cal.setTimeZone(tz);

					dateFormat.setTimeZone(tz);
					dateTimeFormat.setTimeZone(tz);
		            timeFormat.setTimeZone(tz);
					
					// Resetting the day forces the check below to open a new day row for the new
					// user's first entry.
					year = -1;
					month = -1;
					day = -1;
				}
				
				// A new day opens a row with the date and the arrival time of its first entry, and
				// restarts the sum; the leave and work-time cells stay open until the day ends.
				// Example: entries 08:00–12:00 and 13:00–17:30 give one row with arrival 08:00,
				// leave 17:30 and work time 8:30:00 (14400000 + 16200000 ms), so the break is not
				// counted.
				if(cal.get(GregorianCalendar.YEAR) != year || cal.get(GregorianCalendar.MONTH) != month || cal.get(GregorianCalendar.DAY_OF_MONTH) != day)
				{
					year = cal.get(GregorianCalendar.YEAR);
					month = cal.get(GregorianCalendar.MONTH);
					day = cal.get(GregorianCalendar.DAY_OF_MONTH);
					interval = 0;
					Date date = new Date(cal.getTimeInMillis());
					writer.write("<tr>" +
								 "<th valign=top>" + dateFormat.format(date) + "</th>" +
								 "<td valign=top>" + timeFormat.format(date) + "</td>" +
								 "<td valign=top>");
				}
				
				interval = interval + rs.getLong("timediff");
				_out = rs.getLong("_out");
			}
        	// Clearing rs after closing its statement keeps the finally block from closing it
        	// again.
        	rs.getStatement().close();
        	rs = null;
			
			// The last open row and table are closed after the loop; with no rows at all only body
			// and html are closed, so the page shows just the header.
			writer.writeFinalizing((found ? dateTimeFormat.format(new Date(_out)) + "</td><td valign=top>" + formatDuration(interval) + "</td></tr></table>" : "") +	"</body></html>");
		}
		catch(RetryRequest rr)
		{
			// Cancel servlet response, throw exception again for jetty...
			throw rr;
		}
		catch(NumberFormatException nfe)
		{
			// Comes from parsing a user parameter's suffix; the date fields catch their own parse
			// errors in checkDateField.
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
		}
		catch(Exception e)
		{
			// Any other exception, such as an SQLException from the queries, gives a 500 error
			// response.
			Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		finally
		{
			try
			{
				// rs is non-null here only when the loop did not finish; errors while closing are
				// ignored so that the connection is still released.
				if(rs != null) rs.getStatement().close();
			}
			catch(Exception e)
			{
			}
			// Release JDBC connection
			try
			{
				if(conn != null)
					icsm.getDatabaseConnectionPool().releaseConnection(conn);
			}
			catch(Exception e) 
			{
			}
		}
	}
	
	/**
	 * Returns null for a usable field, message1 when the field is absent, and message2 followed by
	 * the escaped value when Integer.parseInt rejects it: "ab" gives message2 + "ab", and an empty
	 * string gives message2 alone. Only whether it parses is checked; ranges are left to
	 * Timestamp.valueOf.
	 */
	private String checkDateField(String field, String message1, String message2)
	{
		try
		{
			if(field == null) return message1;
			Integer.parseInt(field);
		}
		catch(NumberFormatException nfe)
		{
			return message2 + escapeHtml(field);
		}
		
		return null;
	}
	
	/**
	 * The summed work time is a duration, not a time of day: 9000000 ms shows as 2:30:00, in every
	 * locale.
	 */
	private static String formatDuration(long ms)
	{
		// Fractions of a second are dropped and hours are not capped at 24: 90000000 ms shows as
		// 25:00:00.
		long s = ms / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
	
	/**
	 * Replaces the five characters special in HTML text and quoted attributes, so a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;; null stays null. Used on user names and on rejected input echoed
	 * back.
	 */
	private static String escapeHtml(String s)
	{
		if(s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
