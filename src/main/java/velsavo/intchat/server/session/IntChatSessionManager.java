/*
 * Extends Jetty's hash session manager so that each HTTP session carries one IntChatSession under
 * a fixed attribute, and keeps an in-memory group and user tree that is loaded from the database
 * when the manager is built. Sign-in through createIntChatSession writes a journal row, marks the
 * user online in the tree and broadcasts the change. Destroying a session closes its journal row
 * and broadcasts an offline state. A daemon timer scans all sessions every minute: it suspends
 * idle ones, refreshes journal sign-out times and queues older messages that were never processed.
 * The tree is guarded by its own monitor and the session map by this manager's monitor, and the
 * event methods push copies of each system message into the queues of connected sessions.
 */
package velsavo.intchat.server.session;

import velsavo.intchat.server.IntChatServer;
import velsavo.intchat.server.RuntimeParameters;
import velsavo.intchat.server.db.IntChatDatabaseConnectionPool;
import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.security.IntChatPrincipal;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.ElementWrapper;
import velsavo.intchat.shared.xml.IntChatGroup;
import velsavo.intchat.shared.xml.IntChatGroupList;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatRecipientList;
import velsavo.intchat.shared.xml.IntChatSystemData;
import velsavo.intchat.shared.xml.IntChatUser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.mortbay.jetty.servlet.HashSessionManager;

public class IntChatSessionManager extends HashSessionManager
{
	/**
	 * Attribute key under which every HttpSession stores its IntChatSession; the destroy listener,
	 * the scan and all lookups read the chat session through this key.
	 */
	private static final String _SESSION = "IntChatSession";
	/**
	 * 60,000 ms, used as both the first delay and the period of the cleanup timer.
	 */
	private static final long _SESSION_INFO_REFRESH = 1000 * 60;
	
	public static final int DEFAULT_SESSION_READ_TIMEOUT = 30;	// seconds
	public static final int DEFAULT_SESSION_LIFE_TIMEOUT = 600; // seconds
	public static final float DEFAULT_WAIT_FACTOR = 0.75f;
	
	/**
	 * Set to true while scanSessionsAndCleanup runs and cleared in its finally block; the timer
	 * task reads it to skip a run and log a warning instead of starting a second scan.
	 */
	private volatile boolean isScanning = false;
	/**
	 * Light pool, used for journal writes on sign-in and sign-out and for loading the tree at
	 * startup; the heavy pool below is used only by the periodic scan.
	 */
	private IntChatDatabaseConnectionPool _dbcs;
	private IntChatDatabaseConnectionPool _dbcsHeavy;
	/**
	 * Tree of groups with their users and each user's state. Every read or change in this class
	 * synchronizes on this object.
	 */
	private final IntChatGroupList _groupList;

