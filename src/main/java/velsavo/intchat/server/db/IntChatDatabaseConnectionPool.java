package velsavo.intchat.server.db;

import velsavo.intchat.shared.IntChatConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.PoolUtils;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.mortbay.jetty.RetryRequest;
import org.mortbay.util.ajax.Continuation;
import org.mortbay.util.ajax.ContinuationSupport;

/**
 * This pool is needed to handle several Continuation requests of Jetty just by pending for connection,
 * without Thread.sleeping.
 *
 */
public class IntChatDatabaseConnectionPool {
	/**
	 * Lock when user tries to connect to a database, but data source connections are exhausted
	 * and had to wait for a database connection
	 *
	 */
	class ContinuationLock {
		/**
		 * A non-null conn marks the hand-over; a thread waiter rechecks it under this object's
		 * monitor.
		 */
		private Continuation continuation = null;
		private Connection conn = null;

		/**
		 * Constructs the lock for request
		 *
		 * @param continuation Jetty continuation that is supposed to be suspended or <code>null</code>, if user is suspended as a
		 * Thread
		 */
		ContinuationLock(Continuation continuation) {
			this.continuation = continuation;
		}

		void setContinuation(Continuation continuation) {
			this.continuation = continuation;
		}

		Continuation getContinuation() {
			return this.continuation;
		}

		void setConnection(Connection conn) {
			this.conn = conn;
		}

		Connection getConnection() {
			return this.conn;
		}

		@Override
		public String toString() {
			return "[continuation=" + continuation + ",connection=" + conn + "]";
		}
	}

	private PoolingDataSource dataSource;
	private final LinkedBlockingQueue<ContinuationLock> locks;
	private ReentrantLock locksAccessLock;

	/**
	 * Creates the database connection pool. It is blocked until initial pool filling is done
	 *
	 * @param DBUrl
	 * @param info Database connection properties
	 * @param DBWorkers Number of connections to database
	 */
	public IntChatDatabaseConnectionPool(String DBUrl, Properties info, int DBWorkers) {
		System.out.println(IntChatConstants.getCurrentTimeString() + "database connection pool creation is started");
		locks = new LinkedBlockingQueue<ContinuationLock>();
		locksAccessLock = new ReentrantLock();
		GenericObjectPool connectionPool = new GenericObjectPool(null, DBWorkers);
		// Exhaustion throws NoSuchElementException at once. PoolingDataSource makes it the cause
		// of an SQLException, which the get methods test for to queue the caller.
		connectionPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
		connectionPool.setTestOnBorrow(true);

		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(DBUrl, info);
		// The constructor installs itself as the pool's factory; SELECT 1 is run on every borrow.
		new PoolableConnectionFactory(connectionFactory, connectionPool, null, "SELECT 1",
				false, true);

		// Retries every 10 seconds with no limit. Construction returns only once DBWorkers
		// connections are open.
		while (true) {
			try {
				PoolUtils.prefill(connectionPool, DBWorkers);
				break;
			} catch (Exception e) {
				int pause = 10;
				System.out.println(IntChatConstants.getCurrentTimeString() + "error prefilling database connection pool, trying again in "
						+ pause + " seconds...");
				try {
					Thread.sleep(pause * 1000);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt(); // kept for the caller, whose wait for the database ends here
					throw new IllegalStateException("database connection pool creation is interrupted", ie);
				}
			}
		}

		dataSource = new PoolingDataSource(connectionPool);
		dataSource.setAccessToUnderlyingConnectionAllowed(true);
		System.out.println(IntChatConstants.getCurrentTimeString() + "database connection pool is created");
	}

	/**
	 * Blocks the current Thread until a released connection is handed over to it. The caller holds
	 * locksAccessLock, so a connection released after the caller found the pool exhausted finds this
	 * Thread queued.
	 *
	 * @param timeout Maximum time in milliseconds of each wait for connection; a wake without a connection waits again. 0 means no timeout
	 * @return The ContinuationLock that is added to the waiting for connection queue.
	 * @throws InterruptedException
	 */
	private ContinuationLock blockingWait(long timeout) throws InterruptedException {
		// Precondition: locksAccessLock is held. Queuing before it is dropped lets any later
		// release find this waiter.
		ContinuationLock lock = new ContinuationLock(null);
		try {
			locks.add(lock);

			try {
				synchronized (lock) {
					// Dropped only while holding the monitor, so releaseConnection cannot reach
					// notify before this thread is in wait.
					locksAccessLock.unlock();
					while (lock.getConnection() == null) {
						// Loops because a wake may be a timeout or spurious; wait(0) has no limit.
						lock.wait(timeout);
					}
				}
			}
			catch (InterruptedException ie) {
				locksAccessLock.lock();
				locks.remove(lock); // no use to wake this at all from now on
				throw ie;
			}
		}
		finally {
			// Only the interrupt path still holds the lock here.
			if (locksAccessLock.isHeldByCurrentThread()) {
				locksAccessLock.unlock();
			}
		}

		return lock;
	}

	/**
	 * Blocks the current Thread without timeout until a released connection is handed over to it.
	 *
	 * @return The ContinuationLock that is added to the waiting for connection queue.
	 * @throws InterruptedException
	 */
	private ContinuationLock blockingWait() throws InterruptedException {
		return blockingWait(0);
	}

