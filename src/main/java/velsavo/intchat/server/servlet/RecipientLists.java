/*
 * Answers an authenticated GET with the caller's recipient lists as an XML element. doGet takes
 * the user ID from the session, borrows a pooled JDBC connection, hands it to getRecipientLists
 * and serializes the result. The connection goes back to the pool in every outcome.
 * getRecipientLists is public and static, so other servlets can reuse it with a connection they
 * own.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.xml.IntChatRecipientList;
import velsavo.intchat.shared.xml.IntChatRecipientLists;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * Recipient lists query.
 */
public class RecipientLists extends _Auth {
	
	// ***************************************************************************
	// STRUCTORS
	
	public RecipientLists(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		super(iccsm);
	}
	
	// ***************************************************************************
	// METHODS
	
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if(doAuth(request, response)) {
			Connection conn = null;
			try {
				// Get user ID
				final int UID = icsm.getIntChatSession(request).getUID();

				// Connect to database
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				// A null connection means none was obtained, and nothing more is written here in
				// that case.
				if(conn!=null) {
					final IntChatRecipientLists icrls = getRecipientLists(conn, UID);
					
					// Make XML document from Java object
					Tools.makeResponseWithElement(request, response, icrls);
				}
			} catch(RetryRequest rr) {
				// Rethrown so that Jetty's retry signal is not turned into a 500 response by the
				// generic catch below.
				throw rr;
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally { // Always close database connections.
				try {
					// Errors from releasing the connection are swallowed so they cannot replace
					// the response already produced.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch (final Exception e) {;}
			}
		}
	}

	/**
	 * The caller's own lists and all shared lists, with their members (also used by ApplicationData).
	 */
	public static IntChatRecipientLists getRecipientLists(final Connection conn, final int UID) throws SQLException, InterruptedException {
		// Read list info
		ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT * FROM ic_recipientlists WHERE uid="+UID+" OR isshared=TRUE ORDER BY listname");
		final IntChatRecipientLists icrls = new IntChatRecipientLists();
		// Each list row triggers a second query for its members while the outer result set is
		// still open on the same connection. Lists come out in listname order, and a list with no
		// member rows stays empty.
		while(rs.next()) {
			final int id = rs.getInt("id");
			final IntChatRecipientList icrl = new IntChatRecipientList(id, rs.getString("listname"), rs.getInt("uid"), rs.getBoolean("isshared"));

			// Read list members
			ResultSet rs1 = IntChatDatabaseOperations.executeQuery(conn, "SELECT uid FROM ic_recipientlistmembers WHERE lid="+id);
			while(rs1.next()) icrl.addMember(rs1.getInt("uid")); // Add to this list
			rs1.getStatement().close();
			rs1 = null;
			icrls.addRecipientList(icrl);
		}
		rs.getStatement().close();
		rs = null;
		return icrls;
	}

}