	@SuppressWarnings("deprecation")
	public IntChatSessionManager(IntChatDatabaseConnectionPool dbcs, IntChatDatabaseConnectionPool dbcsHeavy) throws IllegalArgumentException, SQLException, InterruptedException
	{
		super();

		// Both pools are required, because the listener, the startup load and the scan each take a
		// connection from one of them.
		if(dbcs == null || dbcsHeavy == null)
		{
			throw new IllegalArgumentException("Database connection pool reference cannot be null");
		}
		_dbcs = dbcs;
		_dbcsHeavy = dbcsHeavy;
		// The destroy listener runs for both timed-out and invalidated sessions, including the
		// invalidation done in onUserUpdated.
		addEventListener(new HttpSessionListener()
		{
			public void sessionCreated(HttpSessionEvent se){}

			@SuppressWarnings("deprecation")
			public void sessionDestroyed(HttpSessionEvent se)
			{
				final IntChatSession session = (IntChatSession)se.getSession().getAttribute(_SESSION);
				final int uid = session.getUID();
				Connection conn = null;
				try
				{
					// The journal is closed only for a session in state 1. The row is found by uid
					// plus an _in value equal to the session's last-online time, and its _out is
					// set to the disconnection moment.
					if(session.getState() == 1)
					{
						conn = _dbcs.getBlockingConnection();
						IntChatDatabaseOperations.executeUpdate(conn, "UPDATE ic_journal SET _out='" + session.getDisconnectionMoment() + "' WHERE uid=" + uid + " AND _in='" + session.getLastOnline() + "'");
					}
				}
				catch(Exception e)
				{
					System.err.println(IntChatConstants.getCurrentTimeString() + "error writing disconnection time for user with UID=" + uid);
					e.printStackTrace();
				}
				finally
				{
					// Failures while releasing the connection are ignored so that the offline
					// broadcast below still happens.
					try
					{
						if(conn != null)
						{
							_dbcs.releaseConnection(conn);
						}
					}
					catch(Exception e){}
				}

				// notify the other clients that this user went offline
				onClientStateChanged(
					session,
					new IntChatMessage(
						true,
						IntChatConstants.CLIENT_STATE_CHANGED,
						Integer.toString(uid),
						Integer.toString(IntChatConstants.UserStates.USER_OFFLINE)
					)
				);
				System.out.println(IntChatConstants.getCurrentTimeString() + "session destroyed: [UID=" + uid + ",SID=" + se.getSession().getId() + "]");
			}
		});
		Connection conn = null;
		// The tree exists before loading starts, so if the load fails the manager still starts
		// with whatever groups and users were read before the error.
		_groupList = new IntChatGroupList();
		try
		{
			// The parent id -1 passed below selects the top-level groups.
			conn = _dbcs.getBlockingConnection();

			// get full group-user-list tree from DB
			getGroupChildren(conn, _groupList, -1);
		}
		catch(Exception E)
		{
			System.err.println(IntChatConstants.getCurrentTimeString() + "error getting system settings");
			E.printStackTrace(System.err);
		}
		finally
		{
			try
			{
				if(conn != null)
				{
					_dbcs.releaseConnection(conn);
				}
			}
			catch(Exception e){}
		}

		// set default session life timeout
		setMaxInactiveInterval(RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.SESSION_LIFE_TIMEOUT));
		
