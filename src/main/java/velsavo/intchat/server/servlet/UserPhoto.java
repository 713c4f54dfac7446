/*
 * Sends one user's stored photo as image/jpeg. The picture column of the ic_users row picked by id
 * holds Base64 text, which is decoded to bytes and written out. A missing row or an empty or null
 * picture gives 404, and a bad id gives 400. UserEdit1 uses this servlet as the img source on its
 * edit form.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.io.IntChatServletOutputStream;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.util.Base64;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

public class UserPhoto extends _Auth {
  public UserPhoto(IntChatSessionManager iccsm) throws IllegalArgumentException {
    super(iccsm);
  }
  
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if(doAuth(request, response)) {
      // Declare main objects used in class method
      Connection conn = null;
      ResultSet rs = null;
      try {
        // Declare main objects used in try block      
        int id = Integer.parseInt(request.getParameter("id"));
        // End of primary declaration
        
        conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
        
        if(conn != null) {
          // Check for validity of database operation
          rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT picture FROM ic_users WHERE id="+id);
          
          String picture;
          // Valid response
          if(rs.next() && (picture = rs.getString("picture")) != null && picture.length() > 0) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("image/jpeg");
            
            // Set up output stream
            IntChatServletOutputStream out = new IntChatServletOutputStream(request, response);
            // The whole image is decoded into memory before any byte is written.
            out.write(Base64.decode(picture));
            out.flush();
            
            // finish follows flush, after all image bytes have been written.
            out.finish();
          }    
          // Nonvalid response
          else 
          {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          }
          // Free up declared objects
          rs.getStatement().close();
          rs = null;
        }
      }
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
          // Reached with rs still set only when an exception happened after the query ran.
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
  } // doGet
}