	/**
	 * In case of Jetty usage, this function suspends user attempt to get a connection from pool.
	 * Used in parts of {@link org.mortbay.util.ajax.Continuation Continuation} queries. The caller holds
	 * locksAccessLock, as for {@link #blockingWait(long)}.
	 *
	 * @param continuation The Jetty continuation
	 * @param timeout Maximum waiting time in milliseconds for connection
	 */
	private void threadlessWait(Continuation continuation, long timeout) {
		ContinuationLock lock;

		// The lock rides on the continuation so the replayed request finds its connection.
		if (continuation.getObject() == null) {
			lock = new ContinuationLock(continuation);
			continuation.setObject(lock);
		}
		else {
			lock = (ContinuationLock) continuation.getObject();
		}

		// Queued only on the first pass. The caller already holds locksAccessLock, and
		// ReentrantLock allows the nested lock.
		if (continuation.isNew()) {
			locksAccessLock.lock();
			try {
				locks.add(lock);
			}
			finally {
				locksAccessLock.unlock();
			}
		}

		// A request that is already pending is not suspended again
		if (!continuation.isPending()) {
			// A retrying Jetty continuation can throw RetryRequest here, which replays the request
			// later. Otherwise this returns on resume or timeout.
			continuation.suspend(timeout);

			// Just in case suspension was timed out, accidentally or purposely
			locksAccessLock.lock();
			try {
				locks.remove(lock);
			}
			finally {
				locksAccessLock.unlock();
			}
		}
	}

	/**
	 * Gets a connection to database. If none is found, blocks current Thread, and waits for one to be allocated
	 *
	 * @return Database connection
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public Connection getBlockingConnection() throws SQLException, InterruptedException {
		Connection conn = null;
		locksAccessLock.lock();
		try {
			// While anyone is queued, newcomers wait behind them, so waiters are served in arrival
			// order.
			if (locks.size() == 0) {
				conn = dataSource.getConnection();
			}
			else {
				conn = getConnectionFromLock(blockingWait());
			}
		}
		catch (SQLException e) {
			// Pool is exhausted; queued while the lock is still held, so a connection released meanwhile is handed over
			if (e.getCause() instanceof NoSuchElementException) {
				conn = getConnectionFromLock(blockingWait());
			}
			else {
				throw e;
			}
		}
		finally {
			// blockingWait has already released the lock.
			if (locksAccessLock.isHeldByCurrentThread()) {
				locksAccessLock.unlock();
			}
		}

		return conn;
	}

	/**
	 * Gets unlocked connection from pool lock
	 *
	 * @param lock
	 * @return The connection handed over to the lock
	 */
	private Connection getConnectionFromLock(ContinuationLock lock) {
		Connection conn = null;

		synchronized (lock) {
			conn = lock.getConnection();
		}

		return conn;
	}

	/**
	 * Tries to get connection. If no connection is found, suspends request for infinite period.
	 *
	 * @param request
	 * @return Database connection
	 * @throws SQLException
	 */
	public Connection getContinuationConnection(HttpServletRequest request) throws SQLException {
		// Integer.MAX_VALUE milliseconds is about 24.8 days.
		return getContinuationConnection(request, Integer.MAX_VALUE);
	}

	/**
	 * Tries to get connection. If no connection is found, suspends request for period of time, defined by timeout.
	 *
	 * @param request
	 * @param timeout
	 * @return Database connection
	 * @throws SQLException
	 */
	public Connection getContinuationConnection(HttpServletRequest request, long timeout) throws SQLException {
		Connection conn = null;

		Continuation continuation = (Continuation) request.getAttribute("org.mortbay.jetty.ajax.Continuation");
		if (continuation == null) {
			continuation = ContinuationSupport.getContinuation(request, null);
		}

		if (continuation.isResumed()) {
			conn = getConnectionFromLock((ContinuationLock) continuation.getObject());
		}
		else if (!continuation.isPending()) {
			locksAccessLock.lock();
			try
			{
				if (locks.size() == 0) {
					conn = dataSource.getConnection();
				}
				else {
					threadlessWait(continuation, timeout);
					conn = getConnectionFromLock((ContinuationLock) continuation.getObject());
				}
			}
			// Request was suspended by invoking getContinuationConnection
			catch (RetryRequest rr) {
				throw rr;
			}
			catch (SQLException e) {
				// Pool is exhausted; queued while the lock is still held, so a connection released meanwhile is handed over
				if (e.getCause() instanceof NoSuchElementException) {
					threadlessWait(continuation, timeout);
					conn = getConnectionFromLock((ContinuationLock) continuation.getObject());
				}
				else {
					throw e;
				}
			}
			finally {
				if (locksAccessLock.isHeldByCurrentThread()) {
					locksAccessLock.unlock();
				}
			}
		}
		// Runs on every returning path and clears the pending and resumed state for the next call.
		continuation.reset();

		return conn;
	}

	/**
	 * Releases connection from any kind of user (Thread or Continuation)
	 *
	 * @param conn
	 * @throws SQLException
	 */
	public void releaseConnection (Connection conn) throws SQLException {
		// Returned first so the borrow below can succeed; the waiter gets a newly borrowed
		// connection.
		conn.close(); // gets released back to pool

		ContinuationLock lock = null;
		locksAccessLock.lock();
		try {
			// poll takes the oldest waiter. With no waiter, the connection stays in the pool.
			if ((lock = locks.poll()) != null) {
				try {
					conn = dataSource.getConnection();
				}
				catch (SQLException ex) {
					// On failure the waiter is requeued at the tail.
					locks.add(lock);
					throw ex;
				}
			}
		}
		finally {
			locksAccessLock.unlock();
		}

		if (lock != null) {
			lock.setConnection(conn);
			Continuation continuation = lock.getContinuation();
			// A null continuation marks a thread blocked in blockingWait.
			if (continuation == null) {
				synchronized (lock) {
					lock.notify();
				}
			}
			else {
				continuation.resume();
			}
		}
	}
}
