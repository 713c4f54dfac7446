/*
 * Applies a POST from the edit form to the ic_users row named by id through an updatable,
 * forward-only ResultSet. It then reports the changed user to the session manager and redirects to
 * UserView. The permission rule matches UserEdit1: either the editing flag or the caller's own id.
 * Each column is written only when its parameter is present, so fields missing from the request
 * keep their stored values. The statement and the pooled connection are closed in finally on every
 * path that obtained them.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSession;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatUser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

public class UserEdit2 extends _Auth {
  public UserEdit2(IntChatSessionManager iccsm) throws IllegalArgumentException {
    super(iccsm);
  }
  
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if(doAuth(request, response)) {
      // Declare main objects used in class method
      Connection conn = null;
      ResultSet rs = null;
      try {
        IntChatSession _session = icsm.getIntChatSession(request);
        int UID = _session.getUID();
        String _prefixedSessionId = icsm.getSessionURLPrefix() + request.getSession(false).getId();
        // Declare main objects used in try block
        int id = Integer.parseInt(request.getParameter("id"));
        // End of primary declaration
        
        conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        
        if(conn != null) {
          // Make secondary declaration
          boolean[] moduleAccess = Tools.getModuleAccess(conn, UID); // First slot for administration and second for editing 
          // If this user is not an admin and is not attempting to edit his/her own profile, return 403
          if(!moduleAccess[1] && UID != id) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
          }
          
          // Check for validity of database operation
          rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT * FROM ic_users WHERE id="+id, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
          
          if(rs.next()) {
            // Update each field if a non-null value is provided
            if(request.getParameter("userposition") != null)
              rs.updateString("userposition", request.getParameter("userposition"));
            
            
            // The birthday changes only when all three parts are present. They are joined in the
            // yyyy-mm-dd form that Date.valueOf parses, so year 1985, month 07 and day 09 become
            // 1985-07-09. A malformed part makes Date.valueOf throw IllegalArgumentException,
            // which the generic catch answers as 500.
            if(request.getParameter("birthday_year") != null && request.getParameter("birthday_month") != null && request.getParameter("birthday_day") != null)
              rs.updateDate("birthday", Date.valueOf(request.getParameter("birthday_year")+"-"+request.getParameter("birthday_month")+"-"+request.getParameter("birthday_day")));
            
            
            if(request.getParameter("phonelocal") != null)
              rs.updateString("phonelocal", request.getParameter("phonelocal"));
            
            
            if(request.getParameter("phoneext") != null)
              rs.updateString("phoneext", request.getParameter("phoneext"));
            
            
            if(request.getParameter("phonemob") != null)
              rs.updateString("phonemob", request.getParameter("phonemob"));
            
            
            if(request.getParameter("fax") != null)
              rs.updateString("fax", request.getParameter("fax"));
            
            
            if(request.getParameter("email") != null)
              rs.updateString("email", request.getParameter("email"));
            
            
            // The picture column is kept when the field is absent or empty. The text fields above,
            // by contrast, are overwritten even with an empty string.
            if(request.getParameter("picture") != null && request.getParameter("picture").length() > 0)
              rs.updateString("picture", request.getParameter("picture"));
            
            // Writes the pending column updates to the database. The following line reads the
            // row's id, username, isvalid and gid and passes them to onUserUpdated with the
            // offline state.
            rs.updateRow();
            icsm.onUserUpdated(new IntChatUser(rs.getInt("id"), rs.getString("username"), rs.getBoolean("isvalid"), rs.getInt("gid"), IntChatConstants.UserStates.USER_OFFLINE));
            // Free up declared objects
            rs.getStatement().close();
            // Clearing rs after closing its statement keeps the finally block from closing it a
            // second time.
            rs = null;
            response.sendRedirect(UserView.class.getSimpleName()+_prefixedSessionId + "?id="+id);
          } // Valid response
          
          else // Nonvalid response 
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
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
        try {
          // Closes the statement only when an exception or the 404 path left rs set.
          if(rs != null) rs.getStatement().close();
        }
        catch(Exception e) {
        }
        try {
          if(conn != null)
            icsm.getDatabaseConnectionPool().releaseConnection(conn);
        }
        catch(Exception e) {
        }
      }
    } // Authenticated correctly
  } // doPost
}
