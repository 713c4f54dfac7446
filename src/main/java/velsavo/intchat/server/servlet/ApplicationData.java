/*
 * Answers an authenticated GET with one XML element that gathers everything the client starts
 * from: the session manager's user and group list, every message type with the permissions stored
 * for single users, the caller's module access flags and the caller's recipient lists. One pooled
 * connection is borrowed after authentication and is used for all the queries, including the
 * recipient-list lookup. It is given back in the finally block whatever happens.
 */
package velsavo.intchat.server.servlet;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatApplicationData;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatMessageTypeList;
import velsavo.intchat.shared.xml.IntChatUserSettings;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.RetryRequest;

/**
 * The client's start data: user tree, message types with every user's permission, the caller's
 * module access and the recipient lists.
 */
public class ApplicationData extends _Auth {

	public ApplicationData(final IntChatSessionManager iccsm) throws IllegalArgumentException {
		super(iccsm);
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if(doAuth(request, response)) {
			Connection conn = null;
			try {
				final int UID = icsm.getIntChatSession(request).getUID();
				conn = getJDBCConnection(icsm.getDatabaseConnectionPool(), request, response, HttpServletResponse.SC_FOUND);
				if(conn!=null) {
					// Message types; a user without a permission row has the type's default
					final IntChatMessageTypeList icmtl = new IntChatMessageTypeList();
					// Types are read in id order, so the list sent to the client keeps that order.
					// One permission query per type reuses the single prepared statement below.
					ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT * FROM ic_messagetypes ORDER BY id");
					final PreparedStatement ps = conn.prepareStatement("SELECT uid, permission FROM ic_permissions WHERE tid=?");
					while(rs.next()) {
						final int id = rs.getInt("id");
						// valueOf throws IllegalArgumentException for a stored permission name
						// that matches no enum constant, and the generic catch turns that into a
						// 500 answer.
						final IntChatMessageType icmt = new IntChatMessageType(id, rs.getString("typename"), rs.getString("templatename"), IntChatConstants.PermissionType.valueOf(rs.getString("defaultpermission")));
						ps.setInt(1, id);
						final ResultSet rs1 = ps.executeQuery();
						while(rs1.next()) icmt.setPermission(rs1.getInt("uid"), IntChatConstants.PermissionType.valueOf(rs1.getString("permission")));
						rs1.close();
						icmtl.addMessageType(icmt);
					}
					ps.close();
					// Closing the statement that produced rs also closes rs under JDBC rules.
					rs.getStatement().close();
					rs = null;

					final boolean[] moduleAccess = Tools.getModuleAccess(conn, UID);
					final IntChatUserSettings icus = new IntChatUserSettings();
					// Entry i of the access array is paired with Tools.MODULES[i], so the array
					// must have at least as many entries as MODULES.
					for(int i=0; i<Tools.MODULES.length; i++) icus.setModuleAccess(Tools.MODULES[i], moduleAccess[i]);

					Tools.makeResponseWithElement(request, response, new IntChatApplicationData(icsm.getUserGroupList(), icmtl, icus, RecipientLists.getRecipientLists(conn, UID)));
				}
			} catch(RetryRequest rr) {
				// Jetty's RetryRequest is passed on untouched; the generic catch below would
				// otherwise turn it into a 500 error page.
				throw rr;
			} catch(Exception e) {
				Tools.makeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				try {
					// Errors while releasing are swallowed so they cannot replace the answer that
					// has already been written.
					if(conn!=null) icsm.getDatabaseConnectionPool().releaseConnection(conn);
				} catch (final Exception e) {;}
			}
		}
	}

}
