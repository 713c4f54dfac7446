/*
 * Holds one chat participant's queue of pending messages, along with connection state, an active
 * or suspended flag and timestamps. add and push enqueue messages, dropping non-system duplicates
 * by ID and discarding everything after disconnect, and then wake a single waiter. The two poll
 * methods consume from the head: one blocks a thread with wait, and the other suspends a Jetty
 * continuation. The queue is also the lock for message traffic, while the state and timestamp
 * fields use the session object's own monitor.
 */
package velsavo.intchat.server.session;

import velsavo.intchat.server.security.IntChatPrincipal;
import velsavo.intchat.shared.xml.IntChatMessage;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.util.ajax.Continuation;
import org.mortbay.util.ajax.ContinuationSupport;

public class IntChatSession {

    /**
     * Head-first queue that also serves as the monitor for wait/notify and as the mutex handed to
     * the continuation.
     */
    final private ArrayList<IntChatMessage> _queue;
    private IntChatPrincipal _principal;
    /**
     * Non-null only while the continuation-based poll is suspended on an empty queue, and it tells
     * add and push to call resume instead of notify.
     */
    private Continuation _continuation;
    /**
     * _disconnectionMoment stays at -1 until disconnect() records the current time.
     */
    private long _creationMoment, _disconnectionMoment, _lastOnline;
    // 0 means suspended, 1 means active
    private int _state;
    private boolean _connected;

    public IntChatSession(IntChatPrincipal principal, final long creationMoment) {
        _principal = principal;
        _creationMoment = creationMoment;
        _lastOnline = _creationMoment;
        _disconnectionMoment = -1;
        _connected = true;
        _queue = new ArrayList<IntChatMessage>();
        _state = 1;
        _continuation = null;
    }

    /**
     * Appends to the tail and wakes one waiter; the message is silently dropped if the session is
     * disconnected or ensureAdd rejects it.
     */
    public void add(IntChatMessage icm) {
        if(!isConnected()) {
            return;
        }
        synchronized(_queue) {
            if(ensureAdd(icm)) {
                _queue.add(icm);
                if(_continuation == null) {
                    _queue.notify();
                } else {
                    _continuation.resume();
                }
            }
        }
    }

    /**
     * Same as add, except that it inserts at the head, so this message is the next one polled.
     */
    public void push(IntChatMessage icm) {
        if(!isConnected()) {
            return;
        }
        synchronized(_queue) {
            if(ensureAdd(icm)) {
                _queue.add(0, icm);
                if(_continuation == null) {
                    _queue.notify();
                } else {
                    _continuation.resume();
                }
            }
        }
    }

    /**
     * System messages are always accepted, and any other message is refused if a non-system
     * message with the same ID is already queued; for example, with IDs 5 and 7 queued, adding ID
     * 7 returns false. The nested synchronized block re-enters the lock the callers already hold.
     */
    private boolean ensureAdd(IntChatMessage icm) {
        if(icm.getSystem()) {
            return true;
        } else {
            synchronized(_queue) {
                final long id = icm.getID();
                for(int i = 0; i < _queue.size(); ++i) {
                    IntChatMessage icm1 = _queue.get(i);
                    if(icm1.getSystem()) {
                        continue;
                    }
                    if(icm1.getID() == id) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Returns the head at once if available, otherwise waits once for up to the timeout and
     * returns null if the queue is still empty; a timeout that converts to 0 ms, such as 500
     * microseconds, makes wait block until notified.
     */
    public IntChatMessage poll(long timeout, TimeUnit unit)
            throws InterruptedException {
        synchronized(_queue) {
            if(_queue.size() > 0) {
                return _queue.remove(0);
            } else {
                _queue.wait(TimeUnit.MILLISECONDS.convert(timeout, unit));
            }
            if(_queue.size() > 0) {
                return _queue.remove(0);
            }
            return null;
        }
    }

    /**
     * Non-blocking variant for Jetty continuations that suspends on the queue mutex while the
     * queue is empty, and takes the head only if something arrived by the time suspend returns.
     */
    public IntChatMessage poll(HttpServletRequest request,
            long timeout,
            TimeUnit unit) {
        IntChatMessage icm = null;
        synchronized(_queue) {
            if(_queue.size() > 0) {
                icm = _queue.remove(0);
            } else {
                // no continuation before was available,
                // waiting

                // getting continuation
                _continuation = ContinuationSupport.getContinuation(request, _queue);

                // waiting
                _continuation.suspend(TimeUnit.MILLISECONDS.convert(timeout, unit));

                // waiting ended
                if(_queue.size() > 0) {
                    icm = _queue.remove(0);
                }
            }
            // nulling instance
            _continuation = null;
        }
        return icm;
    }

    public int getUID() {
        return _principal.getUID();
    }

    public Locale getLocale() {
        return _principal.getLocale();
    }

    public TimeZone getTimeZone() {
        return _principal.getTimeZone();
    }

    /**
     * Uses the session's own monitor, not _queue, so checking the connection state does not wait
     * on queue traffic.
     */
    synchronized public boolean isConnected() {
        return _connected;
    }

    synchronized public void disconnect() {
        _connected = false;
        _disconnectionMoment = System.currentTimeMillis();
    }

    synchronized public long getDisconnectionMoment() {
        // While still connected this returns the current time, so the elapsed time since
        // disconnection reads as zero.
        return _disconnectionMoment > 0 ? _disconnectionMoment : System.currentTimeMillis();
    }

    synchronized public int getState() {
        return _state;
    }

    synchronized public void setState(final int val) {
        _state = val;
    }

    public long getCreationMoment() {
        return _creationMoment;
    }

    synchronized public void setLastOnline(long moment) {
        _lastOnline = moment;
    }

    synchronized public long getLastOnline() {
        return _lastOnline;
    }

    /**
     * Returns true only when the state actually changes from active to suspended, and false if it
     * was already 0.
     */
    synchronized public boolean suspend() {
        if(_state != 0) {
            _state = 0;
            return true;
        }
        return false;
    }

    /**
     * Only a suspended session is reactivated, and that moment is recorded as last online;
     * setLastOnline re-enters the monitor that is already held.
     */
    synchronized public boolean restore() {
        if(_state == 0) {
            _state = 1;
            setLastOnline(System.currentTimeMillis());
            return true;
        }
        return false;
    }


}
