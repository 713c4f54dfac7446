/*
 * Extends Jetty's AbstractSessionManager with a session manager that keeps the JDBC Connection
 * passed to its constructor, and declares a nested Session subtype built from an HTTP request.
 */
package velsavo.intchat.server.session;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.jetty.servlet.AbstractSessionManager;

public class IntChatDBSessionManager extends AbstractSessionManager {

    /**
     * The reference stored by the constructor, which none of the shown methods reads.
     */
    private Connection conn;

    public IntChatDBSessionManager(Connection conn) {
        this.conn = conn;
    }

    @Override
    public Map getSessionMap() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getSessions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void addSession(AbstractSessionManager.Session sn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public AbstractSessionManager.Session getSession(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void invalidateSessions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected AbstractSessionManager.Session newSession(HttpServletRequest hsr) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void removeSession(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Non-static inner class, so each instance belongs to one IntChatDBSessionManager and can only
     * be created through a manager instance.
     */
    protected class IntChatDBSession extends AbstractSessionManager.Session {

        /**
         * Binds the session to the enclosing manager instance, which the inner
         * Session class receives implicitly.
         */
        protected IntChatDBSession(HttpServletRequest request) {
            super(request);
        }

        @Override
        protected Map newAttributeMap() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

}