		// No session cookie is set for sessions created by this manager.
		setUsingCookies(false);
		// First scan one minute after construction, then every minute on a daemon timer thread
		// that is never cancelled, so it does not keep the process alive once the server is gone.
		new Timer(true).schedule(
			new TimerTask()
			{
				@Override
				public void run()
				{
					// The flag is still true only if the previous scan has not reached its finally
					// block.
					if(!isScanning)
					{
						scanSessionsAndCleanup();
					}
					else
					{
						System.err.println(IntChatConstants.getCurrentTimeString() + "WARNING! Either your database is needed to be optimized or hardware to be upgraded! Routine procedure scanSessionsAndCleanup() does not finish in time before next run!");
					}
				}
			},
			_SESSION_INFO_REFRESH,
			_SESSION_INFO_REFRESH
		);
	}

	/**
	 * Loads the tree depth-first. For each group row whose pid equals parentGroupID, it adds the
	 * group, recurses into its subgroups, then adds its users. The outer result set stays open on
	 * the same connection while the nested queries run. An exception ends only the loop at that
	 * level, and the caller's loop goes on with its remaining rows.
	 */
	private void getGroupChildren(Connection conn, IntChatGroupList parentGroupList, int parentGroupID)
	{
		try
		{
			// Rows with id at or below -1 are excluded. With pid=-1 the query returns the
			// top-level groups.
			ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT * FROM ic_groups WHERE id>-1 AND pid=" + parentGroupID);
			while(rs.next())
			{
				IntChatGroup childGroup = new IntChatGroup(rs.getInt("id"), rs.getString("groupname"), rs.getInt("pid"));
				parentGroupList.addGroup(childGroup);

				// get group children
				getGroupChildren(conn, childGroup, childGroup.getID());

				// get user children
				getUserChildren(conn, childGroup);
			}
			// Closing the statement also closes its result set.
			rs.getStatement().close();
			rs = null;
		}
		catch(Exception E)
		{
			System.err.println(IntChatConstants.getCurrentTimeString() + "error getting group children for Group");
			E.printStackTrace(System.err);
		}
	}

	/**
	 * Adds every user row of one group to the tree. Each user starts as USER_OFFLINE until
	 * createIntChatSession or a state message changes it.
	 */
	private void getUserChildren(Connection conn, IntChatGroup group)
	{
		try
		{
			int gid = group.getID();
			ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT id, username, isvalid FROM ic_users WHERE gid=" + gid);
			while(rs.next())
			{
				IntChatUser childUser = new IntChatUser(rs.getInt("id"), rs.getString("username"), rs.getBoolean("isvalid"), gid, IntChatConstants.UserStates.USER_OFFLINE);
				group.addUser(childUser);
			}
			rs.getStatement().close();
			rs = null;
		}
		catch(Exception E)
		{
			System.err.println(IntChatConstants.getCurrentTimeString() + "error getting user children for Group");
			E.printStackTrace(System.err);
		}
	}

	private void scanSessionsAndCleanup()
	{
		HttpSession httpSession;
		Iterator<HttpSession> iter;
		IntChatSession session;
		IntChatMessage icm1;
		ResultSet rs, rs1;
		long now;
		int mid, UID;
		boolean update;
		long mdate;
		Connection conn = null;
		// Marks the scan as running before the connection is taken, so the next timer run also
		// sees it while this run waits for the heavy pool.
		isScanning = true;
		try
		{
			conn = _dbcsHeavy.getBlockingConnection();
			synchronized(this)
			{
				// Copies the session map under the same monitor used by sendToAllConnected and
				// getSessionByUID. The database work then iterates the copy without holding that
				// lock.
				iter = new ArrayList<HttpSession>(_sessions.values()).iterator();
			}
			while(iter.hasNext())
			{
				httpSession = iter.next();
				// Sessions invalidated after the snapshot was taken are skipped.
				if(isValid(httpSession))
				{
					// Example: with a read timeout of 30, a session last accessed more than 30,000
					// ms ago is suspended. The state change is broadcast only if suspend() returns
					// true.
					now = System.currentTimeMillis();
					session = (IntChatSession)httpSession.getAttribute(_SESSION);
					UID = session.getUID();
					update = false;
					// if the session hasn't been accessed for longer than the read timeout (seconds) and could be suspended, notify about the state change
					if((now - httpSession.getLastAccessedTime()) > 1000L * RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.SESSION_READ_TIMEOUT) && session.suspend())
					{
						onClientStateChanged(
							session,
							new IntChatMessage(
								true,
								IntChatConstants.CLIENT_STATE_CHANGED,
								Integer.toString(UID),
								Integer.toString(session.getState())
							)
						);
						// Makes sure the journal is still written after the suspension has moved
						// the session out of state 1.
						update = true;
					}

					// for online or just suspended users, update the sign-out time of the last sign-in with current time
					if(session.getState() == 1 || update)
					{
						// Moves the sign-out time of the current journal row forward to now, so
						// the row reflects the last scan if the server stops.
						IntChatDatabaseOperations.executeUpdate(conn, "UPDATE ic_journal SET _out='" + now + "' WHERE _in='" + session.getLastOnline() + "' AND uid=" + UID);
					}

					// resend messages not yet processed by this user which are older than the newest message the user has processed (file messages excluded)
					rs = IntChatDatabaseOperations.executeQuery(
						conn,
						"SELECT ic_messages.* " +
						"FROM ic_messages " +
						"INNER JOIN ic_messagetypes ON ic_messages.tid=ic_messagetypes.id " +
						"INNER JOIN ic_recipients ON ic_messages.id=ic_recipients.mid " +
						"WHERE ic_recipients.processed=FALSE AND ic_recipients.rid=" + UID + " AND " +
	        			"ic_messages.id<(SELECT max(mid) FROM ic_recipients WHERE processed=TRUE AND rid=" + UID + ") AND " +
						"ic_messagetypes.templatename<>'" + IntChatConstants.MessageTemplates.IC_FILES + "' " +
						"ORDER BY ic_messages.id"
					);
					// Example: if the highest processed mid for this user is 50 and mids 42 and 47
					// are unprocessed, both are queued again, while an unprocessed 55 is not. If
					// the user has no processed row, the subquery yields NULL and no rows match.
					if(rs != null)
					{
						while(rs.next())
						{
							icm1 = new IntChatMessage();
							mid = rs.getInt("id");
							icm1.setSystem(false);
							icm1.setType(rs.getInt("tid"));
							icm1.setID(mid);
							mdate = rs.getLong("mdate");
							// Subtracts the default time zone offset at that instant from the
							// stored mdate. For example, with a +3 hour offset, 10,800,000 ms are
							// subtracted.
							icm1.setDate(new Timestamp(mdate - TimeZone.getDefault().getOffset(mdate)));
							icm1.setFrom(rs.getInt("sid"));
							// add all message recipients
							rs1 = IntChatDatabaseOperations.executeQuery(conn, "SELECT rid FROM ic_recipients WHERE mid='" + mid + "'");
							while(rs1.next())
							{
								icm1.addTo(rs1.getInt("rid"));
							}
							rs1.getStatement().close();
							rs1 = null;
							icm1.setHeadText(rs.getString("mhead"));
							icm1.setBodyText(rs.getString("mbody"));
							// Only queues the message on the session; delivery to the client
							// happens through the session's own handling.
							session.add(icm1);
							System.err.println(IntChatConstants.getCurrentTimeString() + "message " + mid + " from UID=" + icm1.getFrom() + " was not delivered to recipient UID=" + UID + " in time; resend is sheduled.");
						}
						rs.getStatement().close();
						rs = null;
					}
				}
			}
			iter = null;
		}
		catch(Exception e)
		{
			System.err.println(IntChatConstants.getCurrentTimeString() + "error writing user status");
			e.printStackTrace(System.err);
		}
		finally
		{
			try
			{
				if(conn != null)
				{
					_dbcsHeavy.releaseConnection(conn);
				}
			}
			catch(Exception e){}
			// Cleared in finally so that an exception in one scan does not block every later scan.
			isScanning = false;
		}
		Runtime.getRuntime().gc(); // request garbage collection
	}

	/**
	 * Uses getSession(false), so no HTTP session is created. Returns null when there is no HTTP
	 * session or it holds no chat session.
	 */
	public IntChatSession getIntChatSession(HttpServletRequest request)
	{
		HttpSession httpSession = request.getSession(false);
		if(httpSession != null)
		{
			return (IntChatSession)httpSession.getAttribute(_SESSION);
		}
		return null;
	}

	/**
	 * Returns null for a request without a principal, so only authenticated requests get a chat
	 * session.
	 */
	public IntChatSession createIntChatSession(HttpServletRequest request)
	{
		IntChatPrincipal principal = (IntChatPrincipal)request.getUserPrincipal();
		if(principal == null)
		{
			return null;
		}

		IntChatSession session = null;
		HttpSession httpSession = null;
		// The same instant is used for the new session and for both _in and _out of the journal
		// row, and later updates find that row by uid and _in.
		long now = System.currentTimeMillis();
		Connection conn;
		// Locking the id manager makes the lookup of an existing connection and the creation of
		// the replacement one step for concurrent sign-ins. The old session gets an ANOTHER_CONNECTED
		// system message before it is disconnected.
		synchronized(_sessionIdManager)
		{
			// if the user is already connected elsewhere, disconnect that session; the new one is still accepted
			session = getSessionByUID(principal.getUID());
			if(session != null)
			{
				// The old session is queued an ANOTHER_CONNECTED message before it is
				// disconnected; once disconnected, getSessionByUID no longer returns it.
				session.add(new IntChatMessage(true, IntChatConstants.ANOTHER_CONNECTED, null, null));
				session.disconnect();
			}

			// Unlike the lookup in getIntChatSession, this call creates an HTTP session if the
			// request has none.
			httpSession = request.getSession();
			session = new IntChatSession(principal, now);
			httpSession.setAttribute(_SESSION, session);
			conn = null;
		}
		try
		{
			conn = _dbcs.getBlockingConnection();
			IntChatDatabaseOperations.executeUpdate(conn, "INSERT INTO ic_journal (uid, _in, _out) VALUES ('" + session.getUID() + "', '" + now + "', '" + now + "')");
		}
		catch(Exception e)
		{
			System.err.println(IntChatConstants.getCurrentTimeString() + "error writing connection time for user with UID=" + principal.getUID());
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(conn != null)
				{
					_dbcs.releaseConnection(conn);
				}
			}
			catch(Exception e){}
		}
		// Tree changes are made under the tree's monitor, separately from the session-map lock
		// held above.
		synchronized(_groupList)
		{
			_groupList.getUser(principal.getUID()).setState(IntChatConstants.UserStates.USER_ONLINE);
		}
		System.out.println(IntChatConstants.getCurrentTimeString() + "session created: [UID=" + principal.getUID() + ",SID=" + httpSession.getId() + ",IPEXT=" + request.getRemoteAddr() + "]");

		// notify the other clients that this user came online
		sendToAllConnected(
			session,
			new IntChatMessage(
				true,
				IntChatConstants.CLIENT_STATE_CHANGED,
				Integer.toString(session.getUID()),
				Integer.toString(IntChatConstants.UserStates.USER_ONLINE)
			)
		);
		return session;
	}

	/**
	 * Queues a message on every session except the given one; passing null reaches all sessions.
	 * Each recipient gets a new message built from a copy of the element, so sessions do not share
	 * one message object. The map is iterated under this manager's monitor.
	 */
	private void sendToAllConnected(IntChatSession session, IntChatMessage icm)
	{
		IntChatSession session1;
		Iterator<HttpSession> iter;
		synchronized(this)
		{
			iter = _sessions.values().iterator();
			while(iter.hasNext())
			{
				session1 = (IntChatSession)iter.next().getAttribute(_SESSION);
				if(session1 != null && session1 != session)
				{
					session1.add(new IntChatMessage(icm.copy().getElement()));
				}
			}
		}
	}

	/**
	 * Returns the first connected session whose UID matches, or null. It holds the map monitor for
	 * the whole search.
	 */
	private IntChatSession getSessionByUID(int UID)
	{
		Iterator<HttpSession> iter;
		IntChatSession session;
		synchronized(this)
		{
			iter = _sessions.values().iterator();
			while(iter.hasNext())
			{
				session = (IntChatSession)iter.next().getAttribute(_SESSION);
				if(session != null && session.getUID() == UID)
				{
					if(session.isConnected())
					{
						return session;
					}
					// A disconnected session of this UID (replaced by a later sign-in) is skipped, so
					// the search goes on to the connected one.
					continue;
				}
			}
		}
		return null;
	}

	public IntChatDatabaseConnectionPool getDatabaseConnectionPool()
	{
		return _dbcs;
	}
	
	public IntChatDatabaseConnectionPool getHeavyDatabaseConnectionPool()
	{
		return _dbcsHeavy;
	}
	
	/**
	 * Returns a new list built from the element of a copy made under the tree lock, so callers
	 * work on their own object rather than the shared tree.
	 */
	public IntChatGroupList getUserGroupList()
	{
		synchronized(_groupList)
		{
			return new IntChatGroupList(_groupList.copy().getElement());
		}
	}

	/**
	 * The head text must be a UID and the body text a state, both as decimal integers. The tree is
	 * updated, then every other session is notified. Nothing happens for a session that is no
	 * longer connected.
	 */
	public void onClientStateChanged(IntChatSession session, IntChatMessage icm)
	{
		if(session.isConnected())
		{
			synchronized(_groupList)
			{
				_groupList.getUser(Integer.parseInt(icm.getHeadText())).setState(Integer.parseInt(icm.getBodyText()));
			}
			sendToAllConnected(session, icm);
		}
	}

	/**
	 * Each recipient UID gets its own copy, but only if a connected session exists for it. Other
	 * recipients are skipped here.
	 */
	public void onClientSentMessage(IntChatMessage icm)
	{
		int[] to = icm.getTo();
		IntChatSession recipientSession;
		if(to != null)
		{
			for(int i=0; i < to.length; i++)
			{
				recipientSession = getSessionByUID(to[i]);
				if(recipientSession != null && recipientSession.isConnected())
				{
					recipientSession.add(new IntChatMessage(icm.copy().getElement()));
				}
			}
		}
	}

	public void onSystemSettingsUpdated()
	{
		IntChatMessage icm = new IntChatMessage(
			true,
			IntChatConstants.SYSTEMSETTINGS_UPDATED,
			null,
			null
		);
		// The body carries the server version and the current away, not-available, read-timeout
		// and file-size parameters.
		icm.setBodyElement(new IntChatSystemData(IntChatServer.MAJOR_VERSION, IntChatServer.MINOR_VERSION, RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.AWAY_TIME_PERIOD), RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.NA_TIME_PERIOD), RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.SESSION_READ_TIMEOUT), RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.MAX_FILE_SIZE)).getElement());
		sendToAllConnected(
			null,
			icm
		);
	}

	/**
	 * Detaches a user node for "ic_users" or a group node for "ic_groups" from the tree. Any other
	 * type only triggers the broadcast, and every session, including the caller's, is notified.
	 */
	public void onObjectDeleted(String objType, int objId)
	{
		Object o = null;
		synchronized(_groupList)
		{
			if("ic_users".equals(objType))
			{
				o = _groupList.getUser(objId);
			}
			else if(objType.compareTo("ic_groups") == 0)
			{
				o = _groupList.getGroup(objId);
			}
			if(o != null)
			{
				((ElementWrapper)o).detach();
			}
		}
		IntChatMessage icm = new IntChatMessage(true, IntChatConstants.OBJECT_DELETED, objType, Integer.toString(objId));
		sendToAllConnected(
			null,
			icm
		);
	}

	public void onMessageTypeUpdated(IntChatMessageType icmt)
	{
		IntChatMessage icm = new IntChatMessage(
			true,
			IntChatConstants.MESSAGETYPE_UPDATED,
			null,
			null
		);
		// Broadcasts the updated message type unchanged to every session.
		icm.setBodyElement(icmt.getElement());
		sendToAllConnected(
			null,
			icm
		);
	}

	public void onRecipientListUpdated(IntChatRecipientList icrl, boolean sharedStateChanged)
	{
		IntChatMessage icm = new IntChatMessage(
			true,
			IntChatConstants.RECIPIENTLIST_UPDATED,
			null,
			null
		);
		icm.setBodyElement(icrl.getElement());
		// A shared list goes to everyone. A private list goes only to its owner's connected
		// session.
		if(icrl.isShared())
		{
			sendToAllConnected(
				null,
				icm
			);
		}
		else
		{
			IntChatSession session = getSessionByUID(icrl.getUID());
			if(session != null && session.isConnected())
			{
				session.add(icm);
			}
			// A private list that changed its shared state is announced to everyone else as an
			// OBJECT_DELETED message, so other clients drop it.
			if(sharedStateChanged)
			{
				sendToAllConnected(
					session,
					new IntChatMessage(
						true,
						IntChatConstants.OBJECT_DELETED,
						"ic_recipientlists",
						Integer.toString(icrl.getID())
					)
				);
			}
		}
	}

	/**
	 * Updates the tree with a changed or new group. An existing group gets its fields copied in
	 * place. If its pid changed, or the group is new, it is attached under the group with that
	 * pid, or at the root when pid is -1. If that parent is unknown, nothing is broadcast, but the
	 * in-place copy has already been applied.
	 */
	public void onGroupUpdated(IntChatGroup groupNew)
	{
		IntChatMessage icm = null;
		synchronized(_groupList)
		{
			IntChatGroup groupOld = _groupList.getGroup(groupNew.getID());
			IntChatGroup parent = null;
			boolean success = true;
			int pid = groupNew.getPID();
			if(groupOld != null)
			{
				int old_pid = groupOld.getPID();
				groupOld.copy(groupNew);
				if(pid != old_pid)
				{
					parent = _groupList.getGroup(pid);
					if(parent != null)
					{
						parent.addGroup(groupOld);
					}
					else if(pid == -1)
					{
						_groupList.addGroup(groupOld);
					}
					else
					{
						success = false;
					}
				}
			}
			else
			{
				groupOld = groupNew;
				parent = _groupList.getGroup(pid);
				if(parent != null)
				{
					parent.addGroup(groupOld);
				}
				else if(pid == -1)
				{
					_groupList.addGroup(groupOld);
				}
				else
				{
					success = false;
				}
			}
			if(success)
			{
				icm = new IntChatMessage(true, IntChatConstants.GROUP_UPDATED, null, null);
				// The broadcast carries a copy of the group that is now in the tree, not the
				// argument.
				icm.setBodyElement(groupOld.copy().getElement());
			}
		}
		if(icm != null)
		{
			sendToAllConnected(null, icm);
		}
	}
	
	/**
	 * Works like onGroupUpdated for users, except that a user can only go under an existing group,
	 * with no root case. If the user ends up invalid, that user's connected session is looked up
	 * while the tree lock is still held.
	 */
	public void onUserUpdated(IntChatUser userNew)
	{
		IntChatMessage icm = null;
		IntChatSession session = null;
		synchronized(_groupList)
		{
			IntChatUser userOld = _groupList.getUser(userNew.getID());
			IntChatGroup parent = null;
			boolean success = true;
			int gid = userNew.getGID();
			if(userOld != null)
			{
				int old_gid = userOld.getGID();
				userOld.copy(userNew);
				if(gid != old_gid)
				{
					parent = _groupList.getGroup(gid);
					if(parent != null)
					{
						parent.addUser(userOld);
					}
					else
					{
						success = false;
					}
				}
			}
			else
			{
				userOld = userNew;
				parent = _groupList.getGroup(gid);
				if(parent != null)
				{
					parent.addUser(userOld);
				}
				else
				{
					success = false;
				}
			}
			if(success)
			{
				if(!userOld.getValid())
				{
					session = getSessionByUID(userOld.getID());
				}
				icm = new IntChatMessage(true, IntChatConstants.USER_UPDATED, null, null);
				icm.setBodyElement(userOld.copy().getElement());
			}
		}
		// The tree lock is released before the map monitor is taken. Invalidating the HTTP session
		// triggers the destroy listener, which writes the journal row and broadcasts the offline
		// state.
		if(session != null)
		{
			synchronized(this)
			{
				Iterator<HttpSession> iter = _sessions.values().iterator();
				HttpSession httpSession;
				IntChatSession session1;
				while(iter.hasNext())
				{
					httpSession = iter.next();
					session1 = (IntChatSession)httpSession.getAttribute(_SESSION);
					if(session == session1)
					{
						httpSession.invalidate();
						break;
					}
				}
			}
		}
		if(icm != null)
		{
			sendToAllConnected(null, icm);
		}
	}

	/**
	 * The read timeout times the wait factor, truncated to an int; for example, 30 × 0.75 = 22.5
	 * gives 22 seconds.
	 */
	public int getWaitTime()
	{
		return (int)(RuntimeParameters.getIntValue(RuntimeParameters.ParameterNames.SESSION_READ_TIMEOUT) * RuntimeParameters.getFloatValue(RuntimeParameters.ParameterNames.WAIT_FACTOR));
	}
}
