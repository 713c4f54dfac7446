/*
 * Renders a user's profile as an HTML page in response to a GET that carries a numeric id
 * parameter. After doAuth succeeds, the session supplies the viewer's UID and locale, a pooled
 * JDBC connection is obtained, and per-module access flags decide which edit and admin links
 * appear. One row of ic_users is read and written as two-column table rows, escaped through
 * escapeHtml, with a 404 when no row matches. A bad id gives a 400 and other failures a 500, and
 * the finally block closes the statement and returns the connection to the pool.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.io.IntChatServletWriter;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.HTMLMisc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * doAuth, getJDBCConnection and the icsm session manager are used unqualified here, so they come
 * from _Auth.
 */
public class UserView extends _Auth {

    public UserView(IntChatSessionManager iccsm)
            throws IllegalArgumentException {
        super(iccsm);
    }

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
        // When doAuth returns false this method writes nothing further.
        if(doAuth(request, response)) {
            Connection conn = null;
            ResultSet rs = null;
            try {
                // making variables
                IntChatSession _session = icsm.getIntChatSession(request);
                final int UID = _session.getUID();
                final Locale LOCALE = _session.getLocale();
                // Every link below carries this suffix so the target servlet receives the same
                // session; getSession(false) returns the existing session and never creates one.
                final String _prefixedSessionId = icsm.getSessionURLPrefix() +
                        request.getSession(false).getId();
                // A missing or non-numeric id makes parseInt throw NumberFormatException, which
                // the catch below turns into a 400 Bad Request.
                int id = Integer.parseInt(request.getParameter("id"));
                // getting database connection
                if((conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request,
                        response, HttpServletResponse.SC_FOUND)) == null)  {
                    // No connection was obtained, so conn is still null and the finally block has
                    // nothing to release.
                    return;
                }
                // checking access permissions for modules
                boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);

                // The bundle is chosen for the session's locale, falling back by the usual
                // ResourceBundle rules to less specific bundles.
                ResourceBundle rb = ResourceBundle.getBundle(
                        "avoware/intchat/server/i18n/IntChatServerIntPack",
                        LOCALE);
                // The edit link appears when the viewer is looking at their own record or
                // moduleAccess[1] is set; for example UID 3 requesting id=3 gets the link with no
                // flag at all.
                String USERMANAGEMENT =
                        (id == UID || moduleAccess[1]) ?
                        "<a href=" + UserEdit1.class.getSimpleName() + _prefixedSessionId + "?id="
                        + id + ">" + rb.getString("userview_edit") + "</a>&nbsp;&nbsp;" :
                        "";
                // Appended directly after the edit link, so a viewer with both rights sees them
                // side by side and a viewer with neither sees an empty cell.
                String ADMINISTRATION =
                        moduleAccess[0] ?
                        "<a href=" + UserAdmin1.class.getSimpleName() + _prefixedSessionId + "?id="
                        + id + ">" + rb.getString("userview_admin") + "</a>" :
                        "";
                // When the flag is off, a non-breaking space is used instead of an empty string,
                // so the right-hand table cell is never empty.
                String GENERAL_ADMINISTRATION =
                        moduleAccess[0] ?
                        "<a href=" + GroupsUsersView.class.getSimpleName() +
                        _prefixedSessionId + ">" +
                        rb.getString("userview_toexisting") + "</a>" :
                        "&nbsp;";

