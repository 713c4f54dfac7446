/*
 * Renders the HTML form for editing one row of ic_users, picked by the numeric id request
 * parameter, once doAuth succeeds and a permission check passes. The row's values fill text inputs
 * after HTML escaping, the stored birthday preselects three day, month and year drop-downs, and
 * the form posts to UserEdit2 with the id in a hidden field. Every link, the form target and the
 * photo image from UserPhoto are built as a servlet's simple class name followed by the session
 * prefix and session id. A pooled JDBC connection is taken for the request and given back in the
 * finally block whenever one was obtained.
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
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

public class UserEdit1 extends _Auth {
  public UserEdit1(IntChatSessionManager iccsm) throws IllegalArgumentException {
    super(iccsm);
  }
  
  /**
   * Runs only when doAuth returns true. A missing or non-numeric id makes Integer.parseInt throw
   * NumberFormatException, which is answered as 400; any other exception is answered as 500.
   * RetryRequest is rethrown untouched so Jetty can handle it itself.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if(doAuth(request, response)) {
      // Declare main objects used in class method
      Connection conn = null;
      try {
        IntChatSession _session = icsm.getIntChatSession(request);
        int UID = _session.getUID();
        Locale LOCALE = _session.getLocale();
        // The suffix is appended directly after each servlet name, so every generated URL carries
        // the current session; it relies on request.getSession(false) finding an existing session.
        String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();
        // Declare main objects used in try block
        int id = Integer.parseInt(request.getParameter("id"));
        // End of primary declaration
        
        conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
        
        // When no connection is returned nothing more is written here, and the status passed above
        // is left to getJDBCConnection to use.
        if(conn != null) {
          // Make secondary declaration
          boolean[] moduleAccess = Tools.getModuleAccess(conn, UID); // First slot for administration and second for editing 
          // If this user is not an admin and is not attempting to edit his/her own profile, return 403
          if(!moduleAccess[1] && UID != id) {
            // Editing another user's profile needs the editing flag; a user may always open the
            // form for their own id. The early return still runs the finally block, so the
            // connection is released.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
          }
          
          // Primary declarations
          ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack", LOCALE);
          // The link to UserAdmin1 appears only for users with the administration flag. The
          // right-hand cell below falls back to a non-breaking space rather than an empty string.
          String ADMINISTRATION = moduleAccess[0] ? ("<a href="+ UserAdmin1.class.getSimpleName() + _prefixedSessionId + "?id="+id+">"+bundle.getString("useredit1_admin")+"</a>") : "";
          String GENERAL_ADMINISTRATION = moduleAccess[0] ? ("<a href="+ GroupsUsersView.class.getSimpleName() + _prefixedSessionId + ">"+bundle.getString("useredit1_toexisting")+"</a>") : "&nbsp;";
          
          // Check for validity of database operation
          ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT username, userposition, email, phonelocal, phoneext, phonemob, fax, birthday  FROM ic_users WHERE id="+id);
          
          // Valid response
          if(rs.next()) {
            // Status, content type and encoding are set before the writer wraps the response, so
            // they are in place before any body output.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            
            // Set up wrapper
            IntChatServletWriter writer = new IntChatServletWriter(request, response, "UTF-8");
            
            // Start writing
            writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><title>Internal Chat</title></head><body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 bottommargin=0 rightmargin=10 style=\"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif; background-color:#EEEEEE;\"><table cellspacing=0 cellpadding=4 border=0 width=100% bgcolor=#CCCCCC><tr><td width=50%><small><a href="+ UserView.class.getSimpleName() + _prefixedSessionId + "?id="+id+">"+bundle.getString("useredit1_view")+"</a>&nbsp;&nbsp;"+ADMINISTRATION+"</small></td><td width=50% align=right><small>"+GENERAL_ADMINISTRATION+"</small></td></tr></table><h1 align=center>"+bundle.getString("useredit1_edit")+"</h1>" +
            "<form method=POST action="+ UserEdit2.class.getSimpleName() + _prefixedSessionId + "><input type=hidden name="+"id"+" value="+id+"><table cellspacing=8 cellpadding=0 border=0 width=100%><tr><td align=right valign=top><img src="+ UserPhoto.class.getSimpleName() + _prefixedSessionId + "?id="+id+" width=240 height=320></td><td align=left valign=top><table width=100% cellpadding=0 cellspacing=8 border=0>"
            );
            // The username is shown in bold as plain text, not as an input, so this form cannot
            // change it. Each stored value goes through escapeHtml, so a quote in the data cannot
            // close the value attribute early.
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_name"), "<b>"+escapeHtml(HTMLMisc.getNotNullString(rs.getString("username")))+"</b>", true));
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_position"), "<input name=userposition type=text value=\""+escapeHtml(HTMLMisc.getNotNullString(rs.getString("userposition")))+"\">", true));
            // These defaults stay in effect when Tools.dateToArray returns null, so an unparsable
            // birthday preselects 1970-01-01.
            String birthday_year = "1970";
            String birthday_month = "01";
            String birthday_day = "01";
            String birthday = HTMLMisc.getNotNullString(rs.getString("birthday"));
            // Parsed date parts come as year, month, day
            String[] arrayResult = Tools.dateToArray(birthday);
            if(arrayResult != null) {
              birthday_year = arrayResult[0];
              birthday_month = arrayResult[1];
              birthday_day = arrayResult[2];
            }
            
            // LinkedHashMap keeps insertion order, so options are listed in counting order. Keys
            // are zero-padded so they can match two-digit parsed parts: i = 5 gives "05", i = 12
            // gives "12".
            LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
            // The day list is always 01 to 31 whatever month is selected.
            for(int i = 1; i <= 31; i++) {
            	String option = (i < 10 ? "0" : "") + Integer.toString(i);
            	lhm.put(option, option);
            }
            String birthday_day_options = HTMLMisc.generateOptions(lhm, birthday_day);
            // The same map is cleared and reused for each select, so no entries carry over from
            // the previous list.
            lhm.clear();
            for(int i = 1; i <= 12; i++) {
            	String option = (i < 10 ? "0" : "") + Integer.toString(i);
            	lhm.put(option, option);
            }
            String birthday_month_options = HTMLMisc.generateOptions(lhm, birthday_month);
            lhm.clear();
            // Offers 101 years, 1930 to 2030 inclusive, without padding.
            for(int i = 1930; i <= 2030; i++) {
            	String option = Integer.toString(i);
            	lhm.put(option, option);
            }
            String birthday_year_options = HTMLMisc.generateOptions(lhm, birthday_year);
            lhm = null;
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_birthday"), "<nobr><select name=birthday_day>"+birthday_day_options+"</select><select name=birthday_month>"+birthday_month_options+"</select><select name=birthday_year>"+birthday_year_options+"</select></nobr>", true));
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_phonelocal"), "<input name=phonelocal type=text value=\""+escapeHtml(HTMLMisc.getNotNullString(rs.getString("phonelocal")))+"\">", true));
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_phoneexternal"), "<input name=phoneext type=text value=\""+escapeHtml(HTMLMisc.getNotNullString(rs.getString("phoneext")))+"\">", true));
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_phonemobile"), "<input name=phonemob type=text value=\""+escapeHtml(HTMLMisc.getNotNullString(rs.getString("phonemob")))+"\">", true));
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_fax"), "<input name=fax type=text value=\""+escapeHtml(HTMLMisc.getNotNullString(rs.getString("fax")))+"\">", true));
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_email"), "<input name=email type=text value=\""+escapeHtml(HTMLMisc.getNotNullString(rs.getString("email")))+"\">", true));
            writer.write(HTMLMisc.addTwoColumnTableRow(bundle.getString("useredit1_photo"), "<input name=picture type=file>", false));
            // writeFinalizing emits the closing markup for the inner table, the outer table, the
            // form and the document.
            writer.writeFinalizing("</table></td></tr><tr><td colspan=2><input type=submit value=\""+bundle.getString("useredit1_submit")+"\"></td></tr></table></form>"
            +"</body></html>");
          } // Valid response
          
          else // Nonvalid response 
          {
            // A missing row gives a 404 status with no body.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          }
          // Closing the statement closes its result set. This line is reached only when the query
          // and the page writing completed without an exception.
          rs.getStatement().close();
          rs = null;
        } // valid database connection
      } // Valid IntChatSession object 
      
      catch(RetryRequest rr) {
        throw rr;
      }
      catch(NumberFormatException nfe) {
        Tools.makeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, nfe);
      }
      catch(Exception e) {
        Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      }
      
      finally {
        // Errors while releasing the connection are swallowed, so they cannot replace the response
        // that was already produced.
        try {
          if(conn != null)
            icsm.getDatabaseConnectionPool().releaseConnection(conn);
        }
        catch(Exception e) {
          
        }
      }
    } // Authenticated correctly
  } // doGet
  
  /**
   * Replaces the five characters that matter in HTML text and quoted attributes and copies all
   * others. For example O'Neil & "Co" becomes O&#39;Neil &amp; &quot;Co&quot;. A null argument
   * throws NullPointerException at s.length().
   */
  private static String escapeHtml(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch(c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
