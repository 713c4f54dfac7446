/*
 * Renders the journal report form that posts to JournalView. After auth and a module slot 3 check,
 * it writes from and to date pickers that default to the caller's current month up to today. It
 * then lists one checkbox per user from ic_users, two per table row, ordered by username. A user
 * is pre-checked when a row for them exists in ic_journalselection under the caller's uid. A
 * saveselection box, unchecked by default, ends the form. Any failure after auth gives a 500 error
 * response.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * The journal report form that JournalView reads: the date range (from/to year, month, day), one
 * user&lt;ID&gt; box per user, pre-checked from the caller's saved selection, and saveselection.
 */
public class JournalEdit extends _Auth {

	// ***************************************************************************
	// STRUCTORS

	public JournalEdit(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		// The session manager passed in becomes the inherited icsm, used for sessions and the
		// connection pool below.
		super(iccsm);
	}

	// ***************************************************************************
	// METHODS

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if(doAuth(request, response)) {
			Connection conn = null;
			try {
				// Get session parameters
				final IntChatSession _session = icsm.getIntChatSession(request);
				final int UID = _session.getUID();
				final Locale LOCALE = _session.getLocale();
				final String _prefixedSessionId = icsm.getSessionURLPrefix()+request.getSession(false).getId();

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				if(conn!=null) {
					// The journal is module slot 3, as in JournalView.
					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					// Without journal access the caller gets a bare 403 before any output is
					// started.
					if(!moduleAccess[3]) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}

					final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);

					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/html");
					response.setCharacterEncoding("UTF-8");
					final IntChatServletWriter out = new IntChatServletWriter(request, response, "UTF-8");
					out.write(
						AdminTasks.pageHead("&nbsp;", "&nbsp;", bundle.getString("journaledit_journal"))+
						"<form method=POST action="+JournalView.class.getSimpleName()+_prefixedSessionId+">"+
						"<table cellspacing=8 cellpadding=0 border=0 width=100%>"
					);

					// The range proposed is the current month up to today, in the caller's time zone.
					final GregorianCalendar today = new GregorianCalendar(_session.getTimeZone());
					// The from picker is fixed at day 1 of the current month and year.
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("journaledit_from"), dateSelects("from", today, 1), true));
					// The to picker preselects today's day of the month. For example, on the 7th,
					// day 07 is chosen.
					out.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("journaledit_to"), dateSelects("to", today, today.get(GregorianCalendar.DAY_OF_MONTH)), true));

					out.write("<tr><td colspan=2 align=center><h2 align=center>"+bundle.getString("journaledit_users")+"</h2></td></tr>");
					// The left join yields every user exactly once per matching selection row.
					// isselected is true only when the caller's saved selection names that user.
					final PreparedStatement ps = conn.prepareStatement("SELECT id, username, sid IS NOT NULL AS isselected FROM"
						+" ic_users AS t1 LEFT OUTER JOIN (SELECT sid FROM ic_journalselection WHERE uid=?) AS t2 ON t1.id=t2.sid ORDER BY username");
					try {
						ps.setInt(1, UID);
						final ResultSet rs = ps.executeQuery();
						// Print a checkbox for each user, two per row
						while(rs.next()) {
							out.write("<tr><td>");
							printBox(out, rs);
							out.write("</td><td>");
							if(rs.next()) printBox(out, rs);
							else out.write("&nbsp;");
							out.write("</td></tr>");
						}
					} finally {
						// Closing the statement also closes the result set read above.
						ps.close();
					}

					out.writeFinalizing(
						"<tr><td colspan=2><input type=checkbox name=saveselection value=true>"+bundle.getString("journaledit_saveselection")+"</td></tr>"+
						"<tr><td colspan=2><input type=submit value=\""+bundle.getString("journaledit_submit")+"\"></td></tr>"+
						"</table></form></body></html>"
					);
				}
			} catch(RetryRequest rr) {
				throw rr;
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch(Exception e) {;}
			}
		}
	}

	/**
	 * The day, month and year selects named prefix_day, prefix_month, prefix_year; day and month
	 * zero-padded, years from ten years back to this one.
	 */
	private static String dateSelects(final String prefix, final GregorianCalendar today, final int day) {
		final int year = today.get(GregorianCalendar.YEAR);
		final LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
		// Days always run 01 to 31 regardless of the month's length, with keys and labels the same
		// two-digit strings.
		for(int i = 1; i <= 31; i++) lhm.put((i < 10 ? "0" : "")+i, (i < 10 ? "0" : "")+i);
		// The preselected value must be padded the same way as the keys, or no option would match.
		// For example, day 7 becomes "07".
		final String days = HTMLMisc.generateOptions(lhm, (day < 10 ? "0" : "")+day);
		// The same map is cleared and reused for months and then years, and each options string is
		// generated before its clear.
		lhm.clear();
		// Calendar months are zero-based, hence the +1. The first month therefore appears as "01".
		final int month = today.get(GregorianCalendar.MONTH)+1;
		for(int i = 1; i <= 12; i++) lhm.put((i < 10 ? "0" : "")+i, (i < 10 ? "0" : "")+i);
		final String months = HTMLMisc.generateOptions(lhm, (month < 10 ? "0" : "")+month);
		lhm.clear();
		// For a current year Y this offers Y-10 through Y, eleven options in ascending order, with
		// Y preselected.
		for(int i = year-10; i <= year; i++) lhm.put(Integer.toString(i), Integer.toString(i));
		final String years = HTMLMisc.generateOptions(lhm, Integer.toString(year));
		// The field names prefix_day, prefix_month and prefix_year are what the form posts. For
		// example, the from picker posts from_day, from_month and from_year.
		return "<nobr><select name="+prefix+"_day>"+days+"</select><select name="+prefix+"_month>"+months+"</select><select name="+prefix+"_year>"+years+"</select></nobr>";
	}

	/** A checkbox for the user of the current row, checked if the user is in the saved selection. */
	private static void printBox(final IntChatServletWriter out, final ResultSet rs) throws SQLException, IOException {
		// The box is named user followed by the user's id and posts the value true only when
		// ticked. The username is escaped before it is written.
		out.write("<input type=checkbox name=user"+rs.getInt("id")+" value=true"+(rs.getBoolean("isselected") ? " checked" : "")+">"+AdminTasks.escapeHtml(rs.getString("username")));
	}

}