                // id was produced by parseInt, so only an optional sign and digits reach the SQL
                // text.
                rs = IntChatDatabaseOperations.executeQuery(conn,
                        "SELECT username, userposition, email, phonelocal, phoneext, phonemob, fax, birthday, ipint, ipext, hostname, dnsname, clientversion FROM ic_users WHERE id=" +
                        id);
                // Only the first matching row is read.
                if(rs.next()) {
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.setContentType("text/html");
                    response.setCharacterEncoding("UTF-8");
                    // Status, content type and encoding are set before the writer is created.
                    IntChatServletWriter w = new IntChatServletWriter(request, response, "UTF-8");
                    
                    // writing beginning of the page
                    w.write(
                        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\">" +
                        "<table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC><tr><td width=50%><small>" +
                        USERMANAGEMENT + ADMINISTRATION + "</small></td><td width=50% align=right><small>" +
                        GENERAL_ADMINISTRATION +
                        "</small></td></tr></table>" +
                        "<h1 align=center>" + rb.getString("userview_user") + "</h1>" +
                        "<table cellspacing=8 cellpadding=0 border=0 width=100%><tr><td align=right valign=top><img src=UserPhoto" +
                        _prefixedSessionId + "?id=" + id + " width=240 height=320></td><td align=left valign=top>" +
                        "<table cellpadding=0 cellspacing=8 border=0>"
                        );

                    // a missing birthday falls back to the epoch
                    Date birthday = rs.getDate("birthday");
                    if(birthday == null) {
                        birthday = new Date(0);
                    }
                    
                    // Database text passes through getNotNullString and then escapeHtml, so stored
                    // values show as text instead of markup, while bundle labels are inserted
                    // unescaped.
                    w.write(HTMLMisc.addTwoColumnTableRow(rb.getString("userview_name"), "<b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("username"))) + "</b>", true)); // NAME
                    w.write(HTMLMisc.addTwoColumnTableRow(rb.getString("userview_position"), "<b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("userposition"))) + "</b>", true)); // POSITION
                    // MEDIUM style in the session locale; the epoch fallback is midnight UTC, so
                    // in zones west of UTC it displays as 31 Dec 1969 rather than 1 Jan 1970.
                    w.write(HTMLMisc.addTwoColumnTableRow(rb.getString("userview_birthday"), "<b>" + DateFormat.getDateInstance(DateFormat.MEDIUM, LOCALE).format(birthday) + "</b>", true)); // BIRTHDATE
                    w.write(HTMLMisc.addTwoColumnTableRow(rb.getString("userview_phonelocal"), "<b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("phonelocal"))) + "</b>", true)); // PHONELOCAL
                    w.write(HTMLMisc.addTwoColumnTableRow(rb.getString("userview_phoneexternal"), "<b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("phoneext"))) + "</b>", true)); // PHONEEXT
                    w.write(HTMLMisc.addTwoColumnTableRow(rb.getString("userview_phonemobile"), "<b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("phonemob"))) + "</b>", true)); // PHONEMOB
                    w.write(HTMLMisc.addTwoColumnTableRow(rb.getString("userview_fax"), "<b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("fax"))) + "</b>", true)); // FAX
                    w.write(HTMLMisc.addTwoColumnTableRow(rb.getString("userview_email"), "<b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("email"))) + "</b>", true)); // EMAIL
                    // A full-width separator row that heads the system-information fields below
                    // it.
                    w.write("<tr><td colspan=2><hr width=100%><small><i><u>" + rb.getString("userview_sysinfo") + "</u></i></small></td></tr>");
                    w.write(HTMLMisc.addTwoColumnTableRow("<small>" + rb.getString("userview_clientversion") + ":</small>",
                            "<small><b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("clientversion"))) + "</b></small>", true)); //CLIENTVERSION
                    w.write(HTMLMisc.addTwoColumnTableRow("<small>" + rb.getString("userview_ipint") + ":</small>",
                            "<small><b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("ipint"))) + "</b></small>", true)); //IPINT
                    w.write(HTMLMisc.addTwoColumnTableRow("<small>" + rb.getString("userview_ipext") + ":</small>",
                            "<small><b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("ipext"))) + "</b></small>", true)); //IPEXT
                    w.write(HTMLMisc.addTwoColumnTableRow("<small>" + rb.getString("userview_hostname") + ":</small>",
                            "<small><b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("hostname"))) + "</b></small>", true)); //HOSTNAME
                    w.write(HTMLMisc.addTwoColumnTableRow("<small>" + rb.getString("userview_dnsname") + ":</small>",
                            "<small><b>" + escapeHtml(HTMLMisc.getNotNullString(rs.getString("dnsname"))) + "</b></small>", true)); //DNSNAME

                    // The closing tags go through writeFinalizing instead of write, which ends the
                    // page output.
                    w.writeFinalizing("</table></td></tr></table></body></html>");
                } else {
                    // Only the status is set, and no body is written for an unknown id.
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
                // Closing the statement also closes the result set; when an exception occurs
                // before it, the finally block closes it.
                rs.getStatement().close();
                // Set to null so the finally block does not close the statement a second time.
                rs = null;
            } catch(RetryRequest rr) {
                // Rethrown before the generic catch, because RetryRequest is a runtime exception
                // and catch(Exception) would otherwise turn it into a 500.
                throw rr;
            } catch(NumberFormatException nfe) {
                Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
            } catch(Exception e) {
                Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            } finally {
                // Close failures are swallowed so that releasing the connection on the next line
                // still runs.
                try { if(rs != null) rs.getStatement().close(); } catch(Exception ignore) {}
                // The connection goes back to the pool it came from on every path where one was
                // obtained.
                try { if(conn != null) icsm.getDatabaseConnectionPool().releaseConnection(conn); } catch(Exception ignore) {}
            }
        }
    }

    /**
     * Escapes the five HTML-special characters, so text is safe inside element content and inside
     * quoted attributes. A null input yields an empty string. Example: a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        if(s == null) {
            return "";
        }
        // Starts at the input length and grows as entities expand, so "a<b" (3 chars) becomes
        // "a&lt;b" (6 chars).
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The single quote becomes a numeric character reference.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
